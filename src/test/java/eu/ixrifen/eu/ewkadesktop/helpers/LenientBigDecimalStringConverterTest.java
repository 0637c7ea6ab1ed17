/*
 * Checks the lenient text-to-decimal converter in both directions. Comma or dot may be the decimal
 * mark and spaces may group digits; blank input gives null, non-numbers throw, and output uses
 * plain notation.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class LenientBigDecimalStringConverterTest {

    private final LenientBigDecimalStringConverter converter = new LenientBigDecimalStringConverter();

    @Test
    void acceptsCommaDotAndGroupingSpacesAndGivesNullForEmptyText() {
        assertEquals(new BigDecimal("1234.56"), converter.fromString("1234,56"));
        assertEquals(new BigDecimal("1234.56"), converter.fromString(" 1 234.56 "));
        // A non-breaking space also counts as a grouping separator.
        assertEquals(new BigDecimal("1234.5"), converter.fromString("1\u00A0234,5"));
        // A missing integer part or a trailing decimal mark is accepted: "-,5" gives −0.5 and
        // "12." gives 12.
        assertEquals(new BigDecimal("-0.5"), converter.fromString("-,5"));
        assertEquals(new BigDecimal("12"), converter.fromString("12."));
        assertNull(converter.fromString(""));
        assertNull(converter.fromString("   "));
        assertNull(converter.fromString(null));
    }

    @Test
    void rejectsTextThatIsNotANumberAndPrintsThePlainForm() {
        // A lone minus sign fails, and text with both a dot and a comma fails rather than reading
        // the dot as grouping.
        assertThrows(NumberFormatException.class, () -> converter.fromString("-"));
        assertThrows(NumberFormatException.class, () -> converter.fromString("1.234,56"));
        assertThrows(NumberFormatException.class, () -> converter.fromString("12a"));
        // The plain form has no exponent, so the amount field filter accepts the model's text.
        assertEquals("1000", converter.toString(new BigDecimal("1E+3")));
        // Output keeps the value's scale, so −0.50 keeps its trailing zero.
        assertEquals("-0.50", converter.toString(new BigDecimal("-0.50")));
        assertEquals("", converter.toString(null));
        assertTrue(PolaKwot.jestPoczatkiemLiczby(converter.toString(new BigDecimal("1E+3"))));
    }
}
