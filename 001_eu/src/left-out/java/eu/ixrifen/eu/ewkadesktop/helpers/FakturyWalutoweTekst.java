package eu.ixrifen.eu.ewkadesktop.helpers;

/**
 * Polish noun agreement for a count of foreign-currency invoices.
 */
public final class FakturyWalutoweTekst {

    private FakturyWalutoweTekst() {
    }

    /** "1 faktura walutowa" / "3 faktury walutowe" / "7 faktur walutowych". */
    public static String liczba(long liczba) {
        long reszta10 = liczba % 10;
        long reszta100 = liczba % 100;
        String rzeczownik;
        // Only exactly 1 takes the singular; 21 gives "faktur walutowych".
        if (liczba == 1) {
            rzeczownik = "faktura walutowa";
        } else if (reszta10 >= 2 && reszta10 <= 4 && !(reszta100 >= 12 && reszta100 <= 14)) {
            rzeczownik = "faktury walutowe";
        } else {
            rzeczownik = "faktur walutowych";
        }
        return liczba + " " + rzeczownik;
    }
}
