/*
 * Contract for importing from one file into the current context, returning one result per imported
 * item.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.util;

import eu.ixrifen.eu.ewkadesktop.model.dto.UpoImportResult;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import java.io.File;
import java.util.List;

public interface UpoImportService {
    List<UpoImportResult> importFromFile(File file, Kontekst currentKontekst);
}
