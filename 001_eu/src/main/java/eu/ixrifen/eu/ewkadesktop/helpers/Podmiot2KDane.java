package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Reguły danych Podmiotu2K w jednym miejscu — czy podmiot niesie jakiekolwiek dane oraz które
 * identyfikatory są wypełnione.
 */
public final class Podmiot2KDane {

    /**
     * Rodzaje identyfikatora Podmiotu2K. Patrz {@link #identyfikatory}/{@link #identyfikator}.
     */
    public enum Identyfikator {BRAK_ID, NIP, VAT_UE, NR_ID}

    private Podmiot2KDane() {
    }

    /**
     * Czy Podmiot2K niesie jakiekolwiek dane: wypełnione pole albo zaznaczony brak identyfikatora.
     */
    public static boolean niesieDane(FakturaDb db) {
        // A ticked "no identifier" flag alone counts as data. The null check on db is left to the
        // caller.
        return wypelnione(db.getPodmiot2KNip())
                || wypelnione(db.getPodmiot2KNazwa())
                || wypelnione(db.getPodmiot2KPrefiksUe())
                || wypelnione(db.getPodmiot2KNrVatUe())
                || wypelnione(db.getPodmiot2KNrId())
                || wypelnione(db.getPodmiot2KKodKrajuTin())
                || db.isPodmiot2KBrakId()
                || wypelnione(db.getPodmiot2KIdNabywcy())
                || wypelnione(db.getPodmiot2KAdresKodKraju())
                || wypelnione(db.getPodmiot2KAdresL1())
                || wypelnione(db.getPodmiot2KAdresL2())
                || wypelnione(db.getPodmiot2KAdresGln());
    }

    /**
     * <b>Wszystkie</b> wypełnione identyfikatory w kolejności BrakID, NIP, VAT-UE (prefiks i numer),
     * NrId. Pusta lista oznacza brak identyfikatora.
     */
    public static List<Identyfikator> identyfikatory(FakturaDb db) {
        List<Identyfikator> wynik = new ArrayList<>();
        // The order of these checks sets the priority used by identyfikator(): BrakID first, then
        // NIP, VAT-UE and NrId.
        if (db.isPodmiot2KBrakId())                                  wynik.add(Identyfikator.BRAK_ID);
        if (wypelnione(db.getPodmiot2KNip()))                        wynik.add(Identyfikator.NIP);
        // VAT-UE counts only when both the prefix and the number are filled; either one alone adds
        // nothing here, although niesieDane still counts it.
        if (wypelnione(db.getPodmiot2KPrefiksUe())
         && wypelnione(db.getPodmiot2KNrVatUe()))                    wynik.add(Identyfikator.VAT_UE);
        if (wypelnione(db.getPodmiot2KNrId()))                       wynik.add(Identyfikator.NR_ID);
        return wynik;
    }

    /**
     * Pierwszy z wypełnionych identyfikatorów (według kolejności {@link #identyfikatory}).
     */
    public static Optional<Identyfikator> identyfikator(FakturaDb db) {
        // When the no-identifier flag is ticked, BRAK_ID is returned even if a NIP is filled as
        // well.
        return identyfikatory(db).stream().findFirst();
    }

    private static boolean wypelnione(String wartosc) {
        // Whitespace-only text counts as empty.
        return wartosc != null && !wartosc.trim().isEmpty();
    }
}
