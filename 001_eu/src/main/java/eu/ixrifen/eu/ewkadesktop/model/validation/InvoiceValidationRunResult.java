/*
 * Immutable result of one validation run, holding XSD error strings and extended messages; Lombok
 * generates the getters and the builder.
 */
package eu.ixrifen.eu.ewkadesktop.model.validation;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class InvoiceValidationRunResult {

    List<String> xsdErrors;
    List<ExtendedValidationMessage> extendedIssues;

    /**
     * A null list and an empty list both read as false, so a builder that never sets a list yields
     * no errors.
     */
    public boolean hasXsdErrors() {
        return xsdErrors != null && !xsdErrors.isEmpty();
    }

    public boolean hasExtendedIssues() {
        return extendedIssues != null && !extendedIssues.isEmpty();
    }
}
