package eu.ixrifen.eu.ewkadesktop.enums;

/**
 * Data, według której faktura trafia do okresu eksportu.
 */
public enum ExportPeriodBasis {
    /** Data wystawienia (P_1). */
    ISSUE_DATE,
    /** Data sprzedaży (P_6), a gdy jej brak — data wystawienia. */
    SALE_DATE,
    /** Data wystawienia albo data sprzedaży — wystarczy, że jedna z nich mieści się w okresie. */
    ISSUE_OR_SALE_DATE,
    /** Okres rozliczenia VAT (ewidencja JPK_V7). */
    TAX_PERIOD
}
