package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;

import java.util.List;

/**
 * Contractor operations scoped to a context, given as a NIP string.
 */
public interface PodmiotService {

    List<Podmiot> getAllPodmioty(String kontekst);

    Podmiot create(Podmiot podmiot);

    Podmiot update(Podmiot podmiot);

    void delete(Podmiot podmiot);

    /**
     * Czy w danym kontekście istnieje podmiot z podanym numerem identyfikacyjnym.
     */
    boolean existsForKontekst(String kontekst, String nip);
}
