package eu.ixrifen.eu.ewkadesktop.controllers.export;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormController;
import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.ExportProgress;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.ExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.FormatCapabilities;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.PdfZipExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.controls.LastLocationManager;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;
import eu.ixrifen.eu.ewkadesktop.exceptions.PartialExportException;
import eu.ixrifen.eu.ewkadesktop.exceptions.PartialExportResult;
import eu.ixrifen.eu.ewkadesktop.helpers.KursNbpPorownanie;
import eu.ixrifen.eu.ewkadesktop.helpers.KursNbpTekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.ExchangeRateVerificationService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.ExportInvoiceSelector;

import java.io.File;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvoiceExportController extends AbstractFormController<InvoiceExportModel, InvoiceExportFormBuilder> {

    private static final Logger log =
            LoggerFactory.getLogger(InvoiceExportController.class);

    /**
     * User's answer to the unissued-documents dialog; decyzja maps a closed dialog or any unknown
     * button to ANULUJ.
     */
    enum DecyzjaONiewystawionych { BEZ_NICH, DOLACZ, ANULUJ }

    /** Podział okresu na faktury do wysłania i niewystawione (szkic / wysłano bez potwierdzenia). */
    record Niewystawione(
            ExportInvoiceSelector.Wybor okres,
            /** Poprzednie miesiące kwartału sumowane w deklaracji. */
            ExportInvoiceSelector.Wybor spozaOkresu,
            /** Format rozliczany wg okresu podatkowego (ewidencja VAT). */
            boolean ewidencjaVat,
            /** Bez niewystawionych do pliku i tak trafi co najmniej jedna faktura. */
            boolean zostajeBezNich) {

        /**
         * Sums unissued counts from the period and, when present, from earlier quarter months;
         * e.g. 2 in the period and 1 outside gives 3, and a null spozaOkresu adds 0.
         */
        int liczba() {
            return okres.liczbaNiewystawionych()
                    + (spozaOkresu == null ? 0 : spozaOkresu.liczbaNiewystawionych());
        }

        /** Czy są szkice w okresie lub poza nim. */
        boolean saSzkice() {
            return !okres.szkice().isEmpty()
                    || (spozaOkresu != null && !spozaOkresu.szkice().isEmpty());
        }

        /** Faktury wysłane do KSeF bez potwierdzenia — mogą już być w KSeF. */
        boolean saBezPotwierdzenia() {
            return !okres.bezPotwierdzenia().isEmpty()
                    || (spozaOkresu != null && !spozaOkresu.bezPotwierdzenia().isEmpty());
        }
    }

    /**
     * decyzja and zapytajOKursy compare buttons by identity, so dialogs must be built with these
     * exact static instances.
     */
    static final ButtonType EKSPORTUJ_BEZ_NICH =
            new ButtonType("Eksportuj bez nich", ButtonBar.ButtonData.OK_DONE);

    static final ButtonType DOLACZ_JE =
            new ButtonType("Dołącz je", ButtonBar.ButtonData.OTHER);

    static final ButtonType EKSPORTUJ =
            new ButtonType("Eksportuj", ButtonBar.ButtonData.OK_DONE);

    private final FakturaService fakturaService;
    /**
     * One strategy per format; a format with no entry makes resolveStrategy throw, and a PDF_ZIP
     * entry is what setPdfExportHandler configures.
     */
    private final Map<ExportFormat, ExportStrategy> strategies;
    private final ExportInvoiceSelector invoiceSelector;
    private final ExchangeRateVerificationService weryfikacjaKursow;

    /** Niewystawione faktury ostatniej próby — do podpisu w komunikacie sukcesu. */
    private Niewystawione niewystawione;
    /**
     * Whether unissued documents went into the file in the last attempt; written together with
     * niewystawione in getFilteredInvoices.
     */
    private boolean niewystawioneDolaczone;

    /** Faktury walutowe niezgodne z przeliczeniem kursem NBP (ostatnia próba). */
    private List<KursNbpPorownanie.Wynik> niezgodneZNbp = List.of();

    /** Ścieżka ostatnio zapisanego pliku eksportu — do kliknięcia w powiadomieniu ("Pokaż w folderze"). */
    private File lastExportedFile;

    /**
     * When weryfikacjaKursow is null, sprawdzKursyNbp returns without checking rates, so exports
     * proceed with no NBP question.
     */
    @Inject
    public InvoiceExportController(FakturaService fakturaService,
                                   Map<ExportFormat, ExportStrategy> strategies,
                                   ExportInvoiceSelector invoiceSelector,
                                   ExchangeRateVerificationService weryfikacjaKursow) {
        this.fakturaService = fakturaService;
        this.strategies = strategies;
        this.invoiceSelector = invoiceSelector;
        this.weryfikacjaKursow = weryfikacjaKursow;
    }

    @Override
    protected InvoiceExportFormBuilder createFormBuilder() {
        // Collectors.toMap throws IllegalStateException if two strategies report the same format,
        // so every strategy must return a distinct format().
        Map<ExportFormat, FormatCapabilities> caps = strategies.values().stream()
                .collect(Collectors.toMap(
                        ExportStrategy::format, ExportStrategy::capabilities));
        return new InvoiceExportFormBuilder(caps);
    }

    @Override
    protected InvoiceExportModel createNewModel() {
        return new InvoiceExportModel();
    }


    /**
     * Sekwencja eksportu:
     *  1. resolveStrategy(model)           wybiera strategię wg formatu
     *  2. strategy.prepareModel / validate przygotowanie i walidacja modelu
     *  3. getFilteredInvoices(model)       faktury z wybranego okresu
     *  4. requestExportFile(model)         dialog zapisu pliku (na JavaFX thread)
     *  5. strategy.export(model, ...)      renderuje do wybranego pliku
     */
    @Override
    protected void performSave(InvoiceExportModel model) throws Exception {
        // Throws UnsupportedOperationException for an unmapped format before anything is loaded or
        // asked.
        ExportStrategy strategy = resolveStrategy(model);

        strategy.prepareModel(model);
        strategy.validate(model);

        // Passes -1 instead of a fraction, the same value throttledProgress uses when the total is
        // unknown.
        updateExportProgress(-1, "Ładowanie faktur…");
        // Can show the unissued and NBP dialogs and throws to cancel; it also stores
        // niewystawione, niewystawioneDolaczone and niezgodneZNbp for the success message.
        List<FakturaDb> filteredInvoices = getFilteredInvoices(model, strategy);
        File selectedFile = requestExportFile(model, strategy);
        // A null file means the save dialog was closed; the thrown message reaches
        // customSaveErrorHandler and is shown as an error notification.
        if (selectedFile == null) {
            throw new RuntimeException("Anulowano zapis pliku.");
        }
        // Set before export runs, so getResultFile and the success message point at this file even
        // when export ends in a PartialExportException.
        lastExportedFile = selectedFile;

        updateExportProgress(-1, "Przygotowanie eksportu…");
        // A fresh ExportProgress per save, so the throttling state starts again at -1 for every
        // export.
        strategy.export(model, filteredInvoices, selectedFile, throttledProgress());
        // Komunikat sukcesu i powiadomienie są budowane przez getSuccessMessage/
        // getNotificationType po udanym zapisie.
    }

    /**
     * Aktualizuje pasek postępu najwyżej co 1%. 0% i 100% zawsze raportowane.
     */
    private ExportProgress throttledProgress() {
        return new ExportProgress() {
            // -1 never equals a computed percent, so the first report with a positive total always
            // goes through.
            private int lastPercent = -1;
            @Override
            public void report(int done, int total, String message) {
                // Without a positive total no fraction can be computed; this also avoids dividing
                // by zero.
                if (total <= 0) {
                    updateExportProgress(-1, message);
                    return;
                }
                // Multiplies in long so done * 100 cannot overflow int for large counts; e.g. done
                // 3, total 7 gives 300 / 7 = 42.
                int percent = (int) ((done * 100L) / total);
                // With total 1000, done 0 is reported, 1 to 9 stay at 0% and are skipped, done 10
                // is reported as 1%, and done 1000 is always reported.
                if (percent != lastPercent || done == 0 || done >= total) {
                    lastPercent = percent;
                    // Math.min keeps the fraction at 1.0 if a strategy reports done above total.
                    updateExportProgress(Math.min(1.0, done / (double) total), message);
                }
            }
        };
    }

    /**
     * `PartialExportException` oznacza zapisany plik z pominiętymi fakturami lub ostrzeżeniami —
     * pokazywane jest ostrzeżenie i okno się zamyka. Każdy inny wyjątek to błąd całej operacji,
     * pokazywany jako notyfikacja "Błąd".
     */
    @Override
    protected Consumer<Throwable> customSaveErrorHandler(InvoiceExportModel model) {
        return throwable -> {
            // The partial result may arrive wrapped, e.g. inside a CompletionException, so the
            // whole cause chain is searched.
            PartialExportException partial = findPartialExport(throwable);
            if (partial != null) {
                handlePartialExport(partial.getResult());
                // Plik został zapisany — modal zostaje zamknięty (jak sukces).
                closeStage();
                return;
            }
            // Reached for real failures and also for the "Anulowano …" cancellations thrown during
            // performSave.
            getApplication().showNotification(
                    "Błąd operacji: " + errorMessage(throwable), "Błąd", "error");
        };
    }

    /**
     * Opis pierwszego wyjątku z własną wiadomością; opis przyczyny źródłowej dokleja
     * w nawiasie, jeśli komunikat jeszcze go nie zawiera.
     */
    private static String errorMessage(Throwable throwable) {
        // Example: CompletionException wrapping RuntimeException("Zapis nie powiódł się") caused
        // by AccessDeniedException for /x gives "Zapis nie powiódł się (Brak uprawnień do zapisu:
        // /x)".
        Throwable context = firstWithOwnMessage(throwable);
        Throwable root = rootCause(throwable);
        String message = describe(context);
        if (root != context) {
            String rootMessage = describe(root);
            // Skips the parenthesis when the context text already contains the root description,
            // so the same text does not appear twice.
            if (!message.contains(rootMessage)) {
                message = message + " (" + rootMessage + ")";
            }
        }
        return message;
    }

    /** Pierwszy wyjątek z własną, niezdegenerowaną wiadomością. */
    private static Throwable firstWithOwnMessage(Throwable throwable) {
        // Identity set stops the walk if a cause chain loops back on itself.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = throwable;
        // Steps past CompletionException wrappers, null messages and messages equal to
        // cause.toString(), which is what Throwable(Throwable) sets as its message, so a wrapper
        // with no text of its own is skipped.
        while (current.getCause() != null && seen.add(current)
                && (current instanceof CompletionException
                    || current.getMessage() == null
                    || current.getMessage().equals(current.getCause().toString()))) {
            current = current.getCause();
        }
        return current;
    }

    /** Komunikat po polsku; nazwa klasy wyjątku tylko gdy brak wiadomości. */
    private static String describe(Throwable throwable) {
        if (throwable instanceof AccessDeniedException denied) {
            return "Brak uprawnień do zapisu: " + denied.getFile();
        }
        if (throwable instanceof NoSuchFileException missing) {
            return "Nie znaleziono ścieżki: " + missing.getFile();
        }
        // FileSystemException with no reason has a message that holds little more than the path,
        // so the class name is shown with the file.
        if (throwable instanceof FileSystemException fs
                && fs.getReason() == null) {
            return throwable.getClass().getSimpleName() + ": " + fs.getFile();
        }
        String msg = throwable.getMessage();
        // A null or blank message falls back to the simple class name.
        return msg != null && !msg.isBlank() ? msg : throwable.getClass().getSimpleName();
    }

    private static PartialExportException findPartialExport(Throwable throwable) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = throwable;
        // Checks the given throwable itself first, then each cause, with the same loop guard; null
        // means no partial export anywhere in the chain.
        while (current != null && seen.add(current)) {
            if (current instanceof PartialExportException partial) {
                return partial;
            }
            current = current.getCause();
        }
        return null;
    }

    private static Throwable rootCause(Throwable throwable) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable root = throwable;
        // Stops at the last cause, or at the first repeated element if the chain is cyclic.
        while (root.getCause() != null && seen.add(root)) {
            root = root.getCause();
        }
        return root;
    }

    /**
     * Loguje wynik eksportu częściowego i pokazuje ostrzeżenie ze szczegółami.
     */
    private void handlePartialExport(PartialExportResult result) {
        log.info("Eksport częściowy ({}): {} sukces, {} pominięte: {}, ostrzeżenia: {}",
                result.format(), result.succeeded(), result.skipped().size(),
                result.skipped(), result.warnings());
        showPartialExportAlert(result);
    }

    /**
     * Treść ostrzeżenia (bez nagłówka formatu).
     */
    static String partialExportSummary(PartialExportResult result) {
        return partialExportSummary(result, "");
    }

    /** Treść ostrzeżenia. {@code niewystawione} dopisuje opis dokumentów niewystawionych
     *  (zob. {@link #opisPoEksporcie()}). */
    static String partialExportSummary(PartialExportResult result, String niewystawione) {
        // Warnings and the unissued note are each prefixed with a blank line only when non-empty,
        // so empty parts leave no stray gaps.
        String ostrzezenia = result.warnings().isEmpty()
                ? "" : "\n\n" + String.join("\n", result.warnings());
        String opisNiewystawionych = niewystawione.isEmpty() ? "" : "\n\n" + niewystawione;

        // No skipped invoices means the file is complete and only warnings are reported; e.g. 5
        // succeeded, 0 skipped gives "Wyeksportowano: 5" and the saved-file line.
        if (result.skipped().isEmpty()) {
            return "Wyeksportowano: " + result.succeeded()
                    + "\n\nPlik został zapisany." + ostrzezenia + opisNiewystawionych;
        }
        // With skipped invoices the file state depends on successes: 5 succeeded and 2 skipped
        // says the file holds only valid invoices, while 0 succeeded says the saved file is empty.
        String stanPliku = result.succeeded() > 0
                ? "\n\nPlik został zapisany — zawiera tylko poprawne faktury."
                : "\n\nNie wyeksportowano żadnej faktury — zapisany plik jest pusty.";
        return "Wyeksportowano: " + result.succeeded()
                + "\nPominięto: " + result.skipped().size()
                + stanPliku
                + ostrzezenia
                + "\n\nPominięte faktury są wymienione poniżej." + opisNiewystawionych;
    }

    /**
     * Pokazuje ostrzeżenie z listą pominiętych faktur (jeśli są) i ostrzeżeniami eksportu.
     */
    void showPartialExportAlert(PartialExportResult result) {
        // opisPoEksporcie reads the unissued fields recorded by getFilteredInvoices for this
        // attempt.
        Alert alert = partialExportAlert(result, opisPoEksporcie());
        if (getCurrentStage() != null) {
            alert.initOwner(getCurrentStage());
        }
        alert.showAndWait();
    }

    /** Alert ostrzeżenia — bez {@code showAndWait()}. */
    static Alert partialExportAlert(PartialExportResult result) {
        return partialExportAlert(result, "");
    }

    /** Alert ostrzeżenia z dopisanym opisem dokumentów niewystawionych. */
    static Alert partialExportAlert(PartialExportResult result, String niewystawione) {
        List<String> skipped = result.skipped();
        boolean czesciowy = !skipped.isEmpty();
        // czesciowy decides the title and header, and whether the skipped-invoice list is added.
        String naglowek = czesciowy
                ? " — eksport zakończony częściowo"
                : " — plik zapisany z ostrzeżeniem";

        Alert alert = Dialogi.alert(Alert.AlertType.WARNING,
                czesciowy ? "Eksport częściowy" : "Eksport z ostrzeżeniem",
                result.format() + naglowek,
                null);

        Label summary = new Label(partialExportSummary(result, niewystawione));
        summary.setWrapText(true);
        summary.setMinHeight(Region.USE_PREF_SIZE);

        alert.setResizable(true);

        // Without skipped invoices the dialog shows only the summary label.
        if (!czesciowy) {
            VBox content = new VBox(8, summary);
            content.setPrefWidth(480);
            alert.getDialogPane().setContent(content);
            return alert;
        }

        TextArea textArea = new TextArea(String.join("\n", skipped));
        textArea.setEditable(false);
        textArea.setWrapText(true);
        // Row count is skipped + 1 clamped to 3..15; e.g. 1 skipped gives 3 rows and 20 skipped
        // gives 15.
        textArea.setPrefRowCount(Math.min(Math.max(skipped.size() + 1, 3), 15));
        VBox.setVgrow(textArea, Priority.ALWAYS);

        VBox content = new VBox(8, summary, new Label("Pominięte faktury:"), textArea);
        content.setPrefWidth(480);
        alert.getDialogPane().setContent(content);
        return alert;
    }

    private ExportStrategy resolveStrategy(InvoiceExportModel model) {
        ExportFormat format = model.getFormat().get();
        ExportStrategy strategy = strategies.get(format);
        // The message reaches the user through customSaveErrorHandler as an error notification.
        if (strategy == null) {
            throw new UnsupportedOperationException(
                    "Format " + format + " nie jest jeszcze obsługiwany.");
        }
        return strategy;
    }

    private String resolveCurrentNip() {
        // With no application context the NIP is null and is passed on to the selector and to
        // wyborSpozaOkresu as is.
        return getApplication().getKontekst() != null
                ? getApplication().getKontekst().getNip() : null;
    }

    /**
     * Faktury z wybranego okresu. Gdy są dokumenty niewystawione (szkice, wysłane bez
     * potwierdzenia KSeF), pyta, czy je dołączyć; dla formatów przeliczanych kursem NBP
     * sprawdza jeszcze kursy walut.
     */
    private List<FakturaDb> getFilteredInvoices(InvoiceExportModel model,
                                                ExportStrategy strategy) throws Exception {
        String nip = resolveCurrentNip();
        // The strategy's period basis decides how the selector places invoices in the date range;
        // TAX_PERIOD also marks the split as a VAT register below.
        ExportPeriodBasis basis = strategy.capabilities().periodBasis();

        ExportInvoiceSelector.Wybor wybor = invoiceSelector.wybierz(
                nip, model.getDateFrom().get(), model.getDateTo().get(), basis);
        // Checks every selected document, unissued ones included, so the export fails before any
        // dialog when the strategy handles none of them.
        if (wybor.wszystkie().stream().noneMatch(strategy::obejmuje)) {
            throw new RuntimeException("Brak faktur spełniających kryteria w wybranym okresie.");
        }

        // zostajeBezNich looks only at issued invoices, faktury(false), and decides whether
        // "Eksportuj bez nich" is offered.
        Niewystawione wybrane = new Niewystawione(
                wybor,
                strategy.wyborSpozaOkresu(model, nip).orElse(null),
                basis == ExportPeriodBasis.TAX_PERIOD,
                wybor.faktury(false).stream().anyMatch(strategy::obejmuje));

        // A ticked include option skips the unissued question entirely.
        boolean dolacz = model.getIncludeUnissued().get();
        if (!dolacz && wybrane.liczba() > 0) {
            DecyzjaONiewystawionych decyzja = zapytajONiewystawione(wybrane);
            if (decyzja == DecyzjaONiewystawionych.ANULUJ) {
                throw new RuntimeException("Anulowano eksport.");
            }
            if (decyzja == DecyzjaONiewystawionych.DOLACZ) {
                dolacz = true;
                // Writes the choice back to the model on the FX thread and waits, so the form
                // shows the option ticked after the user chose to include.
                nawatkuFx(() -> model.getIncludeUnissued().set(true));
            }
        }
        // Assigned only after the question was not cancelled, so a cancelled attempt leaves the
        // previous attempt's values in place.
        niewystawione = wybrane;
        niewystawioneDolaczone = dolacz;
        List<FakturaDb> faktury = wybor.faktury(dolacz);
        // Only strategies that convert with NBP rates check; in-period invoices are limited to
        // those the strategy handles, while out-of-period ones are added unfiltered.
        if (strategy.przeliczaKursemNbp()) {
            sprawdzKursyNbp(faktury.stream().filter(strategy::obejmuje).toList(),
                    wybrane.spozaOkresu(), dolacz);
        }
        return faktury;
    }

    /**
     * Porównuje faktury walutowe z przeliczeniem kursem NBP. Gdy są niezgodności,
     * pyta o zgodę przed zapisem; odmowa anuluje eksport.
     */
    private void sprawdzKursyNbp(List<FakturaDb> faktury,
                                 ExportInvoiceSelector.Wybor spozaOkresu,
                                 boolean dolacz) throws Exception {
        // Cleared first so a missing service or an empty result leaves no mismatches from an
        // earlier attempt.
        niezgodneZNbp = List.of();
        if (weryfikacjaKursow == null) {
            return;
        }
        // Copied into an ArrayList because the list built with Stream.toList is unmodifiable and
        // out-of-period invoices are appended.
        var doSprawdzenia = new ArrayList<>(faktury);
        if (spozaOkresu != null) {
            doSprawdzenia.addAll(spozaOkresu.faktury(dolacz));
        }
        updateExportProgress(-1, "Sprawdzanie kursów NBP…");
        List<KursNbpPorownanie.Wynik> niezgodne = weryfikacjaKursow.niezgodneZNbp(doSprawdzenia);
        // The dialog appears only when there are mismatches; refusing it cancels the export.
        if (!niezgodne.isEmpty() && !zapytajOKursy(niezgodne)) {
            throw new RuntimeException("Anulowano eksport.");
        }
        // Stored only when the export goes ahead, for opisKursowPoEksporcie and
        // getNotificationType.
        niezgodneZNbp = niezgodne;
    }

    /** Pyta na wątku FX o zgodę na eksport faktur niezgodnych z NBP. */
    boolean zapytajOKursy(List<KursNbpPorownanie.Wynik> niezgodne) throws Exception {
        // The callable runs on the FX thread; calling this method from the FX thread itself would
        // block forever in get, because the queued task could not run.
        FutureTask<Boolean> pytanie = new FutureTask<>(() -> {
            Alert alert = oknoKursow(niezgodne);
            if (getCurrentStage() != null) {
                alert.initOwner(getCurrentStage());
            }
            // Only EKSPORTUJ agrees; Anuluj or closing the window yields false.
            return alert.showAndWait().orElse(null) == EKSPORTUJ;
        });
        Platform.runLater(pytanie);
        // Blocks until the dialog closes; an exception thrown inside the task comes back as
        // ExecutionException.
        return pytanie.get();
    }

    /** Okno z listą faktur niezgodnych z przeliczeniem kursem NBP. */
    static Alert oknoKursow(List<KursNbpPorownanie.Wynik> niezgodne) {
        Alert alert = Dialogi.alert(Alert.AlertType.WARNING, "Kursy walut a NBP",
                "Faktury walutowe różnią się od przeliczenia kursem NBP", null, EKSPORTUJ, Dialogi.ANULUJ);
        // EKSPORTUJ is the default button of this dialog.
        Dialogi.domyslny(alert, EKSPORTUJ);

        Label opis = new Label(trescKursow(niezgodne));
        opis.setWrapText(true);
        opis.setMinHeight(Region.USE_PREF_SIZE);

        List<String> wiersze = listaKursow(niezgodne);
        TextArea lista = new TextArea(String.join("\n", wiersze));
        lista.setEditable(false);
        lista.setWrapText(true);
        // Rows are results + 1 clamped to 3..12.
        lista.setPrefRowCount(Math.min(Math.max(wiersze.size() + 1, 3), 12));
        VBox.setVgrow(lista, Priority.ALWAYS);

        VBox tresc = new VBox(8, opis, new Label("Faktury:"), lista);
        tresc.setPrefWidth(620);
        alert.getDialogPane().setContent(tresc);
        alert.setResizable(true);
        return alert;
    }

    static String trescKursow(List<KursNbpPorownanie.Wynik> niezgodne) {
        var akapity = new java.util.ArrayList<String>();
        akapity.add("Kwoty w PLN w pliku są liczone kursem średnim NBP z ostatniego "
                + "dnia roboczego przed powstaniem obowiązku podatkowego (korekta — kursem "
                + "faktury korygowanej). Poniższe faktury mają w dokumencie inny kurs albo "
                + "inny VAT w PLN. Sprawdź je z wystawcą lub księgową.");
        // The paragraph about missing NBP rates is added only when at least one result has bezNbp
        // set.
        if (niezgodne.stream().anyMatch(KursNbpPorownanie.Wynik::bezNbp)) {
            akapity.add("Dla faktur „nie sprawdzono z NBP” kursu NBP nie udało się pobrać "
                    + "(brak połączenia z serwerem kursów albo waluta spoza tabeli A NBP) "
                    + "— w pliku są przeliczone kursem z dokumentu. Po przywróceniu połączenia "
                    + "wygeneruj plik ponownie.");
        }
        return String.join("\n\n", akapity);
    }

    /** Jeden wiersz na fakturę: numer, waluta i na czym konkretnie się rozjechało. */
    static List<String> listaKursow(List<KursNbpPorownanie.Wynik> niezgodne) {
        return niezgodne.stream().map(InvoiceExportController::wierszKursu).toList();
    }

    private static String wierszKursu(KursNbpPorownanie.Wynik wynik) {
        String poczatek = numer(wynik.faktura()) + " (" + wynik.waluta() + ") — ";
        // A missing NBP rate takes precedence; the line then says whether the document had its own
        // rate to convert with.
        if (wynik.bezNbp()) {
            return poczatek + (wynik.kursDokumentu() == null
                    ? "nie sprawdzono z NBP, dokument nie ma kursu"
                    : "nie sprawdzono z NBP, przeliczono kursem z dokumentu "
                            + KursNbpTekst.kursDokumentu(wynik));
        }
        var czesci = new ArrayList<String>();
        // Otherwise the parts are a rate difference, if any, and one entry per VAT rate whose PLN
        // VAT differs, joined with "; ".
        if (wynik.innyKurs()) {
            czesci.add("kurs w dokumencie " + KursNbpTekst.kursDokumentu(wynik)
                    + ", NBP " + KursNbpTekst.kursNbp(wynik.nbp()));
        }
        for (KursNbpPorownanie.RoznicaVat roznica : wynik.roznice()) {
            czesci.add("VAT " + roznica.stawka() + " na fakturze "
                    + KursNbpTekst.kwota(roznica.vatPlnFaktury()) + " zł, wg NBP "
                    + KursNbpTekst.kwota(roznica.vatPlnNbp()) + " zł");
        }
        return poczatek + String.join("; ", czesci);
    }

    /** Podpis o kursach walut w komunikacie sukcesu. */
    String opisKursowPoEksporcie() {
        if (niezgodneZNbp.isEmpty()) {
            return "";
        }
        // Splits the results into those without an NBP rate and the rest; e.g. 3 results with 1
        // bezNbp gives inne = 2.
        long bezNbp = niezgodneZNbp.stream().filter(KursNbpPorownanie.Wynik::bezNbp).count();
        long inne = niezgodneZNbp.size() - bezNbp;
        var zdania = new java.util.ArrayList<String>();
        if (inne > 0) {
            zdania.add("Faktury walutowe z kursem albo VAT w PLN innym niż wg NBP: "
                    + inne + " — kwoty w pliku wg NBP.");
        }
        if (bezNbp > 0) {
            zdania.add("Bez kursu NBP, przeliczone kursem z dokumentu: "
                    + bezNbp + " — wygeneruj plik ponownie po przywróceniu połączenia.");
        }
        // A group with a count of zero adds no sentence; both present are joined with a space.
        return String.join(" ", zdania);
    }

    DecyzjaONiewystawionych zapytajONiewystawione(Niewystawione wybrane) throws Exception {
        // Same blocking FX-thread pattern as zapytajOKursy, with the same rule about not calling
        // it from the FX thread.
        FutureTask<DecyzjaONiewystawionych> pytanie = new FutureTask<>(() -> {
            Alert alert = oknoNiewystawionych(wybrane);
            if (getCurrentStage() != null) {
                alert.initOwner(getCurrentStage());
            }
            // A closed dialog gives null, which decyzja turns into ANULUJ.
            return decyzja(alert.showAndWait().orElse(null));
        });
        Platform.runLater(pytanie);
        return pytanie.get();
    }

    static DecyzjaONiewystawionych decyzja(ButtonType przycisk) {
        // Identity comparison against the static buttons; any other button, or null, means cancel.
        if (przycisk == EKSPORTUJ_BEZ_NICH) {
            return DecyzjaONiewystawionych.BEZ_NICH;
        }
        if (przycisk == DOLACZ_JE) {
            return DecyzjaONiewystawionych.DOLACZ;
        }
        return DecyzjaONiewystawionych.ANULUJ;
    }

    /** Przycisk „Eksportuj bez nich” tylko wtedy, gdy bez niewystawionych do pliku
     *  i tak trafi jakaś faktura. */
    static Alert oknoNiewystawionych(Niewystawione wybrane) {
        // When no issued invoice would remain, only including them or cancelling is offered.
        ButtonType[] przyciski = wybrane.zostajeBezNich()
                ? new ButtonType[] { EKSPORTUJ_BEZ_NICH, DOLACZ_JE, Dialogi.ANULUJ }
                : new ButtonType[] { DOLACZ_JE, Dialogi.ANULUJ };
        Alert alert = Dialogi.alert(Alert.AlertType.WARNING, "Dokumenty niewystawione",
                wybrane.zostajeBezNich()
                        ? "W wybranym okresie są dokumenty, których program nie uznaje za wystawione"
                        : "W wybranym okresie nie ma wystawionych faktur — są tylko dokumenty niewystawione",
                null, przyciski);
        // The default button is "Eksportuj bez nich" when it is offered, otherwise Anuluj.
        Dialogi.domyslny(alert, wybrane.zostajeBezNich() ? EKSPORTUJ_BEZ_NICH : Dialogi.ANULUJ);

        Label opis = new Label(trescNiewystawionych(wybrane));
        opis.setWrapText(true);
        opis.setMinHeight(Region.USE_PREF_SIZE);

        List<String> wiersze = listaNiewystawionych(wybrane);
        TextArea lista = new TextArea(String.join("\n", wiersze));
        lista.setEditable(false);
        lista.setWrapText(true);
        lista.setPrefRowCount(Math.min(Math.max(wiersze.size() + 1, 3), 12));
        VBox.setVgrow(lista, Priority.ALWAYS);

        VBox tresc = new VBox(8, opis, new Label("Dokumenty:"), lista);
        tresc.setPrefWidth(520);
        alert.getDialogPane().setContent(tresc);
        alert.setResizable(true);
        return alert;
    }

    static String trescNiewystawionych(Niewystawione wybrane) {
        var akapity = new java.util.ArrayList<String>();
        // grupy returns an empty string when the selection has no unissued documents, and then the
        // paragraph is left out.
        String wOkresie = grupy(wybrane.okres());
        if (!wOkresie.isEmpty()) {
            akapity.add("Z wybranego okresu: " + wOkresie + ".");
        }
        String spozaOkresu = wybrane.spozaOkresu() == null ? "" : grupy(wybrane.spozaOkresu());
        if (!spozaOkresu.isEmpty()) {
            akapity.add("Z poprzednich miesięcy kwartału, które sumuje deklaracja: "
                    + spozaOkresu + ".");
        }
        if (wybrane.saBezPotwierdzenia()) {
            akapity.add("Faktura wysłana bez potwierdzenia może już być w KSeF — "
                    + "przed złożeniem pliku sprawdź jej status („Sprawdź status w KSeF”) "
                    + "i wygeneruj plik ponownie.");
        }
        if (wybrane.saSzkice()) {
            // The JPK_V7 BFK remark is added only for tax-period formats.
            akapity.add("Faktury wystawione poza KSeF bez trybu offline program trzyma jak szkice "
                    + "— jeśli to takie faktury, dołącz je" + (wybrane.ewidencjaVat()
                    ? " (w JPK_V7 dostaną znacznik BFK)." : "."));
        }
        return String.join("\n\n", akapity);
    }

    /** Wiersz na dokument: numer, stan i ewentualnie dopisek o poprzednim miesiącu kwartału. */
    static List<String> listaNiewystawionych(Niewystawione wybrane) {
        List<String> wiersze = new ArrayList<>();
        // Period documents come first, then earlier quarter months; within each, unconfirmed
        // documents are listed before drafts.
        dodajWiersze(wiersze, wybrane.okres(), "");
        if (wybrane.spozaOkresu() != null) {
            dodajWiersze(wiersze, wybrane.spozaOkresu(), ", poprzedni miesiąc kwartału");
        }
        return wiersze;
    }

    private static void dodajWiersze(List<String> wiersze,
                                      ExportInvoiceSelector.Wybor wybor,
                                      String dopisek) {
        wybor.bezPotwierdzenia().forEach(f ->
                wiersze.add(numer(f) + " — wysłana bez potwierdzenia" + dopisek));
        wybor.szkice().forEach(f ->
                wiersze.add(numer(f) + " — szkic" + dopisek));
    }

    private static String numer(FakturaDb faktura) {
        String numer = faktura.getNumerFaktury();
        // Null or blank numbers are shown as "(bez numeru)" so every row still has a label.
        return numer == null || numer.isBlank() ? "(bez numeru)" : numer;
    }

    /**
     * E.g. 2 drafts and 1 unconfirmed give "szkice (2) i faktury wysłane bez potwierdzenia (1)";
     * an empty selection gives "".
     */
    static String grupy(ExportInvoiceSelector.Wybor wybor) {
        List<String> czesci = new ArrayList<>();
        if (!wybor.szkice().isEmpty()) {
            czesci.add("szkice (" + wybor.szkice().size() + ")");
        }
        if (!wybor.bezPotwierdzenia().isEmpty()) {
            czesci.add("faktury wysłane bez potwierdzenia (" + wybor.bezPotwierdzenia().size() + ")");
        }
        return String.join(" i ", czesci);
    }

    /** Opis grup niewystawionych dokumentów z okresu i z poprzednich miesięcy kwartału. */
    static String opisNiewystawionych(Niewystawione wybrane) {
        String wOkresie = grupy(wybrane.okres());
        String spozaOkresu = wybrane.spozaOkresu() == null ? "" : grupy(wybrane.spozaOkresu());
        // With nothing outside the period only the in-period groups are returned; otherwise the
        // earlier-months part is appended after "; ", or stands alone when the period has none.
        if (spozaOkresu.isEmpty()) {
            return wOkresie;
        }
        String poprzednie = "z poprzednich miesięcy kwartału: " + spozaOkresu;
        return wOkresie.isEmpty() ? poprzednie : wOkresie + "; " + poprzednie;
    }

    /**
     * Opis dokumentów niewystawionych do komunikatu po eksporcie: czy trafiły do pliku, czy nie.
     */
    String opisPoEksporcie() {
        // Empty when no attempt recorded a split or the split has no unissued documents, so
        // callers can test isEmpty().
        if (niewystawione == null || niewystawione.liczba() == 0) {
            return "";
        }
        String grupy = opisNiewystawionych(niewystawione);
        if (niewystawioneDolaczone) {
            return "Plik obejmuje też dokumenty niewystawione: " + grupy + ".";
        }
        String opis = "Do pliku nie trafiły dokumenty niewystawione: " + grupy + ".";
        // The KSeF status advice is added only when unconfirmed documents were left out of the
        // file.
        if (niewystawione.saBezPotwierdzenia()) {
            opis += " Faktury wysłane bez potwierdzenia mogą już być w KSeF — "
                    + "sprawdź ich status („Sprawdź status w KSeF”) i wygeneruj plik ponownie.";
        }
        return opis;
    }

    /** Wykonuje zmianę na wątku FX i czeka na jej zakończenie. */
    private static void nawatkuFx(Runnable zmiana) throws Exception {
        // Running directly on the FX thread avoids waiting on a task that thread would itself have
        // to run.
        if (Platform.isFxApplicationThread()) {
            zmiana.run();
            return;
        }
        // The Runnable is wrapped with a null result so get() only waits for it and rethrows any
        // failure as ExecutionException.
        FutureTask<Void> zadanie = new FutureTask<>(zmiana, null);
        Platform.runLater(zadanie);
        zadanie.get();
    }

    /**
     * Otwiera dialog zapisu pliku na JavaFX thread i blokuje do jego zamknięcia
     * (FutureTask + Platform.runLater). Wywołanie ze środka {@code performSave}
     * (które działa na background thread) jest w ten sposób bezpieczne.
     */
    private File requestExportFile(InvoiceExportModel model, ExportStrategy strategy) throws Exception {
        FutureTask<File> fileSelectionTask = new FutureTask<>(() -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Zapisz plik eksportu");
            // The strategy builds the suggested file name from today's date, and its filter sets
            // the offered extension.
            fileChooser.setInitialFileName(strategy.initialFileName(LocalDate.now()));
            fileChooser.getExtensionFilters().add(strategy.extensionFilter());

            LastLocationManager.configureFileChooser(fileChooser);
            File selectedFile = fileChooser.showSaveDialog(getCurrentStage());
            // The last location is saved only when a file was chosen.
            if (selectedFile != null) {
                LastLocationManager.saveLastLocation(selectedFile);
            }
            return selectedFile;
        });

        Platform.runLater(fileSelectionTask);
        // Blocks the calling thread until the dialog closes; null means the user cancelled.
        return fileSelectionTask.get();
    }

    /**
     * Kontroler sam setuje pdfExportHandler na strategii PDF/ZIP
     */
    public void setPdfExportHandler(PdfZipExportStrategy.PdfExportHandler pdfExportHandler) {
        // Has an effect only when the PDF_ZIP entry is a PdfZipExportStrategy; otherwise the
        // handler is ignored.
        ExportStrategy pdfStrategy = strategies.get(ExportFormat.PDF_ZIP);
        if (pdfStrategy instanceof PdfZipExportStrategy pdfZip) {
            pdfZip.setPdfExportHandler(pdfExportHandler);
        }
    }

    @Override
    protected void performUpdate(InvoiceExportModel model) {
        // Export only goes through performSave; the update path is rejected.
        throw new UnsupportedOperationException("Update not supported for export");
    }

    @Override
    protected String getNotificationTitle(boolean isCreate) {
        return "Eksport zakończony";
    }

    @Override
    protected String getSuccessMessage(InvoiceExportModel model, boolean isCreate) {
        // The message is built as the base line, then the unissued note, then the rate note, each
        // on its own line when non-empty.
        String baseMsg = "Dane zostały pomyślnie wyeksportowane do formatu " + model.getFormat().get();
        String niewystawioneMsg = opisPoEksporcie();
        if (!niewystawioneMsg.isEmpty()) {
            baseMsg += "\n" + niewystawioneMsg;
        }
        String kursyMsg = opisKursowPoEksporcie();
        if (!kursyMsg.isEmpty()) {
            baseMsg += "\n" + kursyMsg;
        }
        // The click hint is added only when a file was chosen in performSave.
        if (lastExportedFile != null) {
            return baseMsg + "\n(kliknij, aby pokazać w folderze)";
        }
        return baseMsg;
    }

    @Override
    protected String getNotificationType(InvoiceExportModel model, boolean isCreate) {
        // A warning is shown when unissued documents were left out, or when any invoice was
        // converted without an NBP rate; accepted rate differences alone keep the "info" type.
        boolean bezNiewystawionych = niewystawione != null
                && niewystawione.liczba() > 0 && !niewystawioneDolaczone;
        boolean bezNbp = niezgodneZNbp.stream().anyMatch(KursNbpPorownanie.Wynik::bezNbp);
        return bezNiewystawionych || bezNbp ? "warning" : "info";
    }

    @Override
    protected File getResultFile(InvoiceExportModel model) {
        return lastExportedFile;
    }

    @Override
    protected double getFormMaxWidth() {
        return 600;
    }
}
