package eu.ixrifen.eu.ewkadesktop.services.impl.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.enums.JpkExportMode;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import javafx.collections.FXCollections;

import org.junit.jupiter.api.Test;

/**
 * JPK_FA(4), JPK_V7M(3) and JPK_V7K(3) built from an invoice pass the schemas in /xsd/jpk*; the
 * converter checks each document against its schema before returning it and throws otherwise.
 */
class JpkXmlConverterImplTest {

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
        db.setSprzedawcaAdresL2("00-001 Warszawa");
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
    void jpkDocumentsMatchTheirSchemas() {
        JpkXmlConverterImpl converter = new JpkXmlConverterImpl();
        List<FakturaDb> faktury = List.of(invoice());
        YearMonth marzec = YearMonth.of(2026, 3);

        String fa4 = converter.convertToJpkFa4(faktury, "1471", LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 31));
        assertTrue(fa4.contains("<P_2A>FV/1/2026</P_2A>"), fa4);
        assertTrue(fa4.contains("KodPocztowy>00-001<"), fa4);

        for (JpkExportMode tryb : JpkExportMode.values()) {
            String v7m = converter.convertToJpkV7M3(faktury, "1471", marzec, tryb);
            assertTrue(v7m.contains("<K_20>230.00</K_20>"), v7m);
            String v7k = converter.convertToJpkV7K3(faktury, "1471", marzec, tryb, null);
            assertTrue(v7k.contains("<DowodSprzedazy>FV/1/2026</DowodSprzedazy>"), v7k);
        }
    }
}
