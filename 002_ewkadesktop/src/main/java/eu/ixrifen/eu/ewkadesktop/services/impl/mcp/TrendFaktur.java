/*
 * Splits an invoice summary along a time axis. okresy cuts the user's date range into calendar
 * days, months, quarters or years, clipping the first and last period to the range and flagging
 * clipped ones. policz then runs the injected ZestawienieFaktur once per period, overriding the
 * issue-date bounds each time, and once more over the whole range for totals and data quality. The
 * nested records reshape those results for output, and @JsonProperty sets some field names.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * Grupowanie zestawienia faktur względem osi czasu — każdy okres liczony
 * osobnym zestawieniem {@link ZestawienieFaktur}.
 */
final class TrendFaktur {

    /**
     * Limit liczby okresów na wyjściu: 366 okresów mieści dobowy trend rocznego
     * przedziału.
     */
    static final int MAX_OKRESOW = 366;

    /**
     * Trend liczy rekordy po polu {@code dataWystawienia}; nie ma gałęzi dat
     * sprzedaży.
     */
    static final String PODSTAWA_DATY = "wystawienia";

    /**
     * Every per-period and whole-range calculation in policz goes through this one instance.
     */
    private final ZestawienieFaktur zestawienie;

    /**
     * kod is the external string form of each grouping; zKodu and kody translate between the two.
     */
    enum Grupowanie {
        DZIEN("dzien"),
        MIESIAC("miesiac"),
        KWARTAL("kwartal"),
        ROK("rok");

        final String kod;

        Grupowanie(String kod) {
            this.kod = kod;
        }

        /**
         * Linear search over the constants; an unknown code, null included, ends in
         * McpToolException naming the rejected value.
         */
        static Grupowanie zKodu(String kod) {
            for (Grupowanie g : values()) {
                if (g.kod.equals(kod)) {
                    return g;
                }
            }
            throw new McpToolException("Nieznane grupowanie: " + kod + ".");
        }

        static List<String> kody() {
            return List.of(DZIEN.kod, MIESIAC.kod, KWARTAL.kod, ROK.kod);
        }
    }

    /**
     * Granice okresu: {@code niepelny} oznacza, że przedział użytkownika uciął
     * okres na krańcu i suma jest obliczona po fragmencie.
     */
    record Granice(String okres, LocalDate od, LocalDate doDnia, boolean niepelny) {
    }

    TrendFaktur(ZestawienieFaktur zestawienie) {
        this.zestawienie = zestawienie;
    }

    /** Liczba okresów w przedziale. */
    static long liczbaOkresow(LocalDate od, LocalDate doDnia, Grupowanie grupowanie) {
        // Counts the calendar periods the range touches, not its length. A range from the last day
        // of one month to the first day of the month after next gives three months. The result
        // matches the size of the list okresy builds, without allocating it.
        return switch (grupowanie) {
            case DZIEN -> ChronoUnit.DAYS.between(od, doDnia) + 1;
            case MIESIAC -> ChronoUnit.MONTHS.between(YearMonth.from(od), YearMonth.from(doDnia)) + 1;
            // kwartal maps each quarter to a single linear index, so the difference also works
            // across years: Q4 of one year to Q1 of the next gives 1, plus 1 makes 2.
            case KWARTAL -> kwartal(doDnia) - kwartal(od) + 1;
            case ROK -> (long) doDnia.getYear() - od.getYear() + 1;
        };
    }

    /** Pasmowy podział przedziału na okresy; skrajne przycięte do krawędzi. */
    static List<Granice> okresy(LocalDate od, LocalDate doDnia, Grupowanie grupowanie) {
        List<Granice> okresy = new ArrayList<>();
        // Starting at the calendar start of the period containing od keeps labels and boundaries
        // aligned to whole periods, even when od falls mid-period.
        LocalDate poczatek = poczatekOkresu(od, grupowanie);
        while (!poczatek.isAfter(doDnia)) {
            // Taking the day before the next period's start gives the correct last day for months
            // of 28 to 31 days and for quarters.
            LocalDate koniec = nastepny(poczatek, grupowanie).minusDays(1);
            LocalDate odOkresu = poczatek.isBefore(od) ? od : poczatek;
            LocalDate doOkresu = koniec.isAfter(doDnia) ? doDnia : koniec;
            // A period is partial when either edge was clipped. For example, a range beginning
            // mid-month marks its first month as niepelny.
            okresy.add(new Granice(etykieta(poczatek, grupowanie), odOkresu, doOkresu,
                !odOkresu.equals(poczatek) || !doOkresu.equals(koniec)));
            poczatek = nastepny(poczatek, grupowanie);
        }
        return okresy;
    }

    /**
     * Makes one zestawienie call per period plus one final call, so N periods cost N+1
     * calculations.
     */
    Wynik policz(String kontekstNip, ZestawienieFaktur.Filtry filtry, Supplier<FakturaSearchCriteria> kryteria,
        List<Granice> granice) {
        List<Okres> okresy = new ArrayList<>();
        for (Granice g : granice) {
            var wynik = zestawienie.policz(kontekstNip, filtry, zDatami(kryteria, g.od(), g.doDnia()));
            var sumy = Sumy.z(wynik);
            okresy.add(new Okres(g.okres(), g.od(), g.doDnia(), g.niepelny(), sumy.liczbaDokumentow(),
                sumy.liczbaSzkicow(), sumy.waluty(), sumy.razemPln(),
                wynik.jakosc().liczbaDokumentowDoSprawdzenia()));
        }
        // Totals use the caller's criteria unchanged instead of adding up the period rows.
        var calosc = zestawienie.policz(kontekstNip, filtry, kryteria);
        return new Wynik(okresy, Sumy.z(calosc), calosc.jakosc());
    }

    // Kryteria pobierane z suppliera przy każdym wywołaniu: każdy okres
    // dostaje własny obiekt z nadpisanym oknem dat.
    private static Supplier<FakturaSearchCriteria> zDatami(Supplier<FakturaSearchCriteria> kryteria,
        LocalDate od, LocalDate doDnia) {
        // Only the issue-date bounds are overwritten, matching PODSTAWA_DATY. Any other fields the
        // base supplier sets are kept.
        return () -> {
            FakturaSearchCriteria c = kryteria.get();
            c.setDataWystawieniaOd(od);
            c.setDataWystawieniaDo(doDnia);
            return c;
        };
    }

    private static int kwartal(LocalDate data) {
        // Quarter index year*4 + 0..3. For example, August gives (8-1)/3 = 2.
        return data.getYear() * 4 + (data.getMonthValue() - 1) / 3;
    }

    private static LocalDate poczatekOkresu(LocalDate data, Grupowanie grupowanie) {
        return switch (grupowanie) {
            case DZIEN -> data;
            case MIESIAC -> data.withDayOfMonth(1);
            // Rounds the month down to the quarter's first month. August gives 7/3*3+1 = 7, so the
            // quarter starts in July.
            case KWARTAL -> LocalDate.of(data.getYear(), (data.getMonthValue() - 1) / 3 * 3 + 1, 1);
            case ROK -> LocalDate.of(data.getYear(), 1, 1);
        };
    }

    private static LocalDate nastepny(LocalDate poczatek, Grupowanie grupowanie) {
        return switch (grupowanie) {
            case DZIEN -> poczatek.plusDays(1);
            case MIESIAC -> poczatek.plusMonths(1);
            case KWARTAL -> poczatek.plusMonths(3);
            case ROK -> poczatek.plusYears(1);
        };
    }

    private static String etykieta(LocalDate poczatek, Grupowanie grupowanie) {
        return switch (grupowanie) {
            case DZIEN -> poczatek.toString();
            case MIESIAC -> YearMonth.from(poczatek).toString();
            // Locale.ROOT keeps the number formatting independent of the default locale.
            case KWARTAL -> String.format(Locale.ROOT, "%d-Q%d", poczatek.getYear(),
                (poczatek.getMonthValue() - 1) / 3 + 1);
            case ROK -> String.valueOf(poczatek.getYear());
        };
    }

    record Sumy(
        long liczbaDokumentow,
        long liczbaSzkicow,
        List<Waluta> waluty,
        @JsonProperty("razem_pln") KwotyPln razemPln
    ) {
        /**
         * znane counts documents whose PLN amounts can be shown. In a currency with conversion
         * data, only documents that have a rate count. If a currency has 5 documents and all 5
         * lack a rate, przeliczone is 0 and that currency's PLN netto and vat become null.
         */
        static Sumy z(ZestawienieFaktur.Wynik wynik) {
            List<Waluta> waluty = new ArrayList<>();
            long znane = 0;
            for (var w : wynik.waluty()) {
                KwotyPln pln = null;
                if (w.pln() == null) {
                    // Waluta bez danych przeliczenia — wszystkie jej dokumenty
                    // liczą się jako dokumenty o znanych kwotach.
                    znane += w.liczba();
                } else {
                    long przeliczone = w.liczba() - w.pln().liczbaBezKursu();
                    znane += przeliczone;
                    pln = KwotyPln.z(w.pln(), przeliczone > 0);
                }
                waluty.add(new Waluta(w.waluta(), w.liczba(), w.netto(), w.vat(), w.brutto(), pln));
            }
            return new Sumy(wynik.liczbaDokumentow(), wynik.liczbaSzkicow(), waluty,
                KwotyPln.z(wynik.razemPln(), znane > 0 || wynik.razemPln().liczbaBezKursu() == 0));
        }
    }

    record Waluta(String waluta, long liczba, BigDecimal netto, BigDecimal vat, BigDecimal brutto,
        KwotyPln pln) {
    }

    /**
     * Kwoty sum PLN: gdy kwoty nie są znane, netto i vat są {@code null}.
     */
    record KwotyPln(
        BigDecimal netto,
        BigDecimal vat,
        @JsonProperty("liczba_kurs_z_dokumentu") long liczbaKursZDokumentu,
        long liczbaBezKursu
    ) {
        /**
         * Only netto and vat are hidden; both counts are always copied through.
         */
        static KwotyPln z(ZestawienieFaktur.KwotyPln pln, boolean znaneKwoty) {
            return new KwotyPln(
                znaneKwoty ? pln.netto() : null,
                znaneKwoty ? pln.vat() : null,
                pln.liczbaKursZDokumentu(),
                pln.liczbaBezKursu());
        }
    }

    /**
     * One output row per period. liczbaDoSprawdzenia comes from that period's own data-quality
     * result.
     */
    record Okres(
        String okres,
        LocalDate od,
        @JsonProperty("do") LocalDate doDnia,
        boolean niepelny,
        long liczbaDokumentow,
        long liczbaSzkicow,
        List<Waluta> waluty,
        @JsonProperty("razem_pln") KwotyPln razemPln,
        long liczbaDoSprawdzenia
    ) {
    }

    record Wynik(List<Okres> okresy, Sumy razem, JakoscDanych jakosc) {
    }
}
