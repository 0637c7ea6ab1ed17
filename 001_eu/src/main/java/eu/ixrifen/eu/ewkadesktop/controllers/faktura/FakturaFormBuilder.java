package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormBuilder;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaCalculator;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaDetailsView;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaHeaderView;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaItemsView;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaPartiesView;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaPaymentView;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaSummaryView;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * Builds the Invoice editing form (FakturaDb).
 *
 * <p>The form is composed of section views (header, parties, payments, details,
 * items, summary) that all work on the same model and share one
 * {@link FakturaCalculator}.
 *
 * <h2>Responsibilities</h2>
 * <ul>
 *   <li>Initialize all sub-view components</li>
 *   <li>Set up default values for the invoice</li>
 *   <li>Fill seller data from the current context when missing</li>
 *   <li>Register form validation</li>
 *   <li>Refresh product and party lists</li>
 *   <li>Compute the invoice totals</li>
 * </ul>
 *
 * <h2>Form Structure</h2>
 * <p>The form is organized into sections:
 * <ol>
 *   <li><strong>Header section</strong></li>
 *   <li><strong>Parties section:</strong> Seller and buyer information</li>
 *   <li><strong>Additional parties section</strong></li>
 *   <li><strong>Payment section</strong></li>
 *   <li><strong>Annotations and transport section</strong></li>
 *   <li><strong>Correction section:</strong> only for plain correction invoices</li>
 *   <li><strong>Items section:</strong> Invoice line items</li>
 *   <li><strong>Summary section</strong></li>
 * </ol>
 *
 * <h2>Dependencies</h2>
 * <p>Data access is delegated to the given services, which are passed on to the section views:
 * <ul>
 *   <li>{@link PodmiotService} - parties</li>
 *   <li>{@link ProduktService} - product/service catalog</li>
 *   <li>{@link SlownikService} - dictionaries</li>
 * </ul>
 *
 * @see AbstractFormBuilder
 */
public class FakturaFormBuilder extends AbstractFormBuilder<FakturaDb> {
    private final PodmiotService podmiotService;
    private final ProduktService produktService;
    private final SlownikService slownikService;
    private final ObjectProperty<Kontekst> kontekstProperty;
    private final FakturaActions formActions;
    /**
     * One calculator is shared by the items view and the final recalculation, so both work from
     * the same totals logic.
     */
    private final FakturaCalculator calculator = new FakturaCalculator();
    private final ResourceBundle resourceBundle;
    private final String numberingSchemeName;
    private final String numberingSchemePattern;

    private FakturaHeaderView headerView;
    private FakturaPartiesView partiesView;
    private FakturaPaymentView paymentView;
    private FakturaDetailsView detailsView;
    private FakturaItemsView itemsView;
    private FakturaSummaryView summaryView;

    private boolean readOnly = false;

    public FakturaFormBuilder(
        PodmiotService podmiotService,
        ProduktService produktService,
        SlownikService slownikService,
        Kontekst kontekst,
        FakturaActions formActions,
        ResourceBundle resourceBundle,
        String numberingSchemeName,
        String numberingSchemePattern) {
        this.podmiotService = podmiotService;
        this.produktService = produktService;
        this.slownikService = slownikService;
        // The context is held in a property, but nothing here changes it after construction.
        this.kontekstProperty =
            new javafx.beans.property.SimpleObjectProperty<>(kontekst);
        this.formActions = formActions;
        this.resourceBundle = resourceBundle;
        this.numberingSchemeName = numberingSchemeName;
        this.numberingSchemePattern = numberingSchemePattern;
    }

    /**
     * Must be called before buildFormView, because the flag is read only while the sections are
     * laid out.
     */
    public FakturaFormBuilder withReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    /**
     * Build the complete form view with all sections.
     *
     * <p>Initializes all sub-views with the provided model, sets default values,
     * configures read-only mode if needed, arranges the sections
     * and wraps the result with validation summary support.
     *
     * <p>Execution order:
     * <ol>
     *   <li>Set model, defaults and missing seller data</li>
     *   <li>Initialize all sub-views with model reference</li>
     *   <li>Create a VBox with a section for each titled pane</li>
     *   <li>Apply read-only mode if enabled</li>
     *   <li>Recalculate totals and refresh lists</li>
     *   <li>Wrap in BorderPane with validation summary</li>
     * </ol>
     *
     * <p>Header, items, summary and correction panes start expanded; parties,
     * additional parties, payment and annotations panes start collapsed.
     *
     * @param fakturaDb the Faktura model to display/edit
     * @return a BorderPane with the complete form and validation summary
     */
    @Override
    public BorderPane buildFormView(FakturaDb fakturaDb) {
        this.model = fakturaDb;

        setDefaults();
        // Seller data is copied from the context only when the seller NIP is still null, so a
        // loaded invoice with its own seller keeps it. A null context leaves every seller field
        // untouched.
        if (model.getSprzedawcaNip() == null && kontekstProperty.get() != null) {
            fillSellerData(kontekstProperty.get());
        }

        // Sections are built after the defaults and seller data are in place, so each view starts
        // from the completed model.
        initializeSections();

        VBox formContent = new VBox(10);
        formContent.setPrefWidth(1200);

        TitledPane headerPane = new TitledPane(resourceBundle.getString("section.header"), headerView.getView());
        TitledPane partiesPane = new TitledPane(resourceBundle.getString("section.parties"), partiesView.getView());
        TitledPane additionalPartiesPane = new TitledPane(resourceBundle.getString("section.additionalParties"), detailsView.getAdditionalPartiesView());
        TitledPane paymentPane = new TitledPane(resourceBundle.getString("section.payments"), paymentView.getView());
        TitledPane annotationsPane = new TitledPane(resourceBundle.getString("section.annotationsAndTransport"), detailsView.getAnnotationsView());
        TitledPane itemsPane = new TitledPane(resourceBundle.getString("section.items"), itemsView.getView());
        TitledPane summaryPane = new TitledPane(resourceBundle.getString("section.summary"), summaryView.getView());

        // Main sections start expanded
        headerPane.setExpanded(true);
        itemsPane.setExpanded(true);
        summaryPane.setExpanded(true);
        
        // Remaining sections start collapsed
        partiesPane.setExpanded(false);
        additionalPartiesPane.setExpanded(false);
        paymentPane.setExpanded(false);
        annotationsPane.setExpanded(false);

        List<TitledPane> panes = new ArrayList<>(
                List.of(headerPane, partiesPane, additionalPartiesPane, paymentPane, annotationsPane, itemsPane, summaryPane));

        if (InvoiceTypeHelper.isPlainCorrection(model.getRodzajFaktury())) {
            TitledPane correctionPane = new TitledPane(resourceBundle.getString("section.correction"), detailsView.getCorrectionView());
            correctionPane.setExpanded(true);
            // Index 5 is the position right after the annotations pane in the seven-pane list, so
            // the correction pane shows between annotations and items. This holds only while the
            // list order above stays the same; reordering or adding panes before items shifts the
            // slot.
            panes.add(5, correctionPane); // Insert after annotations pane, before items pane
        }

        // Every pane's content goes into a white section titled with the pane's text. The
        // TitledPane itself is not added to the form, so the expanded flags set above do not
        // change what is shown.
        for (var pane : panes) {
            // Read-only mode has to be applied before the content is moved into the section; it
            // disables the content node, not the pane.
            applyReadOnlyModeIfEnabled(pane);
            VBox section = createWhiteSection(pane.getText());
            section.getChildren().add(pane.getContent());
            formContent.getChildren().add(section);
        }

        // Compute totals for the loaded items
        calculator.recalculateTotals(model);

        refreshAllLists();

        return wrapWithValidationSummary(formContent);
    }

    /**
     * Schema-dependent rules are always registered. The part views add their own rules only when
     * they have been created.
     */
    private void setupValidation() {
        new FakturaValidatorSetup(validator, model, validationFeedbackVisibleProperty())
                .registerSchemaDependentValidation();

        if (partiesView != null) {
            partiesView.registerValidationSetup(validator, model);
        }
        if (headerView != null) {
            headerView.registerValidationSetup(validator, model);
        }
    }

    /**
     * Has no effect when read-only mode is off or the pane has no content.
     */
    private void applyReadOnlyModeIfEnabled(TitledPane pane) {
        if (readOnly && pane.getContent() != null) {
            pane.getContent().setDisable(true);
            pane.getContent().getStyleClass().add("read-only-container");
        }
    }

    /**
     * Fills only the fields that are missing, except for the sale date, which is always handed to
     * the helper. VAT is computed from net amounts unless a mode is already set.
     */
    private void setDefaults() {
        if (model.getDataWystawienia() == null) {
            model.setDataWystawienia(LocalDate.now());
        }
        // This runs on every build, not only when the sale date is missing. Today's date is handed
        // in for the helper to use.
        eu.ixrifen.eu.ewkadesktop.helpers.OkresSprzedazy.ustawDateSprzedazyFormularza(model, LocalDate.now());
        
        if (model.getDataWytworzenia() == null) {
            eu.ixrifen.eu.ewkadesktop.helpers.DataWytworzeniaFaktury.ustawTeraz(model);
        }
        // The system info is filled in only in creation mode, and only when it is null or empty,
        // so editing an existing invoice never changes it.
        if (trybTworzenia && (model.getSystemInfo() == null || model.getSystemInfo().isEmpty())) {
            model.setSystemInfo("ELFIK");
        }

        if (model.getVatCalculationMode() == null) {
            model.setVatCalculationMode(eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode.FROM_NET);
        }
    }

    private void initializeSections() {
        headerView = new FakturaHeaderView(
            model, slownikService, formActions, resourceBundle, numberingSchemeName, numberingSchemePattern);
        partiesView =
            new FakturaPartiesView(
                model, podmiotService, slownikService, formActions, resourceBundle);
        detailsView =
            new FakturaDetailsView(
                model, podmiotService, formActions, resourceBundle);
        paymentView =
            new FakturaPaymentView(model, slownikService, resourceBundle);
        itemsView = new FakturaItemsView(
            model, produktService, slownikService, calculator, resourceBundle);
        summaryView = new FakturaSummaryView(model, resourceBundle);
        // Validation is registered last because it hands the part views to the validator. Calling
        // it before the views exist would skip their rules through the null checks in
        // setupValidation.
        setupValidation();
    }

    /**
     * Copies the seller identity, address, contact and correspondence address from the context,
     * overwriting those fields. Footer and registers are copied only when they are missing.
     */
    private void fillSellerData(Kontekst ctx) {
        model.setSprzedawcaNip(ctx.getNip());
        model.setSprzedawcaNazwa(ctx.getNazwa());
        model.setSprzedawcaAdresL1(ctx.getAdresL1());
        model.setSprzedawcaAdresL2(ctx.getAdresL2());
        model.setSprzedawcaAdresKodKraju(ctx.getAdresKodKraju());
        model.setSprzedawcaAdresGln(ctx.getAdresGln());
        model.ustawKontaktSprzedawcy(ctx.getEmail(), ctx.getTelefon());
        model.setSprzedawcaKorespL1(ctx.getAdresKorespL1());
        model.setSprzedawcaKorespL2(ctx.getAdresKorespL2());
        model.setSprzedawcaKorespKodKraju(ctx.getAdresKorespKodKraju());

        // The footer is taken from the context only when the invoice has none or only whitespace,
        // so a footer already typed on the invoice is kept.
        if (model.getStopkaFaktury() == null || model.getStopkaFaktury().isBlank()) {
            model.setStopkaFaktury(ctx.getStopkaFaktury());
        }

        // The register entry is seeded only when the context has at least one non-blank register
        // value and the invoice has no registers yet. This avoids adding an all-empty entry or
        // overwriting existing ones.
        if (hasKontekstRejestrData(ctx) && (model.getRejestry() == null || model.getRejestry().isEmpty())) {
            model.setRejestry(FXCollections.observableArrayList(copyRejestr(ctx)));
        }
    }

    /**
     * Builds a new register entry from the context's register fields, so the invoice does not hold
     * the context's own object.
     */
    private eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRejestr copyRejestr(Kontekst source) {
        eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRejestr copy =
                new eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRejestr();
        copy.setPelnaNazwa(source.getRejestrPelnaNazwa());
        copy.setKrs(source.getRejestrKrs());
        copy.setRegon(source.getRejestrRegon());
        copy.setBdo(source.getRejestrBdo());
        return copy;
    }

    /**
     * True when at least one of full name, KRS, REGON or BDO is non-null and not blank.
     */
    private boolean hasKontekstRejestrData(Kontekst ctx) {
        return (ctx.getRejestrPelnaNazwa() != null && !ctx.getRejestrPelnaNazwa().isBlank())
                || (ctx.getRejestrKrs() != null && !ctx.getRejestrKrs().isBlank())
                || (ctx.getRejestrRegon() != null && !ctx.getRejestrRegon().isBlank())
                || (ctx.getRejestrBdo() != null && !ctx.getRejestrBdo().isBlank());
    }

    private void refreshAllLists() {
        String kontekstId =
            kontekstProperty.get() != null ? kontekstProperty.get().getNip() : null;
        // The null checks let this run even if buildFormView has not yet created the views.
        if (itemsView != null) itemsView.refreshProducts(kontekstId);
        if (partiesView != null) partiesView.refreshParties(kontekstId);
        if (detailsView != null) detailsView.refreshParties(kontekstId);
    }
}
