/*
 * Builds a ZIP of per-invoice PDFs. A pluggable PdfExportHandler renders each invoice into a
 * temporary directory, the result is copied into the archive under a unique entry name, and the
 * temp file is deleted. The handler must be set through the generated setter before the
 * four-argument export runs, or passed directly to the five-argument overload. Invoices whose
 * rendering throws are logged, recorded as skipped and left out. After the archive closes, a
 * PartialExportException carries the success count and the skipped labels, and the temp directory
 * is removed in a finally block either way.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.export.strategy;

import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;
import eu.ixrifen.eu.ewkadesktop.exceptions.PartialExportException;
import eu.ixrifen.eu.ewkadesktop.exceptions.PartialExportResult;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceFilenameHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.SkippedInvoiceLabel;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.stage.FileChooser;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Eksport faktur do archiwum ZIP zawierającego wygenerowane pliki PDF.
 */
@Slf4j
public class PdfZipExportStrategy implements ExportStrategy {

    private static final FileChooser.ExtensionFilter ZIP_FILTER =
            new FileChooser.ExtensionFilter("Pliki ZIP", "*.zip");

    private static final FormatCapabilities CAPABILITIES = new FormatCapabilities(
            true,
            FormatCapabilities.PeriodSelector.NONE,
            false,
            false,
            false,
            ExportPeriodBasis.ISSUE_DATE);

    /**
     * Null until set through the Lombok setter, and the interface export refuses to run while it
     * is null.
     */
    @Setter
    private PdfExportHandler pdfExportHandler;

    /** Pojedyncze wyrenderowanie PDF faktury do zadanego pliku. */
    @FunctionalInterface
    public interface PdfExportHandler {
        /**
         * Must write the rendered PDF to target; any exception it throws makes the caller skip
         * that invoice instead of aborting.
         */
        void export(FakturaDb invoice, File target) throws Exception;
    }

    @Override
    public ExportFormat format() {
        return ExportFormat.PDF_ZIP;
    }

    @Override
    public FormatCapabilities capabilities() {
        return CAPABILITIES;
    }

    @Override
    public String initialFileName(LocalDate today) {
        // LocalDate.toString gives the ISO year-month-day form, so suggested names sort by date.
        return "faktury_pdf_" + today + ".zip";
    }

    @Override
    public FileChooser.ExtensionFilter extensionFilter() {
        return ZIP_FILTER;
    }

    @Override
    public void export(InvoiceExportModel model, List<FakturaDb> invoices, File target, ExportProgress progress) throws Exception {
        // Read once into a local so the null check and the delegated call see the same handler
        // even if the setter is called meanwhile.
        PdfExportHandler handler = pdfExportHandler;
        if (handler == null) {
            throw new IllegalStateException("Eksport PDF ZIP nie został zainicjalizowany.");
        }
        export(model, invoices, target, progress, handler);
    }

    public void export(InvoiceExportModel model,
                List<FakturaDb> invoices,
                File target,
                ExportProgress progress,
                PdfExportHandler pdfExportHandler) throws Exception {
        Objects.requireNonNull(pdfExportHandler, "generator");

        // Files.createTempDirectory gives each call its own uniquely named directory, so
        // intermediate PDFs of separate exports never collide.
        Path tempDirectory = Files.createTempDirectory("ewka-pdf-export-");
        // Entry names already taken in this archive, shared with createUniquePdfFileName across
        // the whole loop.
        Set<String> usedEntryNames = new HashSet<>();
        List<String> skipped = new ArrayList<>();
        int succeeded = 0;
        int total = invoices.size();

        // Opening the stream creates or truncates the target before anything is rendered, so the
        // file exists even when every invoice fails.
        try (ZipOutputStream zipOutputStream =
                     new ZipOutputStream(Files.newOutputStream(target.toPath()))) {

            for (int i = 0; i < total; i++) {
                FakturaDb invoice = invoices.get(i);
                // The name is reserved before rendering because it also names the temp file, and
                // it is released again if rendering fails.
                String entryName = createUniquePdfFileName(invoice, usedEntryNames);
                // The bar gets the zero-based index, so it shows completed work, while the label
                // counts from 1.
                progress.report(i, total, "Generowanie PDF " + (i + 1) + "/" + total);

                File tempPdfFile = tempDirectory.resolve(entryName).toFile();
                try {
                    pdfExportHandler.export(invoice, tempPdfFile);
                } catch (Exception e) {
                    log.warn("Pominięto fakturę {}/{} przy eksporcie PDF ZIP ({})",
                            i + 1, total, SkippedInvoiceLabel.forLog(invoice, e));
                    skipped.add(SkippedInvoiceLabel.of(invoice, e));
                    // Frees the reserved name so a later invoice with the same base gets it
                    // instead of a needless _N suffix.
                    usedEntryNames.remove(entryName);
                    try {
                        // The handler may have left a partial file behind; a cleanup failure is
                        // only logged so the loop can go on.
                        Files.deleteIfExists(tempPdfFile.toPath());
                    } catch (Exception cleanupError) {
                        log.debug("Nie udało się usunąć pliku tymczasowego {}", tempPdfFile, cleanupError);
                    }
                    continue;
                }

                // An entry is opened only after a successful render; an I/O error here or in the
                // copy aborts the whole export rather than skipping the invoice.
                zipOutputStream.putNextEntry(new ZipEntry(entryName));
                Files.copy(tempPdfFile.toPath(), zipOutputStream);
                zipOutputStream.closeEntry();
                succeeded++;
                // Deleting each PDF right after copying keeps temp files from piling up over a
                // large batch.
                Files.deleteIfExists(tempPdfFile.toPath());
            }
            progress.report(total, total, "Finalizowanie archiwum ZIP…");
        } finally {
            // Runs even when writing the ZIP throws, and swallows its own errors so it cannot mask
            // the original exception.
            deleteDirectoryQuietly(tempDirectory);
        }

        log.info("Zapisano archiwum PDF ZIP: {} ({} faktur, {} pominiętych)",
                target.getAbsolutePath(), succeeded, skipped.size());
        // Thrown only after the archive is fully written and closed, so the caller has a usable
        // ZIP plus the skip list; an empty input or zero failures return normally.
        if (!skipped.isEmpty()) {
            throw new PartialExportException(new PartialExportResult(ExportFormat.PDF_ZIP, succeeded, skipped));
        }
    }

    /**
     * Adds the first free name to usedEntryNames and returns it. For base B with three equal
     * invoices, the loop yields B.pdf, then B_1.pdf, then B_2.pdf.
     */
    private String createUniquePdfFileName(FakturaDb invoice, Set<String> usedEntryNames) {
        String baseName = InvoiceFilenameHelper.buildBase(invoice.getSprzedawcaNip(), invoice.getNumerFaktury());
        String candidate = baseName + ".pdf";
        int suffix = 1;
        while (!usedEntryNames.add(candidate)) {
            candidate = baseName + "_" + suffix++ + ".pdf";
        }
        return candidate;
    }

    private void deleteDirectoryQuietly(Path directory) {
        // A null or already removed directory makes this a no-op.
        if (directory == null || Files.notExists(directory)) {
            return;
        }

        try (Stream<Path> paths = Files.walk(directory)) {
            // Reverse path order puts children before their parent, so each directory is already
            // empty when its delete is attempted.
            paths.sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (Exception e) {
                            log.debug("Nie udało się usunąć pliku tymczasowego {}", path, e);
                        }
                    });
        } catch (Exception e) {
            log.debug("Nie udało się posprzątać katalogu tymczasowego {}", directory, e);
        }
    }
}
