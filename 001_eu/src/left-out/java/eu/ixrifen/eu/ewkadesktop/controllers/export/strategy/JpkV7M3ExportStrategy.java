/*
 * Builds the monthly JPK_V7M3 XML for a single month, with invoices assigned by tax period, the
 * office code required and JpkV7OkresStruktury.PIERWSZY_OKRES as the earliest accepted period.
 * prepareModel lets the model apply its JPK period defaults for this format. renderXml, called by
 * the base export, turns the year and month fields into a YearMonth. It then passes every given
 * invoice to the converter together with the export mode and filing purpose. Unlike the quarterly
 * variant, it adds no invoices from other months.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.export.strategy;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.enums.CelZlozeniaJpk;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;
import eu.ixrifen.eu.ewkadesktop.enums.JpkExportMode;
import eu.ixrifen.eu.ewkadesktop.helpers.JpkV7OkresStruktury;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.JpkXmlConverter;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

/**
 * Eksport JPK_V7M3 — miesieczny wariant JPK_V7 za wybrany miesiac.
 */
public class JpkV7M3ExportStrategy extends AbstractXmlExportStrategy {

    private final JpkXmlConverter jpkXmlConverter;

    @Inject
    public JpkV7M3ExportStrategy(JpkXmlConverter jpkXmlConverter) {
        this.jpkXmlConverter = jpkXmlConverter;
    }

    /**
     * Zdolnosci formatu: wybor miesiaca, wymagany kod urzedu skarbowego, podstawa okresu podatkowego.
     */
    private static final FormatCapabilities CAPABILITIES = new FormatCapabilities(false, FormatCapabilities.PeriodSelector.MONTH, false, true, ExportPeriodBasis.TAX_PERIOD, JpkV7OkresStruktury.PIERWSZY_OKRES);

    @Override
    public ExportFormat format() {
        return ExportFormat.JPK_V7M3;
    }

    @Override
    public FormatCapabilities capabilities() {
        return CAPABILITIES;
    }

    @Override
    public String initialFileName(LocalDate today) {
        return "jpk_v7m3_" + today + ".xml";
    }

    @Override
    public void prepareModel(InvoiceExportModel model) {
        model.applyJpkPeriod(ExportFormat.JPK_V7M3);
    }

    @Override
    protected String renderXml(InvoiceExportModel model, List<FakturaDb> invoices) {
        // The year is stored as text and parsed here, so a non-numeric year throws
        // NumberFormatException before any file is written.
        YearMonth yearMonth = YearMonth.of(Integer.parseInt(model.getJpkYear().get()), model.getJpkMonth().get());
        return jpkXmlConverter.convertToJpkV7M3(invoices, requireKodUrzedu(model), yearMonth, model.getExportMode().get(), model.getCelZlozenia().get());
    }
}
