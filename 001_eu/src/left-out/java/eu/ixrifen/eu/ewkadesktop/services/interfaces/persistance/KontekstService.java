package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import java.util.List;

/**
 * CRUD operations on contexts, each identified by a NIP.
 */
public interface KontekstService {

    /**
     * @return pobranie wszystkich kontekstów
     */
    List<Kontekst> getAllKonteksty();

    /**
     * Metoda do wyszukiwania kontekstu na podstawie parametru NIP.
     *
     * @param nip NIP kontekstu do wyszukania.
     * @return znaleziony kontekst
     */
    Kontekst findByNip(String nip);

    /**
     * Metoda do tworzenia nowego kontekstu.
     *
     * @param kontekst kontekst do utworzenia.
     */
    void create(Kontekst kontekst);

    /**
     * Metoda do usuwania kontekstu.
     *
     * @param kontekst kontekst do usunięcia.
     */
    void delete(Kontekst kontekst);

    /**
     * Aktualizacja istniejącego kontekstu
     *
     * @param kontekst istniejący kontekst do aktualizacji
     */
    void update(Kontekst kontekst);

}
