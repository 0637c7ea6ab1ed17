/*
 * Turns a JSON value that is either one string or an array into a String array of feature codes.
 * It reads the whole value as a tree and branches on its node type. Codes are collected into a
 * list and then copied to an array, and every other value is logged through pominieta and dropped.
 */
package eu.ixrifen.eu.ewkadesktop.model.security;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Deserializuje pole additional_features licencji: pojedynczy napis lub tablice napisow.
 * Wartosci innego typu sa pomijane z ostrzezeniem.
 */
@Slf4j
public class KodyFunkcjiDeserializer extends JsonDeserializer<String[]> {

    @Override
    public String[] deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
        final JsonNode wartosc = parser.readValueAsTree();
        final List<String> kody = new ArrayList<>();

        if (wartosc.isTextual()) {
            kody.add(wartosc.asText());
        } else if (wartosc.isArray()) {
            // Elements are checked one by one, so ["A", 5, "B"] yields {"A", "B"} plus one warning
            // for the number.
            wartosc.forEach(element -> {
                if (element.isTextual()) {
                    kody.add(element.asText());
                } else {
                    pominieta(element);
                }
            });
        } else if (!wartosc.isNull()) {
            // Reached for a non-null scalar or object; a null node skips every branch and adds
            // nothing without logging.
            pominieta(wartosc);
        }

        // With no accepted codes the result is a zero-length array, not null.
        return kody.toArray(String[]::new);
    }

    private static void pominieta(final JsonNode wartosc) {
        log.warn("Licencja: pominięto wartość pola additional_features typu {} — program rozumie tylko napisy z kodami funkcji",
                wartosc.getNodeType());
    }
}
