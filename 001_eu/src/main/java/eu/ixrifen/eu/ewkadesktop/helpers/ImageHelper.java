package eu.ixrifen.eu.ewkadesktop.helpers;

import java.util.Base64;

public class ImageHelper {

    /**
     * Konwertuje tablicę bajtów pliku PNG na ciąg znaków Base64 o formacie Data URI.
     *
     * @param pngFileBytes Tablica bajtów wczytana bezpośrednio z pliku PNG
     * @return Ciąg gotowy do wstawienia w atrybut src="" (np. data:image/png;base64,iVBO...)
     *         albo pusty tekst dla braku danych
     */
    public static String convertPngBytesToHtmlBase64(byte[] pngFileBytes) {

        // 1. Zabezpieczenie przed pustymi danymi
        if (pngFileBytes == null || pngFileBytes.length == 0) {
            // Null and empty input both give an empty string, not a data URI with no payload.
            return "";
        }

        // 2. Kodowanie Base64 (RFC 4648)
        String base64String = Base64.getEncoder().encodeToString(pngFileBytes);

        // 3. Zwrócenie w formacie Data URI
        return "data:image/png;base64," + base64String;
    }
}
