package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.services.impl.mcp.McpPodmioty;

/**
 * Klucz kontrahenta, który łączy faktury jednego kontrahenta (przepływy pieniężne, znaczniki
 * rozliczenia). Ta sama postać co klucz rankingu kontrahentów serwera MCP
 * ({@code services.impl.mcp.KluczKontrahenta}), z identyfikatorem z
 * {@link McpPodmioty#kluczIdentyfikatora} przed nazwą:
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
        // An identifier always wins over the name, so one NIP under differently spelled names
        // gives a single key.
        String identyfikator = McpPodmioty.kluczIdentyfikatora(nip, prefiksUe, nrVatUe, kodKraju, nrId);
        if (identyfikator != null) {
            return identyfikator;
        }
        String nazwaKontrahenta = nazwa == null ? "" : nazwa.strip();
        // The name is only stripped and keeps its case, so "ABC" and "abc" give different keys.
        return nazwaKontrahenta.isEmpty() ? BRAK : "NAZWA:" + nazwaKontrahenta;
    }
}
