/*
 * Contract for turning one invoice into an XML file in a target directory, an HTML string or a PDF
 * file. Each export reports progress text through a consumer. The overloads differ only in the
 * optional extras they accept: logo bytes and a preview language for both, background bytes for
 * HTML and signature bytes for PDF. Which defaults the shorter overloads use is left to the
 * implementation.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.util;

import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.io.File;
import java.util.function.Consumer;

public interface InvoiceExporterService {
    
    
    void exportToXml(FakturaDb faktura, File targetDir, Consumer<String> progressConsumer) throws Exception;
    String generateHtml(FakturaDb faktura, Consumer<String> progressConsumer) throws Exception;
    String generateHtml(FakturaDb faktura, Consumer<String> progressConsumer, byte[] logoBytes) throws Exception;
    String generateHtml(FakturaDb faktura, Consumer<String> progressConsumer, byte[] logoBytes, InvoicePreviewLanguage language) throws Exception;
    String generateHtml(FakturaDb faktura, Consumer<String> progressConsumer, byte[] logoBytes, byte[] bgBytes, InvoicePreviewLanguage language) throws Exception;
    void exportToPdf(FakturaDb faktura, File targetFile, Consumer<String> progressConsumer) throws Exception;
    void exportToPdf(FakturaDb faktura, File targetFile, Consumer<String> progressConsumer, byte[] logoBytes) throws Exception;
    void exportToPdf(FakturaDb faktura, File targetFile, Consumer<String> progressConsumer, byte[] logoBytes, InvoicePreviewLanguage language) throws Exception;
    void exportToPdf(FakturaDb faktura, File targetFile, Consumer<String> progressConsumer, byte[] logoBytes, byte[] sigBytes, InvoicePreviewLanguage language) throws Exception;
}
