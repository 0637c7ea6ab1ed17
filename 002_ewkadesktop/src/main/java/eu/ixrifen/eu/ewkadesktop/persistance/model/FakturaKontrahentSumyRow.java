/*
 * Holds invoice totals for one counterparty in one currency: invoice and draft counts, net, VAT
 * and gross sums, and a last value kept as text.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.math.BigDecimal;

// Sumy faktur kontrahenta w danej walucie.
public record FakturaKontrahentSumyRow(String nip, String prefiksUe, String nrVatUe, String kodKraju,
                                        String nrId, String nazwa,
                                        String waluta, long liczba, long szkice,
                                        BigDecimal sumaNetto, BigDecimal sumaVat,
                                        BigDecimal kwotaOgol, String ostatni) {

    /**
     * Drops the currency and totals, so rows for one counterparty in several currencies share one
     * identity.
     */
    public FakturaKontrahentRow tozsamosc() {
        return new FakturaKontrahentRow(nip, prefiksUe, nrVatUe, kodKraju, nrId, nazwa);
    }
}
