/*
 * Immutable value carrying the chosen date range, the invoice directions to import and whether
 * exchange rates are verified.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.ksef;

import java.time.LocalDate;

public record KsefImportRequest(
        LocalDate from,
        LocalDate to,
        boolean includeSales,
        boolean includePurchases,
        boolean includeSubject3,
        boolean verifyExchangeRates) {
}
