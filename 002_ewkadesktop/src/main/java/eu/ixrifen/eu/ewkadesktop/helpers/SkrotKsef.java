package eu.ixrifen.eu.ewkadesktop.helpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

/**
 * Skrót SHA-256 w Base64 i porównywanie skrótów.
 * Porównanie idzie po zdekodowanych bajtach skrótu, nie po napisach Base64.
 */
public final class SkrotKsef {

    /**
     * Size of a SHA-256 digest in bytes.
     */
    private static final int DLUGOSC = 32;

    private SkrotKsef() {
    }

    public static String zBajtow(byte[] bajty) {
        try {
            return Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(bajty));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException("Brak algorytmu SHA-256", e);
        }
    }

    public static String zTekstu(String xml) {
        return zBajtow(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Zdekodowane 32 bajty skrótu SHA-256 albo brak. Napis pusty, nie-Base64 lub
     * o zdekodowanej długości innej niż 32 bajty nigdy nie jest skrótem.
     */
    public static Optional<byte[]> zdekoduj(String skrot) {
        if (skrot == null || skrot.isBlank()) {
            return Optional.empty();
        }
        String tekst = skrot.strip();
        // Uzupełnia brakujące dopełnienie Base64.
        int reszta = tekst.length() % 4;
        if (reszta == 2) {
            tekst = tekst + "==";
        } else if (reszta == 3) {
            tekst = tekst + "=";
        }
        try {
            byte[] bajty = Base64.getDecoder().decode(tekst);
            return bajty.length == DLUGOSC ? Optional.of(bajty) : Optional.empty();
        } catch (IllegalArgumentException zleBase64) {
            return Optional.empty();
        }
    }

    /** Porównanie po zdekodowanych bajtach; cokolwiek nieparsowalnego = niezgodne. */
    public static boolean zgodne(String pierwszy, String drugi) {
        Optional<byte[]> a = zdekoduj(pierwszy);
        Optional<byte[]> b = zdekoduj(drugi);
        // Two unparsable values are also reported as not equal.
        return a.isPresent() && b.isPresent() && Arrays.equals(a.get(), b.get());
    }
}
