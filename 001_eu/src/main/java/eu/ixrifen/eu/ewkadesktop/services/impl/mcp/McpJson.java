/*
 * Turns tool results into MCP call results. write serializes any object with one shared Jackson
 * mapper. success wraps the result as non-error text, adding a separate content item for
 * McpWynikZPlikiem, and failure wraps a plain message as an error result.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamWriteFeature;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.modelcontextprotocol.spec.McpSchema;

/// Zapis wyników narzędzi MCP jako JSON.
public final class McpJson {

    /**
     * Dates are written as ISO text rather than numbers, and BigDecimal without an exponent (1E+3
     * becomes 1000). camelCase properties become snake_case (dataOd becomes data_od), and null
     * properties are left out.
     */
    static final JsonMapper MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .enable(StreamWriteFeature.WRITE_BIGDECIMAL_AS_PLAIN)
            .propertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .serializationInclusion(JsonInclude.Include.NON_NULL)
            .build();

    private McpJson() {
    }

    public static String write(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Serialization failures become an unchecked exception, so callers need no throws
            // clause.
            throw new IllegalStateException("Nie udało się zapisać wyniku narzędzia MCP", e);
        }
    }

    static McpSchema.CallToolResult success(Object value) {
        // Wynik z plikiem: tekst wyniku i osobna treść z plikiem.
        if (value instanceof McpWynikZPlikiem zPlikiem) {
            return McpSchema.CallToolResult.builder()
                    .addTextContent(text(zPlikiem.wynik()))
                    .addContent(zPlikiem.plik())
                    .isError(false)
                    .build();
        }
        return McpSchema.CallToolResult.builder()
                .addTextContent(text(value))
                .isError(false)
                .build();
    }

    private static String text(Object value) {
        // Strings are passed through unchanged rather than serialized, so a message ok stays ok
        // instead of becoming "ok" in quotes.
        return value instanceof String s ? s : write(value);
    }

    /// Wynik narzędzia oznaczony jako błąd, z komunikatem jako tekstem.
    static McpSchema.CallToolResult failure(String message) {
        return McpSchema.CallToolResult.builder()
                .addTextContent(message)
                .isError(true)
                .build();
    }
}
