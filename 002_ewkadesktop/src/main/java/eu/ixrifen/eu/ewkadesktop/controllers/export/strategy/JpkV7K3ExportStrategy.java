/*
 * JPK_V7K3 export for one month chosen through a month selector. Invoices are picked by tax
 * period, and the format accepts a submission purpose. prepareModel sets the JPK period on the
 * model. wyborSpozaOkresu stores a selection of the two preceding months on the model, but only in
 * FULL mode, in a quarter-end month, and with a non-blank context NIP. renderXml then reuses that
 * stored selection to build the quarter context. If none was stored, it derives a NIP from the
 * invoices and selects again. In every other case the converter receives a null quarter context.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.export.strategy;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.enums.CelZlozeniaJpk;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;
import eu.ixrifen.eu.ewkadesktop.enums.JpkExportMode;
import eu.ixrifen.eu.ewkadesktop.helpers.JpkV7OkresStruktury;
import eu.ixrifen.eu.ewkadesktop.model.dto.JpkV7QuarterContext;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.JpkXmlConverter;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.ExportInvoiceSelector;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Optional;

public class JpkV7K3ExportStrategy extends AbstractXmlExportStrategy {

    private final JpkXmlConverter jpkXmlConverter;
    private final ExportInvoiceSelector invoiceSelector;

    @Inject
    public JpkV7K3ExportStrategy(JpkXmlConverter jpkXmlConverter,
                                 ExportInvoiceSelector invoiceSelector) {
        this.jpkXmlConverter = jpkXmlConverter;
        this.invoiceSelector = invoiceSelector;
    }

    private static final FormatCapabilities CAPABILITIES =
            new FormatCapabilities(false, FormatCapabilities.PeriodSelector.MONTH, false, true,
                    true, ExportPeriodBasis.TAX_PERIOD, JpkV7OkresStruktury.PIERWSZY_OKRES);

    @Override
    public ExportFormat format() {
        return ExportFormat.JPK_V7K3;
    }

    @Override
    public FormatCapabilities capabilities() {
        return CAPABILITIES;
    }

    @Override
    public String initialFileName(LocalDate today) {
        return "jpk_v7k3_" + today + ".xml";
    }

    @Override
    public void prepareModel(InvoiceExportModel model) {
        model.applyJpkPeriod(ExportFormat.JPK_V7K3);
    }

    @Override
    public Optional<ExportInvoiceSelector.Wybor> wyborSpozaOkresu(InvoiceExportModel model, String kontekstNip) {
        YearMonth period = okres(model);
        // In every case where the conditions fail, null is written to the model. This clears a
        // selection left over from an earlier period or mode.
        ExportInvoiceSelector.Wybor wybor = model.getExportMode().get() == JpkExportMode.FULL && isEndOfQuarter(period)
                && kontekstNip != null && !kontekstNip.isBlank() ? wybierzPoprzednieMiesiace(kontekstNip, period) : null;
        model.setWyborPoprzednichMiesiecy(wybor);
        return Optional.ofNullable(wybor);
    }

    @Override
    protected String renderXml(InvoiceExportModel model, List<FakturaDb> invoices) {
        YearMonth period = okres(model);
        JpkExportMode mode = model.getExportMode().get();
        // The quarter context is computed before the call and may be null. The submission purpose
        // is read from the model unchecked.
        return jpkXmlConverter.convertToJpkV7K3(invoices,
                requireKodUrzedu(model),
                period,
                mode,
                buildQuarterContextIfNeeded(model, invoices, period, mode),
                model.getCelZlozenia().get());
    }

    private static YearMonth okres(InvoiceExportModel model) {
        // Integer.parseInt throws NumberFormatException for a non-numeric year string.
        // YearMonth.of throws DateTimeException for a month outside 1 to 12.
        return YearMonth.of(Integer.parseInt(model.getJpkYear().get()), model.getJpkMonth().get());
    }

    private JpkV7QuarterContext buildQuarterContextIfNeeded(InvoiceExportModel model, List<FakturaDb> invoices,
                                                            YearMonth period, JpkExportMode mode) {
        if (mode != JpkExportMode.FULL || !isEndOfQuarter(period)) {
            return null;
        }
        ExportInvoiceSelector.Wybor wybor = model.getWyborPoprzednichMiesiecy();
        if (wybor == null) {
            // This fallback runs when wyborSpozaOkresu was not called first, or stored null. With
            // no usable NIP, no quarter context is built.
            String nip = resolveKontekstNip(invoices);
            if (nip == null) {
                return null;
            }
            wybor = wybierzPoprzednieMiesiace(nip, period);
        }
        // The include-unissued flag decides which invoices of the stored selection go into the
        // quarter context.
        return JpkV7QuarterContext.forQuarterEnding(period, wybor.faktury(model.getIncludeUnissued().get()));
    }

    /**
     * Covers the two months before the period, on the tax-period basis. For month 6, the range
     * runs from the first day of month 4 to the last day of month 5. For month 3 it is month 1 to
     * month 2 of the same year.
     */
    private ExportInvoiceSelector.Wybor wybierzPoprzednieMiesiace(String nip, YearMonth period) {
        return invoiceSelector.wybierz(nip,
                period.minusMonths(2).atDay(1),
                period.minusMonths(1).atEndOfMonth(),
                ExportPeriodBasis.TAX_PERIOD);
    }

    private boolean isEndOfQuarter(YearMonth period) {
        int m = period.getMonthValue();
        return m == 3 || m == 6 || m == 9 || m == 12;
    }

    /**
     * Returns the first non-blank context NIP among the invoices, skipping null entries. It
     * returns null for a null or empty list, or when no invoice has one.
     */
    private String resolveKontekstNip(List<FakturaDb> invoices) {
        if (invoices == null || invoices.isEmpty()) {
            return null;
        }
        for (FakturaDb f : invoices) {
            if (f != null && f.getKontekstNip() != null && !f.getKontekstNip().isBlank()) {
                return f.getKontekstNip();
            }
        }
        return null;
    }
}
