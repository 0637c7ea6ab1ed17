package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowDirection;
import eu.ixrifen.eu.ewkadesktop.persistance.model.RozliczenieKontrahentaDb;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Znaczniki rozliczenia faktur per kontrahent i kierunek: faktura jest rozliczona,
 * gdy jej termin płatności jest przed datą startu śledzenia albo nie później niż
 * data, do której rozliczono danego kontrahenta w danym kierunku.
 */
public final class SettlementMarkers {

    private final LocalDate dataStartu;
    private final Map<String, LocalDate> rozliczoneDo;

    private SettlementMarkers(LocalDate dataStartu, Map<String, LocalDate> rozliczoneDo) {
        this.dataStartu = dataStartu;
        this.rozliczoneDo = rozliczoneDo;
    }

    /** Brak znaczników i daty startu. */
    public static SettlementMarkers brak() {
        return new SettlementMarkers(null, Map.of());
    }

    /**
     * @param dataStartuSledzenia faktury z terminem przed tą datą uznaje się za rozliczone
     * @param znaczniki           znaczniki kontrahentów; przy kilku dla tej samej pary wygrywa najpóźniejsza data
     */
    public static SettlementMarkers z(LocalDate dataStartuSledzenia,
                                      List<RozliczenieKontrahentaDb> znaczniki) {
        Map<String, LocalDate> mapa = new HashMap<>();
        // A null list is treated as empty, giving markers with only the start date.
        for (RozliczenieKontrahentaDb znacznik : znaczniki == null ? List.<RozliczenieKontrahentaDb>of() : znaczniki) {
            // Incomplete markers are skipped because none of these fields can be matched or
            // compared.
            if (znacznik.getKluczKontrahenta() == null || znacznik.getKierunek() == null
                    || znacznik.getRozliczonyDo() == null) {
                continue;
            }
            // Several markers for the same contractor and direction keep the latest date.
            mapa.merge(klucz(znacznik.getKluczKontrahenta(), znacznik.getKierunek()),
                    znacznik.getRozliczonyDo(), (a, b) -> a.isAfter(b) ? a : b);
        }
        return new SettlementMarkers(dataStartuSledzenia, mapa);
    }

    /**
     * Czy faktura o danym terminie płatności jest rozliczona.
     *
     * @param kluczKontrahenta klucz kontrahenta
     * @param kierunek         kierunek przepływu
     * @param terminPlatnosci  termin płatności; {@code null} oznacza brak rozliczenia
     */
    public boolean rozliczona(String kluczKontrahenta, CashflowDirection kierunek, LocalDate terminPlatnosci) {
        // Without a due date an invoice is never settled, even before the tracking start.
        if (terminPlatnosci == null) {
            return false;
        }
        // The start date applies to every contractor, including those without a marker or key.
        if (dataStartu != null && terminPlatnosci.isBefore(dataStartu)) {
            return true;
        }
        if (kluczKontrahenta == null || kierunek == null) {
            return false;
        }
        LocalDate granica = rozliczoneDo.get(klucz(kluczKontrahenta, kierunek.name()));
        // The boundary is inclusive: a due date equal to the settled-to date counts as settled.
        return granica != null && !terminPlatnosci.isAfter(granica);
    }

    /** Do kiedy dany kontrahent jest rozliczony w danym kierunku; {@code null}, gdy brak znacznika. */
    public LocalDate rozliczonyDo(String kluczKontrahenta, CashflowDirection kierunek) {
        if (kluczKontrahenta == null || kierunek == null) {
            return null;
        }
        return rozliczoneDo.get(klucz(kluczKontrahenta, kierunek.name()));
    }

    /** Data startu śledzenia rozliczeń; {@code null}, gdy nie ustawiona. */
    public LocalDate dataStartuSledzenia() {
        return dataStartu;
    }

    private static String klucz(String kluczKontrahenta, String kierunek) {
        // Direction goes first; the same separator-built key is used on write and lookup, so both
        // must stay identical.
        return kierunek + "|" + kluczKontrahenta;
    }
}
