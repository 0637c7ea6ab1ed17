package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.io.File;

/**
 * Podsumowanie importu kontekstu: liczby zaimportowanych danych, kopia zapasowa bazy i kroki
 * do wykonania po imporcie.
 *
 * @param nip               NIP kontekstu
 * @param nazwa             nazwa kontekstu
 * @param faktury           liczba faktur
 * @param kontrahenci       liczba kontrahentów
 * @param produkty          liczba produktów
 * @param kopiaZapasowa     kopia zapasowa bazy sprzed importu
 * @param certyfikatOffline czy kontekst miał certyfikat Offline
 */
public record PodsumowanieImportuKontekstu(
        String nip,
        String nazwa,
        long faktury,
        long kontrahenci,
        long produkty,
        File kopiaZapasowa,
        boolean certyfikatOffline) {

    /**
     * These constants are public, so the same step texts can be reused outside this summary.
     */
    public static final String KROK_KSEF = "Skonfiguruj logowanie do KSeF dla tego kontekstu";
    public static final String KROK_OFFLINE = "Złóż wniosek o nowy certyfikat Offline";

    /**
     * The KSeF setup step is always listed.
     */
    public String tekst() {
        StringBuilder wynik = new StringBuilder("Zaimportowano kontekst ").append(nazwa)
                .append(" (").append(nip).append("): faktur — ").append(faktury)
                .append(", kontrahentów — ").append(kontrahenci)
                .append(", produktów — ").append(produkty).append(".")
                .append("\n\nKopia zapasowa bazy sprzed importu: ").append(kopiaZapasowa)
                .append("\n\nDo zrobienia:")
                .append("\n• ").append(KROK_KSEF).append('.');

        // The Offline certificate step is added only when the imported context had that
        // certificate.
        if (certyfikatOffline) {
            wynik.append("\n• ").append(KROK_OFFLINE).append('.');
        }
        return wynik.toString();
    }
}
