package eu.ixrifen.eu.ewkadesktop.exceptions;

/**
 * Błąd pracy z KSeF po stronie programu (brak kontekstu, nieudana sesja, certyfikat, kod QR).
 * Niesprawdzany, więc przechodzi także przez metody deklarujące tylko błędy API.
 */
public class KsefException extends RuntimeException {

    public KsefException(String message) {
        super(message);
    }

    /**
     * The cause is kept so the underlying API or I/O failure stays in the stack trace.
     */
    public KsefException(String message, Throwable cause) {
        super(message, cause);
    }
}
