package eu.ixrifen.eu.ewkadesktop.model.dto.ksef;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.List;

/**
 * Wynik pobrania jednej faktury z KSeF.
 *
 * @param faktura     zapisana faktura
 * @param nowa        {@code true}, gdy faktura została zapisana po raz pierwszy; {@code false}, gdy już była
 * @param ostrzezenia ostrzeżenia dla użytkownika; pusta lista, gdy ich nie ma
 */
public record KsefPobranieFaktury(FakturaDb faktura, boolean nowa, List<String> ostrzezenia) {

    /**
     * Warnings are stored as an unmodifiable copy. A null list or null elements throw
     * NullPointerException, so pass List.of() when there are none.
     */
    public KsefPobranieFaktury {
        ostrzezenia = List.copyOf(ostrzezenia);
    }
}
