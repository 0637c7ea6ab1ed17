package eu.ixrifen.eu.ewkadesktop.model.validation;

import lombok.Builder;
import lombok.Value;

/**
 * Problem zgłoszony przy walidacji XML względem XSD.
 */
@Value
@Builder
public class ValidationError {

    /**
     * A primitive field: when the builder does not set it, toString prints it as [0].
     */
    int lineNumber;
    /** {@code W} — ostrzeżenie, {@code E} — błąd, {@code F} — błąd krytyczny. */
    String type;
    String message;

    /**
     * Postać {@code "E [12]: treść"}, z której XsdValidationMessageTranslator odcina przedrostek
     * typu i numeru linii.
     */
    @Override
    public String toString() {
        return type + " [" + lineNumber + "]: " + message;
    }
}
