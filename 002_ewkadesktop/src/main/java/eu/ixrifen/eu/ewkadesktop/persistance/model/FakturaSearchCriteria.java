/*
 * Collects optional filters, paging and sorting for the local invoice search, with unset filters
 * left null. The resolved methods turn missing or invalid paging and sort values into defaults.
 * getOffset and getLimit expose the resolved page as a row offset and a row count.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;

import java.time.LocalDate;
import java.util.Locale;

import lombok.Getter;
import lombok.Setter;

// Kryteria wyszukiwania faktur lokalnych.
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
    private String typ;          // Sprzedaż / Zakup / NULL
    private String waluta;
    /** NIP kontrahenta po normalizacji, bez prefiksu PL; pusty zapisuje się jako null. */
    private String kontrahentNip;
    private KontrahentWarunek kontrahentWarunek;
    private boolean kolejnoscStabilna;

    private Integer pageNumber = 1;
    private Integer pageSize = 25;

    private String sortBy = "data_wystawienia";
    private String sortDirection = "DESC";

    /**
     * Upper-cases the normalized value and strips one leading PL, so a normalized PL1234567890 is
     * stored as 1234567890.
     */
    public void setKontrahentNip(String nip) {
        String cyfry = TaxIdValidator.normalize(nip).toUpperCase(Locale.ROOT);
        if (cyfry.startsWith("PL")) {
            cyfry = cyfry.substring(2);
        }
        this.kontrahentNip = cyfry.isEmpty() ? null : cyfry;
    }

    /**
     * A null, zero or negative page number falls back to page 1.
     */
    public int resolvedPageNumber() {
        return pageNumber != null && pageNumber >= 1 ? pageNumber : 1;
    }

    /**
     * A null or non-positive size falls back to 25 rows.
     */
    public int resolvedPageSize() {
        return pageSize != null && pageSize >= 1 ? pageSize : 25;
    }

    /**
     * Page 3 of size 25 skips (3 - 1) * 25 = 50 rows, and resolved values keep the result
     * non-negative.
     */
    public int offset() {
        return (resolvedPageNumber() - 1) * resolvedPageSize();
    }

    public int getOffset() {
        return offset();
    }

    public int getLimit() {
        return resolvedPageSize();
    }

    /**
     * A null or blank column falls back to data_wystawienia.
     */
    public String resolvedSortBy() {
        return sortBy != null && !sortBy.isBlank() ? sortBy : "data_wystawienia";
    }

    /**
     * Any value other than ASC in any letter case, null included, sorts descending.
     */
    public String resolvedSortDirection() {
        return "ASC".equalsIgnoreCase(sortDirection) ? "ASC" : "DESC";
    }
}
