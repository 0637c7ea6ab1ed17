/*
 * Builds an export form over two hand-made format capabilities and walks one InvoiceExportModel
 * through the changes a user makes, checking after each one whether the validator passes. The
 * builder works with JavaFX objects, so startFx runs once and the whole check runs inside onFx on
 * the FX thread. The model is shared by all the steps, so each step starts from the state the
 * previous one left.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.ProgramWindow;
import eu.ixrifen.eu.ewkadesktop.controllers.export.model.DateRangeOption;
import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.FormatCapabilities;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;
import eu.ixrifen.eu.ewkadesktop.helpers.JpkV7OkresStruktury;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;

import net.synedra.validatorfx.ValidationMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The export form offers the formats that have a strategy and checks the fields the chosen format
 * takes: a JPK_V7M file needs the tax office code and a period its structure covers.
 */
class InvoiceExportFormBuilderTest {

    @BeforeAll
    static void startFx() {
        ProgramWindow.startFx();
    }

    @Test
    void formatDecidesWhichFieldsAreChecked() throws Exception {
        ProgramWindow.onFx(() -> {
            check();
            return null;
        });
    }

    private static void check() {
        FormatCapabilities pdf = new FormatCapabilities(true, FormatCapabilities.PeriodSelector.NONE,
                false, false, false, ExportPeriodBasis.ISSUE_DATE);
        FormatCapabilities v7m = new FormatCapabilities(false, FormatCapabilities.PeriodSelector.MONTH,
                false, true, true, ExportPeriodBasis.TAX_PERIOD, JpkV7OkresStruktury.PIERWSZY_OKRES);
        // Map.of has no order, yet the formats come back with PDF_ZIP first.
        InvoiceExportFormBuilder builder = new InvoiceExportFormBuilder(
                Map.of(ExportFormat.JPK_V7M3, v7m, ExportFormat.PDF_ZIP, pdf));
        assertEquals(List.of(ExportFormat.PDF_ZIP, ExportFormat.JPK_V7M3), builder.availableFormats());

        InvoiceExportModel model = new InvoiceExportModel();
        builder.buildFormView(model);
        // A new model is valid for PDF before any field is touched.
        assertTrue(builder.getValidator().validate(), "PDF with the previous month");

        model.getDateRangeOption().set(DateRangeOption.CUSTOM);
        model.getDateFrom().set(LocalDate.of(2026, 5, 1));
        model.getDateTo().set(LocalDate.of(2026, 4, 1));
        assertFalse(builder.getValidator().validate(), "range ending before it starts");
        // Choosing a preset range makes the form valid again.
        model.getDateRangeOption().set(DateRangeOption.PREVIOUS_YEAR);
        assertTrue(builder.getValidator().validate());

        // Switching to the monthly JPK fills in the previous calendar month: run in June 2026,
        // that gives 2026-05-01 to 2026-05-31.
        model.getFormat().set(ExportFormat.JPK_V7M3);
        YearMonth previous = YearMonth.now().minusMonths(1);
        assertEquals(previous.atDay(1), model.getDateFrom().get());
        assertEquals(previous.atEndOfMonth(), model.getDateTo().get());
        assertFalse(builder.getValidator().validate(), "no tax office code");
        model.getKodUrzedu().set("1471");
        assertTrue(builder.getValidator().validate());

        model.getJpkYear().set("2026");
        // Year and month set the range: January 2026 ends on 2026-01-31.
        model.getJpkMonth().set(1);
        assertEquals(LocalDate.of(2026, 1, 31), model.getDateTo().get());
        assertFalse(builder.getValidator().validate(), "period before the structure applies");
        // The failing message names the month the structure applies from.
        assertTrue(builder.getValidator().getValidationResult().getMessages().stream()
                .map(ValidationMessage::getText)
                .anyMatch(t -> t.contains("od 02.2026")));
    }
}
