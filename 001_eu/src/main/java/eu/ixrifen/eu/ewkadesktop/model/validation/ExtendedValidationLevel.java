/*
 * Two grading levels for extended validation findings: warning and suggestion.
 */
package eu.ixrifen.eu.ewkadesktop.model.validation;

public enum ExtendedValidationLevel {
    WARNING,
    SUGGESTION
}
