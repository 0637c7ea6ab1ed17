package eu.ixrifen.eu.ewkadesktop.helpers;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Tłumaczenie rodzaju obowiązku podatkowego na opis czytelny dla człowieka.
 */
public final class TaxObligationLabels {

    /** Klucz ResourceBundle opisu braku zadeklarowanego obowiązku. */
    public static final String KLUCZ_BRAK = "taxObligation.unspecified";

    private TaxObligationLabels() {
    }

    /**
     * @return opis obowiązku z pakietu zasobów; gdy brak pakietu albo klucza — nazwa stałej
     * albo tekst zastępczy dla braku rodzaju.
     */
    public static String opis(ResourceBundle bundle, RodzajObowiazkuPodatkowego rodzaj) {
        // A missing type uses the shared "unspecified" key. Any other type uses its enum name as
        // the suffix.
        String klucz = rodzaj == null ? KLUCZ_BRAK : "taxObligation." + rodzaj.name();
        if (bundle == null) {
            // Without a bundle, or when the key is missing, the text falls back to the raw
            // constant name so that something is always shown.
            return rodzaj == null ? "— nie wskazano —" : rodzaj.name();
        }
        try {
            return bundle.getString(klucz);
        } catch (MissingResourceException e) {
            return rodzaj == null ? "— nie wskazano —" : rodzaj.name();
        }
    }
}
