/*
 * Holds chart data: the sales and purchase net totals plus a list of per-month points.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class FakturaChartData {
    private final BigDecimal salesNetto;
    private final BigDecimal purchasesNetto;
    private final List<MonthlyPoint> monthly;

    /**
     * Returns zero totals and an immutable empty list.
     */
    public static FakturaChartData empty() {
        return new FakturaChartData(BigDecimal.ZERO, BigDecimal.ZERO, List.of());
    }

    /**
     * One point per month: a month label with its revenue and costs. Lombok supplies the getters
     * and the constructor.
     */
    @Getter
    @AllArgsConstructor
    public static class MonthlyPoint {

        private final String month;

        private final BigDecimal revenue;

        private final BigDecimal costs;
    }
}
