/*
 * Normalises, keys and checks the tax identifiers and country codes of a Podmiot. normalizuj
 * rewrites the fields in place: the NIP, the EU VAT number split into an upper-case prefix and
 * number, and country codes trimmed and upper-cased. kluczIdentyfikatora applies the same rules to
 * build a key from the first identifier present. uzupelnijKraj fills an empty address country,
 * sprawdzIdentyfikator requires exactly one identifier and validates it, and sprawdzKraj checks
 * the address country against TKodKraju; failures surface as McpToolException. The 12-character
 * rule in sprawdzIdentyfikator expects the number as normalizuj leaves it, so normalise first.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.fa3.etd.TKodKraju;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class McpPodmioty {
    /**
     * Maps VAT prefixes that differ from the country code used for the address; other prefixes are
     * used as they are.
     */
    private static final Map<String, String> KRAJ_PREFIKSU_UE = Map.of("EL", "GR", "XI", "GB");

    private McpPodmioty() {
    }

    static void normalizuj(Podmiot p) {
        p.setNip(nip(p.getNip()));
        String[] vatUe = vatUe(p.getPrefiksUE(), p.getNrVatUE());
        p.setPrefiksUE(vatUe[0]);
        p.setNrVatUE(vatUe[1]);
        p.setKodKrajuNadaniaTIN(wielkie(p.getKodKrajuNadaniaTIN()));
        p.setAdresKodKraju(wielkie(p.getAdresKodKraju()));
    }

    static String klucz(Podmiot p) {
        return kluczIdentyfikatora(p.getNip(), p.getPrefiksUE(), p.getNrVatUE(), p.getKodKrajuNadaniaTIN(), p.getNrID());
    }

    /**
     * Precedence is NIP, then EU VAT, then foreign ID; returns null when none is present, and
     * brak_id never yields a key. Example: prefix null and number "de 123.456" give number
     * "DE123456" and prefix "DE", so the key is "UE:DE123456".
     */
    public static String kluczIdentyfikatora(String rawNip, String rawPrefiksUe, String rawNrVatUe, String rawKodKraju, String rawNrId) {
        String nip = nip(rawNip);
        if (nip != null && !nip.isEmpty()) {
            return "NIP:" + nip;
        }
        String[] vatUe = vatUe(rawPrefiksUe, rawNrVatUe);
        if (vatUe[1] != null && !vatUe[1].isEmpty()) {
            return "UE:" + (vatUe[0] == null ? "" : vatUe[0]) + vatUe[1];
        }
        String nrId = TaxIdValidator.normalize(rawNrId).toUpperCase(Locale.ROOT);
        if (!nrId.isEmpty()) {
            // A missing country makes the key plain "ID:" followed by the number.
            return "ID:" + Objects.toString(wielkie(rawKodKraju), "") + nrId;
        }
        return null;
    }

    private static String nip(String raw) {
        if (McpTexts.isBlank(raw)) {
            return null;
        }
        String nip = TaxIdValidator.normalize(raw);
        // Strips PL only when exactly ten digits follow, in either letter case; any other form is
        // kept as normalised.
        return nip.matches("(?i)PL\\d{10}") ? nip.substring(2) : nip;
    }

    private static String[] vatUe(String rawPrefiks, String rawNumer) {
        String prefiks = wielkie(rawPrefiks);
        // Spaces, dots and hyphens are removed before matching.
        String numer = McpTexts.isBlank(rawNumer) ? null : rawNumer.replaceAll("[\\s.\\-]", "").toUpperCase(Locale.ROOT);
        // Without a prefix, the first two letters of the number become one, but only if more
        // characters follow.
        if (numer != null && prefiks == null && numer.matches("[A-Z]{2}.+")) {
            prefiks = numer.substring(0, 2);
        }
        // The length check keeps a number such as "DE" with prefix "DE" from turning into an empty
        // string.
        if (numer != null && prefiks != null && numer.length() > 2 && numer.startsWith(prefiks)) {
            numer = numer.substring(prefiks.length());
        }
        return new String[]{prefiks, numer};
    }

    /**
     * An existing address country is kept. Otherwise the country comes from the VAT prefix, then
     * the TIN country when a foreign ID is present, and finally PL.
     */
    static void uzupelnijKraj(Podmiot p) {
        if (!McpTexts.isBlank(p.getAdresKodKraju())) {
            return;
        }
        if (!McpTexts.isBlank(p.getNrVatUE()) && !McpTexts.isBlank(p.getPrefiksUE())) {
            p.setAdresKodKraju(KRAJ_PREFIKSU_UE.getOrDefault(p.getPrefiksUE(), p.getPrefiksUE()));
        } else if (!McpTexts.isBlank(p.getNrID()) && !McpTexts.isBlank(p.getKodKrajuNadaniaTIN())) {
            p.setAdresKodKraju(p.getKodKrajuNadaniaTIN());
        } else {
            p.setAdresKodKraju("PL");
        }
    }

    static void sprawdzIdentyfikator(Podmiot p, String kogo) {
        // brak_id counts as an identifier. Example: nip and nr_id both set give 2, and none gives
        // 0; both fail.
        int ids = (McpTexts.isBlank(p.getNip()) ? 0 : 1) + (McpTexts.isBlank(p.getNrVatUE()) ? 0 : 1) + (McpTexts.isBlank(p.getNrID()) ? 0 : 1) + (p.isBrakID() ? 1 : 0);
        if (ids != 1) {
            throw new McpToolException("Podaj dokładnie jeden identyfikator " + kogo + ": nip, prefiks_ue z nr_vat_ue, kod_kraju_tin z nr_id albo brak_id = true.");
        }
        if (!McpTexts.isBlank(p.getNip())) {
            TaxIdValidator.validatePolishNip(p.getNip()).ifPresent(message -> {
                throw new McpToolException("NIP " + kogo + ": " + message);
            });
        }
        if (!McpTexts.isBlank(p.getNrVatUE())) {
            TaxIdValidator.validateVatUe(p.getPrefiksUE(), p.getNrVatUE()).ifPresent(message -> {
                throw new McpToolException("VAT UE " + kogo + ": " + message);
            });
            // Lower-case letters or a leftover prefix longer than 12 characters fail here, which
            // is why normalisation must come first.
            if (!p.getNrVatUE().matches("[A-Z0-9+*]{1,12}")) {
                throw new McpToolException("VAT UE " + kogo + ": numer bez prefiksu może mieć najwyżej 12 znaków (litery, cyfry, + i *).");
            }
        }
        if (!McpTexts.isBlank(p.getNrID())) {
            TaxIdValidator.validateForeignTin(p.getKodKrajuNadaniaTIN(), p.getNrID()).ifPresent(message -> {
                throw new McpToolException("Numer identyfikacyjny " + kogo + ": " + message);
            });
        }
    }

    static void sprawdzKraj(Podmiot p) {
        String kraj = p.getAdresKodKraju();
        if (McpTexts.isBlank(kraj)) {
            return;
        }
        try {
            // valueOf matches the constant name exactly, so an unknown or lower-case code is
            // rejected.
            TKodKraju.valueOf(kraj);
        } catch (IllegalArgumentException e) {
            throw new McpToolException("Nieznany kod kraju adresu: " + kraj + ".");
        }
    }

    /**
     * Blank and missing are treated alike by returning null.
     */
    private static String wielkie(String value) {
        if (McpTexts.isBlank(value)) {
            return null;
        }
        return value.trim().toUpperCase(Locale.ROOT);
    }
}
