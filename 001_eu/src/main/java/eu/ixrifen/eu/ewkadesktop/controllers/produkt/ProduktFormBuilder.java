/*
 * Builds the product editing view as three titled card sections stacked in a padded vertical
 * layout, which the base class wraps in a scroll pane. Each text field is bound both ways to a
 * property of the Produkt passed in, so edits go straight into that model. Dictionary-backed
 * choices come from SlownikService by dictionary name. The name and unit-of-measure fields
 * register required-value checks with the inherited validator. All labels and messages are looked
 * up in the ResourceBundle given to the constructor, so every key used must exist there or
 * getString throws MissingResourceException. Two small helpers lay out label-over-field boxes in
 * rows whose boxes share the spare width.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.produkt;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormBuilder;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Produkt;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Builds the product form view with field bindings and validation.
 */
public class ProduktFormBuilder extends AbstractFormBuilder<Produkt> {

    /**
     * Provides the value lists for the GTU, currency and VAT rate choices.
     */
    private final SlownikService slownikService;
    /**
     * Supplies every label and validation message used in the form.
     */
    private final ResourceBundle resourceBundle;

    public ProduktFormBuilder(SlownikService slownikService, ResourceBundle resourceBundle) {
        this.slownikService = slownikService;
        this.resourceBundle = resourceBundle;
    }

    @Override
    public BorderPane buildFormView(Produkt produkt) {
        // Must be assigned before any binding below, because each binding reads the inherited
        // model field.
        this.model = produkt;

        // The spacing of 20 separates the three sections vertically.
        VBox layout = new VBox(20);
        layout.setPadding(new Insets(20));
        layout.setFillWidth(true);
        // The colour is a looked-up variable that must be defined by the active stylesheet.
        layout.setStyle("-fx-background-color: -color-bg-default;");

        // ==========================================
        // SECTION 1: Basic Identification Details
        // ==========================================
        VBox basicInfoSection = createWhiteSection(resourceBundle.getString("section.basicInfo"));

        // Field: Required Product Name with dynamic text binding and validation
        TextField nazwaField = new TextField();
        // With a two-way binding, typing updates the model, and values already in the model show
        // up in the field.
        nazwaField.textProperty().bindBidirectional(model.nazwaProperty());
        // The key "nazwa" links the observed text property to the c.get call below, and decorates
        // marks nazwaField when the check reports an error.
        validator.createCheck()
                .dependsOn("nazwa", nazwaField.textProperty())
                .withMethod(c -> {
                    // This key must match the one given to dependsOn, or the lookup will not find
                    // the field's text.
                    String nazwa = c.get("nazwa");
                    // Trimming makes text of only spaces count as empty, so both "" and "   " fail
                    // along with null.
                    if (nazwa == null || nazwa.trim().isEmpty()) {
                        c.error(resourceBundle.getString("validation.productName.required"));
                    }
                })
                .decorates(nazwaField)
                .immediate();

        // Fields: index and GTIN
        TextField indeksField = new TextField();
        // Index and GTIN have no checks, so any text, including empty, is accepted.
        indeksField.textProperty().bindBidirectional(model.indeksProperty());

        TextField gtinField = new TextField();
        gtinField.textProperty().bindBidirectional(model.gtinProperty());

        // The name takes a full-width line, and the index and GTIN share the row below it.
        basicInfoSection.getChildren().addAll(
                createFieldBox(resourceBundle.getString("label.productName"), nazwaField),
                createRow(
                        createFieldBox(resourceBundle.getString("label.index"), indeksField),
                        createFieldBox(resourceBundle.getString("label.gtin"), gtinField)
                )
        );
        layout.getChildren().add(basicInfoSection);

        // ==========================================
        // SECTION 2: Classification
        // ==========================================
        VBox classSection = createWhiteSection(resourceBundle.getString("section.classification"));

        TextField pkwiuField = new TextField();
        // PKWiU, CN and PKOB are free-text fields without validation.
        pkwiuField.textProperty().bindBidirectional(model.pkwiuProperty());

        TextField cnField = new TextField();
        cnField.textProperty().bindBidirectional(model.cnProperty());

        TextField pkobField = new TextField();
        pkobField.textProperty().bindBidirectional(model.pkobProperty());

        // Dictionary field with TGTU values
        Node gtuCombo = createDictionaryField(model.kodGtuProperty(), slownikService.getAllValues("TGTU"));

        // This gives a two-by-two grid: PKWiU beside CN, then PKOB beside the GTU choice.
        classSection.getChildren().addAll(
                createRow(
                        createFieldBox(resourceBundle.getString("label.pkwiu"), pkwiuField),
                        createFieldBox(resourceBundle.getString("label.cnCode"), cnField)
                ),
                createRow(
                        createFieldBox(resourceBundle.getString("label.pkob"), pkobField),
                        createFieldBox(resourceBundle.getString("label.gtuCode"), gtuCombo)
                )
        );
        layout.getChildren().add(classSection);

        // ==========================================
        // SECTION 3: Financial Pricing and Units
        // ==========================================
        VBox financeSection = createWhiteSection(resourceBundle.getString("section.financeAndUnits"));

        // Net price field backed by a BigDecimal property
        TextField cenaNettoField = createBigDecimalField(model.cenaNettoProperty(), "cena_netto");

        // Dictionary field with TKodWaluty values
        Node walutaCombo = createDictionaryField(model.walutaProperty(), slownikService.getAllValues("TKodWaluty"));

        // Dictionary field with TStawkaPodatku values
        Node vatCombo = createDictionaryField(model.stawkaVatProperty(), slownikService.getAllValues("TStawkaPodatku"));

        TextField jmField = new TextField();
        jmField.textProperty().bindBidirectional(model.jednostkaMiaryProperty());
        // Same required rule as the name: null, empty or whitespace-only text produces the
        // unit-of-measure error.
        validator.createCheck()
                .dependsOn("jednostkaMiary", jmField.textProperty())
                .withMethod(c -> {
                    String jm = c.get("jednostkaMiary");
                    if (jm == null || jm.trim().isEmpty()) {
                        c.error(resourceBundle.getString("validation.unitOfMeasure.required"));
                    }
                })
                .decorates(jmField)
                .immediate();

        // This gives a two-by-two grid: net price beside currency, then VAT rate beside unit of
        // measure.
        financeSection.getChildren().addAll(
                createRow(
                        createFieldBox(resourceBundle.getString("label.netPrice"), cenaNettoField),
                        createFieldBox(resourceBundle.getString("label.currency"), walutaCombo)
                ),
                createRow(
                        createFieldBox(resourceBundle.getString("label.vatRate"), vatCombo),
                        createFieldBox(resourceBundle.getString("label.unitOfMeasure"), jmField)
                )
        );
        layout.getChildren().add(financeSection);

        // The inherited wrapper produces the BorderPane this method returns.
        return wrapInScrollPane(layout);
    }

    /**
     * Places a field under a small label in a vertical box that grows horizontally.
     */
    private VBox createFieldBox(String labelText, Node field) {
        // The spacing of 5 keeps the label close above its field.
        VBox box = new VBox(5);
        Label label = new Label(labelText);
        label.getStyleClass().addAll("text-small", "text-muted");

        // Only Control instances are stretched to the box width, so other Node types such as the
        // dictionary fields keep their own maximum width.
        if (field instanceof Control) {
            ((Control) field).setMaxWidth(Double.MAX_VALUE);
        }

        box.getChildren().addAll(label, field);
        // The grow hint only takes effect when the box sits in an HBox row, where two boxes split
        // the spare width; the full-width name box sits directly in a section VBox.
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    /**
     * Arranges nodes horizontally with standard spacing.
     */
    private HBox createRow(Node... nodes) {
        // A gap of 20 separates the field boxes placed side by side.
        HBox row = new HBox(20);
        row.getChildren().addAll(nodes);
        return row;
    }

    /**
     * Creates a titled section with rounded border and drop shadow.
     */
    @Override
    protected VBox createWhiteSection(String title) {
        // Child spacing of 15 and padding of 20 apply to the header and to every row added to the
        // section.
        VBox section = new VBox(15);
        section.setPadding(new Insets(20));
        // Background and border use the same radius of 8 so their rounded corners line up.
        section.setStyle(
                "    -fx-background-color: -color-bg-default;\n" +
                        "    -fx-background-radius: 8;\n" +
                        "    -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.1), 10, 0, 0, 2);\n" +
                        "    -fx-border-color: -color-border-subtle;\n" +
                        "    -fx-border-radius: 8;\n" +
                        "    -fx-border-width: 1;\n"
        );

        Label header = new Label(title);
        // The style class must be defined by the stylesheet for the header to be styled.
        header.getStyleClass().add("title-4");
        section.getChildren().add(header);
        return section;
    }

}
