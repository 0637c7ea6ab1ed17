/*
 * Runs XML import through a ProgramDb opened with bezKontekstu. A seller context is created, an
 * invoice is mapped to FA(3) XML by the program's mapper and written to a file, and the import
 * service stores it. The stored invoice, its total and its stored XML are read back, and repeated
 * imports must be refused. The second test maps an invoice to XML and back onto an existing record
 * to see which fields the file clears.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceImportResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceImportResult.Status;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceXmlImportService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XML import through the program's context: an FA(3) file written by the program's own mapper is
 * stored in the context of its seller, once.
 */
class InvoiceXmlImportJobTest {

    @TempDir
    Path home;

    @Test
    void importsAFileOfTheContextOnce() throws Exception {
        try (ProgramDb db = ProgramDb.bezKontekstu(home)) {
            Kontekst sprzedawca = new Kontekst();
            sprzedawca.setNip("5261040828");
            sprzedawca.setNazwa("Sprzedawca Sp. z o.o.");
            db.get(KontekstService.class).create(sprzedawca);
            Kontekst inny = new Kontekst();
            // Never saved to the database; it only offers a NIP that differs from the file's
            // seller.
            inny.setNip("7740001454");

            FakturaMapperService mapper = db.get(FakturaMapperService.class);
            String xml = mapper.toXml(mapper.mapToFakturaJAXB(ProgramDb.fakturaSprzedawcy("FV/1/2026")));
            File file = home.resolve("FV_1_2026.xml").toFile();
            Files.writeString(file.toPath(), xml, StandardCharsets.UTF_8);

            InvoiceXmlImportService service = db.get(InvoiceXmlImportService.class);
            InvoiceImportResult wynik = service.importFromFile(file, sprzedawca);
            assertEquals(Status.SUCCESS, wynik.status(), wynik.reason());
            FakturaService faktury = db.get(FakturaService.class);
            FakturaDb zapisana = faktury.findByNumerFakturyAndKontekst("FV/1/2026", "5261040828");
            assertNotNull(zapisana);
            // compareTo ignores BigDecimal scale, so 1230.00 matches whatever scale was stored.
            assertEquals(0, new BigDecimal("1230.00").compareTo(zapisana.getKwotaOgol()));
            // The file's text must be kept unchanged as the stored XML.
            assertEquals(xml, faktury.getStoredXmlContent(zapisana.getId()));

            // The same file again is a duplicate; offered to another context, it counts as a
            // purchase.
            assertEquals(Status.REJECTED_DUPLICATE, service.importFromFile(file, sprzedawca).status());
            assertEquals(Status.REJECTED_PURCHASE, service.importFromFile(file, inny).status());
        }
    }

    @Test
    void reReadingAFileWithoutDueDateOrTransportClearsTheOldOnes() {
        try (ProgramDb db = ProgramDb.bezKontekstu(home)) {
            FakturaMapperService mapper = db.get(FakturaMapperService.class);
            FakturaDb plik = ProgramDb.fakturaSprzedawcy("FV/2/2026");
            plik.setFormaPlatnosci(6);
            // The payment form and delivery terms make the mapped XML carry the payment and
            // transaction-terms parts read below, while the due date and transport stay unset.
            plik.setWarunkiDostawy("FCA");
            Faktura xml = mapper.mapToFakturaJAXB(plik);
            assertTrue(xml.getFa().getPlatnosc().getTerminPlatnoscis().isEmpty());
            assertTrue(xml.getFa().getWarunkiTransakcji().getTransports().isEmpty());

            FakturaDb zapisana = ProgramDb.fakturaSprzedawcy("FV/2/2026");
            zapisana.setTerminPlatnosci(LocalDate.of(2026, 3, 16));
            zapisana.setOpisLadunku("Palety");
            // The XML is read onto a record that still has a due date and a cargo description;
            // values the file lacks must be cleared, not kept.
            FakturaDb odczytana = mapper.mapToFakturaDb(xml, zapisana);

            assertNull(odczytana.getTerminPlatnosci());
            assertNull(odczytana.getOpisLadunku());
            // Mapping the result back must not bring the cleared parts back.
            Faktura ponownie = mapper.mapToFakturaJAXB(odczytana);
            assertTrue(ponownie.getFa().getPlatnosc().getTerminPlatnoscis().isEmpty());
            assertTrue(ponownie.getFa().getWarunkiTransakcji().getTransports().isEmpty());
        }
    }
}
