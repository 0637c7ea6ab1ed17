package eu.ixrifen.eu.ewkadesktop.exceptions;

import java.util.List;

import lombok.Getter;

/**
 * Plik eksportu został zapisany, ale część faktur pominięto. Zgłaszana po zamknięciu pliku,
 * więc zapisany plik zawiera wszystkie faktury, które się udały.
 */
@Getter
public class PartialExportException extends RuntimeException {

    private final PartialExportResult result;

    public PartialExportException(PartialExportResult result) {
        // result must not be null, because the message is built from it. Example: 8 exported and 2
        // skipped gives "wyeksportowano 8, pominięto 2".
        this(result, "Eksport częściowy (" + result.format() + "): wyeksportowano " + result.succeeded()
                + ", pominięto " + result.skipped().size());
    }

    public PartialExportException(PartialExportResult result, String message) {
        super(message);
        this.result = result;
    }

    /** Liczba faktur zapisanych w pliku. */
    public int getSucceeded() {
        return result.succeeded();
    }

    /** Opisy pominiętych faktur. */
    public List<String> getSkipped() {
        return result.skipped();
    }
}
