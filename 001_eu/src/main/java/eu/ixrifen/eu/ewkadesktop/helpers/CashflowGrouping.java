/*
 * Builds the counterparty groups for one cashflow week and direction. CashflowWeeks.wTygodniu
 * filters the items, which are then bucketed by counterparty key. Each bucket gets a PLN total and
 * a display name, and the groups are returned largest total first.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowDirection;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowItem;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowWeek;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CashflowGrouping {

    /**
     * Faktury jednego kontrahenta w tygodniu; kwotaPln to suma kwot w PLN tych faktur,
     * ktore je maja (zero, gdy zadna nie ma).
     */
    public record Grupa(String klucz, String nazwa, BigDecimal kwotaPln,
                        List<CashflowItem> faktury) {
        public int liczbaFaktur() {
            return faktury.size();
        }

        /**
         * These invoices have no PLN amount and are therefore left out of kwotaPln.
         */
        public long liczbaBezKursu() {
            return faktury.stream().filter(f -> f.kwotaPln() == null).count();
        }
    }

    private CashflowGrouping() {
    }

    public static List<Grupa> grupuj(List<CashflowItem> pozycje, CashflowWeek tydzien,
                                     CashflowDirection kierunek) {
        // Groups are kept in order of first appearance. List.sort is stable, so groups with equal
        // totals keep that order after sorting. Items whose key is null end up in one group
        // together.
        Map<String, List<CashflowItem>> poKluczu = new LinkedHashMap<>();
        for (CashflowItem pozycja : CashflowWeeks.wTygodniu(pozycje, tydzien, kierunek)) {
            poKluczu.computeIfAbsent(pozycja.kluczKontrahenta(), k -> new ArrayList<>()).add(pozycja);
        }
        List<Grupa> grupy = new ArrayList<>();
        poKluczu.forEach((klucz, faktury) -> {
            // Items without a PLN amount are skipped. A group where none has an amount totals zero
            // rather than null, so the comparator below always has a value.
            BigDecimal suma = faktury.stream().map(CashflowItem::kwotaPln)
                    .filter(Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            grupy.add(new Grupa(klucz, nazwa(faktury), suma, List.copyOf(faktury)));
        });
        // Sorted descending: a group totalling 500 comes before one totalling 120.
        grupy.sort(Comparator.comparing(Grupa::kwotaPln).reversed());
        return List.copyOf(grupy);
    }

    /**
     * Takes the first non-blank counterparty name in item order, or "" when every name is blank or
     * null.
     */
    private static String nazwa(List<CashflowItem> faktury) {
        return faktury.stream().map(CashflowItem::nazwaKontrahenta)
                .filter(n -> n != null && !n.isBlank()).findFirst().orElse("");
    }
}
