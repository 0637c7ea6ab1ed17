package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.fa3.etd.TKodKraju;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Wspólne zasady przyjmowania podmiotu podanego przez agenta MCP:
 * <ul>
 *   <li>identyfikatory są sprowadzane do postaci kanonicznej (NIP bez prefiksu PL, numer VAT UE
 *       rozbity na prefiks kraju i resztę, kody krajów wielkimi literami);</li>
 *   <li>adres bez jawnego kodu kraju dostaje kraj wynikający z identyfikatora albo PL.</li>
 * </ul>
 * Klucze tożsamości ({@link #klucz}) muszą dawać tę samą wartość niezależnie od zapisu identyfikatora.
 */
final class McpPodmioty {

    // prefiks VAT UE różni się od kodu kraju ISO 3166-1 dla Grecji (EL) i Irlandii Północnej (XI)
    private static final Map<String, String> KRAJ_PREFIKSU_UE = Map.of(
            "EL", "GR", "XI", "GB");

    private McpPodmioty() {
    }

    /** Sprowadza identyfikatory i kody krajów podmiotu do postaci kanonicznej. */
    static void normalizuj(Podmiot p) {
        // Normalizes in place; setters may receive null when the input was blank.
        p.setNip(nip(p.getNip()));
        String[] vatUe = vatUe(p.getPrefiksUE(), p.getNrVatUE());
        p.setPrefiksUE(vatUe[0]);
        p.setNrVatUE(vatUe[1]);
        p.setKodKrajuNadaniaTIN(wielkie(p.getKodKrajuNadaniaTIN()));
        p.setAdresKodKraju(wielkie(p.getAdresKodKraju()));
    }

    /** Tożsamość podmiotu — spójna niezależnie od zapisu identyfikatora.
     *  Priorytet: NIP, potem numer unijny, potem identyfikator zagraniczny wraz z krajem nadania. */
    static String klucz(Podmiot p) {
        String nip = nip(p.getNip());
        if (nip != null) {
            // A NIP entered as "PL1234567890" or "1234567890" gives the same key "NIP:1234567890".
            return "NIP:" + nip;
        }
        String[] vatUe = vatUe(p.getPrefiksUE(), p.getNrVatUE());
        // A key exists only when a number exists; a prefix on its own does not identify anyone.
        if (vatUe[1] != null) {
            // "DE 123.456.789" and prefix "DE" with number "123456789" both give "UE:DE123456789".
            return "UE:" + (vatUe[0] == null ? "" : vatUe[0]) + vatUe[1];
        }
        if (!McpTexts.isBlank(p.getNrID())) {
            // Without a country of issue the key is just "ID:" plus the number.
            return "ID:" + Objects.toString(wielkie(p.getKodKrajuNadaniaTIN()), "")
                    + TaxIdValidator.normalize(p.getNrID()).toUpperCase(Locale.ROOT);
        }
        // Null means no identity, e.g. for a party with brak_id.
        return null;
    }

    /** NIP po normalizacji, z obciętym prefiksem {@code PL} przed 10 cyframi; {@code null} dla pustego. */
    private static String nip(String raw) {
        if (McpTexts.isBlank(raw)) {
            return null;
        }
        String nip = TaxIdValidator.normalize(raw);
        // Strips the prefix only before exactly 10 digits; "PL123" stays unchanged.
        return nip.matches("(?i)PL\\d{10}") ? nip.substring(2) : nip;
    }

    /** Porządkuje VAT-UE: numer z dwuliterowym prefiksem kraju rozbija na prefiks i resztę;
     *  gdy prefiks podano osobno, powtórzony na początku numeru zostaje obcięty. */
    private static String[] vatUe(String rawPrefiks, String rawNumer) {
        String prefiks = wielkie(rawPrefiks);
        String numer = McpTexts.isBlank(rawNumer) ? null : rawNumer.replaceAll("[\\s.\\-]", "").toUpperCase(Locale.ROOT);
        // The prefix is taken from the number only when none was given separately.
        if (numer != null && prefiks == null && numer.matches("[A-Z]{2}.+")) {
            prefiks = numer.substring(0, 2); // GB123456789 → prefiks GB + numer
        }
        // The length check keeps a number equal to the prefix alone, e.g. "DE" with prefix "DE",
        // from becoming empty.
        if (numer != null && prefiks != null && numer.length() > 2 && numer.startsWith(prefiks)) {
            numer = numer.substring(prefiks.length()); // numer zaczynający się od prefiksu → sama reszta
        }
        return new String[]{prefiks, numer};
    }

    /** Kraj adresu, gdy nie podano go jawnie: dla numeru VAT UE wynika z prefiksu,
     *  dla numeru zagranicznego — z kraju nadania, w pozostałych przypadkach PL. */
    static void uzupelnijKraj(Podmiot p) {
        if (!McpTexts.isBlank(p.getAdresKodKraju())) {
            return;
        }
        if (!McpTexts.isBlank(p.getNrVatUE()) && !McpTexts.isBlank(p.getPrefiksUE())) {
            // Expects an already normalized (uppercase) prefix, because the map lookup is
            // case-sensitive.
            p.setAdresKodKraju(KRAJ_PREFIKSU_UE.getOrDefault(p.getPrefiksUE(), p.getPrefiksUE()));
        } else if (!McpTexts.isBlank(p.getNrID()) && !McpTexts.isBlank(p.getKodKrajuNadaniaTIN())) {
            p.setAdresKodKraju(p.getKodKrajuNadaniaTIN());
        } else {
            p.setAdresKodKraju("PL");
        }
    }

    /** Wymaga dokładnie jednego identyfikatora podmiotu i sprawdza jego poprawność. */
    static void sprawdzIdentyfikator(Podmiot p, String kogo) {
        int ids = (McpTexts.isBlank(p.getNip()) ? 0 : 1)
                + (McpTexts.isBlank(p.getNrVatUE()) ? 0 : 1)
                + (McpTexts.isBlank(p.getNrID()) ? 0 : 1)
                + (p.isBrakID() ? 1 : 0);
        if (ids != 1) {
            throw new McpToolException("Podaj dokładnie jeden identyfikator " + kogo
                    + ": nip, prefiks_ue z nr_vat_ue, kod_kraju_tin z nr_id albo brak_id = true.");
        }
        if (!McpTexts.isBlank(p.getNip())) {
            TaxIdValidator.validatePolishNip(p.getNip()).ifPresent(msg -> {
                throw new McpToolException("NIP " + kogo + ": " + msg);
            });
        }
        if (!McpTexts.isBlank(p.getNrVatUE())) {
            TaxIdValidator.validateVatUe(p.getPrefiksUE(), p.getNrVatUE()).ifPresent(msg -> {
                throw new McpToolException("VAT UE " + kogo + ": " + msg);
            });
            // Checks the raw field, so it assumes normalizuj has already removed the prefix,
            // spaces and lowercase.
            if (!p.getNrVatUE().matches("[A-Z0-9+*]{1,12}")) {
                throw new McpToolException("VAT UE " + kogo + ": numer bez prefiksu może mieć najwyżej 12 znaków"
                        + " (litery, cyfry, + i *).");
            }
        }
        if (!McpTexts.isBlank(p.getNrID())) {
            TaxIdValidator.validateForeignTin(p.getKodKrajuNadaniaTIN(), p.getNrID())
                    .ifPresent(msg -> {
                        throw new McpToolException("Numer identyfikacyjny " + kogo + ": " + msg);
                    });
        }
    }

    /** Sprawdza, czy kod kraju adresu należy do wyliczenia kodów krajów schematu. */
    static void sprawdzKraj(Podmiot p) {
        String kraj = p.getAdresKodKraju();
        if (McpTexts.isBlank(kraj)) {
            return;
        }
        try {
            // valueOf is case-sensitive; lowercase codes pass only after normalizuj.
            TKodKraju.valueOf(kraj);
        } catch (IllegalArgumentException e) {
            throw new McpToolException("Nieznany kod kraju adresu: " + kraj + ".");
        }
    }

    private static String wielkie(String value) {
        return McpTexts.isBlank(value) ? null : value.trim().toUpperCase(Locale.ROOT);
    }
}
