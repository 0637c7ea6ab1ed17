/*
 * Checks that the backup service writes copies that open as sound SQLite databases with the
 * expected rows. Each test opens a ProgramDb under a temporary home with try-with-resources, saves
 * invoices through it and reads the copy back over a separate JDBC connection through wiersze. The
 * automatic test also plants old backup files with staged modification times, plus a setting that
 * limits how many copies are kept.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import static eu.ixrifen.eu.ewkadesktop.ProgramDb.KONTRAHENT;
import static eu.ixrifen.eu.ewkadesktop.ProgramDb.NIP;
import static eu.ixrifen.eu.ewkadesktop.ProgramDb.faktura;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.BackupService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Backups of the program's database: a manual copy, and the automatic one kept within the set count. */
class BackupServiceImplTest {

    @TempDir
    Path home;

    /**
     * Runs a query on the given database file over its own SQLite connection and returns column 1
     * of each row as text, so the copy is checked without going through the program.
     */
    static List<String> wiersze(File plik, String sql) throws Exception {
        List<String> wynik = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + plik);
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                wynik.add(rs.getString(1));
            }
        }
        return wynik;
    }

    @Test
    void manualBackupIsACompleteCopyOfTheDatabase() throws Exception {
        try (ProgramDb db = new ProgramDb(home)) {
            db.zapisz(faktura("FV/1/2026", LocalDate.of(2026, 3, 2), NIP, KONTRAHENT), "100.00");
            db.zapisz(faktura("FV/2/2026", LocalDate.of(2026, 3, 3), NIP, KONTRAHENT), "200.00");
            File kopia = home.resolve("kopie").resolve("elfik_backup.sqlite").toFile();
            List<String> postep = new ArrayList<>();

            db.get(BackupService.class).createBackup(kopia, postep::add);

            // integrity_check returns the single row ok for an undamaged file.
            assertEquals(List.of("ok"), wiersze(kopia, "PRAGMA integrity_check"));
            assertEquals(List.of("FV/1/2026", "FV/2/2026"),
                    wiersze(kopia, "SELECT numer_faktury FROM faktury ORDER BY id"));
            // The first invoice's line was copied along with its header.
            assertEquals(List.of("1"), wiersze(kopia, "SELECT COUNT(*) FROM faktura_pozycje WHERE faktura_id = 1"));
            assertEquals(List.of(NIP), wiersze(kopia, "SELECT nip FROM kontekst"));
            // The last progress message must name the copy's file, so progress is reported through
            // to the end.
            assertTrue(postep.get(postep.size() - 1).contains(kopia.getName()), postep.toString());
        }
    }

    @Test
    void manualBackupIntoAFolderWhoseNameHoldsABackslashCopiesTheDatabaseThere() throws Exception {
        try (ProgramDb db = new ProgramDb(home)) {
            db.zapisz(faktura("FV/1/2026", LocalDate.of(2026, 3, 2), NIP, KONTRAHENT), "100.00");
            // on Windows every path holds backslashes; SQLite keeps them literally in VACUUM INTO
            File kopia = home.resolve("kopie\\2026").resolve("elfik_backup.sqlite").toFile();

            // A null progress callback is passed here and must be accepted.
            db.get(BackupService.class).createBackup(kopia, null);

            assertEquals(List.of("ok"), wiersze(kopia, "PRAGMA integrity_check"));
            assertEquals(List.of("FV/1/2026"), wiersze(kopia, "SELECT numer_faktury FROM faktury"));
        }
    }

    @Test
    void automaticBackupKeepsTheSetNumberOfRotatedCopies() throws Exception {
        try (ProgramDb db = new ProgramDb(home)) {
            // The automatic copies go to a backups folder under the settings path.
            Path katalog = Path.of(SettingsService.getSettingsPath(), "backups");
            Files.createDirectories(katalog);
            long teraz = System.currentTimeMillis();
            String[] stare = {"elfik_backup_20250101-000000.sqlite", "elfik_backup_20250102-000000.sqlite",
                    "elfik_backup_20250103-000000.sqlite", "elfik_przed_usunieciem_" + NIP + "_20250101-000000.sqlite"};
            for (int i = 0; i < stare.length; i++) {
                Path p = Files.writeString(katalog.resolve(stare[i]), "stara kopia");
                // File i is made (10 - i) minutes old, so the four old files are 10, 9, 8 and 7
                // minutes old, in the order listed and all older than the new copy.
                Files.setLastModifiedTime(p, FileTime.fromMillis(teraz - (10 - i) * 60_000L));
            }
            // the key the backup settings dialog writes
            db.get(UstawieniaService.class).saveGlobalSetting(UstawieniaService.KEY_MAX_BACKUPS, "2");

            File nowa = db.get(BackupService.class).createAutomaticBackup();

            assertEquals(katalog, nowa.toPath().getParent());
            assertEquals(List.of("ok"), wiersze(nowa, "PRAGMA integrity_check"));
            try (Stream<Path> pliki = Files.list(katalog)) {
                // With a limit of 2, only the newest old regular copy and the new one remain. The
                // two older regular copies are deleted, while the file with the other name prefix
                // is kept although it is older. The list is sorted by name, which puts that file
                // last.
                assertEquals(List.of("elfik_backup_20250103-000000.sqlite", nowa.getName(), stare[3]),
                        pliki.map(p -> p.getFileName().toString()).sorted().toList());
            }
        }
    }
}
