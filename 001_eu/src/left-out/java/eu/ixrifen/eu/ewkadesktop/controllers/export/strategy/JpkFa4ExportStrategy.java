/*
 * Produces the JPK_FA(4) XML through the abstract XML strategy, whose export method calls
 * renderXml and writes the returned string to the target file. The capabilities turn on the
 * explicit date range and require the tax office code. obejmuje narrows invoices to sales with the
 * direction classifier. renderXml applies that same test again, validates the sales, logs any
 * warnings and stops on errors. Otherwise it hands the sales, the normalised office code and the
 * model's date range to the converter.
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
 * Eksport JPK_FA(4) — faktury sprzedazy za wybrany zakres dat, po walidacji danych.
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
     * Zdolnosci formatu: format ma jawny zakres dat, wymaga kodu urzedu skarbowego i jest
     * eksportem sprzedazy ({@link #obejmuje(FakturaDb)}).
     */
    private static final FormatCapabilities CAPABILITIES = new FormatCapabilities(true, FormatCapabilities.PeriodSelector.NONE, false, true, ExportPeriodBasis.ISSUE_DATE);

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
        return "jpk_fa4_" + today + ".xml";
    }

    @Override
    public boolean obejmuje(FakturaDb faktura) {
        return InvoiceDirectionClassifier.isSalesForExport(faktura);
    }

    @Override
    protected String renderXml(InvoiceExportModel model, List<FakturaDb> invoices) {
        // Tylko sprzedaz.
        List<FakturaDb> sales = invoices.stream().filter(this::obejmuje).toList();
        // Validation sees only the filtered sales, so problems in purchase invoices from the input
        // list never block this export.
        JpkFaExportValidator.JpkFaValidationResult result = validator.validate(sales);
        result.warnings().forEach(w -> log.warn("Walidacja JPK_FA (ostrzeżenie): {}", w));
        if (result.hasErrors()) {
            // The base export catches only the partial-export exception, so this one escapes
            // before Files.writeString and no file is created; every error message goes on its own
            // line.
            throw new IllegalStateException("Walidacja JPK_FA nie powiodła się — popraw dane nabywcy przed eksportem:\n" + String.join("\n", result.errors()));
        }
        // requireKodUrzedu trims and re-checks the code here even if validate already ran; both
        // From and To dates are expected to be filled, since their values are passed on unchecked.
        return jpkXmlConverter.convertToJpkFa4(sales, requireKodUrzedu(model), model.getDateFrom().get(), model.getDateTo().get());
    }
}
