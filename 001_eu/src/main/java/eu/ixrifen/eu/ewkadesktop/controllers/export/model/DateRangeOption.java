/*
 * Lists the preset date ranges offered in the export window; each constant carries a display label
 * that toString returns, so controls listing the constants show that label.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.export.model;

/**
 * Predefiniowane zakresy dat w oknie eksportu.
 */
public enum DateRangeOption {
    PREVIOUS_MONTH("Poprzedni miesiąc"),
    PREVIOUS_QUARTER("Poprzedni kwartał"),
    PREVIOUS_6_MONTHS("Poprzednie 6 miesięcy"),
    PREVIOUS_YEAR("Poprzedni rok"),
    CUSTOM("Dostosuj zakres dat");

    private final String label;

    DateRangeOption(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
