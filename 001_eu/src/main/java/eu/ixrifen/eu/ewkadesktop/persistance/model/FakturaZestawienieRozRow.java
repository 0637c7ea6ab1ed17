/*
 * Immutable invoice row whose int flag is also exposed as a boolean.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;

public record FakturaZestawienieRozRow(long id, String numerFaktury, String waluta, BigDecimal kwotaOgol, int naglowekProgramu) {

	/**
	 * True only for exactly 1, so 0, 2 or -1 all give false.
	 */
	public boolean zNaglowkiemProgramu() {
		return this.naglowekProgramu == 1;
	}
}
