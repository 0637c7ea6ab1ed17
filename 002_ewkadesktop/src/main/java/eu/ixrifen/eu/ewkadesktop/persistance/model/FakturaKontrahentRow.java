package eu.ixrifen.eu.ewkadesktop.persistance.model;

// Dane identyfikujące kontrahenta faktury.
public record FakturaKontrahentRow(String nip, String prefiksUe, String nrVatUe, String kodKraju,
                                   String nrId, String nazwa) {
}
