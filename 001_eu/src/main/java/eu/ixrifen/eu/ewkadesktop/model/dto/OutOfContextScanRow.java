/*
 * Holds one invoice row from a scan. The podmiot3 NIPs stay as raw comma-separated text, and the
 * integer outOfContext flag becomes a boolean. getPodmiot3Nips parses that text on every call,
 * trimming parts and skipping blanks. FakturaRepairCandidateRow, by contrast, splits its text only
 * once and does not trim.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class OutOfContextScanRow {
    private final long id;
    private final String kontekstNip;
    private final String sprzedawcaNip;
    private final String nabywcaNip;
    private final String numer;
    private final LocalDate dataWystawienia;
    private final String podmiot3NipsCsv;
    private final boolean outOfContext;
    private final String excludedAt;
    private final String excludedReason;

    /**
     * outOfContext becomes true only for exactly 1.
     */
    public OutOfContextScanRow(
            long id,
            String kontekstNip,
            String sprzedawcaNip,
            String nabywcaNip,
            String numer,
            LocalDate dataWystawienia,
            String podmiot3NipsCsv,
            int outOfContext,
            String excludedAt,
            String excludedReason) {
        this.id = id;
        this.kontekstNip = kontekstNip;
        this.sprzedawcaNip = sprzedawcaNip;
        this.nabywcaNip = nabywcaNip;
        this.numer = numer;
        this.dataWystawienia = dataWystawienia;
        this.podmiot3NipsCsv = podmiot3NipsCsv;
        this.outOfContext = outOfContext == 1;
        this.excludedAt = excludedAt;
        this.excludedReason = excludedReason;
    }

    /**
     * Returns a new unmodifiable list on each call. Null or blank text gives an empty list.
     */
    public List<String> getPodmiot3Nips() {
        if (this.podmiot3NipsCsv == null || this.podmiot3NipsCsv.isBlank()) {
            return List.of();
        }
        String[] parts = this.podmiot3NipsCsv.split(",");
        List<String> out = new ArrayList<>(parts.length);
        for (String p : parts) {
            // Because parts are trimmed and empty ones skipped, " 1, ,2 " gives ["1", "2"].
            String t = p.trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return List.copyOf(out);
    }
}
