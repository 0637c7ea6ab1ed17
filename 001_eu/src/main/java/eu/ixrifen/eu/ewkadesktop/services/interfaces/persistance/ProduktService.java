/*
 * Persistence contract for products: listing them by context, finding one by boxed Long id,
 * saving, updating and deleting.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

import eu.ixrifen.eu.ewkadesktop.persistance.model.Produkt;

import java.util.List;

public interface ProduktService {

    List<Produkt> getAllProdukty(String kontekst);

    void delete(Produkt produkt);

    Produkt save(Produkt produkt);

    Produkt findById(Long id);

    Produkt update(Produkt produkt);
}
