/*
 * Builds the JavaFX editing form for a correction invoice on top of the simple invoice form
 * builder. buildFormView assigns the model, then registers validation and applies defaults. It
 * then creates the item and details views and adds the titled panes in a fixed order, wrapping
 * them in a validation summary. The three flags set in setDefaults are later bound two-way to
 * checkboxes, and listeners registered during building keep dependent model fields consistent, for
 * example by clearing hidden data when a checkbox is unchecked. setBuyerIdentityFixed and
 * setStanPrzedProvider are read while the form is built, so they must be called before
 * buildFormView.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import eu.ixrifen.eu.ewkadesktop.controllers.FilterableComboBox;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaConverters;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaDetailsView;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaItemsView;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.SettlementCorrectionAmountsView;
import eu.ixrifen.eu.ewkadesktop.controls.FokusFormularza;
import eu.ixrifen.eu.ewkadesktop.controls.PoleDaty;
import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.helpers.AdvanceSettlementCalculator;
import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionDeltaCalculator;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.PolaKwot;
import eu.ixrifen.eu.ewkadesktop.helpers.TrybDeltyKorekty;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKorygowanaRef;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZaliczkaCzesciowa;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.PodmiotKMapper;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Builder formularza faktury korygującej.
 */
public class CorrectionFakturaFormBuilder extends SimpleFakturaFormBuilder {

    /**
     * Used only to check whether the model already has original positions, which decides whether
     * the items view may offer the "stan przed" column.
     */
    private final CorrectionDeltaCalculator correctionDeltaCalculator = new CorrectionDeltaCalculator();

    /**
     * Drives the corrected-seller box. It starts from existing data in setDefaults, and switching
     * it off clears the seller correction data through PodmiotKMapper.
     */
    private final BooleanProperty showPodmiot1K = new SimpleBooleanProperty(false);
    /**
     * Buyer-correction flag. It toggles the editable buyer fields in the contractor section,
     * clears buyer correction data when switched off and is exposed through
     * isBuyerCorrectionEnabled.
     */
    private final BooleanProperty showPodmiot2K = new SimpleBooleanProperty(false);
    /**
     * Shows the corrected-invoice-number field; switching it off sets nrFaKorygowany to null.
     */
    private final BooleanProperty showCorrectedInvoiceNumber = new SimpleBooleanProperty(false);

    /**
     * Read only while the form is built, by the buyer-correction checkbox visibility and by
     * applyBuyerFieldLocks, so changing it afterwards does not affect nodes that already exist.
     */
    private boolean buyerIdentityFixed = true;

    /** Sekcja kwot korekty rozliczeniowej. */
    private SettlementCorrectionAmountsView settlementAmountsView;

    /**
     * Dostawca stanu przed korektą. Domyślnie zwraca null.
     */
    private java.util.function.Function<eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb,
            Map<String, AdvanceSettlementCalculator.KwotyStawki>> stanPrzedProvider =
            faktura -> null;

    /**
     * Ids of buyer identity controls in the contractor section that are disabled for good when the
     * buyer identity is fixed; ids that are not found are skipped silently.
     */
    private static final List<String> LOCKED_BUYER_FIELD_IDS = List.of(
            "kontrahentCombo",
            "variantBuyerPL", "variantBuyerUE", "variantBuyerForeign", "variantBuyerNoId",
            "nabywcaNip", "btnGus",
            "nabywcaKodUe", "nabywcaNrVatUe", "nabywcaKodKrajuTin",
            "nabywcaNrId", "nabywcaJst", "nabywcaGv"
    );

    /**
     * Buyer fields that can be edited only while buyer correction is switched on; their disable
     * state is bound rather than set once.
     */
    private static final List<String> EDITABLE_ON_BUYER_CORRECTION_FIELD_IDS = List.of(
            "nabywcaNazwa", "nabywcaAdresL1", "nabywcaAdresL2", "nabywcaAdresKodKraju"
    );

    public CorrectionFakturaFormBuilder(PodmiotService podmiotService,
                                        ProduktService produktService,
                                        SlownikService slownikService,
                                        Kontekst kontekst,
                                        FakturaActions actions,
                                        ResourceBundle resourceBundle,
                                        String numberingSchemeName,
                                        String numberingSchemePattern) {
        // All dependencies go unchanged to the base builder, which owns the model, calculator,
        // validation setup and shared section builders.
        super(podmiotService, produktService, slownikService, kontekst, actions, resourceBundle, numberingSchemeName, numberingSchemePattern);
    }

    public void setBuyerIdentityFixed(boolean buyerIdentityFixed) {
        // Affects only forms built after this call, because the value is read during
        // buildFormView.
        this.buyerIdentityFixed = buyerIdentityFixed;
    }

    /**
     * Ustaw dostawcę stanu przed korektą. Wywoływać przed {@link #buildFormView(FakturaDb)}.
     */
    public void setStanPrzedProvider(java.util.function.Function<eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb,
            Map<String, AdvanceSettlementCalculator.KwotyStawki>> provider) {
        // The settlement view receives the function object itself when it is built, while the
        // validation predicate reads this field each time it runs. Replacing the provider after
        // building therefore reaches only the validation.
        this.stanPrzedProvider = provider;
    }

    public boolean isBuyerCorrectionEnabled() {
        // Reflects the current state of the buyer-correction checkbox, because the flag is bound
        // two-way to it.
        return showPodmiot2K.get();
    }

    @Override
    public BorderPane buildFormView(FakturaDb model) {
        // The model must be assigned first because setDefaults and the section builders read this
        // field.
        this.model = model;
        setupValidation();
        setDefaults();

        // Seller data from the context is filled in only when the invoice has no seller NIP yet,
        // so a saved seller is never overwritten.
        if (model.getSprzedawcaNip() == null && kontekstProperty.get() != null) {
            fillSellerData(kontekstProperty.get());
        }

        /* Kolumna stanu przed jest dostępna tylko wtedy, gdy faktura nie ma pozycji oryginalnych. */
        boolean stanPrzedColumnUsable = correctionDeltaCalculator.originalPositions(model).isEmpty();
        // For example, a correction that already has original positions gets false here, and the
        // items view is built without the usable "stan przed" column.
        itemsView = new FakturaItemsView(model, produktService, slownikService, calculator, resourceBundle, stanPrzedColumnUsable);
        itemsView.setActions(actions);
        detailsView = new FakturaDetailsView(model, podmiotService, actions, resourceBundle);

        /* Przy przejściu na korektę rozliczeniową czyści kubełki delty i ustawia
         * domyślny tryb delty. ChangeListener reaguje tylko na zmianę wartości. */
        model.rodzajFakturyProperty().addListener((obs, oldValue, newValue) -> {
            // Reacts only on entry into a settlement correction. A switch from plain KOR to a
            // settlement type clears the buckets, while a switch between two settlement types
            // leaves them in place.
            if (InvoiceTypeHelper.isSettlementCorrection(newValue)
                    && !InvoiceTypeHelper.isSettlementCorrection(oldValue)) {
                wyczyscKubelkiDelty(model);
                // An existing delta mode is kept, and ROZNICA is applied only when none is set.
                if (model.getTrybDeltyKorekty() == null) {
                    model.setTrybDeltyKorekty(TrybDeltyKorekty.ROZNICA);
                }
            }
            // Totals are recomputed on every type change, not only on entry into a settlement
            // correction.
            calculator.recalculateTotals(model);
        });

        /* Początkowe przeliczenie sum — listener powyżej działa tylko przy zmianie rodzaju. */
        calculator.recalculateTotals(model);

        VBox mainLayout = new VBox(10);
        mainLayout.setPadding(new Insets(10));
        mainLayout.setFillWidth(true);

        List<TitledPane> panes = new ArrayList<>();
        // Panes appear in the order they are added to this list, so the order of these calls is
        // the on-screen order.
        panes.add(createPane(resourceBundle.getString("section.header"), buildHeaderSection()));
        panes.add(createPane(resourceBundle.getString("section.correction"), buildCorrectionSection()));

        /* Sekcja kwot korekty rozliczeniowej — widoczna tylko dla korekty rozliczeniowej. */
        settlementAmountsView = new SettlementCorrectionAmountsView(
                model, resourceBundle, calculator, stanPrzedProvider, this::createBigDecimalField);
        // The settlement-mode check is satisfied only when the provider returns a non-null
        // pre-correction state for the invoice; with the default provider it is never satisfied.
        setup.addSettlementCorrectionModeValidation(f ->
                stanPrzedProvider.apply(f) != null);
        TitledPane settlementAmountsPane = createPane(
                resourceBundle.getString("section.settlementCorrectionAmounts"),
                settlementAmountsView.getView());
        // The pane is shown only for settlement correction types and follows later changes of the
        // invoice type.
        settlementAmountsPane.visibleProperty().bind(
                javafx.beans.binding.Bindings.createBooleanBinding(
                        () -> InvoiceTypeHelper.isSettlementCorrection(model.getRodzajFaktury()),
                        model.rodzajFakturyProperty()));
        // Binding managed to visible makes a hidden pane take no layout space instead of leaving a
        // gap.
        settlementAmountsPane.managedProperty().bind(settlementAmountsPane.visibleProperty());
        panes.add(settlementAmountsPane);

        /* Zmiana faktury korygowanej (numer, numer KSeF, dodatkowe faktury) lub rodzaju
         * faktury odświeża dostępność trybu w sekcji rozliczeniowej. */
        Runnable odswiezTryb = () -> settlementAmountsView.odswiezDostepnosc();
        model.numerFakturyKorygowanejProperty().addListener((obs, o, n) -> odswiezTryb.run());
        model.numerKsefFakturyKorygowanejProperty().addListener((obs, o, n) -> odswiezTryb.run());
        model.rodzajFakturyProperty().addListener((obs, o, n) -> odswiezTryb.run());
        // The cast picks the ListChangeListener overload; without it a one-argument lambda also
        // matches the InvalidationListener overload and the call is ambiguous.
        model.getDodatkoweFakturyKorygowane().addListener(
                (javafx.collections.ListChangeListener<FakturaKorygowanaRef>)
                        zmiana -> odswiezTryb.run());

        TitledPane advancesPane = createPane(resourceBundle.getString("section.correctedAdvances"), buildAdvancesSection());
        // The pane also stays visible for non-advance types whenever partial advances exist, so
        // entered advances remain reachable after the type changes. The binding depends on both
        // properties.
        advancesPane.visibleProperty().bind(javafx.beans.binding.Bindings.createBooleanBinding(
                () -> InvoiceTypeHelper.isAdvanceCorrection(model.getRodzajFaktury())
                        || !model.getZaliczkiCzesciowe().isEmpty(),
                model.rodzajFakturyProperty(),
                model.zaliczkiCzesciowProperty()
        ));
        advancesPane.managedProperty().bind(advancesPane.visibleProperty());
        panes.add(advancesPane);

        Node contractorSection = buildContractorSection();
        // Locks are applied after the contractor section is built, because applyBuyerFieldLocks
        // searches the finished node tree by id.
        applyBuyerFieldLocks(contractorSection);
        panes.add(createPane(resourceBundle.getString("section.contractor"), contractorSection));
        panes.add(createPane(resourceBundle.getString("section.transactionData"), buildTransactionDataSection()));
        panes.add(createPane(resourceBundle.getString("section.annotationsAndTransport"), detailsView.getAnnotationsView()));
        panes.add(createPane(resourceBundle.getString("section.positions"), buildPositionsSection()));
        panes.add(createPane(resourceBundle.getString("section.settlement"), buildSettlementSection()));
        panes.add(createPane(resourceBundle.getString("section.summary"), buildSummarySection()));

        mainLayout.getChildren().addAll(panes);
        refreshLists();
        return wrapWithValidationSummary(mainLayout);
    }

    @Override
    protected void setupValidation() {
        super.setupValidation();
        // Runs after the base registration, so the correction rules are added to the base rules
        // rather than replacing them.
        setup.registerCorrectionFormValidation();
    }

    @Override
    protected void setDefaults() {
        super.setDefaults();
        // A blank type or any non-correction type, such as a plain invoice loaded into this form,
        // is forced to KOR.
        if (!hasText(model.getRodzajFaktury()) || !InvoiceTypeHelper.isCorrection(model.getRodzajFaktury())) {
            model.setRodzajFaktury("KOR");
        }
        if (model.getVatCalculationMode() == null) {
            model.setVatCalculationMode(VatCalculationMode.FROM_NET);
        }
        // The flags start from the saved data, so reopening a correction with corrected seller
        // data shows that box checked. They are set before the clearing listeners exist, so this
        // initialisation clears nothing.
        showPodmiot1K.set(hasPodmiot1KData());
        showPodmiot2K.set(hasPodmiot2KData());
        showCorrectedInvoiceNumber.set(hasText(model.getNrFaKorygowany()));
    }

    private Node buildCorrectionSection() {
        VBox container = new VBox(12);

        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(10);
        ColumnConstraints cc = new ColumnConstraints();
        cc.setPercentWidth(25);
        // One 25% constraint instance is reused for all four columns, giving a four-column grid.
        grid.getColumnConstraints().addAll(cc, cc, cc, cc);

        // The type combo offers only dictionary entries whose key is a correction type; null
        // entries are dropped.
        FilterableComboBox<WartoscSlownikowa> rodzajCombo = createDictionaryCombo(
                "TRodzajFaktury",
                w -> w != null && InvoiceTypeHelper.isCorrection(w.getKlucz()),
                model.rodzajFakturyProperty()
        );
        addGridField(grid, required(resourceBundle.getString("label.type")), rodzajCombo, 0, 0);

        FilterableComboBox<WartoscSlownikowa> typKorektyCombo = createDictionaryCombo(
                "TTypKorekty",
                w -> true,
                model.typKorektyProperty()
        );
        addGridField(grid, resourceBundle.getString("label.correctionType"), typKorektyCombo, 1, 0);

        TextField reasonField = new TextField();
        reasonField.textProperty().bindBidirectional(model.przyczynaKorektyProperty());
        addGridField(grid, required(resourceBundle.getString("label.correctionReason")), reasonField, 2, 0);
        // Makes the last node added to the grid, the reason field's cell, span two columns.
        GridPane.setColumnSpan(grid.getChildren().getLast(), 2);
        setup.addRequiredFieldValidation(reasonField, "przyczynaKorekty", model.przyczynaKorektyProperty());

        TextField nrKorField = new TextField();
        nrKorField.textProperty().bindBidirectional(model.numerFakturyKorygowanejProperty());
        addGridField(grid, required(resourceBundle.getString("label.originalInvoiceNumber")), nrKorField, 0, 1);
        setup.addRequiredFieldValidation(nrKorField, "numerFakturyKorygowanej", model.numerFakturyKorygowanejProperty());

        DatePicker dateKor = new PoleDaty();
        dateKor.setMaxWidth(Double.MAX_VALUE);
        dateKor.valueProperty().bindBidirectional(model.dataFakturyKorygowanejProperty());
        addGridField(grid, required(resourceBundle.getString("label.originalInvoiceDate")), dateKor, 1, 1);
        setup.addRequiredFieldValidation(dateKor, "dataFakturyKorygowanej", model.dataFakturyKorygowanejProperty());

        TextField nrKsefKor = new TextField();
        nrKsefKor.setPromptText(resourceBundle.getString("prompt.optionalKsefNumber"));
        nrKsefKor.textProperty().bindBidirectional(model.numerKsefFakturyKorygowanejProperty());
        // The KSeF number field is disabled while the corrected invoice is marked as issued
        // outside KSeF.
        nrKsefKor.disableProperty().bind(model.fakturaKorygowanaPozaKsefProperty());
        addGridField(grid, resourceBundle.getString("label.originalInvoiceKsefNumber"), nrKsefKor, 2, 1);

        CheckBox outsideKsef = new CheckBox(resourceBundle.getString("label.correctedInvoiceOutsideKsef"));
        outsideKsef.selectedProperty().bindBidirectional(model.fakturaKorygowanaPozaKsefProperty());
        VBox outsideKsefBox = new VBox(2, new Label(" "), outsideKsef);
        grid.add(outsideKsefBox, 3, 1);
        // This listener and the one below keep the outside-KSeF flag and the KSeF number mutually
        // exclusive. Ticking the box clears the number, and typing a number unticks the box. The
        // cycle stops because clearing gives null, which fails hasText.
        outsideKsef.selectedProperty().addListener((obs, o, n) -> {
            if (Boolean.TRUE.equals(n)) {
                model.setNumerKsefFakturyKorygowanej(null);
            }
        });
        model.numerKsefFakturyKorygowanejProperty().addListener((obs, o, n) -> {
            if (hasText(n)) {
                model.setFakturaKorygowanaPozaKsef(false);
            }
        });

        BooleanProperty showPeriodField = new SimpleBooleanProperty();
        // The period field is shown only while the correction type key is exactly "3"; any other
        // key, or null, hides it.
        showPeriodField.bind(javafx.beans.binding.Bindings.createBooleanBinding(
                () -> "3".equals(model.getTypKorekty()),
                model.typKorektyProperty()
        ));
        TextField okresField = new TextField();
        okresField.textProperty().bindBidirectional(model.okresKorygowanyProperty());
        VBox okresBox = createConditionalBox(resourceBundle.getString("label.correctionPeriod"), okresField, showPeriodField);
        grid.add(okresBox, 0, 2);

        CheckBox correctedNumberCheck = new CheckBox(resourceBundle.getString("label.correctedInvoiceNumberFix"));
        correctedNumberCheck.selectedProperty().bindBidirectional(showCorrectedInvoiceNumber);
        // Unchecking clears the stored number, so a hidden field cannot keep a value in the model.
        showCorrectedInvoiceNumber.addListener((obs, o, n) -> {
            if (!Boolean.TRUE.equals(n)) {
                model.setNrFaKorygowany(null);
            }
        });
        TextField nrFaKorygowanyField = new TextField();
        nrFaKorygowanyField.textProperty().bindBidirectional(model.nrFaKorygowanyProperty());
        VBox correctedNumberBox = createConditionalBox(resourceBundle.getString("label.correctedInvoiceNumber"), nrFaKorygowanyField, showCorrectedInvoiceNumber);
        VBox correctedNumberWrapper = new VBox(2, correctedNumberCheck, correctedNumberBox);
        // The wrapper itself is always visible; only the inner number box is toggled by the
        // checkbox.
        correctedNumberWrapper.managedProperty().bind(correctedNumberWrapper.visibleProperty());
        correctedNumberWrapper.setVisible(true);
        grid.add(correctedNumberWrapper, 1, 2);

        BooleanProperty showAdvanceFields = new SimpleBooleanProperty();
        // The advance amount field is shown only for advance correction types.
        showAdvanceFields.bind(javafx.beans.binding.Bindings.createBooleanBinding(
                () -> InvoiceTypeHelper.isAdvanceCorrection(model.getRodzajFaktury()),
                model.rodzajFakturyProperty()
        ));

        TextField p15zkField = new TextField();
        PolaKwot.zwiaz(p15zkField, model.p15ZKProperty());
        VBox p15zkBox = createConditionalBox(required(resourceBundle.getString("label.previousGrossAmount")), p15zkField, showAdvanceFields);
        grid.add(p15zkBox, 2, 2);

        TextField kursWalutyZkField = new TextField();
        PolaKwot.zwiaz(kursWalutyZkField, model.kursWalutyZKProperty());
        BooleanProperty showForeignCurrency = new SimpleBooleanProperty();
        // Shown for any non-null currency code other than PLN, ignoring case: "eur" shows the rate
        // field, while "pln" or null hides it.
        showForeignCurrency.bind(javafx.beans.binding.Bindings.createBooleanBinding(
                () -> model.getKodWaluty() != null && !"PLN".equalsIgnoreCase(model.getKodWaluty()),
                model.kodWalutyProperty()
        ));
        VBox kursWalutyZkBox = createConditionalBox(resourceBundle.getString("label.previousVatExchangeRate"), kursWalutyZkField, showForeignCurrency);
        grid.add(kursWalutyZkBox, 3, 2);

        container.getChildren().add(grid);
        container.getChildren().add(new Separator());
        container.getChildren().add(buildCorrectionPartiesSection());
        return container;
    }

    private Node buildCorrectionPartiesSection() {
        VBox container = new VBox(10);

        CheckBox sellerCorrection = new CheckBox(resourceBundle.getString("label.correctSellerData"));
        sellerCorrection.selectedProperty().bindBidirectional(showPodmiot1K);
        // Unticking the seller correction clears every corrected-seller value through the mapper.
        showPodmiot1K.addListener((obs, o, n) -> {
            if (!Boolean.TRUE.equals(n)) {
                new PodmiotKMapper().clearPodmiot1K(model);
            }
        });
        VBox sellerBox = createPodmiot1KBox();
        sellerBox.visibleProperty().bind(showPodmiot1K);
        sellerBox.managedProperty().bind(sellerBox.visibleProperty());

        CheckBox buyerCorrection = new CheckBox(resourceBundle.getString("label.correctBuyerData"));
        buyerCorrection.selectedProperty().bindBidirectional(showPodmiot2K);
        // When the buyer identity is not fixed the checkbox is hidden and takes no space, and
        // applyBuyerFieldLocks leaves the buyer fields as they were built. Visibility is set once
        // here, not bound.
        buyerCorrection.setVisible(buyerIdentityFixed);
        buyerCorrection.setManaged(buyerIdentityFixed);
        showPodmiot2K.addListener((obs, o, n) -> {
            if (!Boolean.TRUE.equals(n)) {
                new PodmiotKMapper().clearPodmiot2K(model);
            }
        });

        // The buyer has no box of its own here; its checkbox only unlocks the editable fields in
        // the contractor section.
        container.getChildren().addAll(sellerCorrection, sellerBox, buyerCorrection);
        return container;
    }

    /**
     * Czyści źródło kubełków oraz kwoty netto/VAT wszystkich kubełków delty.
     */
    private static void wyczyscKubelkiDelty(FakturaDb model) {
        // Resets the bucket source plus the net and VAT values of the 23, 8 and 5 buckets, and the
        // net-only 0Kraj and Zw buckets.
        model.setKubelkiZrodla(null);
        model.setNetto23(null); model.setVat23(null);
        model.setNetto8(null); model.setVat8(null);
        model.setNetto5(null); model.setVat5(null);
        model.setNetto0Kraj(null); model.setNettoZw(null);
    }

    private VBox createPodmiot1KBox() {
        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(10);
        ColumnConstraints cc = new ColumnConstraints();
        cc.setPercentWidth(33.33);
        // One 33.33% constraint is reused for three columns.
        grid.getColumnConstraints().addAll(cc, cc, cc);

        TextField nip = new TextField();
        nip.textProperty().bindBidirectional(model.podmiot1KNipProperty());
        addGridField(grid, required(resourceBundle.getString("label.nip")), nip, 0, 0);
        // The NIP is required only while the seller correction flag is on; the same conditional
        // rule guards the name, first address line and country code below.
        setup.addConditionalRequiredFieldValidation(nip, "podmiot1KNip", model.podmiot1KNipProperty(), showPodmiot1K);

        TextField nazwa = new TextField();
        nazwa.textProperty().bindBidirectional(model.podmiot1KNazwaProperty());
        addGridField(grid, required(resourceBundle.getString("label.name")), nazwa, 1, 0);
        setup.addConditionalRequiredFieldValidation(nazwa, "podmiot1KNazwa", model.podmiot1KNazwaProperty(), showPodmiot1K);

        TextField prefiks = new TextField();
        prefiks.textProperty().bindBidirectional(model.podmiot1KPrefiksUeProperty());
        addGridField(grid, resourceBundle.getString("label.prefix"), prefiks, 2, 0);

        TextField adres1 = new TextField();
        adres1.textProperty().bindBidirectional(model.podmiot1KAdresL1Property());
        addGridField(grid, required(resourceBundle.getString("label.addressL1")), adres1, 0, 1);
        setup.addConditionalRequiredFieldValidation(adres1, "podmiot1KAdresL1", model.podmiot1KAdresL1Property(), showPodmiot1K);

        TextField adres2 = new TextField();
        adres2.textProperty().bindBidirectional(model.podmiot1KAdresL2Property());
        addGridField(grid, resourceBundle.getString("label.addressL2"), adres2, 1, 1);

        TextField kraj = new TextField();
        kraj.textProperty().bindBidirectional(model.podmiot1KAdresKodKrajuProperty());
        addGridField(grid, required(resourceBundle.getString("label.countryCode")), kraj, 2, 1);
        setup.addConditionalRequiredFieldValidation(kraj, "podmiot1KAdresKodKraju", model.podmiot1KAdresKodKrajuProperty(), showPodmiot1K);

        TextField gln = new TextField();
        gln.textProperty().bindBidirectional(model.podmiot1KAdresGlnProperty());
        addGridField(grid, resourceBundle.getString("label.gln"), gln, 0, 2);

        return new VBox(6, new Label(resourceBundle.getString("section.correctedSeller")), grid);
    }

    private void applyBuyerFieldLocks(Node contractorSection) {
        // Without a fixed buyer identity, no buyer field is disabled or bound here.
        if (!buyerIdentityFixed) {
            return;
        }

        for (String id : LOCKED_BUYER_FIELD_IDS) {
            Node node = findById(contractorSection, id);
            if (node != null) {
                // Identity fields are disabled once, with no binding, so they stay locked for the
                // life of the form.
                node.setDisable(true);
            }
        }

        for (String id : EDITABLE_ON_BUYER_CORRECTION_FIELD_IDS) {
            Node node = findById(contractorSection, id);
            if (node != null) {
                // The disable state is bound to the inverse of the buyer-correction flag. The
                // fields unlock when the checkbox is ticked, and a later direct setDisable on them
                // would throw because the property is bound.
                node.disableProperty().bind(showPodmiot2K.not());
            }
        }
    }

    /**
     * Depth-first, pre-order search of getChildrenUnmodifiable. Returns the first node whose id
     * matches, or null when the root is null or nothing matches.
     */
    private static Node findById(Node root, String id) {
        if (root == null) return null;
        if (id.equals(root.getId())) return root;
        if (root instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                Node found = findById(child, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private VBox createConditionalBox(String labelText, Node field, BooleanProperty visibleProperty) {
        Label label = new Label(labelText);
        label.getStyleClass().add("text-muted");
        VBox box = new VBox(2, label, field);
        // The box follows the given flag, and managed follows visible so a hidden box leaves no
        // gap in the grid.
        box.visibleProperty().bind(visibleProperty);
        box.managedProperty().bind(box.visibleProperty());
        return box;
    }

    private FilterableComboBox<WartoscSlownikowa> createDictionaryCombo(String dictionaryCode,
                                                                        java.util.function.Predicate<WartoscSlownikowa> filter,
                                                                        javafx.beans.property.StringProperty targetProperty) {
        FilterableComboBox<WartoscSlownikowa> combo = new FilterableComboBox<>();
        combo.setMaxWidth(Double.MAX_VALUE);
        combo.setConverter(FakturaConverters.createDictionaryConverter(combo));
        // The combo's full item list is the dictionary's values after the filter.
        combo.setAllItems(slownikService.getAllValues(dictionaryCode).stream().filter(filter).toList());
        // Preselects the item whose key equals the current property value and skips this step when
        // the value is blank.
        if (hasText(targetProperty.get())) {
            combo.getItems().stream()
                    .filter(item -> targetProperty.get().equals(item.getKlucz()))
                    .findFirst()
                    .ifPresent(combo::setValue);
        }
        // Only the combo writes to the property: selecting writes the item key, clearing writes
        // null, and later model changes do not update the combo.
        combo.valueProperty().addListener((obs, o, n) ->
                targetProperty.set(n != null ? n.getKlucz() : null));
        return combo;
    }

    private boolean hasPodmiot1KData() {
        return new PodmiotKMapper().hasPodmiot1KData(model);
    }

    private boolean hasPodmiot2KData() {
        return new PodmiotKMapper().hasPodmiot2KData(model);
    }

    private String required(String label) {
        // Marks a label as required, for example "NIP" becomes "NIP *".
        return label + " *";
    }

    private Node buildAdvancesSection() {
        VBox rowsContainer = new VBox(6);
        rowsContainer.setFillWidth(true);

        // The empty header label uses the same 28 width as the row number labels, so the header
        // columns line up with the rows.
        final double NUMER_WIERSZA_SZEROKOSC = 28;

        HBox header = new HBox(10);
        Label hNumer = new Label();
        hNumer.setMinWidth(NUMER_WIERSZA_SZEROKOSC);
        Label hDate = new Label(resourceBundle.getString("label.advanceDate"));
        Label hAmount = new Label(resourceBundle.getString("label.advanceAmount"));
        Label hRate = new Label(resourceBundle.getString("label.advanceExchangeRate"));
        hDate.setPrefWidth(160);
        hAmount.setPrefWidth(160);
        hRate.setPrefWidth(160);
        header.getChildren().addAll(hNumer, hDate, hAmount, hRate);

        Button addBtn = new Button(resourceBundle.getString("button.addAdvance"));
        // A new empty advance is appended to the model list and gets a row at the bottom of the
        // container, above the add button.
        addBtn.setOnAction(e -> {
            FakturaZaliczkaCzesciowa z = new FakturaZaliczkaCzesciowa();
            model.getZaliczkiCzesciowe().add(z);
            rowsContainer.getChildren().add(createAdvanceRow(z, rowsContainer, addBtn));
        });

        // Rows for existing advances are built once, in list order, when the section is created.
        for (FakturaZaliczkaCzesciowa existing : model.getZaliczkiCzesciowe()) {
            rowsContainer.getChildren().add(createAdvanceRow(existing, rowsContainer, addBtn));
        }

        // The add button is disabled once the list holds 31 or more advances.
        addBtn.disableProperty().bind(model.zaliczkiCzesciowProperty().sizeProperty().greaterThanOrEqualTo(31));

        VBox container = new VBox(10, header, rowsContainer, addBtn);
        container.setPadding(new Insets(4, 0, 4, 0));
        return container;
    }

    /* Edytowalny wiersz zaliczki z numerem porządkowym ("N.") i przyciskiem usunięcia. */
    private HBox createAdvanceRow(FakturaZaliczkaCzesciowa zaliczka,
                                  VBox rowsContainer,
                                  Node nastepca) {
        Label numer = new Label();
        numer.setMinWidth(28);
        // The number is the advance's list index plus one, recomputed on each change of the
        // advance list property. For example, removing the first of three advances makes the
        // former second row show "1.".
        numer.textProperty().bind(javafx.beans.binding.Bindings.createStringBinding(
                () -> (model.getZaliczkiCzesciowe().indexOf(zaliczka) + 1) + ".",
                model.zaliczkiCzesciowProperty()));

        DatePicker datePicker = new PoleDaty();
        datePicker.setPrefWidth(160);
        // Each row edits the advance object in place through two-way date binding and amount field
        // binding.
        datePicker.valueProperty().bindBidirectional(zaliczka.p6ZProperty());

        TextField amountField = new TextField();
        amountField.setPrefWidth(160);
        PolaKwot.zwiaz(amountField, zaliczka.p15ZProperty());

        TextField rateField = new TextField();
        rateField.setPrefWidth(160);
        PolaKwot.zwiaz(rateField, zaliczka.kursWalutyZWProperty());

        Button removeBtn = new Button(resourceBundle.getString("button.removeAdvance"));
        HBox row = new HBox(10, numer, datePicker, amountField, rateField, removeBtn);
        row.setAlignment(Pos.CENTER_LEFT);

        removeBtn.setOnAction(e -> {
            // The advance leaves the model list first, so row numbers and the add-button limit
            // update. Focus is then moved to the given next node while the row is still in the
            // scene, and only after that is the row removed.
            model.getZaliczkiCzesciowe().remove(zaliczka);
            FokusFormularza.przeniesPrzedUsunieciem(row, nastepca);
            rowsContainer.getChildren().remove(row);
        });

        return row;
    }
}
