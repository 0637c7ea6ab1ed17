/*
 * Builds one complete invoice, maps it with FakturaMapperServiceImpl and validates the result,
 * then renders it through InvoiceExporterServiceImpl. The HTML preview is searched for the
 * parties, the line, the sums and the payment data in Polish, and for one English label. The PDF
 * is checked only by its header bytes. A second test breaks the mapped model to see which schema
 * elements validation names, and a third switches the kind to a correction.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.FakturaMapperServiceImpl;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.collections.FXCollections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An invoice as the program maps it to FA(3) XML passes the schema in /xsd/fa3/schemat.xsd, and
 * the stylesheets turn it into an HTML preview (parties, lines, sums, payment) and a PDF.
 */
class InvoiceExporterServiceImplTest {

    @TempDir
    Path dir;

    /**
     * A full sale whose amounts agree: 10 h at 100.00 give 1000.00 net, 23% of that is 230.00 VAT,
     * and the gross is 1230.00. The same sums are set on the line and on the invoice.
     */
    static FakturaDb invoice() {
        FakturaDb db = new FakturaDb();
        db.setNumerFaktury("FV/7/2026");
        db.setRodzajFaktury("VAT");
        db.setKodWaluty("PLN");
        db.setDataWystawienia(LocalDate.of(2026, 3, 2));
        db.setSprzedawcaNip("5261040828");
        db.setSprzedawcaNazwa("Sprzedawca Sp. z o.o.");
        db.setSprzedawcaAdresKodKraju("PL");
        db.setSprzedawcaAdresL1("ul. Prosta 1, 00-001 Warszawa");
        db.setNabywcaNip("7740001454");
        db.setNabywcaNazwa("Nabywca SA");
        db.setNabywcaAdresKodKraju("PL");
        db.setNabywcaAdresL1("ul. Krzywa 2, 87-100 Toruń");
        FakturaPozycja p = new FakturaPozycja();
        p.setNrWierszaFa(1);
        p.setNazwa("Usługa programistyczna");
        p.setJednostkaMiary("h");
        p.setIlosc(new BigDecimal("10"));
        p.setCenaNetto(new BigDecimal("100.00"));
        p.setWartoscNetto(new BigDecimal("1000.00"));
        p.setStawkaVat("23");
        p.setKwotaVat(new BigDecimal("230.00"));
        p.setWartoscBrutto(new BigDecimal("1230.00"));
        db.setPozycje(FXCollections.observableArrayList(p));
        db.setNetto23(new BigDecimal("1000.00"));
        db.setVat23(new BigDecimal("230.00"));
        db.setKwotaOgol(new BigDecimal("1230.00"));
        db.setFormaPlatnosci(6);
        db.setNumerRachunku("61109010140000071219812874");
        db.setTerminPlatnosci(LocalDate.of(2026, 3, 16));
        return db;
    }

    @Test
    void mappedInvoiceValidatesAndRendersToHtmlAndPdf() throws Exception {
        FakturaMapperServiceImpl mapper = new FakturaMapperServiceImpl();
        FakturaDb db = invoice();

        // validate returns the schema's error messages, so an empty list means the mapped invoice
        // passes.
        assertEquals(List.of(), mapper.validate(mapper.mapToFakturaJAXB(db)));

        InvoiceExporterServiceImpl exporter = new InvoiceExporterServiceImpl(mapper);
        // Non-breaking space entities are turned into plain spaces so that amounts with Polish
        // grouping, such as 1 000,00, match.
        String html = exporter.generateHtml(db, null, null, InvoicePreviewLanguage.PL).replace("&nbsp;", " ");
        for (String expected : List.of("Faktura VAT", "FV/7/2026", "Sprzedawca Sp. z o.o.", "5261040828",
                "Nabywca SA", "Usługa programistyczna", "1 000,00", "230,00", "1 230,00",
                "16.03.2026", "Przelew", "61109010140000071219812874")) {
            assertTrue(html.contains(expected), expected + " missing in the preview");
        }
        assertTrue(exporter.generateHtml(db, null, null, InvoicePreviewLanguage.EN).contains("Bank transfer"));

        File pdf = dir.resolve("fv.pdf").toFile();
        exporter.exportToPdf(db, pdf, null, null, InvoicePreviewLanguage.PL);
        // The first five bytes, read as ISO-8859-1 with one character per byte, must start with
        // the PDF header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), 0, 5, java.nio.charset.StandardCharsets.ISO_8859_1)
                .startsWith("%PDF"));
    }

    @Test
    void schemaRefusesAnInvoiceWithoutNumberOrBuyer() {
        FakturaMapperServiceImpl mapper = new FakturaMapperServiceImpl();
        FakturaDb db = invoice();
        db.setNumerFaktury(null);
        var faktura = mapper.mapToFakturaJAXB(db);

        List<String> errors = mapper.validate(faktura);
        // With only the number missing, exactly one error is expected, and it names P_2.
        assertEquals(1, errors.size(), errors.toString());
        assertTrue(errors.get(0).contains("P_2"), errors.toString());

        // The mapped model can be changed and validated again: the number is restored and the
        // buyer removed, so the errors now name Podmiot2.
        faktura.getFa().setP2("FV/7/2026");
        faktura.setPodmiot2(null);
        assertTrue(mapper.validate(faktura).toString().contains("Podmiot2"));
    }

    @Test
    void correctionUsesTheCorrectionStylesheet() throws Exception {
        FakturaMapperServiceImpl mapper = new FakturaMapperServiceImpl();
        FakturaDb db = invoice();
        // A KOR kind with a correction reason must switch the preview to the correction headings
        // and show the reason.
        db.setRodzajFaktury("KOR");
        db.setPrzyczynaKorekty("Błędna cena");

        String html = new InvoiceExporterServiceImpl(mapper).generateHtml(db, null, null, InvoicePreviewLanguage.PL);

        assertTrue(html.contains("Faktura korygująca"));
        assertTrue(html.contains("Dane korekty"));
        assertTrue(html.contains("Błędna cena"));
    }
}
