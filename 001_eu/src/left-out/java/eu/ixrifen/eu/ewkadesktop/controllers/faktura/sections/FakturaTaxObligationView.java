/*
 * Builds the tax-obligation section: four equal columns holding the sale-period start and end
 * pickers, the obligation-type combo and the obligation-date picker, all bound both ways to
 * FakturaDb, with a full-width information label underneath. The label text is recomputed by
 * JpkPeriodResolver.dlaSprzedazy from the whole model whenever one of five model properties
 * changes, so it also follows invoice and sale dates edited in other sections. Each public build
 * method creates a new bound control on every call; buildTaxObligationInfo also replaces the
 * obowiazekInfo field that refreshTaxObligationInfo writes to, so every refresh updates the label
 * that was built last.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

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
 * Sekcja faktury: okres sprzedaży (od–do), rodzaj obowiązku podatkowego,
 * data obowiązku oraz informacja o okresie JPK wyliczonym przez {@link JpkPeriodResolver}.
 */
public class FakturaTaxObligationView {

    private final FakturaDb model;
    private final ResourceBundle resourceBundle;

    /**
     * Null until buildTaxObligationInfo runs; refreshTaxObligationInfo must not be called before
     * that.
     */
    private Label obowiazekInfo;

    public FakturaTaxObligationView(FakturaDb model, ResourceBundle resourceBundle) {
        this.model = model;
        this.resourceBundle = resourceBundle;
    }

    public Node getView() {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(10);

        ColumnConstraints cc = new ColumnConstraints();
        cc.setPercentWidth(25);
        // The same constraint object at 25% is used four times, so the columns split the width
        // equally (4 × 25 = 100).
        grid.getColumnConstraints().addAll(cc, cc, cc, cc);

        addField(grid, "label.salePeriodFrom", buildSalePeriodFromPicker(), 0);
        addField(grid, "label.salePeriodTo", buildSalePeriodToPicker(), 1);
        addField(grid, "label.taxObligationType", buildTaxObligationCombo(), 2);
        addField(grid, "label.taxObligationDate", buildTaxObligationDatePicker(), 3);

        // Row 1, spanning all four columns below the fields that addField puts in row 0.
        grid.add(buildTaxObligationInfo(), 0, 1, 4, 1);
        return grid;
    }

    public DatePicker buildSalePeriodFromPicker() {
        DatePicker picker = new DatePicker();
        picker.setId("okresSprzedazyOd");
        picker.setMaxWidth(Double.MAX_VALUE);
        picker.valueProperty().bindBidirectional(model.okresSprzedazyOdProperty());
        return picker;
    }

    public DatePicker buildSalePeriodToPicker() {
        DatePicker picker = new DatePicker();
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
        // The leading null entry lets the user clear the obligation type, which writes null back
        // to the model through the binding.
        items.add(null);
        items.addAll(List.of(RodzajObowiazkuPodatkowego.values()));
        combo.getItems().setAll(items);

        // Opis rodzaju obowiązku z TaxObligationLabels (również dla pozycji null).
        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(RodzajObowiazkuPodatkowego rodzaj) {
                return TaxObligationLabels.opis(resourceBundle, rodzaj);
            }

            @Override
            public RodzajObowiazkuPodatkowego fromString(String string) {
                // The combo keeps the default non-editable mode, so typed text is never parsed
                // back and returning null here is never used to set a value.
                return null;
            }
        });

        combo.setTooltip(new Tooltip(resourceBundle.getString("tooltip.taxObligationType")));
        combo.valueProperty().bindBidirectional(model.rodzajObowiazkuPodatkowegoProperty());
        return combo;
    }

    public DatePicker buildTaxObligationDatePicker() {
        DatePicker picker = new DatePicker();
        picker.setId("dataObowiazkuPodatkowego");
        picker.setMaxWidth(Double.MAX_VALUE);
        picker.setTooltip(new Tooltip(resourceBundle.getString("tooltip.taxObligationDate")));
        picker.valueProperty().bindBidirectional(model.dataObowiazkuPodatkowegoProperty());
        return picker;
    }

    /**
     * Informacja o rozstrzygniętej dacie obowiązku i okresie JPK z JpkPeriodResolver;
     * styl "warning", gdy wynik wymaga weryfikacji. Odświeżana po zmianie rodzaju i daty
     * obowiązku, dat wystawienia i sprzedaży oraz końca okresu sprzedaży.
     */
    public Label buildTaxObligationInfo() {
        obowiazekInfo = new Label();
        obowiazekInfo.setId("lblTaxObligationInfo");
        obowiazekInfo.setWrapText(true);
        obowiazekInfo.getStyleClass().addAll("text-small", "text-muted");

        // One listener is shared by all five properties, so a change to any of them rebuilds the
        // whole text from the resolver's result.
        InvalidationListener refresh = o -> refreshTaxObligationInfo();
        model.rodzajObowiazkuPodatkowegoProperty().addListener(refresh);
        model.dataObowiazkuPodatkowegoProperty().addListener(refresh);
        model.dataWystawieniaProperty().addListener(refresh);
        model.dataSprzedazyProperty().addListener(refresh);
        model.okresSprzedazyDoProperty().addListener(refresh);
        // The first refresh fills the label from the current model before any property changes.
        refreshTaxObligationInfo();
        return obowiazekInfo;
    }

    private void refreshTaxObligationInfo() {
        JpkPeriodResolver.Kwalifikacja kwalifikacja = JpkPeriodResolver.dlaSprzedazy(model);
        // The text takes the form "<resolved label>: <date> (JPK <period>) — <warning>". A missing
        // date shows as "—", and the period and warning parts are left out when they are null.
        StringBuilder text = new StringBuilder(resourceBundle.getString("label.taxObligationResolved"))
                .append(": ").append(kwalifikacja.data() == null ? "—" : kwalifikacja.data());
        if (kwalifikacja.okres() != null) {
            text.append(" (JPK ").append(kwalifikacja.okres()).append(')');
        }
        if (kwalifikacja.ostrzezenie() != null) {
            text.append(" — ").append(kwalifikacja.ostrzezenie());
        }
        obowiazekInfo.setText(text.toString());
        // The class is removed first so that "warning" never builds up duplicates and is dropped
        // as soon as the resolver no longer flags the result for verification.
        obowiazekInfo.getStyleClass().remove("warning");
        if (kwalifikacja.wymagaWeryfikacji()) {
            obowiazekInfo.getStyleClass().add("warning");
        }
    }

    /**
     * Every field goes in row 0; col selects one of the four equal columns, and the muted caption
     * sits above the control.
     */
    private void addField(GridPane grid, String labelKey, Node field, int col) {
        Label label = new Label(resourceBundle.getString(labelKey));
        label.getStyleClass().add("text-muted");
        grid.add(new VBox(2, label, field), col, 0);
    }
}
