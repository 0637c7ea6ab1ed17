package eu.ixrifen.eu.ewkadesktop.helpers;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.util.Set;

/**
 * Dni robocze w Polsce: bez sobót, niedziel i dni ustawowo wolnych od pracy.
 */
public final class DniRobocze {

    /** Święta o stałej dacie. */
    private static final Set<MonthDay> SWIETA_STALE = Set.of(
            MonthDay.of(1, 1),   // Nowy Rok
            MonthDay.of(1, 6),   // Trzech Króli
            MonthDay.of(5, 1),   // Święto Pracy
            MonthDay.of(5, 3),   // Święto Konstytucji 3 Maja
            MonthDay.of(8, 15),  // Wniebowzięcie NMP
            MonthDay.of(11, 1),  // Wszystkich Świętych
            MonthDay.of(11, 11), // Święto Niepodległości
            MonthDay.of(12, 25), // Boże Narodzenie
            MonthDay.of(12, 26)  // drugi dzień Bożego Narodzenia
    );

    /** Wigilia jest dniem wolnym od 2025 roku. */
    private static final int PIERWSZY_ROK_WOLNEJ_WIGILII = 2025;

    /**
     * Whole seconds only: the deadline is the last full second of the day.
     */
    private static final LocalTime KONIEC_DNIA = LocalTime.of(23, 59, 59);

    private DniRobocze() {
    }

    /**
     * Termin przesłania do KSeF faktury wystawionej offline: koniec następnego dnia roboczego
     * po dniu wystawienia.
     */
    public static LocalDateTime terminWysylkiOffline(LocalDate dataWystawienia) {
        // Example: issued on a Friday gives Monday 23:59:59, or Tuesday when that Monday is a
        // holiday.
        return nastepnyDzienRoboczy(dataWystawienia).atTime(KONIEC_DNIA);
    }

    /** Pierwszy dzień roboczy po podanym dniu. */
    public static LocalDate nastepnyDzienRoboczy(LocalDate dzien) {
        // Starts from the day after, so the given day is never returned, even when it is a working
        // day itself.
        LocalDate kolejny = dzien.plusDays(1);
        while (!jestRoboczy(kolejny)) {
            kolejny = kolejny.plusDays(1);
        }
        return kolejny;
    }

    public static boolean jestRoboczy(LocalDate dzien) {
        DayOfWeek dzienTygodnia = dzien.getDayOfWeek();
        if (dzienTygodnia == DayOfWeek.SATURDAY || dzienTygodnia == DayOfWeek.SUNDAY) {
            return false;
        }
        if (SWIETA_STALE.contains(MonthDay.from(dzien))) {
            return false;
        }
        // Before 2025, 24 December counts as a working day when it falls on a weekday.
        if (dzien.getYear() >= PIERWSZY_ROK_WOLNEJ_WIGILII && MonthDay.from(dzien).equals(MonthDay.of(12, 24))) {
            return false;
        }
        // Easter is computed on every call. No result is cached between years.
        LocalDate wielkanoc = wielkanoc(dzien.getYear());
        // Poniedziałek Wielkanocny i Boże Ciało (60 dni po Wielkanocy); Wielkanoc i Zielone
        // Świątki wypadają w niedzielę.
        return !dzien.equals(wielkanoc.plusDays(1)) && !dzien.equals(wielkanoc.plusDays(60));
    }

    /** Niedziela Wielkanocna w kalendarzu gregoriańskim (algorytm Meeusa/Jonesa/Butchera). */
    static LocalDate wielkanoc(int rok) {
        // Integer division and remainder only. The result is always in March or April.
        int a = rok % 19;
        int b = rok / 100;
        int c = rok % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int miesiac = (h + l - 7 * m + 114) / 31;
        int dzien = ((h + l - 7 * m + 114) % 31) + 1;
        return LocalDate.of(rok, miesiac, dzien);
    }
}
