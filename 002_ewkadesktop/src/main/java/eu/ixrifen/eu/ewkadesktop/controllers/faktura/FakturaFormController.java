/*
 * Drives the invoice form: each prepare method builds or copies an invoice model, and rebuildForm
 * swaps in a simple or full form builder for it. rebuildForm also finds the numbering scheme for
 * the current context and passes its name and type-specific pattern to the builder. The builders
 * call back through formActions for registry lookups, exchange rates and number previews, which
 * run through executeBackgroundTask with success and error callbacks that post notifications. The
 * shared state is formBuilder, whose model is the live invoice, plus the simple-mode flag and the
 * create/edit flag that every rebuild reuses. Saving routes by model id: new records are created
 * as drafts, existing ones are updated.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import atlantafx.base.controls.ToggleSwitch;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormBuilder;
import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormController;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceNumberingType;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.KontekstSellerApplier;
import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.KursWalutyDto;
import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.PodmiotGusDto;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.SchematNumeracji;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.GusMultipleResultsException;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.GustawService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.KursyWalutService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SchematNumeracjiService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Singleton
public class FakturaFormController extends AbstractFormController<FakturaDb, AbstractFormBuilder<FakturaDb>> {

    /**
     * Persistence and lookup services passed in by the constructor; the entity services go to each
     * form builder, and the others are used only by the handlers in this controller.
     */
    private final FakturaService fakturaService;
    private final PodmiotService podmiotService;
    private final ProduktService produktService;
    private final SlownikService slownikService;
    private final GustawService gustawService;
    private final KursyWalutService kursyWalutService;
    private final SchematNumeracjiService schematNumeracjiService;

    /**
     * Starts true, so every form opens in simplified mode until the toggle changes it; the
     * listener added in setupViewToggle rebuilds the form on every change.
     */
    private final BooleanProperty simpleModeProperty = new SimpleBooleanProperty(true);
    /**
     * Callback bridge handed to both form builders, so the form never talks to the services
     * directly. checkNipStatus only shows an info notice and never calls onStatus.
     * supportsExchangeRate always returns true, so fetchExchangeRate is always offered.
     */
    private final FakturaActions formActions = new FakturaActions() {
        @Override
        public void fetchGusData(String nip, Consumer<PodmiotGusDto> onDataReceived) {
            handleGusDataRequest(nip, onDataReceived);
        }

        @Override
        public void autoNumberInvoice(Consumer<String> onNumberGenerated) {
            handleAutoNumberRequest(onNumberGenerated);
        }

        @Override
        public void checkNipStatus(String nip, Consumer<String> onStatus) {
            getApplication().showNotification("Funkcja sprawdzania statusu VAT nie jest jeszcze dostępna", "Info", "info");
        }

        @Override
        public void notifyUser(String message, String title, String type) {
            getApplication().showNotification(message, title, type);
        }

        @Override
        public void fetchExchangeRate(String currency, LocalDate date, Consumer<KursWalutyDto> onRate) {
            handleExchangeRateRequest(currency, date, onRate);
        }

        @Override
        public boolean supportsExchangeRate() {
            return true;
        }
    };

    /**
     * Remembers whether the last rebuild was in create mode, so a rebuild started by the mode
     * toggle or by setKontekst keeps create or edit behaviour.
     */
    private boolean trybTworzeniaDokumentu = true;

    @Inject
    public FakturaFormController(FakturaService fakturaService,
                                 PodmiotService podmiotService,
                                 ProduktService produktService,
                                 SlownikService slownikService,
                                 GustawService gustawService,
                                 KursyWalutService kursyWalutService,
                                 SchematNumeracjiService schematNumeracjiService) {
        this.fakturaService = fakturaService;
        this.podmiotService = podmiotService;
        this.produktService = produktService;
        this.slownikService = slownikService;
        this.gustawService = gustawService;
        this.kursyWalutService = kursyWalutService;
        this.schematNumeracjiService = schematNumeracjiService;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The base class has to set up rootPane before setupViewToggle can check it and attach the
        // toggle bar.
        super.initialize(url, resourceBundle);
        setupViewToggle();
    }

    public void prepareEditInvoice(FakturaDb invoiceToEdit) {
        this.formBuilder = null;
        // Passing false opens the form in edit mode, and no number is suggested because the
        // invoice already has one.
        rebuildForm(simpleModeProperty.get(), invoiceToEdit, false);
    }

    public void prepareNewInvoice() {
        this.formBuilder = null;
        createNewModel();
        rebuildForm(simpleModeProperty.get(), null, true);
        prefillSuggestedNumber();
    }

    public void prepareNewProformaInvoice() {
        this.formBuilder = null;
        FakturaDb proforma = createNewModel();
        // Only the type differs from a plain new invoice; it also changes which numbering pattern
        // and discriminator are used.
        proforma.setRodzajFaktury("PROFORMA");
        rebuildForm(simpleModeProperty.get(), proforma, true);
        prefillSuggestedNumber();
    }

    public void prepareInvoiceFromProforma(FakturaDb proforma) {
        this.formBuilder = null;
        FakturaDb draft = buildSimilarDraft(proforma);
        // A draft made from a proforma is always a VAT invoice, and it keeps the proforma's number
        // as its source reference; a null proforma gives an empty VAT draft with no reference.
        draft.setRodzajFaktury("VAT");
        draft.setProformaZrodlowaNumer(proforma != null ? proforma.getNumerFaktury() : null);
        rebuildForm(simpleModeProperty.get(), draft, true);
        prefillSuggestedNumber();
    }

    public void prepareSimilarInvoice(FakturaDb sourceInvoice) {
        this.formBuilder = null;
        rebuildForm(simpleModeProperty.get(), buildSimilarDraft(sourceInvoice), true);
        prefillSuggestedNumber();
    }

    /**
     * Asks the numbering service for a preview of the next number and puts it into the model. It
     * does nothing if there is no builder, model or context, or if the model already has a
     * non-blank number.
     */
    private void prefillSuggestedNumber() {
        if (this.formBuilder == null) {
            return;
        }

        FakturaDb model = this.formBuilder.getModel();
        Kontekst kontekst = getApplication() != null ? getApplication().getKontekst() : null;
        if (model == null || kontekst == null) {
            return;
        }

        if (model.getNumerFaktury() != null && !model.getNumerFaktury().isBlank()) {
            return;
        }

        Integer idSchematu = kontekst.getIdSchematNumeracji();
        String nip = kontekst.getNip();
        // Taken from the builder's model before the task starts, so the preview matches the
        // invoice type shown now, for example proforma or VAT.
        String dyskryminator = numberingDiscriminatorForCurrentModel();
        Task<String> task = new Task<>() {
            @Override
            protected String call() {
                return schematNumeracjiService.generujPodgladNumeru(idSchematu, nip, dyskryminator);
            }
        };

        // Only fills the number if the user has not typed one in the meantime
        executeBackgroundTask(task, null, null,
                numer -> {
                    // A null or blank preview is ignored, so the field stays empty instead of
                    // being cleared.
                    if (numer != null && !numer.isBlank()
                            && (model.getNumerFaktury() == null || model.getNumerFaktury().isBlank())) {
                        model.setNumerFaktury(numer);
                    }
                },
                ex -> log.warn("Nie udało się ustalić podpowiedzi numeru faktury", ex));
    }

    /**
     * Begins from a fresh model with the PLN, VAT and seller defaults, then copies the shared
     * fields from the source and marks the result as a draft. A null source gives the plain new
     * model.
     */
    FakturaDb buildSimilarDraft(FakturaDb source) {
        FakturaDb draft = createNewModel();
        if (source == null) {
            return draft;
        }

        SimilarInvoiceDraftSupport.copyCommonFields(source, draft);
        String sourceRodzaj = source.getRodzajFaktury();
        // A correction type or a null type becomes "VAT", so copying a correction gives a normal
        // invoice; any other type, such as "PROFORMA", is kept.
        draft.setRodzajFaktury(sourceRodzaj != null && !InvoiceTypeHelper.isCorrection(sourceRodzaj) ? sourceRodzaj : "VAT");
        SimilarInvoiceDraftSupport.markAsDraft(draft);
        return draft;
    }

    private void setupViewToggle() {
        // The toggle exists only when the root is a BorderPane; otherwise the mode stays at its
        // starting value.
        if (rootPane instanceof BorderPane borderPane) {
            ToggleSwitch modeSwitch = new ToggleSwitch("Tryb uproszczony");
            modeSwitch.selectedProperty().bindBidirectional(simpleModeProperty);
            // Rebuilds from the current builder's model, so data already typed stays when the user
            // switches layouts.
            simpleModeProperty.addListener((obs, oldVal, newVal) -> rebuildForm(newVal));
            HBox topBar = new HBox(modeSwitch);
            topBar.setAlignment(Pos.CENTER_RIGHT);
            topBar.setPadding(new Insets(10, 20, 0, 0));
            borderPane.setTop(topBar);
        }
    }

    @Override
    protected void setupForm(FakturaDb model) {
        // The model passed in is not used; the rebuild loads whatever model the current builder
        // holds, or a new one.
        rebuildForm(simpleModeProperty.get());
    }

    private void rebuildForm(boolean isSimple) {
        // With no builder yet, this falls through to a fresh model from createNewModel.
        FakturaDb current = formBuilder != null ? formBuilder.getModel() : null;
        rebuildForm(isSimple, current, trybTworzeniaDokumentu);
    }

    private void rebuildForm(boolean isSimple, FakturaDb modelToLoad, boolean trybTworzenia) {
        this.trybTworzeniaDokumentu = trybTworzenia;
        // Every invoice gets a model to build on, so the builder never receives null.
        FakturaDb currentModel = modelToLoad != null ? modelToLoad : createNewModel();

        Optional<SchematNumeracji> activeScheme = resolveActiveNumberingScheme();
        notifyIfSchemeMissing(activeScheme);
        String schemeName = activeScheme.map(SchematNumeracji::getNazwa).orElse(null);
        // The scheme's raw pattern is narrowed to the invoice type, so a proforma and a VAT
        // invoice can show different patterns from the same scheme. With no scheme, both name and
        // pattern are null.
        String schemePattern = activeScheme.map(SchematNumeracji::getWzor)
                .map(wzor -> InvoiceNumberingType.forInvoiceType(currentModel.getRodzajFaktury()).resolvePattern(wzor))
                .orElse(null);

        if (isSimple) {
            formBuilder = new SimpleFakturaFormBuilder(podmiotService, produktService, slownikService,
                    getApplication().getKontekst(), formActions,
                    getApplication().getResourceBundle(), schemeName, schemePattern);
        } else {
            formBuilder = new FakturaFormBuilder(podmiotService, produktService, slownikService,
                    getApplication().getKontekst(), formActions,
                    getApplication().getResourceBundle(), schemeName, schemePattern);
        }

        // formBuilder is replaced even when there is no view to fill; the new builder is then used
        // only for its model.
        if (formRootPane != null) {
            formRootPane.getChildren().clear();
            // Must be set before buildFormView so the view is built for the right mode.
            formBuilder.setTrybTworzenia(trybTworzenia);
            BorderPane formView = formBuilder.buildFormView(currentModel);
            // The full layout is wider. For example, 1250 plus the 70 margin added in
            // resizeWindowWidthOnly gives a 1320 window, capped at the screen width.
            double targetWidth = isSimple ? 950.0 : 1250.0;
            formView.setMaxWidth(targetWidth);
            formView.setMinHeight(Region.USE_PREF_SIZE);
            StackPane.setAlignment(formView, Pos.TOP_CENTER);
            formRootPane.getChildren().add(formView);
            resizeWindowWidthOnly(targetWidth);
        }
    }

    @Override
    protected AbstractFormBuilder<FakturaDb> createFormBuilder() {
        // The base-class builder is always the simple form and gets the scheme's raw pattern, not
        // the type-specific one that rebuildForm uses.
        Optional<SchematNumeracji> activeScheme = resolveActiveNumberingScheme();
        notifyIfSchemeMissing(activeScheme);
        return new SimpleFakturaFormBuilder(podmiotService, produktService, slownikService,
                getApplication().getKontekst(), formActions,
                getApplication().getResourceBundle(),
                activeScheme.map(SchematNumeracji::getNazwa).orElse(null),
                activeScheme.map(SchematNumeracji::getWzor).orElse(null));
    }

    /**
     * Only warns; the form is still built, with null scheme name and pattern.
     */
    private void notifyIfSchemeMissing(Optional<SchematNumeracji> activeScheme) {
        if (activeScheme.isEmpty()) {
            getApplication().showNotification(
                    "Ustaw schemat numeracji w konfiguracji kontekstu",
                    "Brak schematu numeracji",
                    "warning");
        }
    }

    @Override
    protected FakturaDb createNewModel() {
        // Default currency and type, then the seller data and NIP from the active context when
        // there is one.
        FakturaDb f = new FakturaDb();
        f.setKodWaluty("PLN");
        f.setRodzajFaktury("VAT");

        if (getApplication().getKontekst() != null) {
            f.setKontekstNip(getApplication().getKontekst().getNip());
            applyKontekstToModel(f, getApplication().getKontekst());
        }
        return f;
    }

    private void applyKontekstToModel(FakturaDb model, Kontekst kontekst) {
        KontekstSellerApplier.applyTo(model, kontekst);
    }

    private void handleGusDataRequest(String nip, Consumer<PodmiotGusDto> onDataReceived) {
        // Only the length is checked. "123" is rejected and any string of ten or more characters
        // is sent on, digits or not.
        if (nip == null || nip.length() < 10) {
            getApplication().showNotification("Podano nieprawidłowy NIP", "Błąd walidacji", "warning");
            return;
        }

        executeBackgroundTask(() -> {
            log.info("Pobieranie danych GUS dla NIP: {}", nip);
            // join waits for the service's future inside the background task, so its result or
            // failure goes to the callbacks below.
            return gustawService.pobierzPodmiotGusDto(nip).join();
        }, dto -> {
            if (dto != null) {
                onDataReceived.accept(dto);
                getApplication().showNotification("Pobrano dane podmiotu: " + dto.getNazwa(), "GUS", "info");
            } else {
                getApplication().showNotification("Nie znaleziono podmiotu w GUS", "GUS", "warning");
            }
        }, ex -> {
            // An ambiguous NIP gets its own warning and is not logged as a connection error.
            if (GusMultipleResultsException.isInChain(ex)) {
                getApplication().showNotification(
                        "Znaleziono wiele działalności dla tego NIP — wprowadź dane ręcznie",
                        "GUS", "warning");
            } else {
                log.error("Błąd GUS", ex);
                getApplication().showNotification("Błąd połączenia z GUS: " + ex.getMessage(), "Błąd GUS", "error");
            }
        }, "Pobieranie danych z GUS...");
    }

    private void handleExchangeRateRequest(String currency, LocalDate date, Consumer<KursWalutyDto> onRate) {
        // Case and spaces are ignored, so " pln " is also rejected, because PLN needs no exchange
        // rate.
        if (currency == null || currency.isBlank() || "PLN".equalsIgnoreCase(currency.trim())) {
            getApplication().showNotification("Kurs pobiera się tylko dla waluty obcej.", "Kursy walut", "warning");
            return;
        }
        if (date == null) {
            getApplication().showNotification("Brak daty (sprzedaży/dostawy) do pobrania kursu.", "Kursy walut", "warning");
            return;
        }
        // Normalised once, for example " eur" becomes "EUR", and used both in the request and when
        // matching the returned rates.
        final String waluta = currency.trim().toUpperCase();

        executeBackgroundTask(() -> {
            log.info("Pobieranie kursu {} na dzień {}", waluta, date);
            return kursyWalutService.pobierzKursy(date, List.of(waluta)).join();
        }, kursy ->
                kursy.stream()
                        .filter(k -> waluta.equalsIgnoreCase(k.getWaluta()))
                        .findFirst()
                        .ifPresentOrElse(k -> {
                            onRate.accept(k);
                            getApplication().showNotification(
                                    "Pobrano kurs " + waluta + " z dnia " + k.getKursZDnia() + ": " + k.getKurs(),
                                    "Kursy walut", "info");
                        }, () -> getApplication().showNotification(
                                "Brak kursu dla " + waluta + " na " + date,
                                "Kursy walut", "warning")),
                ex -> {
                    log.error("Błąd pobierania kursu waluty", ex);
                    // join reports failures wrapped in CompletionException, so the cause's message
                    // is shown when there is one.
                    String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                    getApplication().showNotification("Błąd pobierania kursu: " + msg, "Kursy walut", "error");
                },
                "Pobieranie kursu waluty...");
    }

    /**
     * Falls back to the discriminator for a null type when there is no builder or model, so
     * numbering always gets a value.
     */
    String numberingDiscriminatorForCurrentModel() {
        FakturaDb model = formBuilder != null ? formBuilder.getModel() : null;
        String rodzaj = model != null ? model.getRodzajFaktury() : null;
        return InvoiceNumberingType.forInvoiceType(rodzaj).discriminator();
    }

    /**
     * Unlike prefillSuggestedNumber, this always passes the generated number to the callback and
     * does not check the model's current number. No error handler is given, and it reads the
     * context inside the task without a null check.
     */
    void handleAutoNumberRequest(Consumer<String> onNumberGenerated) {
        String dyskryminator = numberingDiscriminatorForCurrentModel();
        executeBackgroundTask(() ->
                schematNumeracjiService.generujPodgladNumeru(
                        getApplication().getKontekst().getIdSchematNumeracji(),
                        getApplication().getKontekst().getNip(),
                        dyskryminator
                ), number -> {
            onNumberGenerated.accept(number);
            getApplication().showNotification("Wygenerowano numer: " + number, "Autonumeracja", "info");
        }, null, "Generowanie numeru...");
    }

    @Override
    protected void preProcessModel(FakturaDb model) {
        // An id of zero or less marks an unsaved invoice: it is tied to the current context's NIP
        // and starts as a local draft. Saved invoices keep their status.
        if (model.getId() <= 0) {
            Kontekst kontekst = getApplication() != null ? getApplication().getKontekst() : null;
            if (kontekst != null) {
                model.setKontekstNip(kontekst.getNip());
            }
            model.setLocalStatus(LocalStatus.DRAFT);
        }
    }

    @Override
    protected void performSave(FakturaDb model) throws Exception {
        // Existing records go to update and new ones to create, so calling save on a stored
        // invoice does not duplicate it.
        if (model.getId() > 0) {
            performUpdate(model);
            return;
        }
        fakturaService.create(model);
    }

    @Override
    protected void performUpdate(FakturaDb model) {
        fakturaService.update(model);
    }

    @Override
    protected String getNotificationTitle(boolean isCreate) {
        return isCreate ? "Wystawianie faktury" : "Edycja faktury";
    }

    @Override
    protected String getSuccessMessage(FakturaDb model, boolean isCreate) {
        // The same message is used for create and update; a model without a number shows "null" in
        // the text.
        return "Faktura %s została zapisana".formatted(model.getNumerFaktury());
    }

    public void setKontekst(Kontekst kontekst) {
        // A null context is ignored. Without a builder model there is nothing to update, so the
        // new seller data applies only to models created later.
        if (kontekst == null) return;
        FakturaDb model = formBuilder != null ? formBuilder.getModel() : null;
        if (model != null) {
            applyKontekstToModel(model, kontekst);
            rebuildForm(simpleModeProperty.get(), model, trybTworzeniaDokumentu);
        }
    }

    /**
     * Loads all schemes on each call. The context's scheme id wins; only when the context has no
     * id does the code fall back to the scheme named "Standardowa Faktura Roczna". A missing match
     * gives an empty Optional.
     */
    private Optional<SchematNumeracji> resolveActiveNumberingScheme() {
        Integer selectedId = getApplication().getKontekst() != null
                ? getApplication().getKontekst().getIdSchematNumeracji()
                : null;

        return schematNumeracjiService.pobierzSchematy().stream()
                .filter(schemat -> {
                    if (selectedId != null) {
                        return selectedId.equals(schemat.getId());
                    }
                    return "Standardowa Faktura Roczna".equals(schemat.getNazwa());
                })
                .findFirst();
    }

    /**
     * Sets only the width to the content plus a 70 margin, capped by the visible screen width. The
     * height is reset only when it is unset or taller than the screen minus 60; for example, on a
     * 1080-high screen it becomes min(900, 1020) = 900.
     */
    private void resizeWindowWidthOnly(double contentWidth) {
        Stage stage = getCurrentStage();
        if (stage == null) return;

        double extraMarginWidth = 70.0;
        double targetWidth = contentWidth + extraMarginWidth;

        double maxWidth = Screen.getPrimary().getVisualBounds().getWidth();
        stage.setWidth(Math.min(targetWidth, maxWidth));
        double maxHeight = Screen.getPrimary().getVisualBounds().getHeight() - 60;
        double currentHeight = stage.getHeight();

        if (currentHeight <= 0 || currentHeight > maxHeight) {
            stage.setHeight(Math.min(900, maxHeight));
        }
        stage.centerOnScreen();
    }
}
