package eu.ixrifen.eu.ewkadesktop.services.impl.integration;

import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.exceptions.PartialExportException;
import eu.ixrifen.eu.ewkadesktop.exceptions.PartialExportResult;

import java.util.List;

/**
 * Czesciowy eksport Optima XML: czesc faktur wyeksportowana, czesc pominieta
 * przez walidacje (zla suma, brakujace pola).
 */
public class PartialOptimaXmlExportException extends PartialExportException {

    private final String content;

    /**
     * The succeeded count and the skipped labels come from the caller. The message reports only
     * the count of skipped entries.
     */
    public PartialOptimaXmlExportException(int succeeded, List<String> skipped, String content) {
        super(new PartialExportResult(ExportFormat.OPTIMA_XML, succeeded, skipped), buildMessage(succeeded, skipped));
        // The XML is kept here so the caller can still save the invoices that were exported, even
        // though the exception signals failure.
        this.content = content;
    }

    /**
     * Wyeksportowany dokument XML (czesciowy — bez pominietych faktur), do zapisu
     * do pliku.
     */
    public String getContent() {
        return content;
    }

    private static String buildMessage(int succeeded, List<String> skipped) {
        return "Eksport Optima XML częściowy: wyeksportowano " + succeeded + ", pominięto " + skipped.size();
    }
}
