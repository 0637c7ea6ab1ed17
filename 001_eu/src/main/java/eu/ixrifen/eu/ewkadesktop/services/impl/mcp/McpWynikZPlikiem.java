package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.Objects;

/**
 * Odpowiedź narzędzia: {@code wynik} + link do pliku, który klient może pobrać.
 */
record McpWynikZPlikiem(Object wynik, McpSchema.ResourceLink plik) {

    /**
     * Both the result and the file link are mandatory; a null in either fails at construction.
     */
    McpWynikZPlikiem {
        Objects.requireNonNull(wynik, "wynik");
        Objects.requireNonNull(plik, "plik");
    }
}
