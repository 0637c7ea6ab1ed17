package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.List;

/**
 * Wyszukiwanie faktur po numerze KSeF albo po numerze faktury.
 */
public interface FakturaLookup {
    /**
     * Returns a single invoice for a KSeF number.
     */
    FakturaDb poNumerzeKsef(String numerKsef);

    /**
     * Jedna faktura o danym numerze; wszystkie takie faktury zwraca {@link #wszystkiePoNumerze}.
     */
    FakturaDb poNumerze(String numerFaktury);

    default List<FakturaDb> wszystkiePoNumerze(String numerFaktury) {
        // The default only ever finds at most one invoice; implementations that allow duplicate
        // numbers must override this.
        FakturaDb faktura = poNumerze(numerFaktury);
        return faktura == null ? List.of() : List.of(faktura);
    }

    /**
     * Domyślnie {@code false}.
     */
    default boolean maWystawioneKorekty(FakturaDb faktura, FakturaDb korekta) {
        return false;
    }
}
