package eu.ixrifen.eu.ewkadesktop.model.security;

import java.util.regex.Pattern;

/**
 * Numer seryjny licencji w kształcie {@code ELF-XXXXX-XXXXX-XXXXX-XXXXX-XXXXX-XXXXX} (sześć grup po 5
 * znaków z alfabetu bez liter I, L, O, U). Suma kontrolna w stylu Luhna liczona po wszystkich znakach
 * w podstawie 32 musi być podzielna przez 32.
 */
public final class NumerSeryjnyLicencji {

    private static final String ALFABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final Pattern FORMAT = Pattern.compile("^ELF(-[0-9A-HJKMNP-TV-Z]{5}){6}$");

    private NumerSeryjnyLicencji() {
    }

    public static boolean poprawny(String numer) {
        if (numer == null || !FORMAT.matcher(numer).matches()) {
            return false;
        }
        // Only the 30 group characters enter the checksum; the ELF prefix and dashes do not.
        String znaki = numer.substring("ELF".length()).replace("-", "");
        int podstawa = ALFABET.length();
        int czynnik = 1;
        int suma = 0;
        for (int i = znaki.length() - 1; i >= 0; i--) {
            // Doubling starts from the rightmost character; e.g. Z (31) doubled is 62, which adds
            // 1 + 30 = 31 in base 32.
            int skladnik = czynnik * ALFABET.indexOf(znaki.charAt(i));
            suma += skladnik / podstawa + skladnik % podstawa;
            czynnik = (czynnik == 2) ? 1 : 2;
        }
        // FORMAT already guarantees every character is in ALFABET, so indexOf never returns -1.
        return suma % podstawa == 0;
    }
}
