/*
 * Checks how the kind of exemption basis is chosen. A recognised stored kind, matched regardless
 * of case and spaces, beats the basis text; otherwise the text decides, with statute or directive
 * wording giving those kinds and anything else giving INNA.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PodstawaZwolnieniaTest {

    @Test
    void storedKindWinsOtherwiseTheBasisTextDecides() {
        // The stored directive kind wins even though the text names the statute.
        assertEquals(PodstawaZwolnienia.DYREKTYWA,
                PodstawaZwolnienia.zZapisanegoRodzaju("dyrektywa", "art. 43 ust. 1 pkt 2 ustawy o VAT"));
        assertEquals(PodstawaZwolnienia.INNA, PodstawaZwolnienia.zZapisanegoRodzaju(" INNA ", "ustawa"));
        assertEquals(PodstawaZwolnienia.USTAWA,
                PodstawaZwolnienia.zZapisanegoRodzaju(null, "Art. 113 ust. 1 ustawy o VAT"));
        // An unknown stored kind is ignored, so the directive wording in the text decides.
        assertEquals(PodstawaZwolnienia.DYREKTYWA,
                PodstawaZwolnienia.zZapisanegoRodzaju("nieznany", "art. 132 ust. 1 lit. i Dyrektywy 2006/112/WE"));
        // A bare article number with no act named, or no input at all, gives INNA.
        assertEquals(PodstawaZwolnienia.INNA, PodstawaZwolnienia.zZapisanegoRodzaju(null, "Art. 43"));
        assertEquals(PodstawaZwolnienia.INNA, PodstawaZwolnienia.zZapisanegoRodzaju(null, null));
    }
}
