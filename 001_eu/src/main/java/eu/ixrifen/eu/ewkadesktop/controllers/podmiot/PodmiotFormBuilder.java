/*
 * Builds the JavaFX edit form for one Podmiot: every input is bound bidirectionally to a property
 * of the model, so typing writes straight into the entity and changes to the model show in the
 * fields. Cross-field checks on the inherited validator decide which tax identifier combination is
 * allowed and mark the NIP, UE prefix and name fields. The NIP is normalized with TaxIdValidator
 * both when its field loses focus and before the download button hands it to the injected
 * callback. The finished layout is wrapped by the inherited wrapInScrollPane and returned as a
 * BorderPane.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.podmiot;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormBuilder;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;

import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

/**
 * Form layout and validation for Podmiot; the actual GUS lookup is left to the callback given at
 * construction.
 */
public class PodmiotFormBuilder extends AbstractFormBuilder<Podmiot> {

    /**
     * Called by the download button with the normalized NIP; when null, the button does nothing.
     */
    private final Consumer<String> gusAction;
    /**
     * Source of labels, prompts, the tooltip and some validation messages; any key read here must
     * exist, or getString throws MissingResourceException while the form is built.
     */
    private final ResourceBundle resourceBundle;

    public PodmiotFormBuilder(Consumer<String> gusAction, ResourceBundle resourceBundle) {
        this.gusAction = gusAction;
        this.resourceBundle = resourceBundle;
    }

    @Override
    public BorderPane buildFormView(Podmiot podmiot) {
        // Stored first because every binding and validator check below reads its properties from
        // this model.
        this.model = podmiot;

        VBox layout = new VBox(20);
        layout.setPadding(new Insets(20));
        layout.setFillWidth(true);
        layout.setStyle("-fx-background-color: -color-bg-default;");

        VBox idSection = createWhiteSection(resourceBundle.getString("section.podmiotAndContact"));

        TextField nipField = new TextField();
        nipField.textProperty().bindBidirectional(model.nipProperty());
        nipField.setPromptText(resourceBundle.getString("prompt.podmiot.nip"));
        // Adds a focus listener, so leaving the field rewrites it in normalized form.
        normalizeNipOnFocusLost(nipField);

        Button btnGus = new Button("", new FontIcon(MaterialDesignC.CLOUD_DOWNLOAD));
        btnGus.getStyleClass().addAll("button-icon", "flat");
        btnGus.setTooltip(new Tooltip(resourceBundle.getString("tooltip.gus.download")));
        // Normalizes and writes the text back before calling out, so the field shows exactly the
        // value that is looked up.
        btnGus.setOnAction(e -> {
            if (gusAction != null) {
                String normalizedNip = TaxIdValidator.normalize(nipField.getText());
                nipField.setText(normalizedNip);
                gusAction.accept(normalizedNip);
            }
        });

        HBox nipBox = new HBox(5, nipField, btnGus);
        nipBox.setAlignment(Pos.CENTER_LEFT);
        // The NIP field takes the spare width and the icon button keeps its own size.
        HBox.setHgrow(nipField, Priority.ALWAYS);

        CheckBox brakIdCheck = new CheckBox(resourceBundle.getString("label.noId"));
        brakIdCheck.selectedProperty().bindBidirectional(model.brakIDProperty());
        // Toggling BrakID re-runs validation explicitly on top of the check that already depends
        // on brakID.
        brakIdCheck.selectedProperty().addListener((obs, oldValue, newValue) -> validator.validate());
        // The blank label fills the caption slot, so the checkbox lines up with the captioned
        // fields in the same row.
        VBox brakIdBox = new VBox(new Label(" "), brakIdCheck);

        TextField prefiksField = new TextField();
        prefiksField.textProperty().bindBidirectional(model.prefiksUEProperty());
        prefiksField.setPromptText(resourceBundle.getString("prompt.podmiot.uePrefix"));

        TextField vatUeField = new TextField();
        vatUeField.textProperty().bindBidirectional(model.nrVatUEProperty());
        vatUeField.setPromptText(resourceBundle.getString("prompt.podmiot.vatUeNr"));

        TextField nrIdField = new TextField();
        nrIdField.textProperty().bindBidirectional(model.nrIDProperty());
        nrIdField.setPromptText(resourceBundle.getString("prompt.podmiot.otherTaxId"));

        TextField kodKrajuTinField = new TextField();
        kodKrajuTinField.textProperty().bindBidirectional(model.kodKrajuNadaniaTINProperty());
        kodKrajuTinField.setPromptText(resourceBundle.getString("prompt.podmiot.taxIdCountryCode"));

        TextField nrEoriField = new TextField();
        nrEoriField.textProperty().bindBidirectional(model.nrEoriProperty());
        nrEoriField.setPromptText(resourceBundle.getString("prompt.podmiot.eoriNumber"));

        // Main identifier rule, spread over six properties but shown only on the NIP field, so
        // every identifier error appears there.
        validator.createCheck()
                .dependsOn("nip", model.nipProperty())
                .dependsOn("nrId", model.nrIDProperty())
                .dependsOn("kodKrajuTin", model.kodKrajuNadaniaTINProperty())
                .dependsOn("prefiksUE", model.prefiksUEProperty())
                .dependsOn("nrVatUE", model.nrVatUEProperty())
                .dependsOn("brakID", model.brakIDProperty())
                .withMethod(c -> {
                    // brakID may be null; Boolean.TRUE.equals below treats null as not selected.
                    Boolean brakId = c.get("brakID");
                    String nipVal = c.get("nip");
                    String nrIdVal = c.get("nrId");
                    String kodKrajuTinVal = c.get("kodKrajuTin");
                    String prefiksUeVal = c.get("prefiksUE");
                    String nrVatUeVal = c.get("nrVatUE");

                    boolean hasNip = !isBlank(nipVal);
                    boolean hasNrId = !isBlank(nrIdVal);
                    boolean hasUeKod = !isBlank(prefiksUeVal);
                    boolean hasUeNr = !isBlank(nrVatUeVal);
                    // True when either half of the UE pair is filled; used only to reject UE data
                    // in BrakID mode.
                    boolean hasUePair = hasUeKod || hasUeNr;

                    // With BrakID set, no identifier may be given; the early return skips the
                    // rules below, so no "identifier required" error is added.
                    if (Boolean.TRUE.equals(brakId)) {
                        if (hasNip || hasNrId || hasUePair) {
                            c.error("Przy BrakID nie podawaj NIP/NrID/NrVatUE");
                        }
                        return;
                    }

                    // XOR flags a half-filled UE pair, for example prefix filled and number blank;
                    // that pair also counts as no branch below, so both errors are reported.
                    if (hasUeKod ^ hasUeNr) {
                        c.error("Dla VAT UE podaj jednocześnie kod UE i numer VAT UE");
                    }

                    // Each complete identifier type counts once, for example NIP and NrID both
                    // filled gives 2 and the "only one type" error, while nothing filled gives 0
                    // and the "identifier required" error.
                    int selectedBranches = (hasNip ? 1 : 0) + (hasNrId ? 1 : 0) + ((hasUeKod && hasUeNr) ? 1 : 0);
                    if (selectedBranches == 0) {
                        c.error("Podmiot wymaga identyfikatora: NIP, NrID, VAT UE albo BrakID");
                    } else if (selectedBranches > 1) {
                        c.error("Podaj tylko jeden typ identyfikatora");
                    }

                    // Format checks run even after a count error, so several messages can be
                    // reported at once; the NrID check gets the country code even when it is
                    // blank.
                    if (hasNip) TaxIdValidator.validatePolishNip(nipVal).ifPresent(c::error);
                    if (hasUeKod && hasUeNr) TaxIdValidator.validateVatUe(prefiksUeVal, nrVatUeVal).ifPresent(c::error);
                    if (hasNrId) TaxIdValidator.validateForeignTin(kodKrajuTinVal, nrIdVal).ifPresent(c::error);
                })
                .decorates(nipField)
                .immediate();

        // Separate check so a bad prefix is marked on the prefix field itself; the validator's
        // message is ignored and replaced with bundle text.
        validator.createCheck()
                .dependsOn("prefiksUE", model.prefiksUEProperty())
                .withMethod(c -> {
                    String prefiksUeVal = c.get("prefiksUE");
                    if (!isBlank(prefiksUeVal)) {
                        TaxIdValidator.validateUePrefix(prefiksUeVal)
                                .ifPresent(msg -> c.error(resourceBundle.getString("validation.uePrefix.invalid")));
                    }
                })
                .decorates(prefiksField)
                .immediate();

        // Explanatory text under the identifier rows, styled small and muted like the field
        // captions.
        Label identifierHint = new Label(resourceBundle.getString("hint.podmiot.identifier"));
        identifierHint.getStyleClass().addAll("text-small", "text-muted");
        identifierHint.setWrapText(true);

        // Polish NIP, the BrakID flag and the UE VAT pair share one row; non-EU identifiers go in
        // the next.
        HBox row1 = createRow(
                createFieldBox(resourceBundle.getString("label.nip"), nipBox),
                brakIdBox,
                createFieldBox(resourceBundle.getString("label.uePrefix"), prefiksField),
                createFieldBox(resourceBundle.getString("label.vatUeNr"), vatUeField)
        );

        HBox rowNonEu = createRow(
                createFieldBox(resourceBundle.getString("label.otherTaxId"), nrIdField),
                createFieldBox(resourceBundle.getString("label.taxIdCountryCode"), kodKrajuTinField),
                createFieldBox(resourceBundle.getString("label.eoriNumber"), nrEoriField)
        );

        CheckBox jstCheck = new CheckBox(resourceBundle.getString("label.jst"));
        jstCheck.selectedProperty().bindBidirectional(model.jstProperty());
        CheckBox gvCheck = new CheckBox(resourceBundle.getString("label.gv"));
        gvCheck.selectedProperty().bindBidirectional(model.gvProperty());
        // Flags use the same blank caption trick as BrakID to align with captioned fields.
        HBox rowFlags = createRow(new VBox(new Label(" "), jstCheck), new VBox(new Label(" "), gvCheck));

        TextField nazwaField = new TextField();
        nazwaField.textProperty().bindBidirectional(model.nazwaProperty());

        // Depends on the field text rather than the model property; the bidirectional binding
        // keeps both equal, and whitespace-only names count as missing.
        validator.createCheck()
                .dependsOn("nazwa", nazwaField.textProperty())
                .withMethod(c -> {
                    if (c.get("nazwa") == null || c.<String>get("nazwa").trim().isEmpty()) {
                        c.error(resourceBundle.getString("validation.name.required"));
                    }
                })
                .decorates(nazwaField)
                .immediate();

        TextField emailField = new TextField();
        emailField.textProperty().bindBidirectional(model.emailProperty());
        TextField telefonField = new TextField();
        telefonField.textProperty().bindBidirectional(model.telefonProperty());

        VBox nazwaBox = createFieldBox(resourceBundle.getString("label.fullName"), nazwaField);
        HBox.setHgrow(nazwaBox, Priority.ALWAYS);
        HBox row2 = createRow(
                nazwaBox,
                createFieldBox(resourceBundle.getString("label.email"), emailField),
                createFieldBox(resourceBundle.getString("label.phone"), telefonField)
        );

        idSection.getChildren().addAll(row1, rowNonEu, identifierHint, rowFlags, row2);
        layout.getChildren().add(idSection);

        // Registered and correspondence address sections sit side by side, each set to grow
        // horizontally.
        HBox addressesContainer = new HBox(20);

        VBox addressSection = createWhiteSection(resourceBundle.getString("section.address"));
        HBox.setHgrow(addressSection, Priority.ALWAYS);
        TextField kodField = new TextField();
        kodField.textProperty().bindBidirectional(model.adresKodKrajuProperty());
        // Same prompt key as the correspondence country code field.
        kodField.setPromptText(resourceBundle.getString("prompt.podmiot.countryCode"));
        TextField glnField = new TextField();
        glnField.textProperty().bindBidirectional(model.adresGlnProperty());
        TextField l1Field = new TextField();
        l1Field.textProperty().bindBidirectional(model.adresL1Property());
        TextField l2Field = new TextField();
        l2Field.textProperty().bindBidirectional(model.adresL2Property());
        addressSection.getChildren().addAll(
                createRow(createFieldBox(resourceBundle.getString("label.countryCode"), kodField),
                        createFieldBox(resourceBundle.getString("label.gln"), glnField)),
                createFieldBox(resourceBundle.getString("label.streetAndNumber"), l1Field),
                createFieldBox(resourceBundle.getString("label.postalCodeAndCity"), l2Field)
        );

        VBox korespSection = createWhiteSection(resourceBundle.getString("section.correspondenceAddress"));
        HBox.setHgrow(korespSection, Priority.ALWAYS);
        TextField kodKorespField = new TextField();
        kodKorespField.textProperty().bindBidirectional(model.adresKorespKodKrajuProperty());
        kodKorespField.setPromptText(resourceBundle.getString("prompt.podmiot.countryCode"));
        TextField glnKorespField = new TextField();
        glnKorespField.textProperty().bindBidirectional(model.adresKorespGlnProperty());
        TextField l1KorespField = new TextField();
        l1KorespField.textProperty().bindBidirectional(model.adresKorespL1Property());
        TextField l2KorespField = new TextField();
        l2KorespField.textProperty().bindBidirectional(model.adresKorespL2Property());
        korespSection.getChildren().addAll(
                createRow(createFieldBox(resourceBundle.getString("label.countryCode"), kodKorespField),
                        createFieldBox(resourceBundle.getString("label.gln"), glnKorespField)),
                createFieldBox(resourceBundle.getString("label.streetAndNumber"), l1KorespField),
                createFieldBox(resourceBundle.getString("label.postalCodeAndCity"), l2KorespField)
        );

        addressesContainer.getChildren().addAll(addressSection, korespSection);
        layout.getChildren().add(addressesContainer);

        // Inherited helper; its BorderPane is what callers place in the window.
        return wrapInScrollPane(layout);
    }

    /**
     * Treats null, empty and whitespace-only as blank, which the identifier rule relies on for
     * optional fields.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Acts only when focus is lost (newFocused false) and leaves the text untouched if it is
     * already normalized.
     */
    private static void normalizeNipOnFocusLost(final TextField field) {
        field.focusedProperty().addListener((obs, oldFocused, newFocused) -> {
            if (Boolean.FALSE.equals(newFocused)) {
                final String normalized = TaxIdValidator.normalize(field.getText());
                if (!normalized.equals(field.getText())) {
                    field.setText(normalized);
                }
            }
        });
    }

    // ==========================================
    // HELPERY GEOMETRYCZNE
    // ==========================================

    private VBox createFieldBox(String labelText, Node field) {
        // Puts a muted caption above the field and lets the box grow in an HBox, so boxes in one
        // row share the width.
        VBox box = new VBox(5);
        Label label = new Label(labelText);
        label.getStyleClass().addAll("text-small", "text-muted");

        // Raising the max width lets the field stretch to the box width instead of keeping its
        // preferred width.
        if (field instanceof Control) {
            ((Control) field).setMaxWidth(Double.MAX_VALUE);
        }
        if (field instanceof Region) {
            ((Region) field).setMaxWidth(Double.MAX_VALUE);
        }

        box.getChildren().addAll(label, field);
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    private HBox createRow(Node... nodes) {
        // Uses the same 20 px spacing as the page layout and the addresses container.
        HBox row = new HBox(20);
        row.getChildren().addAll(nodes);
        return row;
    }

    @Override
    protected VBox createWhiteSection(String title) {
        VBox section = new VBox(15);
        section.setPadding(new Insets(20));
        section.setStyle(
                "    -fx-background-color: -color-bg-default;\n" +
                        "    -fx-background-radius: 8;\n" +
                        "    -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.1), 10, 0, 0, 2);\n" +
                        "    -fx-border-color: -color-border-subtle;\n" +
                        "    -fx-border-radius: 8;\n" +
                        "    -fx-border-width: 1;\n"
        );

        Label header = new Label(title);
        header.getStyleClass().add("title-4");
        section.getChildren().add(header);
        return section;
    }
}
