package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefPominietyDokument;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefWynikPobrania;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Akumulator pobierania ze wszystkich typów uczestników. Faktury są
 * deduplikowane po numerze KSeF, a dokument zapisany choćby raz nie
 * pozostaje równolegle pominięty.
 */
final class KsefStanPobrania {
    @Generated
    private static final Logger log = LoggerFactory.getLogger(KsefStanPobrania.class);
    private final Map<Object, FakturaDb> zapisane = new LinkedHashMap<>();
    private final Set<String> zapisaneNumery = new LinkedHashSet<>();
    private final Map<String, KsefPominietyDokument> pominiete = new LinkedHashMap<>();

    void dolacz(KsefWynikPobrania wynik) {
        wynik.zapisane().forEach(this::zapisana);
        wynik.pominiete().forEach(this::pominiety);
    }

    void zapisana(FakturaDb faktura) {
        String numer = faktura.getNumerKSeF();
        Object klucz = numer != null ? numer : faktura.getId() > 0 ? "id:" + faktura.getId() : faktura;
        zapisane.putIfAbsent(klucz, faktura);
        if (numer != null) {
            zapisaneNumery(List.of(numer));
        }
    }

    void zapisaneNumery(Collection<String> numery) {
        for (String numer : numery) {
            zapisaneNumery.add(numer);
            // Zapisany dokument nie jest już pominięty; zapis wygrywa.
            pominiete.remove(numer);
        }
    }

    void pominiety(KsefPominietyDokument dokument) {
        if (zapisaneNumery.contains(dokument.numerKsef())) {
            log.warn("Dokument {} zapisano już w tej operacji; późniejsza próba: {}",
                    dokument.numerKsef(), dokument.przyczyna().tekst());
            return;
        }
        pominiete.put(dokument.numerKsef(), dokument);
    }

    void pominiete(Collection<KsefPominietyDokument> dokumenty) {
        dokumenty.forEach(this::pominiety);
    }

    int liczbaZapisanych() {
        return zapisane.size();
    }

    Set<String> zapisaneNumery() {
        return Set.copyOf(zapisaneNumery);
    }

    List<FakturaDb> faktury() {
        return new ArrayList<>(zapisane.values());
    }

    List<KsefPominietyDokument> pominiete() {
        return List.copyOf(pominiete.values());
    }

    KsefWynikPobrania wynik() {
        return new KsefWynikPobrania(faktury(), pominiete());
    }
}
