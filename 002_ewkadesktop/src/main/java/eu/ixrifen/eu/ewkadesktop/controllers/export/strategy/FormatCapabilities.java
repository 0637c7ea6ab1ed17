package eu.ixrifen.eu.ewkadesktop.controllers.export.strategy;

import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;

import java.time.YearMonth;

/**
 * Declarative capabilities of an export format.
 *
 * @param allowsCustomDateRange whether the format supports a free date range.
 * @param periodSelector which period selector to show.
 * @param requiresDepartmentId whether the format requires a department ID.
 * @param requiresKodUrzedu whether the format requires a tax office code.
 * @param allowsCelZlozenia whether the format supports submission purpose selection.
 * @param periodBasis period basis for selected invoices.
 * @param pierwszyOkres optional first JPK period of the format.
 */
public record FormatCapabilities(
        boolean allowsCustomDateRange,
        PeriodSelector periodSelector,
        boolean requiresDepartmentId,
        boolean requiresKodUrzedu,
        boolean allowsCelZlozenia,
        ExportPeriodBasis periodBasis,
        YearMonth pierwszyOkres
) {

    /**
     * Default used when a format declares nothing: no date range, no period selector and no extra
     * fields, with the period based on issue date.
     */
    public static final FormatCapabilities NEUTRAL = new FormatCapabilities(
            false,
            PeriodSelector.NONE,
            false,
            false,
            false,
            ExportPeriodBasis.ISSUE_DATE
    );

    /**
     * Creates capabilities without a first JPK period.
     */
    public FormatCapabilities(
            boolean allowsCustomDateRange,
            PeriodSelector periodSelector,
            boolean requiresDepartmentId,
            boolean requiresKodUrzedu,
            boolean allowsCelZlozenia,
            ExportPeriodBasis periodBasis
    ) {
        // Delegates with a null first period, so pierwszyOkres may be null and callers must allow
        // for that.
        this(
                allowsCustomDateRange,
                periodSelector,
                requiresDepartmentId,
                requiresKodUrzedu,
                allowsCelZlozenia,
                periodBasis,
                null
        );
    }

    /**
     * NONE hides the period selector; MONTH and QUARTER pick one calendar month or one quarter.
     */
    public enum PeriodSelector {
        NONE,
        MONTH,
        QUARTER
    }
}
