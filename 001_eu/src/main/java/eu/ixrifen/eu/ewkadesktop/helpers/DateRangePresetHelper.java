/*
 * Builds inclusive date ranges for filter presets, each a two-element array holding the first and
 * last day of a month, quarter or year worked out from the given day.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.IsoFields;

public final class DateRangePresetHelper {

    private DateRangePresetHelper() {
    }

    public static LocalDate[] currentMonth(LocalDate today) {
        YearMonth ym = YearMonth.from(today);
        return new LocalDate[]{ym.atDay(1), ym.atEndOfMonth()};
    }

    public static LocalDate[] previousMonth(LocalDate today) {
        // minusMonths crosses the year boundary, so a day in January yields December of the
        // previous year.
        YearMonth ym = YearMonth.from(today).minusMonths(1);
        return new LocalDate[]{ym.atDay(1), ym.atEndOfMonth()};
    }

    public static LocalDate[] currentQuarter(LocalDate today) {
        int quarter = today.get(IsoFields.QUARTER_OF_YEAR);
        // Example: August is quarter 3, so firstMonth = (3 - 1) * 3 + 1 = 7, and the range runs
        // from July 1 to the end of September.
        int firstMonth = (quarter - 1) * 3 + 1;
        LocalDate from = LocalDate.of(today.getYear(), firstMonth, 1);
        LocalDate to = YearMonth.of(today.getYear(), firstMonth + 2).atEndOfMonth();
        return new LocalDate[]{from, to};
    }

    public static LocalDate[] currentYear(LocalDate today) {
        return new LocalDate[]{
                LocalDate.of(today.getYear(), 1, 1),
                LocalDate.of(today.getYear(), 12, 31)
        };
    }
}
