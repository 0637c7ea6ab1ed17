package eu.ixrifen.eu.ewkadesktop.helpers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Sprowadza zawartość wczytanego pliku certyfikatu/klucza do postaci DER.
 *
 * <ul>
 *   <li>brak nagłówka PEM — zawartość jest traktowana jako DER i wraca bez zmian;</li>
 *   <li>nagłówek PEM bez zamknięcia bloku, z pustym albo niepoprawnym Base64 wnętrzem — wyjątek.</li>
 * </ul>
 */
public final class PemDer {

    private static final String POCZATEK = "-----BEGIN";
    private static final String KONIEC = "-----END";

    private PemDer() {
    }

    /**
     * @param zawartosc bajty wczytane z pliku
     * @return bajty DER; zawartość bez nagłówka PEM wraca bez zmian
     * @throws IllegalArgumentException pusta zawartość albo niepoprawny blok PEM (z komunikatem dla użytkownika)
     */
    public static byte[] doDer(byte[] zawartosc) {
        if (zawartosc == null || zawartosc.length == 0) {
            throw new IllegalArgumentException("Pusty plik — nie ma czego zaimportować");
        }
        // Decoding as UTF-8 only serves to find the PEM markers; binary DER returns the original
        // bytes unchanged.
        String tekst = new String(zawartosc, StandardCharsets.UTF_8);
        int start = tekst.indexOf(POCZATEK);
        // bez nagłówka PEM zawartość traktujemy jako DER
        if (start < 0) {
            return zawartosc;
        }
        // The header line ends at the first newline after "-----BEGIN"; the Base64 body runs from
        // there up to "-----END".
        int poNaglowku = tekst.indexOf('\n', start);
        int koniec = tekst.indexOf(KONIEC, start);
        // An END marker found before the header's newline means the block is malformed.
        if (poNaglowku < 0 || koniec < 0 || koniec < poNaglowku) {
            throw new IllegalArgumentException(
                    "Plik zaczyna się nagłówkiem PEM, ale nie ma zamknięcia bloku (-----END ...)");
        }
        String base64 = tekst.substring(poNaglowku + 1, koniec);
        try {
            // dekoder MIME pomija znaki końca wiersza w bloku PEM
            byte[] der = Base64.getMimeDecoder().decode(base64);
            // This exception is caught below and replaced with the Base64 message, so the "empty
            // block" text never reaches the caller.
            if (der.length == 0) {
                throw new IllegalArgumentException("Blok PEM jest pusty");
            }
            return der;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "Nie udało się odczytać bloku PEM — zawartość nie jest poprawnym Base64", e);
        }
    }
}
