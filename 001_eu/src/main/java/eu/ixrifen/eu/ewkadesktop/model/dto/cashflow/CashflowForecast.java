package eu.ixrifen.eu.ewkadesktop.model.dto.cashflow;

import eu.ixrifen.eu.ewkadesktop.helpers.CashflowWeeks;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

/**
 * Wynik prognozy przepływów: tygodnie, pozycje w horyzoncie i pozycje zaległe.
 */
public record CashflowForecast(
        LocalDate dzienProgozy,
        LocalDate koniecHoryzontu,
        List<CashflowWeek> tygodnie,
        List<CashflowItem> pozycje,
        List<CashflowItem> zalegle,
        boolean sledzimyZaplaty
) {

    /** Prognoza bez żadnej pozycji. */
    public static CashflowForecast empty(LocalDate dzien, LocalDate koniec) {
        // This sets sledzimyZaplaty to false, so liczbaZaleglosci on an empty forecast returns
        // null, not zero.
        return new CashflowForecast(dzien, koniec, List.of(), List.of(), List.of(), false);
    }

    /**
     * Liczba zaległości albo {@code null}, gdy nie śledzimy zapłat.
     */
    public Long liczbaZaleglosci() {
        // The boxed Long keeps "not tracked" (null) apart from "tracked, none overdue" (0).
        return sledzimyZaplaty ? (long) zalegle.size() : null;
    }

    /** Brak zarówno pozycji, jak i zaległości. */
    public boolean pusta() {
        return pozycje.isEmpty() && zalegle.isEmpty();
    }

    /** Liczba pozycji bez kwoty w złotych (brak kursu). */
    public long liczbaBezKursu() {
        // Counts the overdue items as well as the in-horizon ones, because it goes through
        // wszystkie.
        return wszystkie().stream().filter(i -> i.kwotaPln() == null).count();
    }

    /** Zaległości jednego kierunku. */
    public List<CashflowItem> zalegle(CashflowDirection kierunek) {
        return zalegle.stream().filter(i -> i.kierunek() == kierunek).toList();
    }

    /** Zaległości i pozycje razem. */
    public List<CashflowItem> wszystkie() {
        // The overdue items come first, so any list built from this keeps them ahead of the
        // forecast items.
        return Stream.concat(zalegle.stream(), pozycje.stream()).toList();
    }

    /**
     * Zakres zaległości: od najstarszego terminu płatności do dnia przed dniem prognozy.
     * {@code null}, gdy nie ma zaległości.
     */
    public CashflowWeek zakresZaleglosci() {
        if (zalegle.isEmpty()) {
            return null;
        }
        // orElse is never reached here because the list has just been checked as non-empty. A null
        // terminPlatnosci in any item would throw inside min.
        final LocalDate najstarszy = zalegle.stream()
                .map(CashflowItem::terminPlatnosci)
                .min(LocalDate::compareTo)
                .orElse(dzienProgozy);
        // The range ends on the day before the forecast day. For example, a forecast on 10 March
        // with the oldest due date on 2 March gives 2 March to 9 March.
        return CashflowWeeks.jakoZakres(najstarszy, dzienProgozy.minusDays(1), zalegle);
    }

    /** Czy zakres kończy się przed dniem prognozy, czyli jest zakresem zaległości. */
    public boolean toZaleglosci(CashflowWeek zakres) {
        // Any range that ends before the forecast day counts as overdue. Ranges that end on the
        // forecast day or later are horizon weeks.
        return zakres != null && zakres.doDnia().isBefore(dzienProgozy);
    }
}
