/*
 * Fixed set of categories for grouping extended validation messages.
 */
package eu.ixrifen.eu.ewkadesktop.model.validation;

public enum ExtendedValidationCategory {
    SEMANTIC,
    ARITHMETIC,
    BUSINESS,
    TAX,
    UX
}
