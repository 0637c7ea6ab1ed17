package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Etykieta faktury pominiętej z powodu błędu: numer faktury i komunikat
 * pierwotnej przyczyny.
 */
public final class SkippedInvoiceLabel {

    private static final String NO_NUMBER = "(faktura bez numeru)";

    private SkippedInvoiceLabel() {
    }

    /** „numer faktury — co poszło nie tak”. */
    public static String of(FakturaDb invoice, Throwable error) {
        return describe(invoice) + " — " + rootMessage(error);
    }

    /**
     * Wersja do logu: tylko id faktury i klasa pierwotnego wyjątku, bez numeru i komunikatu.
     */
    public static String forLog(FakturaDb invoice, Throwable error) {
        // The log line deliberately omits the number and message and carries only the id and
        // exception class.
        String id = invoice == null ? "?" : Long.toString(invoice.getId());
        return "id " + id + ", " + rootCause(error).getClass().getSimpleName();
    }

    public static String describe(FakturaDb invoice) {
        return invoice == null || invoice.getNumerFaktury() == null || invoice.getNumerFaktury().isBlank()
                ? NO_NUMBER
                : invoice.getNumerFaktury();
    }

    private static String rootMessage(Throwable error) {
        Throwable current = rootCause(error);
        String msg = current.getMessage();
        // A blank root message falls back to the exception's simple class name, so the label is
        // never empty after the dash.
        return msg == null || msg.isBlank() ? current.getClass().getSimpleName() : msg;
    }

    private static Throwable rootCause(Throwable error) {
        // Zbiór odwiedzonych chroni przed cyklem w łańcuchu przyczyn.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = error;
        // On a cycle the loop stops at the first repeated exception instead of looping forever; a
        // null error is not accepted.
        while (current.getCause() != null && seen.add(current)) {
            current = current.getCause();
        }
        return current;
    }
}
