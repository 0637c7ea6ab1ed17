/*
 * Optima XML export over a free date range, selected by issue date. The capabilities ask for a
 * department ID and no tax office code. przeliczaKursemNbp returns true for this format. renderXml
 * passes the invoices and the resolved department ID to OptimaXmlConverter.convertToOptimaXml.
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

public class OptimaXmlExportStrategy extends AbstractXmlExportStrategy {

    private final OptimaXmlConverter optimaXmlConverter;

    @Inject
    public OptimaXmlExportStrategy(OptimaXmlConverter optimaXmlConverter) {
        this.optimaXmlConverter = optimaXmlConverter;
    }

    private static final FormatCapabilities CAPABILITIES =
            new FormatCapabilities(true, FormatCapabilities.PeriodSelector.NONE, true, false,
                    false, ExportPeriodBasis.ISSUE_DATE);

    @Override
    public ExportFormat format() {
        return ExportFormat.OPTIMA_XML;
    }

    @Override
    public FormatCapabilities capabilities() {
        return CAPABILITIES;
    }

    @Override
    public boolean przeliczaKursemNbp() {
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

    /**
     * Returns the trimmed model value, so "  7 " becomes "7". When the value is null or blank it
     * falls back to "1", so the converter always receives a non-empty ID even though the
     * capabilities mark the field as required.
     */
    private String resolveDepartmentId(InvoiceExportModel model) {
        String rawDepartmentId = model.getDepartmentId().get();
        if (rawDepartmentId != null && !rawDepartmentId.isBlank()) {
            return rawDepartmentId.trim();
        }
        return "1";
    }
}
