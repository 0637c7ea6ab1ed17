/*
 * Checks how licence feature codes become feature constants: codes are trimmed and matched without
 * regard to case, and unknown codes are dropped. It also checks how a stored preview-language
 * setting maps back to its enum with a fallback.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFeature;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFileDto;

import java.util.Set;

import org.junit.jupiter.api.Test;

class LicenseFeatureGuardTest {

    @Test
    void licenceCodesAndStoredSettingCodesMapToTheirConstants() {
        LicenseFileDto licencja = new LicenseFileDto();
        // The three codes collapse to one MCP entry, since NIEZNANA is unknown and the two
        // spellings of MCP are the same feature.
        licencja.setAdditionalFeatures(new String[]{" mcp ", "NIEZNANA", "MCP"});
        assertEquals(Set.of(LicenseFeature.MCP), LicenseFeatureGuard.allowedFeatures(licencja));
        assertTrue(LicenseFeatureGuard.isFeatureAllowed(licencja, LicenseFeature.MCP));
        licencja.setAdditionalFeatures(new String[]{"KSEF"});
        // A licence without the code, or no licence at all, does not allow the feature.
        assertFalse(LicenseFeatureGuard.isFeatureAllowed(licencja, LicenseFeature.MCP));
        assertFalse(LicenseFeatureGuard.isFeatureAllowed(null, LicenseFeature.MCP));

        // The preview language is kept in a setting by its code.
        assertEquals(InvoicePreviewLanguage.EN,
                InvoicePreviewLanguage.fromCode(InvoicePreviewLanguage.EN.code(), InvoicePreviewLanguage.PL));
        // Besides its code, the language name is also accepted, while an unknown code or null
        // gives the fallback passed in.
        assertEquals(InvoicePreviewLanguage.EN, InvoicePreviewLanguage.fromCode("English", InvoicePreviewLanguage.PL));
        assertEquals(InvoicePreviewLanguage.PL, InvoicePreviewLanguage.fromCode("de", InvoicePreviewLanguage.PL));
        assertEquals(InvoicePreviewLanguage.PL, InvoicePreviewLanguage.fromCode(null, InvoicePreviewLanguage.PL));
    }
}
