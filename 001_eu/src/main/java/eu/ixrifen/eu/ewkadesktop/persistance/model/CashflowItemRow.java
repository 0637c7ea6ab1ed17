/*
 * Immutable row of one invoice's payment data: number, due date, currency, amount due in that
 * currency and in PLN, status, offline flag, and seller and buyer identifiers. Lombok generates
 * getters and a constructor that takes every field in declaration order, so reordering fields
 * changes the constructor signature.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class CashflowItemRow {
	private final long id;
	private final String numerFaktury;
	private final LocalDate terminPlatnosci;
	private final String kodWaluty;
	/**
	 * Boxed here and for trybOffline so the values can be null when the source column is empty.
	 */
	private final Integer localStatus;
	private final Boolean trybOffline;
	private final BigDecimal kwotaDoZaplaty;
	private final BigDecimal kwotaDoZaplatyPln;
	private final String sprzedawcaNip;
	private final String sprzedawcaNazwa;
	private final String nabywcaNip;
	private final String nabywcaNazwa;
	private final String nabywcaPrefiksUe;
	private final String nabywcaNrVatUe;
	private final String nabywcaKodKrajuTin;
	private final String nabywcaNrId;
}
