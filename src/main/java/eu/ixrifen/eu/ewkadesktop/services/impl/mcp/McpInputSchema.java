/*
 * Builds the JSON Schema of an MCP tool's arguments by collecting property definitions and
 * required names in one mutable instance. Each property method creates a map with a type and a
 * description, puts it into properties and returns the same instance, so calls can be chained. A
 * later call with the same name replaces the field but keeps its first position. build turns the
 * collected state into the SDK's JsonSchema, and asMap lets an instance be nested in another one
 * as an object field or as array items.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Schemat JSON argumentów narzędzia MCP (obiekt z polami), składany łańcuchem wywołań:
 * {@code McpInputSchema.object().text(...).integer(...).required(...)}.
 * Pola idą do schematu w kolejności dodania.
 */
public final class McpInputSchema {

    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final List<String> required = new ArrayList<>();

    /**
     * The constructor is private, so every chain starts from object().
     */
    private McpInputSchema() {
    }

    /** Pusty schemat obiektu: narzędzie bez argumentów albo początek łańcucha. */
    public static McpInputSchema object() {
        return new McpInputSchema();
    }

    public McpInputSchema text(String name, String description) {
        return property(name, field("string", description));
    }

    public McpInputSchema text(String name, String description, int maxLength) {
        Map<String, Object> field = field("string", description);
        field.put("maxLength", maxLength);
        return property(name, field);
    }

    public McpInputSchema bool(String name, String description) {
        return property(name, field("boolean", description));
    }

    public McpInputSchema integer(String name, String description) {
        return property(name, field("integer", description));
    }

    /**
     * The bounds only describe the range to the client; this class does not check argument values.
     */
    public McpInputSchema integer(String name, String description, long minimum, long maximum) {
        Map<String, Object> field = field("integer", description);
        field.put("minimum", minimum);
        field.put("maximum", maximum);
        return property(name, field);
    }

    public McpInputSchema number(String name, String description) {
        return property(name, field("number", description));
    }

    /** Data jako tekst RRRR-MM-DD. */
    public McpInputSchema date(String name, String description) {
        Map<String, Object> field = field("string", description);
        field.put("format", "date");
        return property(name, field);
    }

    /** Tekst z listy dozwolonych wartości. */
    public McpInputSchema oneOf(String name, String description, List<String> values) {
        Map<String, Object> field = field("string", description);
        // List.copyOf stores an unmodifiable copy, so later changes to values do not alter the
        // schema; a null element throws.
        field.put("enum", List.copyOf(values));
        return property(name, field);
    }

    /** Obiekt zagnieżdżony o podanym schemacie. */
    public McpInputSchema object(String name, String description, McpInputSchema schema) {
        // The nested schema's properties are copied at this point, so fields added to it later are
        // not seen. asMap returns a new map on each call, so adding the description does not
        // change the nested builder.
        Map<String, Object> field = schema.asMap();
        field.put("description", description);
        return property(name, field);
    }

    /** Tablica obiektów o podanym schemacie. */
    public McpInputSchema array(String name, String description, McpInputSchema items) {
        Map<String, Object> field = field("array", description);
        field.put("items", items.asMap());
        return property(name, field);
    }

    /**
     * Names already listed are skipped, so repeated calls add no duplicates; names are not checked
     * against properties.
     */
    public McpInputSchema required(String... names) {
        for (String name : names) {
            if (!required.contains(name)) {
                required.add(name);
            }
        }
        return this;
    }

    /** Schemat dla definicji narzędzia w SDK. */
    public McpSchema.JsonSchema build() {
        // properties and required are copied, so later builder calls do not change a built schema.
        // An empty required list is passed as null rather than as an empty list.
        return McpSchema.JsonSchema.builder()
                .type("object")
                .properties(new LinkedHashMap<>(properties))
                .required(required.isEmpty() ? null : List.copyOf(required))
                .build();
    }

    private Map<String, Object> asMap() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", new LinkedHashMap<>(properties));
        // Same rule as build: required is left out of the map when it is empty.
        if (!required.isEmpty()) {
            schema.put("required", List.copyOf(required));
        }
        return schema;
    }

    private McpInputSchema property(String name, Map<String, Object> field) {
        properties.put(name, field);
        return this;
    }

    private static Map<String, Object> field(String type, String description) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("type", type);
        field.put("description", description);
        return field;
    }
}
