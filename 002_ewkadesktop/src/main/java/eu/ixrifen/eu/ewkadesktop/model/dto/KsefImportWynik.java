package eu.ixrifen.eu.ewkadesktop.model.dto;

import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefPominietyDokument;

import java.util.List;

/**
 * Wynik importu faktur z KSeF.
 *
 * @param raportKursow       raport weryfikacji kursów walut
 * @param doDecyzjiOkresuJpk liczba faktur czekających na decyzję o okresie JPK
 * @param liczbaPobranych    liczba pobranych faktur
 * @param pominiete          dokumenty z KSeF, których nie zapisano; pusta lista, gdy takich nie ma
 */
public record KsefImportWynik(
        ExchangeRateVerificationReport raportKursow,
        int doDecyzjiOkresuJpk,
        int liczbaPobranych,
        List<KsefPominietyDokument> pominiete) {

    /**
     * Stores an unmodifiable copy. A null list or a null element throws NullPointerException.
     */
    public KsefImportWynik {
        pominiete = List.copyOf(pominiete);
    }

    /** Wynik bez pominiętych dokumentów. */
    public KsefImportWynik(ExchangeRateVerificationReport raportKursow, int doDecyzjiOkresuJpk, int liczbaPobranych) {
        // Uses an empty list, not null, because the canonical constructor copies the list.
        this(raportKursow, doDecyzjiOkresuJpk, liczbaPobranych, List.of());
    }
}
