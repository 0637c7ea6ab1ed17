/*
 * Finds groups of invoice rows that look like duplicates and picks a winner for each group. Rows
 * that share the context NIP, trimmed seller NIP, trimmed invoice kind, invoice number and issue
 * date form one group. Groups with at least two rows and at most one distinct KSeF number become
 * clusters, listed in the order their keys first appear. Counts of skipped rows and skipped groups
 * are logged once, at the end.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaDuplikatRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.FakturaDuplikatScanService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FakturaDuplikatScanServiceImpl implements FakturaDuplikatScanService {

    /**
     * Ascending order puts rows without a KSeF number first, then lower localEditScore, then lower
     * id. Reversed, the winner comes first: two rows with KSeF numbers and equal scores, with ids
     * 5 and 9, give winner 9.
     */
    private static final Comparator<FakturaDuplikatRow> WINNER_LAST = Comparator
            .comparing(FakturaDuplikatRow::hasNumerKsef)
            .thenComparingInt(FakturaDuplikatRow::localEditScore)
            .thenComparingLong(FakturaDuplikatRow::getId);

    @Override
    public List<DuplikatCluster> findClusters(List<FakturaDuplikatRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return List.of();
        }

        Map<GroupKey, List<FakturaDuplikatRow>> grouped = new LinkedHashMap<>();
        int bezSprzedawcyLubDaty = 0;
        for (FakturaDuplikatRow row : rows) {
            String kontekst = row.getKontekstNip();
            String numer = row.getNumerFaktury();
            // These rows are dropped silently and are not counted in bezSprzedawcyLubDaty.
            if (isBlank(kontekst) || isBlank(numer)) {
                continue;
            }
            String sprzedawcaNip = trimmed(row.getSprzedawcaNip());
            // Faktury bez NIP sprzedawcy albo daty wystawienia są pomijane i tylko liczone.
            if (sprzedawcaNip.isEmpty() || row.getDataWystawienia() == null) {
                bezSprzedawcyLubDaty++;
                continue;
            }
            // The context and invoice number go into the key untrimmed, so they must match
            // exactly.
            GroupKey key = new GroupKey(
                    kontekst,
                    sprzedawcaNip,
                    trimmed(row.getRodzajFaktury()),
                    numer,
                    row.getDataWystawienia());
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }

        List<DuplikatCluster> clusters = new ArrayList<>();
        int grupyZRoznymiNumeramiKsef = 0;
        for (List<FakturaDuplikatRow> group : grouped.values()) {
            if (group.size() < 2) {
                continue;
            }
            // Grupa z różnymi numerami KSeF nie jest traktowana jako duplikat — tego nie scalamy.
            if (countDistinctNumerKsef(group) > 1L) {
                grupyZRoznymiNumeramiKsef++;
                continue;
            }
            List<FakturaDuplikatRow> sorted = new ArrayList<>(group);
            // Members are sorted winner first, and the cluster keeps this order.
            sorted.sort(WINNER_LAST.reversed());
            FakturaDuplikatRow winner = sorted.get(0);
            clusters.add(new DuplikatCluster(
                    winner.getKontekstNip(),
                    winner.getNumerFaktury(),
                    List.copyOf(sorted),
                    winner.getId()));
        }
        if (bezSprzedawcyLubDaty > 0) {
            log.info("Duplikaty faktur: pominięto {} faktur(y) bez NIP sprzedawcy albo daty wystawienia", bezSprzedawcyLubDaty);
        }
        if (grupyZRoznymiNumeramiKsef > 0) {
            log.info("Duplikaty faktur: pominięto {} grup(y) z różnymi numerami KSeF", grupyZRoznymiNumeramiKsef);
        }
        return clusters;
    }

    /** Liczba różnych, niepustych numerów KSeF w grupie. */
    private static long countDistinctNumerKsef(List<FakturaDuplikatRow> group) {
        // Rows without a KSeF number are not counted, so one KSeF number plus such rows still
        // gives a cluster. The values are trimmed, so " X" and "X" count as one.
        return group.stream()
                .filter(FakturaDuplikatRow::hasNumerKsef)
                .map(r -> r.getNumerKsef().trim())
                .distinct()
                .count();
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    private record GroupKey(
            String kontekstNip,
            String sprzedawcaNip,
            String rodzajFaktury,
            String numerFaktury,
            LocalDate dataWystawienia) {
    }
}
