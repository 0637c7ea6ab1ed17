/*
 * Downloads invoices from KSeF for the date range in a KsefImportRequest and returns how many
 * arrived, how many need a JPK period decision and, optionally, an exchange-rate report. A
 * one-permit Semaphore shared by every caller of this singleton lets only one download run at a
 * time. importuj takes the permit itself, while zarezerwuj splits taking it from running: it is
 * then followed by importujZarezerwowane or zwolnijRezerwacje. pobierzWszystkie logs in, then
 * calls pobierz for sales, purchase and third-party queries in that order, filling shared lists. A
 * partial failure does not stop later queries but turns the whole result into a
 * KsefImportIncompleteException at the end.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.controllers.ksef.KsefImportRequest;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefImportIncompleteException;
import eu.ixrifen.eu.ewkadesktop.helpers.JpkPeriodMismatchDetector;
import eu.ixrifen.eu.ewkadesktop.model.dto.ExchangeRateVerificationReport;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefImportWynik;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.ExchangeRateVerificationService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefAuthService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefRetrieveInvoiceService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;

/**
 * Importer faktur z KSeF
 */
@Singleton
@Slf4j
public class KsefImporter {

    private final KsefRetrieveInvoiceService ksefRetrieveInvoiceService;
    private final KsefAuthService ksefAuthService;
    private final ExchangeRateVerificationService exchangeRateVerificationService;

    /**
     * Jedno miejsce na cały proces: naraz działa tylko jedno pobieranie.
     */
    private final java.util.concurrent.Semaphore pobieranie =
            new java.util.concurrent.Semaphore(1);

    @Inject
    public KsefImporter(
            KsefRetrieveInvoiceService ksefRetrieveInvoiceService,
            KsefAuthService ksefAuthService,
            ExchangeRateVerificationService exchangeRateVerificationService) {
        this.ksefRetrieveInvoiceService = ksefRetrieveInvoiceService;
        this.ksefAuthService = ksefAuthService;
        this.exchangeRateVerificationService = exchangeRateVerificationService;
    }

    /** Czy jakiekolwiek pobieranie już trwa. */
    public boolean trwa() {
        // A snapshot only: zero permits means a download is reserved or running, and the answer
        // can change before the caller acts, so zarezerwuj is what actually claims the slot.
        return pobieranie.availablePermits() == 0;
    }

    /**
     * Rezerwuje miejsce na pobieranie bez jego uruchamiania; false, gdy miejsce jest zajęte.
     */
    public boolean zarezerwuj() {
        // Does not wait; returns false at once if the permit is held. A true result must be
        // followed by exactly one importujZarezerwowane or zwolnijRezerwacje.
        return pobieranie.tryAcquire();
    }

    /** Zwalnia miejsce z {@link #zarezerwuj()} bez uruchamiania importu. */
    public void zwolnijRezerwacje() {
        // Call only after a zarezerwuj that returned true; each release adds a permit back.
        pobieranie.release();
    }

    /** Uruchamia import po wcześniejszym {@link #zarezerwuj()}; zawsze zwalnia slot. */
    public KsefImportWynik importujZarezerwowane(KsefImportRequest request, Consumer<String> postep) throws Exception {
        // The finally block gives the permit back whether the import returns or throws, so a
        // failed login or fetch does not leave trwa() reporting true.
        try {
            return pobierzWszystkie(request, postep);
        } finally {
            pobieranie.release();
        }
    }

    /**
     * Pobiera faktury z KSeF zgodnie z przekazanymi parametrami
     * <p>
     * <b>Wyłączność</b>: w procesie działa naraz dokładnie jedno pobieranie.
     *
     * @param postep komunikaty o postępie
     * @throws IllegalStateException gdy pobieranie już trwa
     */
    public KsefImportWynik importuj(KsefImportRequest request, Consumer<String> postep)
            throws Exception {
        if (!pobieranie.tryAcquire()) {
            throw new IllegalStateException(
                    "Trwa już pobieranie faktur z KSeF. Spróbuj ponownie po jego zakończeniu.");
        }
        return importujZarezerwowane(request, postep);
    }

    private KsefImportWynik pobierzWszystkie(KsefImportRequest request, Consumer<String> postep) throws Exception {
        postep.accept("Nawiązywanie połączenia z KSeF...");

        // Checked before any query, so a failed login throws after only the first progress message
        // and nothing is fetched.
        if (!ksefAuthService.ensureAuthenticated()) {
            throw new RuntimeException("Nie udało się zalogować do KSeF");
        }

        // Shared by the pobierz calls: imported gets every invoice returned, niekompletne one line
        // per query type that failed part-way, and pobraneCzesciowo the counts those failures
        // report.
        List<FakturaDb> imported = new ArrayList<>();
        List<String> niekompletne = new ArrayList<>();
        AtomicInteger pobraneCzesciowo = new AtomicInteger();

        // Sprzedażowe
        if (request.includeSales()) {
            postep.accept("Pobieranie listy faktur sprzedażowych...");
            pobierz(InvoiceQuerySubjectType.SUBJECT1, "sprzedażowe",
                    request, imported, niekompletne, pobraneCzesciowo);
        }

        // Zakupowe
        if (request.includePurchases()) {
            postep.accept("Pobieranie listy faktur zakupowych...");
            pobierz(InvoiceQuerySubjectType.SUBJECT2, "zakupowe",
                    request, imported, niekompletne, pobraneCzesciowo);
        }

        // Faktury, gdzie kontekst jest podmiotem trzecim (SUBJECT3)
        if (request.includeSubject3()) {
            postep.accept("Pobieranie faktur, gdzie kontekst jest podmiotem trzecim...");
            pobierz(InvoiceQuerySubjectType.SUBJECT3, "z kontekstem jako podmiot trzeci",
                    request, imported, niekompletne, pobraneCzesciowo);
        }

        // Checked only after every requested type was tried. The count adds distinct fully fetched
        // invoices to the partial counts: 10 sales invoices plus a purchase failure reporting 4
        // gives 14, and the extra sentence appears only when that sum is above zero.
        if (!niekompletne.isEmpty()) {
            int pobrane = liczbaFaktur(imported) + pobraneCzesciowo.get();
            throw new KsefImportIncompleteException(
                    "Import jest niekompletny:\n" + String.join("\n", niekompletne)
                            + (pobrane > 0 ? "\nPozostałe dokumenty zostały pobrane i są zapisane." : ""),
                    pobrane, null);
        }

        postep.accept("Przetwarzanie danych...");

        // Faktury, dla których trzeba będzie zdecydować o okresie JPK
        int doDecyzjiOkresu = doDecyzjiOkresuJpk(imported);

        int pobrane = liczbaFaktur(imported);

        if (!request.verifyExchangeRates()) {
            return new KsefImportWynik(ExchangeRateVerificationReport.empty(), doDecyzjiOkresu, pobrane);
        }

        postep.accept("Weryfikacja kursów walut...");
        // A verification failure is logged and swallowed, so the counts still come back with an
        // empty report instead of failing an import whose invoices were already fetched.
        try {
            return new KsefImportWynik(exchangeRateVerificationService.verify(imported), doDecyzjiOkresu, pobrane);
        } catch (Exception e) {
            log.error("Weryfikacja kursów walut nie powiodła się — import zostaje", e);
            return new KsefImportWynik(ExchangeRateVerificationReport.empty(), doDecyzjiOkresu, pobrane);
        }
    }

    private void pobierz(
            InvoiceQuerySubjectType subjectType,
            String opisTypu,
            KsefImportRequest request,
            List<FakturaDb> zebrane,
            List<String> niekompletne,
            AtomicInteger pobraneCzesciowo) {
        try {
            // addAll runs only when getInvoices returns, so after a KsefImportIncompleteException
            // nothing of this type is added and only its reported count is kept. Any other
            // exception propagates and ends the whole import.
            zebrane.addAll(ksefRetrieveInvoiceService.getInvoices(subjectType, request.from(), request.to()));
        } catch (KsefImportIncompleteException niepelny) {
            // Nie przerywamy: pozostałe typy dokumentów są pobierane dalej,
            // a brak trafia do zbiorczego komunikatu.
            log.warn("Import ({}) niekompletny: {} — kontynuuję pozostałe typy dokumentów",
                    opisTypu, niepelny.getMessage());
            niekompletne.add("- faktury " + opisTypu + ": " + niepelny.getMessage());
            pobraneCzesciowo.addAndGet(niepelny.getImportedCount());
        }
    }

    /**
     * Liczba <b>różnych</b> faktur: kluczem jest ID, a faktura bez ID liczy się
     * jako osobna instancja.
     */
    private static int liczbaFaktur(List<FakturaDb> pobrane) {
        // Invoices with an ID above zero are keyed by that ID, so two objects with ID 7 count
        // once; others use the object itself as the key. Null entries are skipped and an empty
        // list gives 0.
        Set<Object> rozne = new HashSet<>();
        for (FakturaDb faktura : pobrane) {
            if (faktura == null) {
                continue;
            }
            rozne.add(faktura.getId() > 0 ? (Object) faktura.getId() : faktura);
        }
        return rozne.size();
    }

    /**
     * Ile różnych pobranych faktur bez rodzaju i bez daty obowiązku podatkowego ma
     * wykrytą przez {@code JpkPeriodMismatchDetector} niezgodność okresu JPK.
     */
    public static int doDecyzjiOkresuJpk(List<FakturaDb> pobrane) {
        // Null entries and invoices that already have the tax-obligation kind or date are skipped;
        // the detector then runs on a one-element list with the invoice's own context NIP, and
        // only a non-empty result is counted.
        Set<Object> policzone = new HashSet<>();
        int ile = 0;
        for (FakturaDb faktura : pobrane) {
            if (faktura == null
                    || faktura.getRodzajObowiazkuPodatkowego() != null
                    || faktura.getDataObowiazkuPodatkowego() != null) {
                continue;
            }
            if (JpkPeriodMismatchDetector.wykryj(List.of(faktura),
                    faktura.getKontekstNip()).isEmpty()) {
                continue;
            }
            // Dedup jak w `liczbaFaktur`: faktura bez ID trzyma się swojej instancji
            Object klucz = faktura.getId() > 0 ? (Object) faktura.getId() : faktura;
            // Set.add returns false for a key already seen, so a repeated ID is counted once.
            if (policzone.add(klucz)) {
                ile++;
            }
        }
        return ile;
    }
}
