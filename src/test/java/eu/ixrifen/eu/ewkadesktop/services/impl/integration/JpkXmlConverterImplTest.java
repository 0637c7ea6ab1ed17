/*
 * Builds one seller invoice, runs it through the JPK converter for the invoice file and both
 * declaration variants, and checks key fragments of the returned XML. The second test skips the
 * converter and marshals the detailed-positions beans of the monthly and quarterly declaration
 * models directly with JAXB, then compares where their refund fields land in the text. The two
 * tests share no state, and each creates its own objects.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.enums.JpkExportMode;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;

import java.io.StringWriter;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/**
 * JPK_FA(4), JPK_V7M(3) and JPK_V7K(3) built from an invoice pass the schemas in /xsd/jpk*; the
 * converter checks each document against its schema before returning it and throws otherwise. The
 * refund positions of the declaration are written in the schema's sequence.
 */
class JpkXmlConverterImplTest {

    @Test
    void jpkDocumentsMatchTheirSchemas() {
        JpkXmlConverterImpl converter = new JpkXmlConverterImpl();
        FakturaDb faktura = ProgramDb.fakturaSprzedawcy("FV/1/2026");
        // The KodPocztowy assertion below expects the postal code taken from this address line.
        faktura.setSprzedawcaAdresL2("00-001 Warszawa");
        List<FakturaDb> faktury = List.of(faktura);
        YearMonth marzec = YearMonth.of(2026, 3);

        String fa4 = converter.convertToJpkFa4(faktury, "1471", LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 31));
        assertTrue(fa4.contains("<P_2A>FV/1/2026</P_2A>"), fa4);
        assertTrue(fa4.contains("KodPocztowy>00-001<"), fa4);

        // Every export mode is run, so each mode produces and checks its own declaration output.
        // The quarterly call passes null as its last argument.
        for (JpkExportMode tryb : JpkExportMode.values()) {
            String v7m = converter.convertToJpkV7M3(faktury, "1471", marzec, tryb);
            assertTrue(v7m.contains("<K_20>230.00</K_20>"), v7m);
            String v7k = converter.convertToJpkV7K3(faktury, "1471", marzec, tryb, null);
            assertTrue(v7k.contains("<DowodSprzedazy>FV/1/2026</DowodSprzedazy>"), v7k);
        }
    }

    @Test
    void refundPositionsAreWrittenInTheSchemaSequence() throws Exception {
        var m = new eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.JPK.Deklaracja.PozycjeSzczegolowe();
        // Each refund field is given a value so that its element is present in the marshalled text
        // and can be located.
        m.setP540((byte) 1);
        m.setP55((byte) 1);
        m.setP56((byte) 1);
        m.setP560((byte) 1);
        m.setP58((byte) 1);
        var k = new eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.JPK.Deklaracja.PozycjeSzczegolowe();
        k.setP540((byte) 1);
        k.setP55((byte) 1);
        k.setP56((byte) 1);
        k.setP560((byte) 1);
        k.setP58((byte) 1);
        for (Object pozycje : List.of(m, k)) {
            @SuppressWarnings("unchecked")
            Class<Object> typ = (Class<Object>) pozycje.getClass();
            StringWriter xml = new StringWriter();
            // The JAXBElement wrapper supplies the element name, so the nested bean type can be
            // marshalled on its own.
            JAXBContext.newInstance(typ).createMarshaller()
                    .marshal(new JAXBElement<>(new QName("PozycjeSzczegolowe"), typ, pozycje), xml);
            String s = xml.toString();
            // indexOf finds the first opening tag of each element. The trailing > keeps "P_56>"
            // from matching inside "P_560>", because there the next character is 0.
            int p540 = s.indexOf("P_540>"), p55 = s.indexOf("P_55>"), p56 = s.indexOf("P_56>"),
                    p560 = s.indexOf("P_560>"), p58 = s.indexOf("P_58>");
            // This chain holds only when the five elements appear in ascending order, so P_540
            // must come before P_55 even though 540 is the larger number.
            assertTrue(p540 < p55 && p55 < p56 && p56 < p560 && p560 < p58, s);
        }
    }
}
