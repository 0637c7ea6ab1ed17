package eu.ixrifen.eu.ewkadesktop.helpers;

import java.util.Locale;

/**
 * Rodzaj podstawy zwolnienia z VAT, wyznaczający pole FA(3) / JPK_FA: {@code P_19A} — przepis
 * ustawy, {@code P_19B} — przepis dyrektywy, {@code P_19C} — inna podstawa. W bazie
 * ({@code podstawa_zwolnienia_rodzaj}) zapisywana jest nazwa stałej.
 */
public enum PodstawaZwolnienia {
    USTAWA,
    DYREKTYWA,
    INNA;

    /**
     * Rodzaj z zapisanej nazwy (bez rozróżniania wielkości liter). Gdy rodzaju nie zapisano albo
     * jest nieznany, wynika z treści podstawy: wzmianka o dyrektywie daje {@link #DYREKTYWA},
     * o ustawie — {@link #USTAWA}, każda inna treść — {@link #INNA}.
     */
    public static PodstawaZwolnienia zZapisanegoRodzaju(String rodzaj, String podstawa) {
        if (rodzaj != null) {
            // The root locale keeps upper-casing independent of the default locale, for example
            // Turkish dotless i in "inna".
            String klucz = rodzaj.trim().toUpperCase(Locale.ROOT);
            for (PodstawaZwolnienia p : values()) {
                if (p.name().equals(klucz)) {
                    return p;
                }
            }
        }
        String tekst = podstawa == null ? "" : podstawa.toLowerCase(Locale.ROOT);
        // Checked before "ustaw", so text mentioning both gives DYREKTYWA. Stems also match
        // inflected forms such as "dyrektywy" and "ustawy".
        if (tekst.contains("dyrektyw")) {
            return DYREKTYWA;
        }
        if (tekst.contains("ustaw")) {
            return USTAWA;
        }
        return INNA;
    }
}
