package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Odtwarza stan pozycji pierwotnej faktury po wszystkich wystawionych korektach, w kolejności czasowej.
 *
 * <p>Klasa nie zgaduje, jeżeli zapisane dane nie pozwalają jednoznacznie odtworzyć stanu wyjściowego.</p>
 */
public final class StanPoKorektach {

    /**
     * Shared calculator that supplies the recorded "before" snapshot of a correction, if it has
     * one.
     */
    private static final CorrectionDeltaCalculator DELTA = new CorrectionDeltaCalculator();

    /**
     * Amounts are compared at 2 decimal places, so 10.004 and 10.00 count as equal.
     */
    private static final int MIEJSCA_KWOTY = 2;
    /**
     * Quantities are compared at 6 decimal places, so 1.0000004 and 1 count as equal.
     */
    private static final int MIEJSCA_ILOSCI = 6;

    /**
     * Stan pozycji pierwotnej i informacja, które korekty objęto albo dlaczego nie udało się ich bezpiecznie uwzględnić.
     */
    public record Wynik(List<FakturaPozycja> pozycje, List<FakturaDb> uwzglednione, List<FakturaDb> szkice,
            String problem) {

        /**
         * @return numery szkiców pomijanych przy liczeniu stanu.
         */
        public String numerySzkicow() {
            return numery(szkice);
        }

        /**
         * @return suma kwot uwzględnionych korekt.
         */
        public BigDecimal sumaKorekt() {
            // Amounts of applied corrections only, with null totals skipped. Drafts are never part
            // of this sum.
            return uwzglednione.stream()
                               .map(FakturaDb::getKwotaOgol)
                               .filter(Objects::nonNull)
                               .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
    }

    private StanPoKorektach() {
    }

    /**
     * Ustala bieżący stan pozycji po wystawionych korektach albo opisuje, dlaczego nie dało się bezpiecznie złożyć kolejnej korekty.
     */
    public static Wynik ustal(FakturaDb faktura, List<FakturaDb> korekty) {
        // Null positions are dropped so that the index-by-index comparison in zaczynaOd only sees
        // real rows.
        List<FakturaPozycja> pierwotne = faktura.getPozycje() == null
                ? List.of() : faktura.getPozycje().stream().filter(Objects::nonNull).toList();
        // Drafts never change the state. They are only reported back so the caller can name them.
        List<FakturaDb> szkice = zeStatusem(korekty, LocalStatus.DRAFT);

        // A correction still being sent blocks the whole calculation, because its final state is
        // not yet known.
        List<FakturaDb> wToku = zeStatusem(korekty, LocalStatus.PREPARED_TO_SEND, LocalStatus.SENT_UNCONFIRMED);
        if (!wToku.isEmpty()) {
            return new Wynik(pierwotne, List.of(), szkice,
                    "Korekta " + numery(wToku) + " jest w toku wysyłki, więc stan po niej nie jest jeszcze znany.");
        }

        // Only issued corrections are replayed. They are ordered by issue date, with missing dates
        // last, and then by id so that ties on the same date still have a stable order.
        List<FakturaDb> pozostale = new ArrayList<>(zeStatusem(korekty, LocalStatus.ISSUED, LocalStatus.ISSUED_OFFLINE));
        pozostale.sort(Comparator.comparing(FakturaDb::getDataWystawienia, Comparator.nullsLast(
                Comparator.naturalOrder())).thenComparing(FakturaDb::getId));

        List<FakturaPozycja> stan = pierwotne;
        List<FakturaDb> uwzglednione = new ArrayList<>();

        // Each pass applies exactly one correction, the one whose "before" state matches the
        // current state. If no single correction can be chosen, the method stops instead of
        // guessing.
        while (!pozostale.isEmpty()) {
            List<FakturaDb> mozliwe = mozliweNastepne(pozostale, stan);
            FakturaDb nastepna = jednoznaczna(mozliwe);
            if (nastepna == null) {
                // On failure the original positions are returned with no applied corrections,
                // never a half-replayed state.
                return new Wynik(pierwotne, List.of(), szkice, opisBraku(pozostale, mozliwe));
            }
            stan = stanPo(nastepna, stan);
            uwzglednione.add(nastepna);
            // The chosen correction is removed by identity or equality. The list shrinks on every
            // pass, so the loop always ends.
            pozostale.remove(nastepna);
        }
        return new Wynik(stan, uwzglednione, szkice, null);
    }

    /**
     * Zwraca komunikat, gdy istnieje korekta z datą późniejszą niż podana; inaczej {@code null}.
     */
    public static String problemDaty(List<FakturaDb> korekty, LocalDate data) {
        // With no date given there is nothing to compare against, so no problem is reported.
        if (data == null) return null;
        // In-flight corrections count here too: a new correction cannot be dated before any sent
        // or issued one.
        return zeStatusem(korekty, LocalStatus.ISSUED, LocalStatus.ISSUED_OFFLINE,
                LocalStatus.PREPARED_TO_SEND, LocalStatus.SENT_UNCONFIRMED)
                .stream()
                .filter(k -> k.getDataWystawienia() != null)
                .filter(k -> k.getDataWystawienia().isAfter(data))
                .max(Comparator.comparing(FakturaDb::getDataWystawienia))
                .map(k -> "Faktura ma już korektę " + k.getNumerFaktury() + " z datą " + k.getDataWystawienia()
                        + ". Kolejna korekta nie może mieć wcześniejszej daty wystawienia (podano " + data
                        + "), bo korekty liczą się w kolejności dat.")
                .orElse(null);
    }

    /**
     * Wybiera korekty z najwcześniejszej daty, które zaczynają się od obecnie odtworzonego stanu pozycji.
     */
    private static List<FakturaDb> mozliweNastepne(List<FakturaDb> pozostale, List<FakturaPozycja> stan) {
        // Candidates come only from the earliest remaining date. When that date is null,
        // Objects.equals matches the other corrections with a null date.
        LocalDate data = pozostale.getFirst().getDataWystawienia();
        return pozostale.stream()
                        .filter(k -> Objects.equals(k.getDataWystawienia(), data))
                        .filter(k -> zaczynaOd(k, stan)).toList();
    }

    /**
     * Wybiera kandydata, który nie zmienia wierszy, albo jedynego kandydata; w innym razie {@code null}.
     */
    private static FakturaDb jednoznaczna(List<FakturaDb> mozliwe) {
        // A correction that leaves the rows unchanged is taken first, because applying it does not
        // change the state, so its order among same-day candidates does not matter. Otherwise
        // exactly one candidate is required.
        return mozliwe.stream().filter(StanPoKorektach::bezZmianyWierszy).findFirst()
                      .orElse(mozliwe.size() == 1 ? mozliwe.getFirst() : null);
    }

    /**
     * @return komunikat opisujący korektę, której nie da się bezpiecznie uwzględnić.
     */
    private static String opisBraku(List<FakturaDb> pozostale, List<FakturaDb> mozliwe) {
        // Several matching candidates on the same day means the order is ambiguous. No candidates
        // means the earliest remaining correction does not follow from the current state.
        if (!mozliwe.isEmpty()) {
            return "Korekty " + numery(mozliwe) + " z tego samego dnia zaczynają się od tego samego stanu, "
                    + "więc nie wiadomo, która była pierwsza.";
        }
        FakturaDb pierwsza = pozostale.getFirst();
        return "Korekta " + pierwsza.getNumerFaktury() + " nie zaczyna się od stanu po wcześniejszych korektach, "
                + "np. ma tylko zmienione wiersze, wiersze bez kwot albo wystawiono ją poza programem.";
    }

    /**
     * Sprawdza, czy stan sprzed korekty odpowiada podanemu stanowi pozycji.
     */
    private static boolean zaczynaOd(FakturaDb korekta, List<FakturaPozycja> stan) {
        List<FakturaPozycja> przed = przed(korekta);
        // An empty "before" state is accepted only for a correction that is empty in every way: no
        // "after" rows and a zero or missing total.
        if (przed.isEmpty()) {
            return po(korekta).isEmpty() && zero(korekta.getKwotaOgol()).signum() == 0;
        }
        // Rows are compared by position. The same rows in a different order do not match.
        if (przed.size() != stan.size()) return false;
        for (int i = 0; i < przed.size(); i++) {
            if (!tenSamWiersz(przed.get(i), stan.get(i))) return false;
        }
        return true;
    }

    /**
     * Oblicza stan pozycji po pojedynczej korekcie.
     */
    private static List<FakturaPozycja> stanPo(FakturaDb korekta, List<FakturaPozycja> stan) {
        // A correction with no change in its rows keeps the current state, so rows of unknown
        // origin are not brought in.
        return bezZmianyWierszy(korekta) ? stan : po(korekta);
    }

    /**
     * Sprawdza, czy wiersze przed i po korekcie są równoważne.
     */
    private static boolean bezZmianyWierszy(FakturaDb korekta) {
        return CorrectionPositionSnapshotHelper.isEquivalent(przed(korekta), po(korekta));
    }

    /**
     * Zwraca stan sprzed korekty z migawki albo z wierszy oznaczonych jako stan przed.
     */
    private static List<FakturaPozycja> przed(FakturaDb korekta) {
        // A stored snapshot takes priority. The rows flagged as "before" are used only when no
        // snapshot exists.
        List<FakturaPozycja> snapshot = DELTA.originalPositions(korekta);
        if (!snapshot.isEmpty()) return snapshot;
        return korekta.getPozycje().stream().filter(FakturaPozycja::isStanPrzed).toList();
    }

    /**
     * @return wiersze stanu po korekcie.
     */
    private static List<FakturaPozycja> po(FakturaDb korekta) {
        return korekta.getPozycje().stream().filter(p -> !p.isStanPrzed()).toList();
    }

    /**
     * Porównuje nazwę, stawkę VAT, ilość i kwoty wierszy.
     */
    private static boolean tenSamWiersz(FakturaPozycja a, FakturaPozycja b) {
        return tekst(a.getNazwa()).equals(tekst(b.getNazwa()))
                && tekst(a.getStawkaVat()).equals(tekst(b.getStawkaVat()))
                && zgodneIlosci(a.getIlosc(), b.getIlosc())
                && zgodneKwoty(a, b);
    }

    /**
     * Dopuszcza tylko obie puste ilości albo ilości równe po zaokrągleniu.
     */
    private static boolean zgodneIlosci(BigDecimal a, BigDecimal b) {
        // Null matches only null. A missing quantity never equals zero.
        if (a == null || b == null) return a == null && b == null;
        return rowne(a, b, MIEJSCA_ILOSCI);
    }

    /**
     * Wymaga co najmniej jednej pary kwot (netto lub brutto) obecnej w obu wierszach; obecne pary muszą być równe.
     */
    private static boolean zgodneKwoty(FakturaPozycja a, FakturaPozycja b) {
        boolean netto = a.getWartoscNetto() != null && b.getWartoscNetto() != null;
        boolean brutto = a.getWartoscBrutto() != null && b.getWartoscBrutto() != null;
        // A row pair with no amount present on both sides never matches, so rows without amounts
        // cannot be treated as the same.
        return (netto || brutto)
                && (!netto || rowne(a.getWartoscNetto(), b.getWartoscNetto(), MIEJSCA_KWOTY))
                && (!brutto || rowne(a.getWartoscBrutto(), b.getWartoscBrutto(), MIEJSCA_KWOTY));
    }

    /**
     * Porównuje liczby po zaokrągleniu do podanej liczby miejsc.
     */
    private static boolean rowne(BigDecimal a, BigDecimal b, int miejsca) {
        // Both values are rounded HALF_UP before compareTo, so a difference in scale alone, such
        // as 1.0 and 1.00, does not matter.
        return a.setScale(miejsca, RoundingMode.HALF_UP).compareTo(b.setScale(miejsca, RoundingMode.HALF_UP)) == 0;
    }

    /**
     * Normalizuje tekst, pomijając wielkość liter i skrajne spacje.
     */
    private static String tekst(String wartosc) {
        // Null compares as an empty string. Using Locale.ROOT keeps upper-casing the same on every
        // system locale.
        return wartosc == null ? "" : wartosc.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Zamienia brak kwoty na zero.
     */
    private static BigDecimal zero(BigDecimal kwota) {
        return kwota == null ? BigDecimal.ZERO : kwota;
    }

    /**
     * Filtruje korekty według jednego lub kilku dozwolonych statusów lokalnych.
     */
    private static List<FakturaDb> zeStatusem(List<FakturaDb> korekty, LocalStatus... statusy) {
        // A status missing from the list, null included, is filtered out.
        List<LocalStatus> dozwolone = Arrays.asList(statusy);
        return korekty.stream().filter(k -> dozwolone.contains(k.getLocalStatus())).toList();
    }

    /**
     * Zamienia korekty na czytelną listę numerów.
     */
    private static String numery(List<FakturaDb> korekty) {
        return korekty.stream().map(FakturaDb::getNumerFaktury).collect(Collectors.joining(", "));
    }
}
