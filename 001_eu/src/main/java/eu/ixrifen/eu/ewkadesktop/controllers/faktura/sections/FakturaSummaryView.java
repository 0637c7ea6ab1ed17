package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Panel podsumowania kwot faktury: suma netto/VAT (PLN) oraz „Do zapłaty” — widok wyłącznie do odczytu.
 * Wiersze stawek VAT generuje dynamicznie z {@link FakturaDb} oraz formatuje etykiety przez {@link ResourceBundle}.
 */

public class FakturaSummaryView extends FakturaView {

    private final FakturaDb model;
    private final ResourceBundle resourceBundle;

    public FakturaSummaryView(FakturaDb model, ResourceBundle resourceBundle) {
        this.model = model;
        this.resourceBundle = resourceBundle;
    }

    public Node getView() {
        VBox container = new VBox(10);
        container.setPadding(new Insets(10));

        GridPane grid = new GridPane();

        grid.setHgap(15);
        grid.setVgap(5);
        grid.getStyleClass().add("summary-grid");

        // Built once per getView, so the listener set below and the rebuild loop walk the same
        // fixed list.
        List<RateRow> rows = rateRows();

        // Placeholder shown instead of the table while no rate carries a non-zero amount.
        Label empty = new Label(resourceBundle.getString("summary.empty"));
        empty.getStyleClass().add("text-muted");

        // Rebuild the table from the model whenever any cell property changes; only rates that
        // carry amounts get a row (plus a header).
        Runnable rebuild = () -> {
            // Clearing drops the old cell labels, but their text bindings stay registered on the
            // model properties.
            grid.getChildren().clear();
            grid.addRow(0,
                    new Label(resourceBundle.getString("label.rate")),
                    new Label(resourceBundle.getString("label.net")),
                    new Label(resourceBundle.getString("label.vat")),
                    new Label(resourceBundle.getString("label.vatPln")));
            // Header takes row 0, so data rows start at 1; with no non-zero row line stays 1 and
            // the placeholder shows instead.
            int line = 1;
            for (RateRow row : rows) {
                if (hasAmount(row)) addSumRow(grid, row, line++);
            }
            boolean any = line > 1;
            grid.setVisible(any);
            // Unmanaged nodes take no space in the VBox, so only one of grid and placeholder
            // occupies layout at a time.
            grid.setManaged(any);
            empty.setVisible(!any);
            empty.setManaged(!any);
        };
        // Null cells are skipped, so a rate with only a net property reacts only to that property.
        rows.stream().flatMap(row -> Stream.of(row.netto(), row.vat(), row.vatPln()))
                .filter(Objects::nonNull)
                .forEach(value -> value.addListener((observable, was, is) -> rebuild.run()));
        // Listeners only fire on later changes, so the first fill is done explicitly.
        rebuild.run();   // initial fill

        container.getChildren().addAll(grid, empty);

        // Suma końcowa (Do zapłaty)
        GridPane total = new GridPane();
        total.setHgap(20);
        TextField tfTotal = new TextField();
        // Example: 1234.5 shows as 1234.50, 0.125 rounds up to 0.13.
        tfTotal.textProperty().bind(money(model.doZaplatyProperty()));
        tfTotal.setEditable(false);
        tfTotal.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        total.add(new Label(resourceBundle.getString("label.totalDue")), 0, 0);
        total.add(tfTotal, 1, 0);

        container.getChildren().addAll(new Separator(), total);

        return container;
    }

    /** One VAT-summary row: the label key plus the three live cell properties backing it. */
    private record RateRow(String labelKey, Property<BigDecimal> netto, Property<BigDecimal> vat,
                           Property<BigDecimal> vatPln) {}

    /** All rows the table may show, in display order. Cells without a model binding are null
     *  and render empty. */
    private List<RateRow> rateRows() {
        return List.of(
                new RateRow("summary.rate.23", model.netto23Property(), model.vat23Property(), model.vat23WProperty()),
                new RateRow("summary.rate.8", model.netto8Property(), model.vat8Property(), model.vat8WProperty()),
                new RateRow("summary.rate.5", model.netto5Property(), model.vat5Property(), model.vat5WProperty()),
                new RateRow("summary.rate.taxi", model.nettoTaxiProperty(), model.vatTaxiProperty(), model.vatTaxiWProperty()),
                new RateRow("summary.rate.procSzczegolna", model.nettoMarzaProperty(), model.vatMarzaProperty(), null),
                new RateRow("summary.rate.0kraj", model.netto0KrajProperty(), null, null),
                new RateRow("summary.rate.wdt", model.nettoWdtProperty(), null, null),
                new RateRow("summary.rate.eksport", model.nettoEksportProperty(), null, null),
                new RateRow("summary.rate.zw", model.nettoZwProperty(), null, null),
                new RateRow("summary.rate.np", model.nettoNpProperty(), null, null),
                new RateRow("summary.rate.np2", model.nettoNp2Property(), null, null),
                new RateRow("summary.rate.oo", model.nettoOoProperty(), null, null));
    }

    private void addSumRow(GridPane g, RateRow row, int rowIndex) {
        g.add(new Label(resourceBundle.getString(row.labelKey())), 0, rowIndex);
        g.add(boundLabel(row.netto()), 1, rowIndex);
        g.add(boundLabel(row.vat()), 2, rowIndex);
        g.add(boundLabel(row.vatPln()), 3, rowIndex);
    }

    /** A row is worth showing only when one of its cells carries a non-zero amount. */
    private boolean hasAmount(RateRow row) {
        return nonZero(row.netto()) || nonZero(row.vat()) || nonZero(row.vatPln());
    }

    private static boolean nonZero(Property<BigDecimal> value) {
        // Zero at any scale counts as empty: 0.00 has signum 0, so its row stays hidden.
        return value != null && value.getValue() != null && value.getValue().signum() != 0;
    }

    private Label boundLabel(Property<BigDecimal> value) {
        Label label = new Label();
        // Null cell leaves the label with empty text instead of binding to it.
        if (value != null) label.textProperty().bind(money(value));
        return label;
    }

    /** Renders a (possibly null) monetary value as 2-decimal plain text, null as empty. */
    private static StringBinding money(ObservableValue<BigDecimal> value) {
        return Bindings.createStringBinding(() -> {
            BigDecimal v = value.getValue();
            // toPlainString avoids exponent notation, so 1E+3 shows as 1000.00.
            return v == null ? "" : v.setScale(2, RoundingMode.HALF_UP).toPlainString();
        }, value);
    }
}
