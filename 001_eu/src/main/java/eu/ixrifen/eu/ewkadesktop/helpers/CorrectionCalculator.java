package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.helpers.AdvanceSettlementCalculator.KwotyStawki;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Oblicza deltę korekty per stawka VAT.
 *
 * <p>Dwa tory:
 * <ul>
 *   <li>{@link #zRoznicy} — podana różnica przyjmowana wprost jako delta.</li>
 *   <li>{@link #zeStanow} — delta liczona jako stan po minus stan przed.</li>
 * </ul>
 */
public final class CorrectionCalculator {

    /** @param ostrzezenia niepuste, gdy brak bazy do wyliczenia — patrz {@link #wymagaWeryfikacji()}. */
    public record Wynik(Map<String, KwotyStawki> delta, List<String> ostrzezenia) {
        /**
         * True exactly when no usable delta was produced; the delta is then empty.
         */
        public boolean wymagaWeryfikacji() {
            return !ostrzezenia.isEmpty();
        }

        public BigDecimal netto() {
            // Sums across all rates; an empty delta gives zero.
            return delta.values().stream().map(KwotyStawki::netto).reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        public BigDecimal vat() {
            return delta.values().stream().map(KwotyStawki::vat).reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        public BigDecimal brutto() {
            return netto().add(vat());
        }
    }

    private CorrectionCalculator() {
    }

    /** Przyjmuje podaną różnicę wprost jako deltę korekty. */
    public static Wynik zRoznicy(Map<String, KwotyStawki> roznica) {
        if (roznica == null || roznica.isEmpty()) {
            // An empty or null difference is treated as missing, not as a zero correction.
            return new Wynik(Map.of(), List.of("Korekta bez wskazanej różnicy — podaj wartości."));
        }
        // Copied so later changes to the caller's map do not alter the result; insertion order is
        // kept.
        return new Wynik(new LinkedHashMap<>(roznica), List.of());
    }

    /**
     * Liczy deltę jako różnicę stanów. Bez stanu przed lub po zwraca pustą deltę
     * z ostrzeżeniem.
     */
    public static Wynik zeStanow(Map<String, KwotyStawki> przed, Map<String, KwotyStawki> po) {
        // An empty "before" is treated like a missing one, whereas an empty "after" gives a
        // negative delta for every rate that existed before.
        if (przed == null || przed.isEmpty()) {
            return new Wynik(Map.of(), List.of(
                    "Nie znam stanu przed korektą, więc nie policzę różnicy. Wpisz wartości korekty wprost "
                            + "(jako różnicę) albo uzupełnij fakturę pierwotną."));
        }
        if (po == null) {
            return new Wynik(Map.of(), List.of("Brak stanu po korekcie — podaj wartości docelowe."));
        }
        Map<String, KwotyStawki> delta = new LinkedHashMap<>();
        for (Map.Entry<String, KwotyStawki> wpis : po.entrySet()) {
            KwotyStawki stanPrzed = przed.getOrDefault(wpis.getKey(), KwotyStawki.zero());
            // A rate new in "after" is taken against zero. Example: po 23% netto 100, przed none
            // gives delta 100.
            delta.put(wpis.getKey(), wpis.getValue().minus(stanPrzed));
        }
        // stawka wystepujaca tylko w "przed" (znikla po korekcie) — delta ujemna
        for (Map.Entry<String, KwotyStawki> wpis : przed.entrySet()) {
            if (!po.containsKey(wpis.getKey())) {
                // Example: przed 8% netto 50, absent in po gives delta -50 for 8%.
                delta.put(wpis.getKey(), KwotyStawki.zero().minus(wpis.getValue()));
            }
        }
        return new Wynik(delta, List.of());
    }
}
