/*
 * Matches a context against a search query by case-insensitive substring on its name or NIP, and
 * wraps that check as a Predicate for filtering lists.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import java.util.Locale;
import java.util.function.Predicate;

public final class KontekstSearchFilter {

    private KontekstSearchFilter() {
    }

    public static boolean matches(Kontekst kontekst, String query) {
        if (query == null || query.isBlank()) {
            // An empty or blank query matches everything, even a null context, so clearing the
            // search shows all rows.
            return true;
        }
        if (kontekst == null) {
            return false;
        }
        // Only the query is trimmed. For example, " 12 " becomes "12" and matches any NIP
        // containing 12.
        String q = query.toLowerCase(java.util.Locale.ROOT).trim();
        String nazwa = kontekst.getNazwa() != null ? kontekst.getNazwa().toLowerCase(java.util.Locale.ROOT) : "";
        String nip = kontekst.getNip() != null ? kontekst.getNip().toLowerCase(java.util.Locale.ROOT) : "";
        return nazwa.contains(q) || nip.contains(q);
    }

    public static Predicate<Kontekst> predicate(String query) {
        return kontekst -> matches(kontekst, query);
    }
}
