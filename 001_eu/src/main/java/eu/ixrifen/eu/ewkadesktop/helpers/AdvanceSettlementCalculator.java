package eu.ixrifen.eu.ewkadesktop.helpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Faktury zaliczkowe settlement: the final invoice reports the full sale and subtracts
 * what was already invoiced in the advances, per VAT rate bucket.
 */
public final class AdvanceSettlementCalculator {

    /** Netto and VAT for one rate bucket. */
    public record KwotyStawki(BigDecimal netto, BigDecimal vat) {
        public static KwotyStawki zero() {
            return new KwotyStawki(BigDecimal.ZERO, BigDecimal.ZERO);
        }

        public KwotyStawki minus(KwotyStawki inne) {
            return new KwotyStawki(netto.subtract(inne.netto()), vat.subtract(inne.vat()));
        }

        public boolean ujemne() {
            return netto.signum() < 0 || vat.signum() < 0;
        }
    }

    /**
     * @param pozostalo remaining bucket values to report
     * @param ostrzezenia human-readable Polish warnings, empty when the numbers make sense
     * @param wymagaWeryfikacji {@code true} when there are warnings
     */
    public record Rozliczenie(
            Map<String, KwotyStawki> pozostalo,
            List<String> ostrzezenia,
            boolean wymagaWeryfikacji
    ) {
    }

    private AdvanceSettlementCalculator() {
        // utility
    }

    /**
     * @param calosc full bucket values of the final invoice, may be {@code null}
     * @param zaliczki bucket values of the linked advance invoices; a {@code null} element
     *                 (advance without a breakdown) contributes a warning instead
     * @return remaining buckets plus warnings about missing breakdowns and negative remainders;
     *     the other advances are still subtracted when one of them has no breakdown
     */
    public static Rozliczenie rozlicz(
            Map<String, KwotyStawki> calosc,
            List<Map<String, KwotyStawki>> zaliczki
    ) {
        // Null amounts of the final invoice count as zero; LinkedHashMap keeps the final invoice's
        // rate order, with rates found only in advances appended after it.
        var pozostalo = new LinkedHashMap<String, KwotyStawki>();
        if (calosc != null) {
            calosc.forEach((stawka, kwoty) ->
                    pozostalo.put(stawka, kwoty == null ? KwotyStawki.zero() : kwoty));
        }
        var ostrzezenia = new ArrayList<String>();
        if (zaliczki != null) {
            for (Map<String, KwotyStawki> zaliczka : zaliczki) {
                // One warning per advance without a breakdown; the others are still subtracted.
                if (zaliczka == null) {
                    ostrzezenia.add("Jedna z faktur zaliczkowych nie ma zapisanego podziału na"
                            + " stawki VAT. Program nie rozdziela jej automatycznie — wskaż podział"
                            + " ręcznie, inaczej faktura końcowa wykaże zawyżoną sprzedaż.");
                    continue;
                }
                zaliczka.forEach((stawka, kwoty) -> {
                    if (kwoty == null) {
                        return;
                    }
                    // A rate missing from the final invoice starts at zero and goes negative, e.g.
                    // an advance of 100 netto at 8% yields -100 and a warning.
                    KwotyStawki biezace = pozostalo.getOrDefault(stawka, KwotyStawki.zero());
                    pozostalo.put(stawka, biezace.minus(kwoty));
                });
            }
        }
        pozostalo.forEach((stawka, kwoty) -> {
            // Negative netto or VAT in any rate adds a warning; the remainder is still returned as
            // computed.
            if (kwoty.ujemne()) {
                ostrzezenia.add("Stawka " + stawka + ": zaliczki przewyższają końcową wartość sprzedaży (pozostaje "
                        + InvoicePriceHelper.formatMoneyPl(kwoty.netto())
                        + " netto). Struktura sprzedaży zmieniła się względem faktury zaliczkowej"
                        + " — sprawdź, czy nie jest potrzebna korekta faktury zaliczkowej.");
            }
        });
        return new Rozliczenie(pozostalo, List.copyOf(ostrzezenia), !ostrzezenia.isEmpty());
    }
}
