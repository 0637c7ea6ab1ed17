/*
 * Starts the persistence stack twice on a fresh database file and compares what each start leaves
 * behind. user.home points at a temporary directory during the test and is restored afterwards.
 * The first start must create the file, seed the dictionaries, create the listed tables and record
 * a successful migration history; the history and the full sqlite_master listing are then compared
 * with those after a second start.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import eu.ixrifen.eu.ewkadesktop.modules.PersistenceModule;
import eu.ixrifen.eu.ewkadesktop.modules.SqliteDataSourceProvider;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start of the program on a new database file: the Guice context of PersistenceModule puts the
 * SQLite file in the settings directory (user.home/.elfik/db.sqlite), MigrationService creates the
 * whole schema there, and a second start on the migrated file changes nothing.
 */
class MigrationServiceTest {

    @TempDir
    Path katalogDomowy;

    /** Start programu: kontekst Guice z PersistenceModule i migracja bazy, jak w InitializationTask. */
    private static Injector uruchom() {
        Injector injector = Guice.createInjector(new PersistenceModule());
        injector.getInstance(MigrationService.class).migrate();
        return injector;
    }

    @Test
    void newDatabaseMigratesFromNothingAndSecondStartChangesNothing() throws Exception {
        String domowy = System.getProperty("user.home");
        // System properties are global, so the outer finally restores the old value even when an
        // assertion fails.
        System.setProperty("user.home", katalogDomowy.toString());
        try {
            Path plik = katalogDomowy.resolve(".elfik").resolve("db.sqlite");
            Injector pierwszy = uruchom();
            assertTrue(Files.exists(plik));
            // Dane początkowe: słowniki formularzy (domyślny schemat numeracji: SchematNumeracjiServiceImplTest).
            assertTrue(pierwszy.getInstance(SlownikService.class).getAllValues("TStawkaPodatku").stream()
                    .anyMatch(w -> "23".equals(w.getKlucz())));

            List<String> historia;
            List<String> schemat;
            // Everything is read before the data source is closed in finally, so the second start
            // opens the file anew.
            try (Connection c = pierwszy.getInstance(DataSource.class).getConnection()) {
                historia = wiersze(c, HISTORIA);
                schemat = wiersze(c, SCHEMAT);
                List<String> tabele = wiersze(c, "SELECT name FROM sqlite_master WHERE type = 'table'");
                for (String t : List.of("faktury", "faktury_xml", "faktura_pozycje", "kontekst", "podmioty",
                        "produkty", "ustawienia", "schematy_numeracji", "liczniki_numeracji", "jpk_dokumenty",
                        "kursy_nbp")) {
                    assertTrue(tabele.contains(t), "brak tabeli " + t);
                }
            } finally {
                pierwszy.getInstance(SqliteDataSourceProvider.class).close();
            }
            // Schemat i dane początkowe (SQL), potem każda migracja Java (V20260915120000 i dalsze).
            assertEquals(List.of("1 SQL 1", "2 SQL 1"), historia.subList(0, 2));
            // Flyway records Java migrations with type JDBC; at least 11 are expected, the first
            // at version 20260915120000, after SQL versions 1 and 2.
            List<String> java = historia.stream().filter(h -> h.contains(" JDBC ")).toList();
            assertTrue(java.size() >= 11, "migracje Java: " + historia);
            assertTrue(java.getFirst().startsWith("20260915120000 "), "migracje Java: " + historia);
            // Each history row ends in success 1.
            assertTrue(historia.stream().allMatch(h -> h.endsWith(" 1")), "nieudana migracja: " + historia);

            Injector drugi = uruchom();
            try (Connection c = drugi.getInstance(DataSource.class).getConnection()) {
                // The same history means no migration ran again, and the same listing means no
                // table, index or its SQL changed.
                assertEquals(historia, wiersze(c, HISTORIA));
                assertEquals(schemat, wiersze(c, SCHEMAT));
            } finally {
                drugi.getInstance(SqliteDataSourceProvider.class).close();
            }
        } finally {
            System.setProperty("user.home", domowy);
        }
    }

    /**
     * One string per applied migration, version, type and success, in install order.
     */
    private static final String HISTORIA = "SELECT version || ' ' || type || ' ' || success"
            + " FROM flyway_schema_history ORDER BY installed_rank";
    /**
     * COALESCE keeps rows whose sql is null, as for SQLite's automatic indexes, from turning the
     * whole string null.
     */
    private static final String SCHEMAT = "SELECT type || ' ' || name || ' ' || COALESCE(sql, '')"
            + " FROM sqlite_master ORDER BY name";

    /**
     * Collects the first column of each result row as text, in result order.
     */
    static List<String> wiersze(Connection c, String sql) throws SQLException {
        List<String> wynik = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                wynik.add(rs.getString(1));
            }
        }
        return wynik;
    }
}
