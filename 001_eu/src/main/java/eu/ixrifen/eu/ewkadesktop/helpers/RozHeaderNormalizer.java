/*
 * Reduces the header amounts of a settlement invoice by its advance invoices, rate by rate.
 * znormalizuj reads the header into a Calosc and calls policz, which runs
 * AdvanceSettlementCalculator.rozlicz and derives the deducted net and VAT as amount before minus
 * amount remaining. policz also checks the amounts typed in the advance rows and returns a Plan
 * without touching the invoice. Only when that plan is feasible does znormalizuj write the
 * remaining per-rate amounts, the PLN VAT, the totals and the amount due into FakturaDb.
 * Calosc.zPozycji builds the same input from the invoice positions, so policz can also be used on
 * its own.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZaliczkaCzesciowa;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Pomniejsza nagłówek faktury rozliczeniowej o kwoty faktur zaliczkowych,
 * w podziale na stawki VAT.
 */
public final class RozHeaderNormalizer {

    /** Dopuszczalna różnica między sumą wierszy zaliczek a odjętą kwotą. */
    private static final BigDecimal TOLERANCJA = new BigDecimal("0.01");

    /** Czy nagłówek zmieniono oraz ostrzeżenia do pokazania użytkownikowi. */
    public record Wynik(boolean znormalizowano, List<String> ostrzezenia) {

        /**
         * Any warning means the user should check the result, even when the header was normalized.
         */
        public boolean wymagaWeryfikacji() {
            return !ostrzezenia.isEmpty();
        }
    }

    /**
     * Kwoty faktury w podziale na stawki, kwota brutto oraz stawki, których
     * nie rozliczamy z zaliczkami.
     */
    public record Calosc(Map<String, AdvanceSettlementCalculator.KwotyStawki> stawki,
                         BigDecimal brutto, List<String> inneStawki) {

        /** Kwoty z nagłówka faktury. */
        public static Calosc zNaglowka(FakturaDb roz) {
            // The LinkedHashMap keeps the rate order 23, 8, 5, 0, zw. czytaj leaves out rates
            // whose net and VAT are both zero or null, so an invoice with no such amounts gives an
            // empty map.
            Map<String, AdvanceSettlementCalculator.KwotyStawki> stawki = new LinkedHashMap<>();
            czytaj(stawki, "23", roz.getNetto23(), roz.getVat23());
            czytaj(stawki, "8", roz.getNetto8(), roz.getVat8());
            czytaj(stawki, "5", roz.getNetto5(), roz.getVat5());
            // Rates 0 and zw carry no VAT, so zero is passed as their VAT.
            czytaj(stawki, "0", roz.getNetto0Kraj(), BigDecimal.ZERO);
            czytaj(stawki, "zw", roz.getNettoZw(), BigDecimal.ZERO);
            // A null kwotaOgol becomes a gross of zero. inneStawki lists rates outside these five,
            // and policz uses them only to word its warning.
            return new Calosc(stawki, zeroGdyBrak(roz.getKwotaOgol()),
                    HeaderRateBuckets.pozaOdczytem(roz));
        }

        /** Kwoty zsumowane z pozycji faktury. */
        public static Calosc zPozycji(FakturaDb roz) {
            CorrectionDeltaCalculator.CorrectionTotals sumy = new CorrectionDeltaCalculator().sumPositions(roz.getPozycje());
            Map<String, AdvanceSettlementCalculator.KwotyStawki> stawki = new LinkedHashMap<>();
            czytaj(stawki, "23", sumy.n23(), sumy.v23());
            czytaj(stawki, "8", sumy.n8(), sumy.v8());
            czytaj(stawki, "5", sumy.n5(), sumy.v5());
            czytaj(stawki, "0", sumy.n0Kraj(), BigDecimal.ZERO);
            czytaj(stawki, "zw", sumy.nZw(), BigDecimal.ZERO);
            // Gross summed from the positions is rounded to grosz, while zNaglowka takes kwotaOgol
            // as it is.
            return new Calosc(stawki, InvoicePriceHelper.roundToGrosz(sumy.totalBrutto()),
                    HeaderRateBuckets.pozaOdczytem(sumy, roz));
        }
    }

    /**
     * Wynik rozliczenia zaliczek: kwoty pozostałe w stawkach, odjęte netto i VAT,
     * kwota do zapłaty oraz ostrzeżenia.
     */
    public record Plan(boolean wykonalne, Map<String, AdvanceSettlementCalculator.KwotyStawki> pozostalo,
                       BigDecimal odjetoNetto, BigDecimal odjetoVat,
                       BigDecimal doZaplaty, List<String> ostrzezenia) {

        public BigDecimal odjeto() {
            return odjetoNetto.add(odjetoVat);
        }
    }

    private RozHeaderNormalizer() {
    }

    /**
     * Odejmuje zaliczki od kwot nagłówka {@code roz} i zapisuje wynik w fakturze,
     * o ile rozliczenie jest wykonalne.
     */
    public static Wynik znormalizuj(FakturaDb roz, List<Map<String, AdvanceSettlementCalculator.KwotyStawki>> zaliczki) {
        if (roz == null) {
            return new Wynik(false, List.of());
        }
        // The advance rows and the currency code are used only for the mismatch warning in policz.
        Plan plan = policz(Calosc.zNaglowka(roz), zaliczki, roz.getZaliczkiCzesciowe(), roz.getKodWaluty());
        // An infeasible plan leaves the invoice untouched; only its warnings are returned.
        if (!plan.wykonalne()) {
            return new Wynik(false, plan.ostrzezenia());
        }

        // Czyścimy kubełki źródła przed nadpisaniem kwot nagłówka.
        roz.setKubelkiZrodla(null);

        Map<String, AdvanceSettlementCalculator.KwotyStawki> pozostalo = plan.pozostalo();
        // zapisz skips rates absent from pozostalo, so those header fields keep their old values.
        zapisz(pozostalo, "23", roz::setNetto23, roz::setVat23);
        zapisz(pozostalo, "8", roz::setNetto8, roz::setVat8);
        zapisz(pozostalo, "5", roz::setNetto5, roz::setVat5);
        zapisz(pozostalo, "0", roz::setNetto0Kraj, v -> {});
        zapisz(pozostalo, "zw", roz::setNettoZw, v -> {});

        // VAT w PLN liczymy tylko dla faktur w obcej walucie, po zadeklarowanym kursie.
        BigDecimal kurs = CurrencyRateResolver.isForeign(roz)
                ? CurrencyRateResolver.resolveDeclaredRate(roz).orElse(null) : null;
        // vatWPln gives null when there is no declared rate or the VAT is zero. For a domestic
        // invoice all three fields are therefore set to null. Example: VAT 230.00 at rate 4.30
        // gives 989.00.
        roz.setVat23W(vatWPln(roz.getVat23(), kurs));
        roz.setVat8W(vatWPln(roz.getVat8(), kurs));
        roz.setVat5W(vatWPln(roz.getVat5(), kurs));

        // Existing totals are reduced by the deducted amounts. Example: sumaNetto 1000.00 with
        // odjetoNetto 400.00 becomes 600.00.
        roz.setSumaNetto(zeroGdyBrak(roz.getSumaNetto()).subtract(plan.odjetoNetto()));
        roz.setSumaVat(zeroGdyBrak(roz.getSumaVat()).subtract(plan.odjetoVat()));
        roz.setKwotaOgol(plan.doZaplaty());
        // For a paid invoice doZaplaty is left as it was. Example: 500.00 due plus 20.00 charges
        // minus 5.00 deductions gives 515.00.
        if (!roz.isZaplacono()) {
            // Dla niezapłaconej faktury przeliczamy doZaplaty z obciążeniami i odliczeniami.
            roz.setDoZaplaty(InvoicePriceHelper.roundToGrosz(plan.doZaplaty()
                    .add(zeroGdyBrak(roz.getSumaObciazen()))
                    .subtract(zeroGdyBrak(roz.getSumaOdliczen()))));
        }
        return new Wynik(true, plan.ostrzezenia());
    }

    /**
     * Liczy rozliczenie zaliczek dla podanych kwot, bez zmiany faktury.
     */
    public static Plan policz(Calosc calosc, List<Map<String, AdvanceSettlementCalculator.KwotyStawki>> zaliczki,
                              List<FakturaZaliczkaCzesciowa> wiersze, String kodWaluty) {
        // With no advances the plan is infeasible, has no warning, and keeps the original gross as
        // the amount due.
        if (zaliczki == null || zaliczki.isEmpty()) {
            return niewykonalny(calosc, List.of());
        }
        if (calosc.stawki().isEmpty()) {
            return niewykonalny(calosc, List.of(calosc.inneStawki().isEmpty()
                    ? "Faktura nie ma kwot w podziale na stawki VAT, więc nie da się rozliczyć zaliczek w ewidencji. Uzupełnij pozycje faktury."
                    : "Faktura ma kwoty wyłącznie w stawkach, których program nie rozlicza z zaliczkami ("
                    + String.join(", ", calosc.inneStawki()) + "), więc zaliczek nie da się odjąć."));
        }
        // A null advance still goes to the calculator so that its warnings reach the user, but the
        // plan is not carried out.
        if (zaliczki.stream().anyMatch(z -> z == null)) {
            // Brakująca zaliczka: ostrzeżenia bierzemy z kalkulatora, ale planu nie wykonujemy.
            return niewykonalny(calosc, AdvanceSettlementCalculator.rozlicz(calosc.stawki(), zaliczki).ostrzezenia());
        }
        AdvanceSettlementCalculator.Rozliczenie rozliczenie = AdvanceSettlementCalculator.rozlicz(calosc.stawki(), zaliczki);

        BigDecimal odjetoNetto = BigDecimal.ZERO;
        BigDecimal odjetoVat = BigDecimal.ZERO;
        // Deducted amounts are the amount before minus the amount remaining for each rate in the
        // result; a rate missing from the input counts as zero. Example: a 23% rate with
        // 1000.00/230.00 before and 600.00/138.00 left adds 400.00 net and 92.00 VAT.
        for (Map.Entry<String, AdvanceSettlementCalculator.KwotyStawki> stawka : rozliczenie.pozostalo().entrySet()) {
            AdvanceSettlementCalculator.KwotyStawki przed = calosc.stawki().getOrDefault(stawka.getKey(), AdvanceSettlementCalculator.KwotyStawki.zero());
            odjetoNetto = odjetoNetto.add(przed.netto()).subtract(stawka.getValue().netto());
            odjetoVat = odjetoVat.add(przed.vat()).subtract(stawka.getValue().vat());
        }

        BigDecimal odjeto = odjetoNetto.add(odjetoVat);
        List<String> ostrzezenia = new ArrayList<>(rozliczenie.ostrzezenia());

        BigDecimal wpisane = sumaWierszy(wiersze);
        // A difference above one grosz only adds a warning, and the plan stays feasible. Example:
        // rows 491.98 against 492.00 deducted warns, while 491.99 does not.
        if (wpisane != null && wpisane.subtract(odjeto).abs().compareTo(TOLERANCJA) > 0) {
            // The currency code is added with a leading space, or left out when it is null.
            String waluta = kodWaluty == null ? "" : " " + kodWaluty;
            ostrzezenia.add("Kwoty zaliczek wpisane w wierszach (" + InvoicePriceHelper.formatMoneyPl(wpisane)
                    + waluta + ") różnią się od kwot faktur zaliczkowych ("
                    + InvoicePriceHelper.formatMoneyPl(odjeto) + waluta + "). Faktura zostanie pomniejszona "
                    + "o kwoty z faktur zaliczkowych — popraw kwoty w wierszach, jeśli są błędne.");
        }

        // The amount due is gross minus net and VAT deducted, rounded to grosz, and the warnings
        // become an immutable copy.
        return new Plan(true, rozliczenie.pozostalo(), odjetoNetto, odjetoVat,
                InvoicePriceHelper.roundToGrosz(calosc.brutto().subtract(odjeto)), List.copyOf(ostrzezenia));
    }

    private static Plan niewykonalny(Calosc calosc, List<String> ostrzezenia) {
        // An empty map, zero deductions and the unchanged gross mean that nothing would be
        // subtracted.
        return new Plan(false, Map.of(), BigDecimal.ZERO, BigDecimal.ZERO, calosc.brutto(), List.copyOf(ostrzezenia));
    }

    private static void czytaj(Map<String, AdvanceSettlementCalculator.KwotyStawki> mapa, String stawka, BigDecimal netto, BigDecimal vat) {
        BigDecimal n = netto == null ? BigDecimal.ZERO : netto;
        BigDecimal v = vat == null ? BigDecimal.ZERO : vat;
        // signum is used rather than a positive check, so negative amounts are kept as well.
        if (n.signum() != 0 || v.signum() != 0) {
            mapa.put(stawka, new AdvanceSettlementCalculator.KwotyStawki(n, v));
        }
    }

    private static void zapisz(Map<String, AdvanceSettlementCalculator.KwotyStawki> pozostalo, String stawka,
                               Consumer<BigDecimal> netto, Consumer<BigDecimal> vat) {
        AdvanceSettlementCalculator.KwotyStawki kwoty = pozostalo.get(stawka);
        if (kwoty == null) {
            // Stawki nieobecnej w rozliczeniu nie zmieniamy.
            return;
        }
        netto.accept(kwoty.netto());
        vat.accept(kwoty.vat());
    }

    private static BigDecimal vatWPln(BigDecimal vat, BigDecimal kurs) {
        // Null is returned rather than zero, so the PLN VAT field ends up empty.
        if (vat == null || kurs == null || vat.signum() == 0) {
            return null;
        }
        return InvoicePriceHelper.roundToGrosz(vat.multiply(kurs));
    }

    /** Suma kwot wpisanych w wierszach zaliczek albo {@code null}, gdy wierszy nie ma. */
    private static BigDecimal sumaWierszy(List<FakturaZaliczkaCzesciowa> wiersze) {
        // Null, unlike a sum of zero, tells policz that there are no rows, and the comparison is
        // then skipped.
        if (wiersze == null || wiersze.isEmpty()) {
            return null;
        }
        BigDecimal suma = BigDecimal.ZERO;
        for (FakturaZaliczkaCzesciowa wiersz : wiersze) {
            // A row with no P15Z amount adds nothing to the sum.
            suma = suma.add(zeroGdyBrak(wiersz.getP15Z()));
        }
        return suma;
    }

    private static BigDecimal zeroGdyBrak(BigDecimal wartosc) {
        return wartosc == null ? BigDecimal.ZERO : wartosc;
    }
}
