package eu.ixrifen.eu.ewkadesktop.helpers;

import java.util.Locale;

/**
 * Klucz kontrahenta, który łączy faktury jednego kontrahenta (przepływy pieniężne, znaczniki
 * rozliczenia). Ta sama postać co klucz rankingu kontrahentów serwera MCP
 * ({@code services.impl.mcp.KluczKontrahenta}), z pierwszeństwem identyfikatora przed nazwą:
 * <ul>
 *     <li>{@code NIP:<10 cyfr>} — polski NIP (bez przedrostka PL, myślników i spacji);</li>
 *     <li>{@code UE:<prefiks><numer>} — numer VAT UE;</li>
 *     <li>{@code ID:<kraj><numer>} — inny identyfikator podatkowy;</li>
 *     <li>{@code NAZWA:<nazwa>} — kontrahent bez identyfikatora;</li>
 *     <li>{@code BRAK} — bez identyfikatora i bez nazwy.</li>
 * </ul>
 * Klucze trafiają do bazy (znaczniki rozliczenia), więc ich postaci nie wolno zmieniać.
 */
public final class CounterpartyKey {

    public static final String BRAK = "BRAK";

    private CounterpartyKey() {
    }

    public static String klucz(String nip, String prefiksUe, String nrVatUe, String kodKraju, String nrId,
                               String nazwa) {
        String identyfikator = kluczIdentyfikatora(nip, prefiksUe, nrVatUe, kodKraju, nrId);
        if (identyfikator != null) {
            return identyfikator;
        }
        String nazwaKontrahenta = nazwa == null ? "" : nazwa.strip();
        return nazwaKontrahenta.isEmpty() ? BRAK : "NAZWA:" + nazwaKontrahenta;
    }

    /**
     * Identifiers are tried in priority order: NIP, then EU VAT, then foreign ID. Returns null
     * when none is present.
     */
    static String kluczIdentyfikatora(String rawNip, String rawPrefiksUe, String rawNrVatUe, String rawKodKraju,
                                      String rawNrId) {
        String nip = TaxIdValidator.normalize(rawNip);
        if (!nip.isEmpty()) {
            // A PL prefix is removed only when exactly ten digits follow.
            return "NIP:" + (nip.matches("(?i)PL\\d{10}") ? nip.substring(2) : nip);
        }
        String prefiks = wielkie(rawPrefiksUe);
        String numer = pusty(rawNrVatUe) ? null : rawNrVatUe.replaceAll("[\\s.\\-]", "").toUpperCase(Locale.ROOT);
        // With no explicit prefix, a number that starts with two letters supplies its own prefix.
        if (numer != null && prefiks == null && numer.matches("[A-Z]{2}.+")) {
            prefiks = numer.substring(0, 2);
        }
        if (numer != null && prefiks != null && numer.length() > 2 && numer.startsWith(prefiks)) {
            numer = numer.substring(prefiks.length());
        }
        if (numer != null && !numer.isEmpty()) {
            return "UE:" + (prefiks == null ? "" : prefiks) + numer;
        }
        String nrId = TaxIdValidator.normalize(rawNrId).toUpperCase(Locale.ROOT);
        if (!nrId.isEmpty()) {
            String kraj = wielkie(rawKodKraju);
            return "ID:" + (kraj == null ? "" : kraj) + nrId;
        }
        return null;
    }

    private static boolean pusty(String value) {
        return value == null || value.isBlank();
    }

    private static String wielkie(String value) {
        return pusty(value) ? null : value.trim().toUpperCase(Locale.ROOT);
    }
}
