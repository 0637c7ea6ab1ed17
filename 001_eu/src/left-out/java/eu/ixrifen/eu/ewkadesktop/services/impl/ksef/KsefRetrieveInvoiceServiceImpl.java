/*
 * Downloads the invoices that KSeF holds for the current context NIP over a date range and saves
 * each one locally, creating or updating a FakturaDb. getInvoices runs rounds: each takes an
 * export slot from the per-NIP budget, starts an asynchronous encrypted ZIP export filtered by
 * permanent-storage date, polls until the package is ready, then downloads, decrypts and merges
 * its parts, reads `_metadata.json` and maps every XML invoice to a stored record. A truncated
 * package is resumed from its last permanent-storage date, for at most six rounds. Failures after
 * some invoices are already saved become a KsefImportIncompleteException that carries a resume
 * date, and HTTP 429 responses pause the export budget.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;

import eu.ixrifen.eu.ewkadesktop.biz.interfaces.ksef.ExtendedKsefClient;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefException;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefImportIncompleteException;
import eu.ixrifen.eu.ewkadesktop.helpers.JsonMetadataMapper;
import eu.ixrifen.eu.ewkadesktop.helpers.KsefApiErrorInspector;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefInvoiceDto;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.crypto.CryptoReader;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefAuthService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefRetrieveInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import pl.akmf.ksef.sdk.client.interfaces.CryptographyService;
import pl.akmf.ksef.sdk.client.interfaces.SignatureService;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.KsefApiException;
import pl.akmf.ksef.sdk.client.model.invoice.InitAsyncInvoicesQueryResponse;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportFilters;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportRequest;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportStatus;
import pl.akmf.ksef.sdk.client.model.invoice.InvoicePackagePart;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQueryDateRange;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQueryDateType;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
import pl.akmf.ksef.sdk.client.model.session.EncryptionInfo;
import pl.akmf.ksef.sdk.client.model.session.batch.CompressionType;
import pl.akmf.ksef.sdk.system.FilesUtil;

/**
 * One shared instance, so the kontekst field is state shared by all callers; getInvoices reads it
 * once at the start.
 */
@Slf4j
@Singleton
public class KsefRetrieveInvoiceServiceImpl implements KsefRetrieveInvoiceService {

    /**
     * Cap on export packages fetched per getInvoices call; a package still truncated after round 6
     * ends the import as incomplete.
     */
    private static final int MAX_RUND_IMPORTU = 6;

    /**
     * Dates are turned into instants at midnight Polish time before they are sent to KSeF.
     */
    private static final ZoneId KSEF_ZONE = ZoneId.of("Europe/Warsaw");

    /**
     * Pause applied to the export budget after a 429 response when the error carries no retry
     * delay of its own.
     */
    private static final Duration WSTRZYMANIE_PO_429 = Duration.ofMinutes(5);

    /**
     * The only metadata keys copied onto an invoice that already existed locally; new invoices get
     * every metadata key instead.
     */
    private static final List<String> DATY_KSEF = List.of("invoicingDate", "acquisitionDate", "permanentStorageDate");

    /**
     * A null result means the export is not ready, so polling repeats every 5 seconds for up to 24
     * retries, about two minutes after the first check. Running out of retries throws a timeout
     * KsefApiException.
     */
    private final RetryPolicy<InvoiceExportStatus> invoiceExportStatusRetryPolicy = RetryPolicy.<InvoiceExportStatus>builder()
        .handleResult(null)
        .abortOn(ApiException.class)
        .withDelay(Duration.ofSeconds(5))
        .withMaxRetries(24)
        .onRetriesExceeded(event -> {
            throw new KsefApiException("Przekroczono czas oczekiwania na status eksportu faktur (Timeout).");
        })
        .build();

    @Inject
    private ExtendedKsefClient kSeFClient;
    @Inject
    private SignatureService signatureService;
    @Inject
    private CryptographyService cryptographyService;
    @Inject
    private CryptoReader cryptoReader;
    @Inject
    private FakturaMapperService fakturaMapperService;
    @Inject
    private FakturaService fakturaService;
    @Inject
    private KsefAuthService authService;
    /**
     * Per-NIP counter of export requests: zajmij reserves a slot, wstrzymaj blocks the NIP for a
     * time, wolneDopieroOd tells when a slot frees up. The inline instance is only a default for
     * when injection does not replace it.
     */
    @Inject
    private KsefEksportBudzet eksportBudzet = new KsefEksportBudzet();

    /**
     * Must hold a non-blank NIP before getInvoices is called, otherwise the call fails at once.
     */
    @Getter
    @Setter
    private Kontekst kontekst;

    private final JsonMetadataMapper jsonMetadataMapper = new JsonMetadataMapper();

    /**
     * Returns the invoices saved across all rounds, each stored once, in the order they first
     * arrived. An empty list means KSeF reported nothing in the range.
     */
    @Override
    public List<FakturaDb> getInvoices(InvoiceQuerySubjectType subjectType, LocalDate dateFrom, LocalDate dateTo) throws KsefException {
        // Copied to a local so that a setKontekst call during a long import cannot switch the NIP
        // between rounds.
        final Kontekst snapshot = kontekst;
        if (snapshot == null || snapshot.getNip() == null || snapshot.getNip().isBlank()) {
            throw new KsefException("Brak ustawionego kontekstu — operacji nie da się wykonać");
        }
        final String kontekstNip = snapshot.getNip();
        // Authentication is ensured before any export call, because each request below reads the
        // current token.
        authService.ensureAuthenticated();
        log.debug("Rozpoczynanie pobierania faktur. Typ podmiotu: {}, Od: {}, Do: {}", subjectType, dateFrom, dateTo);

        final OffsetDateTime fromOffset = dateFrom.atStartOfDay(KSEF_ZONE).toOffsetDateTime();
        // The end is the next midnight and so exclusive: a one-day range with dateFrom equal to
        // dateTo covers that whole day (23 or 25 hours on a DST change day).
        final OffsetDateTime toOffset = dateTo.plusDays(1).atStartOfDay(KSEF_ZONE).toOffsetDateTime();

        // One key and IV for the whole call: the same encryption info goes into every round's
        // request and decrypts every package.
        final EncryptionData encryptionData = cryptographyService.getEncryptionData();
        final EncryptionInfo encryptionInfo = encryptionData.encryptionInfo();

        // Keyed by KSeF number; a resumed round starts at the previous round's last storage date,
        // so an invoice can come back twice and putIfAbsent keeps the first copy.
        final Map<String, FakturaDb> wszystkie = new LinkedHashMap<>();
        OffsetDateTime poczatekRundy = fromOffset;
        int runda = 1;
        try {
            // Each round fetches one package; a truncated package is resumed from its last storage date
            while (true) {
                // Every round costs one export from the hourly budget; when none is left, the
                // import stops as incomplete with the current round start as the resume point.
                if (!eksportBudzet.zajmij(kontekstNip)) {
                    throw niekompletnyImport(wszystkie.size(), poczatekRundy, opisLimituEksportow(kontekstNip));
                }
                final InvoiceExportStatus status = pobierzPaczke(subjectType, poczatekRundy, toOffset, encryptionInfo);
                final int invoiceCount = status.getPackageParts().getInvoiceCount();
                log.debug("Paczka gotowa (runda {}). Liczba faktur: {}", runda, invoiceCount);

                if (invoiceCount == 0) {
                    // Truncated yet empty would make the next round start from the same point, so
                    // it is treated as an error rather than as the end.
                    if (Boolean.TRUE.equals(status.getPackageParts().getIsTruncated())) {
                        throw niekompletnyImport(wszystkie.size(), status.getPackageParts().getLastPermanentStorageDate(),
                                "KSeF zglosil obcieta paczke, ale nie zwrocil ani jednej faktury");
                    }
                    log.debug("Brak faktur do pobrania w zadanym okresie.");
                    break;
                }
                // Checked before download, because only ZIP packages can be unpacked below.
                wymagajPaczkiZip(status);
                log.debug("Rozpoczynanie pobierania i przetwarzania paczki...");
                for (FakturaDb pobrana : downloadAndProcessPackage(status, encryptionData, kontekstNip, subjectType)) {
                    // Records without a KSeF number fall back to an "id:"-prefixed key so they
                    // cannot clash with real KSeF numbers.
                    String klucz = pobrana.getNumerKSeF() != null ? pobrana.getNumerKSeF() : "id:" + pobrana.getId();
                    wszystkie.putIfAbsent(klucz, pobrana);
                }
                log.debug("Przetwarzanie paczki zakończone.");

                // A package that is not truncated held everything up to toOffset, so the import is
                // complete.
                if (!Boolean.TRUE.equals(status.getPackageParts().getIsTruncated())) {
                    break;
                }

                final OffsetDateTime wznowienieOd = status.getPackageParts().getLastPermanentStorageDate();
                if (wznowienieOd == null) {
                    throw niekompletnyImport(wszystkie.size(), null, "KSeF zgłosił obciętą paczkę, ale nie podał daty wznowienia");
                }
                // A resume date that does not move forward would fetch the same package again
                // without end; for example, a round that started at 10:00 and was told to resume
                // from 10:00 stops here.
                if (!wznowienieOd.isAfter(poczatekRundy)) {
                    throw niekompletnyImport(wszystkie.size(), null,
                        "KSeF wskazał datę wznowienia, która się nie przesuwa (" + wznowienieOd + ")");
                }
                // Example: with a cap of 6, a truncated package in round 6 throws with the new
                // resume date, so the user can continue from it in a new call.
                if (runda >= MAX_RUND_IMPORTU) {
                    throw niekompletnyImport(wszystkie.size(), wznowienieOd,
                        "przekroczono limit " + MAX_RUND_IMPORTU + " rund pobierania");
                }
                log.info("Paczka obcięta przez KSeF — kontynuacja od {} (runda {}, dotąd {} faktur)",
                    wznowienieOd, runda + 1, wszystkie.size());
                poczatekRundy = wznowienieOd;
                runda++;
            }
        } catch (KsefImportIncompleteException niekompletny) {
            throw niekompletny;
        } catch (ApiException | RuntimeException przerwanie) {
            log.error("Błąd podczas pobierania faktur", przerwanie);
            // On too-many-requests, the NIP's budget is paused for the server's requested delay or
            // 5 minutes, so later calls do not hit the limit again at once.
            if (KsefApiErrorInspector.isTooManyRequests(przerwanie)) {
                eksportBudzet.wstrzymaj(kontekstNip,
                    KsefApiErrorInspector.retryDelay(przerwanie).orElse(WSTRZYMANIE_PO_429));
            }
            // Invoices already saved are not rolled back, so the failure is reported as a partial
            // import resumable from the start of the failed round.
            if (!wszystkie.isEmpty()) {
                throw niekompletnyImport(wszystkie.size(), poczatekRundy,
                    "pobieranie przerwało błąd: " + przerwanie.getMessage(), przerwanie);
            }
            // With nothing saved, runtime exceptions propagate as they are and the checked
            // ApiException is wrapped in a KsefException.
            if (przerwanie instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new KsefException(przerwanie.getMessage(), przerwanie);
        }
        // Returns an unmodifiable copy, so callers cannot change the collected map's contents.
        return List.copyOf(wszystkie.values());
    }

    /**
     * Builds the user message for an exhausted budget, including the time when one export slot
     * frees up, or a generic "shortly" if the budget gives no time.
     */
    private String opisLimituEksportow(String kontekstNip) {
        String godzina = eksportBudzet.wolneDopieroOd(kontekstNip, 1)
            .map(KsefEksportBudzet::godzina)
            .orElse("za chwilę");
        return "wyczerpano limit 20 eksportów na godzinę w API KSeF; kolejny będzie możliwy o " + godzina;
    }

    private KsefImportIncompleteException niekompletnyImport(int pobrane, OffsetDateTime wznowienieOd, String powod) {
        return niekompletnyImport(pobrane, wznowienieOd, powod, null);
    }

    /**
     * Builds the exception but does not throw it; callers throw it. Example: pobrane 3 with a
     * resume date gives "...Pobrano 3 faktur i są już zapisane. Powtórz import od <date>."; with
     * no date it asks to narrow the date range instead.
     */
    private KsefImportIncompleteException niekompletnyImport(int pobrane, OffsetDateTime wznowienieOd, String powod, Throwable przyczyna) {
        String odKiedy = wznowienieOd != null
            ? " Powtórz import od " + wznowienieOd.toLocalDate() + "."
            : " Powtórz import, zawężając zakres dat.";
        log.warn("Import niekompletny: {} (pobrano {} faktur)", powod, pobrane);
        return new KsefImportIncompleteException(
            "Import jest niekompletny — " + powod
                + (pobrane > 0 ? ". Pobrano " + pobrane + " faktur i są już zapisane." : ". Nie pobrano żadnej faktury.")
                + odKiedy,
            pobrane,
            wznowienieOd,
            przyczyna);
    }

    /**
     * Starts one asynchronous export and blocks until KSeF reports it ready. Status codes other
     * than "in progress" or "ready" end the wait with an exception.
     */
    private InvoiceExportStatus pobierzPaczke(InvoiceQuerySubjectType subjectType, OffsetDateTime from, OffsetDateTime to,
        EncryptionInfo encryptionInfo) throws ApiException {
        final InvoiceExportFilters filters = new InvoiceExportFilters();
        filters.setSubjectType(subjectType);
        // Filters on permanent-storage date, the same axis as lastPermanentStorageDate, so
        // resuming from that date continues the same ordering.
        filters.setDateRange(new InvoiceQueryDateRange(InvoiceQueryDateType.PERMANENTSTORAGE, from, to, true));

        final InvoiceExportRequest request = new InvoiceExportRequest();
        request.setFilters(filters);
        request.setEncryption(encryptionInfo);
        request.setCompressionType(CompressionType.Zip);

        log.debug("Inicjowanie zapytania o faktury (od {})...", from);
        // The token is read per request, so it reflects whatever authService holds at that moment.
        final InitAsyncInvoicesQueryResponse response = kSeFClient.initAsyncQueryInvoice(request, authService.getToken());
        final String refNumber = response.getReferenceNumber();
        log.debug("Zapytanie zainicjowane. Nr referencyjny: {}", refNumber);

        log.debug("Oczekiwanie na wygenerowanie paczki danych...");
        // Each attempt asks for the status once; checkExportStatus returns false while the export
        // is still in progress, and the null result then triggers another retry.
        final InvoiceExportStatus status = Failsafe.with(invoiceExportStatusRetryPolicy).get(() -> {
            InvoiceExportStatus s = kSeFClient.checkStatusAsyncQueryInvoice(refNumber, authService.getToken());
            if (checkExportStatus(s.getStatus().getCode())) {
                return s;
            }
            return null;
        });

        // Guards against a null that comes out of the poll without an exception, turning it into
        // the same timeout error.
        if (status == null) {
            log.warn("Status eksportu faktur nie jest gotowy. Sprawdzanie zakończone.");
            throw new KsefApiException("Przekroczono czas oczekiwania na eksport faktur");
        }
        return status;
    }

    @Override
    public void getInvoiceByKsefNumber(String ksefNumber) throws KsefException {
        ksefNumber = ksefNumber.trim();
        try {
            final KsefInvoiceDto invoice = kSeFClient.getInvoiceWithMetadata(ksefNumber, authService.getToken());
            invoice.getInvoiceXml();
        } catch (ApiException e) {
            throw new KsefException(e.getMessage(), e);
        }
    }

    /**
     * A missing compression type is accepted as ZIP; only an explicitly different type stops the
     * import.
     */
    private void wymagajPaczkiZip(InvoiceExportStatus status) {
        CompressionType uzyty = status.getPackageParts().getCompressionType();
        if (uzyty != null && uzyty != CompressionType.Zip) {
            throw new KsefException("KSeF zwrócił paczkę w formacie " + uzyty
                + ", a program potrafi rozpakować wyłącznie ZIP. Import przerwany — zgłoś to, zamiast powtarzać pobieranie.");
        }
    }

    /**
     * Runs the two passes over the merged archive, metadata first and then invoices, so the
     * metadata is available when each invoice is matched. I/O and XML binding errors become a
     * KsefException.
     */
    private List<FakturaDb> downloadAndProcessPackage(InvoiceExportStatus invoiceExportStatus, EncryptionData encryptionData, String kontekstNip, InvoiceQuerySubjectType subjectType) {
        try {
            byte[] mergedZip = downloadAndMergePackages(invoiceExportStatus, encryptionData);
            final String metadata = extractMetadataFromZip(mergedZip);
            if (metadata == null) {
                log.warn("Brak pliku _metadata.json w paczce ZIP. Przetwarzanie będzie kontynuowane bez metadanych.");
            }
            return processInvoicesFromZip(mergedZip, metadata, kontekstNip, subjectType);
        } catch (IOException | JAXBException exception) {
            log.error("Błąd przetwarzania paczki ZIP", exception);
            throw new KsefException(exception.getMessage(), exception);
        }
    }

    /**
     * FilesUtil fetches each part through the client, decrypts it with AES-256 using the key and
     * IV from encryptionData, and joins the results into one ZIP byte array.
     */
    private byte[] downloadAndMergePackages(InvoiceExportStatus invoiceExportStatus, EncryptionData encryptionData) {
        final List<InvoicePackagePart> parts = invoiceExportStatus.getPackageParts().getParts();
        log.debug("Pobieranie i scalanie {} części paczki ZIP...", parts.size());
        return FilesUtil.mergeZipParts(
            encryptionData,
            parts,
            part -> kSeFClient.downloadPackagePart(part),
            (encryptedPackagePart, AesKey, AesIV) -> cryptographyService.decryptBytesWithAes256(encryptedPackagePart, AesKey, AesIV)
        );
    }

    /**
     * Separate first pass over the archive; returns the content of the first entry named exactly
     * `_metadata.json`, or null if there is none.
     */
    private String extractMetadataFromZip(byte[] zipBytes) throws IOException {
        log.debug("Poszukiwanie _metadata.json w ZIP...");
        try (ZipInputStream zis = createZipInputStream(zipBytes)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if ("_metadata.json".equals(entry.getName())) {
                    log.debug("Znaleziono _metadata.json");
                    return readZipEntryContent(zis);
                }
            }
        }
        return null;
    }

    /**
     * Second pass over the same bytes. A failure on one invoice is logged and that invoice
     * skipped, so one bad document does not lose the rest of the package. Only invoices processed
     * without error are returned.
     */
    private List<FakturaDb> processInvoicesFromZip(byte[] zipBytes, String metadata, String kontekstNip, InvoiceQuerySubjectType subjectType)
        throws IOException, JAXBException {
        log.debug("Przetwarzanie faktur XML z ZIP...");
        List<Map<String, String>> metadataList = new ArrayList<>();
        if (metadata != null) {
            metadataList = jsonMetadataMapper.parseInvoicesMetadata(metadata);
        }
        final List<FakturaDb> imported = new ArrayList<>();
        final List<String> skipped = new ArrayList<>();
        try (ZipInputStream zis = createZipInputStream(zipBytes)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory() && entry.getName().endsWith(".xml")) {
                    log.debug("Przetwarzanie pliku: {}", entry.getName());
                    final String xmlContent = readZipEntryContent(zis);
                    // The entry name minus each ".xml" occurrence is used as the KSeF number; for
                    // example "ABC.xml" gives "ABC".
                    final String invoiceId = entry.getName().replaceAll("\\.xml", "");

                    try {
                        imported.add(processInvoice(xmlContent, invoiceId, metadataList, kontekstNip, subjectType));
                    } catch (Exception ex) {
                        skipped.add(invoiceId);
                        log.error("Pominięto fakturę {} przy imporcie paczki: {}", invoiceId, ex.getMessage(), ex);
                    }
                }
            }
        }
        if (skipped.isEmpty()) {
            log.debug("Import paczki: zaimportowano {} faktur.", imported.size());
        } else {
            log.warn("Import paczki: zaimportowano {} faktur, pominięto {} ({}).",
                imported.size(), skipped.size(), String.join(", ", skipped));
        }
        return imported;
    }

    private ZipInputStream createZipInputStream(byte[] zipBytes) {
        // UTF-8 is used to decode entry names in the archive.
        return new ZipInputStream(new ByteArrayInputStream(zipBytes), StandardCharsets.UTF_8);
    }

    private String readZipEntryContent(ZipInputStream zis) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int bytesRead;
        // read returns -1 at the end of the current entry, not of the whole archive, so this reads
        // exactly one entry's content.
        while ((bytesRead = zis.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        return baos.toString(StandardCharsets.UTF_8);
    }

    /**
     * Finds the local record in order: by KSeF number, then by invoice number plus seller NIP,
     * then, only when the seller NIP is missing, by invoice number within the context. If none
     * matches, a new record is created.
     */
    private FakturaDb processInvoice(String xml, String nrKsef, List<Map<String, String>> metadataList, String kontekstNip,
        InvoiceQuerySubjectType subjectType)
        throws JAXBException {
        log.debug("Parsowanie faktury XML (KSeF Nr: {})...", nrKsef);

        final Faktura f = fakturaMapperService.fromXml(xml);

        // An invoice without Fa has no invoice number to match on; the exception is caught by the
        // caller and the invoice is skipped.
        if (f.getFa() == null) {
            throw new IllegalStateException("Faktura (KSeF " + nrKsef + ") nie zawiera elementu <Fa> — pomijam.");
        }

        final String nrFaktury = f.getFa().getP2();
        final String sprzedawcaNip = resolveSellerNip(f);

        // Mutable holder so the metadata lambda below can reach the current invoice
        var holder = new Object() {
            FakturaDb fakturaDb = fakturaService.findByNumerKsef(nrKsef, kontekstNip);
        };
        if (holder.fakturaDb != null) {
            log.debug("Znaleziono istniejącą fakturę po numerze KSeF. Aktualizacja.");
            return updateFromKsefDocument(f, holder.fakturaDb, nrKsef, kontekstNip, xml, metadataList);
        }

        holder.fakturaDb = fakturaService.findByNumerFakturyAndSprzedawca(nrFaktury, sprzedawcaNip, kontekstNip);
        // The context-only lookup runs only when the seller NIP is absent, because without the NIP
        // two different sellers' invoices with the same number could be matched together.
        if (holder.fakturaDb == null && (sprzedawcaNip == null || sprzedawcaNip.isBlank())) {
            holder.fakturaDb = fakturaService.findByNumerFakturyAndKontekst(nrFaktury, kontekstNip);
            if (holder.fakturaDb != null) {
                log.warn("Faktura {} bez NIP sprzedawcy — używam fallback lookup (numer+kontekst). Możliwe false-positive scalenie.", nrFaktury);
            }
        }

        if (holder.fakturaDb != null) {
            log.debug("Znaleziono istniejącą fakturę po numerze wewnętrznym + sprzedawcy. Aktualizacja i przypisanie nr KSeF.");
            return updateFromKsefDocument(f, holder.fakturaDb, nrKsef, kontekstNip, xml, metadataList);
        } else {
            log.debug("Tworzenie nowej faktury w bazie danych.");
            holder.fakturaDb = fakturaMapperService.mapToFakturaDb(f);
            holder.fakturaDb.setNumerKSeF(nrKsef);
            holder.fakturaDb.setLocalStatus(LocalStatus.ISSUED);
            holder.fakturaDb.setKontekstNip(kontekstNip);
            // For each metadata entry with this KSeF number, the mapped metadata is cleared and
            // replaced with all its keys, so if several entries match, the last one wins. With no
            // match, the metadata from mapping stays as it is.
            metadataList
                .stream()
                .forEach(map -> {
                    if (map.containsKey("ksefNumber") && map.get("ksefNumber").equals(nrKsef)) {
                        holder.fakturaDb.getMetadata().clear();
                        map.forEach((key, value) -> {
                            log.debug("Metadata key: {}, value: {}", key, value);
                            holder.fakturaDb.getMetadata().put(key, value);
                        });
                    }
                });
            // Saved together with the raw XML received from KSeF.
            fakturaService.create(holder.fakturaDb, xml);
            return holder.fakturaDb;
        }
    }

    /**
     * Maps the parsed document onto the existing record and marks it issued in this context.
     * Unlike the create path, it adds only the KSeF date keys to the metadata, after the update is
     * saved.
     */
    private FakturaDb updateFromKsefDocument(Faktura f,
                                              FakturaDb existing,
                                              String nrKsef,
                                              String kontekstNip,
                                              String xml,
                                              List<Map<String, String>> metadataList) {
        final FakturaDb updated = fakturaMapperService.mapToFakturaDb(f, existing);
        updated.setNumerKSeF(nrKsef);
        updated.setLocalStatus(LocalStatus.ISSUED);
        updated.setKontekstNip(kontekstNip);
        fakturaService.update(updated, xml);
        dopiszDatyKsef(updated, nrKsef, metadataList);
        return updated;
    }

    /**
     * Collects only the DATY_KSEF keys from matching metadata entries (later entries overwrite
     * earlier ones) and skips the store call when none are found.
     */
    private void dopiszDatyKsef(FakturaDb faktura, String nrKsef, List<Map<String, String>> metadataList) {
        Map<String, String> daty = new HashMap<>();
        metadataList.stream()
                .filter(metadane -> nrKsef.equals(metadane.get("ksefNumber")))
                .forEach(metadane -> DATY_KSEF.stream()
                        .filter(metadane::containsKey)
                        .forEach(klucz -> daty.put(klucz, metadane.get(klucz))));
        if (!daty.isEmpty()) {
            fakturaService.uzupelnijMetadane(faktura.getId(), daty);
        }
    }

    /**
     * Returns null when the document, Podmiot1 or its identification data is missing, which sends
     * processInvoice to the context-only fallback lookup.
     */
    private static String resolveSellerNip(Faktura f) {
        if (f != null && f.getPodmiot1() != null && f.getPodmiot1().getDaneIdentyfikacyjne() != null) {
            return f.getPodmiot1().getDaneIdentyfikacyjne().getNIP();
        }
        return null;
    }

    /**
     * 100 means still in progress and gives false, so the poll retries; 200 means ready. Every
     * other code throws a KsefApiException with a description instead of waiting further.
     */
    private boolean checkExportStatus(int code) throws ApiException {
        log.debug("Sprawdzanie statusu eksportu. Kod: {}", code);
        return switch (code) {
            case 100 -> false;
            case 200 -> true;
            case 210 -> throw new KsefApiException("Eksport faktur wygasł i nie jest już dostępny do pobrania");
            case 415 -> throw new KsefApiException("Błąd odszyfrowania dostarczonego klucza");
            case 420 -> throw new KsefApiException("Zakres filtrowania wykracza poza dostępny zakres danych");
            case 500 -> throw new KsefApiException("Nieznany błąd (" + code + ")");
            case 550 -> throw new KsefApiException("Operacja została anulowana przez system");
            default -> throw new KsefApiException("Nierozpoznany status eksportu: " + code);
        };
    }

}
