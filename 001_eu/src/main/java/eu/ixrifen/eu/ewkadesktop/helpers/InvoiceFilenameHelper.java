package eu.ixrifen.eu.ewkadesktop.helpers;

import java.util.regex.Pattern;

/**
 * Bazowa nazwa pliku faktury: {@code "<NIP-sprzedawcy> - <numer>"}.
 *
 * Numer faktury bywa wolnym tekstem i może zawierać znaki niedozwolone w nazwach plików
 * ({@code \ / : * ? " < > |}) — zastępujemy je {@code _}.
 */
public final class InvoiceFilenameHelper {

    /** Znaki niedozwolone w nazwie pliku (Windows superset; bezpieczne na Linux/macOS). */
    private static final Pattern FORBIDDEN_CHARS = Pattern.compile("[\\\\/:*?\"<>|]");

    private static final String NULL_NUMBER_FALLBACK = "bez_numeru";

    private InvoiceFilenameHelper() {
    }

    /**
     * Zwraca bazę nazwy pliku faktury bez rozszerzenia: {@code "<NIP> - <numer>"}.
     *
     * @param sprzedawcaNip NIP sprzedawcy (normalizowany). Pusty/null → sama
     *                      sanityzowana część numeru bez prefiksu.
     * @param numerFaktury  numer faktury; znaki zakazane zastępowane {@code _}.
     *                      null → {@code "bez_numeru"}; pusty/blank → pusty tekst.
     */
    public static String buildBase(String sprzedawcaNip, String numerFaktury) {
        String safeNumer = sanitizeNumer(numerFaktury);
        // A NIP that normalizes to empty drops the "NIP - " prefix rather than leaving a leading "
        // - ".
        String normalizedNip = sprzedawcaNip == null
                ? ""
                : TaxIdValidator.normalize(sprzedawcaNip);
        return normalizedNip.isEmpty()
                ? safeNumer
                : normalizedNip + " - " + safeNumer;
    }

    /**
     * Obsługuje null/blank i zastępuje każdy zakazany znak ({@code / \ : * ? " < > |}) przez {@code _}.
     */
    private static String sanitizeNumer(String raw) {
        if (raw == null) {
            // Null gives a fixed placeholder, while a blank number gives an empty base name.
            return NULL_NUMBER_FALLBACK;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        // Only the listed characters are replaced; e.g. "FV/1/2026" becomes "FV_1_2026".
        return FORBIDDEN_CHARS.matcher(trimmed).replaceAll("_");
    }
}
