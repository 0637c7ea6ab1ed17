/*
 * Contract for rendering an invoice's UPO as HTML in a chosen language, or writing it to a PDF
 * file, with progress reported through a consumer.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.util;

import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.io.File;
import java.util.function.Consumer;

public interface UpoExporterService {
    String generateHtml(FakturaDb faktura, Consumer<String> progress, InvoicePreviewLanguage language) throws Exception;
    void exportToPdf(FakturaDb faktura, File targetFile, Consumer<String> progress, InvoicePreviewLanguage language) throws Exception;
}
