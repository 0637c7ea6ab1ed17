/*
 * Draws a cash-flow forecast as a bar chart: inflows above zero and outflows below, one category
 * per week, with an optional overdue column first. update() is the single entry point. It moves to
 * the FX thread if needed, stores the forecast for tooltips and refreshes the missing-rate
 * warning. It then swaps between the chart and the empty-state label and rebuilds both series.
 * buildLegend() supplies the custom legend and hosts that warning label, so the row it returns
 * must be in the scene for the warning to appear. Each bar gets its colour, tooltip and a click
 * handler that passes its week to the callback from setOnWeekSelected.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.managers;

import eu.ixrifen.eu.ewkadesktop.helpers.FakturyWalutoweTekst;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowForecast;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowWeek;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class CashflowChartManager {

    /** Kolory słupków wpływów i obciążeń. */
    static final String COLOR_INFLOW = "#2ca02c";
    /**
     * Both colours are used for the chip() swatches and for the punkt() bar fills, so legend and
     * bars match.
     */
    static final String COLOR_OUTFLOW = "#d62728";

    /**
     * Day without padding, month with two digits: 3 March prints as 3.03.
     */
    private static final DateTimeFormatter DZIEN_MIESIAC = DateTimeFormatter.ofPattern("d.MM");

    /** Kategoria wykresu zbierająca zaległości. */
    static final String ETYKIETA_ZALEGLE = "Po terminie";

    private final BarChart<String, Number> chart;
    private final Label emptyState;

    /**
     * Ostrzeżenie o fakturach bez kursu NBP.
     * Tworzymy obiekt RAZ: buildLegend() dopina go do HBoxa legendy,
     * a update() zmienia mu treść/widoczność.
     */
    private final Label ostrzezenieBezKursu = new Label();

    /**
     * Starts as a no-op, so bar clicks never reach a null callback.
     */
    private Consumer<CashflowWeek> onWeekSelected = w -> { };
    /**
     * tygodnie and ostatniaPrognoza hold the forecast from the last update(). opis reads
     * ostatniaPrognoza to tell the overdue bucket apart from the weeks.
     */
    private List<CashflowWeek> tygodnie = List.of();
    private CashflowForecast ostatniaPrognoza;

    /** Podpowiedź do ostrzeżenia o fakturach bez kursu. */
    static final String PODPOWIEDZ_BEZ_KURSU = "Brak kursu NBP, kursu w dokumencie i VAT w PLN, więc kwoty "
            + "tych faktur nie ma na słupkach ani w sumach. Faktury są w listach "
            + "jako „brak kursu” i liczą się do zaległości. Wejdą do kwot, gdy "
            + "program pobierze kurs NBP (potrzebne połączenie z internetem).";

    public CashflowChartManager(BarChart<String, Number> chart, Label emptyState) {
        this.chart = chart;
        this.emptyState = emptyState;
        // Ta sama klasa CSS co etykiety legendy.
        ostrzezenieBezKursu.getStyleClass().add("dashboard-legend-label");
        // Hidden and unmanaged until a forecast reports invoices without a rate, so the legend
        // leaves no gap for it.
        ostrzezenieBezKursu.setVisible(false);
        ostrzezenieBezKursu.setManaged(false);
        // A null chart makes the manager inert: update and clear return at once.
        if (chart != null) {
            // własna legenda budowana w buildLegend()
            chart.setLegendVisible(false);
            chart.setAnimated(false);
        }
    }

    public void setOnWeekSelected(Consumer<CashflowWeek> onWeekSelected) {
        // Passing null restores the no-op.
        this.onWeekSelected = onWeekSelected == null ? w -> { } : onWeekSelected;
    }

    public Region buildLegend() {
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("dashboard-legend");
        row.getChildren().add(chip("Wpływy (należności)", COLOR_INFLOW));
        row.getChildren().add(chip("Obciążenia (zobowiązania)", COLOR_OUTFLOW));
        Tooltip.install(row, new Tooltip("Kwoty w PLN (przeliczone po kursie waluty z faktury). "
                + "Widać wyłącznie wystawione faktury, które mają termin płatności — faktura "
                + "bez terminu nie wchodzi do prognozy, a program nie zna zapłat innych niż "
                + "zapisane w fakturze."));
        // The same label instance is added on each call. A JavaFX node has only one parent, so
        // calling buildLegend again moves the warning into the newest row.
        row.getChildren().add(ostrzezenieBezKursu);
        return row;
    }

    /** Treść ostrzeżenia — pure static do testów. */
    static String tekstBezKursu(long liczbaBezKursu) {
        return "* " + FakturyWalutoweTekst.liczba(liczbaBezKursu)
                + " bez kursu — kwot w PLN nie ujęto";
    }

    /** Tekst aktualnie wyświetlanego ostrzeżenia ("" gdy faktury bez kursu nie ma). */
    String ostrzezenieBezKursu() {
        // Returns "" while the label is hidden.
        return ostrzezenieBezKursu.isVisible() ? ostrzezenieBezKursu.getText() : "";
    }

    private void pokazOstrzezenieBezKursu(CashflowForecast prognoza) {
        // A null forecast counts as zero invoices without a rate.
        long n = prognoza == null ? 0L : prognoza.liczbaBezKursu();
        boolean widoczne = n > 0L;
        ostrzezenieBezKursu.setText(widoczne ? tekstBezKursu(n) : "");
        ostrzezenieBezKursu.setVisible(widoczne);
        ostrzezenieBezKursu.setManaged(widoczne); // ukryte nie zajmuje miejsca w legendzie
        Tooltip.install(ostrzezenieBezKursu, widoczne
                ? new Tooltip(PODPOWIEDZ_BEZ_KURSU)
                : null);
    }

    public void update(CashflowForecast prognoza) {
        if (chart == null) {
            return;
        }
        // When called from another thread, it queues itself with the same forecast on the FX
        // thread and returns, so all chart changes happen there.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> update(prognoza));
            return;
        }
        ostatniaPrognoza = prognoza;
        tygodnie = prognoza == null ? List.of() : prognoza.tygodnie();

        pokazOstrzezenieBezKursu(prognoza);

        // Old series are removed before the empty check, so an empty forecast leaves no stale bars
        // behind the message.
        chart.getData().clear();

        // pusta prognoza: wykres ukryty, widoczny komunikat
        boolean puste = prognoza == null || prognoza.pusta();
        // Chart and emptyState swap visible and managed together; emptyState may be null.
        chart.setVisible(!puste);
        chart.setManaged(!puste);
        if (emptyState != null) {
            emptyState.setVisible(puste);
            emptyState.setManaged(puste);
        }
        if (puste) {
            return;
        }

        XYChart.Series<String, Number> wplywy = new XYChart.Series<>();
        wplywy.setName("Wpływy");
        XYChart.Series<String, Number> obciazenia = new XYChart.Series<>();
        obciazenia.setName("Obciążenia");

        // The overdue bucket is added before the weeks, so it becomes the first category on the
        // axis.
        CashflowWeek zalegle = prognoza.zakresZaleglosci();
        if (zalegle != null) {
            wplywy.getData().add(punkt(ETYKIETA_ZALEGLE, zalegle.wplywy(), zalegle, true));
            // Outflows are negated so their bars point below zero. The tooltip in opis shows the
            // unsigned amount.
            obciazenia.getData().add(punkt(ETYKIETA_ZALEGLE, zalegle.obciazenia().negate(), zalegle, false));
        }
        for (CashflowWeek tydzien : tygodnie) {
            String etykieta = etykieta(tydzien);
            wplywy.getData().add(punkt(etykieta, tydzien.wplywy(), tydzien, true));
            obciazenia.getData().add(punkt(etykieta, tydzien.obciazenia().negate(), tydzien, false));
        }

        // Both series get the same categories in the same order, which pairs inflow and outflow
        // bars under each label.
        chart.setData(FXCollections.observableArrayList(wplywy, obciazenia));
    }

    /** Widok chwilowo nieaktywny — stan pusty bez słupków i tooltipów. */
    public void clear() {
        // update(null) hides the chart, shows the empty state and hides the warning.
        update(null);
    }

    /** „d.MM–d.MM" tygodnia, spięte en-dashem. */
    static String etykieta(CashflowWeek tydzien) {
        // Example: a week from 3 March to 9 March gives "3.03–9.03".
        return tydzien.od().format(DZIEN_MIESIAC) + "–" + tydzien.doDnia().format(DZIEN_MIESIAC);
    }

    /** Czy zakres jest zbiorczym zakresem zaległości ostatniej prognozy. */
    private boolean zaleglosci(CashflowWeek tydzien) {
        // Delegates to the stored forecast. Returns false before the first update.
        return ostatniaPrognoza != null && ostatniaPrognoza.toZaleglosci(tydzien);
    }

    private XYChart.Data<String, Number> punkt(String kategoria, BigDecimal kwota,
                                               CashflowWeek tydzien, boolean wplyw) {
        // Amounts are rounded to cents half-up, so 12.345 becomes 12.35.
        XYChart.Data<String, Number> dane =
                new XYChart.Data<>(kategoria, kwota.setScale(2, RoundingMode.HALF_UP));
        // The chart creates the bar node only once the data is displayed, so colour, tooltip and
        // click handler are applied here when the node appears. A null node means the bar was
        // removed.
        dane.nodeProperty().addListener((obs, poprzedni, wezel) -> {
            if (wezel == null) {
                return;
            }
            wezel.setStyle("-fx-bar-fill: " + (wplyw ? COLOR_INFLOW : COLOR_OUTFLOW) + ";");
            Tooltip.install(wezel, new Tooltip(opis(tydzien, wplyw)));
            // Clicking either bar of a category reports the same week object.
            wezel.setOnMouseClicked(evt -> onWeekSelected.accept(tydzien));
        });
        return dane;
    }

    /**
     * Example: an inflow of 1500 from 4 invoices in week 3.03–9.03 reads "Wpływy 3.03–9.03:
     * 1500.00 zł, faktur: 4". For the overdue bucket, "po terminie" replaces the dates.
     */
    private String opis(CashflowWeek tydzien, boolean wplyw) {
        // Takes the positive totals from the week, not the negated chart value.
        BigDecimal kwota = wplyw ? tydzien.wplywy() : tydzien.obciazenia();
        int liczba = wplyw ? tydzien.liczbaWplywow() : tydzien.liczbaObciazen();
        // W opisie zaległości nazwa zakresu małymi literami.
        return (wplyw ? "Wpływy " : "Obciążenia ")
                + (zaleglosci(tydzien) ? ETYKIETA_ZALEGLE.toLowerCase() : etykieta(tydzien))
                + ": " + kwota.setScale(2, RoundingMode.HALF_UP).toPlainString()
                + " zł, faktur: " + liczba;
    }

    /** Chip legendy: kolorowy kwadrat z opisem. */
    private static HBox chip(String text, String hex) {
        // Min, pref and max sizes are all 12, so the swatch stays a fixed square that the HBox
        // cannot stretch or shrink.
        HBox box = new HBox(6);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getStyleClass().add("dashboard-legend-chip");
        StackPane swatch = new StackPane();
        swatch.setMinSize(12, 12);
        swatch.setPrefSize(12, 12);
        swatch.setMaxSize(12, 12);
        swatch.getStyleClass().add("dashboard-legend-swatch");
        swatch.setStyle("-fx-background-color: " + hex + "; -fx-background-radius: 2px;");
        Label label = new Label(text);
        label.getStyleClass().add("dashboard-legend-label");
        box.getChildren().addAll(swatch, label);
        return box;
    }
}
