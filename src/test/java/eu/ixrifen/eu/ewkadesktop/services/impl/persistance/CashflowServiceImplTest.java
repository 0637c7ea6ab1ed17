/*
 * Checks the cash-flow service against a fresh program database for each test. setUp saves nine
 * invoices through ProgramDb with due dates around the forecast day: sales and one purchase, one
 * overdue, one paid, one draft, one past the horizon, and two in EUR, one with a rate and one
 * without. The first test reads the weekly forecast before and after a tracking start is saved.
 * The second marks a counterparty settled, moves the settlement later and undoes it.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import static eu.ixrifen.eu.ewkadesktop.ProgramDb.KONTRAHENT;
import static eu.ixrifen.eu.ewkadesktop.ProgramDb.NIP;
import static eu.ixrifen.eu.ewkadesktop.ProgramDb.faktura;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowDirection;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowForecast;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowItem;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowWeek;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.RozliczenieKontrahentaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.CashflowService;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The 30-day cash-flow forecast of a context, by week, from invoices saved through the program,
 * and the settlement of a counterparty's balance with its undo.
 */
class CashflowServiceImplTest {

    /** A Wednesday: the forecast runs to 31 December in five weeks ending on Sunday. */
    static final LocalDate DZIEN = LocalDate.of(2026, 12, 2);
    /**
     * Seller of the one purchase invoice; with the test context as buyer, it counts as an outflow.
     */
    static final String DOSTAWCA = "7740001454";

    @TempDir
    Path home;

    ProgramDb db;
    CashflowService cashflow;

    @BeforeEach
    void setUp() {
        // A new database in a new temporary directory for every test, so settlements and the
        // tracking start do not carry over between tests.
        db = new ProgramDb(home);
        cashflow = db.get(CashflowService.class);
        zapisz("FV/1", NIP, KONTRAHENT, "2026-12-04", "100.00", f -> { });          // 123.00 in week 1
        zapisz("FV/2", NIP, KONTRAHENT, "2026-12-08", "200.00", f -> { });          // 246.00 in week 2
        zapisz("Z/7", DOSTAWCA, NIP, "2026-12-13", "50.00", f -> { });              // 61.50 out in week 2
        zapisz("FV/0", NIP, KONTRAHENT, "2026-11-20", "10.00", f -> { });           // 12.30 overdue
        // A paid invoice and a draft are saved but never appear in the forecast.
        zapisz("FV/3", NIP, KONTRAHENT, "2026-12-10", "40.00", f -> f.setZaplacono(true));
        zapisz("FV/4", NIP, KONTRAHENT, "2026-12-10", "40.00", f -> f.setLocalStatus(LocalStatus.DRAFT));
        zapisz("FV/5", NIP, KONTRAHENT, "2027-01-05", "40.00", f -> { });           // past the horizon
        zapisz("FV/E1", NIP, KONTRAHENT, "2026-12-16", "100.00", f -> {            // 123 EUR = 522.75 in week 3
            f.setKodWaluty("EUR");
            f.setKursWalutyZ(new BigDecimal("4.25"));
        });
        // No rate is set, so this invoice is counted without adding to the PLN sums.
        zapisz("FV/E2", NIP, KONTRAHENT, "2026-12-16", "10.00", f -> f.setKodWaluty("EUR")); // no rate
    }

    @AfterEach
    void tearDown() {
        db.close();
    }

    void zapisz(String numer, String sprzedawca, String nabywca, String termin, String netto,
                java.util.function.Consumer<FakturaDb> zmiana) {
        // Every invoice has the same issue date, so only the due date, set next, places it in a
        // week.
        FakturaDb f = faktura(numer, LocalDate.of(2026, 11, 2), sprzedawca, nabywca);
        f.setTerminPlatnosci(LocalDate.parse(termin));
        // The change runs before saving, so paid, status, currency and rate are stored with the
        // invoice.
        zmiana.accept(f);
        db.zapisz(f, netto);
    }

    static List<String> numery(List<CashflowItem> pozycje) {
        return pozycje.stream().map(CashflowItem::numerFaktury).toList();
    }

    @Test
    void forecastSumsEachWeekAndListsTheOverdueOnceTrackingStarts() {
        CashflowForecast prognoza = cashflow.forecast(NIP, DZIEN);

        assertEquals(LocalDate.of(2026, 12, 31), prognoza.koniecHoryzontu());
        assertEquals(5, prognoza.tygodnie().size());
        CashflowWeek pierwszy = prognoza.tygodnie().get(0);
        CashflowWeek drugi = prognoza.tygodnie().get(1);
        assertEquals(LocalDate.of(2026, 12, 6), pierwszy.doDnia());
        assertEquals(0, new BigDecimal("123.00").compareTo(pierwszy.wplywy()));
        assertEquals(0, new BigDecimal("246.00").compareTo(drugi.wplywy()));
        assertEquals(0, new BigDecimal("61.50").compareTo(drugi.obciazenia()));
        // Items are ordered by due date. FV/0 is overdue, FV/3 paid, FV/4 a draft and FV/5 past
        // the horizon, so none of them is listed.
        assertEquals(List.of("FV/1", "FV/2", "Z/7", "FV/E1", "FV/E2"), numery(prognoza.pozycje()));
        assertEquals(CashflowDirection.OBCIAZENIE, prognoza.pozycje().get(2).kierunek());
        // a foreign invoice counts in PLN at its rate; one without a rate is counted but adds nothing
        CashflowWeek trzeci = prognoza.tygodnie().get(2);
        // FV/E1 is 100.00 EUR net, 123.00 EUR gross, and 123.00 × 4.25 = 522.75 PLN. FV/E2 adds
        // nothing to the sum but raises the count to 2.
        assertEquals(0, new BigDecimal("522.75").compareTo(trzeci.wplywy()));
        assertEquals(2, trzeci.liczbaWplywow());
        // Item 4 is FV/E2, whose 10.00 net gives 12.30 in its own currency.
        assertEquals(0, new BigDecimal("12.30").compareTo(prognoza.pozycje().get(4).kwota()));
        assertEquals(1, prognoza.liczbaBezKursu());
        // without a tracking start the overdue count is unknown and earlier dues are not read
        assertNull(prognoza.liczbaZaleglosci());
        assertEquals(List.of(), prognoza.zalegle());

        // A tracking start before FV/0's due date makes that invoice readable as overdue.
        cashflow.zapiszDateStartuSledzenia(NIP, LocalDate.of(2026, 11, 1));
        assertEquals(LocalDate.of(2026, 11, 1), cashflow.dataStartuSledzenia(NIP));
        prognoza = cashflow.forecast(NIP, DZIEN);
        assertEquals(List.of("FV/0"), numery(prognoza.zalegle()));
        assertEquals(1L, prognoza.liczbaZaleglosci());
        assertEquals(0, new BigDecimal("12.30").compareTo(prognoza.zakresZaleglosci().wplywy()));
    }

    @Test
    void settlingACounterpartyHidesItsDuesUpToTheDateAndUndoingBringsThemBack() {
        cashflow.zapiszDateStartuSledzenia(NIP, LocalDate.of(2026, 11, 1));
        // The first item is FV/1, whose buyer key is checked below.
        CashflowItem fv1 = cashflow.forecast(NIP, DZIEN).pozycje().get(0);
        assertEquals("NIP:" + KONTRAHENT, fv1.kluczKontrahenta());

        // Settling inflows up to FV/1's due date hides FV/1 and also the overdue FV/0, so week 1
        // inflows drop to zero.
        cashflow.oznaczRozliczone(NIP, fv1.kluczKontrahenta(), CashflowDirection.WPLYW,
                fv1.nazwaKontrahenta(), LocalDate.of(2026, 12, 4));
        CashflowForecast prognoza = cashflow.forecast(NIP, DZIEN);
        assertEquals(List.of("FV/2", "Z/7", "FV/E1", "FV/E2"), numery(prognoza.pozycje()));
        assertEquals(List.of(), prognoza.zalegle());
        assertEquals(0, BigDecimal.ZERO.compareTo(prognoza.tygodnie().get(0).wplywy()));

        // a later settlement of the same counterparty replaces the date; outflows stay apart
        cashflow.oznaczRozliczone(NIP, fv1.kluczKontrahenta(), CashflowDirection.WPLYW,
                fv1.nazwaKontrahenta(), LocalDate.of(2026, 12, 8));
        List<RozliczenieKontrahentaDb> znaczniki = cashflow.rozliczenia(NIP);
        assertEquals(1, znaczniki.size());
        assertEquals(LocalDate.of(2026, 12, 8), znaczniki.get(0).getRozliczonyDo());
        assertEquals(List.of("Z/7", "FV/E1", "FV/E2"), numery(cashflow.forecast(NIP, DZIEN).pozycje()));

        // Undo works by marker id. Once the marker is removed, every hidden inflow and the overdue
        // FV/0 come back.
        cashflow.cofnijRozliczenie(znaczniki.get(0).getId());
        assertEquals(List.of(), cashflow.rozliczenia(NIP));
        prognoza = cashflow.forecast(NIP, DZIEN);
        assertEquals(List.of("FV/1", "FV/2", "Z/7", "FV/E1", "FV/E2"), numery(prognoza.pozycje()));
        assertEquals(List.of("FV/0"), numery(prognoza.zalegle()));
    }
}
