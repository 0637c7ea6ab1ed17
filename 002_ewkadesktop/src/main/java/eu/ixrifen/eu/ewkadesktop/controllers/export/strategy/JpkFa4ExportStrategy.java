/*
 * JPK_FA4 export covering only invoices that obejmuje accepts as sales. Its capabilities allow a
 * free date range, require a tax office code and select by issue date. renderXml filters the input
 * itself, so non-sales invoices never reach the validator or the converter. Validation warnings
 * are only logged. Any validation error aborts the export with an IllegalStateException whose
 * message lists every error on its own line. Otherwise the sales list, the tax office code and the
 * model's date range go to JpkXmlConverter.convertToJpkFa4.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.export.strategy;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceDirectionClassifier;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.JpkXmlConverter;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.validation.JpkFaExportValidator;

import java.time.LocalDate;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * JPK FA(4) export. Only sales invoices are covered; backed by {@link JpkXmlConverter}.
 * The sales invoices are validated in {@link #renderXml} before conversion.
 */
@Slf4j
public class JpkFa4ExportStrategy extends AbstractXmlExportStrategy {

    private final JpkXmlConverter jpkXmlConverter;
    private final JpkFaExportValidator validator;

    @Inject
    public JpkFa4ExportStrategy(JpkXmlConverter jpkXmlConverter, JpkFaExportValidator validator) {
        this.jpkXmlConverter = jpkXmlConverter;
        this.validator = validator;
    }

    /**
     * Arguments in order: free date range on, no period selector, no department ID, tax office
     * code required, no submission purpose, issue-date basis, and no first JPK period.
     */
    private static final FormatCapabilities CAPABILITIES =
            new FormatCapabilities(true, FormatCapabilities.PeriodSelector.NONE, false, true,
                    false, ExportPeriodBasis.ISSUE_DATE);

    @Override
    public ExportFormat format() {
        return ExportFormat.JPK_FA4;
    }

    @Override
    public FormatCapabilities capabilities() {
        return CAPABILITIES;
    }

    @Override
    public String initialFileName(LocalDate today) {
        // LocalDate.toString produces ISO yyyy-MM-dd, so the name is jpk_fa4_ followed by that
        // date and .xml.
        return "jpk_fa4_" + today + ".xml";
    }

    @Override
    public boolean obejmuje(FakturaDb faktura) {
        return InvoiceDirectionClassifier.isSalesForExport(faktura);
    }

    @Override
    protected String renderXml(InvoiceExportModel model, List<FakturaDb> invoices) {
        List<FakturaDb> sales = invoices.stream()
                .filter(this::obejmuje)
                .toList();
        JpkFaExportValidator.JpkFaValidationResult result = validator.validate(sales);
        result.warnings().forEach(w -> log.warn("Walidacja JPK_FA (ostrzeżenie): {}", w));
        if (result.hasErrors()) {
            throw new IllegalStateException("Walidacja JPK_FA nie powiodła się — popraw dane nabywcy przed eksportem:\n"
                    + String.join("\n", result.errors()));
        }
        // The date range is read straight from the model properties. requireKodUrzedu comes from
        // the base class.
        return jpkXmlConverter.convertToJpkFa4(sales, requireKodUrzedu(model),
                model.getDateFrom().get(), model.getDateTo().get());
    }
}
