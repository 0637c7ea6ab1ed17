package eu.ixrifen.eu.ewkadesktop.helpers;

/**
 * Liczba <i>faktur walutowych</i> z właściwą formą gramatyczną.
 */
public final class FakturyWalutoweTekst {

    private FakturyWalutoweTekst() {
        // klasa narzędziowa
    }

    /**
     * Np. {@code "5 faktur walutowych"} — bez kropki na końcu.
     */
    public static String liczba(long liczba) {
        // Delegates grammar to Liczebnik, e.g. 1 gives "1 faktura walutowa" and 22 gives "22
        // faktury walutowe".
        return Liczebnik.zLiczba(liczba, "faktura walutowa", "faktury walutowe", "faktur walutowych");
    }
}
