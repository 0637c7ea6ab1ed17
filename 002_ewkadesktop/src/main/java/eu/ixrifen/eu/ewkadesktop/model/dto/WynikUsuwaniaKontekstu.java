package eu.ixrifen.eu.ewkadesktop.model.dto;

/**
 * Liczby faktur, kontrahentów i produktów usuniętych razem z kontekstem.
 */
public record WynikUsuwaniaKontekstu(int faktury, int kontrahenci, int produkty) {
}
