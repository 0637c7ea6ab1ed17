/*
 * Returns an invoice's UPO XML, preferring the copy stored in the database and otherwise
 * downloading it while the address in the invoice metadata has not expired. getUpoXml chains these
 * steps: read the stored copy, pick a valid URL, fetch it over HTTP, store it through
 * attachUpoIfAbsent, then read the stored copy again. attachUpoIfAbsent is synchronized on the
 * instance, but the download runs outside that lock. A failed request, a non-2xx reply, an empty
 * body or an unparsable expiry date each ends in null rather than an exception.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaMetaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaUpoMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaMetaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaUpoDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaUpoService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * UPO faktur: kopia zapisana w bazie ({@code faktury_upo}) albo pobranie z adresu, który KSeF podał
 * w statusie faktury ({@code sessionStatus.upoDownloadUrl} w metadanych, ważny do
 * {@code sessionStatus.upoDownloadUrlExpirationDate}). Pobrane UPO jest zapisywane przy fakturze.
 */
@Slf4j
public class FakturaUpoServiceImpl implements FakturaUpoService {

    /**
     * Both keys must be present and non-blank before a download is tried.
     */
    static final String KEY_UPO_URL = "sessionStatus.upoDownloadUrl";
    static final String KEY_UPO_URL_EXPIRATION = "sessionStatus.upoDownloadUrlExpirationDate";

    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    private final FakturaUpoMapper fakturaUpoMapper;
    private final FakturaMetaMapper fakturaMetaMapper;
    private final HttpClient httpClient;

    @Inject
    public FakturaUpoServiceImpl(FakturaUpoMapper fakturaUpoMapper, FakturaMetaMapper fakturaMetaMapper) {
        this.fakturaUpoMapper = fakturaUpoMapper;
        this.fakturaMetaMapper = fakturaMetaMapper;
        // One client is built per service and reused for every download. Redirect.NORMAL follows
        // redirects except from HTTPS to HTTP.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    @Override
    public String getUpoXml(long fakturaId) {
        String stored = getStoredUpoXml(fakturaId);
        if (stored != null) {
            return stored;
        }
        String url = validDownloadUrl(fakturaId);
        if (url == null) {
            log.debug("UPO faktury {} nie jest zapisane i nie ma ważnego adresu pobrania", fakturaId);
            return null;
        }
        byte[] upo = download(url);
        // Nothing is stored in this case, so a later call tries the download again while the
        // address is still valid.
        if (upo == null || upo.length == 0) {
            return null;
        }
        attachUpoIfAbsent(fakturaId, upo);
        // Another thread may have stored its copy first; the stored one is what callers see.
        String saved = getStoredUpoXml(fakturaId);
        // If no stored row is found after the attempt, the downloaded bytes are still returned,
        // decoded as UTF-8.
        return saved != null ? saved : new String(upo, StandardCharsets.UTF_8);
    }

    @Override
    public String getStoredUpoXml(long fakturaId) {
        FakturaUpoDb upo = fakturaUpoMapper.findByFakturaId(fakturaId);
        if (upo == null || upo.getTresc() == null || upo.getTresc().length == 0) {
            return null;
        }
        return new String(upo.getTresc(), StandardCharsets.UTF_8);
    }

    @Override
    public boolean existsOrCanBeDownloaded(long fakturaId) {
        // Nothing is downloaded here: true means only that a copy is stored or an unexpired URL
        // exists, and the download may still fail.
        return getStoredUpoXml(fakturaId) != null || validDownloadUrl(fakturaId) != null;
    }

    @Override
    public synchronized boolean attachUpoIfAbsent(long fakturaId, byte[] upoContent) {
        if (upoContent == null || upoContent.length == 0) {
            return false;
        }
        // Any existing row, whatever its content, blocks the insert, so a stored UPO is never
        // overwritten.
        if (fakturaUpoMapper.findByFakturaId(fakturaId) != null) {
            return false;
        }
        fakturaUpoMapper.create(new FakturaUpoDb(fakturaId, upoContent));
        log.info("Zapisano UPO faktury {}", fakturaId);
        return true;
    }

    /** Adres pobrania UPO z metadanych faktury, gdy jest i jeszcze nie wygasł; inaczej null. */
    private String validDownloadUrl(long fakturaId) {
        // If a key occurs more than once, the last row returned wins.
        Map<String, String> meta = new HashMap<>();
        for (FakturaMetaDb m : fakturaMetaMapper.findAllByFakturaId(fakturaId)) {
            meta.put(m.getKlucz(), m.getWartosc());
        }
        String url = meta.get(KEY_UPO_URL);
        String expiration = meta.get(KEY_UPO_URL_EXPIRATION);
        if (url == null || url.isBlank() || expiration == null || expiration.isBlank()) {
            return null;
        }
        try {
            // An expiry equal to the current instant counts as expired.
            return parseExpiration(expiration).isAfter(Instant.now()) ? url : null;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private byte[] download(String url) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build();
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Integer division groups status codes by hundreds: 204 gives 2 and passes, while 302
            // gives 3 and 404 gives 4, and both are rejected.
            if (response.statusCode() / 100 != 2) {
                log.warn("Pobranie UPO odrzucone: HTTP {}", response.statusCode());
                return null;
            }
            return response.body();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when send threw, so callers can still
            // see it.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            log.warn("Nie udało się pobrać UPO: {}", e.getMessage());
            return null;
        }
    }

    /** Same formats as the invoice actions accept: instant, offset date-time, local date-time (UTC), date. */
    static Instant parseExpiration(String rawDate) {
        // The formats are tried from the fullest to the plainest. A value that fails all four
        // throws DateTimeParseException from the last parse, which validDownloadUrl catches.
        try {
            return Instant.parse(rawDate);
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(rawDate).toInstant();
            } catch (DateTimeParseException e1) {
                try {
                    return LocalDateTime.parse(rawDate).toInstant(ZoneOffset.UTC);
                } catch (DateTimeParseException e2) {
                    // A plain date lasts to its end: it becomes midnight UTC of the following day,
                    // so the URL stays valid for that whole day.
                    return LocalDate.parse(rawDate).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC);
                }
            }
        }
    }
}
