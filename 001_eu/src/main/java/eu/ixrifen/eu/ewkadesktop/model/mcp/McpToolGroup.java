package eu.ixrifen.eu.ewkadesktop.model.mcp;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Grupa narzedzi MCP. Grupa to zestaw narzedzi o spojnym zakresie, a nie pojedyncze narzedzie.
 *
 * <p>{@link #enabledByDefault() Domyslnie wlaczone} sa wylacznie grupy odczytowe;
 * pozostale trzeba wlaczyc swiadomie.
 */
public enum McpToolGroup {
    /** Odczyt kontekstow. */
    KONTEKSTY("konteksty", true),
    /** Wyszukiwanie i odczyt kontrahentow. */
    KONTRAHENCI("kontrahenci", true),
    /** Tworzenie i edycja kontrahentow. */
    KONTRAHENCI_ZAPIS("kontrahenci-zapis", false),
    /** Wyszukiwanie i odczyt produktow. */
    PRODUKTY("produkty", true),
    /** Tworzenie i edycja produktow. */
    PRODUKTY_ZAPIS("produkty-zapis", false),
    /** Odczyt faktur. */
    FAKTURY("faktury", true),
    /** Pobieranie z KSeF. */
    KSEF_POBIERANIE("ksef-pobieranie", false),
    /** Wystawianie faktur. */
    WYSTAWIANIE("wystawianie", false),
    /** Eksport dokumentow. */
    EKSPORT("eksport", false);

    private final String code;
    private final boolean enabledByDefault;

    McpToolGroup(String code, boolean enabledByDefault) {
        this.code = code;
        this.enabledByDefault = enabledByDefault;
    }

    /** Stabilny identyfikator grupy. */
    public String code() {
        return code;
    }

    /** Czy grupa jest domyslnie wlaczona. */
    public boolean enabledByDefault() {
        return enabledByDefault;
    }

    /**
     * Unlike Source.fromCode, input is trimmed and lower-cased, so " Faktury " resolves to
     * FAKTURY.
     */
    public static Optional<McpToolGroup> fromCode(String code) {
        if (code == null) {
            return Optional.empty();
        }
        String normalized = code.trim().toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(group -> group.code.equals(normalized))
                .findFirst();
    }

    /** Domyslny zestaw grup: dokladnie grupy oznaczone {@link #enabledByDefault()}. */
    public static Set<McpToolGroup> defaults() {
        // Returns a new mutable set each call; currently KONTEKSTY, KONTRAHENCI, PRODUKTY and
        // FAKTURY.
        EnumSet<McpToolGroup> groups = EnumSet.noneOf(McpToolGroup.class);
        for (McpToolGroup group : values()) {
            if (group.enabledByDefault) {
                groups.add(group);
            }
        }
        return groups;
    }
}
