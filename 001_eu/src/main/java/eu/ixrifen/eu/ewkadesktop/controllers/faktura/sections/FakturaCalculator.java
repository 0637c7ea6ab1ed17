/*
 * Recomputes an invoice's money fields from its lines. Each line's unit prices, VAT, net and gross
 * are derived first, in the invoice's VAT mode. Then the header per-rate sums come from one of two
 * sources. For settlement corrections they come from HeaderRateBuckets. Otherwise they come from
 * the correction delta, or from the summed lines when no delta applies. Foreign-currency VAT in
 * PLN, charges, deductions, the total and the amount due follow, and that order matters because
 * later steps read the sums written earlier.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionDeltaCalculator;
import eu.ixrifen.eu.ewkadesktop.helpers.CurrencyRateResolver;
import eu.ixrifen.eu.ewkadesktop.helpers.HeaderRateBuckets;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaObciazenie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaOdliczenie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.math.BigDecimal;

public class FakturaCalculator {

    /**
     * One stateful-free helper instance per calculator, reused on every recalculation.
     */
    private final CorrectionDeltaCalculator correctionDeltaCalculator = new CorrectionDeltaCalculator();

    public void recalculateTotals(FakturaDb model) {
        VatCalculationMode mode = resolveMode(model);

        // Order per line matters: unit prices are synced first so that VAT, net and gross read the
        // filled-in prices.
        for (FakturaPozycja p : model.getPozycje()) {
            syncUnitPrices(p, mode);
            p.setKwotaVat(calculateVat(p, mode));
            p.setWartoscNetto(calculateNetto(p, mode));
            p.setWartoscBrutto(calculateBrutto(p, mode));
            // In gross mode a line that does not emit its net value is marked to emit gross. The
            // flag is only set here, never cleared.
            if (mode == VatCalculationMode.FROM_GROSS && !p.isEmitWartoscNetto()) {
                p.setEmitWartoscBrutto(true);
            }
        }

        // Picker rozliczeń: nagłówek przyjmuje sumy od operatora — nie liczą z pozycji.
        boolean naglowekOdOperatora = InvoiceTypeHelper.isSettlementCorrection(model.getRodzajFaktury());
        BigDecimal netto;
        BigDecimal vat;
        if (naglowekOdOperatora) {
            // Source buckets are cleared in both branches; the non-settlement branch does it
            // inside applyHeaderBuckets.
            model.setKubelkiZrodla(null);
            netto = HeaderRateBuckets.sumaNetto(model);
            vat = HeaderRateBuckets.sumaVat(model);
        } else {
            CorrectionDeltaCalculator.CorrectionTotals header = correctionDeltaCalculator.compute(model)
                    .orElseGet(() -> correctionDeltaCalculator.sumPositions(model.getPozycje()));
            applyHeaderBuckets(model, header);
            netto = header.totalNetto();
            vat = header.totalVat();
        }

        // Must run after the bucket sums are written, since it reads vat23, vat8, vat5 and vatTaxi
        // back from the model.
        applyVatInPln(model);
        model.setSumaNetto(netto);
        model.setSumaVat(vat);

        // Gross is the rounded sum of the header net and VAT, not a sum of line grosses, so it
        // matches the header rather than the lines.
        BigDecimal brutto = InvoicePriceHelper.roundToGrosz(netto.add(vat));

        BigDecimal sumaObciazen = calculateSumaObciazen(model);
        BigDecimal sumaOdliczen = calculateSumaOdliczen(model);

        model.setSumaObciazen(sumaObciazen);
        model.setSumaOdliczen(sumaOdliczen);
        model.setKwotaOgol(brutto);

        // A paid invoice keeps its stored amount due. Otherwise it is gross plus charges minus
        // deductions, e.g. 123.00 + 10.00 − 5.00 = 128.00.
        if (!model.isZaplacono()) {
            model.setDoZaplaty(InvoicePriceHelper.roundToGrosz(brutto.add(sumaObciazen).subtract(sumaOdliczen)));
        }
    }

    /**
     * Zapisuje sumy per stawka (z delty korekty lub z pozycji) i czyści źródła kubełków.
     */
    private void applyHeaderBuckets(FakturaDb model, CorrectionDeltaCalculator.CorrectionTotals header) {
        // The header is fully overwritten from the totals record. Zero-rate, exempt and
        // not-taxable buckets have net only.
        model.setKubelkiZrodla(null);
        model.setNetto23(header.n23());
        model.setVat23(header.v23());
        model.setNetto8(header.n8());
        model.setVat8(header.v8());
        model.setNetto5(header.n5());
        model.setVat5(header.v5());
        model.setNettoTaxi(header.nTaxi());
        model.setVatTaxi(header.vTaxi());
        model.setNettoEksport(header.nExp());
        model.setNetto0Kraj(header.n0Kraj());
        model.setNettoWdt(header.nWdt());
        model.setNettoZw(header.nZw());
        model.setNettoNp(header.nNp());
        model.setNettoNp2(header.nNp2());
        model.setNettoOo(header.nOo());
    }

    /**
     * Przelicza VAT w PLN dla faktury walutowej kursem deklarowanym.
     * Puste wartości, gdy faktura krajowa, brak kursu lub VAT zerowy.
     */
    private void applyVatInPln(FakturaDb model) {
        // Declared rate resolution fails quietly, giving a null rate, which then blanks all four
        // PLN VAT fields.
        BigDecimal rate = CurrencyRateResolver.isForeign(model)
                ? CurrencyRateResolver.resolveDeclaredRate(model).orElse(null)
                : null;
        model.setVat23W(vatInPln(model.getVat23(), rate));
        model.setVat8W(vatInPln(model.getVat8(), rate));
        model.setVat5W(vatInPln(model.getVat5(), rate));
        model.setVatTaxiW(vatInPln(model.getVatTaxi(), rate));
    }

    private BigDecimal vatInPln(BigDecimal vat, BigDecimal rate) {
        // VAT of zero stores null rather than 0.00, so zero buckets stay empty.
        if (vat == null || rate == null || vat.signum() == 0) return null;
        return InvoicePriceHelper.roundToGrosz(vat.multiply(rate));
    }

    /**
     * Convenience overload that always computes in net mode, ignoring the invoice setting.
     */
    public BigDecimal calculateNetto(FakturaPozycja p) {
        return calculateNetto(p, VatCalculationMode.FROM_NET);
    }

    /**
     * Liczy netto pozycji w zależności od trybu. Dla FROM_GROSS najpierw wyznacza brutto
     * pozycji, a dopiero potem wyciąga netto ze stawki VAT.
     */
    public BigDecimal calculateNetto(FakturaPozycja p, VatCalculationMode mode) {
        // A null line yields 0.00 with scale 2. A null quantity, price or discount counts as zero.
        if (p == null) return BigDecimal.ZERO.setScale(2);
        BigDecimal quantity = amount(p.getIlosc());
        BigDecimal discount = amount(p.getKwotaOpustu());

        if (resolveMode(mode) == VatCalculationMode.FROM_GROSS) {
            // The discount is subtracted once from the line amount, not per unit: quantity 2,
            // gross price 12.30, discount 0.60 gives 24.00, which netFromGross then splits using
            // the line's VAT rate.
            BigDecimal gross = InvoicePriceHelper.multiply(quantity, amount(p.getCenaBrutto())).subtract(discount);
            return InvoicePriceHelper.netFromGross(gross, p.getStawkaVat());
        }
        BigDecimal net = InvoicePriceHelper.multiply(quantity, amount(p.getCenaNetto())).subtract(discount);
        return InvoicePriceHelper.roundToGrosz(net);
    }

    /**
     * Convenience overload that always computes in net mode, ignoring the invoice setting.
     */
    public BigDecimal calculateBrutto(FakturaPozycja p) {
        return calculateBrutto(p, VatCalculationMode.FROM_NET);
    }

    public BigDecimal calculateBrutto(FakturaPozycja p, VatCalculationMode mode) {
        if (p == null) return BigDecimal.ZERO.setScale(2);
        BigDecimal quantity = amount(p.getIlosc());
        BigDecimal discount = amount(p.getKwotaOpustu());

        if (resolveMode(mode) == VatCalculationMode.FROM_GROSS) {
            // In gross mode gross is quantity × gross price − discount, only rounded, so VAT and
            // net are derived from it.
            BigDecimal gross = InvoicePriceHelper.multiply(quantity, amount(p.getCenaBrutto())).subtract(discount);
            return InvoicePriceHelper.roundToGrosz(gross);
        }

        BigDecimal net = InvoicePriceHelper.multiply(quantity, amount(p.getCenaNetto())).subtract(discount);
        return InvoicePriceHelper.grossFromNet(net, p.getStawkaVat());
    }

    public BigDecimal calculateVat(FakturaPozycja p, VatCalculationMode mode) {
        if (resolveMode(mode) == VatCalculationMode.FROM_GROSS) {
            return InvoicePriceHelper.vatFromGross(calculateBrutto(p, mode), p.getStawkaVat());
        }
        return InvoicePriceHelper.vatFromNet(calculateNetto(p, mode), p.getStawkaVat());
    }

    /**
     * The price named by the mode leads. In gross mode an entered gross price overwrites the net
     * price, and a net-only line gets just a computed gross (cenaBruttoPoliczona). Net mode
     * mirrors this. A line with neither price is left unchanged.
     */
    public void syncUnitPrices(FakturaPozycja p, VatCalculationMode mode) {
        VatCalculationMode resolvedMode = resolveMode(mode);
        if (resolvedMode == VatCalculationMode.FROM_GROSS) {
            if (p.getCenaBrutto() == null && p.getCenaNetto() != null) {
                p.setCenaBruttoPoliczona(InvoicePriceHelper.grossUnitPriceFromNet(p.getCenaNetto(), p.getStawkaVat()));
                return;
            }
            if (p.getCenaBrutto() != null) {
                p.setCenaNetto(InvoicePriceHelper.netUnitPriceFromGross(p.getCenaBrutto(), p.getStawkaVat()));
            }
            return;
        }

        if (p.getCenaNetto() == null && p.getCenaBrutto() != null) {
            p.setCenaNetto(InvoicePriceHelper.netUnitPriceFromGross(p.getCenaBrutto(), p.getStawkaVat()));
            return;
        }
        if (p.getCenaNetto() != null) {
            p.setCenaBruttoPoliczona(InvoicePriceHelper.grossUnitPriceFromNet(p.getCenaNetto(), p.getStawkaVat()));
        }
    }

    /**
     * Null or empty list gives 0.00. Null amounts count as zero, and rounding happens once, after
     * summing.
     */
    private BigDecimal calculateSumaObciazen(FakturaDb model) {
        if (model.getObciazenia() == null || model.getObciazenia().isEmpty()) {
            return BigDecimal.ZERO.setScale(2);
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (FakturaObciazenie obciazenie : model.getObciazenia()) {
            sum = sum.add(amount(obciazenie.getKwota()));
        }
        return InvoicePriceHelper.roundToGrosz(sum);
    }

    /**
     * Same rules as the charges sum: empty gives 0.00, null amounts count as zero, and it is
     * rounded once.
     */
    private BigDecimal calculateSumaOdliczen(FakturaDb model) {
        if (model.getOdliczenia() == null || model.getOdliczenia().isEmpty()) {
            return BigDecimal.ZERO.setScale(2);
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (FakturaOdliczenie odliczenie : model.getOdliczenia()) {
            sum = sum.add(amount(odliczenie.getKwota()));
        }
        return InvoicePriceHelper.roundToGrosz(sum);
    }

    private VatCalculationMode resolveMode(FakturaDb model) {
        // A null invoice or an unset mode both fall back to net mode.
        return model == null ? VatCalculationMode.FROM_NET : resolveMode(model.getVatCalculationMode());
    }

    private VatCalculationMode resolveMode(VatCalculationMode mode) {
        return mode == null ? VatCalculationMode.FROM_NET : mode;
    }

    private BigDecimal amount(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
