/*
 * Turns FakturaChartData into a pie chart of net sales against purchases and a line chart of
 * monthly revenue, costs and their difference. It also builds its own legends to replace the
 * built-in ones. The constructor takes both charts and hides their legends. updateCharts is the
 * entry point: it swaps an empty data object in for null and posts both redraws to the JavaFX
 * application thread. Colours are forced per slice and per series through inline styles taken from
 * the shared constants, so legend chips match the plotted data.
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

public class DashboardManager {
    
    private final PieChart invoicesPieChart;
    private final LineChart<String, Number> financialLineChart;
    
    /**
     * Hex colours shared by the legend chips and the chart styling, so changing one constant
     * recolours both the legend and the chart.
     */
    static final String COLOR_SALES = "#1f77b4";
    static final String COLOR_PURCHASES = "#ff7f0e";
    static final String COLOR_REVENUE = "#2ca02c";
    static final String COLOR_EXPENSES = "#d62728";
    static final String COLOR_RESULT = "#9467bd";

    public DashboardManager(PieChart invoicesPieChart, LineChart<String, Number> financialLineChart) {
        this.invoicesPieChart = invoicesPieChart;
        this.financialLineChart = financialLineChart;
        setupCharts();
    }

    /**
     * Built-in legends are hidden because buildPieLegend and buildLineLegend supply replacements
     * whose chip colours come from the constants, not from the default chart palette.
     */
    private void setupCharts() {
        invoicesPieChart.setLabelsVisible(true);
        invoicesPieChart.setLegendVisible(false);
        financialLineChart.setLegendVisible(false);
    }

    public Region buildPieLegend() {
        return buildLegendBox(List.of(
                new LegendChip("Sprzedaż netto", COLOR_SALES),
                new LegendChip("Zakupy netto", COLOR_PURCHASES)
        ), "Kwoty w PLN (przeliczone po kursie waluty z faktury)");
    }

    public Region buildLineLegend() {
        return buildLegendBox(List.of(
                new LegendChip("Przychody netto", COLOR_REVENUE),
                new LegendChip("Koszty netto", COLOR_EXPENSES),
                new LegendChip("Wynik finansowy", COLOR_RESULT)
        ), "Kwoty w PLN (przeliczone po kursie waluty z faktury)");
    }

    /**
     * Callable from any thread, since the chart work is queued with Platform.runLater. A null
     * argument redraws both charts empty.
     */
    public void updateCharts(FakturaChartData data) {
        FakturaChartData safe = data != null ? data : FakturaChartData.empty();
        Platform.runLater(() -> {
            updateInvoiceSummaryChart(safe);
            updateFinancialFlowChart(safe);
        });
    }

    private void updateInvoiceSummaryChart(FakturaChartData data) {
        BigDecimal totalSales = data.getSalesNetto() != null ? data.getSalesNetto() : BigDecimal.ZERO;
        BigDecimal totalPurchases = data.getPurchasesNetto() != null ? data.getPurchasesNetto() : BigDecimal.ZERO;

        ObservableList<PieChart.Data> pieChartData = FXCollections.observableArrayList();

        // Only strictly positive totals get a slice. With both totals at zero or below, the pie is
        // left with no data.
        if (totalSales.compareTo(BigDecimal.ZERO) > 0) {
            pieChartData.add(new PieChart.Data("Sprzedaż netto", totalSales.doubleValue()));
        }
        if (totalPurchases.compareTo(BigDecimal.ZERO) > 0) {
            pieChartData.add(new PieChart.Data("Zakupy netto", totalPurchases.doubleValue()));
        }

        // Data is set before colouring and tooltips because the chart creates the slice nodes, and
        // getNode may return null before that.
        invoicesPieChart.setData(pieChartData);
        applyFixedPieChartColors(pieChartData);

        // Add tooltips with amounts in PLN
        pieChartData.forEach(d -> {
            // Formatting uses the default locale, e.g. 1234.5 shows as 1234.50 zł, or 1234,50 zł
            // under a comma-decimal locale.
            String tooltipText = String.format("%.2f zł", d.getPieValue());
            // A slice whose node does not exist yet gets no tooltip, since no listener is attached
            // here as there is for colours.
            if (d.getNode() != null) {
                Tooltip.install(d.getNode(), new Tooltip(tooltipText));
            }
        });
    }

    private void updateFinancialFlowChart(FakturaChartData data) {
        // Clearing first means an empty or missing monthly list leaves the chart blank instead of
        // showing the previous data.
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

        // Each monthly point adds one value to all three series under the same category, which
        // keeps them aligned. Null amounts count as zero, e.g. revenue 5000 with null costs plots
        // costs 0 and result 5000.
        for (FakturaChartData.MonthlyPoint point : data.getMonthly()) {
            String month = point.getMonth();
            BigDecimal revenue = point.getRevenue() != null ? point.getRevenue() : BigDecimal.ZERO;
            BigDecimal costs = point.getCosts() != null ? point.getCosts() : BigDecimal.ZERO;

            revenueSeries.getData().add(new XYChart.Data<>(month, revenue.doubleValue()));
            expenseSeries.getData().add(new XYChart.Data<>(month, costs.doubleValue()));
            // The result is revenue minus costs and can go negative, e.g. 3000 against 4500 plots
            // -1500.
            resultSeries.getData().add(new XYChart.Data<>(month, revenue.subtract(costs).doubleValue()));
        }

        // Series are added before styling so the chart can create their nodes. Colours are then
        // applied to the nodes that exist, or deferred through listeners.
        financialLineChart.getData().addAll(List.of(revenueSeries, expenseSeries, resultSeries));
        applyFixedLineChartColors(revenueSeries, expenseSeries, resultSeries);
    }

    private void applyFixedPieChartColors(ObservableList<PieChart.Data> pieChartData) {
        for (PieChart.Data data : pieChartData) {
            // Any slice not named exactly like the sales label gets the purchases colour, so this
            // string must match the one used in updateInvoiceSummaryChart.
            String color = "Sprzedaż netto".equals(data.getName()) ? COLOR_SALES : COLOR_PURCHASES;
            if (data.getNode() != null) {
                data.getNode().setStyle("-fx-pie-color: " + color + ";");
            } else {
                // When the slice node is created later, this listener styles it as it appears.
                data.nodeProperty().addListener((obs, oldNode, newNode) -> {
                    if (newNode != null) {
                        newNode.setStyle("-fx-pie-color: " + color + ";");
                    }
                });
            }
        }
    }

    private void applyFixedLineChartColors(XYChart.Series<String, Number> revenueSeries, XYChart.Series<String, Number> expenseSeries, XYChart.Series<String, Number> resultSeries) {
        applySeriesColor(revenueSeries, COLOR_REVENUE);
        applySeriesColor(expenseSeries, COLOR_EXPENSES);
        applySeriesColor(resultSeries, COLOR_RESULT);
    }

    /**
     * Styles the series line, found by the chart-series-line style class, and draws each data
     * point symbol as a ring of the given colour over white.
     */
    private void applySeriesColor(XYChart.Series<String, Number> series, String hexColor) {
        Runnable styleApplier = () -> {
            if (series.getNode() != null) {
                Node lineNode = series.getNode().lookup(".chart-series-line");
                if (lineNode != null) {
                    lineNode.setStyle("-fx-stroke: " + hexColor + "; -fx-stroke-width: 2px;");
                }
            }
            for (XYChart.Data<String, Number> point : series.getData()) {
                if (point.getNode() != null) {
                    point.getNode().setStyle("-fx-background-color: " + hexColor + ", white;"
                            + "-fx-background-insets: 0, 2;"
                            + "-fx-background-radius: 5px;");
                }
            }
        };

        // If the series node already exists, styling runs at once. Otherwise it waits for the node
        // to appear and then runs later on the FX thread.
        if (series.getNode() != null) {
            styleApplier.run();
        } else {
            series.nodeProperty().addListener((obs, oldNode, newNode) -> {
                if (newNode != null) {
                    Platform.runLater(styleApplier);
                }
            });
        }

        // These per-point listeners restyle symbols created or replaced after this call, because
        // styleApplier only reaches points whose nodes exist when it runs.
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

    /**
     * Lays chips out in a row with 12 px spacing. The tooltip covers the whole box and is skipped
     * when the text is null or blank.
     */
    private static Region buildLegendBox(final List<LegendChip> chips, final String tooltipText) {
        final HBox box = new HBox(12.0);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getStyleClass().add("dashboard-legend");
        for (final LegendChip chip : chips) {
            box.getChildren().add(buildChip(chip));
        }
        if (tooltipText != null && !tooltipText.isBlank()) {
            Tooltip.install(box, new Tooltip(tooltipText));
        }
        return box;
    }

    /**
     * Builds one chip: a swatch held at exactly 12 by 12 by equal min, pref and max sizes,
     * followed by the label text.
     */
    private static HBox buildChip(final LegendChip chip) {
        final HBox container = new HBox(6.0);
        container.setAlignment(Pos.CENTER_LEFT);
        container.getStyleClass().add("dashboard-legend-chip");
        final StackPane swatch = new StackPane();
        swatch.setMinSize(12.0, 12.0);
        swatch.setPrefSize(12.0, 12.0);
        swatch.setMaxSize(12.0, 12.0);
        swatch.getStyleClass().add("dashboard-legend-swatch");
        swatch.setStyle("-fx-background-color: " + chip.hexColor() + "; -fx-background-radius: 2px;");
        final Label label = new Label(chip.label());
        label.getStyleClass().add("dashboard-legend-label");
        container.getChildren().addAll(swatch, label);
        return container;
    }

    /**
     * Pairs a chip's visible text with the hex colour of its swatch.
     */
    private record LegendChip(String label, String hexColor) { }
}
