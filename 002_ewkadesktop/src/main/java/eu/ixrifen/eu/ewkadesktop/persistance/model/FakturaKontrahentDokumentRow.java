/*
 * Holds one invoice id together with the fields that identify the counterparty of that invoice.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

// Wiersz dokumentu: id faktury i dane identyfikujące kontrahenta.
public record FakturaKontrahentDokumentRow(long id, String nip, String prefiksUe, String nrVatUe,
                                           String kodKraju, String nrId, String nazwa) {

    /**
     * Drops the id and keeps the six identity fields in the same order.
     */
    public FakturaKontrahentRow tozsamosc() {
        return new FakturaKontrahentRow(nip, prefiksUe, nrVatUe, kodKraju, nrId, nazwa);
    }
}
