/*
 * Pairs the written export file with its manifest and builds the message shown after export: the
 * counts read from the manifest by table name, a note that KSeF login data is not included, and
 * the follow-up steps.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.nio.file.Path;

/**
 * Wynik eksportu kontekstu do pliku.
 *
 * @param plik     zapisany plik
 * @param manifest manifest zapisany w pliku
 */
public record WynikEksportuKontekstu(Path plik, ManifestKontekstu manifest) {

    public String tekst() {
        // Tables missing from the manifest are reported as 0.
        StringBuilder wynik = new StringBuilder("Zapisano kontekst ").append(manifest.nazwa())
                .append(" (").append(manifest.nip()).append(") do pliku ").append(plik).append(".")
                .append("\n\nW pliku: faktur — ").append(manifest.liczba("faktury"))
                .append(", kontrahentów — ").append(manifest.liczba("podmioty"))
                .append(", produktów — ").append(manifest.liczba("produkty")).append(".")
                .append("\n\nPlik nie zawiera danych logowania do KSeF (tokenu, kluczy i")
                .append(" hasła)");

        // The Offline certificate flag adds one clause here and one extra step below, so both
        // wordings change together.
        if (manifest.certyfikatOffline()) {
            wynik.append(" ani certyfikatu Offline");
        }
        wynik.append(". Na drugim komputerze skonfiguruj logowanie do KSeF dla tego kontekstu")
                .append(manifest.certyfikatOffline() ? " i złóż wniosek o nowy certyfikat Offline." : ".")
                .append("\n\nKontekst zostaje na tym komputerze. Program niczego między")
                .append(" komputerami nie synchronizuje.");

        return wynik.toString();
    }
}
