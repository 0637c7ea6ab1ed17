package eu.ixrifen.eu.ewkadesktop.enums;

/**
 * Cel złożenia pliku JPK_V7 (element {@code Naglowek/CelZlozenia}): 1 — złożenie pliku,
 * 2 — korekta pliku.
 */
public enum CelZlozeniaJpk {
    PIERWOTNE((byte) 1, "Złożenie pliku"),
    KOREKTA((byte) 2, "Korekta pliku");

    private final byte kodXml;
    private final String etykieta;

    CelZlozeniaJpk(byte kodXml, String etykieta) {
        this.kodXml = kodXml;
        this.etykieta = etykieta;
    }

    /** Wartość elementu {@code CelZlozenia} w XML. */
    public byte kodXml() {
        return kodXml;
    }

    /**
     * The combo shows this label. The XML gets kodXml(), never the label.
     */
    @Override
    public String toString() {
        return etykieta;
    }
}
