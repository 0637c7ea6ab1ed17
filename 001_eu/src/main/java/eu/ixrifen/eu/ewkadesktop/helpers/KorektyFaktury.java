package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import java.util.List;

/**
 * Wyszukiwanie korekt należących do faktury.
 */
public final class KorektyFaktury {

    private KorektyFaktury() { }

    /**
     * Korekty faktury zawężone do tych, których sprzedawca ma ten sam
     * (znormalizowany) NIP co sprzedawca faktury.
     */
    public static List<FakturaDb> sprzedawcy(FakturaService fakturaService,
                                             String kontekstNip, FakturaDb faktura) {
        // Both sides go through the same normalization, so different formatting of the same NIP
        // still matches.
        String sprzedawca = TaxIdValidator.normalize(faktura.getSprzedawcaNip());
        return fakturaService.findKorektyFaktury(
                        kontekstNip, faktura.getNumerKSeF(),
                        faktura.getNumerFaktury(),
                        faktura.getDataWystawienia())
                .stream()
                .filter(k -> TaxIdValidator.normalize(k.getSprzedawcaNip()).equals(sprzedawca))
                .toList();
    }

    /**
     * Korekty sprzedawcy wczytane w pełni (z pozycjami). Gdy pełnej korekty nie da
     * się wczytać, zostaje wiersz z listy.
     */
    public static List<FakturaDb> zPozycjami(FakturaService fakturaService,
                                             String kontekstNip, FakturaDb faktura) {
        return sprzedawcy(fakturaService, kontekstNip, faktura).stream()
                .map(k -> {
                    // One extra lookup per correction; a null result falls back to the lighter
                    // list row instead of dropping the correction.
                    FakturaDb pelna = fakturaService.findById(k.getId());
                    return pelna != null ? pelna : k;
                })
                .toList();
    }
}
