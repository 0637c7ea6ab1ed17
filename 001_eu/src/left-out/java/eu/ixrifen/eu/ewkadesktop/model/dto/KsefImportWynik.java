/*
 * Carries the outcome of an import: an exchange-rate report and two counts.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

public record KsefImportWynik(
        ExchangeRateVerificationReport raportKursow,
        int doDecyzjiOkresuJpk,
        int liczbaPobranych) {
}
