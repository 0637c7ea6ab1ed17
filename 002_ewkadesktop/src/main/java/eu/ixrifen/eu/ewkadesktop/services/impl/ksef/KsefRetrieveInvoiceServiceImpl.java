/*
 * Imports invoices from the KSeF API into the local database in two ways. getInvoices exports a
 * date range asynchronously: it polls until the package is ready, downloads and decrypts the ZIP
 * parts, then saves or skips each document, and repeats for truncated packages. pobierzPoNumerze
 * fetches one document by KSeF number, checks its hash and root type, looks up metadata role by
 * role, and saves it in one call. Both paths read the shared kontekst field, whose NIP must be set
 * first. Per-context budgets are claimed before each KSeF request and paused after HTTP 429.
 * Existing records are found by KSeF number, then by invoice number and seller, and updated rather
 * than duplicated.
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
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefPobranieException;
import eu.ixrifen.eu.ewkadesktop.helpers.JsonMetadataMapper;
import eu.ixrifen.eu.ewkadesktop.helpers.KsefApiErrorInspector;
import eu.ixrifen.eu.ewkadesktop.helpers.Liczebnik;
import eu.ixrifen.eu.ewkadesktop.helpers.NumerKsef;
import eu.ixrifen.eu.ewkadesktop.helpers.SkrotKsef;
import eu.ixrifen.eu.ewkadesktop.helpers.XmlRootSniffer;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefInvoiceDto;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefPobranieFaktury;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefPominietyDokument;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefWynikPobrania;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.PrzyczynaPominiecia;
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
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.akmf.ksef.sdk.client.interfaces.CryptographyService;
import pl.akmf.ksef.sdk.client.interfaces.SignatureService;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.KsefApiException;
import pl.akmf.ksef.sdk.client.model.invoice.InitAsyncInvoicesQueryResponse;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportFilters;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportRequest;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportStatus;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceMetadata;
import pl.akmf.ksef.sdk.client.model.invoice.InvoicePackagePart;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQueryDateRange;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQueryDateType;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQueryFilters;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;
import pl.akmf.ksef.sdk.client.model.invoice.QueryInvoiceMetadataResponse;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
import pl.akmf.ksef.sdk.client.model.session.EncryptionInfo;
import pl.akmf.ksef.sdk.client.model.session.batch.CompressionType;
import pl.akmf.ksef.sdk.client.model.util.SortOrder;
import pl.akmf.ksef.sdk.system.FilesUtil;
import pl.akmf.ksef.sdk.system.SystemKSeFSDKException;

import static java.lang.Boolean.TRUE;

/**
 * Guice keeps one instance per injector, so the kontekst field and the budgets are shared by every
 * caller. Each public method copies kontekst into a local snapshot once, so later steps of the
 * same call use one NIP even if the setter runs meanwhile.
 */
@Singleton
public class KsefRetrieveInvoiceServiceImpl implements KsefRetrieveInvoiceService {
    private static final Logger log = LoggerFactory.getLogger(KsefRetrieveInvoiceServiceImpl.class);
    /**
     * Caps export rounds per getInvoices call. With 6, a range whose sixth package is still
     * truncated stops with an incomplete-import exception that carries the resume date for a
     * seventh round.
     */
    private static final int MAX_RUND_IMPORTU = 6;
    /**
     * Every day boundary is taken at midnight in this zone, so the offset (summer or winter) is
     * the one valid on that day.
     */
    private static final ZoneId KSEF_ZONE = ZoneId.of("Europe/Warsaw");
    /** Domyślne wstrzymanie po HTTP 429, gdy KSeF nie podał czasu ponowienia. */
    private static final Duration WSTRZYMANIE_PO_429 = Duration.ofMinutes(5);
    /** Daty KSeF wymagane przy porownywaniu metadanych z pobranym dokumentem. */
    private static final List<String> DATY_KSEF =
            List.of("invoicingDate", "acquisitionDate", "permanentStorageDate");
    /** Skrot dokumentu zapisany importem KSeF. */
    private static final String KLUCZ_SKROTU = "invoiceHash";
    /** Skrot pobranego XML, gdy rozni sie od zapisanego skrotu dokumentu. */
    private static final String KLUCZ_SKROTU_KSEF = "ksefInvoiceHash";
    /** Klucz rodzaju dokumentu (np. {@code "FA (3)"}) w metadanych paczki KSeF. */
    static final String KLUCZ_RODZAJU_DOKUMENTU = "formCode__systemCode";
    /** Kod systemowy faktury FA (3). */
    private static final String FA3_KOD_ROOT = "FA (3)";
    /** Wspolne teksty komunikatow pobrania pojedynczej faktury po numerze KSeF. */
    private static final String BLAD_LOGOWANIA = "Nie udało się zalogować do KSeF. Sprawdź token albo certyfikat wybranego kontekstu.";
    private static final String BLAD_POLACZENIA = "Nie udało się połączyć z KSeF. Spróbuj ponownie później.";
    private static final String BLAD_DOKUMENTU = "KSeF zwrócił dokument, którego program nie potrafi odczytać. Faktury nie zapisano.";
    private static final String BLAD_METADANYCH = "Faktura została pobrana, ale nie udało się pobrać metadanych KSeF.";
    private static final String ANULOWANO = "Pobieranie anulowano. Faktury nie zapisano.";
    private static final String NIEPELNE_METADANE = "Metadane KSeF są niepełne. Pobierz fakturę ponownie później, aby spróbować je uzupełnić.";

    /**
     * Used only by pobierzPaczke. A null result means the export is not ready yet and is retried
     * after 5 seconds, up to 24 retries (25 status checks, about 120 seconds of waiting in total).
     * An ApiException stops retrying at once, and when the retries run out the listener throws a
     * timeout KsefApiException.
     */
    private final RetryPolicy<InvoiceExportStatus> invoiceExportStatusRetryPolicy;

    /**
     * The policy is built once here. Injected fields are filled after the constructor runs, and
     * that replaces the budget instances created by the field initializers below.
     */
    public KsefRetrieveInvoiceServiceImpl() {
        invoiceExportStatusRetryPolicy = RetryPolicy.<InvoiceExportStatus>builder()
                .handleResult(null)
                .abortOn(ApiException.class)
                .withDelay(Duration.of(5, ChronoUnit.SECONDS))
                .withMaxRetries(24)
                .onRetriesExceeded(event -> {
                    throw new KsefApiException("Przekroczono czas oczekiwania na status eksportu faktur (Timeout).");
                })
                .build();
    }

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
     * Export slots counted per context NIP. zajmij takes one slot or returns false, wstrzymaj
     * blocks the context for a given time after HTTP 429, and wolneDopieroOd reports when slots
     * free up.
     */
    @Inject
    private KsefEksportBudzet eksportBudzet = new KsefEksportBudzet();

    /** Limit zapytan o metadane w obrebie kontekstu. */
    @Inject
    private KsefBudzetMetadanych budzetMetadanych = new KsefBudzetMetadanych();

    /** Okno pojedynczych pobran FA(3) po numerze KSeF w obrebie kontekstu. */
    @Inject
    private KsefBudzetPobraniaFaktury budzetPobrania = new KsefBudzetPobraniaFaktury();

    /**
     * Must hold a context with a non-blank NIP before either import method is called; otherwise
     * they fail before contacting KSeF.
     */
    @Getter
    @Setter
    private Kontekst kontekst;

    /**
     * Parses the package's _metadata.json into one string map per invoice entry; those maps are
     * later matched by their ksefNumber key.
     */
    private final JsonMetadataMapper jsonMetadataMapper = new JsonMetadataMapper();

    /** Limit KSeF eksportów dotyczy kontekstu API, nie całej instalacji. */
    @Override
    public KsefWynikPobrania getInvoices(InvoiceQuerySubjectType subjectType, LocalDate dateFrom, LocalDate dateTo) throws KsefException {
        // Read once into a local so the whole import runs under one NIP, whatever the setter does
        // meanwhile.
        Kontekst snapshot = kontekst;
        if (snapshot == null || snapshot.getNip() == null || snapshot.getNip().isBlank()) {
            throw new KsefException("Brak ustawionego kontekstu — operacji nie da się wykonać");
        }
        String kontekstNip = snapshot.getNip();

        // The session is opened before the first export; every later KSeF call reads the current
        // token through getToken.
        authService.ensureAuthenticated();

        log.debug("Rozpoczynanie pobierania faktur. Typ podmiotu: {}, Od: {}, Do: {}", subjectType, dateFrom, dateTo);

        // The range is half-open and dateTo is inclusive. The end is midnight of the day after
        // dateTo, so a range with dateFrom equal to dateTo covers one full local day (23 or 25
        // hours on a clock-change day).
        OffsetDateTime fromOffset = dateFrom.atStartOfDay(KSEF_ZONE).toOffsetDateTime();
        OffsetDateTime toOffset = dateTo.plusDays(1).atStartOfDay(KSEF_ZONE).toOffsetDateTime();

        // One key set serves all rounds: its EncryptionInfo goes into every export request, and
        // the same EncryptionData decrypts every downloaded part, so it must not change between
        // rounds.
        EncryptionData encryptionData = cryptographyService.getEncryptionData();
        EncryptionInfo encryptionInfo = encryptionData.encryptionInfo();

        // Collects saved KSeF numbers and skipped documents across all rounds. It becomes the
        // normal result, or the payload of KsefImportIncompleteException when the import stops
        // early.
        KsefStanPobrania paczki = new KsefStanPobrania();
        int runda = 1;
        // Lower bound of the current round. After a truncated package it moves to KSeF's last
        // permanent-storage date, and it becomes the resume date reported if a later round fails.
        OffsetDateTime poczatekRundy = fromOffset;
        try {
            while (true) {
                // A slot is claimed before each round, so an import that needs three rounds uses
                // three slots. Without a free slot the import stops at the current round start,
                // and the message tells the user when a slot frees.
                if (!eksportBudzet.zajmij(kontekstNip)) {
                    throw niekompletnyImport(paczki, poczatekRundy, opisLimituEksportow(kontekstNip));
                }
                InvoiceExportStatus invoiceExportStatus = pobierzPaczke(subjectType, poczatekRundy, toOffset, encryptionInfo);
                // The count comes from the package parts descriptor of the finished export, before
                // anything is downloaded.
                int invoiceCount = invoiceExportStatus.getPackageParts().getInvoiceCount();
                log.debug("Paczka gotowa (runda {}). Liczba faktur: {}", runda, invoiceCount);

                // Zero invoices ends the loop normally, unless KSeF also marks the package as
                // truncated.
                if (invoiceCount == 0) {
                    if (TRUE.equals(invoiceExportStatus.getPackageParts().getIsTruncated())) {
                        // Pusta odpowiedz nie moze wygladac na pusty import przy twardym limicie stron KSeF.
                        throw niekompletnyImport(paczki,
                                invoiceExportStatus.getPackageParts().getLastPermanentStorageDate(),
                                "KSeF zglosil obcieta paczke, ale nie zwrocil ani jednej faktury");
                    }
                    log.debug("Brak faktur do pobrania w zadanym okresie.");
                    break;
                }

                // Checked before downloading, because only ZIP can be unpacked below; a null
                // compression type is accepted.
                wymagajPaczkiZip(invoiceExportStatus);
                log.debug("Rozpoczynanie pobierania i przetwarzania paczki...");
                // Saves each document of this round. Its results are appended to paczki even when
                // it throws, so an error after this point still reports what was saved.
                downloadAndProcessPackage(invoiceExportStatus, encryptionData, kontekstNip, subjectType, paczki);
                log.debug("Przetwarzanie paczki zakończone.");

                // Paczka obcieta przez KSeF: kolejna runda eksportu od podanej daty wznowienia.
                if (TRUE.equals(invoiceExportStatus.getPackageParts().getIsTruncated())) {
                    OffsetDateTime wznowienieOd = invoiceExportStatus.getPackageParts().getLastPermanentStorageDate();
                    if (wznowienieOd == null) {
                        throw niekompletnyImport(paczki, null,
                                "KSeF zgłosił obciętą paczkę, ale nie podał daty wznowienia");
                    }
                    // Guards against an endless loop. Example: a round starts at T and KSeF
                    // reports T again (or an earlier time). The next round would ask for the same
                    // window, so the import stops instead.
                    if (!wznowienieOd.isAfter(poczatekRundy)) {
                        throw niekompletnyImport(paczki, null,
                                "KSeF wskazał datę wznowienia, która się nie przesuwa (" + wznowienieOd + ")");
                    }
                    // Checked only after the round's package is saved, so on the sixth truncated
                    // round the exception counts invoices from all six rounds and points at
                    // wznowienieOd as the place to resume.
                    if (runda >= MAX_RUND_IMPORTU) {
                        throw niekompletnyImport(paczki, wznowienieOd,
                                "przekroczono limit " + MAX_RUND_IMPORTU + " rund pobierania");
                    }
                    log.info("Paczka obcięta przez KSeF — kontynuacja od {} (runda {}, dotąd {} faktur)",
                            wznowienieOd, runda + 1, paczki.liczbaZapisanych());
                    poczatekRundy = wznowienieOd;
                    runda++;
                    continue;
                }
                break;
            }
        } catch (KsefImportIncompleteException e) {
            // Passed through as it is, ahead of the general branch below, so its message, counts
            // and resume date reach the caller unchanged.
            throw e;
        } catch (ApiException | RuntimeException e) {
            log.error("Błąd podczas pobierania faktur", e);
            // On HTTP 429 the export budget of this context is blocked for the delay KSeF sent, or
            // for 5 minutes when none is given, so later imports do not hit the limit again at
            // once.
            if (KsefApiErrorInspector.isTooManyRequests(e)) {
                eksportBudzet.wstrzymaj(kontekstNip,
                        KsefApiErrorInspector.retryDelay(e).orElse(WSTRZYMANIE_PO_429));
            }
            // Po pierwszej rundzie czesc faktur moze byc juz zapisana; nie udajemy
            // pustego resetu. Blad pierwszego zapytania nadal zachowuje swoja przyczyne.
            if (paczki.liczbaZapisanych() <= 0 && paczki.pominiete().isEmpty()) {
                if (e instanceof RuntimeException runtime) {
                    throw runtime;
                }
                throw new KsefException(e.getMessage(), e);
            }
            throw niekompletnyImport(paczki, poczatekRundy,
                    "pobieranie przerwało błąd: " + e.getMessage(), e);
        }
        // Reached only after a round that was not truncated, or one that had no invoices.
        return paczki.wynik();
    }

    /**
     * Builds the reason text for an exhausted export budget. wolneDopieroOd with 1 gives the
     * moment one slot frees, formatted by KsefEksportBudzet.godzina, and "za chwilę" is used when
     * no moment is known.
     */
    private String opisLimituEksportow(String kontekstNip) {
        String godzina = eksportBudzet.wolneDopieroOd(kontekstNip, 1)
                .map(KsefEksportBudzet::godzina)
                .orElse("za chwilę");
        return "wyczerpano limit 20 eksportów na godzinę w API KSeF; kolejny będzie możliwy o "
                + godzina;
    }

    private KsefImportIncompleteException niekompletnyImport(
            KsefStanPobrania paczki, OffsetDateTime wznowienieOd, String powod) {
        return niekompletnyImport(paczki, wznowienieOd, powod, null);
    }

    /**
     * Builds the exception and its message from the reason, the saved count and a resume hint. A
     * null wznowienieOd gives advice to narrow the range instead of a date. The exception also
     * carries the saved numbers and skipped documents from paczki.
     */
    private KsefImportIncompleteException niekompletnyImport(
            KsefStanPobrania paczki, OffsetDateTime wznowienieOd, String powod, Throwable przyczyna) {
        int pobrane = paczki.liczbaZapisanych();
        String odKiedy = wznowienieOd != null
                ? " Powtórz import od " + wznowienieOd.toLocalDate() + "."
                : " Powtórz import, zawężając zakres dat.";
        log.warn("Import niekompletny: {} (pobrano {} faktur)", powod, pobrane);
        return new KsefImportIncompleteException(
                "Import jest niekompletny — " + powod + pobraneDoTejPory(pobrane) + odKiedy,
                pobrane,
                wznowienieOd,
                przyczyna,
                paczki.zapisaneNumery(),
                paczki.pominiete());
    }

    /**
     * Zero or a negative count gives a fixed "nothing fetched" sentence. Otherwise Liczebnik
     * supplies the counted noun, and only a count of exactly 1 takes the singular verb phrase.
     */
    private static String pobraneDoTejPory(int pobrane) {
        if (pobrane <= 0) {
            return ". Nie pobrano żadnej faktury.";
        }
        String faktury = Liczebnik.zLiczba(pobrane, "fakturę", "faktury", "faktur");
        String zapisane = pobrane == 1 ? "i jest już zapisana" : "i są już zapisane";
        return ". Pobrano " + faktury + " " + zapisane + ".";
    }

    /**
     * Starts one asynchronous export and waits for it to finish. The request filters by
     * permanent-storage date from..to for the given subject type, asks for ZIP compression and
     * sends the encryption info so KSeF encrypts the parts with that key.
     */
    private InvoiceExportStatus pobierzPaczke(InvoiceQuerySubjectType subjectType,
                                              OffsetDateTime from,
                                              OffsetDateTime to,
                                              EncryptionInfo encryptionInfo) throws ApiException {
        // Eksport filtrowany po dacie trwalego zapisu w KSeF.
        InvoiceExportFilters filters = new InvoiceExportFilters();
        filters.setSubjectType(subjectType);
        filters.setDateRange(new InvoiceQueryDateRange(
                InvoiceQueryDateType.PERMANENTSTORAGE, from, to, TRUE));

        InvoiceExportRequest invoiceExportRequest = new InvoiceExportRequest();
        invoiceExportRequest.setFilters(filters);
        invoiceExportRequest.setEncryption(encryptionInfo);
        invoiceExportRequest.setCompressionType(CompressionType.Zip);

        log.debug("Inicjowanie zapytania o faktury (od {})...", from);
        // The reference number returned here is the only handle used to poll the export status.
        InitAsyncInvoicesQueryResponse response = kSeFClient.initAsyncQueryInvoice(
                invoiceExportRequest,
                authService.getToken());

        String refNumber = response.getReferenceNumber();
        log.debug("Zapytanie zainicjowane. Nr referencyjny: {}", refNumber);

        log.debug("Oczekiwanie na wygenerowanie paczki danych...");
        // Each attempt fetches the status. checkExportStatus returns false for code 100, which
        // becomes null and triggers a retry; it returns true for 200, which ends polling; and it
        // throws for every other code.
        InvoiceExportStatus status = Failsafe.with(invoiceExportStatusRetryPolicy).get(() -> {
            InvoiceExportStatus s = kSeFClient.checkStatusAsyncQueryInvoice(refNumber, authService.getToken());
            if (checkExportStatus(s.getStatus().getCode())) {
                return s;
            }
            return null;
        });

        // Covers a null coming out of the retry executor, so callers of this method never get a
        // null status.
        if (status == null) {
            log.warn("Status eksportu faktur nie jest gotowy. Sprawdzanie zakończone.");
            throw new KsefApiException("Przekroczono czas oczekiwania na eksport faktur");
        }
        return status;
    }

    /**
     * Pobiera fakturę o podanym numerze KSeF w bieżącym kontekście i zapisuje ją w bazie.
     *
     * <p>Kolejność: normalizacja numeru → logowanie → pobranie dokumentu → weryfikacja
     * skrótu → sprawdzenie rodzaju dokumentu przez {@link XmlRootSniffer} → odczyt →
     * metadane → zapis. Dokument inny niż FA (3) nie jest zapisywany.</p>
     */
    @Override
    public KsefPobranieFaktury pobierzPoNumerze(String numerKsef) {
        // An unreadable number fails before any network call, with kind NUMER.
        String numer = NumerKsef.normalizuj(numerKsef)
                .orElseThrow(() -> new KsefPobranieException(KsefPobranieException.Rodzaj.NUMER,
                        "Wpisz poprawny numer KSeF."));
        Kontekst snapshot = kontekst;
        if (snapshot == null || snapshot.getNip() == null || snapshot.getNip().isBlank()) {
            throw new KsefPobranieException(KsefPobranieException.Rodzaj.BRAK_KONTEKSTU,
                    "Wybierz kontekst firmy przed pobraniem faktury.");
        }
        String kontekstNip = snapshot.getNip();
        // Login comes before the download budget is claimed, so a failed login does not use a
        // download slot.
        String token = zaloguj();
        KsefInvoiceDto dokument = pobierzDokument(numer, kontekstNip, token);
        // h2 is the value the DTO reports from getObliczonySkrot. It is compared with the header
        // hash, with the stored hashes and with the metadata hash below, and it is also stored as
        // the fetched-by-number marker.
        String h2 = dokument.getObliczonySkrot();
        sprawdzNaglowekSkrotu(dokument.getInvoiceHash(), h2);

        // Niechciany rodzaj dokumentu blokuje zapis metadanych, pozycji i kopii XML.
        Faktura f = odczytajDokument(numer, dokument.getInvoiceXml());
        // zapisane is a copy of the stored metadata of the matching record, or empty for a new
        // one. It decides whether metadata must be fetched again and which hash key gets written.
        FakturaDb istniejaca = znajdzIstniejaca(f, numer, kontekstNip);
        Map<String, String> zapisane = istniejaca == null
                ? Map.of()
                : metadaneRekordu(istniejaca.getId());
        List<String> ostrzezenia = new ArrayList<>();
        // metadaneKsef returns an immutable empty map when nothing should be written. That is
        // copied into a LinkedHashMap because hash keys are added below, and insertion order is
        // kept for saving.
        Map<String, String> doZapisu = new LinkedHashMap<>(
                metadaneKsef(numer, f, kontekstNip, token, h2, zapisane, ostrzezenia));
        // Anulowanie sprawdzane przed zapisem, aby nie zapisac faktury po przerwaniu.
        przerwijPoAnulowaniu();

        // Example: a record stored with invoiceHash h1 and a fetched document with hash h2. If h1
        // is blank, invoiceHash becomes h2. If h1 matches h2, nothing is added. If they differ, h1
        // stays and h2 is stored under ksefInvoiceHash.
        String h1 = zapisane.get(KLUCZ_SKROTU);
        if (h1 == null || h1.isBlank()) {
            // Rekord bez zapisanego skrotu dostaje skrot pobranego dokumentu.
            doZapisu.put(KLUCZ_SKROTU, h2);
        } else if (!SkrotKsef.zgodne(h1, h2)) {
            doZapisu.put(KLUCZ_SKROTU_KSEF, h2);
        }
        // Trwale wskazuje, ze rekord zawiera dokument pobrany przez ta funkcje.
        doZapisu.put("pobraniePoNumerze.skrot", h2);
        // A new record is mapped from the invoice alone. An existing one is mapped onto the loaded
        // entity, so its identity is kept and the save updates it.
        boolean nowa = istniejaca == null;
        FakturaDb rekord = nowa
                ? fakturaMapperService.mapToFakturaDb(f)
                : fakturaMapperService.mapToFakturaDb(f, istniejaca);
        rekord.setNumerKSeF(numer);
        rekord.setLocalStatus(LocalStatus.ISSUED);
        rekord.setKontekstNip(kontekstNip);
        // The ksefNumber metadata key is written only for new records; an existing record keeps
        // what it already has.
        if (nowa) {
            doZapisu.put("ksefNumber", numer);
        }
        try {
            // The record, the raw XML and the metadata go to the service in one call. Any runtime
            // failure becomes kind ZAPIS, with a message saying nothing was changed.
            fakturaService.zapiszDokumentKsef(rekord, dokument.getInvoiceXml(), nowa, doZapisu);
        } catch (RuntimeException e) {
            log.error("Nie udało się zapisać faktury {} pobranej z KSeF", numer, e);
            throw new KsefPobranieException(KsefPobranieException.Rodzaj.ZAPIS,
                    "Nie udało się zapisać pobranej faktury w bazie. Niczego nie zmieniono.", e);
        }
        log.info("Pobrano z KSeF fakturę {} ({})", numer, nowa ? "nowa" : "aktualizacja");
        // The warnings list holds metadata problems that did not stop the save.
        return new KsefPobranieFaktury(rekord, nowa, ostrzezenia);
    }

    /**
     * Uzyskuje token sesji; błędy logowania zamienia na {@link KsefPobranieException}.
     */
    private String zaloguj() {
        // A false result from ensureAuthenticated and any unexpected runtime failure both map to
        // UWIERZYTELNIENIE. SDK system errors go through bladSieci, which tells an interruption
        // apart from a network failure. The first catch keeps this method's own exception from
        // being wrapped again.
        try {
            if (!authService.ensureAuthenticated()) {
                throw new KsefPobranieException(KsefPobranieException.Rodzaj.UWIERZYTELNIENIE,
                        BLAD_LOGOWANIA);
            }
            return authService.getToken();
        } catch (KsefPobranieException e) {
            throw e;
        } catch (SystemKSeFSDKException e) {
            throw bladSieci(e);
        } catch (RuntimeException e) {
            log.warn("Logowanie do KSeF przed pobraniem faktury nie powiodło się", e);
            throw new KsefPobranieException(KsefPobranieException.Rodzaj.UWIERZYTELNIENIE,
                    BLAD_LOGOWANIA, e);
        }
    }

    /**
     * Claims a download slot for this context before the request, so a refused request still uses
     * a slot. When no slot is free, the message gives the hourly limit and the time from
     * godzinaWolnego.
     */
    private KsefInvoiceDto pobierzDokument(String numer, String kontekstNip, String token) {
        // Lokalny limit pobran sprawdzany przed zapytaniem.
        if (!budzetPobrania.zajmij(kontekstNip)) {
            throw new KsefPobranieException(KsefPobranieException.Rodzaj.LIMIT_LOKALNY,
                    "Wyczerpano limit pobrań pojedynczych faktur w API KSeF ("
                            + budzetPobrania.limitNaGodzine()
                            + " na godzinę). Kolejne pobranie będzie możliwe o "
                            + godzinaWolnego(budzetPobrania, kontekstNip) + ".");
        }
        try {
            // A null DTO or missing XML means there is nothing to check or save, and is treated as
            // an unreadable document.
            KsefInvoiceDto dokument = kSeFClient.getInvoiceWithMetadata(numer, token);
            if (dokument == null || dokument.getInvoiceXml() == null) {
                throw new KsefPobranieException(KsefPobranieException.Rodzaj.DOKUMENT, BLAD_DOKUMENTU);
            }
            return dokument;
        } catch (ApiException e) {
            throw bladPobrania(e, kontekstNip);
        } catch (SystemKSeFSDKException e) {
            throw bladSieci(e);
        } catch (KsefPobranieException e) {
            throw e;
        } catch (KsefException e) {
            throw new KsefPobranieException(KsefPobranieException.Rodzaj.DOKUMENT, e.getMessage(), e);
        }
    }

    /**
     * The too-many-requests check runs before the generic 4xx range. A zero or negative retry
     * delay is discarded, so the budget is blocked for 5 minutes instead, and the message shows no
     * seconds. Example: a delay of 1500 ms blocks for 1500 ms and tells the user to retry in 2 s.
     */
    private KsefPobranieException bladPobrania(ApiException e, String kontekstNip) {
        if (KsefApiErrorInspector.isTooManyRequests(e)) {
            Optional<Duration> czas = KsefApiErrorInspector.retryDelay(e)
                    .filter(d -> !d.isNegative() && !d.isZero());
            // Braki/bledne naglowki nie zostawiaja sciezki w ciaglej blokadzie.
            budzetPobrania.wstrzymaj(kontekstNip, czas.orElse(WSTRZYMANIE_PO_429));
            return new KsefPobranieException(KsefPobranieException.Rodzaj.LIMIT_KSEF,
                    czas.map(d -> "KSeF ograniczył liczbę żądań. Spróbuj ponownie za "
                                    + sekundy(d) + " s.")
                            .orElse("KSeF ograniczył liczbę żądań. Spróbuj ponownie później."),
                    e);
        }
        log.warn("KSeF odmówił pobrania faktury: HTTP {}", e.getCode());
        // 401 is singled out as a login problem. Other 4xx codes point to a wrong number or
        // missing permissions, and everything else, including 5xx, is treated as a connection
        // failure.
        if (e.getCode() == 401) {
            return new KsefPobranieException(KsefPobranieException.Rodzaj.UWIERZYTELNIENIE,
                    BLAD_LOGOWANIA, e);
        }
        if (e.getCode() >= 400 && e.getCode() < 500) {
            return new KsefPobranieException(KsefPobranieException.Rodzaj.BRAK_DOSTEPU,
                    "Nie udało się pobrać faktury. Sprawdź numer KSeF i uprawnienia w wybranym kontekście.",
                    e);
        }
        return new KsefPobranieException(KsefPobranieException.Rodzaj.SIEC, BLAD_POLACZENIA, e);
    }

    /**
     * When the cause chain holds an InterruptedException, the thread's interrupt flag is set again
     * so code higher up can still see the cancellation, and the kind is PRZERWANE rather than
     * SIEC.
     */
    private static KsefPobranieException bladSieci(SystemKSeFSDKException e) {
        if (przerwane(e)) {
            Thread.currentThread().interrupt();
            return new KsefPobranieException(KsefPobranieException.Rodzaj.PRZERWANE, ANULOWANO, e);
        }
        log.warn("Błąd połączenia z KSeF przy pobieraniu faktury", e);
        return new KsefPobranieException(KsefPobranieException.Rodzaj.SIEC, BLAD_POLACZENIA, e);
    }

    /** Sprawdza, czy w lancuchu przyczyn jest przerwanie watku. */
    private static boolean przerwane(Throwable e) {
        // Walks getCause until null. A throwable that names itself as its cause ends the walk
        // instead of looping forever.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof InterruptedException) {
                return true;
            }
        }
        return false;
    }

    /** Przerywa pobieranie, jesli watek zostal przerwany. */
    private static void przerwijPoAnulowaniu() {
        // isInterrupted only reads the flag and does not clear it, so later checks see the
        // cancellation too.
        if (Thread.currentThread().isInterrupted()) {
            throw new KsefPobranieException(KsefPobranieException.Rodzaj.PRZERWANE, ANULOWANO);
        }
    }

    /** Czas zaokraglony w gore do pelnych sekund. */
    private static long sekundy(Duration czas) {
        // Rounds up to whole seconds. Examples: 1 ms plus 999 is 1000 ms, which gives 1 s; 1000 ms
        // becomes 1999 ms and gives 1 s; 1001 ms becomes 2000 ms and gives 2 s; zero stays 0.
        return czas.plusMillis(999).toSeconds();
    }

    /**
     * Works for both the download and the metadata budgets through their shared type, and formats
     * the time with KsefEksportBudzet.godzina. The fallback text "za chwilę" is used when the
     * budget gives no time.
     */
    private static String godzinaWolnego(KsefLimitOkien budzet, String kontekstNip) {
        return budzet.wolneOd(kontekstNip)
                .map(KsefEksportBudzet::godzina)
                .orElse("za chwilę");
    }

    /**
     * Runs before parsing or saving. A header that SkrotKsef cannot decode and a header that
     * differs from the computed hash both stop the fetch with INTEGRALNOSC, so the document is
     * never written.
     */
    private static void sprawdzNaglowekSkrotu(String naglowek, String obliczony) {
        if (naglowek == null || naglowek.isBlank()) {
            // Brak naglowka skrotu - nie ma czego porownac.
            return;
        }
        if (SkrotKsef.zdekoduj(naglowek).isEmpty()) {
            throw new KsefPobranieException(KsefPobranieException.Rodzaj.INTEGRALNOSC,
                    "KSeF podał nieczytelny skrót dokumentu. Faktury nie zapisano.");
        }
        if (!SkrotKsef.zgodne(naglowek, obliczony)) {
            throw new KsefPobranieException(KsefPobranieException.Rodzaj.INTEGRALNOSC,
                    "Skrót pobranego dokumentu nie zgadza się ze skrótem podanym przez KSeF. Faktury nie zapisano.");
        }
    }

    /** {@link XmlRootSniffer} sprawdza rodzaj dokumentu przed pelnym odczytem JAXB. */
    private Faktura odczytajDokument(String numer, String xml) {
        // Only the root element is inspected first, so a wrong document type gets a clear message
        // without a full read. "nieznany" is let through, and the JAXB read below decides whether
        // it is usable.
        String rodzaj = XmlRootSniffer.kodSystemowy(xml);
        if (!FA3_KOD_ROOT.equals(rodzaj) && !"nieznany".equals(rodzaj)) {
            log.warn("Dokument {} pobrany po numerze to {} — bez zapisu", numer, rodzaj);
            throw new KsefPobranieException(KsefPobranieException.Rodzaj.DOKUMENT,
                    "Dokument " + numer + " to " + rodzaj
                            + ". Program zapisuje tylko faktury FA (3). Faktury nie zapisano.");
        }
        Faktura f;
        try {
            // JAXB failures and runtime failures both become DOKUMENT with the same user message,
            // and the cause is kept for the log.
            f = fakturaMapperService.fromXml(xml);
        } catch (JAXBException | RuntimeException e) {
            log.warn("Nie udało się odczytać dokumentu pobranego z KSeF", e);
            throw new KsefPobranieException(KsefPobranieException.Rodzaj.DOKUMENT, BLAD_DOKUMENTU, e);
        }
        // An invoice without its Fa part is refused, because the record lookup below reads the
        // invoice number from it.
        if (f == null || f.getFa() == null) {
            throw new KsefPobranieException(KsefPobranieException.Rodzaj.DOKUMENT,
                    "Pobrany dokument nie zawiera danych faktury. Faktury nie zapisano.");
        }
        return f;
    }

    /** Kopia metadanych zapisanego rekordu. */
    private Map<String, String> metadaneRekordu(long fakturaId) {
        // Loads the full record again by id and copies its metadata into a new HashMap, so later
        // checks do not read the entity's own map. A missing record or missing metadata gives an
        // empty map.
        FakturaDb pelna = fakturaService.findById(fakturaId);
        return pelna == null || pelna.getMetadata() == null
                ? Map.of() : new HashMap<>(pelna.getMetadata());
    }

    /**
     * Pobiera metadane faktury z KSeF, kolejno dla ról kontekstu, i weryfikuje je
     * skrótem pobranego dokumentu. Zwraca mapę zapisywaną w metadata; problemy
     * trafiają do ostrzeżeń.
     */
    private Map<String, String> metadaneKsef(String numer, Faktura f, String kontekstNip, String token,
                                             String h2, Map<String, String> zapisane,
                                             List<String> ostrzezenia) {
        // When the three KSeF dates are stored and a stored hash matches h2, the query is skipped
        // and no metadata slot is used.
        if (kompletMetadanych(zapisane, h2)) {
            // Zapisane metadane dotycza juz tej samej wersji XML.
            return Map.of();
        }
        // KolejnoscRolKsef gives the order of subject types to query for this invoice and context.
        // Each role is a separate query and costs one metadata slot.
        KolejnoscRolKsef role = KolejnoscRolKsef.z(f, kontekstNip);
        for (InvoiceQuerySubjectType rola : role.kolejnosc()) {
            if (!budzetMetadanych.zajmij(kontekstNip)) {
                ostrzezenia.add("Faktura została pobrana, ale wyczerpano limit zapytań o metadane KSeF ("
                        + budzetMetadanych.limitNaGodzine() + " na godzinę). Pobierz ją ponownie po "
                        + godzinaWolnego(budzetMetadanych, kontekstNip) + ", aby uzupełnić metadane.");
                return Map.of();
            }
            QueryInvoiceMetadataResponse odpowiedz;
            try {
                // Page 0 with size 10, ascending. The filter names the KSeF number, so one match
                // is expected and more than one is treated as ambiguous below.
                odpowiedz = kSeFClient.queryInvoiceMetadata(
                        0, 10, SortOrder.ASC, filtrMetadanych(numer, rola), token);
            } catch (ApiException | RuntimeException e) {
                // An interruption cancels the whole fetch, so nothing is saved. Any other failure
                // only adds a warning, and the invoice is still saved without metadata. A 429 also
                // blocks the metadata budget, with the same zero-delay rule as bladPobrania.
                if (przerwane(e)) {
                    Thread.currentThread().interrupt();
                    throw new KsefPobranieException(KsefPobranieException.Rodzaj.PRZERWANE, ANULOWANO, e);
                }
                if (KsefApiErrorInspector.isTooManyRequests(e)) {
                    budzetMetadanych.wstrzymaj(kontekstNip,
                            KsefApiErrorInspector.retryDelay(e)
                                    .filter(d -> !d.isNegative() && !d.isZero())
                                    .orElse(WSTRZYMANIE_PO_429));
                }
                log.warn("Zapytanie o metadane faktury {} nie powiodło się", numer, e);
                ostrzezenia.add(BLAD_METADANYCH);
                return Map.of();
            }
            if (odpowiedz == null) {
                log.warn("KSeF nie zwrócił odpowiedzi na zapytanie o metadane faktury {}", numer);
                ostrzezenia.add(BLAD_METADANYCH);
                return Map.of();
            }
            // A null list is treated as empty, and null entries or entries for another number are
            // dropped.
            List<InvoiceMetadata> pasujace = odpowiedz.getInvoices() == null
                    ? List.of()
                    : odpowiedz.getInvoices().stream()
                    .filter(m -> m != null && numer.equals(m.getKsefNumber()))
                    .toList();
            // Two matches, or a truncated page, mean the right entry cannot be chosen, so no
            // metadata is used.
            if (pasujace.size() > 1 || TRUE.equals(odpowiedz.getIsTruncated())) {
                log.warn("Niejednoznaczna lub obcięta odpowiedź metadanych faktury {}", numer);
                ostrzezenia.add(BLAD_METADANYCH);
                return Map.of();
            }
            // A single match is used only if its hash equals h2; that check is in zweryfikowane.
            if (pasujace.size() == 1) {
                return zweryfikowane(pasujace.getFirst(), h2, numer, zapisane, ostrzezenia);
            }
            // When the role is unambiguous, one query with no match is enough; otherwise the next
            // role in the order is tried.
            if (role.jednoznaczna()) {
                break;
            }
        }
        // Reached after every role returned no match, or after the early break for an unambiguous
        // role.
        ostrzezenia.add("Metadane KSeF nie są dostępne. Pobierz fakturę ponownie później, aby spróbować je uzupełnić.");
        return Map.of();
    }

    /**
     * Metadata is accepted only when its invoiceHash is present and matches h2. The result holds
     * the three KSeF dates as strings and the invoicing mode value, and a null field is left out
     * rather than stored as null.
     */
    private static Map<String, String> zweryfikowane(InvoiceMetadata m, String h2, String numer,
                                                     Map<String, String> zapisane,
                                                     List<String> ostrzezenia) {
        if (m.getInvoiceHash() == null || m.getInvoiceHash().isBlank()) {
            log.warn("Metadane faktury {} nie podają skrótu — pomijam je", numer);
            ostrzezenia.add(BLAD_METADANYCH);
            return Map.of();
        }
        if (!SkrotKsef.zgodne(m.getInvoiceHash(), h2)) {
            // Metadane innej wersji dokumentu nie sa zapisywane.
            log.warn("Skrót w metadanych faktury {} nie zgadza się z pobranym dokumentem", numer);
            ostrzezenia.add("Faktura została pobrana, ale metadane KSeF mają inny skrót dokumentu niż pobrany XML. Metadanych nie zapisano.");
            return Map.of();
        }
        Map<String, String> wynik = new LinkedHashMap<>();
        if (m.getInvoicingDate() != null) {
            wynik.put("invoicingDate", m.getInvoicingDate().toString());
        }
        if (m.getAcquisitionDate() != null) {
            wynik.put("acquisitionDate", m.getAcquisitionDate().toString());
        }
        if (m.getPermanentStorageDate() != null) {
            wynik.put("permanentStorageDate", m.getPermanentStorageDate().toString());
        }
        if (m.getInvoicingMode() != null) {
            wynik.put("invoicingMode", m.getInvoicingMode().getValue());
        }
        // A missing date warns only if the stored metadata lacks it too. Example: new metadata
        // without acquisitionDate, but a stored non-blank acquisitionDate, gives no warning.
        if (brakujeDat(zapisane, wynik)) {
            log.warn("Metadane faktury {} nie mają wszystkich dat KSeF", numer);
            ostrzezenia.add(NIEPELNE_METADANE);
        }
        return wynik;
    }

    private static boolean brakujeDat(Map<String, String> zapisane,
                                      Map<String, String> nowe) {
        // True as soon as any one of the three date keys is blank in both maps.
        return DATY_KSEF.stream().anyMatch(klucz ->
                niepuste(nowe.get(klucz)) == null && niepuste(zapisane.get(klucz)) == null);
    }

    /**
     * Turns blank strings into null so that blank and absent values are treated the same.
     */
    private static String niepuste(String wartosc) {
        return wartosc == null || wartosc.isBlank() ? null : wartosc;
    }

    /**
     * Counts as complete only when all three dates are non-blank and h2 matches either the stored
     * invoiceHash or the stored ksefInvoiceHash, so any other stored hash version forces a new
     * query.
     */
    private static boolean kompletMetadanych(Map<String, String> zapisane, String h2) {
        boolean daty = DATY_KSEF.stream().allMatch(klucz ->
                zapisane.get(klucz) != null && !zapisane.get(klucz).isBlank());
        return daty && (SkrotKsef.zgodne(zapisane.get(KLUCZ_SKROTU), h2)
                || SkrotKsef.zgodne(zapisane.get(KLUCZ_SKROTU_KSEF), h2));
    }

    private static InvoiceQueryFilters filtrMetadanych(
            String numer, InvoiceQuerySubjectType rola) {
        // Okno od dnia przed do dwoch dni po dacie z numeru KSeF, nie dalej niz teraz.
        LocalDate dzien = NumerKsef.data(numer).orElse(LocalDate.now(KSEF_ZONE));
        OffsetDateTime teraz = OffsetDateTime.now(KSEF_ZONE);
        OffsetDateTime od = dzien.minusDays(1).atStartOfDay(KSEF_ZONE).toOffsetDateTime();
        OffsetDateTime doKiedy = dzien.plusDays(2).atStartOfDay(KSEF_ZONE).toOffsetDateTime();
        if (doKiedy.isAfter(teraz)) {
            doKiedy = teraz;
        }

        InvoiceQueryFilters filtr = new InvoiceQueryFilters();
        filtr.setSubjectType(rola);
        filtr.setKsefNumber(numer);
        filtr.setDateRange(new InvoiceQueryDateRange(
                InvoiceQueryDateType.PERMANENTSTORAGE, od, doKiedy));
        return filtr;
    }

    /**
     * Only an explicit non-ZIP type is refused; null passes. The message asks the user to report
     * the problem, because retrying would get the same format.
     */
    private void wymagajPaczkiZip(InvoiceExportStatus status) {
        CompressionType uzyty = status.getPackageParts().getCompressionType();
        if (uzyty != null && uzyty != CompressionType.Zip) {
            throw new KsefException("KSeF zwrócił paczkę w formacie " + uzyty
                    + ", a program potrafi rozpakować wyłącznie ZIP. Import przerwany — zgłoś to, zamiast powtarzać pobieranie.");
        }
    }

    /**
     * Any IOException from unpacking becomes a KsefException, which getInvoices handles like other
     * runtime errors.
     */
    private void downloadAndProcessPackage(InvoiceExportStatus invoiceExportStatus,
                                           EncryptionData encryptionData,
                                           String kontekstNip,
                                           InvoiceQuerySubjectType subjectType,
                                           KsefStanPobrania paczki) {
        try {
            byte[] mergedZip = downloadAndMergePackages(invoiceExportStatus, encryptionData);
            String metadata = extractMetadataFromZip(mergedZip);
            if (metadata == null) {
                log.warn("Brak pliku _metadata.json w paczce ZIP. Przetwarzanie będzie kontynuowane bez metadanych.");
            }
            processInvoicesFromZip(mergedZip, metadata, kontekstNip, subjectType, paczki);

        } catch (IOException exception) {
            log.error("Błąd przetwarzania paczki ZIP", exception);
            throw new KsefException(exception.getMessage(), exception);
        }
    }

    /**
     * The whole merged package is held in memory as one byte array and read twice: first for
     * _metadata.json, then for the XML files.
     */
    private byte[] downloadAndMergePackages(InvoiceExportStatus invoiceExportStatus, EncryptionData encryptionData) {
        List<InvoicePackagePart> parts = invoiceExportStatus.getPackageParts().getParts();
        log.debug("Pobieranie i scalanie {} części paczki ZIP...", parts.size());
        // Czesci paczki sa pobierane, odszyfrowywane AES-256 i scalane w jeden ZIP.
        return FilesUtil.mergeZipParts(
                encryptionData,
                parts,
                part -> kSeFClient.downloadPackagePart(part),
                (encryptedPackagePart, key, iv) -> cryptographyService.decryptBytesWithAes256(
                        (byte[]) encryptedPackagePart, (byte[]) key, (byte[]) iv)
        );
    }

    private String extractMetadataFromZip(byte[] zipBytes) throws IOException {
        log.debug("Poszukiwanie _metadata.json w ZIP...");
        // Matches only an entry named exactly _metadata.json and returns the first one found.
        // Without it, the result is null and documents are read without metadata.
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

    private void processInvoicesFromZip(byte[] zipBytes, String metadata, String kontekstNip,
                                        InvoiceQuerySubjectType subjectType, KsefStanPobrania paczki) throws IOException {
        log.debug("Przetwarzanie faktur XML z ZIP...");
        List<Map<String, String>> metadataList = new ArrayList<>();
        if (metadata != null) {
            metadataList = jsonMetadataMapper.parseInvoicesMetadata(metadata);
        }
        // Separate state for this package. It is merged into the run-wide paczki in the finally
        // block, so a package that fails half way still reports what it saved.
        KsefStanPobrania paczka = new KsefStanPobrania();
        try (ZipInputStream zis = createZipInputStream(zipBytes)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Directories and non-XML entries, such as _metadata.json, are skipped.
                if (!entry.isDirectory() && entry.getName().endsWith(".xml")) {
                    log.debug("Przetwarzanie pliku: {}", entry.getName());
                    String xmlContent = readZipEntryContent(zis);
                    // The entry name without its extension is used as the KSeF number, and it must
                    // equal the metadata ksefNumber for the lookups to match. replaceAll treats
                    // the pattern as a regex and removes every ".xml" occurrence in the name.
                    String invoiceId = entry.getName().replaceAll("\\.xml", "");
                    przetworzDokumentPaczki(xmlContent, invoiceId, metadataList, kontekstNip, paczka);
                }
            }
        } finally {
            // Wynik paczki dolaczany takze po bledzie, bo zapisane faktury juz sa w bazie.
            zalogujPaczke(paczka);
            paczki.dolacz(paczka.wynik());
        }
    }

    /**
     * Granica wiernosci eksportu: parser dostarcza jawna przyczyne, a nieoczekiwany
     * runtime w pojedynczym dokumencie zostaje zalogowany i nie przerywa calej paczki.
     */
    private void przetworzDokumentPaczki(String xml, String nrKsef,
                                         List<Map<String, String>> metadataList, String kontekstNip,
                                         KsefStanPobrania paczka) {
        // The type comes from the package metadata when present, otherwise from the XML root
        // element; rodzajDokumentu has the details.
        String rodzaj = rodzajDokumentu(nrKsef, xml, metadataList);
        if (!FA3_KOD_ROOT.equals(rodzaj) && !"nieznany".equals(rodzaj)) {
            log.warn("Pominięto dokument {} ({}): {}",
                    nrKsef, rodzaj, PrzyczynaPominiecia.RODZAJ.tekst());
            paczka.pominiety(new KsefPominietyDokument(nrKsef, rodzaj, PrzyczynaPominiecia.RODZAJ));
            return;
        }

        Faktura f;
        try {
            // Any read failure skips only this document. An unknown-type document that cannot be
            // read is recorded as the wrong type (RODZAJ); a known FA (3) document is recorded as
            // unreadable (ODCZYT).
            f = odczytajDokumentPaczki(xml, nrKsef);
        } catch (Exception ex) {
            PrzyczynaPominiecia przyczyna = "nieznany".equals(rodzaj)
                    ? PrzyczynaPominiecia.RODZAJ
                    : PrzyczynaPominiecia.ODCZYT;
            pomin(paczka, nrKsef, rodzaj, przyczyna, ex);
            return;
        }
        try {
            // BladOdczytu marks a mapping failure, recorded as ODCZYT with its original cause. Any
            // other exception during lookup or save is recorded as ZAPIS.
            paczka.zapisana(zapiszDokument(f, nrKsef, kontekstNip, xml, metadataList));
        } catch (BladOdczytu ex) {
            pomin(paczka, nrKsef, FA3_KOD_ROOT, PrzyczynaPominiecia.ODCZYT, ex.getCause());
        } catch (Exception ex) {
            pomin(paczka, nrKsef, FA3_KOD_ROOT, PrzyczynaPominiecia.ZAPIS, ex);
        }
    }

    /**
     * Logs with the stack trace and records the skip, so the document shows up in the package
     * summary and in the final result.
     */
    private static void pomin(KsefStanPobrania paczka, String nrKsef, String rodzaj,
                              PrzyczynaPominiecia przyczyna, Throwable blad) {
        log.error("Pominięto dokument {} przy imporcie paczki ({}, {}): {}",
                nrKsef, rodzaj, przyczyna.tekst(), blad.getMessage(), blad);
        paczka.pominiety(new KsefPominietyDokument(nrKsef, rodzaj, przyczyna));
    }

    /**
     * Rodzaj dokumentu z metadanych paczki, a przy ich braku z elementu glownego XML.
     */
    static String rodzajDokumentu(String nrKsef, String xml,
                                  List<Map<String, String>> metadataList) {
        // The first metadata entry for this number with a non-blank type code decides, trimmed.
        // Without one, the root element decides.
        for (Map<String, String> metadane : metadataList) {
            if (nrKsef.equals(metadane.get("ksefNumber"))) {
                String kod = metadane.get(KLUCZ_RODZAJU_DOKUMENTU);
                if (kod != null && !kod.isBlank()) {
                    return kod.trim();
                }
            }
        }
        return XmlRootSniffer.kodSystemowy(xml);
    }

    /**
     * Stays at debug level when nothing was skipped. Otherwise it logs one warning with counts
     * grouped by type and by reason in the order first seen, and lists every skipped number.
     */
    private static void zalogujPaczke(KsefStanPobrania paczka) {
        List<KsefPominietyDokument> pominiete = paczka.pominiete();
        if (pominiete.isEmpty()) {
            log.debug("Import paczki: zaimportowano {} faktur.", paczka.liczbaZapisanych());
            return;
        }
        Map<String, Long> wedlugRodzaju = pominiete.stream()
                .collect(Collectors.groupingBy(KsefPominietyDokument::rodzaj,
                        LinkedHashMap::new, Collectors.counting()));
        Map<String, Long> wedlugPrzyczyny = pominiete.stream()
                .collect(Collectors.groupingBy(pomin -> pomin.przyczyna().tekst(),
                        LinkedHashMap::new, Collectors.counting()));
        log.warn("Import paczki: zaimportowano {} faktur, pominięto {} "
                        + "(rodzaje: {}; przyczyny: {}): {}.",
                paczka.liczbaZapisanych(), pominiete.size(), wedlugRodzaju, wedlugPrzyczyny,
                pominiete.stream()
                        .map(KsefPominietyDokument::numerKsef)
                        .collect(Collectors.joining(", ")));
    }

    /**
     * UTF-8 is used for entry names, so a name decodes to the same KSeF number as in the metadata.
     */
    private ZipInputStream createZipInputStream(byte[] zipBytes) {
        return new ZipInputStream(new ByteArrayInputStream(zipBytes), StandardCharsets.UTF_8);
    }

    /**
     * Reads only the current entry, because read returns -1 at the end of that entry, then decodes
     * the bytes as UTF-8.
     */
    private String readZipEntryContent(ZipInputStream zis) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = zis.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        return baos.toString(StandardCharsets.UTF_8);
    }

    /**
     * Reads and saves one package document without the skip handling. A mapping failure wrapped in
     * BladOdczytu is unwrapped, so the caller sees the original runtime exception.
     */
    private FakturaDb processInvoice(String xml, String nrKsef,
                                     List<Map<String, String>> metadataList, String kontekstNip,
                                     InvoiceQuerySubjectType subjectType) throws JAXBException {
        try {
            return zapiszDokument(
                    odczytajDokumentPaczki(xml, nrKsef), nrKsef, kontekstNip, xml, metadataList);
        } catch (BladOdczytu e) {
            throw e.getCause() instanceof RuntimeException runtime ? runtime : e;
        }
    }

    /** Odczytuje fakture z XML paczki; dokument bez elementu {@code <Fa>} jest odrzucany. */
    private Faktura odczytajDokumentPaczki(String xml, String nrKsef) throws JAXBException {
        log.debug("Parsowanie faktury XML (KSeF Nr: {})...", nrKsef);
        Faktura f = fakturaMapperService.fromXml(xml);
        if (f.getFa() == null) {
            throw new IllegalStateException(
                    "Faktura (KSeF " + nrKsef + ") nie zawiera elementu <Fa> — pomijam.");
        }
        return f;
    }

    /**
     * A match from znajdzIstniejaca is updated in place; otherwise a new record is created from
     * the invoice alone.
     */
    private FakturaDb zapiszDokument(Faktura f, String nrKsef, String kontekstNip, String xml,
                                     List<Map<String, String>> metadataList) {
        FakturaDb istniejaca = znajdzIstniejaca(f, nrKsef, kontekstNip);
        if (istniejaca != null) {
            return updateFromKsefDocument(f, istniejaca, nrKsef, kontekstNip, xml, metadataList);
        }
        log.debug("Tworzenie nowej faktury w bazie danych.");
        // mapuj wraps a mapping failure in BladOdczytu, so the caller can tell a bad document
        // apart from a failed save.
        FakturaDb nowa = mapuj(() -> fakturaMapperService.mapToFakturaDb(f));
        nowa.setNumerKSeF(nrKsef);
        nowa.setLocalStatus(LocalStatus.ISSUED);
        nowa.setKontekstNip(kontekstNip);
        // Metadane nowej faktury pochodza wylacznie z paczki KSeF.
        Map<String, String> metadane = metadaneDokumentu(nrKsef, metadataList);
        // The mapped entity's metadata is replaced with the package entry, and the same map is
        // passed to the save. With no matching entry, the record is saved with empty metadata.
        nowa.getMetadata().clear();
        nowa.getMetadata().putAll(metadane);
        fakturaService.zapiszDokumentKsef(nowa, xml, true, metadane);
        return nowa;
    }

    private static Map<String, String> metadaneDokumentu(
            String nrKsef, List<Map<String, String>> metadataList) {
        // Walks every entry. Each match clears the map before copying, so with duplicate entries
        // for one number only the last one is kept, not a mix of them.
        Map<String, String> metadane = new LinkedHashMap<>();
        for (Map<String, String> wpis : metadataList) {
            if (nrKsef.equals(wpis.get("ksefNumber"))) {
                // Przy kilku wpisach dla tego samego numeru obowiazuje ostatni.
                metadane.clear();
                metadane.putAll(wpis);
            }
        }
        return metadane;
    }

    /**
     * Only RuntimeException is wrapped, and the cause is kept, so the original error stays visible
     * in the log.
     */
    private static FakturaDb mapuj(Supplier<FakturaDb> mapowanie) {
        try {
            return mapowanie.get();
        } catch (RuntimeException e) {
            throw new BladOdczytu(e);
        }
    }

    /**
     * Lookup order: KSeF number within the context first, then invoice number plus seller NIP. A
     * record created locally before sending can therefore get its KSeF number attached instead of
     * being duplicated.
     */
    private FakturaDb znajdzIstniejaca(Faktura f, String nrKsef, String kontekstNip) {
        FakturaDb poNumerzeKsef = fakturaService.findByNumerKsef(nrKsef, kontekstNip);
        if (poNumerzeKsef != null) {
            log.debug("Znaleziono istniejącą fakturę po numerze KSeF. Aktualizacja.");
            return poNumerzeKsef;
        }
        String nrFaktury = f.getFa().getP2();
        String sprzedawcaNip = resolveSellerNip(f);
        FakturaDb dopasowana = fakturaService.findByNumerFakturyAndSprzedawca(nrFaktury, sprzedawcaNip, kontekstNip);
        // Bez NIP sprzedawcy szukamy po numerze faktury w kontekscie.
        if (dopasowana == null && (sprzedawcaNip == null || sprzedawcaNip.isBlank())) {
            dopasowana = fakturaService.findByNumerFakturyAndKontekst(nrFaktury, kontekstNip);
            if (dopasowana != null) {
                log.warn("Faktura {} bez NIP sprzedawcy — używam fallback lookup (numer+kontekst). Możliwe false-positive scalenie.", nrFaktury);
            }
        }
        if (dopasowana != null) {
            log.debug("Znaleziono istniejącą fakturę po numerze wewnętrznym + sprzedawcy. Aktualizacja i przypisanie nr KSeF.");
        }
        return dopasowana;
    }

    private FakturaDb updateFromKsefDocument(Faktura f, FakturaDb existing, String nrKsef,
                                             String kontekstNip, String xml,
                                             List<Map<String, String>> metadataList) {
        // Mapping onto the existing entity keeps its identity. Only the KSeF date keys found in
        // the package are passed as metadata, not the full entry used for new records.
        FakturaDb updated = mapuj(() -> fakturaMapperService.mapToFakturaDb(f, existing));
        updated.setNumerKSeF(nrKsef);
        updated.setLocalStatus(LocalStatus.ISSUED);
        updated.setKontekstNip(kontekstNip);
        fakturaService.zapiszDokumentKsef(updated, xml, false, datyKsef(nrKsef, metadataList));
        return updated;
    }

    private static Map<String, String> datyKsef(
            String nrKsef, List<Map<String, String>> metadataList) {
        // Later entries overwrite earlier ones for the same key. A key is copied whenever it is
        // present, even with a null value, and absent keys stay out of the map.
        Map<String, String> daty = new HashMap<>();
        metadataList.stream()
                .filter(metadane -> nrKsef.equals(metadane.get("ksefNumber")))
                .forEach(metadane -> DATY_KSEF.stream()
                        .filter(metadane::containsKey)
                        .forEach(klucz -> daty.put(klucz, metadane.get(klucz))));
        return daty;
    }

    private static String resolveSellerNip(Faktura f) {
        // Each link is checked for null, so an invoice without seller identification data gives
        // null, which enables the fallback lookup.
        if (f != null && f.getPodmiot1() != null && f.getPodmiot1().getDaneIdentyfikacyjne() != null) {
            return f.getPodmiot1().getDaneIdentyfikacyjne().getNIP();
        }
        return null;
    }

    private boolean checkExportStatus(int code) throws ApiException {
        log.debug("Sprawdzanie statusu eksportu. Kod: {}", code);
        // 100 means the export is still running and keeps the polling going, and 200 means it is
        // ready. Every other code, known or not, ends polling with a KsefApiException carrying a
        // message for that code.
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

    /** Blad mapowania faktury na rekord bazy, odrozniany od bledu zapisu. */
    private static final class BladOdczytu extends RuntimeException {
        /**
         * Copies the cause's message, so logs and skip records show the mapping error's own text.
         */
        BladOdczytu(Throwable przyczyna) {
            super(przyczyna.getMessage(), przyczyna);
        }
    }
}
