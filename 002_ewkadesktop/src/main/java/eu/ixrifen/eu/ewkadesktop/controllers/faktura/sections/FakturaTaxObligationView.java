/*
 * Builds the tax-event section of an invoice. Four equal columns hold the sale period start and
 * end, the tax obligation type and its date, each bound in both directions to FakturaDb, with an
 * information label spanning the row below. JpkPeriodResolver.dlaSprzedazy recomputes the label
 * whenever one of the watched model properties changes, showing the resolved obligation date, the
 * JPK period and any warning. The public builders can be used on their own, but
 * buildTaxObligationInfo must run before any refresh, because it creates the label that the
 * refresh writes to.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import eu.ixrifen.eu.ewkadesktop.controls.PoleDaty;
import eu.ixrifen.eu.ewkadesktop.helpers.JpkPeriodResolver;
import eu.ixrifen.eu.ewkadesktop.helpers.RodzajObowiazkuPodatkowego;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxObligationLabels;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Sekcja pól zdarzenia podatkowego faktury: okres sprzedaży OD/DO, rodzaj obowiązku
 * podatkowego i jego data. Pola wiązane bezpośrednio z modelem; pod nimi etykieta
 * z kwalifikacją wyznaczoną przez {@link JpkPeriodResolver#dlaSprzedazy}.
 */
public class FakturaTaxObligationView {

    private final FakturaDb      model;
    private final ResourceBundle resourceBundle;
    /**
     * Holds the label last created by buildTaxObligationInfo; refreshTaxObligationInfo writes into
     * it.
     */
    private Label                obowiazekInfo;

    public FakturaTaxObligationView(FakturaDb model, ResourceBundle resourceBundle) {
        this.model          = model;
        this.resourceBundle = resourceBundle;
    }

    public Node getView() {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(10);

        ColumnConstraints cc = new ColumnConstraints();
        cc.setPercentWidth(25);
        // One constraint object serves all four columns, giving each 25% of the width.
        grid.getColumnConstraints().addAll(cc, cc, cc, cc);

        addField(grid, "label.salePeriodFrom", buildSalePeriodFromPicker(), 0);
        addField(grid, "label.salePeriodTo", buildSalePeriodToPicker(), 1);
        addField(grid, "label.taxObligationType", buildTaxObligationCombo(), 2);
        addField(grid, "label.taxObligationDate", buildTaxObligationDatePicker(), 3);

        // Goes in row 1 and spans all four columns, so the wrapped text can use the full width.
        grid.add(buildTaxObligationInfo(), 0, 1, 4, 1);

        return grid;
    }

    // --- buildery pól ---

    public DatePicker buildSalePeriodFromPicker() {
        DatePicker picker = new PoleDaty();
        picker.setId("okresSprzedazyOd");
        picker.setMaxWidth(Double.MAX_VALUE);
        picker.valueProperty().bindBidirectional(model.okresSprzedazyOdProperty());
        return picker;
    }

    public DatePicker buildSalePeriodToPicker() {
        DatePicker picker = new PoleDaty();
        picker.setId("okresSprzedazyDo");
        picker.setMaxWidth(Double.MAX_VALUE);
        picker.valueProperty().bindBidirectional(model.okresSprzedazyDoProperty());
        return picker;
    }

    public ComboBox<RodzajObowiazkuPodatkowego> buildTaxObligationCombo() {
        ComboBox<RodzajObowiazkuPodatkowego> combo = new ComboBox<>();
        combo.setId("rodzajObowiazkuPodatkowego");
        combo.setMaxWidth(Double.MAX_VALUE);

        List<RodzajObowiazkuPodatkowego> items = new ArrayList<>();
        // The leading null entry lets the user choose no obligation type, and the converter is
        // also called with null for it.
        items.add(null); // brak określonego obowiązku
        items.addAll(List.of(RodzajObowiazkuPodatkowego.values()));
        combo.getItems().setAll(items);

        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(RodzajObowiazkuPodatkowego rodzaj) {
                return TaxObligationLabels.opis(resourceBundle, rodzaj);
            }

            @Override
            public RodzajObowiazkuPodatkowego fromString(String string) {
                // The combo is not made editable, so text is never converted back into a value.
                return null;
            }
        });
        combo.setTooltip(new Tooltip(resourceBundle.getString("tooltip.taxObligationType")));
        combo.valueProperty().bindBidirectional(model.rodzajObowiazkuPodatkowegoProperty());
        return combo;
    }

    public DatePicker buildTaxObligationDatePicker() {
        DatePicker picker = new PoleDaty();
        picker.setId("dataObowiazkuPodatkowego");
        picker.setMaxWidth(Double.MAX_VALUE);
        picker.setTooltip(new Tooltip(resourceBundle.getString("tooltip.taxObligationDate")));
        picker.valueProperty().bindBidirectional(model.dataObowiazkuPodatkowegoProperty());
        return picker;
    }

    /**
     * Etykieta informacyjna: rozstrzygnięta data obowiązku podatkowego, rozpoznany
     * okres JPK i ewentualne ostrzeżenie. Gdy kwalifikacja wymaga weryfikacji,
     * etykieta dostaje styl {@code warning}.
     */
    public Label buildTaxObligationInfo() {
        obowiazekInfo = new Label();
        obowiazekInfo.setId("lblTaxObligationInfo");
        obowiazekInfo.setWrapText(true);
        obowiazekInfo.getStyleClass().addAll("text-small", "text-muted");

        // A single invalidation listener recalculates the label when the obligation type,
        // obligation date, issue date, sale date or sale period end changes.
        InvalidationListener refresh = o -> refreshTaxObligationInfo();
        model.rodzajObowiazkuPodatkowegoProperty().addListener(refresh);
        model.dataObowiazkuPodatkowegoProperty().addListener(refresh);
        model.dataWystawieniaProperty().addListener(refresh);
        model.dataSprzedazyProperty().addListener(refresh);
        model.okresSprzedazyDoProperty().addListener(refresh);
        // Fills the label at once, so it is not blank until the first change.
        refreshTaxObligationInfo();
        return obowiazekInfo;
    }

    private void refreshTaxObligationInfo() {
        JpkPeriodResolver.Kwalifikacja kwalifikacja = JpkPeriodResolver.dlaSprzedazy(model);
        // The text reads "caption: date (JPK period) — warning". With a date of 2026-08-04, a
        // period and no warning, it shows "caption: 2026-08-04 (JPK period)". A missing date shows
        // a dash, and the parenthesis and warning are left out when their values are null.
        StringBuilder text = new StringBuilder(resourceBundle.getString("label.taxObligationResolved"))
                .append(": ")
                .append(kwalifikacja.data() == null ? "—" : kwalifikacja.data());
        if (kwalifikacja.okres() != null) {
            text.append(" (JPK ").append(kwalifikacja.okres()).append(')');
        }
        if (kwalifikacja.ostrzezenie() != null) {
            text.append(" — ").append(kwalifikacja.ostrzezenie());
        }
        obowiazekInfo.setText(text.toString());
        // Removing the class first keeps at most one warning class however often the refresh runs,
        // and drops it once verification is no longer required.
        obowiazekInfo.getStyleClass().remove("warning");
        if (kwalifikacja.wymagaWeryfikacji()) {
            obowiazekInfo.getStyleClass().add("warning");
        }
    }

    /**
     * Places the captioned field in row 0 at the given column; the caption is looked up by its
     * resource key.
     */
    private void addField(GridPane grid, String labelKey, Node field, int col) {
        Label label = new Label(resourceBundle.getString(labelKey));
        label.getStyleClass().add("text-muted");
        grid.add(new VBox(2, label, field), col, 0);
    }
}
