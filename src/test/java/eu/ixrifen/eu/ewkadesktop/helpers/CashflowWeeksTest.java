/*
 * Checks how cash-flow items between two dates are split into weeks closing on Sunday, with
 * inflows and charges summed separately within each week.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowDirection;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowItem;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowWeek;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class CashflowWeeksTest {

    /**
     * Only the due date, direction and amount vary; the same amount goes into both decimal
     * arguments.
     */
    private static CashflowItem item(LocalDate due, CashflowDirection dir, String pln) {
        return new CashflowItem(1, "FV/1", due, dir, "k", "K", "PLN", new BigDecimal(pln), new BigDecimal(pln));
    }

    @Test
    void splitsIntoWeeksEndingOnSundayAndSumsEachWeek() {
        // The range runs from Wednesday 2 to Tuesday 8 December 2026, so the first week is cut to
        // 2–6 December, ending Sunday, and the second starts Monday 7 December.
        LocalDate wednesday = LocalDate.of(2026, 12, 2);
        LocalDate nextTuesday = LocalDate.of(2026, 12, 8);
        // The item due on 9 December lies past the range, so its 999.00 appears in neither week's
        // sums.
        List<CashflowItem> items = List.of(
                item(LocalDate.of(2026, 12, 6), CashflowDirection.WPLYW, "100.00"),
                item(LocalDate.of(2026, 12, 7), CashflowDirection.WPLYW, "50.00"),
                item(LocalDate.of(2026, 12, 7), CashflowDirection.OBCIAZENIE, "20.00"),
                item(LocalDate.of(2026, 12, 9), CashflowDirection.WPLYW, "999.00"));

        List<CashflowWeek> weeks = CashflowWeeks.podziel(wednesday, nextTuesday, items);

        assertEquals(2, weeks.size());
        assertEquals(LocalDate.of(2026, 12, 6), weeks.get(0).doDnia());
        assertEquals(new BigDecimal("100.00"), weeks.get(0).wplywy());
        assertEquals(LocalDate.of(2026, 12, 7), weeks.get(1).od());
        assertEquals(new BigDecimal("50.00"), weeks.get(1).wplywy());
        assertEquals(new BigDecimal("20.00"), weeks.get(1).obciazenia());
        // With start and end swapped, the range is empty and no weeks are produced.
        assertEquals(List.of(), CashflowWeeks.podziel(nextTuesday, wednesday, items));
    }
}
