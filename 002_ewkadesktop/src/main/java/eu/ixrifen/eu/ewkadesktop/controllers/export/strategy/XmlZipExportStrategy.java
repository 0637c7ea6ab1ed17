/*
 * Builds a ZIP of FA(3) XML files with one entry per invoice. The content comes from the injected
 * InvoiceXmlContentResolver and is written as UTF-8 straight into the archive, with no temporary
 * files. Invoices whose resolution throws are logged, recorded as skipped and never take an entry
 * name. Once the archive is closed, any skips raise a PartialExportException. It carries the
 * success count and labels, plus a readable message from buildPartialMessage.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.export.strategy;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;
import eu.ixrifen.eu.ewkadesktop.exceptions.PartialExportException;
import eu.ixrifen.eu.ewkadesktop.exceptions.PartialExportResult;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceFilenameHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.SkippedInvoiceLabel;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.InvoiceXmlContentResolver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.stage.FileChooser;

import lombok.extern.slf4j.Slf4j;

/**
 * Eksport faktur do archiwum ZIP zawierającego pliki XML FA(3).
 */
@Slf4j
public class XmlZipExportStrategy implements ExportStrategy {

    private static final FileChooser.ExtensionFilter ZIP_FILTER =
            new FileChooser.ExtensionFilter("Pliki ZIP", "*.zip");

    private static final FormatCapabilities CAPABILITIES = new FormatCapabilities(
            true,
            FormatCapabilities.PeriodSelector.NONE,
            false,
            false,
            false,
            ExportPeriodBasis.ISSUE_DATE);

    private final InvoiceXmlContentResolver xmlContentResolver;

    @Inject
    public XmlZipExportStrategy(InvoiceXmlContentResolver xmlContentResolver) {
        this.xmlContentResolver = xmlContentResolver;
    }

    @Override
    public ExportFormat format() {
        return ExportFormat.XML_FA3_ZIP;
    }

    @Override
    public FormatCapabilities capabilities() {
        return CAPABILITIES;
    }

    @Override
    public String initialFileName(LocalDate today) {
        return "faktury_xml_" + today + ".zip";
    }

    @Override
    public FileChooser.ExtensionFilter extensionFilter() {
        return ZIP_FILTER;
    }

    @Override
    public void export(InvoiceExportModel model, List<FakturaDb> invoices, File target, ExportProgress progress) throws Exception {
        // Entry names taken so far in this archive, filled only by createUniqueXmlFileName.
        Set<String> usedEntryNames = new HashSet<>();
        List<String> skipped = new ArrayList<>();
        int succeeded = 0;
        int total = invoices.size();

        // Opening the stream creates or truncates the target, so an archive is left behind even
        // when every invoice is skipped.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target.toPath()))) {
            for (int i = 0; i < total; i++) {
                FakturaDb invoice = invoices.get(i);
                // Zero-based index for the bar, one-based for the label.
                progress.report(i, total, "Generowanie XML " + (i + 1) + "/" + total);
                String content;
                try {
                    // The XML is resolved fully into memory before an entry is opened, so a
                    // failure leaves no half-written entry in the archive.
                    content = xmlContentResolver.resolve(invoice);
                } catch (Exception e) {
                    log.warn("Pominięto fakturę {}/{} przy eksporcie XML ZIP ({})",
                            i + 1, total, SkippedInvoiceLabel.forLog(invoice, e));
                    skipped.add(SkippedInvoiceLabel.of(invoice, e));
                    continue;
                }
                // The name is taken only after a successful resolve, so skipped invoices never
                // reserve a name and need no rollback.
                String entryName = createUniqueXmlFileName(invoice, usedEntryNames);
                zip.putNextEntry(new ZipEntry(entryName));
                // Explicit UTF-8 keeps the bytes independent of the platform default charset.
                zip.write(content.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                succeeded++;
            }
            progress.report(total, total, "Finalizowanie archiwum ZIP…");
        }

        log.info("Zapisano archiwum XML ZIP: {} ({} faktur, {} pominiętych)",
                target.getAbsolutePath(), succeeded, skipped.size());
        // Raised after the try block has closed the ZIP; an empty input or zero skips return
        // normally.
        if (!skipped.isEmpty()) {
            throw new PartialExportException(
                    new PartialExportResult(ExportFormat.XML_FA3_ZIP, succeeded, skipped),
                    buildPartialMessage(succeeded, skipped));
        }
    }

    /** Nazwa wpisu z NIP sprzedawcy i numeru faktury, z sufiksem _1, _2 przy kolizjach w jednym archiwum. */
    private String createUniqueXmlFileName(FakturaDb invoice, Set<String> usedEntryNames) {
        String baseName = InvoiceFilenameHelper.buildBase(invoice.getSprzedawcaNip(), invoice.getNumerFaktury());
        String candidate = baseName + ".xml";
        int suffix = 1;
        // Set.add returns false for a taken name, so the loop stops at the first name it manages
        // to insert.
        while (!usedEntryNames.add(candidate)) {
            candidate = baseName + "_" + suffix++ + ".xml";
        }
        return candidate;
    }

    /**
     * Builds a header line with both counts, then one bullet line per skipped label; with 2
     * succeeded and 1 skipped, it has a header and a single bullet.
     */
    private static String buildPartialMessage(int succeeded, List<String> skipped) {
        StringBuilder sb = new StringBuilder()
                .append("Eksport XML zakończony częściowo. Wyeksportowano ").append(succeeded)
                .append(", pominięto ").append(skipped.size()).append(":\n");
        for (String entry : skipped) {
            sb.append("• ").append(entry).append('\n');
        }
        // Drops the newline left after the last bullet.
        return sb.toString().stripTrailing();
    }
}
