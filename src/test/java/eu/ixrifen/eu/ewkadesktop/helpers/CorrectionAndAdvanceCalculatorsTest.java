/*
 * Drives two calculators over maps from a VAT rate key to a net/VAT pair. The correction cases
 * compare a before map with an after map, or take a ready difference map, and check per-rate
 * deltas, totals and when the result needs verification. The settlement cases subtract a list of
 * advance breakdowns from the final invoice, rate by rate, and check the warnings raised for
 * mismatches.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.helpers.AdvanceSettlementCalculator.KwotyStawki;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The amounts a correction and a settlement invoice report: a correction's change per rate
 * (given directly or as after minus before), and what is left per rate after the advances.
 */
class CorrectionAndAdvanceCalculatorsTest {

    /**
     * Expected values are written with two decimals, in the same form as the amounts being
     * compared.
     */
    private static KwotyStawki k(String netto, String vat) {
        return new KwotyStawki(new BigDecimal(netto), new BigDecimal(vat));
    }

    @Test
    void correctionDeltaPerRate() {
        Map<String, KwotyStawki> przed = new LinkedHashMap<>();
        przed.put("23", k("200.00", "46.00"));
        przed.put("8", k("50.00", "4.00"));
        Map<String, KwotyStawki> po = new LinkedHashMap<>();
        po.put("23", k("150.00", "34.50"));
        po.put("5", k("20.00", "1.00"));

        // Rate 23 changes by 150.00 − 200.00 = −50.00 net and 34.50 − 46.00 = −11.50 VAT; rate 5
        // exists only after and rate 8 only before.
        CorrectionCalculator.Wynik wynik = CorrectionCalculator.zeStanow(przed, po);
        assertFalse(wynik.wymagaWeryfikacji());
        assertEquals(k("-50.00", "-11.50"), wynik.delta().get("23"));
        assertEquals(k("20.00", "1.00"), wynik.delta().get("5"), "a rate new after the correction");
        assertEquals(k("-50.00", "-4.00"), wynik.delta().get("8"), "a rate gone after the correction");
        // Totals: net −50.00 + 20.00 − 50.00 = −80.00, VAT −11.50 + 1.00 − 4.00 = −14.50, gross
        // −94.50.
        assertEquals(new BigDecimal("-80.00"), wynik.netto());
        assertEquals(new BigDecimal("-14.50"), wynik.vat());
        assertEquals(new BigDecimal("-94.50"), wynik.brutto());

        // A direct difference is taken as given, and gross is net plus VAT: −10.00 − 2.30 =
        // −12.30.
        CorrectionCalculator.Wynik roznica = CorrectionCalculator.zRoznicy(Map.of("23", k("-10.00", "-2.30")));
        assertEquals(new BigDecimal("-12.30"), roznica.brutto());

        // An empty before state, a null after state or an empty difference each set the
        // verification flag.
        assertTrue(CorrectionCalculator.zeStanow(Map.of(), po).wymagaWeryfikacji(), "no state before");
        assertTrue(CorrectionCalculator.zeStanow(przed, null).wymagaWeryfikacji(), "no state after");
        assertTrue(CorrectionCalculator.zRoznicy(Map.of()).wymagaWeryfikacji(), "no difference");
    }

    @Test
    void settlementSubtractsTheAdvancesPerRate() {
        Map<String, KwotyStawki> calosc = new LinkedHashMap<>();
        calosc.put("23", k("5000.00", "1150.00"));
        calosc.put("8", k("1000.00", "80.00"));

        // Rate 23: 5000.00 − 1000.00 − 500.00 = 3500.00 net and 1150.00 − 230.00 − 115.00 = 805.00
        // VAT; rate 8: 800.00 and 64.00.
        AdvanceSettlementCalculator.Rozliczenie r = AdvanceSettlementCalculator.rozlicz(calosc, List.of(
                Map.of("23", k("1000.00", "230.00")),
                Map.of("23", k("500.00", "115.00"), "8", k("200.00", "16.00"))));
        assertFalse(r.wymagaWeryfikacji(), r.ostrzezenia().toString());
        assertEquals(k("3500.00", "805.00"), r.pozostalo().get("23"));
        assertEquals(k("800.00", "64.00"), r.pozostalo().get("8"));

        // an advance in a rate the final invoice lacks, and one with no breakdown
        AdvanceSettlementCalculator.Rozliczenie uwagi = AdvanceSettlementCalculator.rozlicz(calosc,
                Arrays.asList(Map.of("5", k("100.00", "5.00")), null));
        assertTrue(uwagi.wymagaWeryfikacji());
        assertEquals(2, uwagi.ostrzezenia().size(), uwagi.ostrzezenia().toString());
        assertEquals(k("-100.00", "-5.00"), uwagi.pozostalo().get("5"));
        // Rate 23 is unchanged here because neither advance in this list subtracts from it.
        assertEquals(k("5000.00", "1150.00"), uwagi.pozostalo().get("23"));
    }
}
