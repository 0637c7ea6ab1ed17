/*
 * Runs a company context through a full round trip using the program's own services, across two
 * databases in separate home directories under tmp. In the first database two contexts are
 * created, one is edited with a second bank account and made active in the settings, an invoice is
 * generated as XML and imported from a file, a counterparty is added, and the context is exported
 * to a zip. The context is then deleted, which is refused while it is active, and imported back
 * into the same database. In the second database the same file is previewed and imported, and a
 * repeat preview reports an obstacle.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.model.dto.DaneUsuwaniaKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceImportResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.PodgladImportuKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.dto.PodsumowanieUsuwania;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.KontaBankowe;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstEksportService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstImportService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PostepPracy;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PostepUsuwania;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UsuwanieKontekstuService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceXmlImportService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A company context through the program's own services: saved and edited with bank accounts,
 * switched to, exported with its invoice to a file, imported from that file into a new database,
 * and deleted with its data from the first one.
 */
class KontekstEksportImportJobTest {

    /**
     * NIP of the context that travels; 7740001454 is a second context, also the buyer, and becomes
     * the active one during deletion.
     */
    private static final String NIP = "5261040828";

    @TempDir
    Path tmp;

    /**
     * Bank account with a fixed bank name; the test compares only the numbers.
     */
    private static KontaBankowe konto(String numer) {
        KontaBankowe konto = new KontaBankowe();
        konto.setNumerKonta(numer);
        konto.setBank("Bank");
        return konto;
    }

    @Test
    void contextTravelsToANewDatabaseWithItsInvoices() throws Exception {
        // The test does not create the eksport directory before exporting into it.
        Path plik = tmp.resolve("eksport").resolve("kontekst.zip");
        String xml;
        try (ProgramDb pierwsza = ProgramDb.bezKontekstu(tmp.resolve("home1"))) {
            KontekstService konteksty = pierwsza.get(KontekstService.class);
            Kontekst firma = new Kontekst();
            firma.setNip(NIP);
            firma.setNazwa("Sprzedawca Sp. z o.o.");
            firma.getKontaBankowe().add(konto("PL61109010140000071219812874"));
            konteksty.create(firma);
            Kontekst inna = new Kontekst();
            inna.setNip("7740001454");
            inna.setNazwa("Nabywca SA");
            // A second context is needed so the active setting can later be moved away from NIP.
            konteksty.create(inna);

            // Edit: a new name and a second account; accounts are read back with the context.
            Kontekst edytowany = konteksty.findByNip(NIP);
            edytowany.setNazwa("Sprzedawca Polska Sp. z o.o.");
            edytowany.getKontaBankowe().add(konto("PL27114020040000300201355387"));
            konteksty.update(edytowany);
            Kontekst zapisany = konteksty.findByNip(NIP);
            assertEquals("Sprzedawca Polska Sp. z o.o.", zapisany.getNazwa());
            // Accounts come back in the order they were added, the old one first.
            assertEquals(List.of("PL61109010140000071219812874", "PL27114020040000300201355387"),
                    zapisany.getKontaBankowe().stream().map(KontaBankowe::getNumerKonta).toList());

            // Switch: the program keeps the chosen NIP in its settings.
            UstawieniaService ustawienia = pierwsza.get(UstawieniaService.class);
            ustawienia.saveKontekstNip(NIP);
            assertEquals(NIP, ustawienia.getKontekstNip().orElseThrow());

            FakturaMapperService mapper = pierwsza.get(FakturaMapperService.class);
            // The invoice from ProgramDb.fakturaSprzedawcy is mapped to the JAXB model and
            // serialized; xml is compared later with the stored XML after each import.
            xml = mapper.toXml(mapper.mapToFakturaJAXB(ProgramDb.fakturaSprzedawcy("FV/7/2026")));
            File fa = tmp.resolve("FV_7_2026.xml").toFile();
            Files.writeString(fa.toPath(), xml, StandardCharsets.UTF_8);
            // Imported under the edited context; the reason text becomes the failure message if
            // the status is not SUCCESS.
            InvoiceImportResult wynik = pierwsza.get(InvoiceXmlImportService.class).importFromFile(fa, zapisany);
            assertEquals(InvoiceImportResult.Status.SUCCESS, wynik.status(), wynik.reason());
            Podmiot kontrahent = new Podmiot();
            kontrahent.setKontekst(NIP);
            kontrahent.setNip("7740001454");
            kontrahent.setNazwa("Nabywca SA");
            // This counterparty belongs to NIP and is the one counted by dane and removed by usun.
            pierwsza.get(PodmiotService.class).create(kontrahent);

            KontekstEksportService eksport = pierwsza.get(KontekstEksportService.class);
            // An empty przeszkoda means export is allowed.
            assertTrue(eksport.przeszkoda(NIP).isEmpty());
            // The manifest counts the single invoice imported above.
            assertEquals(1, eksport.eksportuj(NIP, plik, PostepPracy.BRAK).manifest().liczba("faktury"));
            assertTrue(Files.isRegularFile(plik));

            // Delete with its data: refused while it is the active context, done after a switch.
            UsuwanieKontekstuService usuwanie = pierwsza.get(UsuwanieKontekstuService.class);
            // The same dane object gathered here is passed to both usun calls.
            DaneUsuwaniaKontekstu dane = usuwanie.dane(zapisany);
            assertEquals(1, dane.kontrahenci());
            // NIP is still the active context saved in the settings, so deletion throws
            // AktywnyKontekstException.
            assertThrows(UsuwanieKontekstuService.AktywnyKontekstException.class,
                    () -> usuwanie.usun(zapisany, dane, PostepUsuwania.BRAK));
            // Moving the active NIP to the other context lets the same deletion go through.
            ustawienia.saveKontekstNip("7740001454");
            PodsumowanieUsuwania usuniete = usuwanie.usun(zapisany, dane, PostepUsuwania.BRAK);
            assertEquals(1, usuniete.wynik().faktury());
            // After deletion the context lookup gives null and its counterparty list is empty.
            assertNull(konteksty.findByNip(NIP));
            assertEquals(List.of(), pierwsza.get(PodmiotService.class).getAllPodmioty(NIP));

            // Back into the same database, where the ids it used are taken or spent.
            KontekstImportService importu = pierwsza.get(KontekstImportService.class);
            // przygotuj reads the file into a preview; importuj then writes the data using that
            // preview.
            importu.importuj(importu.przygotuj(plik, PostepPracy.BRAK), PostepPracy.BRAK);
            FakturaService faktury = pierwsza.get(FakturaService.class);
            FakturaDb powrot = faktury.findByNumerFakturyAndKontekst("FV/7/2026", NIP);
            // The stored XML, the invoice's one position and both bank accounts come back after
            // the import into the same database.
            assertEquals(xml, faktury.getStoredXmlContent(powrot.getId()));
            assertEquals(1, faktury.findById(powrot.getId()).getPozycje().size());
            assertEquals(2, konteksty.findByNip(NIP).getKontaBankowe().size());
        }

        try (ProgramDb druga = ProgramDb.bezKontekstu(tmp.resolve("home2"))) {
            KontekstImportService importu = druga.get(KontekstImportService.class);
            PodgladImportuKontekstu podglad = importu.przygotuj(plik, PostepPracy.BRAK);
            // A null przeszkoda means the import may go ahead; faktury counts the invoices found
            // in the file.
            assertNull(podglad.przeszkoda());
            assertEquals(1, podglad.faktury());
            importu.importuj(podglad, PostepPracy.BRAK);

            Kontekst zaimportowany = druga.get(KontekstService.class).findByNip(NIP);
            assertEquals("Sprzedawca Polska Sp. z o.o.", zaimportowany.getNazwa());
            assertEquals(2, zaimportowany.getKontaBankowe().size());
            FakturaService faktury = druga.get(FakturaService.class);
            FakturaDb faktura = faktury.findByNumerFakturyAndKontekst("FV/7/2026", NIP);
            assertNotNull(faktura);
            // The gross amount is compared with compareTo, so scale does not matter.
            assertEquals(0, new BigDecimal("1230.00").compareTo(faktura.getKwotaOgol()));
            assertEquals(xml, faktury.getStoredXmlContent(faktura.getId()));
            assertEquals(1, druga.get(PodmiotService.class).getAllPodmioty(NIP).size());

            // The same file a second time: the context is already there.
            PodgladImportuKontekstu ponownie = importu.przygotuj(plik, PostepPracy.BRAK);
            // The preview is dropped with porzuc instead of imported; the obstacle is still
            // readable on it afterwards.
            importu.porzuc(ponownie);
            assertNotNull(ponownie.przeszkoda());
        }
    }
}
