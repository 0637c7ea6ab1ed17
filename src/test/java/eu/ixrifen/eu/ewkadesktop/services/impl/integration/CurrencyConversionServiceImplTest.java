/*
 * Checks that CurrencyConversionService, taken from a ProgramDb opened on a temporary home
 * directory, fills kurs_nbp for the non-PLN invoices of one context and leaves PLN ones empty.
 * start brings up GustawApiStub and points GUSTAW_API_URL at it. It then opens the database and
 * stores the context whose NIP every invoice carries. Invoices are created through FakturaService,
 * and their stored rate is read back with plain SQL, so the check sees the table itself.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.modules.SqliteDataSourceProvider;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.CurrencyConversionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.gustaw.GustawApiStub;

/**
 * Filling missing NBP rates of foreign-currency invoices (what the main window starts after loading
 * the list) through the program's own context, with rates from the stand-in API.
 */
class CurrencyConversionServiceImplTest {

    private static final String NIP = "1112223332";

    @TempDir
    static Path home;

    private static GustawApiStub api;
    private static ProgramDb db;

    @BeforeAll
    static void start() throws Exception {
        String key = System.getenv("GUSTAW_API");
        // A GUSTAW_API key from the environment is used when set and not blank, otherwise
        // PLACEHOLDER_KEY; port 0 picks a free port, so the address comes from baseUrl().
        api = GustawApiStub.start(0, key == null || key.isBlank() ? GustawApiStub.PLACEHOLDER_KEY : key,
                Path.of(GustawApiStub.DEFAULT_DATA_FILE));
        System.setProperty("GUSTAW_API_URL", api.baseUrl());
        db = ProgramDb.bezKontekstu(home);
        Kontekst kontekst = new Kontekst();
        kontekst.setNip(NIP);
        kontekst.setNazwa("Firma Testowa sp. z o.o.");
        db.get(KontekstService.class).create(kontekst);
    }

    @AfterAll
    static void stop() {
        // db stays null if start failed before opening it, so it is closed only when set.
        if (db != null) {
            db.close();
        }
        System.clearProperty("GUSTAW_API_URL");
        api.close();
    }

    private static long faktura(String numer, String waluta, LocalDate dzien) {
        FakturaDb f = new FakturaDb();
        f.setKontekstNip(NIP);
        f.setRodzajFaktury("VAT");
        f.setNumerFaktury(numer);
        f.setKodWaluty(waluta);
        f.setDataWystawienia(dzien);
        f.setDataObowiazkuPodatkowego(dzien);
        f.setKwotaOgol(new BigDecimal("123.00"));
        // Returns the generated id, used later to read the rate of that exact row.
        return db.get(FakturaService.class).create(f).getId();
    }

    /**
     * Reads kurs_nbp straight from the faktury table by id and returns null when the column holds
     * SQL NULL.
     */
    private static BigDecimal kursNbp(long id) throws Exception {
        try (Connection c = db.get(SqliteDataSourceProvider.class).get().getConnection();
             PreparedStatement s = c.prepareStatement("SELECT kurs_nbp FROM faktury WHERE id = ?")) {
            s.setLong(1, id);
            try (ResultSet r = s.executeQuery()) {
                r.next();
                return r.getBigDecimal(1);
            }
        }
    }

    @Test
    void fillsMissingNbpRatesOfForeignInvoices() throws Exception {
        // Rate day Sunday 2025-03-09: no quotation, the service walks back to Friday's table.
        long eur = faktura("FA/1/2025", "EUR", LocalDate.of(2025, 3, 10));
        // Dated Thursday 2025-03-06, so its rate day is Wednesday 2025-03-05, which has its own
        // table.
        long usd = faktura("FA/2/2025", "USD", LocalDate.of(2025, 3, 6));
        // PLN needs no conversion and must be neither counted nor filled.
        long pln = faktura("FA/3/2025", "PLN", LocalDate.of(2025, 3, 6));

        CurrencyConversionService service = db.get(CurrencyConversionService.class);
        // The count is the number of invoices filled, here the EUR and USD ones only.
        assertEquals(2, service.uzupelnijKursyNbp(NIP));

        // compareTo ignores scale, so 4.1839 and a stored 4.18390 count as equal, where equals
        // would not.
        assertEquals(0, new BigDecimal("4.1839").compareTo(kursNbp(eur)));
        assertEquals(0, new BigDecimal("3.8954").compareTo(kursNbp(usd)));
        // The PLN invoice keeps a NULL rate.
        assertEquals(null, kursNbp(pln));
        // Nothing is left to fill.
        assertEquals(0, service.uzupelnijKursyNbp(NIP));
    }
}
