/*
 * Shows a UPO document's HTML in a WebView and lets the user switch the preview language between
 * PL and EN, print the page, save a PDF or close the window. FXML runs initialize() first, which
 * fills and wires the language combo; the caller must then call init() with the invoice, language
 * and starting HTML. Until init() runs, the invoice is null, so regeneration and PDF export do
 * nothing. A language change saves the preference on its own thread and starts a background task
 * that builds fresh HTML. A shared sequence counter lets only the newest task's result reach the
 * view.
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

import lombok.extern.slf4j.Slf4j;

/**
 * Kontroler podglądu UPO w oknie. Obsługuje wybór języka (PL/EN),
 * regenerację HTML, drukowanie i zapis PDF.
 */
@Slf4j
public class UpoPreviewController extends AbstractController {

    @FXML private WebView previewWebView;
    @FXML private ComboBox<InvoicePreviewLanguage> languageCombo;
    @FXML private ProgressIndicator loadingIndicator;
    @FXML private Button savePdfButton;

    private final InvoiceActionFactory invoiceActionFactory;
    private final UstawieniaService settingsService;
    private final SaveDialogProvider saveDialogProvider;

    /**
     * Set only by init(); regenerate() and savePdf() return early while it is still null.
     */
    private FakturaDb faktura;
    /**
     * The language used by regeneration and PDF export; the combo listener compares against it so
     * reselecting the same language starts nothing.
     */
    private InvoicePreviewLanguage currentLanguage = InvoicePreviewLanguage.PL;
    /** Gdy true – init() ustawia language combo bez wywołania regenerate(). */
    private boolean suppressLanguageListener = false;
    /** Monotonic token, żeby wyniki starych regeneracji nie nadpisały nowszych (gdy user szybko przełącza języki). */
    private final AtomicLong regenerateSeq = new AtomicLong(0L);

    @Inject
    public UpoPreviewController(InvoiceActionFactory invoiceActionFactory,
                                UstawieniaService settingsService,
                                SaveDialogProvider saveDialogProvider) {
        this.invoiceActionFactory = invoiceActionFactory;
        this.settingsService = settingsService;
        this.saveDialogProvider = saveDialogProvider;
    }

    @FXML
    public void initialize() {
        // Only PL and EN are offered; fromString falls back to PL for any code it does not
        // recognise.
        languageCombo.getItems().setAll(InvoicePreviewLanguage.PL, InvoicePreviewLanguage.EN);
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

        // Skips the programmatic set made in init(), a cleared selection, and the already active
        // language. currentLanguage is updated before regenerate() because the task is created
        // with it.
        languageCombo.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (suppressLanguageListener || newValue == null || newValue == currentLanguage) {
                return;
            }
            currentLanguage = newValue;
            persistLanguagePreference(newValue);
            regenerate();
        });

        // The indicator is optional in the FXML; making it unmanaged as well as hidden stops it
        // taking layout space.
        if (loadingIndicator != null) {
            loadingIndicator.setVisible(false);
            loadingIndicator.setManaged(false);
        }
    }

    /**
     * Wstępna inicjalizacja — dostarcza obiekt faktury do ponownego generowania
     * przy zmianie języka oraz początkową treść HTML.
     */
    public void init(FakturaDb faktura, InvoicePreviewLanguage initialLanguage, String initialHtml) {
        this.faktura = faktura;
        this.currentLanguage = initialLanguage != null ? initialLanguage : InvoicePreviewLanguage.PL;
        // Ustaw wartość comboboxa bez odpalenia listenera (currentLanguage jest już zaktualizowane).
        suppressLanguageListener = true;
        // The finally block clears the flag even if setValue throws, otherwise every later user
        // choice would be ignored by the listener.
        try {
            languageCombo.setValue(this.currentLanguage);
        } finally {
            suppressLanguageListener = false;
        }
        // The first HTML comes from the caller and is loaded directly, without a background task.
        loadContent(initialHtml);
    }

    /**
     * A null or empty string leaves the previously loaded page in place and only logs a warning.
     */
    void loadContent(String htmlContent) {
        if (htmlContent != null && !htmlContent.isEmpty()) {
            previewWebView.getEngine().loadContent(htmlContent);
        } else {
            log.warn("Próba wyświetlenia pustego HTML w podglądzie UPO.");
        }
    }

    private void regenerate() {
        if (faktura == null) {
            return;
        }
        // Example: switching PL→EN→PL quickly creates tasks 1 and 2; when task 1 finishes, the
        // counter already reads 2, so its result is dropped and the spinner stays until task 2
        // reports.
        long seq = regenerateSeq.incrementAndGet();
        showLoading(true);
        Task<String> task = invoiceActionFactory.createUpoPreviewHtmlTask(faktura, currentLanguage);
        // JavaFX Task runs these handlers on the FX thread, so touching the WebView here is
        // allowed.
        task.setOnSucceeded(e -> {
            if (seq != regenerateSeq.get()) {
                return;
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
            log.error("Nie udało się przegenerować podglądu UPO", err);
            if (getApplication() != null) {
                getApplication().showNotification(
                        "Nie udało się przegenerować podglądu UPO: " + (err != null ? err.getMessage() : "nieznany błąd"),
                        "Błąd", "error");
            }
        });
        Thread t = new Thread(task, "upo-preview-regenerate");
        // A daemon thread does not keep the JVM running after the window and application close.
        t.setDaemon(true);
        t.start();
    }

    @FXML
    void savePdf(ActionEvent event) {
        if (faktura == null) {
            return;
        }
        String base = InvoiceFilenameHelper.buildBase(faktura.getSprzedawcaNip(), faktura.getNumerFaktury());
        // The name is "UPO_" plus a base built from the seller NIP and invoice number; a cancelled
        // dialog returns null and nothing starts.
        String defaultName = "UPO_" + base + ".pdf";
        Window owner = getCurrentStage();
        File file = saveDialogProvider.chooseSavePath(owner, "Zapisz UPO jako PDF", defaultName, "*.pdf");
        if (file == null) {
            return;
        }
        showLoading(true);
        // Export has no sequence check, so each started export reports its own success or failure
        // notification.
        Task<Void> task = invoiceActionFactory.createUpoPdfExportTask(faktura, file, currentLanguage);
        task.setOnSucceeded(e -> {
            showLoading(false);
            if (getApplication() != null) {
                getApplication().showNotification("Pomyślnie wyeksportowano UPO do PDF.", "Sukces", "info");
            }
        });
        task.setOnFailed(e -> {
            showLoading(false);
            Throwable err = task.getException();
            log.error("Błąd zapisu UPO PDF z podglądu", err);
            if (getApplication() != null) {
                getApplication().showNotification(
                        "Nie udało się zapisać UPO PDF: " + (err != null ? err.getMessage() : "nieznany błąd"),
                        "Błąd", "error");
            }
        });
        Thread t = new Thread(task, "upo-preview-savepdf");
        t.setDaemon(true);
        t.start();
    }

    @FXML
    void print(ActionEvent event) {
        // createPrinterJob returns null when no printer is available, and a cancelled dialog also
        // skips printing. Whatever page the WebView currently holds is printed.
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job != null && job.showPrintDialog(getCurrentStage())) {
            previewWebView.getEngine().print(job);
            job.endJob();
        }
    }

    @FXML
    void close(ActionEvent event) {
        if (getCurrentStage() != null) {
            getCurrentStage().close();
        }
    }

    /**
     * With no indicator, it returns before touching anything, so the PDF button and combo also
     * stay enabled. The UI changes run directly on the FX thread, or are posted there with
     * runLater from any other thread.
     */
    private void showLoading(boolean visible) {
        if (loadingIndicator == null) {
            return;
        }
        Runnable r = () -> {
            loadingIndicator.setVisible(visible);
            loadingIndicator.setManaged(visible);
            if (savePdfButton != null) {
                savePdfButton.setDisable(visible);
            }
            languageCombo.setDisable(visible);
        };
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }

    private void persistLanguagePreference(InvoicePreviewLanguage language) {
        // Zapis asynchronicznie, poza wątkiem UI.
        Thread t = new Thread(() -> {
            try {
                // Stores the language code under a global key; a failure is only logged and never
                // shown to the user.
                settingsService.saveGlobalSetting("ui.invoicePreview.language", language.code());
            } catch (Exception e) {
                log.warn("Nie udało się zapisać preferencji języka podglądu UPO", e);
            }
        }, "upo-preview-language-save");
        t.setDaemon(true);
        t.start();
    }
}
