package eu.ixrifen.eu.ewkadesktop.model.security;

import java.util.Locale;
import java.util.Optional;

/**
 * Funkcje dodatkowe, które licencja włącza kodem z pola {@code additional_features}.
 */
public enum LicenseFeature {
    /** Serwer MCP dla klientów AI. */
    MCP("MCP", "Serwer MCP");

    /**
     * fromCode compares this against an upper-cased key, so a code stored with lower-case letters
     * would never match.
     */
    private final String code;
    private final String label;

    LicenseFeature(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String code() {
        return code;
    }

    /** Nazwa funkcji pokazywana użytkownikowi. */
    public String label() {
        return label;
    }

    /**
     * Funkcja o podanym kodzie licencji, bez rozróżniania wielkości liter i po obcięciu spacji;
     * pusty albo nieznany kod daje pusty wynik.
     */
    public static Optional<LicenseFeature> fromCode(String code) {
        if (code == null || code.isBlank()) {
            return Optional.empty();
        }
        // Locale.ROOT keeps upper-casing the same whatever the user's locale is, for example a
        // Turkish one.
        String klucz = code.trim().toUpperCase(Locale.ROOT);
        for (LicenseFeature feature : values()) {
            if (feature.code.equals(klucz)) {
                return Optional.of(feature);
            }
        }
        return Optional.empty();
    }
}
