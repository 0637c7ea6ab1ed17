package eu.ixrifen.eu.ewkadesktop.model.dto.ksef;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.List;

/**
 * Wynik pobrania dokumentów z KSeF: zapisane faktury i pominięte dokumenty.
 *
 * @param zapisane  zapisane faktury
 * @param pominiete pominięte dokumenty
 */
public record KsefWynikPobrania(
        List<FakturaDb> zapisane,
        List<KsefPominietyDokument> pominiete) {

    /**
     * Both lists are stored as unmodifiable copies and must not be null or contain nulls.
     */
    public KsefWynikPobrania {
        zapisane = List.copyOf(zapisane);
        pominiete = List.copyOf(pominiete);
    }

    /** Wynik bez pominiętych dokumentów. */
    public static KsefWynikPobrania tylkoZapisane(List<FakturaDb> zapisane) {
        // List.of() is used because a null pominiete would fail in the constructor.
        return new KsefWynikPobrania(zapisane, List.of());
    }
}
