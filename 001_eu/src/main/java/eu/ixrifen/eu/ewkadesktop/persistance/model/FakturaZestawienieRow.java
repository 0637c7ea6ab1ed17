/*
 * Immutable record holding one summary row: a currency and kind, two long counts and many
 * BigDecimal totals, stored without any checks.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;

/**
 * The long counts can never be null, but every BigDecimal component is kept exactly as passed,
 * null included.
 */
public record FakturaZestawienieRow(
		String waluta,
		String kodWaluty,
		String rodzaj,
		long liczba,
		long szkice,
		BigDecimal sumaNetto,
		BigDecimal sumaVat,
		BigDecimal kwotaOgol,
		BigDecimal netto23,
		BigDecimal vat23,
		BigDecimal netto8,
		BigDecimal vat8,
		BigDecimal netto5,
		BigDecimal vat5,
		BigDecimal nettoTaxi,
		BigDecimal vatTaxi,
		BigDecimal nettoMarza,
		BigDecimal vatMarza,
		BigDecimal netto0Kraj,
		BigDecimal nettoWdt,
		BigDecimal nettoEksport,
		BigDecimal nettoZw,
		BigDecimal nettoNp,
		BigDecimal nettoNp2,
		BigDecimal nettoOo,
		BigDecimal sumaBruttoMarza
) {
}
