package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.inject.Guice;
import com.google.inject.Injector;

import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceImportResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceImportResult.Status;
import eu.ixrifen.eu.ewkadesktop.modules.EwkaDesktopModule;
import eu.ixrifen.eu.ewkadesktop.modules.KsefIntegrationModule;
import eu.ixrifen.eu.ewkadesktop.modules.PersistenceModule;
import eu.ixrifen.eu.ewkadesktop.modules.SqliteDataSourceProvider;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.Migration;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceXmlImportService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javafx.collections.FXCollections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XML import through the program's context: an FA(3) file written by the program's own mapper is
 * stored in the context of its seller, once.
 */
class InvoiceXmlImportJobTest {

    @TempDir
    Path home;

    private static FakturaDb invoice() {
        FakturaDb db = new FakturaDb();
        db.setNumerFaktury("FV/1/2026");
        db.setRodzajFaktury("VAT");
        db.setKodWaluty("PLN");
        db.setDataWystawienia(LocalDate.of(2026, 3, 2));
        db.setDataSprzedazy(LocalDate.of(2026, 3, 2));
        db.setKontekstNip("5261040828");
        db.setSprzedawcaNip("5261040828");
        db.setSprzedawcaNazwa("Sprzedawca Sp. z o.o.");
        db.setSprzedawcaAdresKodKraju("PL");
        db.setSprzedawcaAdresL1("ul. Prosta 1");
        db.setNabywcaNip("7740001454");
        db.setNabywcaNazwa("Nabywca SA");
        db.setNabywcaAdresKodKraju("PL");
        db.setNabywcaAdresL1("ul. Krzywa 2, 87-100 Toruń");
        FakturaPozycja p = new FakturaPozycja();
        p.setNrWierszaFa(1);
        p.setNazwa("Usługa");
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
        db.setSumaNetto(new BigDecimal("1000.00"));
        db.setSumaVat(new BigDecimal("230.00"));
        db.setKwotaOgol(new BigDecimal("1230.00"));
        return db;
    }

    @Test
    void importsAFileOfTheContextOnce() throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        Injector injector = Guice.createInjector(new EwkaDesktopModule(), new PersistenceModule(), new KsefIntegrationModule());
        try {
            injector.getInstance(Migration.class).migrate();
            Kontekst sprzedawca = new Kontekst();
            sprzedawca.setNip("5261040828");
            sprzedawca.setNazwa("Sprzedawca Sp. z o.o.");
            injector.getInstance(KontekstService.class).create(sprzedawca);
            Kontekst inny = new Kontekst();
            inny.setNip("7740001454");

            FakturaMapperService mapper = injector.getInstance(FakturaMapperService.class);
            String xml = mapper.toXml(mapper.mapToFakturaJAXB(invoice()));
            File file = home.resolve("FV_1_2026.xml").toFile();
            Files.writeString(file.toPath(), xml, StandardCharsets.UTF_8);

            InvoiceXmlImportService service = injector.getInstance(InvoiceXmlImportService.class);
            InvoiceImportResult wynik = service.importFromFile(file, sprzedawca);
            assertEquals(Status.SUCCESS, wynik.status(), wynik.reason());
            FakturaService faktury = injector.getInstance(FakturaService.class);
            FakturaDb zapisana = faktury.findByNumerFakturyAndKontekst("FV/1/2026", "5261040828");
            assertNotNull(zapisana);
            assertEquals(0, new BigDecimal("1230.00").compareTo(zapisana.getKwotaOgol()));
            assertEquals(xml, faktury.getStoredXmlContent(zapisana.getId()));

            assertEquals(Status.REJECTED_DUPLICATE, service.importFromFile(file, sprzedawca).status());
            assertEquals(Status.REJECTED_PURCHASE, service.importFromFile(file, inny).status());
        } finally {
            injector.getInstance(SqliteDataSourceProvider.class).close();
            System.setProperty("user.home", oldHome);
        }
    }
}
