/*
 * Declares conversion of an invoice list into JPK XML returned as a String. JPK_FA(4) covers a
 * LocalDate range, while JPK_V7M(3) is monthly and JPK_V7K(3) quarterly, both for a YearMonth and
 * a JpkExportMode. Each V7 form has a second overload that also takes a CelZlozeniaJpk.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.integration;

import eu.ixrifen.eu.ewkadesktop.enums.CelZlozeniaJpk;
import eu.ixrifen.eu.ewkadesktop.enums.JpkExportMode;
import eu.ixrifen.eu.ewkadesktop.model.dto.JpkV7QuarterContext;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

/**
 * Kontrakt konwersji faktur do XML JPK_FA(4) oraz JPK_V7M(3) i JPK_V7K(3).
 */
public interface JpkXmlConverter {

    String convertToJpkFa4(List<FakturaDb> faktury, String nip, LocalDate startDate, LocalDate endDate);

    String convertToJpkV7M3(List<FakturaDb> faktury, String nip, YearMonth okres, JpkExportMode trybProcesu);

    String convertToJpkV7M3(List<FakturaDb> faktury, String nip, YearMonth okres, JpkExportMode trybProcesu,
                            CelZlozeniaJpk celZlozenia);

    /**
     * Unlike the monthly form, the quarterly form also requires a JpkV7QuarterContext.
     */
    String convertToJpkV7K3(List<FakturaDb> faktury, String nip, YearMonth okres, JpkExportMode trybProcesu,
                            JpkV7QuarterContext kontekst);

    String convertToJpkV7K3(List<FakturaDb> faktury, String nip, YearMonth okres, JpkExportMode trybProcesu,
                            JpkV7QuarterContext kontekst, CelZlozeniaJpk celZlozenia);
}
