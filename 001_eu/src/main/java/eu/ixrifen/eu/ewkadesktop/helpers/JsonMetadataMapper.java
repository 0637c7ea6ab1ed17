/*
 * Parses a JSON document and turns each element of its "invoices" array into a flat map from
 * joined key paths to text values. flattenJson recurses through objects and arrays, joining names
 * and indexes with "__", and stores only non-null scalar leaves.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonMetadataMapper {
    private static final String SEPARATOR = "__";

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Parsuje głęboki JSON i spłaszcza każdą fakturę z tablicy "invoices" do mapy.
     * Klucze zagnieżdżonych pól łączone są separatorem, np. "Podmiot2__DaneIdentyfikacyjne__NIP".
     */
    public List<Map<String, String>> parseInvoicesMetadata(String jsonContent) {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            // Parse failures surface as IOException (Jackson's JsonProcessingException), which is
            // rethrown below as a RuntimeException.
            JsonNode rootNode = objectMapper.readTree(jsonContent);
            JsonNode invoicesNode = rootNode.get("invoices");

            // A missing or non-array "invoices" gives an empty list instead of an error.
            if (invoicesNode != null && invoicesNode.isArray()) {
                for (JsonNode invoiceNode : invoicesNode) {
                    // Each invoice gets its own HashMap, so key order is not preserved.
                    Map<String, String> flatMap = new HashMap<>();
                    flattenJson(invoiceNode, "", flatMap);
                    result.add(flatMap);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Błąd podczas parsowania JSON metadanych", e);
        }
        return result;
    }

    private void flattenJson(JsonNode node, String prefix, Map<String, String> map) {
        if (node.isObject()) {
            ObjectNode objectNode = (ObjectNode) node;
            Iterator<Map.Entry<String, JsonNode>> iter = objectNode.properties().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, JsonNode> entry = iter.next();
                String key = entry.getKey();
                // Top-level keys get no separator. Nested ones are joined, for example "Fa" then
                // "P_1" gives "Fa__P_1".
                String newPrefix = prefix.isEmpty() ? key : prefix + SEPARATOR + key;
                flattenJson(entry.getValue(), newPrefix, map);
            }
        } else if (node.isArray()) {
            ArrayNode arrayNode = (ArrayNode) node;
            for (int i = 0; i < arrayNode.size(); i++) {
                // Array elements are keyed by index, for example "FaWiersz__0__P_7". Empty objects
                // and arrays add no keys.
                String newPrefix = prefix + SEPARATOR + i;
                flattenJson(arrayNode.get(i), newPrefix, map);
            }
        } else if (node.isValueNode()) {
            ValueNode valueNode = (ValueNode) node;
            // JSON null is skipped, so an explicit null and an absent field look the same to
            // callers.
            if (!valueNode.isNull()) {
                // asText renders numbers and booleans as text, for example true becomes "true".
                map.put(prefix, valueNode.asText());
            }
        }
    }
}
