/*
 * Draws invoice totals as a pie chart of net sales against net purchases, and as a line chart of
 * monthly revenue, costs and their difference. It also builds legend rows that use the same colour
 * constants. Data enters through updateCharts, which replaces null with an empty data set and
 * queues both redraws on the JavaFX application thread. Colours are set through inline CSS per
 * slice, line and point. Chart nodes may not exist yet when data is assigned, so styling is either
 * applied at once or attached to node-property listeners.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.managers;

import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaChartData;

import java.math.BigDecimal;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * Menedżer odpowiedzialny za logikę wykresów na dashboardzie.
 */
public class DashboardManager {
    /**
     * The charts are supplied by the caller; this class only configures them and replaces their
     * data.
     */
    private final PieChart invoicesPieChart;
    private final LineChart<String, Number> financialLineChart;

    // Kolory serii wykresów
    static final String COLOR_SALES = "#1f77b4";
    static final String COLOR_PURCHASES = "#ff7f0e";
    static final String COLOR_REVENUE = "#2ca02c";
    static final String COLOR_EXPENSES = "#d62728";
    static final String COLOR_RESULT = "#9467bd";

    public DashboardManager(PieChart invoicesPieChart, LineChart<String, Number> financialLineChart) {
        this.invoicesPieChart = invoicesPieChart;
        this.financialLineChart = financialLineChart;
        // The built-in legends are hidden because buildPieLegend and buildLineLegend supply custom
        // ones with the fixed colours.
        setupCharts();
    }    private void setupCharts() {
        invoicesPieChart.setLabelsVisible(true);
        invoicesPieChart.setLegendVisible(false);

        financialLineChart.setLegendVisible(false);
    }

    /**
     * Each call creates a new Region that the caller must place in the scene.
     */
    public Region buildPieLegend() {
        return buildLegendBox(
                List.of(
                        new LegendChip("Sprzedaż netto", COLOR_SALES),
                        new LegendChip("Zakupy netto", COLOR_PURCHASES)
                ),
                "Kwoty w PLN (przeliczone po kursie waluty z faktury)"
        );
    }

    public Region buildLineLegend() {
        return buildLegendBox(
                List.of(
                        new LegendChip("Przychody netto", COLOR_REVENUE),
                        new LegendChip("Koszty netto", COLOR_EXPENSES),
                        new LegendChip("Wynik finansowy", COLOR_RESULT)
                ),
                "Kwoty w PLN (przeliczone po kursie waluty z faktury)"
        );
    }

    public void updateCharts(FakturaChartData data) {
        // A null argument clears both charts instead of failing.
        FakturaChartData safe = data != null ? data : FakturaChartData.empty();
        // Running the update through runLater lets callers on background threads use updateCharts,
        // because the chart changes run on the FX thread.
        Platform.runLater(() -> {
            updateInvoiceSummaryChart(safe);
            updateFinancialFlowChart(safe);
        });
    }

    private void updateInvoiceSummaryChart(FakturaChartData data) {
        BigDecimal totalSales = data.getSalesNetto() != null ? data.getSalesNetto() : BigDecimal.ZERO;
        BigDecimal totalPurchases = data.getPurchasesNetto() != null ? data.getPurchasesNetto() : BigDecimal.ZERO;

        ObservableList<PieChart.Data> pieChartData = FXCollections.observableArrayList();
        // Only positive totals get a slice. If both totals are zero or negative the pie has no
        // data, and a lone positive total fills the whole circle.
        if (totalSales.compareTo(BigDecimal.ZERO) > 0) {
            pieChartData.add(new PieChart.Data("Sprzedaż netto", totalSales.doubleValue()));
        }
        if (totalPurchases.compareTo(BigDecimal.ZERO) > 0) {
            pieChartData.add(new PieChart.Data("Zakupy netto", totalPurchases.doubleValue()));
        }

        invoicesPieChart.setData(pieChartData);
        // setData runs first so that slice nodes may already exist when the colours are applied;
        // otherwise the colouring falls back to listeners.
        applyFixedPieChartColors(pieChartData);

        pieChartData.forEach(d -> {
            // %.2f follows the default locale, so 1234.5 appears as "1234,50 zł" under a Polish
            // locale and as "1234.50 zł" under an English one.
            String tooltipText = String.format("%.2f zł", d.getPieValue());
            if (d.getNode() != null) {
                // A slice whose node is still null gets no tooltip, because this runs only once.
                Tooltip.install(d.getNode(), new Tooltip(tooltipText));
            }
        });
    }    private void updateFinancialFlowChart(FakturaChartData data) {
        // Clearing first means repeated updates replace the series instead of stacking new ones on
        // top.
        financialLineChart.getData().clear();
        
        if (data.getMonthly() == null || data.getMonthly().isEmpty()) {
            return;
        }

        XYChart.Series<String, Number> revenueSeries = new XYChart.Series<>();
        revenueSeries.setName("Przychody netto");
        
        XYChart.Series<String, Number> expenseSeries = new XYChart.Series<>();
        expenseSeries.setName("Koszty netto");
        
        XYChart.Series<String, Number> resultSeries = new XYChart.Series<>();
        resultSeries.setName("Wynik finansowy");
        
        for (FakturaChartData.MonthlyPoint point : data.getMonthly()) {
            String month = point.getMonth();
            BigDecimal revenue = point.getRevenue() != null ? point.getRevenue() : BigDecimal.ZERO;
            BigDecimal costs = point.getCosts() != null ? point.getCosts() : BigDecimal.ZERO;
            
            revenueSeries.getData().add(new XYChart.Data<>(month, revenue.doubleValue()));
            expenseSeries.getData().add(new XYChart.Data<>(month, costs.doubleValue()));
            // The result is revenue minus costs. For example, revenue 10000 and costs 12500 give
            // -2500, plotted below zero.
            resultSeries.getData().add(new XYChart.Data<>(month, revenue.subtract(costs).doubleValue()));
        }
        
        // The series are added to the chart before they are coloured, which gives the chart the
        // chance to create their nodes.
        financialLineChart.getData().addAll(List.of(revenueSeries, expenseSeries, resultSeries));
        
        applyFixedLineChartColors(revenueSeries, expenseSeries, resultSeries);
    }

    private void applyFixedPieChartColors(ObservableList<PieChart.Data> pieChartData) {
        for (PieChart.Data data : pieChartData) {
            // Any slice not named exactly "Sprzedaż netto" gets the purchases colour, so this text
            // must match the slice label used in updateInvoiceSummaryChart.
            String color = "Sprzedaż netto".equals(data.getName()) ? COLOR_SALES : COLOR_PURCHASES;
            if (data.getNode() != null) {
                data.getNode().setStyle("-fx-pie-color: " + color + ";");
            } else {
                // The listener stays attached, so a node created later or replaced is also
                // recoloured.
                data.nodeProperty().addListener((obs, oldNode, newNode) -> {
                    if (newNode != null) {
                        newNode.setStyle("-fx-pie-color: " + color + ";");
                    }
                });
            }
        }
    }

    private void applyFixedLineChartColors(
            XYChart.Series<String, Number> revenueSeries,
            XYChart.Series<String, Number> expenseSeries,
            XYChart.Series<String, Number> resultSeries
    ) {
        applySeriesColor(revenueSeries, COLOR_REVENUE);
        applySeriesColor(expenseSeries, COLOR_EXPENSES);
        applySeriesColor(resultSeries, COLOR_RESULT);
    }    private void applySeriesColor(XYChart.Series<String, Number> series, String hexColor) {
        // Colours the series line, found by the chart-series-line style class, and each point
        // symbol. Two background layers, inset 0 and 2, draw a coloured ring around a white
        // centre.
        Runnable styleApplier = () -> {
            if (series.getNode() != null) {
                javafx.scene.Node lineNode = series.getNode().lookup(".chart-series-line");
                if (lineNode != null) {
                    lineNode.setStyle("-fx-stroke: " + hexColor + "; -fx-stroke-width: 2px;");
                }
            }
            for (XYChart.Data<String, Number> d : series.getData()) {
                if (d.getNode() != null) {
                    d.getNode().setStyle("-fx-background-color: " + hexColor + ", white;"
                            + "-fx-background-insets: 0, 2;"
                            + "-fx-background-radius: 5px;");
                }
            }
        };

        if (series.getNode() != null) {
            styleApplier.run();
        } else {
            series.nodeProperty().addListener((obs, oldNode, newNode) -> {
                if (newNode != null) {
                    // When the series node appears later, styling is deferred to a later FX pulse
                    // rather than run inside the property change.
                    Platform.runLater(styleApplier);
                }
            });
        }
        
        // Per-point listeners are added even if styleApplier already ran, so symbols created or
        // replaced later still get the ring style.
        series.getData().forEach(data -> {
            data.nodeProperty().addListener((obs, oldNode, newNode) -> {
                if (newNode != null) {
                    newNode.setStyle("-fx-background-color: " + hexColor + ", white;"
                            + "-fx-background-insets: 0, 2;"
                            + "-fx-background-radius: 5px;");
                }
            });
        });
    }

    private static Region buildLegendBox(List<LegendChip> chips, String tooltipText) {
        // 12 px spacing between the chips, which holds each chip's own 6 px gap between swatch and
        // label.
        HBox box = new HBox(12);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getStyleClass().add("dashboard-legend");

        for (LegendChip chip : chips) {
            box.getChildren().add(buildChip(chip));
        }

        // A null or blank text installs no tooltip.
        if (tooltipText != null && !tooltipText.isBlank()) {
            Tooltip.install(box, new Tooltip(tooltipText));
        }
        return box;
    }

    private static HBox buildChip(LegendChip chip) {
        HBox container = new HBox(6);
        container.setAlignment(Pos.CENTER_LEFT);
        container.getStyleClass().add("dashboard-legend-chip");

        StackPane swatch = new StackPane();
        // Setting the minimum, preferred and maximum sizes all to 12 fixes the swatch at 12×12 px,
        // so the HBox cannot stretch or shrink it.
        swatch.setMinSize(12, 12);
        swatch.setPrefSize(12, 12);
        swatch.setMaxSize(12, 12);
        swatch.getStyleClass().add("dashboard-legend-swatch");
        swatch.setStyle("-fx-background-color: " + chip.hexColor() + "; -fx-background-radius: 2px;");

        Label label = new Label(chip.label());
        label.getStyleClass().add("dashboard-legend-label");

        container.getChildren().addAll(swatch, label);
        return container;
    }

    private record LegendChip(String label, String hexColor) {}
}
