package eu.ixrifen.eu.ewkadesktop.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sprowadza namespace UPO KSeF dowolnej wersji do wersji {@code v4-2}.
 */
public final class UpoNamespaceNormalizer {

    /** Wspólny początek namespace'ów UPO KSeF, niezależny od wersji. */
    public static final String UPO_NAMESPACE_BASE = "http://upo.schematy.mf.gov.pl/KSeF/";

    /** Namespace UPO, do którego sprowadzane są wszystkie wersje. */
    public static final String CANONICAL_UPO_NAMESPACE = UPO_NAMESPACE_BASE + "v4-2";

    /**
     * Matches the base followed by any "vN-N" version, so for example "v4-3" and "v10-0" are both
     * rewritten.
     */
    private static final Pattern UPO_NS_PATTERN = Pattern.compile(Pattern.quote(UPO_NAMESPACE_BASE) + "v\\d+-\\d+");

    private UpoNamespaceNormalizer() {
    }

    /**
     * @return {@code true}, gdy namespace zaczyna się od {@link #UPO_NAMESPACE_BASE}.
     */
    public static boolean isUpoNamespace(String namespace) {
        // Only the prefix is checked. The version suffix is not validated here.
        return namespace != null && namespace.startsWith(UPO_NAMESPACE_BASE);
    }

    /**
     * Zastępuje w XML wszystkie namespace'y {@code upo/KSeF/vX-Y} wersją kanoniczną.
     *
     * @return XML z namespace UPO sprowadzonym do {@link #CANONICAL_UPO_NAMESPACE}; {@code null}
     * i tekst pusty zwracane bez zmian.
     */
    public static String canonicalize(String xml) {
        if (xml == null || xml.isBlank()) {
            // Null and blank input are returned unchanged.
            return xml;
        }
        // quoteReplacement stops characters in the namespace from being read as group references.
        return UPO_NS_PATTERN.matcher(xml)
                .replaceAll(Matcher.quoteReplacement(CANONICAL_UPO_NAMESPACE));
    }
}
