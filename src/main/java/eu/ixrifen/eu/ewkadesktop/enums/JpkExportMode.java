package eu.ixrifen.eu.ewkadesktop.enums;

/**
 * Zakres pliku JPK_V7: sama ewidencja albo ewidencja z deklaracją.
 */
public enum JpkExportMode {
    /**
     * Offered in the export form only for formats that use a month or quarter period.
     */
    FULL("Ewidencja i deklaracja"),
    REGISTER_ONLY("Tylko ewidencja");

    /**
     * toString returns this Polish label, so use name() wherever a stable identifier is needed.
     */
    private final String label;

    JpkExportMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
