/*
 * Maps each LocalStatus to its Polish label for display, with "-" for null.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;

public final class InvoiceStatusLabelHelper {

    private InvoiceStatusLabelHelper() {
    }

    public static String mapStatusLabel(LocalStatus status) {
        if (status == null) return "-";
        // The switch expression has no default, so adding a LocalStatus constant breaks
        // compilation here until it gets a label.
        return switch (status) {
            case DRAFT ->
                "Szkic";
            case ISSUED_OFFLINE ->
                "Offline";
            case PREPARED_TO_SEND ->
                "Do wysłania";
            case ISSUED ->
                "Wysłana";
            case ERROR ->
                "Błąd";
            case SENT_UNCONFIRMED ->
                "Wysłana — brak potwierdzenia";
        };
    }
}
