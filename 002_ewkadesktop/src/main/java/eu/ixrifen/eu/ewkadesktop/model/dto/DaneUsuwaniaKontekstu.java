package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.util.List;

/**
 * Dane do potwierdzenia usunięcia jednego lub kilku kontekstów: co zostanie usunięte oraz
 * które faktury są jeszcze w toku.
 *
 * @param konteksty        usuwane konteksty
 * @param fakturySprzedazy liczba faktur sprzedaży do usunięcia
 * @param fakturyZakupu    liczba faktur zakupu do usunięcia
 * @param fakturyPozostale liczba pozostałych faktur do usunięcia
 * @param kontrahenci      liczba kontrahentów do usunięcia
 * @param produkty         liczba produktów do usunięcia
 * @param fakturyWToku     faktury w toku ze wszystkich wskazanych kontekstów
 */
public record DaneUsuwaniaKontekstu(
        List<KontekstUsuwany> konteksty,
        long fakturySprzedazy,
        long fakturyZakupu,
        long fakturyPozostale,
        int kontrahenci,
        int produkty,
        List<FakturaWToku> fakturyWToku) {

    /**
     * Jeden z usuwanych kontekstów.
     */
    public record KontekstUsuwany(String nip, String nazwa) {
    }

    /**
     * List.copyOf makes both lists unmodifiable and detached from the caller's list. It throws
     * NullPointerException if either list or any of its elements is null, so pass an empty list
     * rather than null.
     */
    public DaneUsuwaniaKontekstu {
        konteksty = List.copyOf(konteksty);
        fakturyWToku = List.copyOf(fakturyWToku);
    }

    /** Dane dla jednego kontekstu ({@code fakturyPozostale} równe 0). */
    public static DaneUsuwaniaKontekstu jednego(String nip, String nazwa, long fakturySprzedazy,
                                                long fakturyZakupu, int kontrahenci, int produkty,
                                                List<FakturaWToku> fakturyWToku) {
        // A single context has no separate "other invoices" count, so fakturyPozostale is fixed at
        // 0.
        return new DaneUsuwaniaKontekstu(List.of(new KontekstUsuwany(nip, nazwa)),
                fakturySprzedazy, fakturyZakupu, 0, kontrahenci, produkty, fakturyWToku);
    }

    /** NIP-y usuwanych kontekstów. */
    public List<String> nipy() {
        // NIPs come back in the same order as konteksty, and duplicates are kept.
        return konteksty.stream().map(KontekstUsuwany::nip).toList();
    }
}
