/*
 * Decides whether a period falls under the current JPK_V7M structure and builds the message shown
 * for earlier periods.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import java.time.Month;
import java.time.YearMonth;
import java.util.Locale;
import java.util.Objects;

/**
 * Granica stosowalności struktury JPK_V7M: okresy od {@link #PIERWSZY_OKRES}.
 */
public final class JpkV7OkresStruktury {

    public static final YearMonth PIERWSZY_OKRES = YearMonth.of(2026, Month.FEBRUARY);

    private JpkV7OkresStruktury() {
    }

    public static boolean objety(YearMonth okres) {
        // Null throws NullPointerException named "okres". The first period itself counts as
        // covered, since only periods strictly before it are excluded.
        return !Objects.requireNonNull(okres, "okres").isBefore(PIERWSZY_OKRES);
    }

    public static String komunikatSprzedWzoru(String format,
                                              YearMonth pierwszyOkres,
                                              YearMonth okres) {
        // The first period is a parameter rather than PIERWSZY_OKRES, so callers can reuse the
        // message for other formats and thresholds.
        return format + " stosuje się za okresy od " + miesiacRok(pierwszyOkres)
                + ". Za " + miesiacRok(okres)
                + " obowiązuje wcześniejszy wzór, którego program nie tworzy.";
    }

    private static String miesiacRok(YearMonth okres) {
        // Locale.ROOT keeps the digits plain; month 3 prints as a zero-padded 03, a dot, then the
        // year.
        return String.format(Locale.ROOT, "%02d.%d", okres.getMonthValue(), okres.getYear());
    }
}
