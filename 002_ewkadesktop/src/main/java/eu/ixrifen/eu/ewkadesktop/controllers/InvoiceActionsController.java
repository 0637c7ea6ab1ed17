/*
 * Runs the actions a user starts on one invoice from the invoice table: sending it to KSeF or
 * issuing it offline, technical correction, status checks, editing and deleting, starting new
 * invoices from an existing one, and exporting or previewing invoice, UPO and QR data. Slow work
 * is wrapped in JavaFX Tasks, mostly built by InvoiceActionFactory. Each task goes to the
 * inherited executeBackgroundTask together with the masker pane, the main content and success and
 * error handlers. Services come in through the injected constructor. The UI parts come in later
 * through wireUi, which must run before any handler that touches the table, masker or callbacks.
 * Success paths usually reload the table with its current filters, and a concurrent map caches
 * which invoices have a UPO available.
 */
package eu.ixrifen.eu.ewkadesktop.controllers;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.CorrectionFakturaFormController;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.FakturaFormController;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.InvoicePreviewController;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.QrCodeDialogController;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.RozFakturaFormController;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.UpoPreviewController;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.ZalFakturaFormController;
import eu.ixrifen.eu.ewkadesktop.controllers.managers.FakturaTableManager;
import eu.ixrifen.eu.ewkadesktop.controllers.managers.InvoiceActionFactory;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.controls.LastLocationManager;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceDirectionClassifier;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceFilenameHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.KorektaTechniczna;
import eu.ixrifen.eu.ewkadesktop.helpers.KsefSendErrorFormatter;
import eu.ixrifen.eu.ewkadesktop.helpers.SkrotKoduI;
import eu.ixrifen.eu.ewkadesktop.helpers.ViewHelper;
import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;
import eu.ixrifen.eu.ewkadesktop.model.validation.InvoiceValidationRunResult;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefOfflineInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefQrService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaUpoService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import javafx.beans.property.ObjectProperty;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.MaskerPane;

/**
 * Holds no invoice of its own: every handler takes the invoice to act on as a parameter. The only
 * state beyond the injected services and wired UI parts is the UPO availability cache and the
 * replaceable confirmation predicate. Many handlers first check status, kind or direction and
 * return after a notification when the action is not allowed.
 */
@Slf4j
public class InvoiceActionsController extends AbstractController {

    /**
     * Services are injected once in the constructor and shared by the handlers. settingsService is
     * only read, to get the preview language.
     */
    private final FakturaService fakturaService;
    private final InvoiceActionFactory invoiceActionFactory;
    private final KsefQrService ksefQrService;
    private final FakturaUpoService fakturaUpoService;
    private final UstawieniaService settingsService;
    /**
     * Maps an invoice id to whether a UPO can be fetched for it. The preload thread and the UPO
     * XML save handler write to it, and isUpoAvailableForInvoice reads it, which is why a
     * concurrent map is used. An entry overrides the metadata check until clearUpoCache empties
     * the map.
     */
    private final Map<Long, Boolean> upoAvailabilityCache = new ConcurrentHashMap<>();

    /**
     * Set by wireUi and null until then, so a handler called earlier fails on its first use of the
     * masker, table manager, table view or callbacks. kontekstProperty is checked for null only
     * inside isSalesInvoice.
     */
    private MaskerPane maskerPane;
    private BorderPane mainContent;
    private FakturaTableManager tableManager;
    private TableView<FakturaDb> fakturyTableView;
    private ObjectProperty<Kontekst> kontekstProperty;
    private InvoiceActionUiCallbacks uiCallbacks;

    /**
     * Guice supplies the five services here; the UI collaborators are handed over separately
     * through wireUi.
     */
    @Inject
    public InvoiceActionsController(FakturaService fakturaService, InvoiceActionFactory invoiceActionFactory,
            KsefQrService ksefQrService, FakturaUpoService fakturaUpoService, UstawieniaService settingsService) {
        this.fakturaService = fakturaService;
        this.invoiceActionFactory = invoiceActionFactory;
        this.ksefQrService = ksefQrService;
        this.fakturaUpoService = fakturaUpoService;
        this.settingsService = settingsService;
    }

    /**
     * Stores the six UI collaborators the handlers use. Calling it again replaces all of them, so
     * later reloads, dialogs and callbacks go to the most recently wired view.
     */
    public void wireUi(MaskerPane maskerPane, BorderPane mainContent, FakturaTableManager tableManager,
            TableView<FakturaDb> fakturyTableView, ObjectProperty<Kontekst> kontekstProperty,
            InvoiceActionUiCallbacks uiCallbacks) {
        this.maskerPane = maskerPane;
        this.mainContent = mainContent;
        this.tableManager = tableManager;
        this.fakturyTableView = fakturyTableView;
        this.kontekstProperty = kontekstProperty;
        this.uiCallbacks = uiCallbacks;
    }

    /**
     * Pro-formas are refused before anything is logged or built. On success a notification is
     * shown with the invoice attached and the table reloads with its current filters. Any failure
     * goes to uiCallbacks.showKsefSendError.
     */
    public void handleGenerateAndSendXml(FakturaDb faktura) {
        if (rejectProforma(faktura, "Faktury pro-forma nie wysyła się do KSeF")) return;
        log.info("Wysyłka KSeF: {}", faktura.getNumerFaktury());

        Task<Void> task = invoiceActionFactory.createKsefSendTask(faktura);

        executeBackgroundTask(
                task,
                maskerPane,
                mainContent,
                success -> {
                    getApplication().showInvoiceNotification("Wysłano fakturę do KSeF", "Sukces", "info", faktura);
                    tableManager.reloadUsingCurrentFilters();
                },
                uiCallbacks::showKsefSendError
        );
    }

    public void handleIssueOffline(FakturaDb faktura) {
        if (rejectProforma(faktura, "Faktury pro-forma nie wystawia się w trybie offline")) return;
        log.info("Wystawianie offline: {}", faktura.getNumerFaktury());

        // Passes the active context NIP when a context is set, otherwise null.
        Task<KsefOfflineInvoiceService.WynikWystawienia> task = invoiceActionFactory.createOfflineIssueTask(faktura,
                kontekstProperty.get() != null ? kontekstProperty.get().getNip() : null);

        executeBackgroundTask(
                task,
                maskerPane,
                mainContent,
                wynik -> {
                    // The deadline is read from the invoice returned by the task, not from the
                    // argument. When a deadline is set, the message names its date followed by end
                    // of day; when it is null, the message uses a generic next-business-day
                    // wording instead.
                    java.time.LocalDateTime termin = wynik.faktura().getTerminWysylki();
                    getApplication().showInvoiceNotification(
                            "Faktura wystawiona offline. Prześlij ją do KSeF do "
                                    + (termin != null ? termin.toLocalDate() + " (koniec dnia)" : "końca następnego dnia roboczego")
                                    + " — Narzędzia → Wyślij zaległe faktury offline.",
                            "Wystawiono offline", "info", wynik.faktura());
                    tableManager.reloadUsingCurrentFilters();
                },
                uiCallbacks::showKsefSendError
        );
    }

    /**
     * A null invoice is ignored without any message. Otherwise KorektaTechniczna.wymagana decides
     * whether the invoice qualifies, and an ineligible invoice gets a warning. An eligible one
     * goes through a confirmation dialog, and only OK starts the correction task.
     */
    public void handleTechnicalCorrection(FakturaDb faktura) {
        if (faktura == null) return;
        if (!KorektaTechniczna.wymagana(faktura)) {
            getApplication().showNotification(
                    "Korekta techniczna dotyczy wyłącznie faktury wystawionej offline, którą KSeF "
                            + "odrzucił i która nie ma numeru KSeF.",
                    "Niedozwolona operacja", "warning");
            return;
        }

        // The detail text includes the rejection reason from
        // KorektaTechniczna.przyczynaOdrzucenia, so the user sees why the earlier submission
        // failed before confirming.
        Alert alert = Dialogi.potwierdzenie(
                "Korekta techniczna",
                "Wysłać korektę techniczną faktury " + faktura.getNumerFaktury() + "?",
                "Przyczyna odrzucenia: " + KorektaTechniczna.przyczynaOdrzucenia(faktura) + "\n\n"
                        + "Program wyśle aktualną treść faktury w sesji interaktywnej, wskazując KSeF "
                        + "skrót odrzuconego dokumentu. Kod QR I z wydruku u kontrahenta zacznie wtedy "
                        + "prowadzić do poprawionej faktury.\n\n"
                        + "Korekta techniczna służy wyłącznie usunięciu błędu technicznego "
                        + "(np. niezgodności ze schematem). Jeśli trzeba zmienić treść faktury, "
                        + "wystaw fakturę korygującą po nadaniu numeru KSeF.");
        alert.initOwner(getRootStage());
        // Closing the dialog yields an empty Optional, and any button other than OK returns early;
        // in both cases no task is created.
        alert.showAndWait().ifPresent(response -> {
            if (response != ButtonType.OK) return;
            log.info("Korekta techniczna: {}", faktura.getNumerFaktury());

            // The task is built only after confirmation. Errors go to the same KSeF send error
            // callback as a normal send.
            Task<Void> task = invoiceActionFactory.createTechnicalCorrectionTask(faktura);
            executeBackgroundTask(
                    task,
                    maskerPane,
                    mainContent,
                    success -> {
                        getApplication().showInvoiceNotification("Korekta techniczna przyjęta przez KSeF.",
                                "Sukces", "info", faktura);
                        tableManager.reloadUsingCurrentFilters();
                    },
                    uiCallbacks::showKsefSendError
            );
        });
    }

    /**
     * Deletion passes the status gate only for DRAFT, ERROR and SENT_UNCONFIRMED. Two guards
     * follow in order: a settled pro-forma is blocked, and a SENT_UNCONFIRMED record needs the
     * extra warning confirmation. Only then is the final delete confirmation shown.
     */
    public void handleDeleteInvoice(FakturaDb faktura) {
        if (faktura.getLocalStatus() != LocalStatus.DRAFT && faktura.getLocalStatus() != LocalStatus.ERROR
                && faktura.getLocalStatus() != LocalStatus.SENT_UNCONFIRMED) {
            getApplication().showNotification("Można usuwać tylko faktury w statusie SZKIC lub BŁĄD.", "Niedozwolona operacja", "warning");
            return;
        }
        if (blokujGdyProformaRozliczona(faktura, "usunąć")) return;
        if (!potwierdzOperacjeNaFakturzeBezPotwierdzenia(faktura, "usunąć")) return;

        Alert alert = Dialogi.potwierdzenie(
                "Potwierdzenie usunięcia",
                "Czy na pewno chcesz usunąć fakturę " + faktura.getNumerFaktury() + "?",
                "Operacja jest nieodwracalna."
        );
        alert.initOwner(getRootStage());
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // The delete runs directly inside the dialog callback, with no background task.
                // Any exception is logged and reported with its message, and the table reloads
                // only when delete returns normally.
                try {
                    fakturaService.delete(faktura);
                    tableManager.reloadUsingCurrentFilters();
                    getApplication().showNotification("Faktura została usunięta.", "Sukces", "info");
                } catch (Exception e) {
                    log.error("Błąd podczas usuwania faktury", e);
                    getApplication().showNotification("Nie udało się usunąć faktury: " + e.getMessage(), "Błąd", "error");
                }
            }
        });
    }

    /**
     * Returns true after a warning when the invoice is a pro-forma already settled by another
     * invoice, and callers then stop. The lookup uses the application context NIP (null when no
     * context is set) and the pro-forma number. A null or blank result means not settled. Null
     * invoices and non-pro-formas return false without any lookup.
     */
    private boolean blokujGdyProformaRozliczona(FakturaDb faktura, String operacja) {
        if (faktura == null || !InvoiceTypeHelper.isProforma(faktura.getRodzajFaktury())) return false;
        Kontekst kontekst = getApplication().getKontekst();
        String rozliczajaca = fakturaService.findNumerFakturyWystawionejZProformy(
                kontekst != null ? kontekst.getNip() : null, faktura.getNumerFaktury());
        if (rozliczajaca == null || rozliczajaca.isBlank()) return false;
        getApplication().showNotification(
                "Nie można " + operacja + " pro-formy rozliczonej fakturą " + rozliczajaca
                        + ". Zmiana numeru zerwałaby powiązanie dokumentów.",
                "Pro-forma rozliczona", "warning");
        return true;
    }

    /**
     * Only SENT_UNCONFIRMED invoices qualify; null and every other status get a warning. The task
     * returns the refreshed record: the table reload is requested first, then the outcome is
     * reported from the record's new status. On failure the message stresses that the record stays
     * unconfirmed and must not be resent.
     */
    public void handleCheckKsefStatus(FakturaDb faktura) {
        if (faktura == null || faktura.getLocalStatus() != LocalStatus.SENT_UNCONFIRMED) {
            getApplication().showNotification(
                    "Ta akcja dotyczy faktur wysłanych do KSeF bez potwierdzenia statusu.",
                    "Niedozwolona operacja", "warning");
            return;
        }
        log.info("Sprawdzanie statusu KSeF faktury: {}", faktura.getNumerFaktury());

        Task<FakturaDb> task = invoiceActionFactory.createStatusCheckTask(faktura);
        executeBackgroundTask(
                task,
                maskerPane,
                mainContent,
                odswiezona -> {
                    tableManager.reloadUsingCurrentFilters();
                    pokazWynikSprawdzeniaStatusu(odswiezona);
                },
                blad -> getApplication().showNotification(
                        "Nie udało się sprawdzić statusu faktury w KSeF: "
                                + KsefSendErrorFormatter.buildMessage(blad)
                                + " Faktura pozostaje oznaczona jako wysłana bez potwierdzenia "
                                + "— NIE wysyłaj jej ponownie.",
                        "Sprawdzanie statusu", "error")
        );
    }

    /**
     * Chooses the message from the refreshed local status. ISSUED shows the assigned KSeF number,
     * ERROR shows the rejection reason, and DRAFT says the document never reached KSeF. Every
     * other status, SENT_UNCONFIRMED included, says processing continues, and only that case uses
     * a plain notification without the invoice attached.
     */
    private void pokazWynikSprawdzeniaStatusu(FakturaDb odswiezona) {
        if (odswiezona == null) return;
        switch (odswiezona.getLocalStatus()) {
            case ISSUED -> getApplication().showInvoiceNotification(
                    "KSeF potwierdził fakturę. Nadany numer: " + odswiezona.getNumerKSeF(),
                    "Status potwierdzony", "info", odswiezona);
            case ERROR -> getApplication().showInvoiceNotification(
                    "KSeF odrzucił tę fakturę: " + przyczynaOdrzucenia(odswiezona)
                            + " Po poprawieniu można ją wysłać ponownie.",
                    "Faktura odrzucona", "warning", odswiezona);
            case DRAFT -> getApplication().showInvoiceNotification(
                    "KSeF nie zna tego dokumentu, mimo że sesja jest już zamknięta — faktura do niego "
                            + "nie dotarła. Wróciła do szkiców i trzeba ją wysłać jeszcze raz.",
                    "Faktura nie dotarła do KSeF", "warning", odswiezona);
            default -> getApplication().showNotification(
                    "KSeF nadal przetwarza tę fakturę — numeru jeszcze nie ma. Nie wysyłaj jej "
                            + "ponownie; sprawdź status później.",
                    "Przetwarzanie trwa", "info");
        }
    }

    /** Składa kod i opis przyczyny odrzucenia z metadanych w jedno zdanie. */
    private static String przyczynaOdrzucenia(FakturaDb faktura) {
        // Key absent, null, and non-String values are handled differently: a non-String value
        // makes the read throw ClassCastException. With description "bad schema" and code "450"
        // the result is "(450) bad schema". With only a code the result says the code carries no
        // details.
        if (faktura.getMetadata() == null) return "KSeF nie podał przyczyny.";
        String opis = faktura.getMetadata().get("statusDescription");
        String kod = faktura.getMetadata().get("statusCode");
        // A blank description counts as absent, so the result falls through to the code-only
        // wording or the no-reason wording.
        if (opis != null && !opis.isBlank()) return (kod != null ? "(" + kod + ") " : "") + opis;
        return kod != null ? "kod " + kod + " (ten kod nie niesie szczegółów przyczyny)." : "KSeF nie podał przyczyny.";
    }

    /* Faktura ze statusem SENT_UNCONFIRMED najprawdopodobniej JEST w KSeF —
       brak numeru to tylko nasza niewiedza o wyniku przetwarzania. */
    private boolean potwierdzOperacjeNaFakturzeBezPotwierdzenia(FakturaDb faktura, String operacja) {
        // Any status other than SENT_UNCONFIRMED passes without asking. For SENT_UNCONFIRMED the
        // answer comes from the current predicate, which by default is the warning dialog below.
        if (faktura.getLocalStatus() != LocalStatus.SENT_UNCONFIRMED) return true;
        return potwierdzenieOperacjiBezPotwierdzenia.test(faktura, operacja);
    }

    /**
     * Defaults to the warning dialog through a method reference bound to this instance. Field
     * initializers run during construction, so the default is in place before any handler can run.
     */
    private BiPredicate<FakturaDb, String> potwierdzenieOperacjiBezPotwierdzenia = this::zapytajOOperacjeBezPotwierdzenia;

    /* Pozwala podmienić dialog potwierdzenia operacji. */
    void setPotwierdzenieOperacjiBezPotwierdzenia(BiPredicate<FakturaDb, String> potwierdzenie) {
        // Package-private, so only code in the controllers package can replace it. The replacement
        // receives the invoice and the operation verb, and returning true lets the edit or delete
        // proceed.
        this.potwierdzenieOperacjiBezPotwierdzenia = potwierdzenie;
    }

    /**
     * Shows a warning with TAK and ANULUJ buttons, owned by the root stage, and returns true only
     * when TAK is chosen; ANULUJ and closing the window both count as refusal. The verb is
     * inserted into the question, so for deletion it reads Na pewno usunąć?.
     */
    private boolean zapytajOOperacjeBezPotwierdzenia(FakturaDb faktura, String operacja) {
        Alert alert = Dialogi.alert(
                Alert.AlertType.WARNING,
                "Faktura wysłana bez potwierdzenia",
                "Faktura " + faktura.getNumerFaktury()
                        + " została wysłana do KSeF, ale nie mamy potwierdzenia. Na pewno " + operacja + "?",
                "Dokument najprawdopodobniej JEST w KSeF — brakuje tylko numeru, bo odczyt statusu "
                        + "się nie udał albo przetwarzanie jeszcze trwa. Dopóki numeru nie ma, KSeF "
                        + "może go jeszcze odrzucić.\n\n"
                        + "Edycja ani usunięcie rekordu w programie nie zmieni niczego w KSeF: faktura "
                        + "pozostanie tam w niezmienionej postaci, a Ty stracisz jej ślad lokalnie. "
                        + "Usunięcie zwalnia dodatkowo numer faktury — kolejna dostanie ten sam, którego "
                        + "KSeF już używa dla tego sprzedawcy.\n\n"
                        + "Edycja NIE odblokuje wysyłki: dopóki nie wiadomo, czy dokument jest w KSeF, "
                        + "ponowna wysyłka pozostaje zablokowana, żeby nie powstał duplikat.\n\n"
                        + "Zamiast tego użyj akcji „Sprawdź status w KSeF” — dociągnie numer, pokaże "
                        + "odrzucenie albo stwierdzi, że dokument do KSeF nie dotarł.",
                Dialogi.TAK, Dialogi.ANULUJ);
        alert.initOwner(getRootStage());
        return alert.showAndWait().filter(odp -> odp == Dialogi.TAK).isPresent();
    }

    /**
     * Editing uses the same status gate and the same two guards as deletion, with edytować as the
     * verb. The form is chosen by invoice kind: correction kinds first, then ZAL, then ROZ, and
     * any other kind opens the general form.
     */
    public void handleEditInvoice(FakturaDb faktura) {
        if (faktura.getLocalStatus() != LocalStatus.DRAFT && faktura.getLocalStatus() != LocalStatus.ERROR
                && faktura.getLocalStatus() != LocalStatus.SENT_UNCONFIRMED) {
            getApplication().showNotification(
                    "Można edytować tylko szkice i błędne faktury.", "Błąd", "warning");
            return;
        }
        if (blokujGdyProformaRozliczona(faktura, "edytować")) return;
        if (!potwierdzOperacjeNaFakturzeBezPotwierdzenia(faktura, "edytować")) return;

        String rodzaj = faktura.getRodzajFaktury();
        final String fxmlPath;
        // Because the correction test runs first, any kind that InvoiceTypeHelper counts as a
        // correction opens the correction form before ZAL or ROZ are compared. The literal-first
        // comparisons do not throw on a null kind.
        if (InvoiceTypeHelper.isCorrection(rodzaj))
            fxmlPath = "fxml/faktura/correction-faktura-form.fxml";
        else if ("ZAL".equals(rodzaj)) fxmlPath = "fxml/faktura/zal-faktura-form.fxml";
        else if ("ROZ".equals(rodzaj)) fxmlPath = "fxml/faktura/roz-faktura-form.fxml";
        else fxmlPath = "fxml/faktura/faktura-form.fxml";

        // The loaded controller is prepared according to its runtime type, checked in this order.
        // The first match wins, and a controller of none of these types opens without being
        // prepared.
        openModalAndWait(
                fxmlPath,
                "Edycja faktury: " + faktura.getNumerFaktury(),
                controller -> {
                    if (controller instanceof CorrectionFakturaFormController correctionController)
                        correctionController.prepareEditInvoice(faktura);
                    else if (controller instanceof ZalFakturaFormController zalController)
                        zalController.prepareEditInvoice(faktura);
                    else if (controller instanceof RozFakturaFormController rozController)
                        rozController.prepareEditInvoice(faktura);
                    else if (controller instanceof FakturaFormController formController)
                        formController.prepareEditInvoice(faktura);
                }
        );
        // Runs once openModalAndWait returns. The same invoice object is passed to select after
        // the reload, so whether a row is reselected depends on how the reloaded items compare to
        // it.
        tableManager.reloadUsingCurrentFilters();
        fakturyTableView.getSelectionModel().select(faktura);
    }

    /**
     * Refuses pro-formas first, then any invoice that InvoiceDirectionClassifier does not count as
     * sales for the current context NIP. The correction form opens with no title argument and is
     * prepared from the source invoice, and the table reloads once the modal returns.
     */
    public void handleIssueCorrection(FakturaDb sourceInvoice) {
        if (rejectProforma(sourceInvoice, "Do faktury pro-forma nie wystawia się korekty")) return;
        if (!isSalesInvoice(sourceInvoice)) {
            getApplication().showNotification("Korektę można wystawić tylko do faktury sprzedażowej.", "Błąd", "warning");
            return;
        }
        openModalAndWait(
                "fxml/faktura/correction-faktura-form.fxml",
                null,
                controller -> {
                    if (controller instanceof CorrectionFakturaFormController correctionController)
                        correctionController.prepareCorrectionFromInvoice(sourceInvoice);
                }
        );
        tableManager.reloadUsingCurrentFilters();
    }

    /**
     * Opens the correction form without a source invoice, so no status, kind or direction check
     * applies; the table reloads afterwards.
     */
    public void handleIssueNewCorrection() {
        openModalAndWait(
                "fxml/faktura/correction-faktura-form.fxml",
                null,
                controller -> {
                    if (controller instanceof CorrectionFakturaFormController correctionController)
                        correctionController.prepareNewCorrectionInvoice();
                }
        );
        tableManager.reloadUsingCurrentFilters();
    }

    /**
     * Accepts only a non-null pro-forma. It runs the same settled-pro-forma lookup as
     * blokujGdyProformaRozliczona, and a non-blank result stops the action and names the settling
     * invoice. This keeps the action from turning one pro-forma into a second VAT invoice.
     */
    public void handleIssueVatFromProforma(FakturaDb proforma) {
        if (proforma == null || !InvoiceTypeHelper.isProforma(proforma.getRodzajFaktury())) {
            getApplication().showNotification("Tę akcję można wykonać tylko na fakturze pro-forma.", "Błąd", "warning");
            return;
        }
        Kontekst kontekst = getApplication().getKontekst();
        String kontekstNip = kontekst != null ? kontekst.getNip() : null;
        String juzWystawiona = fakturaService.findNumerFakturyWystawionejZProformy(
                kontekstNip, proforma.getNumerFaktury());
        if (juzWystawiona != null && !juzWystawiona.isBlank()) {
            getApplication().showNotification(
                    "Ta pro-forma została już rozliczona fakturą " + juzWystawiona + ".",
                    "Pro-forma rozliczona", "warning");
            return;
        }
        openModalAndWait(
                "fxml/faktura/faktura-form.fxml",
                null,
                controller -> {
                    if (controller instanceof FakturaFormController formController)
                        formController.prepareInvoiceFromProforma(proforma);
                }
        );
        tableManager.reloadUsingCurrentFilters();
    }

    /**
     * Only sales invoices can be copied. resolveSimilarFormFxml picks the form, and the
     * controller's runtime type then decides which prepare method copies the source.
     */
    public void handleIssueSimilar(FakturaDb sourceInvoice) {
        if (!isSalesInvoice(sourceInvoice)) {
            getApplication().showNotification("Podobną fakturę można wystawić tylko na podstawie faktury sprzedażowej.", "Błąd", "warning");
            return;
        }
        openModalAndWait(
                resolveSimilarFormFxml(sourceInvoice.getRodzajFaktury()),
                null,
                controller -> {
                    /* ZAL/ROZ są dublowane we właściwych dla nich formularzach,
                       pozostałe rodzaje w formularzu ogólnym. */
                    if (controller instanceof ZalFakturaFormController zalController)
                        zalController.prepareSimilarZalInvoice(sourceInvoice);
                    else if (controller instanceof RozFakturaFormController rozController)
                        rozController.prepareSimilarRozInvoice(sourceInvoice);
                    else if (controller instanceof FakturaFormController formController)
                        formController.prepareSimilarInvoice(sourceInvoice);
                }
        );
        tableManager.reloadUsingCurrentFilters();
    }

    /**
     * Static and package-private, so it needs no instance. ZAL and ROZ map to their own forms, and
     * every other value, null included, maps to the general form; for example an input of VAT
     * yields faktura-form.fxml.
     */
    static String resolveSimilarFormFxml(String rodzajFaktury) {
        if ("ZAL".equals(rodzajFaktury)) return "fxml/faktura/zal-faktura-form.fxml";
        if ("ROZ".equals(rodzajFaktury)) return "fxml/faktura/roz-faktura-form.fxml";
        return "fxml/faktura/faktura-form.fxml";
    }

    /**
     * The preview language is read before the save dialog opens, so the suggested name and the
     * rendered PDF use the same language. EN gives a name starting with Invoice_, any other
     * language Faktura_, followed by the base name. A cancelled dialog returns null and ends the
     * action.
     */
    public void handleGeneratePdf(FakturaDb faktura) {
        log.info("Generowanie PDF dla faktury: {}", faktura.getNumerFaktury());
        InvoicePreviewLanguage language = currentPreviewLanguage();
        String prefix = language == InvoicePreviewLanguage.EN ? "Invoice_" : "Faktura_";
        String base = InvoiceFilenameHelper.buildBase(faktura.getSprzedawcaNip(), faktura.getNumerFaktury());
        File file = showSaveDialog("Zapisz fakturę jako PDF", prefix + base + ".pdf", "*.pdf");
        if (file == null) return;
        // Wraps the three-argument overload in a Task so the export goes through
        // executeBackgroundTask. The task captures the invoice, file and language chosen at click
        // time.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                handleGeneratePdf(faktura, file, language);
                return null;
            }
        };
        executeBackgroundTask(
                task,
                maskerPane,
                mainContent,
                success -> getApplication().showInvoiceNotification("Pomyślnie wygenerowano plik PDF.", "Sukces", "info", faktura),
                error -> handleExportError(error, "generowania PDF")
        );
    }

    /**
     * Reads the preview language setting at call time and delegates to the three-argument
     * overload.
     */
    public void handleGeneratePdf(FakturaDb faktura, File file) throws Exception {
        handleGeneratePdf(faktura, file, currentPreviewLanguage());
    }

    /**
     * Delegates to the factory with the application context NIP. getKontekst must return non-null
     * here, because getNip is called on it directly. The fourth factory argument is passed as
     * null.
     */
    public void handleGeneratePdf(FakturaDb faktura, File file, InvoicePreviewLanguage language) throws Exception {
        invoiceActionFactory.exportToPdf(faktura, getApplication().getKontekst().getNip(), file, null, language);
    }

    /**
     * Reads ui.invoicePreview.language from the global settings, using the PL code as the default.
     * PL is also passed as fromCode's fallback, so a stored EN code yields EN and the other paths
     * end at PL.
     */
    private InvoicePreviewLanguage currentPreviewLanguage() {
        String savedCode = settingsService.getGlobalSetting("ui.invoicePreview.language", InvoicePreviewLanguage.PL.code());
        return InvoicePreviewLanguage.fromCode(savedCode, InvoicePreviewLanguage.PL);
    }

    /**
     * Builds the UPO preview HTML in a task and opens the window in the success handler. A failure
     * to open the window is reported separately from a failure to generate the HTML, and both are
     * logged.
     */
    public void handlePreviewUpo(FakturaDb faktura) {
        log.info("Podgląd UPO dla faktury: {}", faktura.getNumerFaktury());
        InvoicePreviewLanguage language = currentPreviewLanguage();
        Task<String> task = invoiceActionFactory.createUpoPreviewHtmlTask(faktura, language);
        executeBackgroundTask(
                task,
                maskerPane,
                mainContent,
                htmlContent -> {
                    try {
                        openUpoPreviewWindow(faktura, language, htmlContent);
                    } catch (Exception e) {
                        log.error("Błąd otwierania okna podglądu UPO", e);
                        getApplication().showNotification("Nie udało się otworzyć podglądu UPO.", "Błąd", "error");
                    }
                },
                error -> {
                    log.error("Błąd generowania HTML UPO", error);
                    getApplication().showNotification(
                            "Nie udało się wygenerować podglądu UPO: " + error.getMessage(),
                            "Błąd",
                            "error"
                    );
                }
        );
    }

    /**
     * Same flow as the PDF export: the language is read first, a file is chosen under a name
     * starting with UPO_, then the factory task writes the file. Errors go through
     * handleExportError.
     */
    public void handleExportUpoPdf(FakturaDb faktura) {
        log.info("Eksport UPO PDF dla faktury: {}", faktura.getNumerFaktury());
        InvoicePreviewLanguage language = currentPreviewLanguage();
        String base = InvoiceFilenameHelper.buildBase(faktura.getSprzedawcaNip(), faktura.getNumerFaktury());
        File file = showSaveDialog("Zapisz UPO jako PDF", "UPO_" + base + ".pdf", "*.pdf");
        if (file == null) return;

        Task<Void> task = invoiceActionFactory.createUpoPdfExportTask(faktura, file, language);
        executeBackgroundTask(
                task,
                maskerPane,
                mainContent,
                success -> getApplication().showInvoiceNotification("Pomyślnie wygenerowano UPO PDF.", "Sukces", "info", faktura),
                error -> handleExportError(error, "eksportu UPO PDF")
        );
    }

    /**
     * The UPO XML is fetched in a task first, and the save dialog appears only after a successful
     * fetch. When no UPO exists, the user is never asked for a file.
     */
    public void handleSaveUpoXml(FakturaDb faktura) {
        log.info("Zapisywanie UPO XML dla faktury: {}", faktura.getNumerFaktury());
        Task<String> task = new Task<>() {
            @Override
            protected String call() {
                updateMessage("Pobieranie UPO...");
                String upoXml = fakturaUpoService.getUpoXml(faktura.getId());
                // A null or blank result is turned into an exception, so the error handler reports
                // it and no empty file is written.
                if (upoXml == null || upoXml.isBlank()) throw new IllegalStateException(
                        "Brak UPO dla tej faktury lub UPO nie jest już dostępne do pobrania.");
                return upoXml;
            }
        };
        executeBackgroundTask(
                task,
                maskerPane,
                mainContent,
                upoXml -> {
                    String base = InvoiceFilenameHelper.buildBase(faktura.getSprzedawcaNip(), faktura.getNumerFaktury());
                    File file = showSaveDialog("Zapisz UPO jako XML", "UPO_" + base + ".xml", "*.xml");
                    if (file == null) return;
                    try {
                        // The file is written as UTF-8. After a successful write the invoice is
                        // marked in the cache as having a UPO, and a write failure is reported
                        // like other export errors.
                        Files.writeString(file.toPath(), upoXml, StandardCharsets.UTF_8);
                        upoAvailabilityCache.put(faktura.getId(), true);
                        getApplication().showInvoiceNotification("Pomyślnie zapisano UPO XML.", "Sukces", "info", faktura);
                    } catch (IOException e) {
                        handleExportError(e, "zapisu UPO XML");
                    }
                },
                error -> handleExportError(error, "zapisu UPO XML")
        );
    }

    /**
     * The metadata must contain the invoiceHash key, and a NIP must be resolvable, the seller's
     * first and then the context's. If either is missing, an error notification ends the action
     * before any task is created.
     */
    public void handleQrcodeAndUrl(FakturaDb fakturaDb) {
        log.info("Generowanie QR dla faktury: {}", fakturaDb.getNumerFaktury());

        // 1. Walidacja czy mamy skrót
        if (fakturaDb.getMetadata() == null || !fakturaDb.getMetadata().containsKey("invoiceHash")) {
            getApplication().showNotification("Brak danych weryfikacyjnych (skrót) dla tej faktury.", "Błąd", "error");
            return;
        }

        String verificationNip = resolveVerificationNip(fakturaDb);
        if (verificationNip == null || verificationNip.isBlank()) {
            getApplication().showNotification("Brak NIP sprzedawcy dla tej faktury.", "Błąd", "error");
            return;
        }

        // 2. Uruchom zadanie w tle (generowanie QR to operacja IO/CPU)
        Task<Void> task = new Task<>() {
            // The results of call are kept on the task itself. call writes them, and succeeded
            // reads them; JavaFX runs succeeded on the application thread after call completes
            // normally.
            private byte[] qrBytes;
            private String verificationUrl;

            @Override
            protected Void call() throws Exception {
                updateMessage("Generowanie kodu QR...");
                LocalDate issueDate = fakturaDb.getDataWystawienia();
                // The issue date is needed for the verification URL. Without it the task fails,
                // and the error handler shows this message.
                if (issueDate == null) throw new IllegalStateException("Brak daty wystawienia faktury (P_1).");

                /* Dla faktur objętych regułą skrót jest wybierany na podstawie zapisanego XML-a;
                   w pozostałych przypadkach używany jest skrót z metadanych. */
                SkrotKoduI.Wybor skrot = SkrotKoduI.objetaRegula(fakturaDb)
                        ? SkrotKoduI.wybierz(fakturaDb,
                                () -> fakturaService.getStoredXmlContent(fakturaDb.getId()))
                        : new SkrotKoduI.Wybor(fakturaDb.getMetadata().get("invoiceHash"), false);
                // When the rule applies, the stored XML is passed as a supplier, so it is fetched
                // only if wybierz asks for it; otherwise the metadata hash is wrapped with false
                // as the second flag. A choice that reports no matching hash aborts the task, so
                // no QR code is shown for it.
                if (skrot.brakZgodnego())
                    throw new IllegalStateException("Żaden zapisany skrót nie odpowiada bieżącemu XML tej faktury, "
                            + "więc kod QR I nie jest pokazywany. Pobierz fakturę ponownie po numerze KSeF.");

                // A. Budowa URL
                verificationUrl = ksefQrService.invoiceVerificationUrl(verificationNip, issueDate, skrot.skrot());

                // B. Generowanie obrazu (PNG) - tylko raz!
                qrBytes = ksefQrService.generateOnlineQrCode(verificationUrl, fakturaDb.getNumerKSeF());

                return null;
            }

            // Runs on the JavaFX application thread, so opening a stage here is allowed, and it
            // uses the bytes and URL stored by call.
            @Override
            protected void succeeded() {
                // 3. Otwórz dialog z kodem QR
                openQrDialog(qrBytes, verificationUrl, fakturaDb.getNumerFaktury());
            }
        };

        // Używamy spójnego API klasy bazowej, przekazując task
        executeBackgroundTask(
                task,
                maskerPane,
                mainContent,
                null, // null, bo logikę sukcesu obsłużyliśmy wewnątrz task.succeeded()
                e -> getApplication().showNotification("Nie udało się pobrać kodu QR: " + e.getMessage(), "Błąd", "error")
        );
    }

    /**
     * The suggested file name always starts with Faktura_, whatever the preview language, and the
     * factory's XML export task then writes the file. A cancelled dialog ends the action.
     */
    public void handleGenerateXml(FakturaDb faktura) {
        log.info("Generowanie XML dla faktury: {}", faktura.getNumerFaktury());
        String base = InvoiceFilenameHelper.buildBase(faktura.getSprzedawcaNip(), faktura.getNumerFaktury());
        File file = showSaveDialog("Zapisz fakturę jako XML", "Faktura_" + base + ".xml", "*.xml");
        if (file == null) return;

        Task<Void> task = invoiceActionFactory.createXmlExportTask(faktura, file);
        executeBackgroundTask(
                task,
                maskerPane,
                mainContent,
                success -> getApplication().showInvoiceNotification("Pomyślnie wyeksportowano fakturę do XML.", "Sukces", "info", faktura),
                error -> handleExportError(error, "eksportu XML")
        );
    }

    /**
     * The context NIP is read once, before the task starts, and the same value goes to both the
     * HTML task and the preview window. getKontekst must return non-null here.
     */
    public void handlePreview(FakturaDb faktura) {
        log.info("Podgląd faktury: {}", faktura.getNumerFaktury());
        InvoicePreviewLanguage language = currentPreviewLanguage();
        String kontekstNip = getApplication().getKontekst().getNip();
        Task<String> task = invoiceActionFactory.createPreviewHtmlTask(faktura, kontekstNip, language);

        executeBackgroundTask(
                task,
                maskerPane,
                mainContent,
                htmlContent -> {
                    try {
                        openPreviewWindow(faktura, kontekstNip, language, htmlContent);
                    } catch (Exception e) {
                        log.error("Błąd otwierania okna podglądu", e);
                        getApplication().showNotification("Nie udało się otworzyć podglądu.", "Błąd", "error");
                    }
                },
                error -> {
                    log.error("Błąd generowania HTML", error);
                    getApplication().showNotification(
                            "Nie udało się wygenerować podglądu: " + error.getMessage(),
                            "Błąd",
                            "error"
                    );
                }
        );
    }

    /**
     * Each run shows one outcome. XSD errors take priority, extended issues are shown only when
     * there are no XSD errors, and success only when neither exists. An exception from the task is
     * reported as a technical failure, not as a validation finding.
     */
    public void handleValidate(FakturaDb fakturaDb) {
        log.info("Walidacja faktury: {}", fakturaDb.getNumerFaktury());
        Task<InvoiceValidationRunResult> task = invoiceActionFactory.createValidationTask(fakturaDb);

        executeBackgroundTask(
                task,
                maskerPane,
                mainContent,
                result -> {
                    if (result.hasXsdErrors()) uiCallbacks.showXsdValidationResults(fakturaDb, result.getXsdErrors());
                    else if (result.hasExtendedIssues())
                        uiCallbacks.showValidationResults(fakturaDb, result.getExtendedIssues());
                    else uiCallbacks.showValidationSuccess(fakturaDb);
                },
                ex -> {
                    log.error("Błąd walidacji", ex);
                    getApplication().showNotification(
                            "Błąd techniczny podczas walidacji: " + ex.getMessage(),
                            "Błąd",
                            "error"
                    );
                }
        );
    }

    /**
     * A cached entry, true or false, wins. Without one, the metadata URL and expiry decide, and
     * that answer is not cached. A null invoice reports false.
     */
    public boolean isUpoAvailableForInvoice(FakturaDb faktura) {
        if (faktura == null) return false;
        Boolean cached = upoAvailabilityCache.get(faktura.getId());
        if (cached != null) return cached;
        return canDownloadUpoFromMetadata(faktura);
    }

    /**
     * Empties the cache, so later checks fall back to metadata until a preload or a UPO save adds
     * entries again.
     */
    public void clearUpoCache() {
        upoAvailabilityCache.clear();
    }

    /**
     * Asks the UPO service about each sales invoice on a separate thread and stores each answer in
     * the cache. A failure for one invoice is logged at debug level and leaves no entry, so that
     * invoice keeps using the metadata check. The list is iterated on that thread after this
     * method returns.
     */
    public void preloadUpoAvailability(List<FakturaDb> faktury) {
        if (faktury == null || faktury.isEmpty()) return;
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                for (FakturaDb faktura : faktury) {
                    if (!isSalesInvoice(faktura)) continue;
                    try {
                        boolean available = fakturaUpoService.existsOrCanBeDownloaded(faktura.getId());
                        upoAvailabilityCache.put(faktura.getId(), available);
                    } catch (Exception ex) {
                        log.debug("Nie udało się preładować dostępności UPO dla faktury {}", faktura.getId(), ex);
                    }
                }
                return null;
            }
        };
        // The Task runs directly as the thread's Runnable rather than through
        // executeBackgroundTask, so no masker is shown and nothing is reported to the user. As a
        // daemon thread it does not keep the JVM running at exit.
        Thread thread = new Thread(task, "upo-availability-preload");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Passes the context NIP to InvoiceDirectionClassifier along with the invoice, or null when
     * the property is not yet wired or holds no context.
     */
    private boolean isSalesInvoice(FakturaDb faktura) {
        Kontekst current = kontekstProperty != null ? kontekstProperty.get() : null;
        return eu.ixrifen.eu.ewkadesktop.helpers.InvoiceDirectionClassifier.isSales(
                current != null ? current.getNip() : null,
                faktura
        );
    }

    /**
     * Returns true after a warning, which appends the given reason to a fixed sentence, when the
     * invoice is a pro-forma. A null invoice returns false, and the caller handles it.
     */
    private boolean rejectProforma(FakturaDb faktura, String reason) {
        if (faktura != null && InvoiceTypeHelper.isProforma(faktura.getRodzajFaktury())) {
            getApplication().showNotification(
                    reason + " — to dokument handlowy, nie faktura VAT.",
                    "Faktura pro-forma", "warning");
            return true;
        }
        return false;
    }

    /**
     * Prefers the seller NIP stored on the invoice, treating blank as missing, then the
     * application context NIP. Returns null when neither is available, and handleQrcodeAndUrl then
     * stops.
     */
    private String resolveVerificationNip(FakturaDb fakturaDb) {
        if (fakturaDb != null && fakturaDb.getSprzedawcaNip() != null && !fakturaDb.getSprzedawcaNip().isBlank()) {
            return fakturaDb.getSprzedawcaNip();
        }
        if (getApplication() != null && getApplication().getKontekst() != null) {
            return getApplication().getKontekst().getNip();
        }
        return null;
    }

    /**
     * True only when both the download URL and its expiry are non-blank and the expiry instant is
     * strictly after now. An expiry that no parser accepts counts as unavailable.
     */
    private boolean canDownloadUpoFromMetadata(FakturaDb faktura) {
        if (faktura.getMetadata() == null) return false;
        String upoUrl = faktura.getMetadata().get("sessionStatus.upoDownloadUrl");
        String expirationRaw = faktura.getMetadata().get("sessionStatus.upoDownloadUrlExpirationDate");
        if (upoUrl == null || upoUrl.isBlank() || expirationRaw == null || expirationRaw.isBlank()) return false;
        try {
            return parseExpiration(expirationRaw).isAfter(OffsetDateTime.now().toInstant());
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * Tries four formats in turn: an instant ending in Z, a date-time with an offset, a local
     * date-time read as UTC, and a plain date. A plain date becomes midnight UTC of the following
     * day, so it counts as valid for that whole day in UTC. If all four fail, the last
     * DateTimeParseException propagates to the caller.
     */
    private Instant parseExpiration(String rawDate) {
        try {
            return Instant.parse(rawDate);
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(rawDate).toInstant();
            } catch (DateTimeParseException e1) {
                try {
                    return LocalDateTime.parse(rawDate).toInstant(ZoneOffset.UTC);
                } catch (DateTimeParseException e2) {
                    return LocalDate.parse(rawDate).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC);
                }
            }
        }
    }

    /**
     * Logs the throwable, then prefixes its message by type: JAXBException gets an XML-structure
     * prefix and IOException a file-write prefix. For example, an IOException with message denied
     * during eksportu XML is shown as Nie udało się wykonać eksportu XML: Błąd zapisu pliku:
     * denied.
     */
    private void handleExportError(Throwable error, String actionName) {
        log.error("Błąd " + actionName, error);
        String msg = error.getMessage();
        if (error instanceof JAXBException) msg = "Błąd struktury XML: " + msg;
        else if (error instanceof IOException) msg = "Błąd zapisu pliku: " + msg;
        getApplication().showNotification("Nie udało się wykonać " + actionName + ": " + msg, "Błąd", "error");
    }

    /**
     * Builds a save dialog with a single filter whose description upper-cases the pattern, so
     * *.pdf is described as *.PDF files (*.pdf). The last used location is applied before showing
     * and saved only when a file is chosen. The dialog is owned by the table's window, so the
     * table view must already be in a scene.
     */
    private File showSaveDialog(String title, String initialName, String ext) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(ext.toUpperCase() + " files (" + ext + ")", ext));
        fileChooser.setInitialFileName(initialName);
        LastLocationManager.configureFileChooser(fileChooser);
        File file = fileChooser.showSaveDialog(fakturyTableView.getScene().getWindow());
        if (file != null) LastLocationManager.saveLastLocation(file);
        return file;
    }

    /**
     * The PNG bytes and URL are passed only when the loaded controller is a
     * QrCodeDialogController. The stage is window-modal to the root stage and cannot be resized,
     * and show returns at once instead of waiting.
     */
    private void openQrDialog(byte[] pngBytes, String url, String invoiceNumber) {
        ViewHelper vh = getApplication().loadStage("fxml/faktura/qr-code-dialog.fxml");
        if (vh.getController() instanceof QrCodeDialogController qrController)
            qrController.setQrData(pngBytes, url);
        Stage stage = vh.getStage();
        stage.setTitle("Kod QR KSeF: " + invoiceNumber);
        stage.initOwner(getRootStage());
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setResizable(false);
        stage.show();
    }

    /**
     * Opens a non-modal preview owned by the root stage. The title falls back to Nowa when the
     * invoice or its number is null. The controller is cast without a check, so the FXML must
     * declare InvoicePreviewController.
     */
    private void openPreviewWindow(FakturaDb faktura, String kontekstNip, InvoicePreviewLanguage language, String htmlContent) {
        ViewHelper vh = getApplication().loadStage("fxml/faktura/invoice-preview.fxml");
        InvoicePreviewController controller = (InvoicePreviewController) vh.getController();
        Stage stage = vh.getStage();
        String numerFaktury = faktura != null ? faktura.getNumerFaktury() : null;
        stage.setTitle("Podgląd faktury: " + (numerFaktury != null ? numerFaktury : "Nowa"));
        stage.initOwner(getRootStage());
        stage.initModality(Modality.NONE);
        controller.init(faktura, kontekstNip, language, htmlContent);
        stage.show();
    }

    /**
     * Follows the invoice-preview pattern, but the title suffix is left empty when there is no
     * number, and the controller is cast to UpoPreviewController without a check.
     */
    private void openUpoPreviewWindow(FakturaDb faktura, InvoicePreviewLanguage language, String htmlContent) {
        ViewHelper vh = getApplication().loadStage("fxml/faktura/upo-preview.fxml");
        eu.ixrifen.eu.ewkadesktop.controllers.faktura.UpoPreviewController controller =
                (eu.ixrifen.eu.ewkadesktop.controllers.faktura.UpoPreviewController) vh.getController();
        Stage stage = vh.getStage();
        String numerFaktury = faktura != null ? faktura.getNumerFaktury() : null;
        stage.setTitle("Podgląd UPO: " + (numerFaktury != null ? numerFaktury : ""));
        stage.initOwner(getRootStage());
        stage.initModality(Modality.NONE);
        controller.init(faktura, language, htmlContent);
        stage.show();
    }

}
