/*
 * Contract for validating an invoice as a whole and returning its validation messages.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.validation;

import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationMessage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.List;

public interface ExtendedInvoiceValidator {
    List<ExtendedValidationMessage> validate(FakturaDb faktura);
}
