/*
 * Pins the text key built for a counterparty. It uses, in order of precedence, a domestic tax
 * number, an EU VAT number with its country, a foreign id with its country, and a name, and falls
 * back to a fixed marker.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CounterpartyKeyTest {

    /** Keys are stored with settlement markers, so their forms must stay exactly these. */
    @Test
    void identifierTakesPrecedenceOverNameInAFixedOrder() {
        // The domestic number wins even when every other field is set; its country prefix, spaces
        // and dashes are dropped.
        assertEquals("NIP:5260250274", CounterpartyKey.klucz("PL 526-025-02-74", "DE", "123", "US", "X1", "Firma"));
        // A domestic number made only of separators counts as absent; the EU number is upper-cased
        // and stripped of dots and dashes, and a country given both inside the number and
        // separately is not doubled.
        assertEquals("UE:DE123456789", CounterpartyKey.klucz(" - ", null, "de 123.456-789", null, null, "Firma"));
        assertEquals("UE:DE123456789", CounterpartyKey.klucz(null, "de", "DE123456789", null, null, null));
        // Country and id are upper-cased and joined with the dash removed.
        assertEquals("ID:USAB1", CounterpartyKey.klucz(null, null, null, "us", "ab-1", "Firma"));
        assertEquals("NAZWA:Jan Kowalski", CounterpartyKey.klucz(null, null, null, null, null, "  Jan Kowalski "));
        // Blank values count as absent, so only the fallback is left.
        assertEquals("BRAK", CounterpartyKey.klucz(null, null, " ", null, "", "   "));
    }
}
