/*
 * Drives the MCP server end to end over HTTP. start() builds one program database in a temporary
 * home and installs an in-memory licence with the MCP feature. It then stores one context, one
 * counterparty, one product and one issued sales invoice, and starts the server with every tool
 * group on a free localhost port. Tests send JSON-RPC requests through post, rpc and call, and
 * read tool output through wynik for results or blad for error texts. All tests share this static
 * state, so tests that swap the licence restore the earlier one in finally, and the counterparty
 * and draft that tests add are deleted again.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.BuyerPodmiotMapper;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaCalculator;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.helpers.KontekstSellerApplier;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpServerStatus;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpSettings;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFeature;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFileDto;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Produkt;
import eu.ixrifen.eu.ewkadesktop.services.impl.license.LicenseVerifierService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSendInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.license.LicenseVerifier;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.mcp.McpServerService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ksef.KsefServerStub;

/**
 * The MCP server as the program runs it: the program's own Guice context on a new SQLite database,
 * started through {@link McpServerService} on a localhost port, and a plain JSON-RPC client over
 * HTTP. The licence check stays in force: the test puts into the program's licence verifier the
 * licence object it keeps in memory after a successful check, built here.
 */
class McpServerHttpTest {

    static final String NIP = "1234563218";
    static final String NIP_NABYWCY = "5260250274";
    /**
     * A random suffix per run; post sends it as the Bearer token, and a request without it, or
     * with another value, gets 401.
     */
    static final String TOKEN = "token-testu-" + UUID.randomUUID();
    /** Port of the stand-in KSeF server, as src/test/resources/ksef-env.properties names it. */
    static final int KSEF_PORT = 18734;
    /**
     * The same value starts the KSeF stub and is stored on both contexts, so sends and downloads
     * pass the stub's token check.
     */
    static final String KSEF_TOKEN = "ksef-token-testu";
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * One client is reused for every request of every test.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Gives each request a distinct JSON-RPC id; incrementAndGet makes the first one 1.
     */
    static final AtomicInteger IDS = new AtomicInteger();

    /**
     * Static, so JUnit creates one directory that all tests of the class share.
     */
    @TempDir
    static Path home;

    /**
     * Static fields filled once in start() and read by every test; a test that changes what they
     * point to must put it back.
     */
    static ProgramDb db;
    static McpServerService service;
    static String url;
    static FakturaDb wystawiona;
    static Podmiot nabywca;
    static Produkt produkt;

    @BeforeAll
    static void start() throws Exception {
        db = ProgramDb.bezKontekstu(home);
        // The licence must be in place before the server starts: without the MCP feature tool
        // calls fail, and refresh stops the server.
        licencja(LicenseFeature.MCP);
        // Data is stored before the server starts, so the first tool call already sees the
        // selected context.
        zapiszDane();

        service = db.get(McpServerService.class);
        // saveSettings stores the settings and starts the server at once. allOf enables every tool
        // group, which tools/list must then announce.
        McpServerStatus status = service.saveSettings(new McpSettings(true, "127.0.0.1", wolnyPort(),
                EnumSet.allOf(McpToolGroup.class), TOKEN, false));
        // The supplier builds the failure message only when the assertion fails, and it shows the
        // whole status.
        assertTrue(status.isRunning(), () -> "serwer nie wystartował: " + status);
        // post sends every request to this URL; the restart test checks that refresh gives it back
        // unchanged.
        url = status.url();
    }

    @AfterAll
    static void stop() {
        // Null checks keep teardown from throwing when start() failed before assigning these.
        if (service != null) {
            service.stop();
        }
        if (db != null) {
            db.close();
        }
    }

    @Test
    void initializeAndToolsListAnnounceEveryGroup() throws Exception {
        // The handshake: the client sends a protocol version, empty capabilities and its own info,
        // and the server answers with its name and a tools capability object.
        JsonNode init = rpc("initialize", Map.of("protocolVersion", "2025-06-18", "capabilities", Map.of(),
                "clientInfo", Map.of("name", "test", "version", "1")), TOKEN);
        assertEquals("ELFiK", init.at("/result/serverInfo/name").asText());
        assertTrue(init.at("/result/capabilities/tools").isObject());

        JsonNode tools = rpc("tools/list", Map.of(), TOKEN).at("/result/tools");
        List<String> names = new ArrayList<>();
        tools.forEach(t -> names.add(t.get("name").asText()));
        // containsAll, not equals, so the test does not fix the total count of tools. The message
        // lists the names actually returned.
        assertTrue(names.containsAll(List.of("konteksty_lista", "kontrahenci_szukaj", "produkty_szukaj",
                "faktury_szukaj", "faktury_trend", "eksport_faktur", "ksef_pobierz_faktury", "faktura_wystaw")),
                names::toString);
        // The input schema that McpInputSchema built: nested array of objects with its required field.
        JsonNode schema = tools.get(names.indexOf("faktura_wystaw")).get("inputSchema");
        // The pozycje argument is an array whose item schema puts ilosc first in its required
        // list.
        assertEquals("array", schema.at("/properties/pozycje/type").asText());
        assertEquals("ilosc", schema.at("/properties/pozycje/items/required/0").asText());
    }

    @Test
    void kontekstyListaGivesTheStoredContext() throws Exception {
        JsonNode wynik = wynik("konteksty_lista", Map.of());
        // Only the one stored context exists at this point, and it is the one saveKontekstNip
        // selected in zapiszDane.
        assertEquals(NIP, wynik.get("aktywny_kontekst").asText());
        assertEquals(1, wynik.get("konteksty").size());
        JsonNode k = wynik.get("konteksty").get(0);
        assertEquals(NIP, k.get("nip").asText());
        assertEquals("Firma Testowa sp. z o.o.", k.get("nazwa").asText());
        assertTrue(k.get("aktywny").asBoolean());
    }

    @Test
    void kontrahenciSearchFindsAndAddRejectsDuplicate() throws Exception {
        JsonNode wynik = wynik("kontrahenci_szukaj", Map.of("fraza", "nabywca"));
        // The phrase matches only the counterparty stored in zapiszDane.
        assertEquals(1, wynik.get("liczba_pasujacych").asInt());
        assertEquals(NIP_NABYWCY, wynik.at("/kontrahenci/0/nip").asText());

        // With brak_id the tool accepts a counterparty that has no NIP.
        JsonNode dodany = wynik("kontrahent_dodaj", Map.of("nazwa", "Jan Kowalski", "brak_id", true));
        assertEquals("Jan Kowalski", dodany.get("nazwa").asText());
        // Empty arguments list every counterparty: the stored one plus the one just added.
        assertEquals(2, wynik("kontrahenci_szukaj", Map.of()).get("liczba_pasujacych").asInt());
        // Deletes the added counterparty so the count of one holds for later searches.
        wynik("kontrahent_usun", Map.of("id", dodany.get("id").asLong()));

        // Adding a second counterparty with an existing NIP fails. The message names the id of the
        // record already in the register.
        String blad = blad("kontrahent_dodaj", Map.of("nazwa", "Drugi", "nip", NIP_NABYWCY));
        assertTrue(blad.startsWith("Kontrahent z tym identyfikatorem już jest w kartotece: id " + nabywca.getId()), blad);
    }

    @Test
    void produktySearchAndDetails() throws Exception {
        JsonNode wynik = wynik("produkty_szukaj", Map.of("fraza", "usługa"));
        assertEquals(1, wynik.get("liczba_pasujacych").asInt());
        assertEquals(produkt.getId(), wynik.at("/produkty/0/id").asLong());

        JsonNode szczegoly = wynik("produkt_szczegoly", Map.of("id", produkt.getId()));
        // compareTo rather than equals, so a result with a different decimal scale still matches.
        assertEquals(0, new BigDecimal("100.00").compareTo(szczegoly.get("cena_netto").decimalValue()));
        assertEquals("godz.", szczegoly.get("jednostka_miary").asText());
        // An unknown id is an error result that names the context, not a JSON-RPC error.
        assertEquals("Nie ma produktu o id 999999 w kontekście " + NIP + ".",
                blad("produkt_szczegoly", Map.of("id", 999999)));
    }

    @Test
    void fakturySearchSummaryAndDetails() throws Exception {
        JsonNode strona = wynik("faktury_szukaj", Map.of("kierunek", "sprzedaz"));
        // Only one sales invoice exists: the one from zapiszDane.
        assertEquals(1, strona.get("liczba_wszystkich").asLong());
        JsonNode f = strona.at("/faktury/0");
        assertEquals("FV/1/2025", f.get("numer").asText());
        // Gross 1230.00 is the net sum 8 × 100.00 + 2 × 100.00 = 1000.00 plus 23% VAT of 230.00,
        // as recalculateTotals set it.
        assertEquals(0, new BigDecimal("1230.00").compareTo(f.get("brutto").decimalValue()));

        JsonNode zestawienie = wynik("faktury_zestawienie", Map.of("kierunek", "sprzedaz"));
        assertEquals(1, zestawienie.get("liczba_dokumentow").asLong(), zestawienie::toString);

        JsonNode szczegoly = wynik("faktura_szczegoly", Map.of("id", wystawiona.getId()));
        assertEquals(2, szczegoly.get("liczba_pozycji").asInt());
        assertEquals(0, new BigDecimal("230.00").compareTo(szczegoly.at("/sumy/vat").decimalValue()));
    }

    @Test
    void statystykiTrendAndRanking() throws Exception {
        // A three-month range gives three periods, and the one sales invoice falls in the first of
        // them.
        JsonNode trend = wynik("faktury_trend", Map.of("kierunek", "sprzedaz",
                "data_od", "2025-01-01", "data_do", "2025-03-31"));
        assertEquals(3, trend.get("okresy").size());
        assertEquals(1, trend.at("/razem/liczba_dokumentow").asLong(), trend::toString);

        JsonNode ranking = wynik("faktury_ranking_kontrahentow", Map.of("kierunek", "sprzedaz"));
        assertEquals(1, ranking.get("liczba_kontrahentow").asLong(), ranking::toString);
        // The ranking key is the prefix NIP: followed by the buyer's NIP, as stored on the
        // invoice.
        assertEquals("NIP:" + NIP_NABYWCY, ranking.at("/kontrahenci/0/klucz").asText());
    }

    @Test
    void eksportBuildsZipWithTheInvoiceXml() throws Exception {
        // Export runs as a background task; this call only returns the task id.
        JsonNode zadanie = wynik("eksport_faktur", Map.of("od", "2025-01-01", "do", "2025-01-31",
                "format", "xml_fa3_zip"));
        String id = zadanie.get("id_zadania").asText();
        JsonNode status = null;
        JsonNode tresc = null;
        // Polls at most 100 times at 100 ms, about 10 s, until the state stops being trwa. The
        // loop keeps the last full result, because its second content item carries the resource
        // URI of the archive.
        for (int i = 0; i < 100; i++) {
            tresc = call("eksport_faktur_status", Map.of("id_zadania", id), TOKEN).get("result");
            // The first content item is text holding the status as JSON.
            status = JSON.readTree(tresc.at("/content/0/text").asText());
            if (!"trwa".equals(status.get("stan").asText())) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals("zakonczone", status.get("stan").asText(), status::toString);
        String uri = tresc.at("/content/1/uri").asText();
        // resources/read returns the ZIP as a base64 blob in the first content entry.
        JsonNode zasob = rpc("resources/read", Map.of("uri", uri), TOKEN);
        byte[] zip = Base64.getDecoder().decode(zasob.at("/result/contents/0/blob").asText());
        List<String> pliki = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                pliki.add(e.getName());
            }
        }
        // The month holds one sales invoice, so the archive must hold exactly one XML file.
        assertEquals(1, pliki.size(), pliki::toString);
        assertTrue(pliki.get(0).endsWith(".xml"), pliki::toString);
    }

    @Test
    void ksefPobieranieDownloadsFromTheStandInServer() throws Exception {
        // Without a KSeF token the context cannot download, and KSeF works only in the selected context.
        assertEquals("Kontekst " + NIP + " nie ma tokenu ani certyfikatu KSeF. Uzupełnij je w programie.",
                blad("ksef_pobierz_faktury", Map.of()));
        // Passing another NIP as kontekst fails even though that NIP is a counterparty in the
        // register.
        assertEquals("Operacje KSeF działają tylko w kontekście wybranym w programie (NIP " + NIP
                        + "). Przełącz kontekst w programie ELFiK.",
                blad("ksef_pobierz_faktury", Map.of("kontekst", NIP_NABYWCY)));

        // The stand-in KSeF server that ksef-env.properties (test resources) points the program at.
        try (KsefServerStub ksef = KsefServerStub.start(KSEF_PORT, KSEF_TOKEN)) {
            // Sending the purchase selects the other context, so the test context must be selected
            // again before downloading.
            String numerKsef = wyslijZakupOdDrugiejFirmy();
            assertNotNull(numerKsef);
            Kontekst kontekst = db.get(KontekstService.class).findByNip(NIP);
            // Without this token the download fails with the message checked above.
            kontekst.setToken(KSEF_TOKEN);
            db.get(KontekstService.class).update(kontekst);
            db.wybierz(kontekst);

            // sprzedaz false asks for purchase invoices, the kind the other context has just sent.
            JsonNode zadanie = wynik("ksef_pobierz_faktury", Map.of("sprzedaz", false));
            JsonNode stan = zadanie;
            // Starts from the first answer and polls at most 200 times at 100 ms until the state
            // leaves trwa.
            for (int i = 0; i < 200 && "trwa".equals(stan.get("stan").asText()); i++) {
                Thread.sleep(100);
                stan = wynik("ksef_pobieranie_status", Map.of("id_zadania", zadanie.get("id_zadania").asText()));
            }
            assertEquals("zakonczone", stan.get("stan").asText(), stan::toString);
            assertEquals(1, stan.at("/wynik/liczba_pobranych").asInt(), stan::toString);

            JsonNode zakupy = wynik("faktury_szukaj", Map.of("kierunek", "zakup"));
            assertEquals(1, zakupy.get("liczba_wszystkich").asLong(), zakupy::toString);
            // The downloaded purchase carries the KSeF number that the send stored on the other
            // context's invoice.
            assertEquals(numerKsef, zakupy.at("/faktury/0/numer_ksef").asText());
        }
    }

    @Test
    void wystawianieChecksAndSavesADraft() throws Exception {
        // The product costs 100.00 net, so three units give 300.00 net and 369.00 gross at 23%.
        Map<String, Object> pozycja = Map.of("produkt_id", produkt.getId(), "ilosc", 3);
        // A mutable, ordered map, unlike Map.of, so tylko_sprawdz can be switched between the two
        // calls.
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("nabywca_id", nabywca.getId());
        args.put("pozycje", List.of(pozycja));
        args.put("data_wystawienia", "2025-02-10");
        args.put("numer", "FV/2/2025");
        args.put("forma_platnosci", "gotowka");
        // With tylko_sprawdz the tool checks and computes sums but saves nothing, so zapisano
        // comes back false.
        args.put("tylko_sprawdz", true);
        JsonNode sprawdzony = wynik("faktura_wystaw", args);
        assertFalse(sprawdzony.get("zapisano").asBoolean(), sprawdzony::toString);
        assertEquals(0, new BigDecimal("369.00").compareTo(sprawdzony.at("/sumy/brutto").decimalValue()));

        args.put("tylko_sprawdz", false);
        JsonNode zapisany = wynik("faktura_wystaw", args);
        assertTrue(zapisany.get("zapisano").asBoolean(), zapisany::toString);
        FakturaDb szkic = db.get(FakturaService.class).findById(zapisany.get("id").asLong());
        assertEquals("FV/2/2025", szkic.getNumerFaktury());
        // The tool saves a new invoice as a draft, not as issued.
        assertEquals(LocalStatus.DRAFT, szkic.getLocalStatus());
        // Deleting the draft keeps one sales invoice for the other tests and frees the number
        // again.
        wynik("szkic_usun", Map.of("id", szkic.getId()));

        // A number already used by a sales invoice of the context is refused.
        assertEquals("Numer FV/1/2025 ma już inna faktura sprzedaży.",
                blad("faktura_wystaw", Map.of("nabywca_id", nabywca.getId(), "pozycje", List.of(pozycja),
                        "numer", "FV/1/2025")));
    }

    @Test
    void errorsWithoutTokenAndForBadArguments() throws Exception {
        // Uses post directly because rpc would require status 200. The 401 body is still a
        // JSON-RPC error with code -32600.
        HttpResponse<String> bezTokenu = post(body("tools/list", Map.of()), null);
        assertEquals(401, bezTokenu.statusCode());
        assertEquals(-32600, JSON.readTree(bezTokenu.body()).at("/error/code").asInt());
        assertEquals("Brak albo niepoprawny token dostępu", JSON.readTree(bezTokenu.body()).at("/error/message").asText());
        assertEquals(401, post(body("tools/list", Map.of()), "zly-token").statusCode());

        // A month of 13 fails date parsing, and the message names the parameter and the expected
        // format.
        assertEquals("Parametr data_od ma złą wartość 2025-13-01: podaj datę w formacie RRRR-MM-DD.",
                blad("faktury_szukaj", Map.of("data_od", "2025-13-01")));
        assertEquals("Nie ma takiej faktury w kontekście " + NIP + ".",
                blad("faktura_szczegoly", Map.of("id", 999999)));
        // The one item with quantity -1 is reported as pozycje[1], so the message counts positions
        // from 1.
        assertEquals("Parametr pozycje[1].ilosc ma złą wartość.",
                blad("faktura_wystaw", Map.of("nabywca_id", nabywca.getId(),
                        "pozycje", List.of(Map.of("nazwa", "X", "ilosc", -1, "cena_netto", 1, "stawka_vat", "23")))));
    }

    @Test
    void toolCallNeedsLicenceWithMcp() throws Exception {
        // Keeps the current licence object so the finally block can put it back.
        LicenseFileDto przed = db.get(LicenseVerifier.class).getLicense();
        try {
            // No arguments gives an empty feature list, a licence without MCP.
            licencja();
            assertEquals("Licencja programu ELFiK nie obejmuje serwera MCP.", blad("konteksty_lista", Map.of()));
        } finally {
            ustawLicencje(przed);
        }
    }

    @Test
    void startAndLicenceChangeGoThroughRefreshOfStoredSettings() throws Exception {
        // Program exit stops the server; program start refreshes it from the stored settings.
        service.stop();
        assertFalse(service.status().isRunning());
        assertTrue(service.refresh().isRunning());
        // The same URL shows that refresh reused the stored host and port.
        assertEquals(url, service.status().url());
        assertEquals(NIP, wynik("konteksty_lista", Map.of()).get("aktywny_kontekst").asText());

        // A licence without MCP stops the server at the refresh after a licence change.
        LicenseFileDto przed = db.get(LicenseVerifier.class).getLicense();
        try {
            licencja();
            // Refresh reads the licence again and stops the server when MCP is missing.
            assertEquals(McpServerStatus.State.STOPPED, service.refresh().state());
        } finally {
            ustawLicencje(przed);
        }
        // Refresh after restoring the licence leaves the server running for the tests that follow.
        assertTrue(service.refresh().isRunning());
    }

    // --- the program's data -------------------------------------------------------------------

    static void zapiszDane() {
        Kontekst kontekst = new Kontekst();
        kontekst.setNip(NIP);
        kontekst.setNazwa("Firma Testowa sp. z o.o.");
        kontekst.setAdresKodKraju("PL");
        kontekst.setAdresL1("ul. Prosta 1");
        kontekst.setAdresL2("00-001 Warszawa");
        db.get(KontekstService.class).create(kontekst);
        // Marks this NIP as the selected context, which konteksty_lista reports as
        // aktywny_kontekst.
        db.get(UstawieniaService.class).saveKontekstNip(NIP);

        Podmiot p = new Podmiot();
        p.setKontekst(NIP);
        p.setNazwa("Nabywca S.A.");
        p.setNip(NIP_NABYWCY);
        p.setAdresKodKraju("PL");
        p.setAdresL1("ul. Krzywa 2");
        p.setAdresL2("00-002 Warszawa");
        // create returns the stored entity; tests use its id.
        nabywca = db.get(PodmiotService.class).create(p);

        Produkt pr = new Produkt();
        pr.setKontekst(NIP);
        pr.setNazwa("Usługa programistyczna");
        pr.setJednostkaMiary("godz.");
        pr.setCenaNetto(new BigDecimal("100.00"));
        pr.setWaluta("PLN");
        pr.setStawkaVat("23");
        produkt = db.get(ProduktService.class).save(pr);

        FakturaDb f = new FakturaDb();
        f.setKontekstNip(NIP);
        f.setRodzajFaktury("VAT");
        f.setKodWaluty("PLN");
        f.setVatCalculationMode(VatCalculationMode.FROM_NET);
        // The seller fields come from the context, and the buyer fields from the stored
        // counterparty.
        KontekstSellerApplier.applyTo(f, kontekst);
        BuyerPodmiotMapper.applyToInvoice(nabywca, f);
        f.setNumerFaktury("FV/1/2025");
        f.setDataWystawienia(LocalDate.of(2025, 1, 15));
        f.setDataSprzedazy(LocalDate.of(2025, 1, 15));
        f.setTerminPlatnosci(LocalDate.of(2025, 1, 29));
        f.setFormaPlatnosci(1);
        f.getPozycje().add(pozycja("Usługa programistyczna", "8", "100.00"));
        f.getPozycje().add(pozycja("Konsultacja", "2", "100.00"));
        // Totals are computed before saving, so the stored invoice holds 1000.00 net, 230.00 VAT
        // and 1230.00 gross.
        new FakturaCalculator().recalculateTotals(f);
        // Issued status with a KSeF number makes this the one issued sales invoice that search,
        // summary, trend and export find.
        f.setLocalStatus(LocalStatus.ISSUED);
        f.setNumerKSeF(NIP + "-20250115-0100A0B0C0D0-E1");
        wystawiona = db.get(FakturaService.class).create(f);
    }

    /**
     * Faktura, którą druga firma (nabywca z kartoteki, osobny kontekst w programie) wysyła programem
     * do KSeF: dla kontekstu testu to faktura zakupu, którą ten pobierze.
     */
    static String wyslijZakupOdDrugiejFirmy() throws Exception {
        Kontekst sprzedawca = new Kontekst();
        sprzedawca.setNip(NIP_NABYWCY);
        sprzedawca.setNazwa("Nabywca S.A.");
        sprzedawca.setAdresKodKraju("PL");
        sprzedawca.setAdresL1("ul. Krzywa 2");
        sprzedawca.setAdresL2("00-002 Warszawa");
        // This context needs the token so the send to the KSeF stub is accepted.
        sprzedawca.setToken(KSEF_TOKEN);
        db.get(KontekstService.class).create(sprzedawca);
        // The buyer is the test's own context. The object is not saved and only fills the
        // invoice's buyer fields.
        Podmiot my = new Podmiot();
        my.setKontekst(NIP_NABYWCY);
        my.setNazwa("Firma Testowa sp. z o.o.");
        my.setNip(NIP);
        my.setAdresKodKraju("PL");
        my.setAdresL1("ul. Prosta 1");
        my.setAdresL2("00-001 Warszawa");
        FakturaDb f = new FakturaDb();
        f.setKontekstNip(NIP_NABYWCY);
        f.setRodzajFaktury("VAT");
        f.setKodWaluty("PLN");
        f.setVatCalculationMode(VatCalculationMode.FROM_NET);
        KontekstSellerApplier.applyTo(f, sprzedawca);
        BuyerPodmiotMapper.applyToInvoice(my, f);
        f.setNumerFaktury("Z/7/2025");
        f.setDataWystawienia(LocalDate.of(2025, 2, 20));
        f.setDataSprzedazy(LocalDate.of(2025, 2, 20));
        f.setLocalStatus(LocalStatus.DRAFT);
        f.getPozycje().add(pozycja("Papier", "5", "20.00"));
        new FakturaCalculator().recalculateTotals(f);
        // The invoice is saved as a draft first, because the send takes a stored invoice.
        FakturaDb szkic = db.get(FakturaService.class).create(f);
        // KSeF works only in the selected context, so the seller context is selected. It stays
        // selected until the caller switches back.
        db.wybierz(sprzedawca);
        db.get(KsefSendInvoiceService.class).sendOnlineInvoice(szkic);
        // The invoice is read again from the database to get the KSeF number that the send stored.
        return db.get(FakturaService.class).findById(szkic.getId()).getNumerKSeF();
    }

    static FakturaPozycja pozycja(String nazwa, String ilosc, String cena) {
        FakturaPozycja p = new FakturaPozycja();
        // Each position gets its own random UUID.
        p.setUuId(UUID.randomUUID().toString());
        p.setNazwa(nazwa);
        p.setJednostkaMiary("godz.");
        p.setIlosc(new BigDecimal(ilosc));
        p.setCenaNetto(new BigDecimal(cena));
        p.setStawkaVat("23");
        p.setWaluta("PLN");
        p.setDataDostawy(LocalDate.of(2025, 1, 15));
        return p;
    }

    /** Licencja, jaką program trzyma w pamięci po udanym sprawdzeniu, z podanymi funkcjami. */
    static void licencja(LicenseFeature... funkcje) throws Exception {
        LicenseFileDto l = new LicenseFileDto();
        // A full licence for the test context only, issued now and valid for 30 days.
        l.setType(LicenseVerifierService.LICENSE_TYPE_FULL);
        l.setContexts(new String[] {NIP});
        l.setIssuedAt(Instant.now().getEpochSecond());
        l.setExpiresAt(Instant.now().plus(30, ChronoUnit.DAYS).getEpochSecond());
        // Features are stored as their codes; with no arguments the array is empty.
        l.setAdditionalFeatures(java.util.Arrays.stream(funkcje).map(LicenseFeature::code).toArray(String[]::new));
        ustawLicencje(l);
    }

    static void ustawLicencje(LicenseFileDto l) throws Exception {
        LicenseVerifier verifier = db.get(LicenseVerifier.class);
        // Writes the object straight into the verifier's private license field, which the program
        // reads after a successful check. The set fails if the bound verifier is not a
        // LicenseVerifierService.
        Field pole = LicenseVerifierService.class.getDeclaredField("license");
        pole.setAccessible(true);
        pole.set(verifier, l);
    }

    static int wolnyPort() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes before the server binds, so
        // the port is free then but not reserved.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // --- a plain JSON-RPC client ----------------------------------------------------------------

    static String body(String method, Object params) throws Exception {
        return JSON.writeValueAsString(Map.of("jsonrpc", "2.0", "id", IDS.incrementAndGet(), "method", method,
                "params", params));
    }

    static HttpResponse<String> post(String body, String token) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        // A null token sends no Authorization header at all, which the 401 test needs.
        if (token != null) {
            r.header("Authorization", "Bearer " + token);
        }
        return HTTP.send(r.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode rpc(String method, Object params, String token) throws Exception {
        HttpResponse<String> response = post(body(method, params), token);
        // Demands HTTP 200 and no top-level error member. Tool failures arrive instead as a normal
        // result with isError set, which wynik and blad read.
        assertEquals(200, response.statusCode(), response::body);
        JsonNode json = JSON.readTree(response.body());
        assertFalse(json.has("error"), response::body);
        return json;
    }

    static JsonNode call(String tool, Map<String, Object> args, String token) throws Exception {
        return rpc("tools/call", Map.of("name", tool, "arguments", args), token);
    }

    /** Wynik narzędzia (JSON z pierwszej treści), które nie zgłosiło błędu. */
    static JsonNode wynik(String tool, Map<String, Object> args) throws Exception {
        JsonNode result = call(tool, args, TOKEN).get("result");
        assertFalse(result.get("isError").asBoolean(), result::toString);
        // The first content item is text that holds the tool's JSON result.
        JsonNode wynik = JSON.readTree(result.at("/content/0/text").asText());
        assertNotNull(wynik);
        return wynik;
    }

    /** Komunikat błędu narzędzia. */
    static String blad(String tool, Map<String, Object> args) throws Exception {
        JsonNode result = call(tool, args, TOKEN).get("result");
        assertTrue(result.get("isError").asBoolean(), result::toString);
        // The error message is the plain text of the first content item.
        return result.at("/content/0/text").asText();
    }
}
