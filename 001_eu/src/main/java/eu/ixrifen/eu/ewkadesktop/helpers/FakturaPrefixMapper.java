/*
 * Tells the JAXB marshaller which prefixes to write. Four fixed namespaces get fixed prefixes, the
 * first as the default namespace with an empty prefix, and any other namespace keeps the
 * marshaller's suggestion. The same four are pre-declared so they appear on the root element.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import java.util.HashMap;
import java.util.Map;

import org.glassfish.jaxb.runtime.marshaller.NamespacePrefixMapper;

public class FakturaPrefixMapper extends NamespacePrefixMapper {

    private static final Map<String, String> NAMESPACE_MAP = new HashMap<>();

    static {
        NAMESPACE_MAP.put("http://crd.gov.pl/wzor/2025/06/25/13775/", "");
        NAMESPACE_MAP.put("http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2022/01/05/eD/DefinicjeTypy/", "etd");
        NAMESPACE_MAP.put("http://www.w3.org/2001/XMLSchema-instance", "xsi");
        NAMESPACE_MAP.put("http://www.w3.org/2001/XMLSchema", "xsd");
    }

    @Override
    public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
        // Lookup is by exact URI string, so a namespace that differs even by a trailing slash
        // falls back to the suggestion.
        if (NAMESPACE_MAP.containsKey(namespaceUri)) {
            return NAMESPACE_MAP.get(namespaceUri);
        }
        return suggestion;
    }

    @Override
    public String[] getPreDeclaredNamespaceUris() {
        return new String[]{
                "http://crd.gov.pl/wzor/2025/06/25/13775/",
                "http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2022/01/05/eD/DefinicjeTypy/",
                "http://www.w3.org/2001/XMLSchema-instance",
                "http://www.w3.org/2001/XMLSchema"
        };
    }
}
