/*
 * Builds the quarterly JPK_V7K3 XML for one month taken from the model's year and month fields,
 * with invoices assigned by tax period and JpkV7OkresStruktury.PIERWSZY_OKRES as the earliest
 * accepted period. prepareModel lets the model apply its JPK period defaults for this format.
 * wyborSpozaOkresu runs only when the mode is FULL, the month ends a quarter and a context NIP is
 * given; it then selects the two previous months' invoices and stores that selection in the model.
 * renderXml later reuses the stored selection to build a quarter context. With nothing stored, it
 * derives the NIP from the invoices and selects again, and without a NIP it passes no context.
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

/**
 * Eksport JPK_V7K3 — kwartalny wariant JPK_V7 za wybrany miesiac.
 *
 * <p>W trybie pelnym, dla miesiaca konczacego kwartal, do eksportu dolaczany jest kontekst dwoch poprzednich
 * miesiecy kwartalu.
 */
public class JpkV7K3ExportStrategy extends AbstractXmlExportStrategy {

    private final JpkXmlConverter jpkXmlConverter;
    private final ExportInvoiceSelector invoiceSelector;

    @Inject
    public JpkV7K3ExportStrategy(JpkXmlConverter jpkXmlConverter, ExportInvoiceSelector invoiceSelector) {
        this.jpkXmlConverter = jpkXmlConverter;
        this.invoiceSelector = invoiceSelector;
    }

    /**
     * Zdolnosci formatu: wybor miesiaca, wymagany kod urzedu skarbowego, podstawa okresu podatkowego.
     */
    private static final FormatCapabilities CAPABILITIES = new FormatCapabilities(false, FormatCapabilities.PeriodSelector.MONTH, false, true, ExportPeriodBasis.TAX_PERIOD, JpkV7OkresStruktury.PIERWSZY_OKRES);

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
        // The year is held as text and parsed to an int, so a non-numeric year throws
        // NumberFormatException here.
        YearMonth wybrany = okres(model);
        ExportInvoiceSelector.Wybor wybor = null;
        // Na koniec kwartalu w trybie pelnym dobieramy faktury z dwoch poprzednich miesiecy.
        if (model.getExportMode().get() == JpkExportMode.FULL && isEndOfQuarter(wybrany)
                && kontekstNip != null && !kontekstNip.isBlank()) {
            wybor = wybierzPoprzednieMiesiace(kontekstNip, wybrany);
        }
        // The model is overwritten on every call, with null when the condition fails, so a
        // selection left over from an earlier month or mode cannot reach renderXml.
        model.setWyborPoprzednichMiesiecy(wybor);
        return java.util.Optional.ofNullable(wybor);
    }

    @Override
    protected String renderXml(InvoiceExportModel model, List<FakturaDb> invoices) {
        YearMonth yearMonth = okres(model);
        JpkExportMode mode = model.getExportMode().get();
        // The quarter context is null for any mode other than FULL and for any month other than 3,
        // 6, 9 or 12.
        return jpkXmlConverter.convertToJpkV7K3(invoices, requireKodUrzedu(model), yearMonth, mode,
                buildQuarterContextIfNeeded(model, invoices, yearMonth, mode),
                model.getCelZlozenia().get());
    }

    private static YearMonth okres(InvoiceExportModel model) {
        return YearMonth.of(
                Integer.parseInt(model.getJpkYear().get()),
                model.getJpkMonth().get());
    }

    private JpkV7QuarterContext buildQuarterContextIfNeeded(InvoiceExportModel model, List<FakturaDb> invoices,
                                                            YearMonth yearMonth, JpkExportMode mode) {
        // In FULL mode June continues past this check, while May, or June in any other mode, gives
        // the converter no quarter context.
        if (mode != JpkExportMode.FULL || !isEndOfQuarter(yearMonth)) {
            return null;
        }
        // Uzywamy wyboru zapisanego w modelu; bez niego dobieramy poprzednie miesiace po NIP-ie z faktur.
        ExportInvoiceSelector.Wybor wybor = model.getWyborPoprzednichMiesiecy();
        if (wybor == null) {
            // Reached when no selection was stored, for example because wyborSpozaOkresu had no
            // NIP; the first non-blank context NIP among the exported invoices is used, and with
            // none the context is skipped.
            String nip = resolveKontekstNip(invoices);
            if (nip == null) {
                return null;
            }
            wybor = wybierzPoprzednieMiesiace(nip, yearMonth);
        }
        // The selection is read with the model's current include-unissued flag, which decides
        // which of its invoices enter the quarter context.
        return JpkV7QuarterContext.forQuarterEnding(yearMonth, wybor.faktury(model.getIncludeUnissued().get()));
    }

    /** Faktury z dwoch miesiecy poprzedzajacych wybrany miesiac, wg okresu podatkowego. */
    private ExportInvoiceSelector.Wybor wybierzPoprzednieMiesiace(String nip, YearMonth wybrany) {
        // For a chosen June the range runs from April 1 to May 31 and is matched by tax period
        // rather than issue date.
        return invoiceSelector.wybierz(nip, wybrany.minusMonths(2).atDay(1),
                wybrany.minusMonths(1).atEndOfMonth(), ExportPeriodBasis.TAX_PERIOD);
    }

    private boolean isEndOfQuarter(YearMonth yearMonth) {
        int month = yearMonth.getMonthValue();
        return month == 3 || month == 6 || month == 9 || month == 12;
    }

    private String resolveKontekstNip(List<FakturaDb> invoices) {
        if (invoices == null || invoices.isEmpty()) {
            return null;
        }
        // Pierwszy niepusty NIP kontekstu wsrod faktur.
        for (FakturaDb f : invoices) {
            // Null entries and blank NIPs are skipped, and the first match wins even if later
            // invoices carry a different NIP.
            if (f != null && f.getKontekstNip() != null && !f.getKontekstNip().isBlank()) {
                return f.getKontekstNip();
            }
        }
        return null;
    }
}
