/*
 * Passes products to and from ProduktMapper, listing them by NIP context. Both save and update run
 * the same validation before writing and return the instance they were given.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.persistance.mapper.ProduktMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Produkt;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;

import java.math.BigDecimal;
import java.util.List;

public class ProduktServiceImpl implements ProduktService {

    private final ProduktMapper produktMapper;

    @Inject
    public ProduktServiceImpl(ProduktMapper produktMapper) {
        this.produktMapper = produktMapper;
    }
    @Override
    public List<Produkt> getAllProdukty(String nip) {
        return produktMapper.getAllProduktyByNip(nip);
    }

    @Override
    public void delete(Produkt produkt) {
        produktMapper.delete(produkt);
    }

    @Override
    public Produkt save(Produkt produkt) {
        // The same instance passed in is returned, not a copy reloaded from the database.
        validateForPersist(produkt);
        produktMapper.create(produkt);
        return produkt;
    }

    @Override
    public Produkt findById(Long id) {
        // A null id returns null without querying the mapper.
        if (id == null) {
            return null;
        }
        return produktMapper.findById(id);
    }

    @Override
    public Produkt update(Produkt produkt) {
        validateForPersist(produkt);
        // The id check runs after validation, so a product that is both invalid and has no id
        // reports the validation error first. An id of 0 or below is rejected.
        if (produkt.getId() <= 0) {
            throw new IllegalArgumentException(
                    "Brak identyfikatora produktu — nie można zaktualizować rekordu bez id.");
        }
        produktMapper.update(produkt);
        return produkt;
    }

    /**
     * Requires a non-null product, a non-blank name and a non-blank context. The net price may be
     * null or zero but not negative: for example, 0.00 passes and -0.01 is rejected.
     */
    private void validateForPersist(Produkt produkt) {
        if (produkt == null) {
            throw new IllegalArgumentException("Produkt nie może być nullem.");
        }
        if (isBlank(produkt.getNazwa())) {
            throw new IllegalArgumentException("Brak nazwy produktu.");
        }
        if (isBlank(produkt.getKontekst())) {
            throw new IllegalArgumentException(
                    "Brak kontekstu (NIP) dla produktu " + produkt.getNazwa() + ".");
        }
        BigDecimal cena = produkt.getCenaNetto();
        // signum ignores scale, so -0.00 counts as zero and is accepted.
        if (cena != null && cena.signum() < 0) {
            throw new IllegalArgumentException(
                    "Cena netto produktu " + produkt.getNazwa() + " nie może być ujemna.");
        }
    }

    /**
     * A string of only whitespace counts as blank, the same as null.
     */
    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
