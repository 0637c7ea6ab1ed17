/*
 * Turns an MCP export request into a two-step job for McpEksportJobs: praca wraps the request so
 * that wybierz picks the invoices, and zapisz then writes the chosen list into a ZIP file.
 * Selection is delegated to ExportInvoiceSelector. Writing fills an InvoiceExportModel and
 * dispatches on the format to either the PDF or the XML ZIP strategy. Each PDF is produced through
 * GeneratorPdf, which the injected constructor binds to InvoiceActionFactory.exportToPdf, using
 * the preview language read from global settings.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.ExportProgress;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.PdfZipExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.XmlZipExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.managers.InvoiceActionFactory;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.ExportInvoiceSelector;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

/**
 * Eksport faktur dla zadań MCP: wybór faktur i zapis archiwum ZIP z plikami
 * PDF albo XML FA(3).
 */
@Singleton
public class McpEksportFaktur {

    private final ExportInvoiceSelector selektor;
    private final PdfZipExportStrategy pdfZip;
    private final XmlZipExportStrategy xmlZip;
    private final UstawieniaService ustawienia;
    private final GeneratorPdf generatorPdf;

    @Inject
    public McpEksportFaktur(ExportInvoiceSelector selektor, PdfZipExportStrategy pdfZip,
            XmlZipExportStrategy xmlZip, UstawieniaService ustawienia,
            InvoiceActionFactory invoiceActionFactory) {
        // Adapts the factory call to GeneratorPdf, passing a fixed null as the fourth exportToPdf
        // argument; the package-private constructor below lets another generator be supplied
        // instead.
        this(selektor, pdfZip, xmlZip, ustawienia,
                (faktura, kontekstNip, plik, jezyk) ->
                        invoiceActionFactory.exportToPdf(faktura, kontekstNip, plik, null, jezyk));
    }

    /**
     * Konstruktor z podstawialnym generatorem PDF; Guice używa konstruktora
     * oznaczonego {@code @Inject}.
     */
    McpEksportFaktur(ExportInvoiceSelector selektor, PdfZipExportStrategy pdfZip,
            XmlZipExportStrategy xmlZip, UstawieniaService ustawienia, GeneratorPdf generatorPdf) {
        this.selektor = selektor;
        this.pdfZip = pdfZip;
        this.xmlZip = xmlZip;
        this.ustawienia = ustawienia;
        this.generatorPdf = generatorPdf;
    }

    /**
     * The returned Praca captures the request, so both steps see the same context, dates and
     * flags. zapisz uses only the faktury list from the Wybrane it receives, so that list should
     * come from wybierz for the same request.
     */
    McpEksportJobs.Praca praca(McpEksportZlecenie zlecenie) {
        return new McpEksportJobs.Praca() {
            @Override
            public McpEksportJobs.Wybrane wybierz() {
                return McpEksportFaktur.this.wybierz(zlecenie);
            }

            @Override
            public void zapisz(McpEksportJobs.Wybrane wybrane, Path plik, ExportProgress postep) throws Exception {
                McpEksportFaktur.this.zapisz(zlecenie, wybrane.faktury(), plik, postep);
            }
        };
    }

    McpEksportJobs.Wybrane wybierz(McpEksportZlecenie zlecenie) {
        ExportInvoiceSelector.Wybor wybor = selektor.wybierz(zlecenie.kontekst(),
                zlecenie.dataOd(), zlecenie.dataDo(), zlecenie.regula().basis());
        List<FakturaDb> faktury = wybor.faktury(zlecenie.uwzglednijNiewystawione());
        // The second value is the count left out by the unissued filter. For example, with 10
        // invoices in the range and 7 kept, this gives 7 invoices and 3 skipped; the proforma data
        // from the selector is passed through unchanged.
        return new McpEksportJobs.Wybrane(faktury, wybor.wszystkie().size() - faktury.size(), wybor.proformy());
    }

    /** Faktury są już wybrane przez {@link #wybierz(McpEksportZlecenie)}. */
    void zapisz(McpEksportZlecenie zlecenie, List<FakturaDb> faktury, Path plik,
            ExportProgress postep) throws Exception {
        // The model carries only the dates, the unissued flag and the format, because the invoice
        // list is passed to the strategy separately.
        InvoiceExportModel model = new InvoiceExportModel();
        model.getDateFrom().set(zlecenie.dataOd());
        model.getDateTo().set(zlecenie.dataDo());
        model.getIncludeUnissued().set(zlecenie.uwzglednijNiewystawione());
        switch (zlecenie.format()) {
            case PDF_ZIP -> {
                model.getFormat().set(ExportFormat.PDF_ZIP);
                // The language is read once, before the export starts, and captured by the lambda,
                // so every PDF in one archive uses the same language even if the setting changes
                // mid-export.
                InvoicePreviewLanguage jezyk = jezykPodgladu();
                pdfZip.export(model, faktury, plik.toFile(), postep,
                        (faktura, plikPdf) -> generatorPdf.zapisz(faktura, zlecenie.kontekst(),
                                plikPdf, jezyk));
            }
            case XML_FA3_ZIP -> {
                model.getFormat().set(ExportFormat.XML_FA3_ZIP);
                xmlZip.export(model, faktury, plik.toFile(), postep);
            }
            // Any other ExportFormat fails here, so a new format needs its own branch.
            default -> throw new IllegalStateException(
                    "Nieobsłużony format: " + zlecenie.format());
        }
    }

    /** Język podglądu faktur z ustawień globalnych, domyślnie polski. */
    InvoicePreviewLanguage jezykPodgladu() {
        String kod = ustawienia.getGlobalSetting("ui.invoicePreview.language",
                InvoicePreviewLanguage.PL.code());
        // PL serves both as the default when the setting is absent and as the fallback argument
        // given to fromCode.
        return InvoicePreviewLanguage.fromCode(kod, InvoicePreviewLanguage.PL);
    }

    /** Zapis faktury do pliku PDF. */
    @FunctionalInterface
    interface GeneratorPdf {
        void zapisz(FakturaDb faktura, String kontekstNip, File plik, InvoicePreviewLanguage jezyk)
                throws Exception;
    }
}
