/*
 * Writes invoices as XML through the Optima converter, using the explicit date range and a
 * department number but no tax office code. renderXml, called by the base export, passes every
 * given invoice to the converter together with a department number resolved from the model's
 * field.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.export.strategy;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.OptimaXmlConverter;

import java.time.LocalDate;
import java.util.List;

/**
 * Eksport faktur do pliku XML dla Optimy.
 */
public class OptimaXmlExportStrategy extends AbstractXmlExportStrategy {

    private final OptimaXmlConverter optimaXmlConverter;

    @Inject
    public OptimaXmlExportStrategy(OptimaXmlConverter optimaXmlConverter) {
        this.optimaXmlConverter = optimaXmlConverter;
    }

    /** Zdolnosci formatu: jawny zakres dat, numer oddzialu, bez kodu urzedu skarbowego. */
    private static final FormatCapabilities CAPABILITIES =
            new FormatCapabilities(true, FormatCapabilities.PeriodSelector.NONE, true, false, ExportPeriodBasis.ISSUE_DATE);

    @Override
    public ExportFormat format() {
        return ExportFormat.OPTIMA_XML;
    }

    @Override
    public FormatCapabilities capabilities() {
        return CAPABILITIES;
    }

    /** Optima zawsze przelicza kwoty kursem NBP. */
    @Override
    public boolean przeliczaKursemNbp() {
        // Overrides the interface default, which ties NBP conversion to the tax-period basis and
        // would give false for this issue-date format.
        return true;
    }

    @Override
    public String initialFileName(LocalDate today) {
        return "eksport_optima_" + today + ".xml";
    }

    @Override
    protected String renderXml(InvoiceExportModel model, List<FakturaDb> invoices) {
        return optimaXmlConverter.convertToOptimaXml(invoices, resolveDepartmentId(model));
    }

    /** Gdy uzytkownik zostawi pole puste, domyslny oddzial ma wartosc "1". */
    private String resolveDepartmentId(InvoiceExportModel model) {
        String rawDepartmentId = model.getDepartmentId().get();
        // A null or blank field falls back to department "1"; otherwise surrounding spaces are
        // trimmed, so " 12 " becomes "12".
        if (rawDepartmentId == null || rawDepartmentId.isBlank()) {
            return "1";
        }
        return rawDepartmentId.trim();
    }
}
