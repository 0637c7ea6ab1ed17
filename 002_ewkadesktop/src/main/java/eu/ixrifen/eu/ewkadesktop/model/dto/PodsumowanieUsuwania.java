/*
 * Summarises a finished deletion of contexts as one user-facing sentence listing each removed
 * context by name and NIP, the invoice, contractor and product counts, and the backup path.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Podsumowanie usunięcia kontekstów: liczby usuniętych danych i ścieżka kopii zapasowej.
 */
public record PodsumowanieUsuwania(
        List<DaneUsuwaniaKontekstu.KontekstUsuwany> konteksty,
        WynikUsuwaniaKontekstu wynik,
        Path kopia) {

    public PodsumowanieUsuwania {
        konteksty = List.copyOf(konteksty);
    }

    public String tekst() {
        // Exactly one context gets the singular wording; an empty list or several contexts take
        // the plural.
        return (konteksty.size() == 1 ? "Usunięto kontekst " : "Usunięto konteksty ")
                + konteksty.stream()
                .map(k -> k.nazwa() + " (" + k.nip() + ")")
                .collect(Collectors.joining(", "))
                + ": faktur " + wynik.faktury()
                + ", kontrahentów " + wynik.kontrahenci()
                + ", produktów " + wynik.produkty()
                + ". Kopia zapasowa bazy: " + kopia + '.';
    }
}
