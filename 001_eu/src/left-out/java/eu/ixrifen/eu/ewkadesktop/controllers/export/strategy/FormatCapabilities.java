package eu.ixrifen.eu.ewkadesktop.controllers.export.strategy;

import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;

import java.time.YearMonth;

/**
 * Zestaw zdolnosci jednego formatu eksportu (wzorzec <em>Parameter Object</em>), deklarowany przez strategie.
 *
 * @param allowsCustomDateRange czy pola «Od»/«Do» biora udzial w eksporcie.
 * @param periodSelector        jaka kontrolka wyboru okresu jest pokazywana ({@link PeriodSelector#NONE} = brak).
 * @param requiresDepartmentId  czy format uzywa numeru oddzialu.
 * @param requiresKodUrzedu     czy wymagany jest 4-cyfrowy kod urzedu skarbowego.
 * @param periodBasis           podstawa przypisania faktur do okresu ({@link ExportPeriodBasis}).
 * @param pierwszyOkres         najwczesniejszy okres rozliczeniowy akceptowany przez format (null = bez ograniczenia).
 */
public record FormatCapabilities(boolean allowsCustomDateRange,
                                 PeriodSelector periodSelector,
                                 boolean requiresDepartmentId,
                                 boolean requiresKodUrzedu,
                                 ExportPeriodBasis periodBasis,
                                 YearMonth pierwszyOkres) {

    /** Zdolnosci neutralne: bez zakresu dat, bez okresu, bez wymaganych pol, wg daty wystawienia. */
    public static final FormatCapabilities NEUTRAL = new FormatCapabilities(false, PeriodSelector.NONE, false, false, ExportPeriodBasis.ISSUE_DATE);

    /** Zdolnosci bez ograniczenia najwczesniejszego okresu. */
    public FormatCapabilities(boolean allowsCustomDateRange, PeriodSelector periodSelector,
                              boolean requiresDepartmentId, boolean requiresKodUrzedu,
                              ExportPeriodBasis periodBasis) {
        // Passing null for pierwszyOkres means the format accepts any settlement period, with no
        // earliest-period limit.
        this(allowsCustomDateRange, periodSelector, requiresDepartmentId, requiresKodUrzedu, periodBasis, null);
    }

    /** Jaka kontrolka wyboru okresu rozliczeniowego jest pokazywana. */
    public enum PeriodSelector {
        /**
         * NONE pairs with formats that use the custom From/To date range instead of a period
         * picker.
         */
        NONE, MONTH, QUARTER
    }
}
