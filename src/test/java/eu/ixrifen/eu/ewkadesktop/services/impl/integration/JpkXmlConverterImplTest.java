package eu.ixrifen.eu.ewkadesktop.services.impl.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.enums.JpkExportMode;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * JPK_FA(4), JPK_V7M(3) and JPK_V7K(3) built from an invoice pass the schemas in /xsd/jpk*; the
 * converter checks each document against its schema before returning it and throws otherwise.
 */
class JpkXmlConverterImplTest {

    @Test
    void jpkDocumentsMatchTheirSchemas() {
        JpkXmlConverterImpl converter = new JpkXmlConverterImpl();
        FakturaDb faktura = ProgramDb.fakturaSprzedawcy("FV/1/2026");
        // The postal code is taken from this line: "00-001 Warszawa" gives the KodPocztowy 00-001
        // asserted below.
        faktura.setSprzedawcaAdresL2("00-001 Warszawa");
        List<FakturaDb> faktury = List.of(faktura);
        YearMonth marzec = YearMonth.of(2026, 3);

        String fa4 = converter.convertToJpkFa4(faktury, "1471", LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 31));
        assertTrue(fa4.contains("<P_2A>FV/1/2026</P_2A>"), fa4);
        assertTrue(fa4.contains("KodPocztowy>00-001<"), fa4);

        // Every export mode must give a document the schema accepts, since the converter throws
        // otherwise. The same invoice lines show up in each.
        for (JpkExportMode tryb : JpkExportMode.values()) {
            String v7m = converter.convertToJpkV7M3(faktury, "1471", marzec, tryb);
            assertTrue(v7m.contains("<K_20>230.00</K_20>"), v7m);
            String v7k = converter.convertToJpkV7K3(faktury, "1471", marzec, tryb, null);
            assertTrue(v7k.contains("<DowodSprzedazy>FV/1/2026</DowodSprzedazy>"), v7k);
        }
    }
}
