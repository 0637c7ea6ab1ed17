package eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw;

/**
 * Wyjątek sygnalizujący, że GUS zwrócił dla podanego NIP więcej niż jedną
 * działalność. Przenosi liczbę zwróconych działalności.
 */
public class GusMultipleResultsException extends RuntimeException {

    private final int liczbaDzialalnosci;

    /**
     * The count goes into both the message and the getter, so callers can report how many
     * activities GUS returned without parsing text.
     */
    public GusMultipleResultsException(int liczbaDzialalnosci) {
        super("GUS zwrócił " + liczbaDzialalnosci + " działalności dla podanego NIP");
        this.liczbaDzialalnosci = liczbaDzialalnosci;
    }

    public int getLiczbaDzialalnosci() {
        return liczbaDzialalnosci;
    }

    /**
     * Sprawdza, czy w łańcuchu przyczyn (exception.getCause()) znajduje się
     * {@code GusMultipleResultsException}.
     */
    public static boolean isInChain(Throwable throwable) {
        // Walks the cause chain so the error is still detected when wrapped, for example by a
        // CompletionException from a CompletableFuture. A null argument returns false.
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof GusMultipleResultsException) return true;
            current = current.getCause();
        }
        return false;
    }
}
