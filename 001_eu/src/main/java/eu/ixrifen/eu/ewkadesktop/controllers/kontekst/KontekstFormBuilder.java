/*
 * Builds a JavaFX form for a Kontekst model and keeps most of its fields tied to the model by
 * bidirectional bindings, so edits land in the model immediately. buildFormView first stores the
 * model in the inherited model field. The helper methods it then calls read and write that model
 * and register checks on the inherited validator, so the model must be set before any of them run.
 * The form is assembled from identity, address, bank account, register and technical sections and
 * returned wrapped in a validation summary. The GUS and test buttons only call the injected
 * callbacks. A chosen logo file is decoded, shrunk to at most 600 px on its longer side,
 * re-encoded as PNG and stored in the model as bytes.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.kontekst;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormBuilder;
import eu.ixrifen.eu.ewkadesktop.controls.LastLocationManager;
import eu.ixrifen.eu.ewkadesktop.persistance.model.KontaBankowe;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.SchematNumeracji;
import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import javax.imageio.ImageIO;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignK;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;

/**
 * Builder formularza dla modelu Kontekst (Profil firmy).
 * <p>
 * Zawiera pola danych firmy, adresu oraz konfiguracji technicznej.
 */
public class KontekstFormBuilder extends AbstractFormBuilder<Kontekst> {

    /**
     * Receives the NIP field's current text when the GUS button is clicked; when null, the button
     * does nothing.
     */
    private final Consumer<String> gusAction;
    /**
     * Run with no arguments by the token test button and ignored when null; the bound model
     * already holds the token the user typed.
     */
    private final Runnable testTokenAction;
    /**
     * Run with no arguments by the certificate test button and ignored when null; the model
     * already holds the current key paths and password through the bindings.
     */
    private final Runnable testCertAction;
    /**
     * Supplies the scheme combo items, the name lookup in its converter and the search for the
     * initially selected scheme.
     */
    private final List<SchematNumeracji> schematyNumeracji;
    /**
     * Written into the model only when the model has no numbering scheme id yet.
     */
    private final Integer preferredSchemeId;
    /**
     * Payment methods whose string keys are matched against the model's integer default payment
     * method.
     */
    private final List<WartoscSlownikowa> formyPlatnosci;
    /**
     * Source of every label, prompt and message; ResourceBundle.getString throws
     * MissingResourceException for an absent key, so one missing key stops the form from being
     * built.
     */
    private final ResourceBundle resourceBundle;

    /**
     * Tworzy nowy builder formularza Kontekst/Podmiot.
     *
     * @param gusAction              akcja wywoływana przy kliknięciu przycisku pobierania z GUS
     *                               (przyjmuje NIP)
     * @param testTokenAction        akcja wywoływana przy kliknięciu "Test Token"
     * @param testCertAction         akcja wywoływana przy kliknięciu "Test Cert"
     * @param schematyNumeracji      lista schematów numeracji do wyboru w ComboBox
     * @param preferredSchemeId      preferowany ID schematu numeracji domyślnie zaznaczanego
     * @param formyPlatnosci         lista dostępnych form płatności
     * @param resourceBundle         bundle tłumaczeń - musi zawierać wszystkie klucze używane przez
     *                               ten formularz
     */
    public KontekstFormBuilder(
            Consumer<String> gusAction,
            Runnable testTokenAction,
            Runnable testCertAction,
            List<SchematNumeracji> schematyNumeracji,
            Integer preferredSchemeId,
            List<WartoscSlownikowa> formyPlatnosci,
            ResourceBundle resourceBundle) {
        // Only stores references; nothing is created or bound until buildFormView is called, and
        // each call uses these same lists and callbacks.
        this.gusAction = gusAction;
        this.testTokenAction = testTokenAction;
        this.testCertAction = testCertAction;
        this.schematyNumeracji = schematyNumeracji;
        this.preferredSchemeId = preferredSchemeId;
        this.formyPlatnosci = formyPlatnosci;
        this.resourceBundle = resourceBundle;
    }

    /**
     * Tworzy widok formularza dla podanego modelu {@link Kontekst}.
     * Wymagane pola: NIP, Nazwa, Schemat numeracji faktur.
     *
     * @param kontekst model danych firmy do wyświetlenia
     * @return BorderPane z gotowym formularzem
     */
    @Override
    public BorderPane buildFormView(Kontekst kontekst) {
        // Must come first, because the bindings below and the combo, logo and validation helpers
        // all read or write model; a later call to this method switches every helper to the new
        // instance.
        model = kontekst;

        // Main container with padding
        VBox layout = new VBox(20);
        layout.setPadding(new Insets(20));
        layout.setFillWidth(true);
        layout.setStyle("-fx-background-color: -color-bg-default;");

        // --- Section: Podmiot & Kontakt ---
        VBox idSection = createWhiteSection(resourceBundle.getString("section.podmiotAndContact"));

        // Row 1: NIP, Prefiks NIP, Nr EORI, Status
        TextField nipField = new TextField();
        // setupRequiredValidation comes from the base class and registers the NIP check under the
        // key "nip", with its message taken from the bundle.
        nipField.textProperty().bindBidirectional(model.nipProperty());
        setupRequiredValidation(nipField, "nip", resourceBundle.getString("validation.nip.required"));

        // GUS Fetch Button
        Button btnGus = new Button("", new FontIcon(MaterialDesignC.CLOUD_DOWNLOAD));
        btnGus.getStyleClass().addAll("button-icon", "flat");
        btnGus.setTooltip(new Tooltip(resourceBundle.getString("tooltip.gus.download")));
        // The field's text is passed as it stands when clicked, so the callback may get an empty
        // string; because of the binding it is the same text the model holds.
        btnGus.setOnAction(e -> {
            if (gusAction != null) {
                gusAction.accept(nipField.getText());
            }
        });

        HBox nipBox = new HBox(5);
        nipBox.setAlignment(Pos.CENTER_LEFT);
        // Only the text field grows, so the download button keeps its icon size at the right edge.
        HBox.setHgrow(nipField, Priority.ALWAYS);
        nipBox.getChildren().addAll(nipField, btnGus);

        TextField prefiksField = new TextField();
        prefiksField.textProperty().bindBidirectional(model.prefiksPodatnikaProperty());

        TextField eoriField = new TextField();
        eoriField.textProperty().bindBidirectional(model.nrEoriProperty());

        // The inherited helper binds the integer status property to a text field and registers it
        // under the key "status".
        TextField statusField = createIntegerField(model.statusInfoPodatnikaProperty(), "status");

        HBox row1 = createRow(
                createFieldBox(resourceBundle.getString("label.nip"), nipBox),
                createFieldBox(resourceBundle.getString("label.prefix"), prefiksField),
                createFieldBox(resourceBundle.getString("label.eoriNr"), eoriField),
                createFieldBox(resourceBundle.getString("label.status"), statusField)
        );

        // Row 2: Nazwa, Email, Telefon
        TextField nazwaField = new TextField();
        nazwaField.textProperty().bindBidirectional(model.nazwaProperty());
        // Registers the name as required under the key "nazwa", in the same way as the NIP field.
        setupRequiredValidation(nazwaField, "nazwa", resourceBundle.getString("validation.name.required"));

        TextField emailField = new TextField();
        emailField.textProperty().bindBidirectional(model.emailProperty());

        TextField telefonField = new TextField();
        telefonField.textProperty().bindBidirectional(model.telefonProperty());

        // Creating this combo has side effects: it may copy the preferred scheme id into the model
        // and it registers the required-scheme check.
        ComboBox<SchematNumeracji> schematCombo = createSchematNumeracjiField();
        // Unlike the scheme combo, this one registers no check, and an empty selection sets the
        // model value to null.
        ComboBox<WartoscSlownikowa> formaPlatnosciCombo = createDomyslnaFormaPlatnosciField();

        VBox nazwaBox = createFieldBox(resourceBundle.getString("label.fullName"), nazwaField);
        HBox.setHgrow(nazwaBox, Priority.ALWAYS);

        HBox row2 = createRow(
                nazwaBox,
                createFieldBox(resourceBundle.getString("label.email"), emailField),
                createFieldBox(resourceBundle.getString("label.phone"), telefonField)
        );

        HBox row3 = createRow(
                createFieldBox(resourceBundle.getString("label.invoiceNumberingScheme"), schematCombo),
                createFieldBox(resourceBundle.getString("label.defaultPaymentMethod"), formaPlatnosciCombo)
        );

        TextArea invoiceFooterArea = new TextArea();
        // The footer text is bound straight to the model; wrapping and four visible rows only
        // affect how it is shown.
        invoiceFooterArea.textProperty().bindBidirectional(model.stopkaFakturyProperty());
        invoiceFooterArea.setWrapText(true);
        invoiceFooterArea.setPrefRowCount(4);
        invoiceFooterArea.setPromptText(resourceBundle.getString("prompt.invoiceFooterFa3"));
        // The logo control reads the model's current bytes once while it is built and again after
        // every change made through its own buttons.
        Node logoField = createLogoUploadField();

        // Add items to section
        idSection.getChildren().addAll(
                row1,
                row2,
                row3,
                createFieldBox(resourceBundle.getString("label.invoiceFooterFa3"), invoiceFooterArea),
                createFieldBox(resourceBundle.getString("label.companyLogo"), logoField)
        );

        layout.getChildren().add(idSection);

        // --- Section: Adresy ---
        HBox addressesContainer = new HBox(20);

        // Firma
        VBox addressSection = createWhiteSection(resourceBundle.getString("section.address"));
        HBox.setHgrow(addressSection, Priority.ALWAYS);
        // The company and correspondence addresses go through the same helper with different
        // property sets, so both columns get identical layouts and bindings.
        buildAddressFields(addressSection,
                model.adresKodKrajuProperty(),
                model.adresGlnProperty(),
                model.adresL1Property(),
                model.adresL2Property());

        // Korespondencja
        VBox korespSection = createWhiteSection(resourceBundle.getString("section.correspondenceAddress"));
        HBox.setHgrow(korespSection, Priority.ALWAYS);
        buildAddressFields(korespSection,
                model.adresKorespKodKrajuProperty(),
                model.adresKorespGlnProperty(),
                model.adresKorespL1Property(),
                model.adresKorespL2Property());

        addressesContainer.getChildren().addAll(addressSection, korespSection);
        layout.getChildren().add(addressesContainer);

        // --- Konta bankowe ---
        KontaBankoweTable kontaTable = new KontaBankoweTable();
        // The table is built on the model's bank account list; the check below reads that same
        // list each time it runs.
        VBox kontaBox = kontaTable.buildTable(model.getKontaBankowe());
        VBox kontaSection = createWhiteSection(resourceBundle.getString("section.bankAccounts"));
        kontaSection.getChildren().add(kontaBox);
        layout.getChildren().add(kontaSection);

        // Walidacja kont bankowych: każde konto wymaga aliasu i numeru.
        validator.createCheck()
                .dependsOn("kontaBankowe", model.kontaBankoweProperty())
                .withMethod(c -> {
                    // The list is read at run time rather than captured, so accounts added or
                    // removed in the table are checked. A null list gives no errors. Numbering is
                    // 1-based: if the second account has alias "  " and an empty number, isBlank
                    // flags both and two errors start with "Konto 2: ". The "Konto" prefix is a
                    // fixed literal, and only the rest of each message comes from the bundle.
                    List<KontaBankowe> konta = model.getKontaBankowe();
                    if (konta == null) {
                        return;
                    }
                    for (int i = 0; i < konta.size(); i++) {
                        KontaBankowe konto = konta.get(i);
                        if (isBlank(konto.getAlias())) {
                            c.error("Konto " + (i + 1) + ": " + resourceBundle.getString("validation.bankAccount.aliasRequired"));
                        }
                        if (isBlank(konto.getNumerKonta())) {
                            c.error("Konto " + (i + 1) + ": " + resourceBundle.getString("validation.bankAccount.numberRequired"));
                        }
                    }
                })
                .immediate();

        // --- Sekcja: Stopka faktury - rejestry (FA3) ---
        VBox rejestrySection = createWhiteSection(resourceBundle.getString("section.invoiceFooterRegistersFa3"));

        TextField pelnaNazwaField = new TextField();
        // The full register name has no filter; the three register numbers below are limited to
        // digits.
        pelnaNazwaField.textProperty().bindBidirectional(model.rejestrPelnaNazwaProperty());

        TextField krsField = new TextField();
        krsField.textProperty().bindBidirectional(model.rejestrKrsProperty());
        // The filter is installed after the binding, so the cleaned initial value it writes into
        // the property also reaches the field.
        setupDigitsOnlyField(krsField, model.rejestrKrsProperty());

        TextField regonField = new TextField();
        regonField.textProperty().bindBidirectional(model.rejestrRegonProperty());
        setupDigitsOnlyField(regonField, model.rejestrRegonProperty());

        TextField bdoField = new TextField();
        bdoField.textProperty().bindBidirectional(model.rejestrBdoProperty());
        setupDigitsOnlyField(bdoField, model.rejestrBdoProperty());

        rejestrySection.getChildren().addAll(
                createFieldBox(resourceBundle.getString("label.fullName"), pelnaNazwaField),
                createRow(
                        createFieldBox(resourceBundle.getString("label.krs"), krsField),
                        createFieldBox(resourceBundle.getString("label.regon"), regonField),
                        createFieldBox(resourceBundle.getString("label.bdo"), bdoField)
                )
        );

        layout.getChildren().add(rejestrySection);

        // --- Section: Konfiguracja techniczna ---
        VBox techSection = createWhiteSection(resourceBundle.getString("section.technicalConfig"));

        // File Pickers
        FileChooser.ExtensionFilter keyFilter = new FileChooser.ExtensionFilter(
                "Klucze (*.pem, *.key)", "*.pem", "*.key", "*.*");

        // The key filter also offers "*.*", so any file can be picked; the file-exists check below
        // is what flags a bad path.
        Node privKey = createFileSelectionField(
                model.sciezkaKluczaPrywatnegoProperty(),
                resourceBundle.getString("fileChooser.selectPrivateKey"),
                keyFilter);
        // Private and public key paths use the same "file does not exist" message but separate
        // keys, so each field is decorated on its own.
        setupFileExistsValidation(privKey, model.sciezkaKluczaPrywatnegoProperty(), "privKey",
                resourceBundle.getString("validation.fileExists.not"));

        Node pubKey = createFileSelectionField(
                model.sciezkaKluczaPublicznegoProperty(),
                resourceBundle.getString("fileChooser.selectPublicKey"),
                keyFilter);
        setupFileExistsValidation(pubKey, model.sciezkaKluczaPublicznegoProperty(), "pubKey",
                resourceBundle.getString("validation.fileExists.not"));

        HBox keysRow = createRow(
                createFieldBox(resourceBundle.getString("label.privateKeyPath"), privKey),
                createFieldBox(resourceBundle.getString("label.publicKeyPath"), pubKey)
        );

        // Creds
        PasswordField hasloField = new PasswordField();
        // The password is bound to the model like the other fields; PasswordField only hides it on
        // screen.
        hasloField.textProperty().bindBidirectional(model.hasloKluczaPrywatnegoProperty());

        Button btnTestCert = new Button(resourceBundle.getString("button.testCert"), new FontIcon(MaterialDesignK.KEY));
        btnTestCert.setOnAction(e -> {
            if (testCertAction != null) testCertAction.run();
        });

        HBox passBox = new HBox(5);
        passBox.setAlignment(Pos.CENTER_LEFT);
        // As with the NIP and token rows, only the input grows and the test button keeps its
        // natural width.
        HBox.setHgrow(hasloField, Priority.ALWAYS);
        passBox.getChildren().addAll(hasloField, btnTestCert);

        TextField tokenField = new TextField();
        tokenField.textProperty().bindBidirectional(model.tokenProperty());

        Button btnTestToken = new Button(resourceBundle.getString("button.testToken"), new FontIcon(MaterialDesignT.TICKET_ACCOUNT));
        btnTestToken.setOnAction(e -> {
            if (testTokenAction != null) testTokenAction.run();
        });

        HBox tokenBox = new HBox(5);
        tokenBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(tokenField, Priority.ALWAYS);
        tokenBox.getChildren().addAll(tokenField, btnTestToken);

        HBox credsRow = createRow(
                createFieldBox(resourceBundle.getString("label.keyPassword"), passBox),
                createFieldBox(resourceBundle.getString("label.authToken"), tokenBox)
        );

        techSection.getChildren().addAll(keysRow, credsRow);
        layout.getChildren().add(techSection);

        // The inherited wrapper puts the whole layout into the BorderPane that is returned,
        // together with the validation summary.
        return wrapWithValidationSummary(layout);
    }

    /**
     * Buduje pola formularza dla pojedynczego adresu.
     *
     * @param container kontener, do którego dodawane są pola
     * @param kod       property kodu kraju
     * @param gln       property kodu GLN
     * @param l1        property adresu linia 1
     * @param l2        property adresu linia 2
     */
    private void buildAddressFields(VBox container,
                                    StringProperty kod,
                                    StringProperty gln,
                                    StringProperty l1,
                                    StringProperty l2) {

        // Country code and GLN share one row, while both address lines take the full section
        // width.
        TextField tfKod = new TextField();
        tfKod.textProperty().bindBidirectional(kod);

        TextField tfGln = new TextField();
        tfGln.textProperty().bindBidirectional(gln);

        TextField tfL1 = new TextField();
        tfL1.textProperty().bindBidirectional(l1);

        TextField tfL2 = new TextField();
        tfL2.textProperty().bindBidirectional(l2);

        container.getChildren().addAll(
                createRow(
                        createFieldBox(resourceBundle.getString("label.countryCode"), tfKod),
                        createFieldBox(resourceBundle.getString("label.gln"), tfGln)
                ),
                createFieldBox(resourceBundle.getString("label.streetAndNumber"), tfL1),
                createFieldBox(resourceBundle.getString("label.postalCodeAndCity"), tfL2)
        );
    }

    /**
     * Treats null and whitespace-only text alike: "  " is blank, while " a " is not.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Tworzy stylizowany kontener typu "VBox" z etykietą nad polem formularza.
     *
     * @param labelText tekst etykiety
     * @param field     pole formularza do osadzenia
     * @return VBox z etykietą i polem formularza
     */
    private VBox createFieldBox(String labelText, Node field) {
        // The label sits above the field and uses the small muted text style.
        VBox box = new VBox(5);
        Label label = new Label(labelText);
        label.getStyleClass().addAll("text-small", "text-muted");

        // Any Region, Control included, gets an unlimited maximum width so it fills the box; a
        // node of another kind keeps its own size.
        if (field instanceof Control) {
            ((Control) field).setMaxWidth(Double.MAX_VALUE);
        }
        if (field instanceof Region) {
            ((Region) field).setMaxWidth(Double.MAX_VALUE);
        }

        box.getChildren().addAll(label, field);
        // Every box grows horizontally, so fields in one row share the row width.
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    /**
     * Tworzy poziomy kontener typu HBox dla rzędu formularza.
     *
     * @param nodes elementy do dodania do rzędu
     * @return HBox z elementami w rzędzie
     */
    private HBox createRow(Node... nodes) {
        // Row spacing is 20 px; how wide each child gets comes from the Hgrow set in
        // createFieldBox.
        HBox row = new HBox(20);
        row.getChildren().addAll(nodes);
        return row;
    }

    /**
     * Konfiguruje pole tekstowe, aby akceptowało jedynie cyfry i automatycznie usuwało pozostałe znaki.
     *
     * @param field    pole tekstowe do skonfigurowania
     * @param property property do powiązania
     */
    private void setupDigitsOnlyField(TextField field, StringProperty property) {
        // Cleans the stored value once before the user types, and writes it back even when nothing
        // changes. As a result, a null value becomes "" as soon as the form opens.
        property.set(digitsOnly(property.get()));
        // Listener that replaces any non-digit input. Pasting "0000-12 345" makes the field hold
        // "000012345", and the binding passes that to the model. The setText call fires the
        // listener again, but the second value is already clean, so the equality check ends the
        // recursion.
        field.textProperty().addListener((obs, oldValue, newValue) -> {
            String sanitized = digitsOnly(newValue);
            if (!sanitized.equals(newValue)) {
                field.setText(sanitized);
            }
        });
    }

    /**
     * Usuwa wszystkie znaki niebędące cyframi z podanego tekstu.
     *
     * @param value tekst do przetworzenia
     * @return tekst zawierający tylko cyfry
     */
    private String digitsOnly(String value) {
        // \D matches every non-digit character; null and "" both give "", so callers never get
        // null back.
        return value == null || value.isEmpty() ? "" : value.replaceAll("\\D", "");
    }

    /**
     * Tworzy biały panel sekcji z tytułem do organizacji formularza.
     *
     * @param title tytuł sekcji
     * @return VBox panelu sekcji
     */
    @Override
    protected VBox createWhiteSection(String title) {
        // The title label is always the first child, and callers append their content after it.
        VBox section = new VBox(15);
        section.setPadding(new Insets(20));
        section.setStyle("""
                    -fx-background-color: -color-bg-default;
                    -fx-background-radius: 8;
                    -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.1), 10, 0, 0, 2);
                    -fx-border-color: -color-border-subtle;
                    -fx-border-radius: 8;
                    -fx-border-width: 1;
                """);

        Label header = new Label(title);
        header.getStyleClass().add("title-4");

        section.getChildren().add(header);
        return section;
    }

    /**
     * Tworzy pole wyboru schematu numeracji dokumentów.
     *
     * @return ComboBox ze schematami numeracji
     */
    private ComboBox<SchematNumeracji> createSchematNumeracjiField() {
        ComboBox<SchematNumeracji> comboBox = new ComboBox<>();
        // The items are copied into the combo's own list; the converter below still searches the
        // field.
        comboBox.getItems().setAll(schematyNumeracji);
        comboBox.setMaxWidth(Double.MAX_VALUE);

        StringConverter<SchematNumeracji> converter = new StringConverter<SchematNumeracji>() {
            @Override
            public String toString(SchematNumeracji object) {
                return object == null ? "" : object.getNazwa();
            }

            @Override
            public SchematNumeracji fromString(String string) {
                // Matches by exact name, so with duplicate names the first scheme in the list
                // wins, and an unknown name gives null.
                return schematyNumeracji.stream()
                        .filter(item -> item.getNazwa().equals(string))
                        .findFirst()
                        .orElse(null);
            }
        };
        comboBox.setConverter(converter);

        comboBox.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(SchematNumeracji item, boolean empty) {
                super.updateItem(item, empty);
                // In the drop-down list a scheme named A with pattern B shows as "A [B]", while
                // the button cell below shows only "A".
                setText(empty || item == null ? null : item.getNazwa() + " [" + item.getWzor() + "]");
            }
        });
        comboBox.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(SchematNumeracji item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getNazwa());
            }
        });

        // Opening the form changes the model when it has no scheme yet and a preferred id is
        // given, even if the user saves without touching the combo.
        if (model.getIdSchematNumeracji() == null && preferredSchemeId != null) {
            model.setIdSchematNumeracji(preferredSchemeId);
        }

        // Selects the scheme whose id equals the model's id; items with a null id are skipped.
        // When nothing matches, the combo stays empty and the required check reports an error.
        schematyNumeracji.stream()
                .filter(item -> item.getId() != null && item.getId().equals(model.getIdSchematNumeracji()))
                .findFirst()
                .ifPresent(comboBox::setValue);

        // Added after the initial selection, so that selection does not go through it; from here
        // on, clearing the combo writes a null id.
        comboBox.valueProperty().addListener((obs, oldVal, newVal) ->
                model.setIdSchematNumeracji(newVal != null ? newVal.getId() : null));

        // Walidacja: schemat numeracji faktur jest wymagany.
        validator.createCheck()
                .dependsOn("invoiceNumberingScheme", comboBox.valueProperty())
                .withMethod(c -> {
                    // The value is read through the dependency key, which tracks the combo's value
                    // property, and the error decorates the combo.
                    if (c.get("invoiceNumberingScheme") == null) {
                        c.error(resourceBundle.getString("validation.invoiceNumberingScheme.required"));
                    }
                })
                .decorates(comboBox)
                .immediate();

        return comboBox;
    }

    /**
     * Tworzy pole wyboru domyślnej formy płatności.
     *
     * @return ComboBox z formami płatności
     */
    private ComboBox<WartoscSlownikowa> createDomyslnaFormaPlatnosciField() {
        ComboBox<WartoscSlownikowa> comboBox = new ComboBox<>();
        comboBox.getItems().setAll(formyPlatnosci);
        comboBox.setMaxWidth(Double.MAX_VALUE);
        // The prompt appears whenever nothing is selected, which is also the state for a null
        // model value.
        comboBox.setPromptText(resourceBundle.getString("prompt.noDefaultPaymentMethod"));

        StringConverter<WartoscSlownikowa> converter = new StringConverter<WartoscSlownikowa>() {
            @Override
            public String toString(WartoscSlownikowa object) {
                return object == null ? "" : object.getWartosc();
            }

            @Override
            public WartoscSlownikowa fromString(String string) {
                return formyPlatnosci.stream()
                        .filter(item -> item.getWartosc().equals(string))
                        .findFirst()
                        .orElse(null);
            }
        };
        comboBox.setConverter(converter);

        // The model holds an Integer while items have string keys, so the match compares text:
        // model value 3 selects the item with key "3", but not one with key "03".
        Integer current = model.getDomyslnaFormaPlatnosci();
        if (current != null) {
            formyPlatnosci.stream()
                    .filter(item -> String.valueOf(current).equals(item.getKlucz()))
                    .findFirst()
                    .ifPresent(comboBox::setValue);
        }

        comboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null) {
                model.setDomyslnaFormaPlatnosci(null);
                return;
            }
            try {
                // Turns the selected key back into an Integer; a key that is not a number stores
                // null, exactly as clearing the selection does.
                model.setDomyslnaFormaPlatnosci(Integer.parseInt(newVal.getKlucz()));
            } catch (NumberFormatException e) {
                model.setDomyslnaFormaPlatnosci(null);
            }
        });

        return comboBox;
    }

    // ----- Logo upload & PNG normalization -----

    /** Maksymalny wymiar (px) dłuższego boku loga — większe obrazy są proporcjonalnie skalowane w dół. */
    private static final int MAX_LOGO_DIMENSION = 600;

    /**
     * Buduje kontrolkę wyboru logo firmy.
     * <p>
     * Wybrany plik graficzny (dowolny obsługiwany przez {@link ImageIO})
     * jest dekodowany, w razie potrzeby zmniejszany, zapisywany jako PNG,
     * a następnie przekazywany do {@link Kontekst#setLogo(byte[])}.
     *
     * @return kontener z podglądem loga i przyciskiem wyboru pliku
     */
    private Node createLogoUploadField() {
        // The preview is 60 px high and keeps the image's proportions.
        ImageView preview = new ImageView();
        preview.setFitHeight(60);
        preview.setPreserveRatio(true);

        Label status = new Label();
        status.getStyleClass().addAll("text-small", "text-muted");

        // Rebuilds the preview and status text from the model's current bytes, treating an empty
        // array the same as no logo.
        Runnable refresh = () -> {
            byte[] bytes = model.getLogo();
            if (bytes != null && bytes.length > 0) {
                preview.setImage(new Image(new ByteArrayInputStream(bytes)));
                status.setText(resourceBundle.getString("label.logoLoaded"));
            } else {
                preview.setImage(null);
                status.setText(resourceBundle.getString("label.logoEmpty"));
            }
        };

        Button chooseBtn = new Button(resourceBundle.getString("button.chooseLogo"));
        chooseBtn.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            fc.setTitle(resourceBundle.getString("button.chooseLogo"));
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    resourceBundle.getString("fileChooser.imageFilter"),
                    "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"));

            LastLocationManager.configureFileChooser(fc);

            // A cancelled dialog returns null and leaves the model and preview unchanged.
            File file = fc.showOpenDialog(chooseBtn.getScene().getWindow());
            if (file != null) {
                try {
                    // The model and the last location are updated only after the file decodes and
                    // encodes correctly.
                    byte[] png = loadLogoAsPng(file);
                    model.setLogo(png);
                    LastLocationManager.saveLastLocation(file);
                } catch (IOException ex) {
                    // A failed load keeps any previous logo, which the preview still shows. The
                    // early return skips refresh so the error text is not replaced.
                    status.setText(resourceBundle.getString("label.logoError"));
                    return;
                }
                // Reached only after a successful load, so the preview then shows the newly stored
                // PNG.
                refresh.run();
            }
        });

        Button clearBtn = new Button(resourceBundle.getString("button.clearLogo"));
        clearBtn.getStyleClass().add("flat");
        clearBtn.setOnAction(e -> {
            // Clearing stores null and refreshes, which shows the empty-logo status.
            model.setLogo(null);
            refresh.run();
        });

        // Initial refresh, so the preview shows a logo already held by the model when the form
        // opens.
        refresh.run();

        HBox controls = new HBox(8, chooseBtn, clearBtn, status);
        controls.setAlignment(Pos.CENTER_LEFT);
        return new VBox(6, preview, controls);
    }

    /**
     * Wczytuje plik graficzny i koduje go do PNG.
     * <p>
     * Jeśli obraz przekracza {@link #MAX_LOGO_DIMENSION} na dłuższym boku, jest skalowany w dół,
     * ale nie powiększany. Skalowanie zachowuje kanał alpha (TYPE_INT_ARGB).
     *
     * @throws IOException jeśli pliku nie da się odczytać jako obrazu lub zapis do PNG się nie powiódł
     */
    private static byte[] loadLogoAsPng(File file) throws IOException {
        // ImageIO.read returns null when no installed reader accepts the file; turning that into
        // an IOException lets the caller show its error text.
        BufferedImage img = ImageIO.read(file);
        if (img == null) {
            throw new IOException("Nieobsługiwany format obrazu: " + file.getName());
        }

        // Zbyt duże obrazy są zmniejszane; mniejsze pozostają bez zmian.
        img = downscaleIfNeeded(img);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Whatever the source format was, for example JPEG or BMP, the model always gets PNG
        // bytes.
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Skaluje obraz do {@link #MAX_LOGO_DIMENSION} na dłuższym boku (jeśli potrzeba),
     * zachowując proporcje i kanał alpha. Mniejsze obrazy nie są powiększane.
     */
    private static BufferedImage downscaleIfNeeded(BufferedImage src) {
        // Only the longer side is compared. A 500x300 image is returned unchanged, while 1200x300
        // gives scale 0.5 and becomes 600x150.
        int max = Math.max(src.getWidth(), src.getHeight());
        if (max <= MAX_LOGO_DIMENSION) {
            return src;
        }
        double scale = (double) MAX_LOGO_DIMENSION / max;
        // The lower bound of 1 keeps extreme ratios drawable: 4000x1 gives scale 0.15, and a
        // height of round(0.15) = 0 is raised to 1.
        int nw = Math.max(1, (int) Math.round(src.getWidth() * scale));
        int nh = Math.max(1, (int) Math.round(src.getHeight() * scale));
        // ARGB keeps transparency from the source, and bilinear interpolation smooths the reduced
        // image.
        BufferedImage dst = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, nw, nh, null);
        // Frees the graphics context once drawing is finished; dst already holds the pixels.
        g.dispose();
        return dst;
    }
}
