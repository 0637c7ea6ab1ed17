/*
 * Checks the dashboard figures and the invoice search against a real program database opened in a
 * temporary home directory. setUp saves five invoices for the context NIP through ProgramDb, each
 * with a net amount and optional changes: two March sales (one in EUR at 4.25), an April purchase
 * from DOSTAWCA, an April proforma draft and an April sales draft. Every query goes through
 * kryteria, which pins the context NIP, so each expected number below comes from these five rows.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import static eu.ixrifen.eu.ewkadesktop.ProgramDb.KONTRAHENT;
import static eu.ixrifen.eu.ewkadesktop.ProgramDb.NIP;
import static eu.ixrifen.eu.ewkadesktop.ProgramDb.faktura;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaAggregates;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaChartData;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window's dashboard figures (KPI tiles, pie and monthly charts) and its invoice search
 * by criteria, as MainWindowController loads them through FakturaService.
 */
class DashboardFiguresTest {

    /**
     * Seller NIP of the only purchase, Z/1, where the context NIP is the buyer; the search test
     * also finds it when written with a country prefix, spaces and dashes.
     */
    static final String DOSTAWCA = "7740001454";

    @TempDir
    Path home;

    ProgramDb db;
    FakturaService faktury;

    @BeforeEach
    void setUp() {
        db = new ProgramDb(home);
        faktury = db.get(FakturaService.class);
        zapisz("FV/1/2026", "2026-03-02", NIP, KONTRAHENT, "100.00", f -> f.setTerminPlatnosci(LocalDate.of(2026, 3, 10)));
        zapisz("FV/2/2026", "2026-03-04", NIP, KONTRAHENT, "1000.00", f -> {
            f.setKodWaluty("EUR");
            f.setKursWalutyZ(new BigDecimal("4.25"));
        });
        zapisz("Z/1", "2026-04-01", DOSTAWCA, NIP, "50.00", f -> { });
        zapisz("PF/1/2026", "2026-04-02", NIP, KONTRAHENT, "500.00", f -> {
            f.setRodzajFaktury("PROFORMA");
            f.setLocalStatus(LocalStatus.DRAFT);
        });
        zapisz("FV/3/2026", "2026-04-05", NIP, KONTRAHENT, "10.00", f -> f.setLocalStatus(LocalStatus.DRAFT));
    }

    @AfterEach
    void tearDown() {
        db.close();
    }

    /**
     * Builds an invoice with ProgramDb.faktura, lets the caller change it before saving, then
     * stores it with the given net amount as text.
     */
    void zapisz(String numer, String data, String sprzedawca, String nabywca, String netto, Consumer<FakturaDb> zmiana) {
        FakturaDb f = faktura(numer, LocalDate.parse(data), sprzedawca, nabywca);
        zmiana.accept(f);
        db.zapisz(f, netto);
    }

    /**
     * Every search starts from the context NIP, so each test only adds the filter it checks.
     */
    static FakturaSearchCriteria kryteria(Consumer<FakturaSearchCriteria> zmiana) {
        FakturaSearchCriteria k = new FakturaSearchCriteria();
        k.setKontekstNip(NIP);
        zmiana.accept(k);
        return k;
    }

    List<String> numery(Consumer<FakturaSearchCriteria> zmiana) {
        return faktury.findByCriteria(kryteria(zmiana)).getItems().stream().map(FakturaDb::getNumerFaktury).toList();
    }

    /**
     * Compares with compareTo, so 4410 and 4410.00 count as equal despite their different scales.
     */
    static void kwota(String oczekiwana, BigDecimal kwota) {
        assertEquals(0, new BigDecimal(oczekiwana).compareTo(kwota), oczekiwana + " <> " + kwota);
    }

    @Test
    void kpiTilesAndChartsSumInPlnWithoutProformas() {
        FakturaAggregates kpi = faktury.aggregateByCriteria(kryteria(k -> { }));
        // All five rows are counted, the proforma included, but the money sums below leave out its
        // 500.00.
        assertEquals(5, kpi.getCount());
        // 100 + 1000 × 4.25 + 50 + 10 = 4410.00: the EUR invoice is converted at its own rate and
        // the proforma is skipped.
        kwota("4410.00", kpi.getSumaNetto());
        // The expected gross figures are the net ones times 1.23: 4410.00 × 1.23 = 5424.30, and
        // for the purchase 50.00 × 1.23 = 61.50.
        kwota("5424.30", kpi.getKwotaOgol());
        assertEquals(1, kpi.getCountUnsent());
        // Only FV/1 gets a payment due date in setUp.
        assertEquals(1, kpi.getCountOverdue());
        // FV/1, FV/2 and FV/3, without the proforma: 100 + 4250 + 10 = 4360.00.
        assertEquals(3, kpi.getSalesCount());
        kwota("4360.00", kpi.getSalesNetto());
        assertEquals(1, kpi.getPurchasesCount());
        kwota("50.00", kpi.getPurchasesNetto());
        kwota("61.50", kpi.getPurchasesBrutto());
        assertEquals(0, kpi.getCountBezKursu());

        FakturaChartData wykres = faktury.chartDataByCriteria(kryteria(k -> { }));
        kwota("4360.00", wykres.getSalesNetto());
        kwota("50.00", wykres.getPurchasesNetto());
        assertEquals(List.of("2026-03", "2026-04"), wykres.getMonthly().stream().map(FakturaChartData.MonthlyPoint::getMonth).toList());
        // March holds FV/1 and FV/2, 100 + 4250 = 4350.00; April revenue is only FV/3's 10.00
        // because the proforma is left out, and April costs are Z/1.
        kwota("4350.00", wykres.getMonthly().get(0).getRevenue());
        kwota("10.00", wykres.getMonthly().get(1).getRevenue());
        kwota("50.00", wykres.getMonthly().get(1).getCosts());

        // the tiles follow the filters of the table
        FakturaAggregates zakupy = faktury.aggregateByCriteria(kryteria(k -> k.setTyp(FakturaSearchCriteria.TYP_ZAKUP)));
        assertEquals(1, zakupy.getCount());
        assertEquals(0, zakupy.getSalesCount());
    }

    @Test
    void searchByCriteriaFiltersSortsAndPages() {
        assertEquals(List.of("Z/1"), numery(k -> k.setTyp(FakturaSearchCriteria.TYP_ZAKUP)));
        // The counterparty filter matches the stored digits although the value has a prefix,
        // spaces and dashes.
        assertEquals(List.of("Z/1"), numery(k -> k.setKontrahentNip("PL 774-000-14-54")));
        // Global text matches the currency code regardless of case.
        assertEquals(List.of("FV/2/2026"), numery(k -> k.setGlobalText("eur")));
        // "fv/" matches FV/1, FV/2 and FV/3 regardless of case but not PF/1; sorted by net
        // ascending they are 10, 100 and 1000, and a page of two keeps FV/3 and FV/1.
        assertEquals(List.of("FV/3/2026", "FV/1/2026"), numery(k -> {
            k.setNumerFaktury("fv/");
            k.setDataWystawieniaDo(LocalDate.of(2026, 4, 30));
            k.setSortBy("suma_netto");
            k.setSortDirection("ASC");
            k.setPageSize(2);
        }));
        // With no sort set, results come newest issue date first: FV/3 before PF/1.
        assertEquals(List.of("FV/3/2026", "PF/1/2026"), numery(k -> k.setLocalStatus(LocalStatus.DRAFT)));
        assertEquals(List.of("FV/3/2026", "PF/1/2026", "Z/1"), numery(k -> {
            k.setDataWystawieniaOd(LocalDate.of(2026, 4, 1));
        }));
        // The total count equals the three rows that the same filter returned above.
        assertEquals(3, faktury.findByCriteria(kryteria(k -> k.setDataWystawieniaOd(LocalDate.of(2026, 4, 1))))
                .getTotalCount());
    }
}
