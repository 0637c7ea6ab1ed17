/*
 * Builds real JavaFX charts on the FX thread, feeds them to DashboardManager and
 * CashflowChartManager, then reads back the series, categories and values they drew. The managers'
 * update calls are made from the test thread and post their work to the FX thread. Each update is
 * therefore followed by an empty onFx task, which returns only after the queued update has run.
 * The cash-flow test also fires a click on a bar, checks which week the selection callback
 * receives, and checks that clearing swaps the chart for the empty-state label.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.managers;

import static eu.ixrifen.eu.ewkadesktop.ProgramWindow.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.ProgramWindow;
import eu.ixrifen.eu.ewkadesktop.helpers.CashflowWeeks;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaChartData;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowDirection;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowForecast;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowItem;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowWeek;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dashboard charts drawn from the figures the main window loads: pie, monthly lines, cash-flow bars. */
class DashboardChartsTest {

    /**
     * The FX toolkit must be running before any chart or label can be built, and both tests create
     * theirs through onFx.
     */
    @BeforeAll
    static void startFx() {
        ProgramWindow.startFx();
    }

    @Test
    void pieAndMonthlyLinesShowNetSalesPurchasesAndResult() throws Exception {
        PieChart pie = onFx(PieChart::new);
        LineChart<String, Number> linie = onFx(() -> new LineChart<>(new CategoryAxis(), new NumberAxis()));
        DashboardManager manager = onFx(() -> new DashboardManager(pie, linie));

        // Sales 4360.00 and purchases 50.00 become the two pie slices. The result line is revenue
        // minus cost per month: 4350.00 − 0 = 4350.0 and 10.00 − 50.00 = −40.0.
        manager.updateCharts(new FakturaChartData(new BigDecimal("4360.00"), new BigDecimal("50.00"), List.of(
                new FakturaChartData.MonthlyPoint("2026-03", new BigDecimal("4350.00"), BigDecimal.ZERO),
                new FakturaChartData.MonthlyPoint("2026-04", new BigDecimal("10.00"), new BigDecimal("50.00")))));
        onFx(() -> null); // after the update posted to the FX thread

        assertEquals(List.of("Sprzedaż netto=4360.0", "Zakupy netto=50.0"),
                pie.getData().stream().map(d -> d.getName() + "=" + d.getPieValue()).toList());
        assertEquals(List.of("Przychody netto", "Koszty netto", "Wynik finansowy"),
                linie.getData().stream().map(XYChart.Series::getName).toList());
        assertEquals(List.of(4350.0, -40.0), linie.getData().get(2).getData().stream()
                .map(d -> d.getYValue().doubleValue()).toList());

        // With purchases at zero the purchases slice is dropped. An empty month list leaves no
        // line series at all, rather than three empty ones.
        manager.updateCharts(new FakturaChartData(new BigDecimal("10.00"), BigDecimal.ZERO, List.of()));
        onFx(() -> null);
        assertEquals(List.of("Sprzedaż netto"), pie.getData().stream().map(PieChart.Data::getName).toList());
        assertTrue(linie.getData().isEmpty());
    }

    @Test
    void cashflowBarsPutTheOverdueFirstAndOutflowsBelowZeroAndOpenTheClickedWeek() throws Exception {
        // The window runs from Wednesday 2 December to plusDays(29), which is 31 December. The
        // labels below show it split into a short first week 2–6, full Monday-to-Sunday weeks, and
        // a clipped last week 28–31.
        LocalDate dzien = LocalDate.of(2026, 12, 2);
        List<CashflowItem> pozycje = List.of(
                new CashflowItem(1, "FV/1", LocalDate.of(2026, 12, 4), CashflowDirection.WPLYW, "NIP:1", "A", "PLN",
                        new BigDecimal("123.00"), new BigDecimal("123.00")),
                new CashflowItem(2, "Z/1", LocalDate.of(2026, 12, 8), CashflowDirection.OBCIAZENIE, "NIP:2", "B", "PLN",
                        new BigDecimal("61.50"), new BigDecimal("61.50")));
        // This inflow is dated before the window, so it goes to the "Po terminie" category, which
        // comes first with 12.30.
        List<CashflowItem> zalegle = List.of(new CashflowItem(3, "FV/0", LocalDate.of(2026, 11, 20),
                CashflowDirection.WPLYW, "NIP:1", "A", "PLN", new BigDecimal("12.30"), new BigDecimal("12.30")));
        CashflowForecast prognoza = new CashflowForecast(dzien, dzien.plusDays(29),
                CashflowWeeks.podziel(dzien, dzien.plusDays(29), pozycje), pozycje, zalegle, true);

        BarChart<String, Number> slupki = onFx(() -> new BarChart<>(new CategoryAxis(), new NumberAxis()));
        Label pusto = onFx(Label::new);
        CashflowChartManager manager = onFx(() -> new CashflowChartManager(slupki, pusto));
        AtomicReference<CashflowWeek> wybrany = new AtomicReference<>();
        // The callback only records the week it receives, so the test can later compare it by
        // identity.
        manager.setOnWeekSelected(wybrany::set);

        manager.update(prognoza);
        onFx(() -> null);

        XYChart.Series<String, Number> wplywy = slupki.getData().get(0);
        XYChart.Series<String, Number> obciazenia = slupki.getData().get(1);
        // There are six categories: the overdue one plus five weeks. The 123.00 inflow on 4
        // December falls at index 1. The 61.50 charge on 8 December falls at index 2 and is drawn
        // below zero as −61.50.
        assertEquals(List.of("Po terminie", "2.12–6.12", "7.12–13.12", "14.12–20.12", "21.12–27.12", "28.12–31.12"),
                wplywy.getData().stream().map(XYChart.Data::getXValue).toList());
        assertEquals(12.30, wplywy.getData().get(0).getYValue().doubleValue(), 0.001);
        assertEquals(123.00, wplywy.getData().get(1).getYValue().doubleValue(), 0.001);
        assertEquals(-61.50, obciazenia.getData().get(2).getYValue().doubleValue(), 0.001);
        assertTrue(slupki.isVisible());
        assertFalse(pusto.isVisible());

        onFx(() -> {
            // Fires a primary single click on the bar's node. Category index 2 is expected to map
            // back to week index 1 in tygodnie(), because the overdue category shifts every week
            // bar by one.
            obciazenia.getData().get(2).getNode().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED,
                    0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
        assertSame(prognoza.tygodnie().get(1), wybrany.get());

        // clear is expected to reverse what update showed: the chart is hidden and the empty label
        // appears.
        manager.clear();
        onFx(() -> null);
        assertFalse(slupki.isVisible());
        assertTrue(pusto.isVisible());
    }
}
