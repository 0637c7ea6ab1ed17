/*
 * Test fixture that starts the program's Guice modules against a fresh SQLite database under a
 * given temporary home and fills it with invoices. The constructor points user.home there before
 * creating the injector, so every service resolving the settings directory lands inside that home.
 * close shuts the data source and restores user.home, so a try-with-resources block leaves the
 * JVM-wide property unchanged. The static builders return unsaved FakturaDb objects; zapisz adds a
 * position, computes the sums and stores the invoice through the program's FakturaService.
 */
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
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefAuthService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefRetrieveInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSendInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSessionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.Migration;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;

import javafx.collections.FXCollections;

/**
 * Test support: the program's own Guice context (the modules EwkaDesktopApplication creates) on a
 * new SQLite database in a temporary home, with a company context (unless {@link #bezKontekstu}),
 * and invoices saved through the program's FakturaService with sums computed as the invoice forms
 * compute them.
 */
public final class ProgramDb implements AutoCloseable {

    /**
     * Tax ID of the company context the constructor creates and the context of every invoice built
     * by faktura.
     */
    public static final String NIP = "5260250274";
    public static final String KONTRAHENT = "1234563218";

    /**
     * user.home as it was before the fixture changed it; close puts it back.
     */
    private final String oldHome;
    private final Injector injector;

    public ProgramDb(Path home) {
        // This constructor always creates the company context; bezKontekstu is the way to skip it.
        this(home, true);
    }

    /** The migrated database with no company context: the test saves the contexts it needs. */
    public static ProgramDb bezKontekstu(Path home) {
        return new ProgramDb(home, false);
    }

    private ProgramDb(Path home, boolean zKontekstem) {
        // Set before the injector exists, because SettingsService reads user.home on each call and
        // paths resolved while building services must already point into the temporary home.
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        injector = Guice.createInjector(new EwkaDesktopModule(), new PersistenceModule(), new KsefIntegrationModule());
        // Migration runs before the context is saved, since the tables must exist first.
        injector.getInstance(Migration.class).migrate();
        if (zKontekstem) {
            Kontekst kontekst = new Kontekst();
            kontekst.setNip(NIP);
            kontekst.setNazwa("Firma Testowa sp. z o.o.");
            get(KontekstService.class).create(kontekst);
        }
    }

    public <T> T get(Class<T> type) {
        // Resolves any binding of this fixture's injector; whether repeated calls share one
        // instance depends on each binding's scope.
        return injector.getInstance(type);
    }

    /** Context switch as the program does it (EwkaDesktopApplication.setKontekst): setting and KSeF services. */
    public void wybierz(Kontekst k) {
        get(UstawieniaService.class).saveKontekstNip(k.getNip());
        get(KsefRetrieveInvoiceService.class).setKontekst(k);
        get(KsefSendInvoiceService.class).setKontekst(k);
        get(KsefAuthService.class).setKontekst(k);
        get(KsefSessionService.class).setKontekst(k);
    }

    /** A VAT invoice of the context: sales when the seller is the context, purchase otherwise. */
    public static FakturaDb faktura(String numer, LocalDate data, String sprzedawca, String nabywca) {
        // Unsaved, with no positions or sums; zapisz fills those in. kontekstNip is always NIP, so
        // a seller other than NIP makes it a purchase, and each party's name is the test company's
        // when its ID equals NIP, otherwise "Dostawca " or "Odbiorca " plus the ID.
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

    /**
     * A VAT invoice of 2 March 2026 from Sprzedawca Sp. z o.o. (5261040828, its context) to Nabywca SA
     * (7740001454): 10 h at 100.00 net, 23% VAT, with its sums filled in.
     */
    public static FakturaDb fakturaSprzedawcy(String numer) {
        // Its context differs from NIP, so it belongs to a context the constructor does not
        // create. The sums are set by hand: 10 × 100.00 gives 1000.00 net, 23% of that is 230.00
        // VAT, and 1230.00 gross, in the line and in the 23% totals alike.
        FakturaDb db = new FakturaDb();
        db.setNumerFaktury(numer);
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

    /** Saves the invoice with one position of the given net value at 23% VAT. */
    public FakturaDb zapisz(FakturaDb f, String netto) {
        // The position is named "Usługa" by default.
        return zapisz(f, netto, "Usługa");
    }

    public FakturaDb zapisz(FakturaDb f, String netto, String nazwaPozycji) {
        // Quantity is one, so the line's net value is the given price; netto must be a valid
        // decimal string, or the BigDecimal constructor throws NumberFormatException.
        FakturaPozycja p = new FakturaPozycja();
        p.setNrWierszaFa(1);
        p.setNazwa(nazwaPozycji);
        p.setJednostkaMiary("szt");
        p.setIlosc(BigDecimal.ONE);
        p.setCenaNetto(new BigDecimal(netto));
        p.setStawkaVat("23");
        // Replaces whatever positions f had before.
        f.setPozycje(FXCollections.observableArrayList(p));
        // The totals come from the same calculator the invoice forms use, and must be computed
        // before create so the stored row carries them.
        new FakturaCalculator().recalculateTotals(f);
        // The result is whatever create returns, which callers should use instead of assuming it
        // is f.
        return get(FakturaService.class).create(f);
    }

    @Override
    public void close() {
        // The data source is closed before user.home is restored, so later code in the same JVM
        // resolves settings to the previous home again.
        injector.getInstance(SqliteDataSourceProvider.class).close();
        System.setProperty("user.home", oldHome);
    }
}
