package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixrifen.eu.ewkadesktop.model.dto.UpoImportResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.UpoImportResult.Status;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaUpoMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaUpoDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A UPO file is checked against /xsd/upo42/UPO-v4_2.xsd, read back, and attached to the invoice
 * with the KSeF number it confirms; a file that does not match the schema is refused.
 */
class UpoImportServiceImplTest {

    private static final String KSEF = "5261040828-20260302-0A1B2C3D4E5F-AB";

    private static final String UPO = """
            <?xml version="1.0" encoding="UTF-8"?>
            <Potwierdzenie xmlns="http://upo.schematy.mf.gov.pl/KSeF/v4-2" wersjaSchemy="4-2">
              <NazwaPodmiotuPrzyjmujacego>Ministerstwo Finansów</NazwaPodmiotuPrzyjmujacego>
              <NumerReferencyjnySesji>20260302-SO-5261040828-AAAAAAAAAA-01</NumerReferencyjnySesji>
              <Uwierzytelnienie><IdKontekstu><Nip>5261040828</Nip></IdKontekstu></Uwierzytelnienie>
              <NazwaStrukturyLogicznej>schemat.xsd</NazwaStrukturyLogicznej>
              <KodFormularza>FA (3)</KodFormularza>
              <Dokument>
                <NipSprzedawcy>5261040828</NipSprzedawcy>
                <NumerKSeFDokumentu>%s</NumerKSeFDokumentu>
                <NumerFaktury>FV/7/2026</NumerFaktury>
                <DataWystawieniaFaktury>2026-03-02</DataWystawieniaFaktury>
                <DataPrzeslaniaDokumentu>2026-03-02T10:00:00Z</DataPrzeslaniaDokumentu>
                <DataNadaniaNumeruKSeF>2026-03-02T10:00:05Z</DataNadaniaNumeruKSeF>
                <SkrotDokumentu>abc=</SkrotDokumentu>
              </Dokument>
              %s
            </Potwierdzenie>""";

    private static final String SIGNATURE = "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
            + "<ds:SignedInfo/></ds:Signature>";

    @TempDir
    Path dir;

    private final List<FakturaUpoDb> saved = new ArrayList<>();

    private UpoImportServiceImpl service() {
        FakturaService faktury = (FakturaService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FakturaService.class}, (p, m, a) -> {
                    if (m.getName().equals("findByNumerKsef")) {
                        if (!KSEF.equals(a[0]) || !"5261040828".equals(a[1])) {
                            return null;
                        }
                        FakturaDb f = new FakturaDb();
                        f.setId(42);
                        return f;
                    }
                    throw new UnsupportedOperationException(m.getName());
                });
        FakturaUpoMapper upo = (FakturaUpoMapper) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FakturaUpoMapper.class}, (p, m, a) -> switch (m.getName()) {
                    case "findByFakturaId" -> null;
                    case "create" -> {
                        saved.add((FakturaUpoDb) a[0]);
                        yield null;
                    }
                    default -> throw new UnsupportedOperationException(m.getName());
                });
        return new UpoImportServiceImpl(faktury, upo);
    }

    private List<UpoImportResult> importuj(String xml) throws Exception {
        Path file = dir.resolve("upo.xml");
        Files.writeString(file, xml, StandardCharsets.UTF_8);
        Kontekst kontekst = new Kontekst();
        kontekst.setNip("5261040828");
        return service().importFromFile(file.toFile(), kontekst);
    }

    @Test
    void signedUpoReadsBackAndIsAttachedToItsInvoice() throws Exception {
        String xml = UPO.formatted(KSEF, SIGNATURE);

        List<UpoImportResult> results = importuj(xml);

        assertEquals(1, results.size());
        assertEquals(Status.ATTACHED, results.get(0).status(), results.get(0).reason());
        assertEquals("FV/7/2026", results.get(0).numerFaktury());
        assertEquals(1, saved.size());
        assertEquals(42, saved.get(0).getFakturaId());
        assertArrayEquals(xml.getBytes(StandardCharsets.UTF_8), saved.get(0).getTresc());
    }

    @Test
    void upoThatBreaksTheSchemaIsRefused() throws Exception {
        // An unknown element in place of the signature, and a document without its KSeF number.
        assertEquals(Status.REJECTED_XSD, importuj(UPO.formatted(KSEF, "<Inne>x</Inne>")).get(0).status());
        assertEquals(Status.REJECTED_XSD, importuj(UPO.formatted(KSEF, "")
                .replace("<NumerKSeFDokumentu>" + KSEF + "</NumerKSeFDokumentu>", "")).get(0).status());
        assertEquals(List.of(), saved);
    }
}
