/*
 * Bundles invoice totals: an overall count and sums, counts of unsent and overdue invoices,
 * separate sales and purchase totals, and countBezKursu. The 14-argument constructor sets
 * countBezKursu to zero, and empty() goes through that constructor. In an empty() instance every
 * count is 0 and every sum is BigDecimal.ZERO, never null.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates a getter for each field and a constructor that takes all 15 fields in
 * declaration order.
 */
@Getter
@AllArgsConstructor
public class FakturaAggregates {
    private final long count;
    private final BigDecimal sumaNetto;
    private final BigDecimal sumaVat;
    private final BigDecimal kwotaOgol;

    private final long countUnsent;

    private final long countOverdue;

    private final long salesCount;
    private final BigDecimal salesNetto;
    private final BigDecimal salesVat;
    private final BigDecimal salesBrutto;

    private final long purchasesCount;
    private final BigDecimal purchasesNetto;
    private final BigDecimal purchasesVat;
    private final BigDecimal purchasesBrutto;

    /**
     * Only the generated all-argument constructor sets this. The shorter constructor leaves it at
     * 0.
     */
    private final long countBezKursu;

    /**
     * Delegates to the generated all-argument constructor, so callers that have no countBezKursu
     * value can still build an instance.
     */
    public FakturaAggregates(long count, BigDecimal sumaNetto, BigDecimal sumaVat, BigDecimal kwotaOgol,
                             long countUnsent, long countOverdue,
                             long salesCount, BigDecimal salesNetto, BigDecimal salesVat, BigDecimal salesBrutto,
                             long purchasesCount, BigDecimal purchasesNetto, BigDecimal purchasesVat, BigDecimal purchasesBrutto) {
        this(count, sumaNetto, sumaVat, kwotaOgol, countUnsent, countOverdue,
                salesCount, salesNetto, salesVat, salesBrutto,
                purchasesCount, purchasesNetto, purchasesVat, purchasesBrutto, 0L);
    }

    /**
     * Zero sums are BigDecimal.ZERO rather than null, so the getters can be added up or displayed
     * without null checks.
     */
    public static FakturaAggregates empty() {
        return new FakturaAggregates(
                0,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                0,
                0,
                0,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                0,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO);
    }

}
