/*
 * Summarises an exchange-rate check: how many invoices were checked, how many could not be
 * verified, and the discrepancies found.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.util.List;

public record ExchangeRateVerificationReport(
        int checkedCount,
        int unverifiedCount,
        List<ExchangeRateDiscrepancy> discrepancies) {

    /**
     * empty() returns this one shared instance each time, and its list is immutable.
     */
    private static final ExchangeRateVerificationReport EMPTY =
            new ExchangeRateVerificationReport(0, 0, List.of());

    public static ExchangeRateVerificationReport empty() {
        return EMPTY;
    }

    /**
     * A null list and an empty list both give false, so callers need no null check.
     */
    public boolean hasDiscrepancies() {
        return discrepancies != null && !discrepancies.isEmpty();
    }
}
