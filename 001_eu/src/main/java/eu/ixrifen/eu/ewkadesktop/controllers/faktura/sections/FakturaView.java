package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import eu.ixrifen.eu.ewkadesktop.controllers.faktura.FakturaValidatorSetup;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import net.synedra.validatorfx.Validator;

/**
 * Base class for the invoice-edit sections.
 * Holds the shared {@link FakturaValidatorSetup} and the hook that subclasses
 * override to register their field validators.
 */
public abstract class FakturaView {

    protected FakturaValidatorSetup setup;

    public void registerValidationSetup(Validator validator, FakturaDb model) {
        // A new setup replaces the previous one each call; subclasses read it in
        // registerValidation, so it must be assigned first.
        setup = new FakturaValidatorSetup(validator, model);
        registerValidation(model);
    }

    /**
     * Hook for subclasses to register their field validations.
     * Invoked from {@link #registerValidationSetup} after the setup is created.
     */
    public void registerValidation(FakturaDb model) {
        // Default: no validations
    }
}
