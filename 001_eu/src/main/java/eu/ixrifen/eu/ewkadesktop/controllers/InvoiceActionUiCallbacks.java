/*
 * Declares the callbacks an invoice action uses to report back to the UI: extended or XSD
 * validation issues, validation success, or a KSeF send failure.
 */
package eu.ixrifen.eu.ewkadesktop.controllers;

import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationMessage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.List;

public interface InvoiceActionUiCallbacks {

    void showValidationResults(FakturaDb faktura, List<ExtendedValidationMessage> issues);

    void showXsdValidationResults(FakturaDb faktura, List<String> xsdErrors);

    void showValidationSuccess(FakturaDb faktura);

    void showKsefSendError(Throwable error);

}
