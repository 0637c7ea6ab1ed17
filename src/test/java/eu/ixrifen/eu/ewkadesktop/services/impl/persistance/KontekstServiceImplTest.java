/*
 * Checks context deletion on rows inserted with plain JDBC, so stored NIPs can be spelled with
 * dashes, spaces or digits only. The first context is saved as 123-456-78-90, while its invoices,
 * counterparty, product and settings use several spellings of 1234567890; the second context,
 * 9999999999, has its own rows that must survive. KontekstUsuwanieMapper's counts are checked
 * first, then KontekstService.usun deletes, and table counts show what was removed.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.model.dto.WynikUsuwaniaKontekstu;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaTerminOpisMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.KontekstUsuwanieMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaTerminOpis;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;

import java.math.BigInteger;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deleting a company context removes its invoices with their child rows, its counterparties,
 * products and settings, matching the NIP however it is written, and leaves other contexts alone.
 */
class KontekstServiceImplTest {

    @TempDir
    Path home;

    private ProgramDb db;
    private DataSource ds;

    @BeforeEach
    void setUp() {
        db = ProgramDb.bezKontekstu(home);
        ds = db.get(DataSource.class);
    }

    @AfterEach
    void tearDown() {
        db.close();
    }

    /**
     * Binds values by position, runs the insert and returns the first generated key, or 0 when
     * none comes back.
     */
    private long insert(String sql, Object... values) throws Exception {
        try (Connection c = ds.getConnection();
             PreparedStatement st = c.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
            try (ResultSet keys = st.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : 0;
            }
        }
    }

    /**
     * Returns the first column of the first row; the query must return at least one row.
     */
    private long count(String sql, Object... values) throws Exception {
        try (Connection c = ds.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * Each invoice gets one position row and one payment-term description at index 0, so deletion
     * has to clear both child tables.
     */
    private long faktura(String kontekst, String sprzedawca, String nabywca, String waluta) throws Exception {
        long id = insert("INSERT INTO faktury (kontekst_nip, sprzedawca_nip, nabywca_nip, kod_waluty) VALUES (?, ?, ?, ?)",
                kontekst, sprzedawca, nabywca, waluta);
        insert("INSERT INTO faktura_pozycje (faktura_id) VALUES (?)", id);
        FakturaTerminOpis opis = new FakturaTerminOpis();
        opis.setIlosc(BigInteger.valueOf(14));
        opis.setJednostka("dni");
        opis.setZdarzeniePoczatkowe("wystawienie");
        opis.setTermin(LocalDate.of(2026, 3, 15));
        opis.setTerminGlowny(true);
        db.get(FakturaTerminOpisMapper.class).create(id, 0, opis);
        return id;
    }

    @Test
    void deletesTheContextDataOnly() throws Exception {
        KontekstService konteksty = db.get(KontekstService.class);
        for (String[] k : new String[][] {{"123-456-78-90", "Firma A"}, {"9999999999", "Firma B"}}) {
            Kontekst kontekst = new Kontekst();
            kontekst.setNip(k[0]);
            kontekst.setNazwa(k[1]);
            konteksty.create(kontekst);
            // Each context gets one bank account row.
            insert("INSERT INTO kontekst_konta_bankowe (kontekst_nip, numer_konta) VALUES (?, ?)", k[0], "PL61109010140000071219812874");
        }
        // Context with dashes, seller in digits: a sale of the context.
        long sprzedaz = faktura("123-456-78-90", "1234567890", "5555555555", "PLN");
        // Context in digits, seller with spaces, in EUR: the second sale and the only
        // foreign-currency invoice.
        faktura("1234567890", "123 456 78 90", "5555555555", "EUR");
        // The context is the buyer here, and the null currency is counted with the PLN invoices
        // below.
        faktura("123-456-78-90", "5555555555", "1234567890", null);
        // Belongs to the other context; its rows must all survive.
        long obca = faktura("9999999999", "9999999999", "1234567890", "PLN");
        insert("INSERT INTO podmioty (kontekst, nip) VALUES (?, ?)", "123-456-78-90", "5555555555");
        insert("INSERT INTO podmioty (kontekst, nip) VALUES (?, ?)", "9999999999", "5555555555");
        // Product keyed by the digits-only spelling.
        insert("INSERT INTO produkty (kontekst, nazwa) VALUES (?, ?)", "1234567890", "Usługa");
        insert("INSERT INTO ustawienia (klucz, wartosc, nip_kontekstu) VALUES (?, ?, ?)", "a", "1", "123-456-78-90");
        // A setting with no context NIP whose key ends in the digits; it is removed as well.
        insert("INSERT INTO ustawienia (klucz, wartosc, nip_kontekstu) VALUES (?, ?, ?)",
                "cashflow.trackingStart.1234567890", "2026-01-01", null);

        // The payment-term description reads back unchanged: BigInteger count, date and main-term
        // flag.
        FakturaTerminOpis zapisany = db.get(FakturaTerminOpisMapper.class).findAllByFakturaId(sprzedaz).get(0);
        assertEquals(BigInteger.valueOf(14), zapisany.getIlosc());
        assertEquals(LocalDate.of(2026, 3, 15), zapisany.getTermin());
        assertTrue(zapisany.isTerminGlowny());

        KontekstUsuwanieMapper mapper = db.get(KontekstUsuwanieMapper.class);
        // Lookup by digits returns the context as it is stored, with dashes.
        assertEquals(List.of("123-456-78-90"), mapper.nipyKontekstow("1234567890"));
        // Three invoices: two where 1234567890 is seller in either spelling, one where it is
        // buyer; two in PLN or with no currency, one in EUR.
        assertEquals(3, mapper.liczbaFaktur("1234567890"));
        assertEquals(2, mapper.liczbaFakturSprzedazy("1234567890"));
        assertEquals(1, mapper.liczbaFakturZakupu("1234567890"));
        assertEquals(2, mapper.idFakturWPln("1234567890").size());
        assertEquals(1, mapper.idFakturWWalutach("1234567890").size());

        // Passing the digits-only spelling, which is not how the context is stored, throws
        // IllegalStateException; the dashed one returned by nipyKontekstow is accepted.
        assertThrows(IllegalStateException.class,
                () -> konteksty.usun("1234567890", List.of("1234567890"), (k, a, b) -> { }));
        // The callback ignores progress reports.
        WynikUsuwaniaKontekstu wynik = konteksty.usun("1234567890", List.of("123-456-78-90"), (k, a, b) -> { });
        // The first value, 3, equals the three invoices counted above.
        assertEquals(new WynikUsuwaniaKontekstu(3, 1, 1), wynik);

        // Only the other context's invoice remains, with its single position and its payment-term
        // description.
        assertEquals(1, count("SELECT COUNT(*) FROM faktury"));
        assertEquals(1, count("SELECT COUNT(*) FROM faktura_pozycje WHERE faktura_id = ?", obca));
        assertEquals(1, count("SELECT COUNT(*) FROM faktura_pozycje"));
        assertEquals(1, count("SELECT COUNT(*) FROM faktura_terminy_platnosci_opisy"));
        assertEquals(1, count("SELECT COUNT(*) FROM podmioty"));
        // The product is gone although it was stored with a different spelling from the context.
        assertEquals(0, count("SELECT COUNT(*) FROM produkty"));
        assertEquals(1, count("SELECT COUNT(*) FROM kontekst_konta_bankowe WHERE kontekst_nip = '9999999999'"));
        assertEquals(1, count("SELECT COUNT(*) FROM kontekst_konta_bankowe"));
        // Both the context-keyed setting and the cashflow key naming the NIP are gone.
        assertEquals(0, count("SELECT COUNT(*) FROM ustawienia WHERE klucz IN ('a', 'cashflow.trackingStart.1234567890')"));
        assertEquals(List.of("9999999999"), konteksty.getAllKonteksty().stream().map(Kontekst::getNip).toList());
    }
}
