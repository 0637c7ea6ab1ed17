package eu.ixrifen.eu.ewkadesktop;

import com.google.inject.Guice;
import com.google.inject.Injector;

import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaCalculator;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.modules.EwkaDesktopModule;
import eu.ixrifen.eu.ewkadesktop.modules.KsefIntegrationModule;
import eu.ixrifen.eu.ewkadesktop.modules.PersistenceModule;
import eu.ixrifen.eu.ewkadesktop.modules.SqliteDataSourceProvider;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.Migration;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;

import javafx.collections.FXCollections;

/**
 * Test support: the program's own Guice context (the modules EwkaDesktopApplication creates) on a
 * new SQLite database in a temporary home, with a company context, and invoices saved through the
 * program's FakturaService with sums computed as the invoice forms compute them.
 */
public final class ProgramDb implements AutoCloseable {

    public static final String NIP = "5260250274";
    public static final String KONTRAHENT = "1234563218";

    private final String oldHome;
    private final Injector injector;

    public ProgramDb(Path home) {
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        injector = Guice.createInjector(new EwkaDesktopModule(), new PersistenceModule(), new KsefIntegrationModule());
        injector.getInstance(Migration.class).migrate();
        Kontekst kontekst = new Kontekst();
        kontekst.setNip(NIP);
        kontekst.setNazwa("Firma Testowa sp. z o.o.");
        get(KontekstService.class).create(kontekst);
    }

    public <T> T get(Class<T> type) {
        return injector.getInstance(type);
    }

    /** A VAT invoice of the context: sales when the seller is the context, purchase otherwise. */
    public static FakturaDb faktura(String numer, LocalDate data, String sprzedawca, String nabywca) {
        FakturaDb f = new FakturaDb();
        f.setNumerFaktury(numer);
        f.setRodzajFaktury("VAT");
        f.setKodWaluty("PLN");
        f.setDataWystawienia(data);
        f.setDataSprzedazy(data);
        f.setKontekstNip(NIP);
        f.setSprzedawcaNip(sprzedawca);
        f.setSprzedawcaNazwa(NIP.equals(sprzedawca) ? "Firma Testowa sp. z o.o." : "Dostawca " + sprzedawca);
        f.setSprzedawcaAdresKodKraju("PL");
        f.setSprzedawcaAdresL1("ul. Prosta 1");
        f.setNabywcaNip(nabywca);
        f.setNabywcaNazwa(NIP.equals(nabywca) ? "Firma Testowa sp. z o.o." : "Odbiorca " + nabywca);
        f.setNabywcaAdresKodKraju("PL");
        f.setNabywcaAdresL1("ul. Długa 2");
        f.setLocalStatus(LocalStatus.ISSUED);
        return f;
    }

    /** Saves the invoice with one position of the given net value at 23% VAT. */
    public FakturaDb zapisz(FakturaDb f, String netto) {
        return zapisz(f, netto, "Usługa");
    }

    public FakturaDb zapisz(FakturaDb f, String netto, String nazwaPozycji) {
        FakturaPozycja p = new FakturaPozycja();
        p.setNrWierszaFa(1);
        p.setNazwa(nazwaPozycji);
        p.setJednostkaMiary("szt");
        p.setIlosc(BigDecimal.ONE);
        p.setCenaNetto(new BigDecimal(netto));
        p.setStawkaVat("23");
        f.setPozycje(FXCollections.observableArrayList(p));
        new FakturaCalculator().recalculateTotals(f);
        return get(FakturaService.class).create(f);
    }

    @Override
    public void close() {
        injector.getInstance(SqliteDataSourceProvider.class).close();
        System.setProperty("user.home", oldHome);
    }
}
