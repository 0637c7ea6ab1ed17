/*
 * Builds a ranking of counterparties from invoice sums. It groups sum rows by counterparty key,
 * then attaches each document's PLN conversion to its group, sorts the groups and folds those past
 * the limit into a single "pozostali" bucket. `policz` drives the flow. First it has
 * `ZestawienieFaktur` fill a `Dokumenty` receiver keyed by document id. It then builds `Grupa`
 * objects from `sumyKontrahentow` and replays `kontrahenciDokumentow` through
 * `Dokumenty.przypisz`. So the receiver must be filled before any group asks for its PLN amounts.
 * Shares are computed against the totals of the whole statement, not against the sum of the
 * groups.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontrahentDokumentRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontrahentSumyRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * Ranking kontrahentów: grupuje sumy faktur po tożsamości kontrahenta,
 * sortuje grupy i łączy te ponad limit w pozycję „pozostali".
 * Przeliczanie walut na PLN pochodzi z {@link ZestawienieFaktur}.
 */
final class RankingKontrahentow {

    static final int DOMYSLNY_LIMIT = 20;
    /** Górna granica limitu pozycji rankingu. */
    static final int MAX_LIMIT = 100;

    private static final String PLN = "PLN";
    private static final BigDecimal STO = BigDecimal.valueOf(100);

    /**
     * Each constant carries the external code that callers pass in; `zKodu` and `kody` translate
     * in both directions.
     */
    enum Sortowanie {
        WARTOSC("wartosc"),
        LICZBA_DOKUMENTOW("liczba_dokumentow");

        final String kod;

        Sortowanie(String kod) {
            this.kod = kod;
        }

        /**
         * Any code that matches no constant, including null, ends in `McpToolException`, so an
         * unknown sort value reaches the caller as a rejected argument.
         */
        static Sortowanie zKodu(String kod) {
            return Arrays.stream(values()).filter(s -> s.kod.equals(kod)).findFirst()
                    .orElseThrow(() -> new McpToolException("Nieznane sortowanie: " + kod + "."));
        }

        /**
         * Codes come back in declaration order, so "wartosc" is always listed before
         * "liczba_dokumentow".
         */
        static List<String> kody() {
            return java.util.Arrays.stream(values()).map(s -> s.kod).toList();
        }
    }

    private final FakturaService fakturaService;
    private final ZestawienieFaktur zestawienie;

    RankingKontrahentow(FakturaService fakturaService, ZestawienieFaktur zestawienie) {
        this.fakturaService = fakturaService;
        this.zestawienie = zestawienie;
    }

    /**
     * `kryteria` is a supplier because `get()` is called once per query, three times in all, and
     * each query receives its own criteria object.
     */
    Wynik policz(String kontekstNip, ZestawienieFaktur.Filtry filtry,
                 Supplier<FakturaSearchCriteria> kryteria, Sortowanie sortowanie, int limit) {
        Dokumenty dokumenty = new Dokumenty();
        // `dokumenty` is handed over as the receiver here; the maps it fills are read only later,
        // in the loop over `kontrahenciDokumentow`.
        ZestawienieFaktur.Wynik calosc = zestawienie.policz(kontekstNip, filtry, kryteria, dokumenty);
        // Ogólny poziom (bez podziału na grupy) — do udziałów procentowych.
        TrendFaktur.Sumy razem = TrendFaktur.Sumy.z(calosc);

        Map<String, Grupa> grupy = new LinkedHashMap<>();
        // Rows that share a key are merged into one group, so one counterparty with rows in
        // several currencies or under several names ends up as a single entry. `LinkedHashMap`
        // keeps the order in which keys first appear.
        for (FakturaKontrahentSumyRow wiersz : fakturaService.sumyKontrahentow(kryteria.get())) {
            String klucz = KluczKontrahenta.klucz(wiersz.tozsamosc());
            grupy.computeIfAbsent(klucz, Grupa::new).dodaj(wiersz);
        }
        for (FakturaKontrahentDokumentRow dokument : fakturaService.kontrahenciDokumentow(kryteria.get())) {
            Grupa grupa = grupy.get(KluczKontrahenta.klucz(dokument.tozsamosc()));
            // A document whose key has no group from the sums query is skipped, so its PLN amount
            // does not count towards any entry.
            if (grupa != null) {
                dokumenty.przypisz(dokument.id(), grupa);
            }
        }

        // Podstawa udziałów z zestawienia całości.
        BigDecimal podstawaWartosci = razem.razemPln().netto();
        // This document base comes from the statement's data quality, not from the groups. If it
        // is 0, every document share is null.
        long podstawaDokumentow = calosc.jakosc().liczbaWSumach();

        List<Grupa> kolejne = new ArrayList<>(grupy.values());
        kolejne.sort(kolejnosc(sortowanie));

        List<Kontrahent> kontrahenci = new ArrayList<>();
        Grupa reszta = new Grupa(null);
        long reszty = 0;
        // The first `limit` groups get positions 1..limit. For example, with 25 groups and limit
        // 20, positions 1–20 are filled and the remaining 5 go into `reszta`. With limit 0 or a
        // negative limit, every group goes into `reszta`.
        for (int i = 0; i < kolejne.size(); i++) {
            Grupa grupa = kolejne.get(i);
            if (i < limit) {
                kontrahenci.add(grupa.wynik(i + 1, podstawaWartosci, podstawaDokumentow));
            } else {
                reszta.dodaj(grupa);
                reszty++;
            }
        }
        // `pozostali` is null only when the limit covers all groups, so there is no empty bucket
        // in the result.
        Pozostali pozostali = reszty == 0 ? null
                : reszta.pozostali(reszty, podstawaWartosci, podstawaDokumentow);

        // Ile grup nie ma identyfikatora.
        long bezIdentyfikatora = grupy.keySet().stream()
                .filter(klucz -> !KluczKontrahenta.zIdentyfikatorem(klucz))
                .count();
        // `liczbaKontrahentow` counts all groups, including those folded into `pozostali`.
        return new Wynik(kontrahenci, pozostali, grupy.size(), bezIdentyfikatora, razem, calosc.jakosc());
    }

    /**
     * Ties are broken by the other measure and finally by the key, so the order is deterministic
     * for equal values.
     */
    static Comparator<Grupa> kolejnosc(Sortowanie sortowanie) {
        // Przy porównaniu wartości grupy bez wartości PLN (brak kursu) trafiają na koniec.
        Comparator<Grupa> wartosc = Comparator
                .comparing(Grupa::wartosc, Comparator.nullsLast(Comparator.reverseOrder()));
        Comparator<Grupa> liczba = Comparator.comparingLong(Grupa::liczba).reversed();
        Comparator<Grupa> klucz = Comparator.comparing(g -> g.klucz);
        return sortowanie == Sortowanie.WARTOSC
                ? wartosc.thenComparing(liczba).thenComparing(klucz)
                : liczba.thenComparing(wartosc).thenComparing(klucz);
    }

    /** Udział procentowy z dokładnością 2 miejsc; null przy pustej lub zerowej podstawie. */
    static BigDecimal udzial(BigDecimal czesc, BigDecimal calosc) {
        // The percentage is taken at 16 significant digits and then rounded half-up to 2 places.
        // For 1 out of 3, the result is 33.3333333333333 and then 33.33. For 250 out of 1000, it
        // is 25.00.
        if (czesc == null || calosc == null || calosc.signum() <= 0) {
            return null;
        }
        return czesc.multiply(STO).divide(calosc, MathContext.DECIMAL64)
                .setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal grosze(BigDecimal kwota) {
        return ZestawienieFaktur.grosze(kwota);
    }

    /** Odbiorca faktur przypisujący je do grup wyznaczonych z sum. */
    private static final class Dokumenty implements ZestawienieFaktur.Odbiorca {

        /**
         * These maps are keyed by document id. One document can appear in several of them, and
         * `przypisz` checks each one separately.
         */
        private final Map<Long, WPln> wPln = new HashMap<>();
        private final Map<Long, String> bezKursu = new HashMap<>();
        private final Set<Long> doSprawdzenia = new HashSet<>();

        @Override
        public void wPln(long id, String waluta, BigDecimal netto, BigDecimal vat, boolean kursZDokumentu) {
            wPln.put(id, new WPln(waluta, netto, vat, kursZDokumentu));
        }

        @Override
        public void bezKursu(long id, String waluta) {
            bezKursu.put(id, waluta);
        }

        @Override
        public void doSprawdzenia(long id) {
            doSprawdzenia.add(id);
        }

        /**
         * This method copies what was recorded for the document onto the group: the PLN amounts,
         * the missing-rate marker and the to-check marker, each only if present.
         */
        void przypisz(long id, Grupa grupa) {
            WPln pln = wPln.get(id);
            if (pln != null) {
                grupa.wPln(pln.waluta(), pln.netto(), pln.vat(), pln.dokumentowy());
            }
            String waluta = bezKursu.get(id);
            if (waluta != null) {
                grupa.bezKursu(waluta);
            }
            if (doSprawdzenia.contains(id)) {
                grupa.doSprawdzenia++;
            }
        }
    }

    /**
     * `dokumentowy` tells whether the rate came from the document itself; `Grupa.wPln` counts such
     * cases separately.
     */
    private record WPln(String waluta, BigDecimal netto, BigDecimal vat, boolean dokumentowy) {}

    /** Kwoty grupy w jednej walucie dokumentów. */
    private static final class WalutaGrupy {

        private final String kod;
        private long liczba;
        private BigDecimal netto = BigDecimal.ZERO;
        private BigDecimal vat = BigDecimal.ZERO;
        private BigDecimal brutto = BigDecimal.ZERO;
        private BigDecimal plnNetto = BigDecimal.ZERO;
        private BigDecimal plnVat = BigDecimal.ZERO;
        private long przeliczone;
        private long kursZDokumentu;
        private long bezKursu;

        WalutaGrupy(String kod) {
            this.kod = kod;
        }

        /**
         * All counters and amounts are added, which makes merging the buckets of several groups
         * associative.
         */
        void dodaj(WalutaGrupy inna) {
            liczba += inna.liczba;
            netto = netto.add(inna.netto);
            vat = vat.add(inna.vat);
            brutto = brutto.add(inna.brutto);
            plnNetto = plnNetto.add(inna.plnNetto);
            plnVat = plnVat.add(inna.plnVat);
            przeliczone += inna.przeliczone;
            kursZDokumentu += inna.kursZDokumentu;
            bezKursu += inna.bezKursu;
        }

        /**
         * For PLN there is no conversion block (null). For other currencies, the converted amounts
         * are null when no document has been converted, while the rate counters are still passed
         * on.
         */
        TrendFaktur.Waluta wynik() {
            TrendFaktur.KwotyPln pln = PLN.equals(kod) ? null
                    : new TrendFaktur.KwotyPln(
                    przeliczone > 0 ? grosze(plnNetto) : null,
                    przeliczone > 0 ? grosze(plnVat) : null,
                    kursZDokumentu, bezKursu);
            return new TrendFaktur.Waluta(kod, liczba, grosze(netto), grosze(vat), grosze(brutto), pln);
        }
    }

    /** Agregat pojedynczego kontrahenta (także pojemnika „pozostali"). */
    static final class Grupa {

        private final String klucz;
        /**
         * The order puts PLN first and sorts the remaining codes alphabetically: {USD, EUR, PLN}
         * comes out as PLN, EUR, USD. This order also drives the list in the result.
         */
        private final Map<String, WalutaGrupy> waluty = new TreeMap<>(
                Comparator.<String, Boolean>comparing(kod -> !PLN.equals(kod)).thenComparing(Comparator.naturalOrder()));
        private final Set<String> nazwy = new LinkedHashSet<>();
        private long liczba;
        private long szkice;
        private long doSprawdzenia;
        /**
         * An empty string as the start value means the first row with a non-empty `ostatni` wins
         * the comparison.
         */
        private String ostatni = "";
        private String nazwaOstatniego;

        Grupa(String klucz) {
            this.klucz = klucz;
        }

        void dodaj(FakturaKontrahentSumyRow wiersz) {
            liczba += wiersz.liczba();
            szkice += wiersz.szkice();
            WalutaGrupy waluta = waluty.computeIfAbsent(wiersz.waluta(), WalutaGrupy::new);
            waluta.liczba += wiersz.liczba();
            waluta.netto = waluta.netto.add(zero(wiersz.sumaNetto()));
            waluta.vat = waluta.vat.add(zero(wiersz.sumaVat()));
            waluta.brutto = waluta.brutto.add(zero(wiersz.kwotaOgol()));
            String nazwa = wiersz.nazwa() == null ? "" : wiersz.nazwa().strip();
            if (!nazwa.isEmpty()) {
                nazwy.add(nazwa);
            }
            String ostatniWiersza = wiersz.ostatni() == null ? "" : wiersz.ostatni();
            // The comparison is lexicographic on strings and strictly greater, so on a tie the
            // earlier row keeps the name. A row with no `ostatni` never changes the name.
            if (ostatniWiersza.compareTo(ostatni) > 0) {
                ostatni = ostatniWiersza;
                nazwaOstatniego = nazwa.isEmpty() ? null : nazwa;
            }
        }

        /**
         * Names and the latest name are not merged, because `pozostali` does not use them; counts
         * and currency buckets are merged.
         */
        void dodaj(Grupa inna) {
            liczba += inna.liczba;
            szkice += inna.szkice;
            doSprawdzenia += inna.doSprawdzenia;
            inna.waluty.forEach((kod, w) -> waluty.computeIfAbsent(kod, WalutaGrupy::new).dodaj(w));
        }

        /**
         * The bucket may be created here too, when the sums query returned no row for this
         * currency. In that case `liczba` stays 0.
         */
        void wPln(String kod, BigDecimal netto, BigDecimal vat, boolean kursZDokumentu) {
            WalutaGrupy waluta = waluty.computeIfAbsent(kod, WalutaGrupy::new);
            waluta.plnNetto = waluta.plnNetto.add(netto);
            waluta.plnVat = waluta.plnVat.add(vat);
            waluta.przeliczone++;
            if (kursZDokumentu) {
                waluta.kursZDokumentu++;
            }
        }

        void bezKursu(String kod) {
            waluty.computeIfAbsent(kod, WalutaGrupy::new).bezKursu++;
        }

        long liczba() {
            return liczba;
        }

        /**
         * Przeliczona wartość netto grupy; null, gdy żaden dokument nie ma znanej
         * kwoty w PLN, a któryś nie ma kursu.
         */
        BigDecimal wartosc() {
            return razemPln().netto();
        }

        TrendFaktur.KwotyPln razemPln() {
            BigDecimal netto = BigDecimal.ZERO;
            BigDecimal vat = BigDecimal.ZERO;
            long znane = 0;
            long kursZDokumentu = 0;
            long bezKursu = 0;
            for (WalutaGrupy w : waluty.values()) {
                if (PLN.equals(w.kod)) {
                    netto = netto.add(w.netto);
                    vat = vat.add(w.vat);
                    znane += w.liczba;
                } else {
                    netto = netto.add(w.plnNetto);
                    vat = vat.add(w.plnVat);
                    znane += w.przeliczone;
                    kursZDokumentu += w.kursZDokumentu;
                    bezKursu += w.bezKursu;
                }
            }
            // Amounts are null only when no document has a known PLN amount and at least one lacks
            // a rate. A group with PLN 100 and one EUR document without a rate gets netto 100. A
            // group with only EUR documents lacking a rate gets null. A group with no currency at
            // all gets zero.
            boolean kwoty = znane > 0 || bezKursu == 0;
            return new TrendFaktur.KwotyPln(
                    kwoty ? grosze(netto) : null,
                    kwoty ? grosze(vat) : null,
                    kursZDokumentu, bezKursu);
        }

        private List<TrendFaktur.Waluta> walutyWyniku() {
            return waluty.values().stream().map(WalutaGrupy::wynik).toList();
        }

        Kontrahent wynik(int pozycja, BigDecimal podstawaWartosci, long podstawaDokumentow) {
            TrendFaktur.KwotyPln pln = razemPln();
            String tozsamosc = KluczKontrahenta.tozsamosc(klucz);
            // Przy tożsamości po nazwie nazwa pochodzi z klucza, w pozostałych
            // przypadkach z najnowszego wiersza.
            String nazwa = switch (tozsamosc) {
                // With a name-based identity, the name is taken from the key after the "NAZWA:"
                // prefix, not from the rows.
                case "nazwa" -> klucz.substring("NAZWA:".length());
                case "brak" -> null;
                default -> nazwaOstatniego;
            };
            return new Kontrahent(
                    pozycja, klucz, tozsamosc,
                    KluczKontrahenta.identyfikator(klucz),
                    nazwa,
                    Math.max(0, nazwy.size() - 1),
                    liczba, szkice, walutyWyniku(), pln,
                    RankingKontrahentow.udzial(pln.netto(), podstawaWartosci),
                    RankingKontrahentow.udzial(BigDecimal.valueOf(liczba), BigDecimal.valueOf(podstawaDokumentow)),
                    doSprawdzenia);
        }

        Pozostali pozostali(long grup, BigDecimal podstawaWartosci, long podstawaDokumentow) {
            TrendFaktur.KwotyPln pln = razemPln();
            return new Pozostali(
                    grup, liczba, szkice, walutyWyniku(), pln,
                    RankingKontrahentow.udzial(pln.netto(), podstawaWartosci),
                    RankingKontrahentow.udzial(BigDecimal.valueOf(liczba), BigDecimal.valueOf(podstawaDokumentow)),
                    doSprawdzenia);
        }

        /**
         * Missing sums are treated as zero so the addition in `dodaj` does not hit null.
         */
        private static BigDecimal zero(BigDecimal kwota) {
            return kwota == null ? BigDecimal.ZERO : kwota;
        }
    }

    /**
     * Jeden kontrahent w rankingu.
     */
    record Kontrahent(
            int pozycja,
            String klucz,
            String tozsamosc,
            String identyfikator,
            String nazwa,
            long liczbaInnychNazw,
            long liczbaDokumentow,
            long liczbaSzkicow,
            List<TrendFaktur.Waluta> waluty,
            @JsonProperty("razem_pln") TrendFaktur.KwotyPln razemPln,
            BigDecimal udzialWartosci,
            BigDecimal udzialDokumentow,
            long liczbaDoSprawdzenia) {}

    /**
     * Represents the "pozostali" bucket. `liczbaKontrahentow` gives the number of groups folded
     * into it, and the shares are computed against the same base as for individual counterparties.
     */
    record Pozostali(
            long liczbaKontrahentow,
            long liczbaDokumentow,
            long liczbaSzkicow,
            List<TrendFaktur.Waluta> waluty,
            @JsonProperty("razem_pln") TrendFaktur.KwotyPln razemPln,
            BigDecimal udzialWartosci,
            BigDecimal udzialDokumentow,
            long liczbaDoSprawdzenia) {}

    /**
     * `kontrahenci` holds at most `limit` entries in ranking order, while `razem` and `jakosc`
     * describe the whole statement regardless of the limit.
     */
    record Wynik(
            List<Kontrahent> kontrahenci,
            Pozostali pozostali,
            long liczbaKontrahentow,
            /** Grupy bez identyfikatora. */
            long liczbaBezIdentyfikatora,
            TrendFaktur.Sumy razem,
            JakoscDanych jakosc) {}
}
