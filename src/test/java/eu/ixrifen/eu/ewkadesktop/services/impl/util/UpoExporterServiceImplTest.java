package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaUpoService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The UPO view shows the confirmation and each document it confirms, as HTML and as PDF. */
class UpoExporterServiceImplTest {

    private static final String UPO = """
            <?xml version="1.0" encoding="UTF-8"?>
            <Potwierdzenie xmlns="http://upo.schematy.mf.gov.pl/KSeF/v4-2" wersjaSchemy="4-2">
              <NazwaPodmiotuPrzyjmujacego>Ministerstwo Finansów</NazwaPodmiotuPrzyjmujacego>
              <NumerReferencyjnySesji>20260301-SO-1111111111-AAAAAAAAAA-01</NumerReferencyjnySesji>
              <Uwierzytelnienie><IdKontekstu><Nip>1234567890</Nip></IdKontekstu></Uwierzytelnienie>
              <NazwaStrukturyLogicznej>schemat.xsd</NazwaStrukturyLogicznej>
              <KodFormularza>FA (3)</KodFormularza>
              <Dokument>
                <NipSprzedawcy>1234567890</NipSprzedawcy>
                <NumerKSeFDokumentu>1234567890-20260301-ABCDEF-01</NumerKSeFDokumentu>
                <NumerFaktury>FV/1/2026 &lt;A&gt;</NumerFaktury>
                <DataWystawieniaFaktury>2026-03-01</DataWystawieniaFaktury>
                <DataPrzeslaniaDokumentu>2026-03-01T10:00:00Z</DataPrzeslaniaDokumentu>
                <DataNadaniaNumeruKSeF>2026-03-01T10:00:05Z</DataNadaniaNumeruKSeF>
                <SkrotDokumentu>abc=</SkrotDokumentu>
              </Dokument>
            </Potwierdzenie>""";

    @TempDir
    Path dir;

    private static UpoExporterServiceImpl service(String upo) {
        return new UpoExporterServiceImpl((FakturaUpoService) Proxy.newProxyInstance(
                UpoExporterServiceImplTest.class.getClassLoader(), new Class<?>[] {FakturaUpoService.class},
                (p, m, a) -> {
                    if (m.getName().equals("getUpoXml")) {
                        return upo;
                    }
                    throw new UnsupportedOperationException(m.getName());
                }));
    }

    @Test
    void rendersTheUpoAsHtmlAndPdf() throws Exception {
        FakturaDb faktura = new FakturaDb();
        faktura.setId(7);

        String pl = service(UPO).generateHtml(faktura, m -> { }, InvoicePreviewLanguage.PL);
        assertTrue(pl.contains("Urzędowe Poświadczenie Odbioru"));
        assertTrue(pl.contains("1234567890-20260301-ABCDEF-01"));
        assertTrue(pl.contains("FV/1/2026 &lt;A&gt;"), "values are escaped");
        assertTrue(pl.contains("20260301-SO-1111111111-AAAAAAAAAA-01"));
        String en = service(UPO).generateHtml(faktura, m -> { }, InvoicePreviewLanguage.EN);
        assertTrue(en.contains("Official Receipt Confirmation"));

        File pdf = dir.resolve("upo.pdf").toFile();
        service(UPO).exportToPdf(faktura, pdf, m -> { }, InvoicePreviewLanguage.PL);
        byte[] head = new byte[5];
        System.arraycopy(Files.readAllBytes(pdf.toPath()), 0, head, 0, 5);
        assertEquals("%PDF-", new String(head, StandardCharsets.US_ASCII));

        assertThrows(IllegalStateException.class,
                () -> service(null).generateHtml(faktura, m -> { }, InvoicePreviewLanguage.PL));
    }
}
