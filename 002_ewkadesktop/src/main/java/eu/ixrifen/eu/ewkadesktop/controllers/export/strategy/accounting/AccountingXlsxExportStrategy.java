/*
 * Writes the accounting export as one XLSX file. The injected mapper converts all invoices into
 * AccountingExportContent, and AccountingXlsxWriter writes it to the target. The writer returns a
 * Result describing the cells it had to store as text. Mapper skips and text cells both make the
 * export partial: after the file closes, a PartialExportException carries the skipped labels and a
 * warning built by textCellsWarning. An export with no skips and no text cells returns normally.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.accounting;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.ExportProgress;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.ExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.FormatCapabilities;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;
import eu.ixrifen.eu.ewkadesktop.exceptions.PartialExportException;
import eu.ixrifen.eu.ewkadesktop.exceptions.PartialExportResult;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.impl.integration.accounting.AccountingXlsxWriter;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.AccountingExportContent;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceAccountingMapper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import javafx.stage.FileChooser;

import lombok.extern.slf4j.Slf4j;

/**
 * Księgowy eksport faktur do pliku XLSX.
 */
@Slf4j
public class AccountingXlsxExportStrategy implements ExportStrategy {

    private static final FormatCapabilities CAPABILITIES = new FormatCapabilities(
            true,
            FormatCapabilities.PeriodSelector.NONE,
            false,
            false,
            false,
            ExportPeriodBasis.ISSUE_DATE);

    private static final FileChooser.ExtensionFilter XLSX_FILTER =
            new FileChooser.ExtensionFilter("Pliki XLSX", "*.xlsx");

    private final InvoiceAccountingMapper mapper;
    private final AccountingXlsxWriter writer;

    @Inject
    public AccountingXlsxExportStrategy(InvoiceAccountingMapper mapper,
                                        AccountingXlsxWriter writer) {
        this.mapper = mapper;
        this.writer = writer;
    }

    @Override
    public ExportFormat format() {
        return ExportFormat.ACCOUNTING_XLSX;
    }

    @Override
    public FormatCapabilities capabilities() {
        return CAPABILITIES;
    }

    @Override
    public boolean przeliczaKursemNbp() {
        return true;
    }

    @Override
    public String initialFileName(LocalDate today) {
        return "eksport_ksiegowy_" + today + ".xlsx";
    }

    @Override
    public FileChooser.ExtensionFilter extensionFilter() {
        return XLSX_FILTER;
    }

    @Override
    public void export(InvoiceExportModel model, List<FakturaDb> invoices, File target, ExportProgress progress) throws Exception {
        int total = invoices.size();
        progress.report(0, total, "Przygotowanie danych (" + total + " faktur)…");

        // Exceptions from mapping propagate before the target is opened, so no file is created in
        // that case.
        AccountingExportContent content = mapper.map(invoices);

        progress.report(total, total, "Zapisywanie XLSX…");
        AccountingXlsxWriter.Result written;
        // written is assigned only if write returns; a writer exception propagates after the
        // stream is closed.
        try (OutputStream out = Files.newOutputStream(target.toPath())) {
            written = writer.write(content, out);
        }

        log.info("Zapisano XLSX eksport księgowy ({} faktur, {} pominiętych, tekst: {}): {}",
                content.invoices().size(), content.skipped().size(),
                written.textCellsByColumn(), target.getAbsolutePath());
        // Holds at most one warning, and only when at least one cell was stored as text.
        List<String> warnings = written.textCellCount() == 0
                ? List.of()
                : List.of(textCellsWarning(written));
        // Raised even when no invoice was skipped, solely to surface the text-cell warning to the
        // caller.
        if (!content.skipped().isEmpty() || !warnings.isEmpty()) {
            throw new PartialExportException(new PartialExportResult(
                    format(), content.invoices().size(), content.skipped(), warnings));
        }
    }

    /**
     * Chooses singular or plural wording from the cell count and from the number of columns. For
     * example, 3 cells across columns A and B give "…3 wartości, których… Kolumny: A, B.", while 1
     * cell in one column gives "wartość, której" and "Kolumna:".
     */
    static String textCellsWarning(AccountingXlsxWriter.Result written) {
        int count = written.textCellCount();
        // Columns appear in the message in the iteration order of the writer's map.
        Set<String> columns = written.textCellsByColumn().keySet();
        return "Jako tekst zapisano " + count
                + (count == 1 ? " wartość, której" : " wartości, których")
                + " Excel nie zapisze jako liczby bez utraty dokładności (limit 15 cyfr znaczących). "
                + (columns.size() == 1 ? "Kolumna: " : "Kolumny: ")
                + String.join(", ", columns) + ".";
    }
}
