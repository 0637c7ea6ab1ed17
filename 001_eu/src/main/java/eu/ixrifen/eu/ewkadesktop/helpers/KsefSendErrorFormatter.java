/*
 * Turns a failed invoice send into text for the user. If any link in the cause chain is
 * KsefStatusPendingException, both builders return the fixed pending text, which warns against
 * resending. For KsefSendInvoiceException, they gather the reason, a positive error code,
 * non-blank details and the original KSeF and session numbers. buildMessage adds a headline and
 * starts every part on a new line. buildDialogContent has no headline and puts newlines only
 * between parts. Any other error falls back to its own message or a generic sentence.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.exceptions.KsefSendInvoiceException;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefStatusPendingException;

import java.util.List;

public final class KsefSendErrorFormatter {

    /**
     * The trailing backslash joins the first two source lines into one sentence. The closing
     * delimiter sits on the last line, so the text has no final newline.
     */
    private static final String PENDING_MESSAGE = """
            KSeF nie zwrócił jeszcze statusu faktury (przetwarzanie po stronie KSeF może \
            trwać, zwłaszcza przy większym obciążeniu).
            Faktura mogła już zostać przyjęta — NIE wysyłaj jej ponownie, aby uniknąć duplikatu.
            Aktualny status sprawdzisz w: Narzędzia → Sesje KSeF.""";

    private KsefSendErrorFormatter() {
    }

    public static boolean isPending(Throwable error) {
        return asPending(error) != null;
    }

    private static KsefStatusPendingException asPending(Throwable error) {
        // The walk ends at a null cause or at an exception that is its own cause.
        for (Throwable t = error; t != null && t != t.getCause(); t = t.getCause()) {
            if (t instanceof KsefStatusPendingException pending) {
                return pending;
            }
        }
        return null;
    }

    private static void appendDetails(StringBuilder message, KsefSendInvoiceException error) {
        // Null and blank details are dropped, and if none remain, the "Szczegóły z KSeF" heading
        // is not written either.
        List<String> tresciwe = error.getDetails().stream()
                .filter(detail -> detail != null && !detail.isBlank())
                .toList();
        if (tresciwe.isEmpty()) {
            return;
        }
        message.append("\nSzczegóły z KSeF:");
        tresciwe.forEach(detail -> message.append("\n- ").append(detail));
    }

    public static String buildMessage(Throwable error) {
        // The pending check runs before the type check, so a KsefSendInvoiceException caused by a
        // pending exception still gets the pending text.
        if (isPending(error)) {
            return PENDING_MESSAGE;
        }
        if (error instanceof KsefSendInvoiceException ksefError) {
            StringBuilder message = new StringBuilder("Nie udało się wysłać faktury do KSeF.");
            if (ksefError.getMessage() != null && !ksefError.getMessage().isBlank()) {
                message.append("\nPowód: ").append(ksefError.getMessage());
            }
            // An error code of zero or below is left out.
            if (ksefError.getErrorCode() > 0) {
                message.append("\nKod błędu: ").append(ksefError.getErrorCode());
            }
            appendDetails(message, ksefError);
            if (ksefError.getOriginalKsefNumber() != null && !ksefError.getOriginalKsefNumber().isBlank()) {
                message.append("\nOriginalKsef: ").append(ksefError.getOriginalKsefNumber());
            }
            if (ksefError.getOriginalSessionReferenceNumber() != null && !ksefError.getOriginalSessionReferenceNumber().isBlank()) {
                message.append("\nOryginalny numer referencyjny sesji: ").append(ksefError.getOriginalSessionReferenceNumber());
            }
            return message.toString();
        }

        // Reached for null errors and for any other exception type. A null or blank message gives
        // the plain headline.
        if (error != null && error.getMessage() != null && !error.getMessage().isBlank()) {
            return "Nie udało się wysłać faktury do KSeF: " + error.getMessage();
        }
        return "Nie udało się wysłać faktury do KSeF.";
    }

    public static String buildDialogContent(Throwable error) {
        if (isPending(error)) {
            // Czytelny, niezbyt techniczny komunikat dla użytkownika z konkretnym zaleceniem.
            return PENDING_MESSAGE;
        }
        if (error instanceof KsefSendInvoiceException ksefError) {
            StringBuilder message = new StringBuilder();
            if (ksefError.getMessage() != null && !ksefError.getMessage().isBlank()) {
                message.append("Powód: ").append(ksefError.getMessage());
            }
            if (ksefError.getErrorCode() > 0) {
                // The separator is added only when something already precedes it.
                if (!message.isEmpty()) {
                    message.append("\n");
                }
                message.append("Kod błędu: ").append(ksefError.getErrorCode());
            }
            appendDetails(message, ksefError);
            if (ksefError.getOriginalKsefNumber() != null && !ksefError.getOriginalKsefNumber().isBlank()) {
                if (!message.isEmpty()) {
                    message.append("\n");
                }
                message.append("OriginalKsef: ").append(ksefError.getOriginalKsefNumber());
            }
            if (ksefError.getOriginalSessionReferenceNumber() != null && !ksefError.getOriginalSessionReferenceNumber().isBlank()) {
                if (!message.isEmpty()) {
                    message.append("\n");
                }
                message.append("Oryginalny numer referencyjny sesji: ").append(ksefError.getOriginalSessionReferenceNumber());
            }
            // If no field had content, control falls through to the generic handling below.
            if (!message.isEmpty()) {
                return message.toString();
            }
        }
        if (error != null && error.getMessage() != null && !error.getMessage().isBlank()) {
            return error.getMessage();
        }
        // Returned for a null error, or when no usable message exists.
        return "Sprawdź status faktury w KSeF lub spróbuj ponownie później.";
    }
}
