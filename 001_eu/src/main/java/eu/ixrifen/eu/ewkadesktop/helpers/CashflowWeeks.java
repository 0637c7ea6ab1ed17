/*
 * Splits a date range into consecutive periods that end on a Sunday and totals the inflows and
 * outflows of the cash-flow items due in each period. podziel walks the range week by week and
 * hands each clamped period to zbierz. zbierz does all the summing and is also reused by
 * jakoZakres to treat the whole range as one period. wTygodniu returns the items behind one
 * period's total for a single direction, using the same inclusive due-date bounds.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowDirection;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowItem;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowWeek;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Rozbija zakres dni na tygodnie kończące się w niedzielę. */
public final class CashflowWeeks {

    private CashflowWeeks() {
    }

    public static List<CashflowWeek> podziel(LocalDate od, LocalDate doDnia, List<CashflowItem> pozycje) {
        // A null bound or an end before the start gives an empty list rather than an exception.
        if (od == null || doDnia == null || doDnia.isBefore(od)) return List.of();
        List<CashflowWeek> tygodnie = new ArrayList<>();
        LocalDate poczatek = od;
        while (!poczatek.isAfter(doDnia)) {
            // with(SUNDAY) moves forward within the Monday-based week, so a start on Wednesday
            // gives Wednesday–Sunday (five days), and a start on Sunday gives a one-day period.
            LocalDate koniecTygodnia = poczatek.with(DayOfWeek.SUNDAY);
            // The last period is cut short at the range end, so it may be shorter than seven days.
            LocalDate koniec = koniecTygodnia.isAfter(doDnia) ? doDnia : koniecTygodnia;
            tygodnie.add(zbierz(poczatek, koniec, pozycje));
            // Each period starts the day after the previous one ends, so no day is counted twice
            // and the loop always advances.
            poczatek = koniec.plusDays(1);
        }
        return List.copyOf(tygodnie);
    }

    public static List<CashflowItem> wTygodniu(List<CashflowItem> pozycje, CashflowWeek tydzien,
                                               CashflowDirection kierunek) {
        if (pozycje == null || tydzien == null) return List.of();
        // Both bounds are inclusive, matching zbierz; items without a due date never appear.
        return pozycje.stream()
                .filter(p -> p.kierunek() == kierunek)
                .filter(p -> p.terminPlatnosci() != null)
                .filter(p -> !p.terminPlatnosci().isBefore(tydzien.od()))
                .filter(p -> !p.terminPlatnosci().isAfter(tydzien.doDnia()))
                .toList();
    }

    /** Sumuje wszystkie pozycje z podanego zakresu jako jeden okres. */
    public static CashflowWeek jakoZakres(LocalDate od, LocalDate doDnia, List<CashflowItem> pozycje) {
        return zbierz(od, doDnia, pozycje);
    }

    private static CashflowWeek zbierz(LocalDate od, LocalDate doDnia, List<CashflowItem> pozycje) {
        BigDecimal wplywy = BigDecimal.ZERO;
        BigDecimal obciazenia = BigDecimal.ZERO;
        int liczbaWplywow = 0;
        int liczbaObciazen = 0;
        // A null item list gives a period with zero totals and counts.
        for (CashflowItem pozycja : (pozycje == null ? List.<CashflowItem>of() : pozycje)) {
            LocalDate termin = pozycja.terminPlatnosci();
            if (termin == null || termin.isBefore(od) || termin.isAfter(doDnia)) continue;
            // A missing amount adds nothing but the item is still counted.
            BigDecimal kwota = pozycja.kwotaPln() == null ? BigDecimal.ZERO : pozycja.kwotaPln();
            // Any direction other than WPLYW, including null, is counted as an outflow.
            if (pozycja.kierunek() == CashflowDirection.WPLYW) {
                wplywy = wplywy.add(kwota);
                liczbaWplywow++;
            } else {
                obciazenia = obciazenia.add(kwota);
                liczbaObciazen++;
            }
        }
        return new CashflowWeek(od, doDnia, wplywy, obciazenia, liczbaWplywow, liczbaObciazen);
    }
}
