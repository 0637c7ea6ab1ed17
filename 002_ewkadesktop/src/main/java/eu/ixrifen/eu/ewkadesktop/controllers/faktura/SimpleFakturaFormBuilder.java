/*
 * Builds the JavaFX editing form for one FakturaDb invoice and keeps each control in step with the
 * model, either through bidirectional bindings or through paired listeners. buildFormView stores
 * the model and raises a build flag. budujWidok then registers validation, applies defaults and
 * seller data, creates the item and detail sub-views, recalculates totals and assembles titled
 * panes in a fixed order. refreshLists runs last to load contractors and products. Several flags
 * (zaznaczenieProgramowe, trwaBudowaFormularza and small local boolean arrays) stop listeners from
 * overwriting model data while the code itself is setting values. The settlement methods derive
 * the paid, partial, due and overpaid amounts from the gross total and the recorded payment.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import atlantafx.base.controls.ToggleSwitch;

import eu.ixrifen.eu.ewkadesktop.controllers.FilterableComboBox;
import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormBuilder;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.BuyerPodmiotMapper;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaCalculator;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaConverters;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaDetailsView;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaItemsView;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaTaxObligationView;
import eu.ixrifen.eu.ewkadesktop.controls.PoleDaty;
import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.OkresSprzedazy;
import eu.ixrifen.eu.ewkadesktop.helpers.PolaKwot;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TKodyKrajowUE;
import eu.ixrifen.eu.ewkadesktop.model.fa3.etd.TKodKraju;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRejestr;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZaplataCzesciowa;
import eu.ixrifen.eu.ewkadesktop.persistance.model.KontaBankowe;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

/**
 * Builder widoku formularza faktury (Model -> Widok).
 * Odpowiedzialność: Generowanie node-y interfejsu, wiązanie pól ze stroną modelu.
 */
@Slf4j
public class SimpleFakturaFormBuilder extends AbstractFormBuilder<FakturaDb> {

    /**
     * Payment-form key treated as a bank transfer. The bank-account grid is visible only for this
     * key, and only this key applies the default saved account. Choosing any other key in the
     * payment combo clears the invoice's account data.
     */
    private static final int TRANSFER_PAYMENT_FORM = 6;
    // --- Services & Dependencies ---
    protected final PodmiotService podmiotService;
    protected final ProduktService produktService;
    protected final SlownikService slownikService;
    /**
     * Callbacks for number generation, GUS lookup and the sub-views; the buttons in this class
     * check it for null before calling it.
     */
    protected final FakturaActions actions;
    /**
     * One calculator instance is shared with the items view, so totals recalculated there land in
     * the same model properties that the summary and settlement sections read.
     */
    protected final FakturaCalculator calculator;

    // --- Context ---
    protected final ObjectProperty<Kontekst> kontekstProperty;
    /**
     * Every label, prompt and tooltip text comes from this bundle; a missing key makes getString
     * throw while the form is being built.
     */
    protected final ResourceBundle resourceBundle;

    // --- Numeracja (informacja o schemacie) ---
    protected final String numberingSchemeName;
    /**
     * Name and pattern of the numbering scheme affect only the invoice-number label, prompt and
     * tooltip; they are never used to generate a number here.
     */
    protected final String numberingSchemePattern;

    // --- Sekcje UI ---
    protected FilterableComboBox<Podmiot> kontrahentCombo;
    /**
     * True only while refreshLists selects the contractor that matches the model's buyer NIP, so
     * the contractor combo listener does not copy that contractor's data over the buyer fields
     * already loaded into the invoice.
     */
    private boolean zaznaczenieProgramowe;

    /**
     * True przez całe budowanie formularza (buildFormView).
     */
    private boolean trwaBudowaFormularza;

    // --- Pod-widoki ---
    protected FakturaItemsView itemsView;
    protected FakturaDetailsView detailsView;
    /**
     * Created in setupValidation. It must exist before the header and transaction sections are
     * built, because both register field validators through it.
     */
    protected FakturaValidatorSetup setup;


    /**
     * Only stores dependencies, wraps the context in a property and creates the calculator; no
     * controls exist until buildFormView is called.
     */
    public SimpleFakturaFormBuilder(PodmiotService podmiotService,
                                    ProduktService produktService,
                                    SlownikService slownikService,
                                    Kontekst kontekst,
                                    FakturaActions actions,
                                    ResourceBundle resourceBundle,
                                    String numberingSchemeName,
                                    String numberingSchemePattern) {
        this.podmiotService = podmiotService;
        this.produktService = produktService;
        this.slownikService = slownikService;
        this.kontekstProperty = new SimpleObjectProperty<>(kontekst);
        this.actions = actions;
        this.calculator = new FakturaCalculator();
        this.resourceBundle = resourceBundle;
        this.numberingSchemeName = numberingSchemeName;
        this.numberingSchemePattern = numberingSchemePattern;
    }

    /**
     * Budowanie widoku startowego.
     */
    @Override
    public BorderPane buildFormView(FakturaDb model) {
        // The model field is set first because setupValidation and every section builder read it
        // rather than the parameter.
        this.model = model;
        // While this flag is true, zachowajZaplatyZDokumentu keeps the payment history loaded with
        // the document; the finally block lowers it even when building throws, so later user edits
        // recompute settlement normally.
        this.trwaBudowaFormularza = true;
        try {
            return budujWidok(model);
        } finally {
            this.trwaBudowaFormularza = false;
        }
    }

    /**
     * The order of steps matters. Validation is set up before sections register field validators,
     * and defaults are applied before controls bind so that they show those defaults. Totals are
     * recalculated before the settlement section reads the gross amount. refreshLists comes last
     * because kontrahentCombo only exists after buildContractorSection.
     */
    private BorderPane budujWidok(FakturaDb model) {
        setupValidation();
        setDefaults();


        // Seller data comes from the context only when the invoice has no seller NIP, so an
        // invoice that already carries seller data keeps it.
        if (model.getSprzedawcaNip() == null && kontekstProperty.get() != null) {
            fillSellerData(kontekstProperty.get());
        }

        // 1. Inicjalizacja sub-widoków (używamy pól klasowych)
        // Dzięki temu metoda refreshLists() będzie miała dostęp do tych komponentów
        itemsView = new FakturaItemsView(model, produktService, slownikService, calculator, resourceBundle);
        // Passed on after construction so the positions view can use the same callbacks as this
        // form.
        itemsView.setActions(actions);

        // Built here because its annotations view is placed into one of the panes below.
        detailsView = new FakturaDetailsView(model, podmiotService, actions, resourceBundle);

        // 2. Przeliczenia początkowe
        calculator.recalculateTotals(model);

        // 3. Budowa głównego layoutu (VBox zamiast Accordion/BorderPane)
        VBox mainLayout = new VBox(10);
        mainLayout.setPadding(new Insets(10));
        mainLayout.setFillWidth(true);

        // 4. Budowa paneli (Sekcji)
        List<TitledPane> panes = new ArrayList<>();

        // --- Sekcja 1: Nagłówek ---
        panes.add(createPane(resourceBundle.getString("section.header"), buildHeaderSection()));

        // Sekcje budowane z wyprzedzeniem; do layoutu trafiają w kolejności poniżej
        TitledPane contractorPane = createPane(resourceBundle.getString("section.contractor"), buildContractorSection());
        // Contractor, settlement and positions content is built here, before the transaction-data
        // section. Their position in the form is set only by the order of the add calls that
        // follow.
        TitledPane settlementPane = createPane(resourceBundle.getString("section.settlement"), buildSettlementSection());
        TitledPane posPane = createPane(resourceBundle.getString("section.positions"), buildPositionsSection());


        panes.add(contractorPane);
        panes.add(createPane(resourceBundle.getString("section.transactionData"), buildTransactionDataSection()));

        // The tax-obligation (JPK) pane is left out for invoice types that the helper reports as
        // proforma.
        if (!InvoiceTypeHelper.isProforma(model.getRodzajFaktury())) {
            panes.add(createPane(resourceBundle.getString("section.additionalDataJpk"), new FakturaTaxObligationView(model, resourceBundle).getView()));
        }

        // Sekcja Adnotacje i transport
        panes.add(createPane(resourceBundle.getString("section.annotationsAndTransport"), detailsView.getAnnotationsView()));


        // --- Sekcja 3: Wiersze Faktury ---
        panes.add(posPane);

        // --- Sekcja 4: Rozliczenie i Zapłata ---
        panes.add(settlementPane);

        // --- Sekcja 5: Podsumowanie ---
        TitledPane summaryPane = createPane(resourceBundle.getString("section.summary"), buildSummarySection());
        // The summary labels are bound to model properties, so this pane needs no refresh after
        // the positions change.
        panes.add(summaryPane);

        // 5. Dodanie wszystkich paneli do layoutu
        mainLayout.getChildren().addAll(panes);

        // 6. Inicjalne dane do view
        refreshLists();

        // The finished layout is wrapped by the base class together with its validation summary.
        return wrapWithValidationSummary(mainLayout);
    }

    /**
     * Relies on this.model already being set and on the base-class validator and
     * feedback-visibility property; the schema-dependent rules are registered once per build.
     */
    protected void setupValidation() {
        setup = new FakturaValidatorSetup(
                this.validator,
                this.model,
                validationFeedbackVisibleProperty()
        );

        setup.registerSchemaDependentValidation();
    }

    protected TitledPane createPane(String title, Node content) {
        // 1. Owijamy sekcję w VBox, żeby zadziałał padding (inset)
        VBox wrapper = new VBox(content);
        // Padding sits on the wrapper rather than on the section content, so every section gets
        // the same inset whatever node type it returns.
        wrapper.setPadding(new Insets(15)); // Ustala odpowiedni oddech (padding) dla pól

        // 2. Ustawiamy kolor z AtlantaFX, żeby uniknąć przezroczystości i przenikania siatki
        wrapper.setStyle("-fx-background-color: -color-bg-default;");

        // Every pane starts expanded; the user can collapse panes, but none depends on another
        // pane's state.
        TitledPane pane = new TitledPane(title, wrapper);
        pane.setExpanded(true);
        pane.setAnimated(true);
        return pane;
    }

    // --- Metody pomocnicze (Data Filling) ---
    protected void fillSellerData(Kontekst ctx) {
        // Mapowanie danych sprzedawcy z kontekstu (Kontekst) do modelu faktury.
        model.setSprzedawcaNip(ctx.getNip());
        // Seller name, addresses, GLN and contact details are overwritten from the context. Only
        // the footer and the registry entries are guarded below.
        model.setSprzedawcaNazwa(ctx.getNazwa());
        model.setSprzedawcaAdresL1(ctx.getAdresL1());
        model.setSprzedawcaAdresL2(ctx.getAdresL2());
        model.setSprzedawcaAdresKodKraju(ctx.getAdresKodKraju());
        model.setSprzedawcaAdresGln(ctx.getAdresGln());
        model.ustawKontaktSprzedawcy(ctx.getEmail(), ctx.getTelefon());
        model.setSprzedawcaKorespL1(ctx.getAdresKorespL1());
        model.setSprzedawcaKorespL2(ctx.getAdresKorespL2());
        model.setSprzedawcaKorespKodKraju(ctx.getAdresKorespKodKraju());

        // A footer already on the invoice is kept; the context footer fills it only when it is
        // null or blank.
        if (model.getStopkaFaktury() == null || model.getStopkaFaktury().isBlank()) {
            model.setStopkaFaktury(ctx.getStopkaFaktury());
        }

        // The registry entry is added only when the context has at least one non-blank registry
        // field and the invoice has no entries yet. For example, a context with only a REGON gives
        // one entry with that REGON and three null fields.
        if (hasKontekstRejestrData(ctx)
                && (model.getRejestry() == null || model.getRejestry().isEmpty())) {
            model.setRejestry(FXCollections.observableArrayList(copyRejestr(ctx)));
        }

    }

    /**
     * Builds a new FakturaRejestr from the four context registry fields, so the invoice holds its
     * own entry object rather than the context.
     */
    protected FakturaRejestr copyRejestr(Kontekst source) {
        FakturaRejestr copy = new FakturaRejestr();
        copy.setPelnaNazwa(source.getRejestrPelnaNazwa());
        copy.setKrs(source.getRejestrKrs());
        copy.setRegon(source.getRejestrRegon());
        copy.setBdo(source.getRejestrBdo());
        return copy;
    }

    /**
     * True when any one of the four registry fields has non-blank text.
     */
    protected boolean hasKontekstRejestrData(Kontekst kontekst) {
        return hasText(kontekst.getRejestrPelnaNazwa())
                || hasText(kontekst.getRejestrKrs())
                || hasText(kontekst.getRejestrRegon())
                || hasText(kontekst.getRejestrBdo());
    }

    /**
     * Null, empty and whitespace-only strings all count as having no text.
     */
    protected boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    // --- Sekcje UI ---

    protected Node buildHeaderSection() {
        // Two columns: the invoice number in column 0 and the currency in column 1, each with its
        // label in row 0 and its control in row 1.
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(10);

        // 1. Numer Faktury z opcjonalną nazwą schematu numeracji
        String invoiceNumberLabel = (numberingSchemeName != null && !numberingSchemeName.isBlank())
                ? resourceBundle.getString("prompt.invoiceNumber") + " [" + numberingSchemeName + "]"
                : resourceBundle.getString("prompt.invoiceNumber");

        // The scheme name is shown in brackets after the label only when it is non-blank.
        Label lblNr = new Label(invoiceNumberLabel);
        lblNr.getStyleClass().add("text-muted");
        HBox numberBox = new HBox(10);
        numberBox.setAlignment(Pos.CENTER_LEFT);

        TextField nrField = new TextField();
        nrField.setId("numerFaktury");
        // The field is bound to the model in both directions, so a generated number set through
        // the model appears here straight away.
        nrField.textProperty().bindBidirectional(model.numerFakturyProperty());
        // Without a pattern, the prompt falls back to a fixed generic example.
        nrField.setPromptText(numberingSchemePattern != null ? numberingSchemePattern : "FV/...");
        nrField.getStyleClass().add("text-bold");
        nrField.setPrefWidth(200);
        // Validation is attached after the binding, so it sees the number loaded from the model.
        setup.addNumerFakturyValidation(nrField);

        Button autoBtn = new Button("", new FontIcon(MaterialDesignA.AUTO_FIX));
        autoBtn.setId("btnAutoNumberFaktury");
        autoBtn.getStyleClass().addAll("button-icon", "flat");
        // Here the scheme name is appended whenever it is non-null; the label above also requires
        // it to be non-blank.
        String autoTooltip = resourceBundle.getString("tooltip.generateNumber")
                + (numberingSchemeName != null ? " [" + numberingSchemeName + "]" : "");
        autoBtn.setTooltip(new Tooltip(autoTooltip));
        autoBtn.setOnAction(e -> {
            if (actions != null) {
                // The callback writes the generated number into the model, and the bidirectional
                // binding then shows it in nrField.
                actions.autoNumberInvoice(model::setNumerFaktury);
            }
        });

        numberBox.getChildren().addAll(nrField, autoBtn);
        grid.add(lblNr, 0, 0);
        grid.add(numberBox, 0, 1);

        // 2. Waluta (Dropdown ze Słownika)
        Label lblWaluta = new Label(resourceBundle.getString("label.currency"));
        lblWaluta.getStyleClass().add("text-muted");

        FilterableComboBox<WartoscSlownikowa> walutaCombo = new FilterableComboBox<>();
        walutaCombo.setId("kodWaluty");
        walutaCombo.setMaxWidth(Double.MAX_VALUE);
        walutaCombo.setConverter(FakturaConverters.createDictionaryConverter(walutaCombo));
        // Loads the currency dictionary into the filterable combo before the current value is
        // searched for in its items.
        walutaCombo.setAllItems(slownikService.getAllValues("TKodWaluty"));

        // Zaznaczenie bieżącej waluty z modelu
        if (model.getKodWaluty() != null) {
            // Selects the dictionary entry whose key equals the model's currency code. If none
            // matches, the combo stays empty and the model code is unchanged.
            walutaCombo.getItems().stream()
                    .filter(w -> w.getKlucz().equals(model.getKodWaluty()))
                    .findFirst()
                    .ifPresent(walutaCombo::setValue);
        }

        // Only non-null selections are written back, so clearing the combo leaves the model's
        // currency code as it was.
        walutaCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                model.setKodWaluty(newVal.getKlucz());
            }
        });

        walutaCombo.setPrefWidth(120);

        grid.add(lblWaluta, 1, 0);
        grid.add(walutaCombo, 1, 1);

        return grid;
    }

    protected Node buildContractorSection() {
        VBox container = new VBox(15);

        // 1. Filter ComboBox (Wybór)
        Label labelSearch = new Label(resourceBundle.getString("prompt.selectContractor"));
        labelSearch.getStyleClass().add("text-muted");
        // Kept as a field because refreshLists fills and selects it after the whole form has been
        // built.
        kontrahentCombo = new FilterableComboBox<>();
        kontrahentCombo.setId("kontrahentCombo");
        kontrahentCombo.setMaxWidth(Double.MAX_VALUE);
        kontrahentCombo.setConverter(FakturaConverters.createPodmiotConverter(kontrahentCombo));
        VBox searchBox = new VBox(5, labelSearch, kontrahentCombo);

        // 2. Identifier Variant - which of the four buyer identification schemes
        // the invoice uses. Exactly one scheme is active at a time; switching the
        // radio shows only that scheme's fields and resets the now-redundant ones.
        ToggleGroup variantGroup = new ToggleGroup();
        RadioButton rbPL = new RadioButton(resourceBundle.getString("faktura.nabywca.variant.pl"));
        rbPL.setId("variantBuyerPL");
        RadioButton rbUE = new RadioButton(resourceBundle.getString("faktura.nabywca.variant.ue"));
        rbUE.setId("variantBuyerUE");
        RadioButton rbForeign = new RadioButton(resourceBundle.getString("faktura.nabywca.variant.foreign"));
        rbForeign.setId("variantBuyerForeign");
        RadioButton rbNoId = new RadioButton(resourceBundle.getString("faktura.nabywca.variant.noId"));
        rbNoId.setId("variantBuyerNoId");
        rbPL.setToggleGroup(variantGroup);
        rbUE.setToggleGroup(variantGroup);
        rbForeign.setToggleGroup(variantGroup);
        rbNoId.setToggleGroup(variantGroup);

        // The four radios share one toggle group, so selecting one deselects the others; the
        // listener below turns that choice into visible slots and model changes.
        FlowPane typeRadios = new FlowPane(15, 5, rbPL, rbUE, rbForeign, rbNoId);
        typeRadios.setAlignment(Pos.CENTER_LEFT);
        Label typeLabel = new Label(resourceBundle.getString("faktura.nabywca.variant.title"));
        typeLabel.getStyleClass().add("text-muted");
        VBox typeBox = new VBox(5, typeLabel, typeRadios);

        // 3. Grid z Danymi
        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(10);
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(50);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);
        // Two equal 50% columns: identifiers and addresses on the left, name and flags on the
        // right.
        grid.getColumnConstraints().addAll(col1, col2);

        // Identifier row 1 (col 0): one of the mutually exclusive scheme slots.
        // PL shows the GUS-backed NIP, UE shows prefix + VAT number, foreign
        // shows country + national ID, and "no ID" shows nothing. Only the
        // selected variant's slot is visible (see the toggle-group listener).
        TextField txtNip = new TextField();
        txtNip.setId("nabywcaNip");
        txtNip.setPromptText(resourceBundle.getString("prompt.buyerNip"));
        txtNip.textProperty().bindBidirectional(model.nabywcaNipProperty());
        // The NIP is bound to the model and also normalized when the field loses focus.
        normalizeNipOnFocusLost(txtNip);

        Label lblNip = new Label(resourceBundle.getString("label.nip"));
        lblNip.getStyleClass().add("text-muted");

        Button btnGus = new Button("", new FontIcon(MaterialDesignC.CLOUD_DOWNLOAD));
        btnGus.setId("btnGus");
        btnGus.getStyleClass().addAll("button-icon", "flat");
        btnGus.setTooltip(new Tooltip(resourceBundle.getString("tooltip.gus.download")));
        btnGus.setOnAction(e -> {
            if (actions != null) {
                // The NIP is normalized before the lookup and written back to the field (and
                // through the binding to the model), so the lookup and the invoice use the same
                // form of the number.
                String normalizedNip = TaxIdValidator.normalize(txtNip.getText());
                txtNip.setText(normalizedNip);
                // Dane pobrane z GUS trafiają do danych nabywcy na fakturze
                actions.fetchGusData(normalizedNip, dto -> BuyerPodmiotMapper.applyGusToInvoice(dto, model));
            }
        });

        // Slot 1: Polish NIP entry with GUS download.
        HBox plRow = new HBox(5, txtNip, btnGus);
        plRow.setAlignment(Pos.CENTER_LEFT);
        // The NIP field takes the spare row width; the GUS button keeps its natural size.
        HBox.setHgrow(txtNip, Priority.ALWAYS);
        VBox plBox = new VBox(2, lblNip, plRow);

        // Slot 2: EU VAT number - country-code selector + VAT number.
        ComboBox<TKodyKrajowUE> kodUeCombo = new ComboBox<>(FXCollections.observableArrayList(TKodyKrajowUE.values()));
        kodUeCombo.setId("nabywcaKodUe");
        kodUeCombo.setPromptText(resourceBundle.getString("faktura.nabywca.kodUe"));

        TextField txtNrVatUe = new TextField();
        txtNrVatUe.setId("nabywcaNrVatUe");
        txtNrVatUe.setPromptText(resourceBundle.getString("faktura.nabywca.nrVatUe"));
        // The EU VAT number is bound directly; only the country prefix goes through an enum combo.
        txtNrVatUe.textProperty().bindBidirectional(model.nabywcaNrVatUeProperty());
        HBox.setHgrow(txtNrVatUe, Priority.ALWAYS);

        HBox ueRow = new HBox(5, kodUeCombo, txtNrVatUe);
        Label lblUe = new Label(resourceBundle.getString("faktura.nabywca.nrVatUe"));
        lblUe.getStyleClass().add("text-muted");
        VBox ueBox = new VBox(2, lblUe, ueRow);

        // Slot 3: Foreign ID - searchable country selector + national ID.
        FilterableComboBox<TKodKraju> kodKrajuCombo = new FilterableComboBox<>();
        kodKrajuCombo.setId("nabywcaKodKrajuTin");
        // Offers every TKodKraju constant; selection is synced to the model by a listener, like
        // the EU prefix.
        kodKrajuCombo.setAllItems(Arrays.asList(TKodKraju.values()));
        kodKrajuCombo.setPromptText(resourceBundle.getString("faktura.nabywca.kodKrajuTin"));

        TextField txtNrId = new TextField();
        txtNrId.setId("nabywcaNrId");
        txtNrId.setPromptText(resourceBundle.getString("faktura.nabywca.nrId"));
        // The national ID is bound directly to the model, like the NIP and the EU VAT number.
        txtNrId.textProperty().bindBidirectional(model.nabywcaNrIdProperty());
        HBox.setHgrow(txtNrId, Priority.ALWAYS);

        HBox foreignRow = new HBox(5, kodKrajuCombo, txtNrId);
        Label lblForeign = new Label(resourceBundle.getString("faktura.nabywca.nrId"));
        lblForeign.getStyleClass().add("text-muted");
        VBox foreignBox = new VBox(2, lblForeign, foreignRow);

        // Identifier section: all three slots stacked in one cell; the variant
        // radios (see the toggle-group setup at the top of this method) decide
        // which one is visible. No-ID shows none.
        StackPane identifierSlot = new StackPane(plBox, ueBox, foreignBox);
        // All slots share one cell; visible and managed flags from the variant listener decide
        // which one takes space.
        identifierSlot.setAlignment(Pos.TOP_LEFT);
        grid.add(identifierSlot, 0, 0);

        // Stores the enum constant's name. Clearing the combo writes an empty string, not null.
        kodUeCombo.valueProperty().addListener((obs, oldVal, newVal) ->
                model.setNabywcaPrefiksUe(newVal != null ? newVal.name() : ""));
        // Same rule for the foreign country code: the constant's name, or an empty string when
        // cleared.
        kodKrajuCombo.valueProperty().addListener((obs, oldVal, newVal) ->
                model.setNabywcaKodKrajuTin(newVal != null ? newVal.name() : ""));
        // Applied after the listeners exist, so the listener writes the constant's canonical name
        // back. For example, a stored " de " selects DE, and the model then holds "DE".
        applyEnumIfPresent(model.getNabywcaPrefiksUe(), TKodyKrajowUE.class, kodUeCombo::setValue);
        applyEnumIfPresent(model.getNabywcaKodKrajuTin(), TKodKraju.class, kodKrajuCombo::setValue);

        // Wire the variant selector. suspendVariantClear stops the listener from
        // clearing identifier fields while a selected contractor's data is applied.
        boolean[] suspendVariantClear = {false};
        // The single-element array acts as a mutable flag that both lambdas can change, because
        // lambdas cannot reassign local variables.
        variantGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            boolean isPL = newVal == rbPL;
            boolean isUE = newVal == rbUE;
            boolean isForeign = newVal == rbForeign;

            // Visible and managed change together, so hidden slots also take no layout space; with
            // the no-ID variant, all three are hidden.
            plBox.setVisible(isPL);
            plBox.setManaged(isPL);
            ueBox.setVisible(isUE);
            ueBox.setManaged(isUE);
            foreignBox.setVisible(isForeign);
            foreignBox.setManaged(isForeign);

            // When suspended, visibility still follows the selection; only the clearing of other
            // slots is skipped.
            if (suspendVariantClear[0]) {
                return;
            }

            // Clear the slots that are no longer relevant, so stale values do not
            // reach the invoice when the user switches variants.
            if (!isPL) {
                // Clearing the model property also empties txtNip through the binding.
                model.setNabywcaNip("");
            }
            if (!isUE) {
                // Setting the combo to null fires its listener, which writes an empty prefix to
                // the model next to the cleared VAT number.
                kodUeCombo.setValue(null);
                model.setNabywcaNrVatUe("");
            }
            if (!isForeign) {
                kodKrajuCombo.setValue(null);
                model.setNabywcaNrId("");
            }
            // The BrakID flag is set only for the no-ID variant.
            model.setNabywcaBrakId(newVal == rbNoId);
        });

        // Initial selection from the loaded model.
        if (model.isNabywcaBrakId()) {
            // The first selection runs the listener with clearing active. The order is BrakID
            // first, then UE if a VAT number or prefix exists, then foreign if an ID or country
            // exists, else PL. So a loaded invoice holding both a NIP and an EU VAT number selects
            // UE, and its NIP is set to an empty string.
            variantGroup.selectToggle(rbNoId);
        } else if (isBlank(model.getNabywcaNrVatUe()) && isBlank(model.getNabywcaPrefiksUe())) {
            if (isBlank(model.getNabywcaNrId()) && isBlank(model.getNabywcaKodKrajuTin())) {
                variantGroup.selectToggle(rbPL);
            } else {
                variantGroup.selectToggle(rbForeign);
            }
        } else {
            variantGroup.selectToggle(rbUE);
        }

        // LOGIKA WYBORU (Combo -> Model)
        kontrahentCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Null selections and selections made by refreshLists are ignored, so neither clearing
            // the combo nor the initial automatic match rewrites the buyer data.
            if (newVal != null && !zaznaczenieProgramowe) {
                // The mapper copies the chosen contractor into the invoice's buyer fields before
                // the variant is aligned.
                BuyerPodmiotMapper.applyToInvoice(newVal, model);
                // Align the selector with the contractor's identifier scheme
                // without letting the sync wipe the just-copied fields.
                suspendVariantClear[0] = true;
                try {
                    // The enum combos are set while clearing is suspended; their own listeners
                    // still write the prefix and country codes to the model.
                    applyEnumIfPresent(newVal.getPrefiksUE(), TKodyKrajowUE.class, kodUeCombo::setValue);
                    applyEnumIfPresent(newVal.getKodKrajuNadaniaTIN(), TKodKraju.class, kodKrajuCombo::setValue);
                    // The contractor's variant is picked by BrakID, then a non-blank EU prefix,
                    // then a non-blank national ID, else PL. A contractor with only a TIN country
                    // code and no ID therefore lands on PL.
                    if (newVal.isBrakID()) {
                        variantGroup.selectToggle(rbNoId);
                    } else if (!isBlank(newVal.getPrefiksUE())) {
                        variantGroup.selectToggle(rbUE);
                    } else if (!isBlank(newVal.getNrID())) {
                        variantGroup.selectToggle(rbForeign);
                    } else {
                        variantGroup.selectToggle(rbPL);
                    }
                } finally {
                    // Reset in finally, so one failing contractor cannot leave clearing switched
                    // off for later manual variant changes.
                    suspendVariantClear[0] = false;
                }
            }
        });
        // 4. Pola tekstowe
        TextField txtNazwa = new TextField();
        txtNazwa.setId("nabywcaNazwa");
        txtNazwa.setPromptText(resourceBundle.getString("prompt.buyerName"));
        txtNazwa.textProperty().bindBidirectional(model.nabywcaNazwaProperty());
        // Grid placement: name at column 1 next to the identifier slot, address lines in row 1,
        // and the country code in row 2 beside the flags.
        addGridField(grid, resourceBundle.getString("label.name"), txtNazwa, 1, 0);

        TextField txtAdresL1 = new TextField();
        txtAdresL1.setId("nabywcaAdresL1");
        txtAdresL1.setPromptText(resourceBundle.getString("prompt.addressL1"));
        txtAdresL1.textProperty().bindBidirectional(model.nabywcaAdresL1Property());
        addGridField(grid, resourceBundle.getString("label.addressL1"), txtAdresL1, 0, 1);

        TextField txtAdresL2 = new TextField();
        txtAdresL2.setId("nabywcaAdresL2");
        txtAdresL2.setPromptText(resourceBundle.getString("prompt.addressL2"));
        txtAdresL2.textProperty().bindBidirectional(model.nabywcaAdresL2Property());
        addGridField(grid, resourceBundle.getString("label.addressL2"), txtAdresL2, 1, 1);

        TextField txtKodKraju = new TextField();
        txtKodKraju.setId("nabywcaAdresKodKraju");
        txtKodKraju.setPromptText(resourceBundle.getString("prompt.countryCode"));
        txtKodKraju.textProperty().bindBidirectional(model.nabywcaAdresKodKrajuProperty());
        addGridField(grid, resourceBundle.getString("label.countryCode"), txtKodKraju, 0, 2);

        // 5. FLAGS
        HBox flagsBox = new HBox(15);
        flagsBox.setAlignment(Pos.CENTER_LEFT);

        CheckBox cbJst = new CheckBox(resourceBundle.getString("label.jstUnit"));
        cbJst.setId("nabywcaJst");
        // The JST marker is stored as the string "1" or "2". Only "1" checks the box; null or any
        // other value shows it unchecked and stays in the model until the user toggles it.
        cbJst.setSelected("1".equals(model.getNabywcaJst()));
        cbJst.selectedProperty().addListener((o, old, now) -> model.setNabywcaJst(now ? "1" : "2"));
        // The reverse listener keeps the box in step when the mapper or GUS data changes the
        // model. The round trip stops because a change listener fires only when the value really
        // differs.
        model.nabywcaJstProperty().addListener((o, old, now) -> cbJst.setSelected("1".equals(now)));

        CheckBox cbGv = new CheckBox(resourceBundle.getString("label.vatGroup"));
        cbGv.setId("nabywcaGv");
        // The VAT-group marker follows the same "1"/"2" rule and two-way listener pair as JST.
        cbGv.setSelected("1".equals(model.getNabywcaGv()));
        cbGv.selectedProperty().addListener((o, old, now) -> model.setNabywcaGv(now ? "1" : "2"));
        model.nabywcaGvProperty().addListener((o, old, now) -> cbGv.setSelected("1".equals(now)));

        flagsBox.getChildren().addAll(cbJst, cbGv);

        VBox flagsWrapper = new VBox(5, new Label(resourceBundle.getString("label.markings")), flagsBox);
        // The flags go into the empty right-hand cell of the third row.
        grid.add(flagsWrapper, 1, 2);

        container.getChildren().addAll(searchBox, typeBox, new Separator(), grid);
        return container;
    }

    protected Node buildTransactionDataSection() {
        VBox container = new VBox(10);
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(10);

        // --- GŁÓWNE PARAMETRY (daty i płatność) ---
        // Kolumny ustawione 25% na pole (wypełnienie poziome)
        ColumnConstraints cc = new ColumnConstraints();
        cc.setPercentWidth(25);
        // Four 25% columns hold issue date, sale date, payment form and due date, in that order.
        grid.getColumnConstraints().addAll(cc, cc, cc, cc);

        // 1. Data Wystawienia (Kolumna 0)
        DatePicker dateWyst = new PoleDaty();
        dateWyst.setId("dataWystawienia");
        dateWyst.setMaxWidth(Double.MAX_VALUE);
        // PoleDaty is used as a DatePicker and bound in both directions to the issue date.
        dateWyst.valueProperty().bindBidirectional(model.dataWystawieniaProperty());
        addGridField(grid, resourceBundle.getString("label.issueDate"), dateWyst, 0, 0);


        // 2. Data Sprzedaży (Kolumna 1)
        DatePicker dateSprz = new PoleDaty();
        dateSprz.setId("dataSprzedazy");
        dateSprz.setMaxWidth(Double.MAX_VALUE);
        dateSprz.valueProperty().bindBidirectional(model.dataSprzedazyProperty());
        // Gdy okres sprzedaży jest wskazany, podpowiedź w polu informuje, że zastępuje
        // on datę sprzedaży (bez blokowania ręcznej zmiany daty w interfejsie).
        javafx.beans.InvalidationListener podpowiedzOkresu = obs ->
                dateSprz.setPromptText(podpowiedzDatySprzedazy());
        // The prompt is recomputed whenever either end of the sale period changes; the sale date
        // itself is not changed here.
        model.okresSprzedazyOdProperty().addListener(podpowiedzOkresu);
        model.okresSprzedazyDoProperty().addListener(podpowiedzOkresu);
        // Called once by hand with a null observable (the listener ignores it) to set the prompt
        // for the loaded period.
        podpowiedzOkresu.invalidated(null);
        addGridField(grid, resourceBundle.getString("label.saleDate"), dateSprz, 1, 0);
        // The sale-date validator is registered after the binding and prompt are in place.
        setup.addDataSprzedazyValidation(dateSprz);

        // 3. Forma płatności (Kolumna 2)
        FilterableComboBox<WartoscSlownikowa> paymentCombo = new FilterableComboBox<>();
        paymentCombo.setId("formaPlatnosci");
        paymentCombo.setMaxWidth(Double.MAX_VALUE);
        // Payment methods come from the TFormaPlatnosci dictionary, whose keys are compared as
        // strings with the model's integer.
        paymentCombo.setAllItems(slownikService.getAllValues("TFormaPlatnosci"));
        paymentCombo.setConverter(FakturaConverters.createDictionaryConverter(paymentCombo));

        // Only positive forms are looked up, by their decimal string. Form 6 matches key "6"; a
        // key written as "06" would not match, and the combo stays empty.
        if (model.getFormaPlatnosci() > 0) {
            paymentCombo.getItems().stream()
                    .filter(ws -> String.valueOf(model.getFormaPlatnosci()).equals(ws.getKlucz()))
                    .findFirst().ifPresent(paymentCombo::setValue);
        }

        paymentCombo.valueProperty().addListener((obs, oldV, newV) -> {
            if (newV != null) {
                try {
                    // The dictionary key must parse as an integer. A non-numeric key is only
                    // logged, and the model keeps its previous form.
                    int formaPlatnosci = Integer.parseInt(newV.getKlucz());
                    model.setFormaPlatnosci(formaPlatnosci);
                    // Leaving the transfer form clears the invoice's bank-account data through the
                    // model.
                    if (formaPlatnosci != TRANSFER_PAYMENT_FORM) {
                        model.wyczyscRachunekBankowy();
                    }
                } catch (NumberFormatException e) {
                    log.warn("Nieprawidłowy klucz formy płatności w słowniku TFormaPlatnosci: '{}'", newV.getKlucz());
                }
            }
        });
        addGridField(grid, resourceBundle.getString("label.paymentMethod"), paymentCombo, 2, 0);

        // 4. Termin Płatności (Kolumna 3)
        DatePicker dateTermin = new PoleDaty();
        dateTermin.setId("terminPlatnosci");
        dateTermin.setMaxWidth(Double.MAX_VALUE);
        dateTermin.valueProperty().bindBidirectional(model.terminPlatnosciProperty());
        addGridField(grid, resourceBundle.getString("label.paymentDueDate"), dateTermin, 3, 0);

        container.getChildren().add(grid);

        // --- Dane rachunku bankowego (widoczne tylko przy przelewie) ---
        GridPane bankGrid = new GridPane();
        bankGrid.setHgap(20);
        bankGrid.setVgap(10);
        bankGrid.setPadding(new Insets(10, 0, 0, 0));

        // Managed follows visible, so the hidden bank grid also takes no space in the container.
        bankGrid.managedProperty().bind(bankGrid.visibleProperty());
        // Bound to the model property, so the grid appears and disappears whatever changes the
        // payment form, not only the combo.
        bankGrid.visibleProperty().bind(model.formaPlatnosciProperty().isEqualTo(TRANSFER_PAYMENT_FORM));

        // Kolumny ustawione 50% na full gridzie (Kolejna linia jest "szersza" wizualnie)
        ColumnConstraints ccBank = new ColumnConstraints();
        ccBank.setPercentWidth(50);
        bankGrid.getColumnConstraints().addAll(ccBank, ccBank);

        Kontekst ctx = kontekstProperty.get();
        // Raised while a saved account is copied into the model, so the clear listener below does
        // not reset the combo selection that caused the copy.
        boolean[] applyingSavedAccount = {false};

        ComboBox<KontaBankowe> zapisaneCombo = new ComboBox<>();
        zapisaneCombo.setId("wybierzKontoField");
        zapisaneCombo.setMaxWidth(Double.MAX_VALUE);
        zapisaneCombo.setPromptText(resourceBundle.getString("prompt.selectSavedAccount"));
        // Entries with neither alias nor number are dropped. Default accounts come first because
        // the boolean comparator is reversed (true before false), and the stable sort keeps the
        // context order within each group.
        if (ctx != null && ctx.getKontaBankowe() != null) {
            zapisaneCombo.getItems().setAll(ctx.getKontaBankowe().stream()
                    .filter(konto -> !isBlank(konto.getAlias()) || !isBlank(konto.getNumerKonta()))
                    .sorted(Comparator.comparing(KontaBankowe::isDomyslne).reversed())
                    .toList());
        }
        // Displays "alias — number", the alias alone, the number alone, or an empty string when
        // both are missing.
        zapisaneCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(KontaBankowe konto) {
                if (konto == null) {
                    return "";
                }
                String alias = konto.getAlias();
                String numer = konto.getNumerKonta();
                if (!isBlank(alias) && !isBlank(numer)) {
                    return alias + " — " + numer;
                }
                if (!isBlank(alias)) {
                    return alias;
                }
                return numer != null ? numer : "";
            }

            @Override
            public KontaBankowe fromString(String string) {
                return null;
            }
        });
        // A null selection is ignored, so clearing the combo never wipes the account fields.
        zapisaneCombo.valueProperty().addListener((obs, oldVal, konto) -> {
            if (konto == null) {
                return;
            }
            applyingSavedAccount[0] = true;
            try {
                // Number, bank name and SWIFT are set in one model call while the flag is raised.
                model.ustawRachunekBankowyZKonta(
                        konto.getNumerKonta(),
                        konto.getBank(),
                        konto.getSwift());
            } finally {
                applyingSavedAccount[0] = false;
            }
        });
        addGridField(bankGrid, resourceBundle.getString("label.selectSavedAccount"), zapisaneCombo, 0, 0);

        // Numer Rachunku (kolumna 1, wiersz 0)
        TextField nrRachField = new TextField();
        nrRachField.setId("numerRachunkuField");
        nrRachField.setMaxWidth(Double.MAX_VALUE);
        nrRachField.textProperty().bindBidirectional(model.numerRachunkuProperty());
        addGridField(bankGrid, resourceBundle.getString("label.accountNumber"), nrRachField, 1, 0);

        // Bank / SWIFT ustawione w drugim wierszu (celem uzyskania wypełnienia)
        TextField txtBank = new TextField();
        txtBank.setId("nazwaBanku");
        txtBank.textProperty().bindBidirectional(model.nazwaBankuProperty());
        addGridField(bankGrid, resourceBundle.getString("label.bankName"), txtBank, 0, 1);

        TextField txtSwift = new TextField();
        txtSwift.setId("swift");
        txtSwift.textProperty().bindBidirectional(model.swiftProperty());
        addGridField(bankGrid, resourceBundle.getString("label.swiftCode"), txtSwift, 1, 1);

        // Any change to the number, bank or SWIFT that does not come from applying a saved account
        // clears the combo, so it never shows an account that differs from the fields.
        javafx.beans.value.ChangeListener<String> clearSelectedAccount = (obs, oldVal, newVal) -> {
            if (!applyingSavedAccount[0]) {
                zapisaneCombo.setValue(null);
            }
        };
        model.numerRachunkuProperty().addListener(clearSelectedAccount);
        model.nazwaBankuProperty().addListener(clearSelectedAccount);
        model.swiftProperty().addListener(clearSelectedAccount);
        // Gives the model both the old and the new account number after every change, whatever its
        // source.
        model.numerRachunkuProperty().addListener((obs, oldVal, newVal) -> model.poZmianieNumeruRachunku(oldVal, newVal));

        // Switching to the transfer form applies the default account, subject to the checks in
        // applyDefaultBankAccountIfNeeded.
        model.formaPlatnosciProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && newVal.intValue() == TRANSFER_PAYMENT_FORM) {
                applyDefaultBankAccountIfNeeded(model, zapisaneCombo);
            }
        });
        // Also run once during building, for an invoice that already starts with the transfer
        // form.
        applyDefaultBankAccountIfNeeded(model, zapisaneCombo);

        Separator sep = new Separator();
        // The separator shares the bank grid's visibility, so no stray line is left when the grid
        // is hidden.
        sep.managedProperty().bind(bankGrid.visibleProperty());
        sep.visibleProperty().bind(bankGrid.visibleProperty());

        container.getChildren().addAll(sep, bankGrid);
        return container;
    }


    /**
     * Podpowiedź pola „Data sprzedaży": gdy okres sprzedaży jest wskazany,
     * informuje, że datę zastępuje okres OD – DO. Brak walidacji — samo informowanie.
     */
    private String podpowiedzDatySprzedazy() {
        // Returns an empty prompt when no sale period is indicated. Otherwise it returns the
        // bundle text followed by "from – to", with "…" standing for a missing bound; a period
        // with only a start date ends in "– …".
        if (!OkresSprzedazy.wskazany(model)) {
            return "";
        }
        return resourceBundle.getString("prompt.saleDateReplacedByPeriod") + " "
                + Objects.toString(model.getOkresSprzedazyOd(), "…") + " – "
                + Objects.toString(model.getOkresSprzedazyDo(), "…");
    }

    /**
     * Only in creation mode (the base-class flag), only for the transfer form and only while the
     * account number is blank. It selects the first default account in combo order, and the combo
     * listener then copies it into the model.
     */
    protected void applyDefaultBankAccountIfNeeded(FakturaDb model, ComboBox<KontaBankowe> zapisaneCombo) {
        if (!trybTworzenia) {
            return;
        }
        if (model.getFormaPlatnosci() != TRANSFER_PAYMENT_FORM) {
            return;
        }
        if (model.getNumerRachunku() != null && !model.getNumerRachunku().isBlank()) {
            return;
        }
        zapisaneCombo.getItems().stream()
                .filter(KontaBankowe::isDomyslne)
                .findFirst()
                .ifPresent(zapisaneCombo::setValue);
    }

    /**
     * Depends on itemsView having been created in budujWidok before this section is built.
     */
    protected Node buildPositionsSection() {
        // Delegacja do gotowego widoku
        return itemsView.getView();
    }

    protected Node buildSettlementSection() {
        HBox content = new HBox(20);
        content.setAlignment(Pos.CENTER_LEFT);

        // Przełącznik odwzorowuje stan zapłaty. Kwota i data od razu przeliczają w modelu
        // zaplacono/znacznikZaplaty/doZaplaty/doRozliczenia.
        ToggleSwitch tsZaplacono = new ToggleSwitch(resourceBundle.getString("label.paid"));
        tsZaplacono.setId("tsZaplacono");
        // The switch starts on when the invoice is marked paid or partially paid, or has any
        // payment-history entry.
        tsZaplacono.setSelected(zaplataOdnotowana());

        TextField kwotaZaplaconaField = new TextField();
        kwotaZaplaconaField.setId("kwotaZaplacona");
        // The PolaKwot helper links the text field to the paid-amount property instead of a plain
        // text binding.
        PolaKwot.zwiaz(kwotaZaplaconaField, model.kwotaZaplaconaProperty());
        kwotaZaplaconaField.setPrefWidth(140);

        VBox kwotaZaplaconaBox = new VBox(2, new Label(resourceBundle.getString("label.paidAmount")), kwotaZaplaconaField);
        // Amount and date are shown, and take layout space, only while the switch is on.
        kwotaZaplaconaBox.visibleProperty().bind(tsZaplacono.selectedProperty());
        kwotaZaplaconaBox.managedProperty().bind(kwotaZaplaconaBox.visibleProperty());

        PoleDaty dataZaplatyPicker = new PoleDaty();
        dataZaplatyPicker.setId("dataZaplaty");
        dataZaplatyPicker.setMaxWidth(Double.MAX_VALUE);
        dataZaplatyPicker.valueProperty().bindBidirectional(model.dataZaplatyProperty());
        VBox dataZaplatyBox = new VBox(2, new Label(resourceBundle.getString("label.paymentDate")), dataZaplatyPicker);
        dataZaplatyBox.visibleProperty().bind(tsZaplacono.selectedProperty());
        dataZaplatyBox.managedProperty().bind(dataZaplatyBox.visibleProperty());

        // Switching off clears the date, the amount and any half-typed picker text. Switching on
        // with no amount pre-fills the full amount due. Either way, the settlement fields are
        // recomputed.
        tsZaplacono.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal) {
                model.setDataZaplaty(null);
                model.setKwotaZaplacona(null);
                dataZaplatyPicker.anulujWpis();
            } else if (model.getKwotaZaplacona() == null) {
                model.setKwotaZaplacona(pelnaNaleznosc());
            }
            updateSettlementAmounts(tsZaplacono.isSelected(), model.getKwotaZaplacona());
        });
        // A new gross total, for example after line items change, recomputes what is due and what
        // was overpaid.
        model.kwotaOgolProperty().addListener((obs, oldVal, newVal) ->
                updateSettlementAmounts(tsZaplacono.isSelected(), model.getKwotaZaplacona()));
        // Uses the new value directly, because the model getter and the listener's value agree
        // here and this avoids a second read.
        model.kwotaZaplaconaProperty().addListener((obs, oldVal, newVal) ->
                updateSettlementAmounts(tsZaplacono.isSelected(), newVal));
        model.dataZaplatyProperty().addListener((obs, oldVal, newVal) ->
                updateSettlementAmounts(tsZaplacono.isSelected(), model.getKwotaZaplacona()));
        // During building, a paid invoice with no amount gets the full amount due. The amount
        // listener then fires, but loaded history is kept by zachowajZaplatyZDokumentu.
        if (tsZaplacono.isSelected() && model.getKwotaZaplacona() == null) {
            model.setKwotaZaplacona(pelnaNaleznosc());
        }
        // An invoice that starts unpaid cannot keep a payment date.
        if (!tsZaplacono.isSelected()) {
            model.setDataZaplaty(null);
        }
        // Computed once explicitly, because the steps above may not have changed any property and
        // so may not have fired a listener.
        updateSettlementAmounts(tsZaplacono.isSelected(), model.getKwotaZaplacona());

        Label lblPozostaje = new Label(resourceBundle.getString("label.due"));
        lblPozostaje.getStyleClass().add("text-muted");
        Label valPozostaje = new Label();
        // Shows the remaining amount and the currency code, and updates when either changes.
        valPozostaje.textProperty().bind(Bindings.concat(model.doZaplatyProperty(), " ", model.kodWalutyProperty()));
        valPozostaje.getStyleClass().add("title-4");

        content.getChildren().addAll(
                tsZaplacono,
                kwotaZaplaconaBox,
                dataZaplatyBox,
                // Separator pionowy
                new Separator(Orientation.VERTICAL),
                lblPozostaje,
                valPozostaje
        );

        return content;
    }


    /**
     * Derives the payment flags from the rounded amount due and the paid amount. With 100.00 due
     * and 40 paid: not paid, marker 1, 60 due, nothing to settle, and a single history entry of 40
     * unless the history already sums to 40. With 120 paid: paid, 0 due, 20 to settle. With
     * exactly 100 paid: 0 due and nothing to settle.
     */
    protected void updateSettlementAmounts(boolean zaplataOdnotowana, java.math.BigDecimal kwotaZaplacona) {
        // While the form is built, an invoice loaded with a partial-payment flag or history is
        // left untouched, so its stored values are kept.
        if (zachowajZaplatyZDokumentu()) {
            return;
        }

        java.math.BigDecimal naleznosc = pelnaNaleznosc();
        // No payment recorded: the history is emptied and the whole amount is due.
        if (!zaplataOdnotowana) {
            model.setZaplacono(false);
            model.setZnacznikZaplatyCzesciowej(0);
            model.getZaplatyCzesciowe().clear();
            model.setDoZaplaty(naleznosc);
            model.setDoRozliczenia(null);
            return;
        }

        // A missing paid amount counts as zero; with a positive amount due, that gives a partial
        // payment of zero.
        java.math.BigDecimal zaplacone = nonNull(kwotaZaplacona);
        java.math.BigDecimal pozostaje = naleznosc.subtract(zaplacone);
        boolean historiaOpisujeTeKwote = historiaZaplatOpisuje(zaplacone);

        if (pozostaje.signum() > 0) {
            model.setZaplacono(false);
            model.setZnacznikZaplatyCzesciowej(1);
            model.setDoZaplaty(pozostaje);
            model.setDoRozliczenia(null);
            if (!historiaOpisujeTeKwote) {
                ustawPojedynczaZaplateCzesciowa(zaplacone);
            }
            return;
        }

        // A history of two or more entries that adds up to the paid amount is kept with marker 2.
        // One entry, or a history that does not match, is replaced by the plain paid state with an
        // empty history.
        if (historiaOpisujeTeKwote && liczbaZaplat() > 1) {
            model.setZaplacono(false);
            model.setZnacznikZaplatyCzesciowej(2);
        } else {
            model.setZaplacono(true);
            model.setZnacznikZaplatyCzesciowej(0);
            model.getZaplatyCzesciowe().clear();
        }
        // An overpayment goes to doRozliczenia as a positive number; for example, 20 paid above
        // what is due gives doRozliczenia 20.
        if (pozostaje.signum() < 0) {
            model.setDoZaplaty(java.math.BigDecimal.ZERO);
            model.setDoRozliczenia(pozostaje.abs());
        } else {
            model.setDoZaplaty(java.math.BigDecimal.ZERO);
            model.setDoRozliczenia(null);
        }
    }

    private void ustawPojedynczaZaplateCzesciowa(java.math.BigDecimal kwota) {
        // Przełącznik utrzymuje najwyżej jedną pozycję historii zapłat: istniejącą
        // aktualizujemy, w przeciwnym razie tworzymy nową z bieżącą formą płatności.
        final FakturaZaplataCzesciowa zaplata;
        // An existing single entry is updated in place. Any other count, zero or several, is
        // replaced by one new entry.
        if (liczbaZaplat() == 1) {
            zaplata = model.getZaplatyCzesciowe().getFirst();
        } else {
            model.getZaplatyCzesciowe().clear();
            zaplata = new FakturaZaplataCzesciowa();
            // The new entry takes either the invoice's "other payment" description or its positive
            // payment form, never both.
            if (model.isPlatnoscInna()) {
                zaplata.setPlatnoscInna(true);
                zaplata.setOpisPlatnosci(model.getOpisPlatnosci());
            } else if (model.getFormaPlatnosci() > 0) {
                zaplata.setFormaPlatnosci(model.getFormaPlatnosci());
            }
            model.getZaplatyCzesciowe().add(zaplata);
        }

        zaplata.setKwota(kwota);
        // The entry date follows the model's payment date when one is set. When the model date is
        // cleared, an existing entry keeps its date, and a new entry gets null.
        if (model.getDataZaplaty() != null || zaplata.getData() == null) {
            zaplata.setData(model.getDataZaplaty());
        }
    }

    /**
     * Sprawdza, czy historia zapłat sumuje się do podanej kwoty. Przy jednym wpisie
     * musi się też zgadzać data zapłaty, o ile jest ustawiona.
     */
    private boolean historiaZaplatOpisuje(java.math.BigDecimal kwota) {
        // With an empty or missing history, there is nothing that could describe the amount.
        if (liczbaZaplat() == 0) {
            return false;
        }
        java.math.BigDecimal suma = java.math.BigDecimal.ZERO;
        for (FakturaZaplataCzesciowa zaplata : model.getZaplatyCzesciowe()) {
            // Null entries and null amounts are skipped while summing.
            if (zaplata != null && zaplata.getKwota() != null) {
                suma = suma.add(zaplata.getKwota());
            }
        }
        // Both sides are rounded to grosz before compareTo, which also ignores scale, so 40.0 and
        // 40.00 count as equal.
        if (InvoicePriceHelper.roundToGrosz(suma).compareTo(InvoicePriceHelper.roundToGrosz(kwota)) != 0) {
            return false;
        }
        if (liczbaZaplat() == 1) {
            // With one entry and no model payment date, the sum alone decides.
            if (model.getDataZaplaty() == null) {
                return true;
            }
            return Objects.equals(model.getZaplatyCzesciowe().getFirst().getData(), model.getDataZaplaty());
        }
        return true;
    }

    private int liczbaZaplat() {
        // A null history list counts as zero entries.
        return model.getZaplatyCzesciowe() == null ? 0 : model.getZaplatyCzesciowe().size();
    }

    protected java.math.BigDecimal pelnaNaleznosc() {
        // Gross total plus charges minus deductions, each null treated as zero, rounded to grosz;
        // for example, 100 + 5 − 10 gives 95.00.
        return InvoicePriceHelper.roundToGrosz(nonNull(model.getKwotaOgol()).add(nonNull(model.getSumaObciazen())).subtract(nonNull(model.getSumaOdliczen())));
    }

    private boolean zaplataOdnotowana() {
        // A payment counts as recorded if the invoice is flagged paid or partially paid, or if any
        // history entry exists.
        return model.isZaplacono() || model.isZaplataCzesciowa()
                || (model.getZaplatyCzesciowe() != null && !model.getZaplatyCzesciowe().isEmpty());
    }

    private boolean zachowajZaplatyZDokumentu() {
        // Podczas budowy formularza nie nadpisujemy historii zapłat wczytanej z dokumentu.
        return trwaBudowaFormularza && (model.isZaplataCzesciowa()
                || (model.getZaplatyCzesciowe() != null && !model.getZaplatyCzesciowe().isEmpty()));
    }

    /**
     * Lets the settlement arithmetic run without null checks by treating a missing amount as zero.
     */
    protected java.math.BigDecimal nonNull(java.math.BigDecimal value) {
        return value == null ? java.math.BigDecimal.ZERO : value;
    }

    /**
     * Gross value in the first row, a separator spanning both columns, then net and VAT. All
     * values are bound with the currency code appended.
     */
    protected Node buildSummarySection() {
        GridPane grid = new GridPane();
        grid.setHgap(50);
        grid.setVgap(10);

        Label lblBrutto = new Label(resourceBundle.getString("label.grossValue"));
        lblBrutto.getStyleClass().add("title-4");
        Label lblNetto = new Label(resourceBundle.getString("label.net"));
        lblNetto.getStyleClass().add("text-muted");
        Label lblVat = new Label(resourceBundle.getString("label.vat"));
        lblVat.getStyleClass().add("text-muted");

        Label valBrutto = new Label();
        valBrutto.textProperty().bind(Bindings.concat(model.kwotaOgolProperty(), " ", model.kodWalutyProperty()));
        valBrutto.getStyleClass().add("title-4");

        Label valNetto = new Label();
        valNetto.textProperty().bind(Bindings.concat(model.sumaNettoProperty(), " ", model.kodWalutyProperty()));

        Label valVat = new Label();
        valVat.textProperty().bind(Bindings.concat(model.sumaVatProperty(), " ", model.kodWalutyProperty()));

        grid.add(lblBrutto, 0, 0);
        grid.add(valBrutto, 1, 0);
        grid.add(new Separator(), 0, 1, 2, 1);
        grid.add(lblNetto, 0, 2);
        grid.add(valNetto, 1, 2);
        grid.add(lblVat, 0, 3);
        grid.add(valVat, 1, 3);

        return grid;
    }

    /**
     * Wraps the label above the field in a VBox and places the pair in the given cell.
     */
    protected void addGridField(GridPane grid, String labelText, Node field, int col, int row) {
        Label label = new Label(labelText);
        label.getStyleClass().add("text-muted");
        VBox box = new VBox(2, label, field);
        grid.add(box, col, row);
    }

    /**
     * The base-class variant without a row puts the field in row 0.
     */
    @Override
    protected void addGridField(GridPane grid, String labelText, Node field, int col) {
        addGridField(grid, labelText, field, col, 0);
    }

    protected void setDefaults() {
        // Domyślną datę sprzedaży ustawia OkresSprzedazy (z uwzględnieniem wskazanego okresu sprzedaży).
        OkresSprzedazy.ustawDateSprzedazyFormularza(model, LocalDate.now());
        if (model.getVatCalculationMode() == null) {
            // Invoices without a VAT calculation mode are calculated from net prices.
            model.setVatCalculationMode(VatCalculationMode.FROM_NET);
        }

        // Pozostałe wartości domyślne (daty, waluta, płatność) dotyczą tylko nowej faktury.
        if (!trybTworzenia) {
            return;
        }

        if (model.getDataWystawienia() == null) model.setDataWystawienia(LocalDate.now());
        // The remaining fields are filled only when empty, so values already on a new invoice
        // survive; the system info gets a fixed identifier.
        if (model.getSystemInfo() == null || model.getSystemInfo().isEmpty()) model.setSystemInfo("ELFIK");
        // For a new invoice, both the issue date and the due date default to today.
        if (model.getTerminPlatnosci() == null) model.setTerminPlatnosci(LocalDate.now());
        if (model.getKodWaluty() == null) model.setKodWaluty("PLN");

        // The context's default payment form is used only when no positive form is set and the
        // invoice does not use an "other" payment description.
        if (model.getFormaPlatnosci() <= 0 && !model.isPlatnoscInna()) {
            Kontekst ctx = kontekstProperty.get();
            if (ctx != null && ctx.getDomyslnaFormaPlatnosci() != null) {
                model.setFormaPlatnosci(ctx.getDomyslnaFormaPlatnosci());
            }
        }
    }

    protected void refreshLists() {
        // With no context, a null NIP is passed to both the contractor and the product queries.
        String nip = kontekstProperty.get() != null
                ? kontekstProperty.get().getNip()
                : null;
        List<Podmiot> list = podmiotService.getAllPodmioty(nip);
        kontrahentCombo.setAllItems(list);
        // The flag stops the contractor listener from copying the matched contractor over the
        // loaded buyer data; the finally block lowers it even if the lookup throws.
        zaznaczenieProgramowe = true;
        try {
            // Matches on the normalized buyer NIP; when nothing matches, setValue is not called.
            findKontrahentByNip(kontrahentCombo.getItems(), model.getNabywcaNip()).ifPresent(kontrahentCombo::setValue);
        } finally {
            zaznaczenieProgramowe = false;
        }

        // Odświeżamy listę produktów w widoku pozycji
        if (itemsView != null) {
            // The items view reloads its products for the same NIP.
            itemsView.refreshProducts(nip);
        }
    }

    private static boolean isBlank(String value) {
        // Blank also covers whitespace-only text because the value is trimmed.
        return value == null || value.trim().isEmpty();
    }

    static Optional<Podmiot> findKontrahentByNip(List<Podmiot> items, String nip) {
        // A blank NIP or a missing list gives no match; a NIP that normalizes to blank gives none
        // either.
        if (isBlank(nip) || items == null) {
            return Optional.empty();
        }
        // The search NIP and every contractor NIP are normalized the same way before comparing,
        // and the first equal one wins.
        final String szukany = TaxIdValidator.normalize(nip);
        if (isBlank(szukany)) {
            return Optional.empty();
        }
        // Porównujemy NIP-y po normalizacji.
        return items.stream()
                .filter(p -> szukany.equals(TaxIdValidator.normalize(p.getNip())))
                .findFirst();
    }

    /**
     * NIP wpisywany ręcznie jest normalizowany po opuszczeniu pola.
     */
    private static void normalizeNipOnFocusLost(TextField field) {
        field.focusedProperty().addListener((obs, oldFocused, newFocused) -> {
            // Acts only when focus is lost, and writes back only when normalization changed the
            // text, so an unchanged NIP fires no model update.
            if (Boolean.FALSE.equals(newFocused)) {
                String normalized = TaxIdValidator.normalize(field.getText());
                if (!normalized.equals(field.getText())) {
                    field.setText(normalized);
                }
            }
        });
    }

    /** Nakłada wartość enuma, jeśli tekst z modelu wskazuje na istniejącą stałą. */
    private static <E extends Enum<E>> void applyEnumIfPresent(String name, Class<E> enumType, java.util.function.Consumer<E> setter) {
        if (isBlank(name)) {
            return;
        }
        try {
            // Trims and upper-cases the name before lookup, so " de " selects DE when that
            // constant exists. An unknown name throws IllegalArgumentException, which is swallowed
            // and leaves the combo unset.
            setter.accept(Enum.valueOf(enumType, name.trim().toUpperCase()));
        } catch (IllegalArgumentException ignored) {
            // Nieznana wartość — zostawiamy placeholder zamiast zgadywać.
        }
    }
}
