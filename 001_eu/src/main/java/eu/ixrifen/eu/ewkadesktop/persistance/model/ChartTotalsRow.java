/*
 * Immutable net totals of sales and purchases, built through a constructor that takes them in that
 * order.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ChartTotalsRow {
	private final BigDecimal salesNetto;
	private final BigDecimal purchasesNetto;
}
