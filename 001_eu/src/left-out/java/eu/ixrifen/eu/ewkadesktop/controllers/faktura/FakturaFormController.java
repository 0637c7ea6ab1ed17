/*
 * Drives the invoice form. Each prepare entry point builds or copies a FakturaDb model and hands
 * it to rebuildForm, which picks the simple or extended builder from simpleModeProperty, resolves
 * the numbering scheme, and swaps the built view into formRootPane. The anonymous FakturaActions
 * is given to every builder, so UI requests for GUS data, auto numbering, exchange rates and
 * notifications come back to this controller's handlers. Those handlers run service calls through
 * executeBackgroundTask and hand results to the builder's consumers. trybTworzeniaDokumentu keeps
 * the create or edit mode across rebuilds, and saving picks create or update by the model id.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import atlantafx.base.controls.ToggleSwitch;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormBuilder;
import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormController;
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

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import lombok.extern.slf4j.Slf4j;

/**
 * As a Guice singleton, one instance is shared by every caller of the injector, so formBuilder,
 * the view-mode flag and the create/edit flag carry over from one prepare call to the next.
 */
@Slf4j
@Singleton
public class FakturaFormController extends AbstractFormController<FakturaDb, AbstractFormBuilder<FakturaDb>> {

    private final FakturaService fakturaService;
    private final PodmiotService podmiotService;
    private final ProduktService produktService;
    private final SlownikService slownikService;
    private final GustawService gustawService;
    private final KursyWalutService kursyWalutService;
    private final SchematNumeracjiService schematNumeracjiService;

    // Flaga trybu widoku: true=Simple, false=Extended (Domyślnie Simple)
    private final BooleanProperty simpleModeProperty = new SimpleBooleanProperty(true);

    // Obiekt akcji, którego implementacja jest wstrzykiwana do UI Buildera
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
            getApplication().showNotification("Funkcja sprawdzania statusu VAT nie jest jeszcze dostępna", "Info","info");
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
     * Read back by the one-argument rebuildForm, so switching between simple and extended view
     * keeps the current create or edit mode. Each three-argument rebuild overwrites it, and it
     * starts as true.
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

    /**
     * setupViewToggle runs after the base initialisation and only adds the mode switch when
     * rootPane is a BorderPane.
     */
    @Override
    public void initialize(java.net.URL url, java.util.ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        setupViewToggle();
    }

    /**
     * Passes false as the create flag and does not ask for a suggested number, so the invoice
     * keeps its stored number.
     */
    public void prepareEditInvoice(FakturaDb invoiceToEdit) {
        this.formBuilder = null;
        rebuildForm(simpleModeProperty.get(), invoiceToEdit, false);
    }

    public void prepareNewInvoice() {
        this.formBuilder = null;
        createNewModel();
        // A null model makes rebuildForm create a fresh default model with PLN, VAT and seller
        // data from the context.
        rebuildForm(simpleModeProperty.get(), null, true);
        // Must run after rebuildForm, because the suggestion reads the model from the newly built
        // formBuilder.
        prefillSuggestedNumber();
    }

    public void prepareNewProformaInvoice() {
        this.formBuilder = null;
        FakturaDb proforma = createNewModel();
        // The type is set before the rebuild so the scheme pattern and the numbering discriminator
        // are both resolved for a proforma, not for the default VAT type.
        proforma.setRodzajFaktury("PROFORMA");
        rebuildForm(simpleModeProperty.get(), proforma, true);
        prefillSuggestedNumber();
    }

    public void prepareInvoiceFromProforma(FakturaDb proforma) {
        this.formBuilder = null;
        // buildSimilarDraft returns a plain new model for a null proforma, and the source number
        // is then null too.
        FakturaDb draft = buildSimilarDraft(proforma);
        // Forces VAT whatever type buildSimilarDraft chose. For example, a copied PROFORMA type
        // becomes VAT here, and the proforma's number is recorded as the source.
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
     * Ustawia w polu numer faktury podgląd numeru ze schematu numeracji ({@code generujPodgladNumeru}),
     * bez komunikatu „Wygenerowano numer".
     * Nie nadpisuje pola, jeżeli użytkownik wpisał już własny numer.
     */
    private void prefillSuggestedNumber() {
        // Skips silently when there is no builder, no model or no context, so no background call
        // is made.
        if (formBuilder == null) return;
        var model = formBuilder.getModel();
        var kontekst = getApplication() != null ? getApplication().getKontekst() : null;
        if (model == null || kontekst == null) return;
        // An existing non-blank number is the user's own or a loaded one, and it is never replaced
        // by a suggestion.
        if (model.getNumerFaktury() != null && !model.getNumerFaktury().isBlank()) return;

        // The discriminator, scheme id and NIP are read before the task starts, so the background
        // call uses the values from the moment of the request.
        final String dyskryminator = numberingDiscriminatorForCurrentModel();
        final Integer idSchematu = kontekst.getIdSchematNumeracji();
        final String nip = kontekst.getNip();

        javafx.concurrent.Task<String> task = new javafx.concurrent.Task<>() {
            @Override protected String call() {
                return schematNumeracjiService.generujPodgladNumeru(idSchematu, nip, dyskryminator);
            }
        };
        executeBackgroundTask(task,
                null,
                null,
                // Sprawdzamy pole jeszcze raz (mogło się zmienić w trakcie obliczeń).
                numer -> {
                    // The suggestion is applied only when it is non-blank and the field is still
                    // empty at the moment the result arrives.
                    if (numer != null && !numer.isBlank()
                            && (model.getNumerFaktury() == null || model.getNumerFaktury().isBlank())) {
                        model.setNumerFaktury(numer);
                    }
                },
                ex -> log.warn("Nie udało się ustalić podpowiedzi numeru faktury", ex));
    }

    /**
     * Package-private helper for the "similar" and "from proforma" paths. Type examples: a null
     * source type gives VAT; a type InvoiceTypeHelper counts as a correction gives VAT; VAT stays
     * VAT; PROFORMA stays PROFORMA. A null source gives an untouched new model.
     */
    FakturaDb buildSimilarDraft(FakturaDb source) {
        FakturaDb draft = createNewModel();
        if (source == null) {
            return draft;
        }

        SimilarInvoiceDraftSupport.copyCommonFields(source, draft);
        String sourceRodzaj = source.getRodzajFaktury();
        draft.setRodzajFaktury(sourceRodzaj == null || InvoiceTypeHelper.isCorrection(sourceRodzaj)
                ? "VAT"
                : sourceRodzaj);
        // Runs after the type is chosen, as the last step before the draft is returned.
        SimilarInvoiceDraftSupport.markAsDraft(draft);
        return draft;
    }

    private void setupViewToggle() {
        if (rootPane instanceof BorderPane borderPane) {
            ToggleSwitch modeSwitch = new ToggleSwitch("Tryb uproszczony");
            // The bidirectional binding keeps the switch and the flag in step. The listener
            // rebuilds with the model held by the current builder, so values typed in the form
            // survive a view change.
            modeSwitch.selectedProperty().bindBidirectional(simpleModeProperty);

            // Listener przełączający widoki
            simpleModeProperty.addListener((obs, oldVal, newVal) -> rebuildForm(newVal));

            HBox topBar = new HBox(modeSwitch);
            topBar.setAlignment(Pos.CENTER_RIGHT);
            topBar.setPadding(new Insets(10, 20, 0, 0));
            // setTop replaces whatever node held the top region of the BorderPane.
            borderPane.setTop(topBar);
        }
    }

    /**
     * Ignores the given model and rebuilds from the current builder's model, or from a new one
     * when there is no builder.
     */
    @Override
    protected void setupForm(FakturaDb model) {
        rebuildForm(simpleModeProperty.get());
    }

    /**
     * With no builder yet, current is null and the three-argument version creates a default model.
     */
    private void rebuildForm(boolean isSimple) {
        FakturaDb current = formBuilder != null ? formBuilder.getModel() : null;
        rebuildForm(isSimple, current, trybTworzeniaDokumentu);
    }

    private void rebuildForm(boolean isSimple, FakturaDb modelToLoad, boolean trybTworzenia) {
        this.trybTworzeniaDokumentu = trybTworzenia;
        // Every later step, including the pattern lookup by invoice type, uses this model, so the
        // pattern follows the type already set on it.
        FakturaDb currentModel = modelToLoad != null ? modelToLoad : createNewModel();

        Optional<SchematNumeracji> activeScheme = resolveActiveNumberingScheme();
        notifyIfSchemeMissing(activeScheme);
        // With no scheme, both the name and the pattern are null and the builder gets no numbering
        // hints.
        String schemeName = activeScheme.map(SchematNumeracji::getNazwa).orElse(null);
        // The scheme holds one pattern, and InvoiceNumberingType picks the form that fits the
        // invoice type, so a proforma and a VAT invoice under one scheme can show different
        // patterns.
        String schemePattern = activeScheme
                .map(SchematNumeracji::getWzor)
                .map(wzor -> InvoiceNumberingType.forInvoiceType(currentModel.getRodzajFaktury()).resolvePattern(wzor))
                .orElse(null);

        if (isSimple) {
            formBuilder = new SimpleFakturaFormBuilder(
                    podmiotService, produktService, slownikService,
                    getApplication().getKontekst(), formActions, getApplication().getResourceBundle(),
                    schemeName, schemePattern);
        } else {
            formBuilder = new FakturaFormBuilder(
                    podmiotService, produktService, slownikService,
                    getApplication().getKontekst(), formActions, getApplication().getResourceBundle(),
                    schemeName, schemePattern);
        }

        // When formRootPane is null, the builder is still replaced but no view is built and the
        // window is not resized.
        if (formRootPane != null) {
            formRootPane.getChildren().clear();

            // Przekaż informację o stanie do buildera
            formBuilder.setTrybTworzenia(trybTworzenia);

            BorderPane formView = formBuilder.buildFormView(currentModel);

            // Simple view is 950 wide and extended view is 1250. After the 70 margin the window
            // becomes 1020 or 1320, capped at the screen width.
            double targetWidth = isSimple ? 950.0 : 1250.0;

            formView.setMaxWidth(targetWidth);
            // USE_PREF_SIZE stops the form from being squeezed below its preferred height.
            formView.setMinHeight(Region.USE_PREF_SIZE);

            StackPane.setAlignment(formView, Pos.TOP_CENTER);

            formRootPane.getChildren().add(formView);

            // Zmień wymiar okna
            resizeWindowWidthOnly(targetWidth);
        }
    }

    /**
     * Always builds the simple builder and passes the scheme pattern unchanged, without the
     * per-type resolution that rebuildForm applies.
     */
    @Override
    protected AbstractFormBuilder<FakturaDb> createFormBuilder() {
        Optional<SchematNumeracji> activeScheme = resolveActiveNumberingScheme();
        notifyIfSchemeMissing(activeScheme);
        return new SimpleFakturaFormBuilder(
                podmiotService, produktService, slownikService,
                getApplication().getKontekst(), formActions, getApplication().getResourceBundle(),
                activeScheme.map(SchematNumeracji::getNazwa).orElse(null),
                activeScheme.map(SchematNumeracji::getWzor).orElse(null)
        );
    }

    /**
     * Runs on every rebuild, so each rebuild without a scheme shows the warning again.
     */
    private void notifyIfSchemeMissing(Optional<SchematNumeracji> activeScheme) {
        if (activeScheme.isEmpty()) {
            getApplication().showNotification(
                    "Ustaw schemat numeracji w konfiguracji kontekstu",
                    "Brak schematu numeracji",
                    "warning");
        }
    }

    /**
     * PLN and VAT are defaults. The context NIP and seller data are filled in only when a context
     * is selected, otherwise those fields stay unset.
     */
    @Override
    protected FakturaDb createNewModel() {
        FakturaDb f = new FakturaDb();
        // Ustaw domyślne wartości
        f.setKodWaluty("PLN");
        f.setRodzajFaktury("VAT");
        // Ustawienie danych z kontekstu
        if (getApplication().getKontekst() != null) {
            f.setKontekstNip(getApplication().getKontekst().getNip());
            applyKontekstToModel(f, getApplication().getKontekst());
        }
        return f;
    }

    private void applyKontekstToModel(FakturaDb model, Kontekst kontekst) {
        KontekstSellerApplier.applyTo(model, kontekst);
    }

    /**
     * The NIP check is length only: "123456789" (9 characters) is rejected, while 10 or more
     * characters of any kind go to GUS.
     */
    private void handleGusDataRequest(String nip, Consumer<PodmiotGusDto> onDataReceived) {
        if (nip != null && nip.length() >= 10) {
            executeBackgroundTask(
                    () -> {
                        log.info("Pobieranie danych GUS dla NIP: {}", nip);
                        // join blocks only the background worker until the lookup future
                        // completes.
                        return gustawService.pobierzPodmiotGusDto(nip).join();
                    },
                    dto -> {
                        // A null result leaves the form untouched and only shows a warning; the
                        // consumer is not called.
                        if (dto != null) {
                            onDataReceived.accept(dto);
                            getApplication().showNotification("Pobrano dane podmiotu: " + dto.getNazwa(), "GUS", "info");
                        } else {
                            getApplication().showNotification("Nie znaleziono podmiotu w GUS", "GUS", "warning");
                        }
                    },
                    ex -> {
                        // Wiele wyników dla NIP to nie awaria —
                        // pokazujemy komunikat z informacją, co zrobić.
                        if (GusMultipleResultsException.isInChain(ex)) {
                            getApplication().showNotification(
                                    "Znaleziono wiele działalności dla tego NIP — wprowadź dane ręcznie",
                                    "GUS", "warning");
                            return;
                        }
                        // Any other failure, except the several-businesses case above, is logged
                        // and its message is shown as an error.
                        log.error("Błąd GUS", ex);
                        getApplication().showNotification("Błąd połączenia z GUS: " + ex.getMessage(), "Błąd GUS", "error");
                    },
                    "Pobieranie danych z GUS..."
            );
        } else {
            getApplication().showNotification("Podano nieprawidłowy NIP", "Błąd walidacji", "warning");
        }
    }

    /**
     * Pobiera kurs waluty obcej na datę transakcji (dzień sprzedaży/dostawy).
     */
    private void handleExchangeRateRequest(String currency, LocalDate date, Consumer<KursWalutyDto> onRate) {
        // The check trims and ignores case, so " pln " counts as PLN and no rate is fetched.
        if (currency == null || currency.isBlank() || "PLN".equalsIgnoreCase(currency.trim())) {
            getApplication().showNotification("Kurs pobiera się tylko dla waluty obcej.", "Kursy walut", "warning");
            return;
        }
        if (date == null) {
            getApplication().showNotification("Brak daty (sprzedaży/dostawy) do pobrania kursu.", "Kursy walut", "warning");
            return;
        }
        // " eur " becomes "EUR", and this normalised code is used both for the request and for
        // matching the returned rates.
        final String waluta = currency.trim().toUpperCase();

        executeBackgroundTask(
                () -> {
                    log.info("Pobieranie kursu {} na dzień {}", waluta, date);
                    return kursyWalutService.pobierzKursy(date, List.of(waluta)).join();
                },
                kursy -> kursy.stream()
                        .filter(k -> waluta.equalsIgnoreCase(k.getWaluta()))
                        .findFirst()
                        .ifPresentOrElse(
                                k -> {
                                    // Only the first rate whose currency matches, ignoring case,
                                    // is passed on. The notification shows the date the returned
                                    // rate is from.
                                    onRate.accept(k);
                                    getApplication().showNotification(
                                            "Pobrano kurs " + waluta + " z dnia " + k.getKursZDnia() + ": " + k.getKurs(),
                                            "Kursy walut", "info");
                                },
                                () -> getApplication().showNotification(
                                        "Brak kursu dla " + waluta + " na " + date,
                                        "Kursy walut", "warning")),
                ex -> {
                    log.error("Błąd pobierania kursu waluty", ex);
                    // CompletableFuture.join wraps failures in CompletionException, so the cause's
                    // message is preferred when one is present.
                    String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                    getApplication().showNotification("Błąd pobierania kursu: " + msg, "Kursy walut", "error");
                },
                "Pobieranie kursu waluty..."
        );
    }

    /**
     * An id of zero or less marks a new invoice, the same rule performSave uses to choose create.
     * Existing invoices keep their NIP and status.
     */
    @Override
    protected void preProcessModel(FakturaDb model) {
        // Nadaj domyślny status lokalny dla nowych faktur
        if (model.getId() <= 0) {
            Kontekst kontekst = getApplication() != null ? getApplication().getKontekst() : null;
            if (kontekst != null) {
                model.setKontekstNip(kontekst.getNip());
            }
            model.setLocalStatus(eu.ixrifen.eu.ewkadesktop.enums.LocalStatus.DRAFT);
        }
    }

    /**
     * Dyskryminator schematu numeracji wyznaczony z bieżącej wartości pola „Rodzaj faktury" w modelu.
     */
    String numberingDiscriminatorForCurrentModel() {
        // Without a builder or a type, forInvoiceType gets null, and that also yields a
        // discriminator.
        FakturaDb model = formBuilder != null ? formBuilder.getModel() : null;
        String rodzaj = model != null ? model.getRodzajFaktury() : null;
        return InvoiceNumberingType.forInvoiceType(rodzaj).discriminator();
    }

    /**
     * Unlike prefillSuggestedNumber, the generated number goes to the consumer without checking
     * the field, and a notification is shown. No error handler is passed.
     */
    void handleAutoNumberRequest(Consumer<String> onNumberGenerated) {
        String dyskryminator = numberingDiscriminatorForCurrentModel();
        executeBackgroundTask(
                () -> schematNumeracjiService.generujPodgladNumeru(
                        getApplication().getKontekst().getIdSchematNumeracji(),
                        getApplication().getKontekst().getNip(),
                        dyskryminator),
                number -> {
                    onNumberGenerated.accept(number);
                    getApplication().showNotification("Wygenerowano numer: " + number, "Autonumeracja", "info");
                },
                null,
                "Generowanie numeru..."
        );
    }

    /**
     * Example: id 15 goes through performUpdate, while id 0 goes to create.
     */
    @Override
    protected void performSave(FakturaDb model) throws Exception {
        // fakturaService.create tworzy nową fakturę
        // fakturaService.update aktualizuje istniejącą
        if (model.getId() > 0) {
            performUpdate(model);
        } else {
            fakturaService.create(model);
        }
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
        return "Faktura %s została zapisana".formatted(model.getNumerFaktury());
    }

    /**
     * A null context is ignored. The new seller data are applied to the current model and the form
     * is rebuilt in the same view and mode, while the scheme is still resolved from the
     * application's context.
     */
    public void setKontekst(Kontekst kontekst) {
        if (kontekst == null) {
            return;
        }

        FakturaDb model = formBuilder != null ? formBuilder.getModel() : null;
        if (model != null) {
            applyKontekstToModel(model, kontekst);
            rebuildForm(simpleModeProperty.get(), model, trybTworzeniaDokumentu);
        }
    }

    /**
     * A context with a scheme id matches only by id. Without an id, the scheme named "Standardowa
     * Faktura Roczna" is used. The first match wins, and no match gives an empty Optional. All
     * schemes are loaded on each call.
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
     * The height changes only when it is unset or taller than the screen. Example: a visual height
     * of 1040 gives a cap of 980, so the height becomes min(900, 980) = 900.
     */
    private void resizeWindowWidthOnly(double contentWidth) {
        javafx.stage.Stage stage = getCurrentStage();
        if (stage == null) return;

        // Dodaj margines na border okna
        double extraMarginWidth = 70;
        double targetWidth = contentWidth + extraMarginWidth;

        // Ogranicz szerokość do rozmiaru ekranu
        double maxWidth = javafx.stage.Screen.getPrimary().getVisualBounds().getWidth();
        stage.setWidth(Math.min(targetWidth, maxWidth));

        // Ustaw standardową wysokość, jeśli jest nieustalona lub przekracza ekran
        double maxHeight = javafx.stage.Screen.getPrimary().getVisualBounds().getHeight() - 60;
        double currentHeight = stage.getHeight();
        if (currentHeight <= 0 || currentHeight > maxHeight) {
            stage.setHeight(Math.min(900, maxHeight));
        }

        stage.centerOnScreen();
    }
}
