/*
 * Contract for a single validation rule that checks one invoice and returns its messages.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.validation;

import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationMessage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.List;

public interface ExtendedInvoiceValidationRule {

    List<ExtendedValidationMessage> validate(FakturaDb faktura);
}
