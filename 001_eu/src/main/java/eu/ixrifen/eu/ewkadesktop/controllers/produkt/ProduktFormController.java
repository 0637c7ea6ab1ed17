/*
 * Connects products to AbstractFormController's create and edit flow. It builds a
 * ProduktFormBuilder for the view and starts new products with currency "PLN". Before storing, it
 * sets the model's kontekst to the active context's NIP, and it sends saves and updates to
 * ProduktService. The notification title and success text depend on whether a product is being
 * created.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.produkt;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormController;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Produkt;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

/**
 * Form controller for products.
 * Saves through ProduktService and creates new products with currency "PLN".
 */
public class ProduktFormController extends AbstractFormController<Produkt, ProduktFormBuilder> {

    private final ProduktService produktService;
    private final SlownikService slownikService;

    @Inject
    public ProduktFormController(ProduktService produktService, SlownikService slownikService) {
        this.produktService = produktService;
        this.slownikService = slownikService;
    }

    @Override
    protected ProduktFormBuilder createFormBuilder() {
        // Each call builds a new builder that takes the application's current resource bundle.
        return new ProduktFormBuilder(slownikService, getApplication().getResourceBundle());
    }

    @Override
    protected Produkt createNewModel() {
        Produkt produkt = new Produkt();
        // Default currency
        produkt.setWaluta("PLN");
        return produkt;
    }

    @Override
    protected void preProcessModel(Produkt model) {
        // Assign the product to the NIP of the active context
        Kontekst kontekst = getApplication().getKontekst();
        // With no active context, the model's kontekst is left unchanged.
        if (kontekst != null) {
            model.setKontekst(kontekst.getNip());
        }
    }

    @Override
    protected void performSave(Produkt model) {
        produktService.save(model);
    }

    @Override
    protected void performUpdate(Produkt model) {
        produktService.update(model);
    }

    @Override
    protected String getNotificationTitle(boolean isCreate) {
        return isCreate ? "Dodawanie produktu" : "Aktualizacja produktu";
    }

    @Override
    protected String getSuccessMessage(Produkt model, boolean isCreate) {
        // For the name "Mleko" when creating, this gives "Produkt Mleko został dodany"; a null
        // name is printed as "null".
        return "Produkt %s zosta\u0142 %s".formatted(model.getNazwa(), isCreate ? "dodany" : "zaktualizowany");
    }

}
