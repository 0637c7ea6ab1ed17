package eu.ixrifen.eu.ewkadesktop.model;

import java.util.Locale;

/**
 * Język podglądu i wydruku faktury. Kod ({@link #code()}) zapisywany jest w ustawieniu
 * {@code ui.invoicePreview.language}.
 */
public enum InvoicePreviewLanguage {
    /**
     * Codes are stored in settings. Changing one makes saved values fall back to the default.
     */
    PL("pl", "Polski"),
    EN("en", "English");

    private final String code;
    private final String displayName;

    InvoicePreviewLanguage(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public String code() {
        return code;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Język o podanym kodzie albo o podanej nazwie wyświetlanej (bez rozróżniania wielkości liter,
     * po obcięciu spacji); pusty lub nieznany tekst daje {@code fallback}.
     */
    public static InvoicePreviewLanguage fromCode(String code, InvoicePreviewLanguage fallback) {
        if (code == null || code.isBlank()) {
            return fallback;
        }
        String klucz = code.trim().toLowerCase(Locale.ROOT);
        for (InvoicePreviewLanguage language : values()) {
            // The display name also matches, so "English" or "polski" read back correctly.
            if (language.code.equals(klucz) || language.displayName.toLowerCase(Locale.ROOT).equals(klucz)) {
                return language;
            }
        }
        return fallback;
    }
}
