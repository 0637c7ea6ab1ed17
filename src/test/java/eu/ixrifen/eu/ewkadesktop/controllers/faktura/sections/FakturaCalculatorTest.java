/*
 * Drives FakturaCalculator.recalculateTotals over invoices built in memory and checks the figures
 * it writes back: each line's net, VAT and gross, the unit price on the side not given, the
 * per-rate header buckets, the invoice total and the amount due. One case prices from net and one
 * prices from gross. The third is a correction whose header must come out as the state after minus
 * the state before. Every expected amount is worked by hand from the inputs, so each assertion
 * also traces the rounding.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaObciazenie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaOdliczenie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * The form's calculator: line amounts from net or from gross prices, the per-rate header
 * buckets, the amount due with charges and deductions, and a correction's header as the change
 * from the state before.
 */
class FakturaCalculatorTest {

    private final FakturaCalculator calculator = new FakturaCalculator();

    /**
     * Builds a line named x. A null price or discount argument stays null, so a test can give only
     * the net or only the gross price and leave the other side for the calculator to fill in.
     */
    private static FakturaPozycja line(String ilosc, String cenaNetto, String cenaBrutto, String opust, String stawka) {
        FakturaPozycja p = new FakturaPozycja();
        p.setNazwa("x");
        p.setIlosc(new BigDecimal(ilosc));
        p.setCenaNetto(cenaNetto == null ? null : new BigDecimal(cenaNetto));
        p.setCenaBrutto(cenaBrutto == null ? null : new BigDecimal(cenaBrutto));
        p.setKwotaOpustu(opust == null ? null : new BigDecimal(opust));
        p.setStawkaVat(stawka);
        return p;
    }

    /**
     * Compares with compareTo, not equals, so 23.0 and 23.00 count as the same amount and only the
     * value matters. The failure message carries the actual figure.
     */
    private static void money(String expected, BigDecimal actual, String what) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), what + ": " + actual);
    }

    @Test
    void totalsFromNetPricesPerRateWithChargesAndDeductions() {
        FakturaDb f = new FakturaDb();
        f.setVatCalculationMode(VatCalculationMode.FROM_NET);
        // 3 × 33.33 = 99.99 net. 23% of that is 22.9977, expected rounded to 23.00, which gives
        // 122.99 gross. The unit gross is 33.33 + 7.6659, rounded to 33.33 + 7.67 = 41.00.
        f.getPozycje().add(line("3", "33.33", null, null, "23"));
        // 2 × 50.00 = 100.00, less the 10.00 discount, leaves 90.00 net, and 8% of that is 7.20
        // VAT.
        f.getPozycje().add(line("2", "50.00", null, "10.00", "8"));
        // The zw line adds 40.00 to net only. Net therefore sums to 229.99, VAT stays 23.00 + 7.20
        // = 30.20, and P_15 is 260.19.
        f.getPozycje().add(line("1", "40.00", null, null, "zw"));
        // The amount due is the total plus the charge minus the deduction: 260.19 + 15.00 − 5.00 =
        // 270.19.
        FakturaObciazenie obciazenie = new FakturaObciazenie();
        obciazenie.setKwota(new BigDecimal("15.00"));
        f.getObciazenia().add(obciazenie);
        FakturaOdliczenie odliczenie = new FakturaOdliczenie();
        odliczenie.setKwota(new BigDecimal("5.00"));
        f.getOdliczenia().add(odliczenie);

        calculator.recalculateTotals(f);

        FakturaPozycja first = f.getPozycje().get(0);
        money("99.99", first.getWartoscNetto(), "line net");
        money("23.00", first.getKwotaVat(), "line VAT 22.9977");
        money("122.99", first.getWartoscBrutto(), "line gross");
        money("41.00", first.getCenaBrutto(), "unit gross: 33.33 + 7.67");
        money("90.00", f.getPozycje().get(1).getWartoscNetto(), "discount off net");
        money("7.20", f.getPozycje().get(1).getKwotaVat(), "8% VAT");
        money("99.99", f.getNetto23(), "P_13_1");
        money("23.00", f.getVat23(), "P_14_1");
        money("90.00", f.getNetto8(), "P_13_2");
        money("7.20", f.getVat8(), "P_14_2");
        money("40.00", f.getNettoZw(), "P_13_7");
        money("229.99", f.getSumaNetto(), "net");
        money("30.20", f.getSumaVat(), "VAT");
        money("260.19", f.getKwotaOgol(), "P_15");
        money("270.19", f.getDoZaplaty(), "due");

        // a paid invoice keeps its amount due
        f.setZaplacono(true);
        // Dropping the zw line lowers P_15 by its 40.00 to 220.19, but with zaplacono set the
        // amount due is expected to stay at 270.19.
        f.getPozycje().remove(2);
        calculator.recalculateTotals(f);
        money("220.19", f.getKwotaOgol(), "P_15 after removal");
        money("270.19", f.getDoZaplaty(), "due kept");
    }

    @Test
    void totalsFromGrossPrices() {
        FakturaDb f = new FakturaDb();
        f.setVatCalculationMode(VatCalculationMode.FROM_GROSS);
        // 123.00 gross at 23% splits into 100.00 net and 23.00 VAT, and the unit net price is
        // expected to be filled in from that split.
        f.getPozycje().add(line("1", null, "123.00", null, "23"));
        // 3 × 10.00 = 30.00 gross, less the 1.00 discount, is 29.00. The VAT inside it is 29.00 ×
        // 5/105 ≈ 1.381, expected as 1.38, which leaves 27.62 net. The total is 123.00 + 29.00 =
        // 152.00.
        f.getPozycje().add(line("3", null, "10.00", "1.00", "5"));

        calculator.recalculateTotals(f);

        money("100.00", f.getPozycje().get(0).getWartoscNetto(), "net from gross");
        money("23.00", f.getPozycje().get(0).getKwotaVat(), "VAT from gross");
        money("100.00", f.getPozycje().get(0).getCenaNetto(), "unit net");
        money("29.00", f.getPozycje().get(1).getWartoscBrutto(), "discount off gross");
        money("1.38", f.getPozycje().get(1).getKwotaVat(), "5% VAT in 29.00");
        money("27.62", f.getNetto5(), "P_13_3");
        money("152.00", f.getKwotaOgol(), "P_15");
    }

    @Test
    void correctionHeaderIsTheChangeFromTheStateBefore() {
        FakturaDb kor = new FakturaDb();
        // With rodzaj set to KOR, the expected header figures are differences, not the totals of
        // the current lines.
        kor.setRodzajFaktury("KOR");
        FakturaPozycja przed = line("2", "100.00", null, null, "23");
        // The before-lines carry net and VAT set by hand, and the expected deltas are worked from
        // exactly those stored figures.
        przed.setWartoscNetto(new BigDecimal("200.00"));
        przed.setKwotaVat(new BigDecimal("46.00"));
        kor.getPozycjePrzedKorekta().add(przed);
        FakturaPozycja bez = line("1", "10.00", null, null, "8");
        bez.setWartoscNetto(new BigDecimal("10.00"));
        bez.setKwotaVat(new BigDecimal("0.80"));
        kor.getPozycjePrzedKorekta().add(bez);
        // The 23% line drops to 1 × 100.00, so net is 100.00 − 200.00 = −100.00 and VAT is 23.00 −
        // 46.00 = −23.00, −123.00 in all. The 8% line is the same before and after, so its bucket
        // is expected to be 0.
        kor.getPozycje().add(line("1", "100.00", null, null, "23"));
        kor.getPozycje().add(line("1", "10.00", null, null, "8"));

        calculator.recalculateTotals(kor);

        money("-100.00", kor.getNetto23(), "P_13_1 delta");
        money("-23.00", kor.getVat23(), "P_14_1 delta");
        money("0", kor.getNetto8(), "unchanged line");
        money("-100.00", kor.getSumaNetto(), "net delta");
        money("-123.00", kor.getKwotaOgol(), "P_15 delta");
    }
}
