/*
 * Contract for importing invoices from an XML file into the given current context, returning one
 * summary result.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.util;

import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceImportResult;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import java.io.File;

public interface InvoiceXmlImportService {
    /**
     * Importuje faktury z pliku XML.
     */
    InvoiceImportResult importFromFile(File file, Kontekst currentKontekst);
}
