package eu.ixrifen.eu.ewkadesktop.enums;

/**
 * Sposób liczenia VAT faktury: od cen netto albo od cen brutto. W bazie
 * ({@code faktury.vat_calculation_mode}) zapisywana jest nazwa stałej, np. {@code FROM_GROSS}.
 */
public enum VatCalculationMode {
    /** VAT liczony od wartości netto (domyślnie). */
    FROM_NET("Od netto"),
    /** VAT wyliczany z wartości brutto. */
    FROM_GROSS("Od brutto");

    private final String label;

    VatCalculationMode(String label) {
        this.label = label;
    }

    /** Nazwa trybu pokazywana użytkownikowi. */
    public String getLabel() {
        // For display only. The database stores name(), so renaming a constant breaks stored rows.
        return label;
    }
}
