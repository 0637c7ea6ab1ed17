/*
 * Shows an invoice already rendered to HTML in a WebView and lets the user switch the preview
 * language, save a PDF, print or close the window. init stores the invoice, NIP context and
 * language, selects the language in the combo without side effects and loads the first HTML. A
 * user language change saves the preference on a background thread and calls regenerate, which
 * runs a factory task on a daemon thread and shows only the newest result, tracked by a shared
 * sequence counter. showLoading can be called from any thread; it shows the spinner and disables
 * the save and language controls while a task runs.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controllers.managers.InvoiceActionFactory;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceFilenameHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.SaveDialogProvider;
import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.print.PrinterJob;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.web.WebView;
import javafx.stage.Window;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kontroler okna "Podgląd faktury".
 * Wyświetla przekazany HTML faktury.
 * <p>
 * Zachowuje referencję do wybranej faktury i jej kontekstu, umożliwiając
 * regenerowanie HTML w innym języku bez ponownego otwierania okna.
 * <p>
 * Preferencja języka podglądu jest zapisywana
 * (klucz {@code ui.invoicePreview.language}) przez {@link UstawieniaService}.
 */
public class InvoicePreviewController extends AbstractController {

    private static final Logger log = LoggerFactory.getLogger(InvoicePreviewController.class);

    @FXML private WebView previewWebView;
    @FXML private ComboBox<InvoicePreviewLanguage> languageCombo;
    @FXML private ProgressIndicator loadingIndicator;
    @FXML private Button savePdfButton;

    private final InvoiceActionFactory invoiceActionFactory;
    private final UstawieniaService settingsService;
    private final SaveDialogProvider saveDialogProvider;

    /** Wybrana faktura - ustawiana w init. */
    private FakturaDb faktura;
    /**
     * Passed unchanged to both the preview and the PDF export tasks.
     */
    private String kontekstNip;
    /**
     * Drives the language of regenerated previews and PDF exports, and the PDF filename prefix;
     * stays PL until init or a user choice changes it.
     */
    private InvoicePreviewLanguage currentLanguage = InvoicePreviewLanguage.PL;
    /**
     * True only while init sets the combo value from code, so the listener neither persists nor
     * regenerates.
     */
    private boolean suppressLanguageListener = false;
    /** Licznik pozwalający pominąć wyniki nieaktualnych regeneracji podglądu. */
    private final AtomicLong regenerateSeq = new AtomicLong(0);

    @Inject
    public InvoicePreviewController(InvoiceActionFactory invoiceActionFactory,
                                    UstawieniaService settingsService,
                                    SaveDialogProvider saveDialogProvider) {
        this.invoiceActionFactory = invoiceActionFactory;
        this.settingsService = settingsService;
        this.saveDialogProvider = saveDialogProvider;
    }

    @FXML
    public void initialize() {
        languageCombo.getItems().setAll(InvoicePreviewLanguage.PL, InvoicePreviewLanguage.EN);
        // Display uses the language's displayName, or an empty string for null; fromString parses
        // a code and falls back to PL.
        languageCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(InvoicePreviewLanguage value) {
                return value == null ? "" : value.displayName();
            }

            @Override
            public InvoicePreviewLanguage fromString(String s) {
                return InvoicePreviewLanguage.fromCode(s, InvoicePreviewLanguage.PL);
            }
        });
        languageCombo.valueProperty().addListener((obs, oldValue, newValue) -> {
            // Ignores programmatic sets, a cleared selection and reselecting the current language,
            // so only a real change triggers a save and a regeneration.
            if (suppressLanguageListener || newValue == null || newValue == currentLanguage) {
                return;
            }
            currentLanguage = newValue;
            persistLanguagePreference(newValue);
            regenerate();
        });
        // The indicator is optional in the FXML; it is hidden and unmanaged so it takes no layout
        // space until a task starts.
        if (loadingIndicator != null) {
            loadingIndicator.setVisible(false);
            loadingIndicator.setManaged(false);
        }
    }

    /**
     * Ustawia kontekst regeneracji (faktura, NIP, język podglądu)
     * i ładuje wstępny HTML.
     */
    public void init(FakturaDb faktura, String kontekstNip,
                     InvoicePreviewLanguage initialLanguage, String initialHtml) {
        this.faktura = faktura;
        this.kontekstNip = kontekstNip;
        // A null initial language falls back to PL.
        this.currentLanguage = initialLanguage != null ? initialLanguage : InvoicePreviewLanguage.PL;
        // Bez listenera, bo set programowy wywołałby regenerate() (zdublowany z init).
        suppressLanguageListener = true;
        // The finally block resets the flag even if setValue throws; otherwise every later user
        // change would be ignored.
        try {
            languageCombo.setValue(currentLanguage);
        } finally {
            suppressLanguageListener = false;
        }
        loadContent(initialHtml);
    }

    /**
     * Ładuje ciąg znaków HTML do kontrolki WebView.
     * @param htmlContent Kod HTML faktury wypełnionej danymi.
     */
    void loadContent(String htmlContent) {
        // Null or empty HTML leaves whatever is already displayed and only logs a warning.
        if (htmlContent != null && !htmlContent.isEmpty()) {
            previewWebView.getEngine().loadContent(htmlContent);
        } else {
            log.warn("Próba wyświetlenia pustego HTML w podglądzie.");
        }
    }

    /**
     * Przegenerowuje HTML faktury dla aktualnie wybranego języka.
     */
    private void regenerate() {
        // Before init there is no invoice, so a language change is only stored and persisted, with
        // nothing regenerated.
        if (faktura == null) {
            return;
        }
        // Each run takes a new number; if an EN run gets 1 and a later PL run gets 2, the first
        // run's handlers see 1 != 2 and drop their result, leaving the spinner to the newer run.
        long seq = regenerateSeq.incrementAndGet();
        showLoading(true);
        Task<String> task = invoiceActionFactory.createPreviewHtmlTask(faktura, kontekstNip, currentLanguage);
        // Task event handlers run on the JavaFX application thread, so they may touch the WebView
        // directly.
        task.setOnSucceeded(e -> {
            if (seq != regenerateSeq.get()) {
                return; // wynik nieaktualnej regeneracji
            }
            showLoading(false);
            loadContent(task.getValue());
        });
        task.setOnFailed(e -> {
            if (seq != regenerateSeq.get()) {
                return;
            }
            showLoading(false);
            Throwable err = task.getException();
            log.error("Nie udało się przegenerować podglądu", err);
            // Without an attached application the failure is only logged.
            if (getApplication() != null) {
                getApplication().showNotification(
                    "Nie udało się przegenerować podglądu: " + (err != null ? err.getMessage() : "nieznany błąd"),
                    "Błąd", "error");
            }
        });
        // A daemon thread does not keep the JVM alive if the window and the application close
        // mid-generation.
        Thread t = new Thread(task, "invoice-preview-regenerate");
        t.setDaemon(true);
        t.start();
    }

    @FXML
    void savePdf(ActionEvent event) {
        if (faktura == null) {
            return;
        }
        // The name is prefix + base + ".pdf", so an English preview suggests Invoice_<base>.pdf
        // and a Polish one Faktura_<base>.pdf.
        String prefix = (currentLanguage == InvoicePreviewLanguage.EN) ? "Invoice_" : "Faktura_";
        String base = InvoiceFilenameHelper.buildBase(faktura.getSprzedawcaNip(), faktura.getNumerFaktury());
        String defaultName = prefix + base + ".pdf";
        Window owner = getCurrentStage();
        File file = saveDialogProvider.chooseSavePath(owner, "Zapisz fakturę jako PDF", defaultName, "*.pdf");
        // Null means the dialog was cancelled, so nothing is exported and the spinner never
        // appears.
        if (file == null) {
            return;
        }
        showLoading(true);
        // The export uses the same invoice, context and currently selected language as the
        // preview, so the PDF matches the displayed language.
        Task<Void> task = invoiceActionFactory.createPdfExportTask(faktura, kontekstNip, file, currentLanguage);
        task.setOnSucceeded(e -> {
            showLoading(false);
            if (getApplication() != null) {
                getApplication().showNotification(
                    "Pomyślnie wyeksportowano fakturę do PDF.", "Sukces", "info");
            }
        });
        task.setOnFailed(e -> {
            showLoading(false);
            Throwable err = task.getException();
            log.error("Błąd zapisu PDF z podglądu", err);
            if (getApplication() != null) {
                getApplication().showNotification(
                    "Nie udało się zapisać PDF: " + (err != null ? err.getMessage() : "nieznany błąd"),
                    "Błąd", "error");
            }
        });
        Thread t = new Thread(task, "invoice-preview-savepdf");
        t.setDaemon(true);
        t.start();
    }

    @FXML
    void print(ActionEvent event) {
        // createPrinterJob returns null when no printer is available; the page is printed and the
        // job ended only after the user confirms the print dialog.
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job != null && job.showPrintDialog(getCurrentStage())) {
            previewWebView.getEngine().print(job);
            job.endJob();
        }
    }

    @FXML
    void close(ActionEvent event) {
        // The stage can be null if the controller is not yet attached to a window.
        if (getCurrentStage() != null) {
            getCurrentStage().close();
        }
    }

    /* --------------------------------------------------------------- */
    /* Internal helpers                                                */
    /* --------------------------------------------------------------- */

    private void showLoading(boolean visible) {
        if (loadingIndicator == null) {
            return;
        }
        // Disabling the save button and language combo during work prevents starting further
        // exports or regenerations while the indicator is visible.
        Runnable r = () -> {
            loadingIndicator.setVisible(visible);
            loadingIndicator.setManaged(visible);
            if (savePdfButton != null) {
                savePdfButton.setDisable(visible);
            }
            languageCombo.setDisable(visible);
        };
        // On the FX thread the change applies at once, before the task thread starts; from other
        // threads it is queued with runLater because controls may only be changed on the FX
        // thread.
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }

    private void persistLanguagePreference(InvoicePreviewLanguage language) {
        // Fire-and-forget: nie blokuj wątku UI zapisem ustawień.
        Thread t = new Thread(() -> {
            try {
                settingsService.saveGlobalSetting(
                    "ui.invoicePreview.language", language.code());
            } catch (Exception e) {
                log.warn("Nie udało się zapisać preferencji języka podglądu faktury", e);
            }
        }, "invoice-preview-language-save");
        t.setDaemon(true);
        t.start();
    }
}
