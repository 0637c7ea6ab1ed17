/*
 * Keeps the jti claim only when it is a text node that passes NumerSeryjnyLicencji.poprawny; every
 * other node becomes null and is logged unless it is a null node.
 */
package eu.ixrifen.eu.ewkadesktop.model.security;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * Akceptuje numer seryjny tylko w oczekiwanym kształcie {@code ELF-…} z poprawnym znakiem
 * kontrolnym; w przeciwnym razie zwraca {@code null}.
 */
@Slf4j
public class NumerSeryjnyLicencjiDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
        final JsonNode wartosc = parser.readValueAsTree();
        // Both the pattern and the checksum must pass, so a well-shaped serial with a wrong check
        // character is rejected just like a number or an object.
        if (wartosc.isTextual() && NumerSeryjnyLicencji.poprawny(wartosc.asText())) {
            return wartosc.asText();
        }
        if (!wartosc.isNull()) {
            log.warn("Licencja: pominięto numer seryjny z pola jti (wartość typu {}) — oczekiwano ELF- i 6 grup po 5 znaków z poprawnym znakiem kontrolnym", wartosc.getNodeType());
        }
        return null;
    }
}
