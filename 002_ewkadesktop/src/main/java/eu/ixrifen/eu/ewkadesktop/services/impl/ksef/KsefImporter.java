/*
 * Runs the import of invoices from KSeF behind a single-permit semaphore, so only one fetch runs
 * at a time. A caller can take the permit with zarezerwuj and then call a Zarezerwowane method, or
 * call importuj, which takes the permit itself. Either way the permit is released in a finally
 * block. pobierzWszystkie logs in, fetches each requested subject type into one shared
 * KsefStanPobrania, and collects messages about incomplete types. It throws if any type was
 * incomplete; otherwise it counts invoices needing a JPK period decision and, on request, verifies
 * exchange rates, where a verification failure only yields an empty report.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.controllers.ksef.KsefImportRequest;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefImportIncompleteException;
import eu.ixrifen.eu.ewkadesktop.helpers.JpkPeriodMismatchDetector;
import eu.ixrifen.eu.ewkadesktop.model.dto.ExchangeRateVerificationReport;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefImportWynik;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefPobranieFaktury;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefPobraniePoNumerzeWynik;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefPominietyDokument;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.ExchangeRateVerificationService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefAuthService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefRetrieveInvoiceService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;

/**
 * Jedno miejsce orkiestracji importu faktur z KSeF: rezerwacja slotu,
 * uwierzytelnienie, pobranie wszystkich typów podmiotów i weryfikacja kursów.
 */
@Slf4j
@Singleton
public class KsefImporter {

    private final KsefRetrieveInvoiceService ksefRetrieveInvoiceService;
    private final KsefAuthService ksefAuthService;
    private final ExchangeRateVerificationService exchangeRateVerificationService;
    /**
     * One permit: zero available means a fetch is reserved or running.
     */
    private final Semaphore pobieranie = new Semaphore(1);

    @Inject
    public KsefImporter(KsefRetrieveInvoiceService ksefRetrieveInvoiceService,
                        KsefAuthService ksefAuthService,
                        ExchangeRateVerificationService exchangeRateVerificationService) {
        this.ksefRetrieveInvoiceService = ksefRetrieveInvoiceService;
        this.ksefAuthService = ksefAuthService;
        this.exchangeRateVerificationService = exchangeRateVerificationService;
    }

    public boolean trwa() {
        // True from the moment the permit is taken, whether by zarezerwuj or importuj, until it is
        // released.
        return pobieranie.availablePermits() == 0;
    }

    public boolean zarezerwuj() {
        // Does not block; false means another fetch already holds the permit.
        return pobieranie.tryAcquire();
    }

    public void zwolnijRezerwacje() {
        // Returns a permit taken by zarezerwuj when the reserved operation will not be started,
        // since only the Zarezerwowane methods release it themselves.
        pobieranie.release();
    }

    public KsefImportWynik importujZarezerwowane(KsefImportRequest request, Consumer<String> postep) throws Exception {
        try {
            // The caller must already hold the permit; it is released here even when the fetch
            // throws.
            return pobierzWszystkie(request, postep);
        } finally {
            pobieranie.release();
        }
    }

    /**
     * Pobiera pojedynczą fakturę z KSeF po jej numerze i opcjonalnie sprawdza
     * kurs waluty. Wymaga wcześniejszej rezerwacji slotu importu, którą
     * zwalnia po zakończeniu.
     */
    public KsefPobraniePoNumerzeWynik pobierzPoNumerzeZarezerwowane(String numerKsef, boolean weryfikujKurs, Consumer<String> postep) {
        try {
            postep.accept("Pobieranie faktury z KSeF...");
            KsefPobranieFaktury pobranie = ksefRetrieveInvoiceService.pobierzPoNumerze(numerKsef);
            // A single fetched invoice is wrapped in a list so the same JPK counting and rate
            // verification used for bulk imports apply.
            List<FakturaDb> zapisane = List.of(pobranie.faktura());
            int doDecyzjiOkresu = doDecyzjiOkresuJpk(zapisane);
            // The last result flag is true when no verification was requested or it succeeded, and
            // false only when verification threw.
            if (!weryfikujKurs) {
                return new KsefPobraniePoNumerzeWynik(pobranie, ExchangeRateVerificationReport.empty(), doDecyzjiOkresu, true);
            }
            postep.accept("Weryfikacja kursu waluty...");
            try {
                return new KsefPobraniePoNumerzeWynik(pobranie, exchangeRateVerificationService.verify(zapisane), doDecyzjiOkresu, true);
            } catch (Exception e) {
                log.error("Weryfikacja kursu pobranej faktury nie powiodła się — zapis zostaje", e);
                return new KsefPobraniePoNumerzeWynik(pobranie, ExchangeRateVerificationReport.empty(), doDecyzjiOkresu, false);
            }
        } finally {
            // Runs on every exit, including a failed fetch, so the reservation is never left held.
            pobieranie.release();
        }
    }

    public KsefImportWynik importuj(KsefImportRequest request, Consumer<String> postep) throws Exception {
        // tryAcquire fails immediately instead of queueing a second import behind the first.
        if (!pobieranie.tryAcquire()) {
            throw new IllegalStateException("Trwa już pobieranie faktur z KSeF. Spróbuj ponownie po jego zakończeniu.");
        }
        return importujZarezerwowane(request, postep);
    }

    private KsefImportWynik pobierzWszystkie(KsefImportRequest request, Consumer<String> postep) throws Exception {
        postep.accept("Nawiązywanie połączenia z KSeF...");
        // No fetch starts without an authenticated session; the permit is still released by
        // importujZarezerwowane.
        if (!ksefAuthService.ensureAuthenticated()) {
            throw new RuntimeException("Nie udało się zalogować do KSeF");
        }

        // Shared accumulator across all subject types, so an invoice returned for both sales and
        // purchases is kept once by KSeF number.
        KsefStanPobrania stan = new KsefStanPobrania();
        List<String> niekompletne = new ArrayList<>();
        // Holds the counts reported by incomplete types, whose invoices were never added through
        // dolacz.
        AtomicInteger pobraneCzesciowo = new AtomicInteger();

        if (request.includeSales()) {
            postep.accept("Pobieranie listy faktur sprzedażowych...");
            pobierz(InvoiceQuerySubjectType.SUBJECT1, "sprzedażowe", request, stan, niekompletne, pobraneCzesciowo);
        }
        if (request.includePurchases()) {
            postep.accept("Pobieranie listy faktur zakupowych...");
            pobierz(InvoiceQuerySubjectType.SUBJECT2, "zakupowe", request, stan, niekompletne, pobraneCzesciowo);
        }
        if (request.includeSubject3()) {
            postep.accept("Pobieranie faktur, gdzie kontekst jest podmiotem trzecim...");
            pobierz(InvoiceQuerySubjectType.SUBJECT3, "z kontekstem jako podmiot trzeci", request, stan, niekompletne, pobraneCzesciowo);
        }

        List<FakturaDb> imported = stan.faktury();
        if (!niekompletne.isEmpty()) {
            // Example: sales complete with 3 distinct invoices and purchases incomplete after 2
            // saved gives 5, which decides whether the note about saved documents is appended.
            int pobrane = liczbaFaktur(imported) + pobraneCzesciowo.get();
            throw new KsefImportIncompleteException("Import jest niekompletny:\n" + String.join("\n", niekompletne)
                    + (pobrane > 0 ? "\nPozostałe dokumenty zostały pobrane i są zapisane." : ""),
                    pobrane, null, null, stan.zapisaneNumery(), stan.pominiete());
        }
        postep.accept("Przetwarzanie danych...");
        int doDecyzjiOkresu = doDecyzjiOkresuJpk(imported);
        int pobrane = liczbaFaktur(imported);
        List<KsefPominietyDokument> pominiete = stan.pominiete();
        // The returned result carries the JPK count, the number fetched and the skipped documents.
        if (!request.verifyExchangeRates()) {
            return new KsefImportWynik(ExchangeRateVerificationReport.empty(), doDecyzjiOkresu, pobrane, pominiete);
        }
        postep.accept("Weryfikacja kursów walut...");
        try {
            // A failure here does not undo the import; the saved invoices remain and an empty
            // report is returned.
            return new KsefImportWynik(exchangeRateVerificationService.verify(imported), doDecyzjiOkresu, pobrane, pominiete);
        } catch (Exception e) {
            log.error("Weryfikacja kursów walut nie powiodła się — import zostaje", e);
            return new KsefImportWynik(ExchangeRateVerificationReport.empty(), doDecyzjiOkresu, pobrane, pominiete);
        }
    }

    /** Pobiera jeden typ podmiotu; niekompletny wynik jest odnotowany, a import trwa dalej. */
    private void pobierz(InvoiceQuerySubjectType subjectType, String opisTypu,
                         KsefImportRequest request, KsefStanPobrania stan,
                         List<String> niekompletne, AtomicInteger pobraneCzesciowo) {
        try {
            // Each subject type is caught separately, so a partial failure of one type does not
            // stop the following types.
            stan.dolacz(ksefRetrieveInvoiceService.getInvoices(subjectType, request.from(), request.to()));
        } catch (KsefImportIncompleteException niepelny) {
            // Numbers saved before the interruption are recorded first, so those documents are
            // removed from the skipped set and later skips of them are ignored.
            stan.zapisaneNumery(niepelny.getZapisaneNumery());
            stan.pominiete(niepelny.getPominiete());
            log.warn("Import ({}) niekompletny: {} — kontynuuję pozostałe typy dokumentów",
                    opisTypu, niepelny.getMessage());
            niekompletne.add("- faktury " + opisTypu + ": " + niepelny.getMessage());
            // The partial count is kept apart from stan, whose list holds only complete results.
            pobraneCzesciowo.addAndGet(niepelny.getImportedCount());
        }
    }

    /**
     * Liczba różnych pobranych faktur. Faktury zapisane (ID &gt; 0) są
     * deduplikowane po ID, pozostałe liczone są jako osobne obiekty.
     */
    private static int liczbaFaktur(List<FakturaDb> pobrane) {
        Set<Object> rozne = new HashSet<>();
        for (FakturaDb faktura : pobrane) {
            if (faktura != null) {
                // Saved invoices with the same ID count once; an invoice with ID 0 or less is
                // keyed by the object itself.
                rozne.add(faktura.getId() > 0 ? faktura.getId() : faktura);
            }
        }
        return rozne.size();
    }

    /**
     * Liczy faktury, które wymagają decyzji o okresie JPK, i nie powielają się,
     * gdy KSeF zwróci tę samą fakturę więcej niż raz.
     */
    public static int doDecyzjiOkresuJpk(List<FakturaDb> pobrane) {
        // Same key rule as liczbaFaktur, so a duplicate of an invoice already counted is not
        // counted again.
        Set<Object> policzone = new HashSet<>();
        int ile = 0;
        for (FakturaDb faktura : pobrane) {
            if (faktura == null) {
                continue;
            }
            // Faktura z określonym obowiązkiem podatkowym nie wymaga decyzji.
            if (faktura.getRodzajObowiazkuPodatkowego() != null ||
                    faktura.getDataObowiazkuPodatkowego() != null) {
                continue;
            }
            // Tylko faktury z wykrytą rozbieżnością okresu JPK.
            if (JpkPeriodMismatchDetector.wykryj(List.of(faktura), faktura.getKontekstNip()).isEmpty()) {
                continue;
            }
            // Example: two entries with ID 5, both with a mismatch, and a third with an obligation
            // date give a result of 1.
            Object klucz = faktura.getId() > 0 ? faktura.getId() : faktura;
            if (policzone.add(klucz)) {
                ile++;
            }
        }
        return ile;
    }
}
