package eu.ixrifen.eu.ewkadesktop.model.dto.ksef;

import eu.ixrifen.eu.ewkadesktop.model.dto.ExchangeRateVerificationReport;

/**
 * Wynik pobrania faktury z KSeF po numerze KSeF, razem z raportem weryfikacji kursów.
 */
public record KsefPobraniePoNumerzeWynik(
        KsefPobranieFaktury pobranie,
        ExchangeRateVerificationReport raportKursow,
        int doDecyzjiOkresuJpk,
        boolean kursZweryfikowany) {
}
