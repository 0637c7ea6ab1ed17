/*
 * Fixed set of scopes, HEADER through GLOBAL, for validation findings.
 */
package eu.ixrifen.eu.ewkadesktop.model.validation;

public enum ExtendedValidationScope {
    HEADER,
    PODMIOT1,
    PODMIOT2,
    FA,
    FAWIERSZ,
    PLATNOSC,
    ROZLICZENIE,
    GLOBAL
}
