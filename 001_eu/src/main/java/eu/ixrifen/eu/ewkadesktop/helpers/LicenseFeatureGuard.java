package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFeature;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFileDto;

import java.util.EnumSet;
import java.util.Set;

/**
 * Sprawdza, czy licencja zezwala na daną funkcję dodatkową ({@link LicenseFeature}). Brak licencji lub
 * listy kodów oznacza brak funkcji; nierozpoznane kody są pomijane.
 */
public final class LicenseFeatureGuard {

    private LicenseFeatureGuard() {}

    public static boolean isFeatureAllowed(LicenseFileDto license, LicenseFeature feature) {
        return allowedFeatures(license).contains(feature);
    }

    /**
     * Always returns a new, changeable set, empty when there is no licence. Codes that repeat are
     * added once.
     */
    public static Set<LicenseFeature> allowedFeatures(LicenseFileDto license) {
        EnumSet<LicenseFeature> features = EnumSet.noneOf(LicenseFeature.class);
        if (license == null) {
            return features;
        }
        String[] codes = license.getAdditionalFeatures();
        if (codes != null) {
            for (String code : codes) {
                // Codes that fromCode does not recognize are skipped without an error.
                LicenseFeature.fromCode(code).ifPresent(features::add);
            }
        }
        return features;
    }
}
