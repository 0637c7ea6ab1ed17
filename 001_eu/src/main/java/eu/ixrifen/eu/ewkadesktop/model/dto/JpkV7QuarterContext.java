/*
 * Describes one quarter: its first and last month, plus the invoices passed in as
 * priorMonthInvoices.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.YearMonth;
import java.util.List;
import java.util.Objects;

public record JpkV7QuarterContext(
        YearMonth quarterStart,
        YearMonth quarterEnd,
        List<FakturaDb> priorMonthInvoices) {

    /**
     * Rejects null arguments. It also rejects a last month other than 3, 6, 9 or 12, and a start
     * that is not exactly two months earlier. For example, a quarterEnd in month 6 needs a
     * quarterStart in month 4 of the same year.
     */
    public JpkV7QuarterContext {
        Objects.requireNonNull(quarterStart, "quarterStart nie może być null");
        Objects.requireNonNull(quarterEnd, "quarterEnd nie może być null");
        Objects.requireNonNull(priorMonthInvoices,
                "priorMonthInvoices nie może być null (użyj List.of())");
        int endMonth = quarterEnd.getMonthValue();
        if (endMonth != 3 && endMonth != 6 && endMonth != 9 && endMonth != 12) {
            throw new IllegalArgumentException(
                    "quarterEnd musi być końcem kwartału (3, 6, 9 lub 12), było: " + endMonth);
        }
        if (!quarterStart.equals(quarterEnd.minusMonths(2))) {
            throw new IllegalArgumentException(
                    "quarterStart musi być 2 miesiące przed quarterEnd. "
                            + "quarterStart=" + quarterStart + ", quarterEnd=" + quarterEnd);
        }
    }

    /**
     * Derives the start from the end, so the two-month rule always holds. An end month such as 5
     * still throws. A null end throws NullPointerException from minusMonths before the
     * constructor's own check runs.
     */
    public static JpkV7QuarterContext forQuarterEnding(
            YearMonth quarterEnd,
            List<FakturaDb> priorMonthInvoices) {
        return new JpkV7QuarterContext(quarterEnd.minusMonths(2), quarterEnd, priorMonthInvoices);
    }
}
