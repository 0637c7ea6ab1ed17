package eu.ixrifen.eu.ewkadesktop.helpers;

/**
 * Wybór formy polskiego rzeczownika po liczebniku.
 */
public final class Liczebnik {

    private Liczebnik() {
        // klasa narzędziowa
    }

    /**
     * Która forma pasuje do liczby.
     *
     * <ul>
     *   <li>{@code 1} — {@code jeden} ("jedna faktura");</li>
     *   <li>końcówka {@code 2}–{@code 4} (bez {@code 12}–{@code 14}) —
     *       {@code kilka} ("dwie faktury", "dwadzieścia dwie faktury");</li>
     *   <li>wszystko inne — {@code wiele} ("sześć faktur", "dwanaście faktur").</li>
     * </ul>
     */
    public static String forma(long liczba, String jeden, String kilka, String wiele) {
        // Only exactly 1 takes the singular; 21 or 101 fall through and get the "wiele" form.
        if (liczba == 1) {
            return jeden;
        }
        // Negative numbers give negative remainders and therefore the "wiele" form.
        long ostatnia = liczba % 10;
        long dwieOstatnie = liczba % 100;
        // 12–14 are excluded: 22 gives "kilka", 12 gives "wiele".
        if (ostatnia >= 2 && ostatnia <= 4 && (dwieOstatnie < 12 || dwieOstatnie > 14)) {
            return kilka;
        }
        return wiele;
    }

    /** {@code "22 faktury"} — sama liczba z właściwą formą, bez kropki i wyróżnienia. */
    public static String zLiczba(long liczba, String jeden, String kilka, String wiele) {
        return liczba + " " + forma(liczba, jeden, kilka, wiele);
    }

}
