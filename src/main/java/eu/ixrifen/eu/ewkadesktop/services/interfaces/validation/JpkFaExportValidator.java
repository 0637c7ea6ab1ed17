package eu.ixrifen.eu.ewkadesktop.services.interfaces.validation;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.List;

/**
 * Checks sales invoices before a JPK_FA export: errors stop the export, warnings are only
 * reported.
 */
public interface JpkFaExportValidator {

    /**
     * Wynik walidacji: błędy blokujące eksport i ostrzeżenia.
     */
    record JpkFaValidationResult(List<String> errors, List<String> warnings) {

        /**
         * A null error list counts as no errors. Warnings never affect this.
         */
        public boolean hasErrors() {
            return errors != null && !errors.isEmpty();
        }
    }

    JpkFaValidationResult validate(List<FakturaDb> invoices);
}
