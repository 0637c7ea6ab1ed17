/*
 * Holds the export form's state as JavaFX properties that the form can bind to, with defaults
 * pointing at the previous month. The date range (dateFrom, dateTo) can be set in two ways:
 * applyDateRange fills it from a preset option, while applyJpkPeriod fills it from the JPK year
 * and month fields for the two JPK formats. applyDefaultPeriodForJpkFormat first resets those
 * fields to the previous month and then calls applyJpkPeriod, so the range follows them. Lombok
 * also adds plain getters and setters, and a setter replaces the property object itself, which
 * cuts off bindings made on the old one.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.export.model;

import eu.ixrifen.eu.ewkadesktop.enums.CelZlozeniaJpk;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.enums.JpkExportMode;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.ExportInvoiceSelector;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.TemporalAdjusters;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * Model danych eksportu faktur.
 * Przechowuje wartości pól formularza jako właściwości JavaFX.
 */
@Getter
@Setter
public class InvoiceExportModel {

    private static final String DEFAULT_DEPARTMENT_ID = "1";
    private static final String DEFAULT_KOD_URZEDU = "";

    /**
     * dateFrom and dateTo are written by applyDateRange and applyJpkPeriod; the constructor fills
     * both before any caller reads them.
     */
    private ObjectProperty<LocalDate> dateFrom = new SimpleObjectProperty<>();
    private ObjectProperty<LocalDate> dateTo = new SimpleObjectProperty<>();
    private ObjectProperty<ExportFormat> format = new SimpleObjectProperty<>(ExportFormat.PDF_ZIP);
    private ObjectProperty<DateRangeOption> dateRangeOption = new SimpleObjectProperty<>(DateRangeOption.PREVIOUS_MONTH);

    private ObjectProperty<String> departmentId = new SimpleObjectProperty<>(DEFAULT_DEPARTMENT_ID);
    private ObjectProperty<String> kodUrzedu = new SimpleObjectProperty<>(DEFAULT_KOD_URZEDU);

    /**
     * Number of the previous month, so in January it is 12, and jpkYear below is then the year
     * before.
     */
    private ObjectProperty<Integer> jpkMonth = new SimpleObjectProperty<>(YearMonth.now().minusMonths(1).getMonthValue());
    /**
     * Quarter of the date three months back: in May that is February, so (2 - 1) / 3 + 1 = 1.
     */
    private ObjectProperty<Integer> jpkQuarter = new SimpleObjectProperty<>(resolveQuarter(LocalDate.now().minusMonths(3)));
    private ObjectProperty<String> jpkYear = new SimpleObjectProperty<>(String.valueOf(YearMonth.now().minusMonths(1).getYear()));

    private ObjectProperty<JpkExportMode> exportMode = new SimpleObjectProperty<>(JpkExportMode.FULL);
    private ObjectProperty<CelZlozeniaJpk> celZlozenia = new SimpleObjectProperty<>(CelZlozeniaJpk.PIERWOTNE);

    private BooleanProperty includeUnissued = new SimpleBooleanProperty(false);

    /**
     * Plain field rather than an observable property; it starts null and is reached only through
     * the Lombok getter and setter.
     */
    private ExportInvoiceSelector.Wybor wyborPoprzednichMiesiecy;

    public InvoiceExportModel() {
        applyDateRange(DateRangeOption.PREVIOUS_MONTH);
    }

    public ObjectProperty<LocalDate> dateFromProperty() {
        return dateFrom;
    }

    public ObjectProperty<LocalDate> dateToProperty() {
        return dateTo;
    }

    public ObjectProperty<ExportFormat> formatProperty() {
        return format;
    }

    public ObjectProperty<DateRangeOption> dateRangeOptionProperty() {
        return dateRangeOption;
    }

    public ObjectProperty<String> departmentIdProperty() {
        return departmentId;
    }

    public ObjectProperty<String> kodUrzeduProperty() {
        return kodUrzedu;
    }

    public ObjectProperty<Integer> jpkMonthProperty() {
        return jpkMonth;
    }

    public ObjectProperty<Integer> jpkQuarterProperty() {
        return jpkQuarter;
    }

    public ObjectProperty<String> jpkYearProperty() {
        return jpkYear;
    }

    public ObjectProperty<JpkExportMode> exportModeProperty() {
        return exportMode;
    }

    public ObjectProperty<CelZlozeniaJpk> celZlozeniaProperty() {
        return celZlozenia;
    }

    public BooleanProperty includeUnissuedProperty() {
        return includeUnissued;
    }

    /**
     * A null option falls back to the previous month. Each preset overwrites both dates; CUSTOM
     * leaves whatever the user entered.
     */
    public void applyDateRange(DateRangeOption option) {
        LocalDate today = LocalDate.now();

        if (option == null) {
            option = DateRangeOption.PREVIOUS_MONTH;
        }

        switch (option) {
            case PREVIOUS_MONTH -> {
                YearMonth previousMonth = YearMonth.now().minusMonths(1);
                dateFrom.set(previousMonth.atDay(1));
                dateTo.set(previousMonth.atEndOfMonth());
            }
            case PREVIOUS_QUARTER -> {
                // Three months back always lands in the quarter before the current one. In May:
                // February, quarter 1, start month 1, so the range runs from January 1 to March
                // 31. In January: October of last year, quarter 4, so October 1 to December 31 of
                // that year.
                LocalDate previousQuarterDate = today.minusMonths(3);
                int quarter = (previousQuarterDate.getMonthValue() - 1) / 3 + 1;
                int startMonth = (quarter - 1) * 3 + 1;
                LocalDate start = LocalDate.of(previousQuarterDate.getYear(), startMonth, 1);
                // From the first month of the quarter, two more months ahead, then moved to that
                // month's last day, so the 30- and 31-day ends come out right.
                LocalDate end = start.plusMonths(2).with(TemporalAdjusters.lastDayOfMonth());
                dateFrom.set(start);
                dateTo.set(end);
            }
            case PREVIOUS_6_MONTHS -> {
                YearMonth previousMonth = YearMonth.now().minusMonths(1);
                LocalDate end = previousMonth.atEndOfMonth();
                // Six whole months ending with the previous month: in July the range runs from
                // January 1 to June 30.
                LocalDate start = previousMonth.minusMonths(5).atDay(1);
                dateFrom.set(start);
                dateTo.set(end);
            }
            case PREVIOUS_YEAR -> {
                int year = today.getYear() - 1;
                dateFrom.set(LocalDate.of(year, 1, 1));
                dateTo.set(LocalDate.of(year, 12, 31));
            }
            default -> {
                // Nie nadpisujemy dat dla CUSTOM — użytkownik ustawia je ręcznie.
            }
        }
    }

    /**
     * Does nothing when the year text does not parse, when the month is null or outside 1..12, or
     * when the format is neither JPK type; in those cases both dates keep their earlier values.
     */
    public void applyJpkPeriod(ExportFormat exportFormat) {
        Integer year = parseYear(jpkYear.get());
        if (year == null) {
            return;
        }

        if (exportFormat == ExportFormat.JPK_V7M3) {
            Integer month = jpkMonth.get();
            if (month == null || month < 1 || month > 12) {
                return;
            }
            YearMonth yearMonth = YearMonth.of(year, month);
            dateFrom.set(yearMonth.atDay(1));
            dateTo.set(yearMonth.atEndOfMonth());
            return;
        }

        // This branch also reads jpkMonth and sets one calendar month, the same as the JPK_V7M3
        // branch.
        if (exportFormat == ExportFormat.JPK_V7K3) {
            Integer month = jpkMonth.get();
            if (month == null || month < 1 || month > 12) {
                return;
            }
            YearMonth yearMonth = YearMonth.of(year, month);
            dateFrom.set(yearMonth.atDay(1));
            dateTo.set(yearMonth.atEndOfMonth());
        }
    }

    /**
     * Year and month have to be set before applyJpkPeriod is called, because it reads them from
     * the properties; other formats leave every field unchanged.
     */
    public void applyDefaultPeriodForJpkFormat(ExportFormat exportFormat) {
        if (exportFormat == ExportFormat.JPK_V7M3) {
            YearMonth previousMonth = YearMonth.now().minusMonths(1);
            jpkYear.set(String.valueOf(previousMonth.getYear()));
            jpkMonth.set(previousMonth.getMonthValue());
            applyJpkPeriod(exportFormat);
            return;
        }

        if (exportFormat == ExportFormat.JPK_V7K3) {
            YearMonth previousMonth = YearMonth.now().minusMonths(1);
            jpkYear.set(String.valueOf(previousMonth.getYear()));
            jpkMonth.set(previousMonth.getMonthValue());
            applyJpkPeriod(exportFormat);
        }
    }

    /**
     * Trims surrounding whitespace first; null, blank or non-numeric text gives null, which makes
     * applyJpkPeriod stop.
     */
    private static Integer parseYear(String yearText) {
        if (yearText == null || yearText.isBlank()) {
            return null;
        }
        try {
            return Integer.parseInt(yearText.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static int resolveQuarter(LocalDate date) {
        // Months 1-3 give 1, 4-6 give 2, 7-9 give 3 and 10-12 give 4; e.g. month 8 gives 7 / 3 + 1
        // = 3.
        return (date.getMonthValue() - 1) / 3 + 1;
    }
}
