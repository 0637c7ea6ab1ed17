/*
 * Manages Kontekst records keyed by nip: listing, lookup, creation and update, plus removal that
 * takes server ids, reports steps through PostepUsuwania and returns WynikUsuwaniaKontekstu.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

import eu.ixrifen.eu.ewkadesktop.model.dto.WynikUsuwaniaKontekstu;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import java.util.List;

public interface KontekstService {
    List<Kontekst> getAllKonteksty();

    Kontekst findByNip(String nip);

    void create(Kontekst kontekst);

    /**
     * Usuwa kontekst. {@code postep} niesie kolejne kroki do okna.
     */
    WynikUsuwaniaKontekstu usun(String nip, List<String> serweryId, PostepUsuwania postep);

    void update(Kontekst kontekst);
}
