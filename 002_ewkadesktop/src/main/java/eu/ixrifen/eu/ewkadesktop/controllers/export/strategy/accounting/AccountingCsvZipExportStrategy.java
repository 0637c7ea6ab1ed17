/*
 * Writes the accounting CSV export packed as a ZIP. The injected InvoiceAccountingMapper turns the
 * whole invoice list into AccountingExportContent in one call, and AccountingCsvZipWriter streams
 * that content to the target file. Progress has only two steps, one before mapping and one before
 * writing, because neither collaborator is given the progress callback. Invoices the mapper left
 * out come back in content.skipped() and become a PartialExportException after the file is closed.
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
import eu.ixrifen.eu.ewkadesktop.services.impl.integration.accounting.AccountingCsvZipWriter;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.AccountingExportContent;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting.InvoiceAccountingMapper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import javafx.stage.FileChooser;

import lombok.extern.slf4j.Slf4j;

/**
 * Księgowy eksport CSV zapisywany jako archiwum ZIP.
 */
@Slf4j
public class AccountingCsvZipExportStrategy implements ExportStrategy {

    private static final FormatCapabilities CAPABILITIES = new FormatCapabilities(
            true,
            FormatCapabilities.PeriodSelector.NONE,
            false,
            false,
            false,
            ExportPeriodBasis.ISSUE_DATE);

    private static final FileChooser.ExtensionFilter ZIP_FILTER =
            new FileChooser.ExtensionFilter("Pliki ZIP", "*.zip");

    private final InvoiceAccountingMapper mapper;
    private final AccountingCsvZipWriter writer;

    @Inject
    public AccountingCsvZipExportStrategy(InvoiceAccountingMapper mapper,
                                          AccountingCsvZipWriter writer) {
        this.mapper = mapper;
        this.writer = writer;
    }

    @Override
    public ExportFormat format() {
        return ExportFormat.ACCOUNTING_CSV_ZIP;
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
        return "eksport_ksiegowy_csv_" + today + ".zip";
    }

    @Override
    public FileChooser.ExtensionFilter extensionFilter() {
        return ZIP_FILTER;
    }

    @Override
    public void export(InvoiceExportModel model, List<FakturaDb> invoices, File target, ExportProgress progress) throws Exception {
        int total = invoices.size();
        // Reports 0 of total, with the count in the label, before the mapping step.
        progress.report(0, total, "Przygotowanie danych (" + total + " faktur)…");

        // Maps the whole list at once; an exception here propagates before the target file is
        // opened, so nothing is created or truncated.
        AccountingExportContent content = mapper.map(invoices);

        // Jumps straight to total because the writer gives no per-invoice progress.
        progress.report(total, total, "Zapisywanie CSV…");
        // Try-with-resources closes the file even if the writer throws.
        try (OutputStream out = Files.newOutputStream(target.toPath())) {
            writer.write(content, out);
        }

        log.info("Zapisano ZIP CSV eksport księgowy ({} faktur, {} pominiętych): {}",
                content.invoices().size(), content.skipped().size(), target.getAbsolutePath());
        // The success count is the number of mapped invoices, not the input size, and the skipped
        // labels are passed on exactly as the mapper produced them.
        if (!content.skipped().isEmpty()) {
            throw new PartialExportException(new PartialExportResult(format(), content.invoices().size(), content.skipped()));
        }
    }
}
