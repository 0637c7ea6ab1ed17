package eu.ixrifen.eu.ewkadesktop.model.dto;

import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceStatusLabelHelper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Faktura w toku wysyłki do KSeF, pokazywana przy potwierdzaniu usunięcia kontekstu.
 *
 * @param id              identyfikator faktury w bazie
 * @param numer           numer faktury
 * @param dataWystawienia data wystawienia faktury
 * @param status          etykieta statusu z {@code InvoiceStatusLabelHelper}
 * @param offline         {@code true} dla faktury wystawionej w trybie offline
 */
public record FakturaWToku(
        long id,
        String numer,
        LocalDate dataWystawienia,
        String status,
        boolean offline) {

    /**
     * Scala listy faktur wysyłanych i offline w jedną, bez powtórzeń, posortowaną rosnąco po dacie
     * wystawienia (brak daty na końcu), a następnie po id.
     *
     * @param wysylane faktury wysyłane
     * @param offline  faktury offline
     */
    public static List<FakturaWToku> zlacz(List<FakturaDb> wysylane, List<FakturaDb> offline) {
        // LinkedHashMap keyed by invoice id removes duplicates. Because of the later sort,
        // insertion order does not decide the final order.
        Map<Long, FakturaWToku> wynik = new LinkedHashMap<>();
        // Offline invoices go in first so their offline flag is true. The later putIfAbsent keeps
        // these entries instead of replacing them.
        for (FakturaDb f : offline) {
            wynik.put(f.getId(), z(f, true));
        }
        for (FakturaDb f : wysylane) {
            // faktura obecna już na liście offline nie jest dodawana drugi raz
            wynik.putIfAbsent(f.getId(), z(f, f.isTrybOffline()));
        }
        List<FakturaWToku> lista = new ArrayList<>(wynik.values());
        // Sorting is by issue date, and invoices without a date go last. Ties are broken by id.
        // For example, dates 02.01 (id 7), 01.01 (id 9), none (id 3) and 01.01 (id 4) give the
        // order 4, 9, 7, 3.
        lista.sort(Comparator
                .comparing(FakturaWToku::dataWystawienia, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparingLong(FakturaWToku::id));
        // The returned list cannot be modified.
        return List.copyOf(lista);
    }

    /**
     * The status label is converted to display text here, so the record holds text rather than the
     * status value.
     */
    private static FakturaWToku z(FakturaDb f, boolean offline) {
        return new FakturaWToku(f.getId(), f.getNumerFaktury(), f.getDataWystawienia(),
                InvoiceStatusLabelHelper.mapStatusLabel(f.getLocalStatus()), offline);
    }
}
