/*
 * Each test saves invoices into a fresh ProgramDb in its own temporary home, then calls the
 * services and static helpers the diagnostics controllers use and checks both their result and the
 * database after the change. setUp and tearDown run around every test, so rows never carry over
 * from one test to the next. zPodmiotemTrzecim builds an invoice with a third party. skan turns a
 * scan into a sorted map from invoice number to reason, so a single equality assertion covers the
 * whole scan.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.diagnostyka;

import static eu.ixrifen.eu.ewkadesktop.ProgramDb.KONTRAHENT;
import static eu.ixrifen.eu.ewkadesktop.ProgramDb.NIP;
import static eu.ixrifen.eu.ewkadesktop.ProgramDb.faktura;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceContextRepairAdvisor;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceContextRepairAdvisor.RepairProposal;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceContextRepairAdvisor.RepairStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.JpkPeriodMismatchDetector.Rozbieznosc;
import eu.ixrifen.eu.ewkadesktop.helpers.RodzajObowiazkuPodatkowego;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaRepairCandidateRow;
import eu.ixrifen.eu.ewkadesktop.model.dto.RepairAction;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaPozycjaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.FakturaDuplikatScanService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.FakturaDuplikatScanService.DuplikatCluster;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.OutOfContextScanService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.OutOfContextScanService.Reason;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.OutOfContextScanService.ScanResult;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The diagnostics windows' jobs on invoices saved through the program, through the services and
 * rules their controllers call: duplicates, invoices out of their context (scan, exclusion,
 * repair) and JPK periods.
 */
class DiagnostykaTest {

    /**
     * Issue date for most invoices here; the JPK test sets its own dates.
     */
    static final LocalDate DATA = LocalDate.of(2026, 3, 2);
    /**
     * A NIP other than the context's, used as the seller of invoices that are not the context's
     * own.
     */
    static final String OBCY = "7740001454";

    @TempDir
    Path home;

    /**
     * Opened anew for each test on that test's home and closed in tearDown; faktury is taken from
     * it.
     */
    ProgramDb db;
    FakturaService faktury;

    @BeforeEach
    void setUp() {
        db = new ProgramDb(home);
        faktury = db.get(FakturaService.class);
    }

    @AfterEach
    void tearDown() {
        db.close();
    }

    @Test
    void aPairOfTheSameInvoiceIsFoundAndTheOneFromKsefWins() {
        FakturaDb zKsef = faktura("FV/1/2026", DATA, NIP, KONTRAHENT);
        // Only this copy gets a KSeF number, and that is the only difference between it and kopia,
        // so it is the one suggested to keep.
        zKsef.setNumerKSeF(NIP + "-20260302-0100000000-01");
        db.zapisz(zKsef, "100.00");
        // Same number, date and parties as zKsef but with no KSeF number: the duplicate that gets
        // deleted.
        FakturaDb kopia = db.zapisz(faktura("FV/1/2026", DATA, NIP, KONTRAHENT), "100.00");
        // Its different number keeps FV/2 out of every cluster.
        db.zapisz(faktura("FV/2/2026", DATA, NIP, KONTRAHENT), "100.00");
        FakturaDb innyRodzaj = faktura("FV/1/2026", DATA, NIP, KONTRAHENT);
        // Same number but another kind of invoice; the single cluster asserted below shows that
        // the kind is part of the match.
        innyRodzaj.setRodzajFaktury("PROFORMA");
        db.zapisz(innyRodzaj, "100.00");

        List<DuplikatCluster> grupy = db.get(FakturaDuplikatScanService.class)
                .findClusters(faktury.findAllDuplikatScanRows());

        // Four invoices give one cluster of two, listed with the KSeF copy first and the plain
        // copy second.
        assertEquals(1, grupy.size());
        assertEquals(zKsef.getId(), grupy.get(0).sugerowanyDoZachowaniaId());
        assertEquals(List.of(zKsef.getId(), kopia.getId()),
                grupy.get(0).rows().stream().map(r -> r.getId()).toList());

        // Returns the number of invoices deleted.
        assertEquals(1, faktury.deleteFakturyByIds(List.of(kopia.getId())));
        // the positions go with the deleted invoice (ON DELETE CASCADE)
        assertEquals(List.of(), db.get(FakturaPozycjaMapper.class).findAllByFakturaId(kopia.getId()));
        // With one of the pair gone, no cluster is left.
        assertEquals(List.of(), db.get(FakturaDuplikatScanService.class)
                .findClusters(faktury.findAllDuplikatScanRows()));
    }

    /** An invoice between two other parties that names the context as a third party (Podmiot3). */
    static FakturaDb zPodmiotemTrzecim(String numer) {
        FakturaDb f = faktura(numer, DATA, OBCY, KONTRAHENT);
        Podmiot p3 = new Podmiot();
        p3.setNip("526-025-02-74");
        p3.setNazwa("Firma Testowa sp. z o.o.");
        p3.setRola("2");
        // The invoice holds its third parties as an observable list, here with one entry.
        f.setPodmiotyTrzecie(FXCollections.observableArrayList(p3));
        return f;
    }

    /**
     * Classifies every scan row. toMap keeps the first reason when two rows share a number, and
     * TreeMap sorts by number, so comparing with Map.of checks every entry whatever the order.
     */
    Map<String, Reason> skan() {
        List<ScanResult> wynik = db.get(OutOfContextScanService.class).classify(faktury.findAllOutOfContextScanRows());
        return wynik.stream().collect(Collectors.toMap(r -> r.row().getNumer(), ScanResult::reason,
                (a, b) -> a, TreeMap::new));
    }

    @Test
    void anInvoiceOfOtherPartiesIsFoundOutOfItsContextAndExcluded() {
        db.zapisz(faktura("FV/1", DATA, NIP, KONTRAHENT), "100.00");
        FakturaDb obca = db.zapisz(faktura("OBCA/1", DATA, OBCY, KONTRAHENT), "100.00");
        db.zapisz(zPodmiotemTrzecim("P3/1"), "100.00");

        // P3/1 has the same seller and buyer as OBCA/1 and still counts as OK; only its third
        // party differs.
        assertEquals(Map.of("FV/1", Reason.OK, "OBCA/1", Reason.NIP_MISMATCH, "P3/1", Reason.OK), skan());

        // Excludes by marking, with a reason and a source label; the return value is the number of
        // invoices changed.
        assertEquals(1, faktury.markAsOutOfContext(List.of(obca.getId()), "NIP_MISMATCH", "manual_scan_softdelete"));
        // A marked invoice stays among the scan rows and is reported as already excluded.
        assertEquals(Reason.ALREADY_EXCLUDED, skan().get("OBCA/1"));
        // a second exclusion of the same invoice changes nothing
        assertEquals(0, faktury.markAsOutOfContext(List.of(obca.getId()), "NIP_MISMATCH", "manual_scan_softdelete"));
    }

    @Test
    void anInvoiceFiledUnderTheWrongContextIsRepairedIntoItsOwn() {
        // A second known context, so FV/9 is filed under a context that exists but is not its own.
        Kontekst druga = new Kontekst();
        druga.setNip("9542751368");
        druga.setNazwa("Druga firma");
        db.get(KontekstService.class).create(druga);
        FakturaDb zla = faktura("FV/9", DATA, NIP, KONTRAHENT);
        zla.setKontekstNip(druga.getNip());
        db.zapisz(zla, "100.00");
        FakturaDb zKreskami = faktura("FV/10", DATA, NIP, KONTRAHENT);
        // A dashed spelling of a NIP used as the context; the advisor flags this invoice as well.
        zKreskami.setKontekstNip("526-025-02-74");
        db.zapisz(zKreskami, "100.00");
        db.zapisz(faktura("FV/11", DATA, NIP, KONTRAHENT), "100.00");
        db.zapisz(zPodmiotemTrzecim("P3/1"), "100.00");

        // as KontekstNaprawaController loads and proposes
        Set<String> nasze = db.get(KontekstService.class).getAllKonteksty().stream()
                .map(Kontekst::getNip).collect(Collectors.toSet());
        // The TreeMap keys are strings, so numbers sort character by character: FV/10, FV/11,
        // FV/9, P3/1, which is the order of the status list asserted below.
        Map<String, RepairProposal> propozycje = new TreeMap<>();
        List<RepairAction> akcje = new java.util.ArrayList<>();
        for (FakturaRepairCandidateRow row : faktury.findRepairCandidates()) {
            // Judges each candidate against the set of known context NIPs.
            RepairProposal p = InvoiceContextRepairAdvisor.propose(row, nasze);
            propozycje.put(row.getNumer(), p);
            // Only rows that need repair become actions, each carrying the row's id, its current
            // context NIP and the proposed one.
            if (p.status() == RepairStatus.NEEDS_REPAIR) {
                akcje.add(new RepairAction(row.getId(), row.getKontekstNip(), p.expectedKontekstNip()));
            }
        }
        // FV/10, FV/11, FV/9, P3/1: the context named on the invoice as a third party is its own
        assertEquals(List.of(RepairStatus.NEEDS_REPAIR, RepairStatus.OK, RepairStatus.NEEDS_REPAIR, RepairStatus.OK),
                propozycje.values().stream().map(RepairProposal::status).toList());
        // FV/9 goes back to the main context, not to the second one it was filed under.
        assertEquals(NIP, propozycje.get("FV/9").expectedKontekstNip());

        // Two actions, for FV/9 and FV/10, so two rows are updated.
        assertEquals(2, faktury.repairKontekstNip(akcje));

        FakturaSearchCriteria kryteria = new FakturaSearchCriteria();
        kryteria.setKontekstNip(NIP);
        // After the repair all four invoices are found under the main context, sorted the same way
        // as the map above.
        assertEquals(List.of("FV/10", "FV/11", "FV/9", "P3/1"), faktury.findByCriteria(kryteria).getItems().stream()
                .map(FakturaDb::getNumerFaktury).sorted().toList());
    }

    @Test
    void salesInvoicesRecordedInAnotherMonthAreListedUntilTheirObligationIsSet() {
        // Issued on 2 April and sold on 31 March, so the two months differ.
        FakturaDb najem = faktura("FV/3", LocalDate.of(2026, 4, 2), NIP, KONTRAHENT);
        najem.setDataSprzedazy(LocalDate.of(2026, 3, 31));
        db.zapisz(najem, "100.00", "Najem biura");
        FakturaDb usluga = faktura("FV/5", LocalDate.of(2026, 4, 2), NIP, KONTRAHENT);
        usluga.setDataSprzedazy(LocalDate.of(2026, 3, 30));
        // FV/3 and FV/5 share the issue date but differ in sale day and position name; only FV/3
        // gets a hint below.
        db.zapisz(usluga, "100.00", "Usługa programistyczna");
        // FV/4 gets no sale date here and does not appear among the listed invoices.
        db.zapisz(faktura("FV/4", LocalDate.of(2026, 4, 3), NIP, KONTRAHENT), "100.00");
        // Here the context is the buyer; its months differ just like FV/3's, yet the check leaves
        // it out.
        FakturaDb zakup = faktura("Z/1", LocalDate.of(2026, 4, 2), OBCY, NIP);
        zakup.setDataSprzedazy(LocalDate.of(2026, 3, 31));
        db.zapisz(zakup, "100.00");

        // sprawdz is static, so the controller's rule runs without any window.
        JpkOkresyController.Wynik wynik = JpkOkresyController.sprawdz(faktury.findAllByNip(NIP), NIP);

        List<Rozbieznosc> rozbieznosci = wynik.rozbieznosci();
        assertEquals(List.of("FV/3", "FV/5"), rozbieznosci.stream().map(r -> r.faktura().getNumerFaktury()).sorted().toList());
        // Both listed invoices have April as their issue month and March as their record month, so
        // the order of the list does not matter for these two checks.
        assertEquals(YearMonth.of(2026, 4), rozbieznosci.get(0).okresWystawienia());
        assertEquals(YearMonth.of(2026, 3), rozbieznosci.get(0).okresEwidencji());
        // rent is taxed on issue: the hint moves it to April; the service has no hint
        assertEquals(Set.of(najem.getId()), wynik.podpowiedzi().keySet());
        assertEquals(YearMonth.of(2026, 4), wynik.podpowiedzi().get(najem.getId()).okresPoPrzyjeciu());

        // as the window's buttons: accept the hints of the selection, set the kind of the rest
        assertEquals(1, faktury.przyjmijPodpowiedziRodzajuObowiazku(
                JpkOkresyController.grupujPodpowiedzi(rozbieznosci, wynik.podpowiedzi())));
        // FV/5 is set by hand to an obligation arising on issue.
        assertEquals(1, faktury.updateRodzajObowiazkuPodatkowego(List.of(usluga.getId()),
                RodzajObowiazkuPodatkowego.WYSTAWIENIE_FAKTURY, false));
        // With both obligations set, a new check finds nothing.
        assertEquals(List.of(), JpkOkresyController.sprawdz(faktury.findAllByNip(NIP), NIP).rozbieznosci());
    }
}
