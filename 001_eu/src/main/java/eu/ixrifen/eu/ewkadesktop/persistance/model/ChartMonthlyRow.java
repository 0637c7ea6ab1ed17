/*
 * Immutable revenue and costs for one month label, with getters and a constructor taking month,
 * revenue and costs in that order.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ChartMonthlyRow {
	private final String month;
	private final BigDecimal revenue;
	private final BigDecimal costs;
}
