package eu.ixrifen.eu.ewkadesktop.exceptions;

/**
 * Brak ważnej autoryzacji w KSeF albo błąd jej uzyskania.
 */
public class KsefAuthorizationException extends KsefException {

    public KsefAuthorizationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public KsefAuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
