/*
 * Drives FakturaUpoServiceImpl with both mappers replaced by JDK dynamic proxies over in-memory
 * maps, and with a loopback HTTP server that serves the UPO at /upo and answers 404 at /gone. The
 * address helper writes the two meta rows, URL and expiry, that the service reads through
 * findAllByFakturaId. The downloads counter counts only hits on /upo, which tells a read of the
 * stored copy apart from a fresh download.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaMetaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaUpoMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaMetaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaUpoDb;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * UPO of an invoice: the stored copy wins; otherwise it is downloaded once from the address KSeF
 * gave in the invoice status (while that address is valid) and kept with the invoice.
 */
class FakturaUpoServiceImplTest {

    /**
     * Body served by /upo; the tests compare it as text with what the service returns and stores.
     */
    private static final String UPO = "<Potwierdzenie><Dokument><NumerKSeFDokumentu>1-2-3</NumerKSeFDokumentu></Dokument></Potwierdzenie>";

    /**
     * Stored UPO rows by invoice id, filled only through the proxy's create.
     */
    private final Map<Long, FakturaUpoDb> upo = new HashMap<>();
    /**
     * Meta rows per invoice; an id with no entry yields an empty list.
     */
    private final Map<Long, List<FakturaMetaDb>> meta = new HashMap<>();
    private final AtomicInteger downloads = new AtomicInteger();
    private HttpServer server;
    private FakturaUpoServiceImpl service;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the system pick a free port; address reads the real port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upo", exchange -> {
            downloads.incrementAndGet();
            byte[] body = UPO.getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the body's byte count so the client reads the whole
            // body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/gone", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();

        // Any mapper method other than the ones handled throws UnsupportedOperationException, so
        // the test fails if the service calls another query.
        FakturaUpoMapper upoMapper = (FakturaUpoMapper) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FakturaUpoMapper.class}, (p, m, a) -> switch (m.getName()) {
                    case "findByFakturaId" -> upo.get((Long) a[0]);
                    case "create" -> {
                        FakturaUpoDb row = (FakturaUpoDb) a[0];
                        // Keyed by invoice id, so a second create for the same id would replace
                        // the row; attachKeepsTheFirstUpo checks that the first body is the one
                        // kept.
                        upo.put(row.getFakturaId(), row);
                        yield null;
                    }
                    default -> throw new UnsupportedOperationException(m.getName());
                });
        FakturaMetaMapper metaMapper = (FakturaMetaMapper) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FakturaMetaMapper.class}, (p, m, a) -> switch (m.getName()) {
                    case "findAllByFakturaId" -> meta.getOrDefault((Long) a[0], List.of());
                    default -> throw new UnsupportedOperationException(m.getName());
                });
        service = new FakturaUpoServiceImpl(upoMapper, metaMapper);
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    private void address(long fakturaId, String path, Instant expires) {
        List<FakturaMetaDb> rows = new ArrayList<>();
        // The int cast fits the FakturaMetaDb constructor; the expiry is stored as
        // Instant.toString text.
        rows.add(new FakturaMetaDb((int) fakturaId, FakturaUpoServiceImpl.KEY_UPO_URL,
                "http://127.0.0.1:" + server.getAddress().getPort() + path));
        rows.add(new FakturaMetaDb((int) fakturaId, FakturaUpoServiceImpl.KEY_UPO_URL_EXPIRATION, expires.toString()));
        meta.put(fakturaId, rows);
    }

    @Test
    void upoIsDownloadedOnceFromTheStatusAddressAndStored() {
        address(1, "/upo", Instant.now().plus(1, ChronoUnit.HOURS));
        // A valid address is enough for true even before anything is stored.
        assertTrue(service.existsOrCanBeDownloaded(1));
        assertNull(service.getStoredUpoXml(1));

        // The first getUpoXml downloads and stores the UPO; the later call is answered from the
        // stored copy, so the server sees one request.
        assertEquals(UPO, service.getUpoXml(1));
        assertEquals(UPO, service.getStoredUpoXml(1));
        assertEquals(UPO, service.getUpoXml(1));
        assertEquals(1, downloads.get());
    }

    @Test
    void expiredMissingOrRefusedAddressGivesNoUpo() {
        address(2, "/upo", Instant.now().minus(1, ChronoUnit.MINUTES));
        // An address past its expiry gives false and a null UPO.
        assertFalse(service.existsOrCanBeDownloaded(2));
        assertNull(service.getUpoXml(2));

        // Invoice 3 has no meta rows at all.
        assertFalse(service.existsOrCanBeDownloaded(3));
        assertNull(service.getUpoXml(3));

        address(4, "/gone", Instant.now().plus(1, ChronoUnit.HOURS));
        // A 404 yields null and stores nothing.
        assertNull(service.getUpoXml(4));
        assertNull(service.getStoredUpoXml(4));
        // Zero shows the expired address was never fetched; /gone does not count requests.
        assertEquals(0, downloads.get());
    }

    @Test
    void attachKeepsTheFirstUpo() {
        byte[] first = "<a/>".getBytes(StandardCharsets.UTF_8);
        assertTrue(service.attachUpoIfAbsent(5, first));
        // A second attach for the same invoice returns false and leaves the first body in place.
        assertFalse(service.attachUpoIfAbsent(5, "<b/>".getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(first, upo.get(5L).getTresc());
        assertTrue(service.existsOrCanBeDownloaded(5));
        // An empty body is not attached.
        assertFalse(service.attachUpoIfAbsent(6, new byte[0]));
    }
}
