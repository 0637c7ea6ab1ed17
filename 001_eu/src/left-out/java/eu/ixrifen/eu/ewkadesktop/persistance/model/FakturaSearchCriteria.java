/*
 * Holds the filters, paging and sorting for an invoice search as a mutable Lombok bean, with the
 * query side expected to read the resolved values rather than the raw fields. The resolved methods
 * put in defaults when a value is null, blank or out of range, and offset and limit are built on
 * top of them. For example, pageNumber 3 and pageSize 25 give offset (3-1)*25 = 50 and limit 25.
 * pageNumber 0 or null is treated as 1, so the offset is 0.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;

import java.time.LocalDate;
import java.util.Locale;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FakturaSearchCriteria {

	public static final String TYP_SPRZEDAZ = "Sprzedaż";
	public static final String TYP_ZAKUP = "Zakup";

	private String kontekstNip;

	private String globalText;
	private String numerFaktury;
	private String numerKsef;
	private String sprzedawcaNazwa;
	private String nabywcaNazwa;

	private LocalDate dataWystawieniaOd;
	private LocalDate dataWystawieniaDo;
	private LocalDate dataSprzedazyOd;
	private LocalDate dataSprzedazyDo;

	private LocalStatus localStatus;
	private String typ; // Sprzedaż / Zakup
	private String waluta;

	private String kontrahentNip;
	private boolean kolejnoscStabilna;

	private Integer pageNumber = 1;
	private Integer pageSize = 25;

	private String sortBy = "data_wystawienia";
	private String sortDirection = "DESC";

	/**
	 * The setter normalizes through TaxIdValidator, upper-cases with Locale.ROOT and strips a
	 * leading PL prefix. If normalize yields "pl123", this stores "123". An empty result is stored
	 * as null, so the filter is absent.
	 */
	public void setKontrahentNip(String nip) {
		String digits = TaxIdValidator.normalize(nip).toUpperCase(Locale.ROOT);
		if (digits.startsWith("PL")) {
			digits = digits.substring(2);
		}
		this.kontrahentNip = digits.isEmpty() ? null : digits;
	}

	public int resolvedPageNumber() {
		// Anything below 1, including negative values, falls back to the first page.
		return pageNumber != null && pageNumber >= 1 ? pageNumber : 1;
	}

	public int resolvedPageSize() {
		// A pageSize of 0 or below becomes 25, so offset never multiplies by zero or a negative.
		return pageSize != null && pageSize >= 1 ? pageSize : 25;
	}

	public int offset() {
		return (resolvedPageNumber() - 1) * resolvedPageSize();
	}

	/**
	 * Bean-style alias so callers that read properties by getter name see the computed offset.
	 */
	public int getOffset() {
		return offset();
	}

	public int getLimit() {
		return resolvedPageSize();
	}

	public String resolvedSortBy() {
		return sortBy != null && !sortBy.isBlank() ? sortBy : "data_wystawienia";
	}

	public String resolvedSortDirection() {
		// Any value other than a case-insensitive ASC, including null or garbage, gives DESC.
		return "ASC".equalsIgnoreCase(sortDirection) ? "ASC" : "DESC";
	}
}
