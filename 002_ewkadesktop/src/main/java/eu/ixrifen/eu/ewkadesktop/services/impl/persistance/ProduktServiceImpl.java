/*
 * Checks products before they are stored and passes every read, insert, update and delete to
 * ProduktMapper. save and update call validateForPersist first, so a rejected product never
 * reaches the mapper. Both then return the same object they were given.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.helpers.Zdanie;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.ProduktMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Produkt;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;

import java.math.BigDecimal;
import java.util.List;

public class ProduktServiceImpl implements ProduktService{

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
        // Validation comes before the insert, so a null, unnamed or negatively priced product
        // throws IllegalArgumentException and nothing is written.
        validateForPersist(produkt);
        produktMapper.create(produkt);
        return produkt;
    }

    @Override
    public Produkt findById(Long id) {
        if (id == null) {
            return null;
        }
        // A null id returns null without asking the mapper.
        return produktMapper.findById(id);
    }

    @Override
    public Produkt update(Produkt produkt) {
        validateForPersist(produkt);
        // The id check comes after validateForPersist, so a null product fails with the validation
        // message before getId is called.
        if (produkt.getId() <= 0) {
            throw new IllegalArgumentException(
                "Brak identyfikatora produktu — nie można zaktualizować rekordu bez id.");
        }
        produktMapper.update(produkt);
        return produkt;
    }

    /**
     * A missing price passes, and so does zero. Only a negative value fails: for example, -0.01
     * has signum -1 and is rejected.
     */
    private void validateForPersist(Produkt produkt) {
        if (produkt == null) {
            throw new IllegalArgumentException("Produkt nie może być nullem.");
        }
        if (isBlank(produkt.getNazwa())) {
            throw new IllegalArgumentException("Brak nazwy produktu.");
        }
        if (isBlank(produkt.getKontekst())) {
            throw new IllegalArgumentException(Zdanie.zKropka(
                "Brak kontekstu (NIP) dla produktu " + produkt.getNazwa()));
        }
        BigDecimal cena = produkt.getCenaNetto();
        if (cena != null && cena.signum() < 0) {
            throw new IllegalArgumentException(
                "Cena netto produktu " + produkt.getNazwa() + " nie może być ujemna.");
        }
    }

    private boolean isBlank(String value) {
        // Strings that hold only whitespace count as blank, as well as null and empty ones.
        return value == null || value.isBlank();
    }
}
