package eu.ixrifen.eu.ewkadesktop.enums;

/**
 * Formaty eksportu faktur; każdy ma swoją strategię eksportu.
 */
public enum ExportFormat {
    /**
     * Declaration order is the order in the export format combo. The first format that has a
     * strategy becomes the default.
     */
    PDF_ZIP("PDF (archiwum ZIP)"),
    XML_FA3_ZIP("XML FA(3) (archiwum ZIP)"),
    JPK_FA4("JPK_FA(4)"),
    JPK_V7M3("JPK_V7M(3)"),
    JPK_V7K3("JPK_V7K(3)"),
    OPTIMA_XML("Comarch Optima XML"),
    ACCOUNTING_CSV_ZIP("Księgowy CSV (archiwum ZIP)"),
    ACCOUNTING_XLSX("Księgowy XLSX");

    /**
     * toString returns this label, so use name() wherever a stable identifier is needed.
     */
    private final String label;

    ExportFormat(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
