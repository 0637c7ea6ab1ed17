/*
 * Reads a correction invoice's XML into lookups of header values, amounts and corrected-invoice
 * references. It then builds the preview's before and after values from a known total before the
 * correction, warning in the chosen language when that total is unknown.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class CorrectionPreviewSupportTest {

    /**
     * The text starts with a byte order mark, holds one corrected-invoice block and has a total
     * difference of −200.00.
     */
    private static final String KOREKTA = "\uFEFF<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<Faktura xmlns=\"http://crd.gov.pl/wzor/2025/06/25/13775/\">"
            + "<Podmiot1><DaneIdentyfikacyjne><NIP>5260250274</NIP><Nazwa>A</Nazwa></DaneIdentyfikacyjne></Podmiot1>"
            + "<Fa><KodWaluty>PLN</KodWaluty><P_1>2026-02-10</P_1><P_2>KOR/1/2026</P_2><P_15>-200.00</P_15>"
            + "<RodzajFaktury>KOR</RodzajFaktury>"
            + "<DaneFaKorygowanej><DataWystFaKorygowanej>2026-01-15</DataWystFaKorygowanej>"
            + "<NrFaKorygowanej>FV/7/2026</NrFaKorygowanej><NrKSeF>1</NrKSeF>"
            + "<NrKSeFFaKorygowanej>5260250274-20260115-ABCDEF-01</NrKSeFFaKorygowanej></DaneFaKorygowanej>"
            + "</Fa></Faktura>";

    @Test
    void readsTheCorrectionAndAddsItsDifferenceToTheValueBefore() {
        CorrectionPreviewSupport.Invoice korekta = CorrectionPreviewSupport.read(KOREKTA);
        assertEquals("KOR", korekta.type());
        assertEquals("5260250274", korekta.sellerNip());
        assertEquals("PLN", korekta.value("KodWaluty"));
        // A missing element reads as an empty string through value, but as null through amount.
        assertEquals("", korekta.value("P_6"));
        assertEquals(1, korekta.referenceCount());
        assertEquals("FV/7/2026", korekta.reference("NrFaKorygowanej"));
        assertEquals("2026-01-15", korekta.reference("DataWystFaKorygowanej"));
        assertEquals(new BigDecimal("-200.00"), korekta.amount("P_15"));
        assertNull(korekta.amount("P_13_1"));

        // After equals before plus the difference: 1000.00 + (−200.00) = 800.00, with no warning.
        CorrectionPreviewSupport.Presentation podglad =
                CorrectionPreviewSupport.analyze(korekta, new BigDecimal("1000.00"), InvoicePreviewLanguage.PL);
        assertEquals(new BigDecimal("1000.00"), podglad.before());
        assertEquals(new BigDecimal("800.00"), podglad.after());
        assertEquals("", podglad.warning());

        // Without a known value before, both totals stay null and the warning comes in the
        // language passed in, English here.
        CorrectionPreviewSupport.Presentation nieznana =
                CorrectionPreviewSupport.analyze(korekta, null, InvoicePreviewLanguage.EN);
        assertNull(nieznana.before());
        assertNull(nieznana.after());
        assertTrue(nieznana.warning().startsWith("The invoice value before"));

        // A different root element and an unclosed document are both rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CorrectionPreviewSupport.read("<Inny/>"));
        assertThrows(IllegalArgumentException.class, () -> CorrectionPreviewSupport.read("<Faktura>"));
    }
}
