/*
 * Static helpers shared by the extended validation rules. They build messages, normalize null text
 * and amounts, compare money at two decimals with HALF_UP rounding, and recompute expected row
 * values. expectedHeaderFromRows rebuilds header totals from the rows through one shared
 * CorrectionDeltaCalculator, treating corrections as deltas and other invoices as plain sums.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.validation;

import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionDeltaCalculator;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationCategory;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationLevel;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationMessage;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationScope;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Optional;

public final class ValidationSupport {

    /**
     * One calculator instance is reused by every call of expectedHeaderFromRows.
     */
    private static final CorrectionDeltaCalculator DELTA_CALCULATOR = new CorrectionDeltaCalculator();

    private ValidationSupport() {
    }

    public static ExtendedValidationMessage message(String ruleId,
                                                    String name,
                                                    ExtendedValidationLevel level,
                                                    ExtendedValidationCategory category,
                                                    ExtendedValidationScope scope,
                                                    String target,
                                                    String message,
                                                    String suggestion) {
        return ExtendedValidationMessage.builder()
                .ruleId(ruleId)
                .name(name)
                .level(level)
                .category(category)
                .scope(scope)
                .target(target)
                .message(message)
                .suggestion(suggestion)
                .build();
    }

    public static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Null becomes an empty string, so callers can compare without null checks.
     */
    public static String normalized(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Treats a missing amount as zero in every calculation below.
     */
    public static BigDecimal amount(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Rounds 10.005 to 10.01; null becomes 0.00.
     */
    public static BigDecimal money(BigDecimal value) {
        return amount(value).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Uses compareTo, so the scale is ignored: 10.5 and 10.50 are equal.
     */
    public static boolean differs(BigDecimal left, BigDecimal right) {
        return money(left).compareTo(money(right)) != 0;
    }

    public static boolean differsWithinTolerance(BigDecimal left, BigDecimal right, BigDecimal tolerance) {
        // Returns true only when the rounded gap exceeds the tolerance: 10.00 against 10.02 with
        // tolerance 0.01 gives 0.02 > 0.01, so true.
        return money(left).subtract(money(right)).abs().compareTo(tolerance) > 0;
    }

    public static boolean differsByAtMost(BigDecimal left, BigDecimal right, BigDecimal tolerance) {
        // The exact complement of differsWithinTolerance; a gap equal to the tolerance counts as
        // within it.
        return money(left).subtract(money(right)).abs().compareTo(tolerance) <= 0;
    }

    public static boolean isPositive(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) > 0;
    }

    public static String rowTarget(int index, String field) {
        // rowTarget(3, "P_11") gives "FAWIERSZ[3].P_11"; whether the index starts at 0 or 1 is up
        // to the caller.
        return "FAWIERSZ[" + index + "]." + field;
    }

    public static BigDecimal expectedNetValue(FakturaPozycja item) {
        // Price times quantity minus discount, with nulls as zero: 12.50 × 3 − 2.50 = 35.00. No
        // rounding is applied here.
        return amount(item.getCenaNetto())
                .multiply(amount(item.getIlosc()))
                .subtract(amount(item.getKwotaOpustu()));
    }

    public static BigDecimal expectedGrossValue(FakturaPozycja item) {
        // The same formula as the net value, but on the gross unit price.
        return amount(item.getCenaBrutto())
                .multiply(amount(item.getIlosc()))
                .subtract(amount(item.getKwotaOpustu()));
    }

    public static BigDecimal expectedVatFromNet(FakturaPozycja item) {
        // The rate is passed through unchanged, so its interpretation is left to
        // InvoicePriceHelper.
        return InvoicePriceHelper.vatFromNet(expectedNetValue(item), item.getStawkaVat());
    }

    public static BigDecimal expectedGrossFromNet(FakturaPozycja item) {
        return InvoicePriceHelper.grossFromNet(expectedNetValue(item), item.getStawkaVat());
    }

    public static BigDecimal expectedVatFromGross(FakturaPozycja item) {
        // Starts from the expected gross value and derives VAT through the helper, for invoices
        // calculated from gross.
        return InvoicePriceHelper.vatFromGross(expectedGrossValue(item), item.getStawkaVat());
    }

    public static BigDecimal expectedNetFromGross(FakturaPozycja item) {
        return InvoicePriceHelper.netFromGross(expectedGrossValue(item), item.getStawkaVat());
    }

    public static VatCalculationMode calculationMode(FakturaDb invoice) {
        // Falls back to FROM_NET when the invoice or its mode is null.
        return invoice == null || invoice.getVatCalculationMode() == null
                ? VatCalculationMode.FROM_NET
                : invoice.getVatCalculationMode();
    }

    public static boolean oneGroszDifference(BigDecimal left, BigDecimal right) {
        return InvoicePriceHelper.isOneGroszDifference(left, right);
    }

    public static boolean isCorrection(FakturaDb invoice) {
        // Requires a non-null invoice, unlike calculationMode.
        return InvoiceTypeHelper.isCorrection(invoice.getRodzajFaktury());
    }

    public static boolean isSimplified(FakturaDb invoice) {
        return InvoiceTypeHelper.isSimplified(invoice.getRodzajFaktury());
    }

    public static boolean isFuture(LocalDate date, LocalDate today) {
        // A null date is never in the future, and today itself is not after today.
        return date != null && date.isAfter(today);
    }

    public static String compactDigits(String value) {
        // Keeps only ASCII letters and digits: "PL 123-45" becomes "PL12345", and null becomes an
        // empty string.
        return value == null ? "" : value.replaceAll("[^0-9A-Za-z]", "");
    }

    public static Optional<CorrectionDeltaCalculator.CorrectionTotals> expectedHeaderFromRows(FakturaDb invoice) {
        if (invoice == null || invoice.getPozycje() == null || invoice.getPozycje().isEmpty()) {
            // Empty when there are no rows, so rules skip the header-to-row check instead of
            // comparing against zero.
            return Optional.empty();
        }
        // Faktury ROZ są pomijane w rekoncyliacji nagłówka z wierszami.
        if ("ROZ".equals(invoice.getRodzajFaktury())) {
            // Invoices whose kind is "ROZ" are excluded from reconciliation.
            return Optional.empty();
        }
        try {
            // compute already returns an Optional for corrections; sumPositions for other invoices
            // is always wrapped as present.
            return isCorrection(invoice)
                    ? DELTA_CALCULATOR.compute(invoice)
                    : Optional.of(DELTA_CALCULATOR.sumPositions(invoice.getPozycje()));
        } catch (IllegalArgumentException unknownVatRate) {
            // Any IllegalArgumentException from the calculator yields empty, so reconciliation is
            // skipped instead of failing the whole validation.
            return Optional.empty();
        }
    }
}
