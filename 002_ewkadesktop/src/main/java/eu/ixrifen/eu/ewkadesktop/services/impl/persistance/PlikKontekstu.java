/*
 * Reads and checks a context export file: a ZIP archive holding manifest.json and kontekst.sqlite.
 * rozpakuj checks the manifest format and schema version, extracts the database into a given
 * directory, then checks the manifest for completeness and the file against its SHA-256.
 * tylkoDoOdczytu opens the extracted database read-only. sprawdzWobecSchematuPliku compares it
 * with the manifest, and sprawdzPoMigracji re-checks it after migration. Both finish with
 * sprawdzPrzynaleznosc, which rejects rows of another NIP, child rows without a parent and
 * references to missing schemas. Failures become ImportKontekstuException.uszkodzony, except for a
 * newer format or schema, which gives nowszaWersja.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.ManifestKontekstu;
import eu.ixrifen.eu.ewkadesktop.persistance.TabeleKontekstu;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ImportKontekstuException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.flywaydb.core.api.MigrationVersion;
import org.sqlite.SQLiteConfig;

final class PlikKontekstu {

    /**
     * Pairs the parsed manifest with the path of the extracted database file.
     */
    record Rozpakowany(ManifestKontekstu manifest, Path baza) {
    }

    /**
     * The NIP and name exactly as read from the database's kontekst table; record equality
     * compares both without normalization.
     */
    record Kontekst(String nip, String nazwa) {
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The manifest read is capped at 1,048,576 bytes. A longer manifest is cut off there, fails as
     * JSON and is reported as a damaged file.
     */
    private static final int LIMIT_MANIFESTU = 1024 * 1024;

    private PlikKontekstu() {
    }

    static Rozpakowany rozpakuj(Path plik, Path katalog, MigrationVersion najnowsza) throws ImportKontekstuException {
        // The database is always written as plik.sqlite in katalog; Files.copy without options
        // fails if that file already exists, which is reported as a damaged file.
        var baza = katalog.resolve("plik.sqlite");
        ManifestKontekstu manifest;
        try (var zip = new ZipFile(plik.toFile())) {
            var wpisManifestu = zip.getEntry("manifest.json");
            var wpisBazy = zip.getEntry("kontekst.sqlite");
            // The manifest is parsed and its versions checked before the database entry is looked
            // at, so a file from a newer program is reported as newer even if it lacks
            // kontekst.sqlite.
            if (wpisManifestu == null) {
                throw blad("brak manifest.json");
            }
            try (var in = zip.getInputStream(wpisManifestu)) {
                manifest = JSON.readValue(in.readNBytes(LIMIT_MANIFESTU), ManifestKontekstu.class);
            }
            // A manifest consisting of the JSON literal null parses to null and is rejected here.
            if (manifest == null) {
                throw blad("pusty manifest");
            }
            sprawdzWersjeManifestu(manifest, najnowsza);
            if (wpisBazy == null) {
                throw blad("brak kontekst.sqlite");
            }
            try (var in = zip.getInputStream(wpisBazy)) {
                Files.copy(in, baza);
            }
        } catch (ImportKontekstuException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw ImportKontekstuException.uszkodzony(e);
        }
        // A missing schema version is tolerated by the version check but rejected here.
        if (manifest.nip() == null ||
            manifest.nazwa() == null ||
            manifest.wersjaSchematu() == null ||
            manifest.liczby() == null ||
            manifest.sha256() == null) {
            throw blad("niepełny manifest");
        }
        try {
            // The hex digests are compared case-insensitively, so upper- or lower-case digits in
            // the manifest both match.
            if (!manifest.sha256().equalsIgnoreCase(BazaPlikuKontekstu.sha256(baza))) {
                throw blad("suma SHA-256 bazy różna od manifestu");
            }
        } catch (IOException e) {
            throw ImportKontekstuException.uszkodzony(e);
        }
        return new Rozpakowany(manifest, baza);
    }

    private static void sprawdzWersjeManifestu(ManifestKontekstu m, MigrationVersion najnowsza)
        throws ImportKontekstuException {
        // Only format 1 is accepted: 2 or higher means a newer program wrote the file, and 0 or
        // below means the file is damaged.
        if (m.format() > 1) {
            throw ImportKontekstuException.nowszaWersja(m.wersjaElfik());
        }
        if (m.format() < 1) {
            throw blad("wersja formatu " + m.format());
        }
        // A schema version above the newest migration this program knows, such as 12 against 11,
        // is treated as a newer program's file.
        if (m.wersjaSchematu() != null && nowsza(m.wersjaSchematu(), najnowsza)) {
            throw ImportKontekstuException.nowszaWersja(m.wersjaElfik());
        }
    }

    private static boolean nowsza(String wersja, MigrationVersion najnowsza) throws ImportKontekstuException {
        try {
            // An unparsable version string is reported as a damaged file, not as a newer one.
            return MigrationVersion.fromVersion(wersja).compareTo(najnowsza) > 0;
        } catch (RuntimeException e) {
            throw ImportKontekstuException.uszkodzony(e);
        }
    }

    /**
     * The database is opened through the SQLite JDBC driver with read-only set, using the absolute
     * path.
     */
    static Connection tylkoDoOdczytu(Path baza) throws SQLException {
        var konfiguracja = new SQLiteConfig();
        konfiguracja.setReadOnly(true);
        return konfiguracja.createConnection("jdbc:sqlite:" + baza.toAbsolutePath());
    }

    /* Sprawdza bazę z pliku wobec manifestu: wersję schematu, kontekst, liczby wierszy
     * i przynależność wierszy do kontekstu. */
    static Kontekst sprawdzWobecSchematuPliku(Connection c, ManifestKontekstu manifest, TabeleKontekstu.Opis opis)
        throws ImportKontekstuException, SQLException {
        // A database without a recorded schema version (null) fails the comparison just as a
        // different version does.
        var tabele = BazaPlikuKontekstu.tabele(c, "main");
        var wersja = BazaPlikuKontekstu.wersjaSchematu(c, "main");
        if (wersja == null || !wersja.equals(MigrationVersion.fromVersion(manifest.wersjaSchematu()))) {
            throw blad("wersja schematu bazy " + wersja + " różna od manifestu");
        }
        var kontekst = jedenKontekst(c, tabele);
        // NIPs are compared after normalization, but names must match exactly.
        if (!TaxIdValidator.normalize(kontekst.nip()).equals(TaxIdValidator.normalize(manifest.nip())) ||
            !Objects.equals(kontekst.nazwa(), manifest.nazwa())) {
            throw blad("NIP albo nazwa kontekstu różne od manifestu");
        }
        // Each manifest count must equal COUNT(*) exactly. For example, a manifest saying 10
        // against 9 rows, or a null count, fails.
        for (var liczba : manifest.liczby().entrySet()) {
            var tabela = liczba.getKey();
            if (!tabele.contains(tabela)) {
                throw blad("tabeli " + tabela + " z manifestu nie ma w bazie");
            }
            var wBazie = BazaPlikuKontekstu.liczba(c, "SELECT COUNT(*) FROM " + BazaPlikuKontekstu.nazwa(tabela));
            if (liczba.getValue() == null || wBazie != liczba.getValue()) {
                throw blad("liczba wierszy " + tabela + ": " + wBazie + " w bazie");
            }
        }
        /* Każda obecna w bazie tabela kontekstu musi być opisana w manifeście. */
        for (var tabela : opis.tabele()) {
            // A context table absent from the database is not rejected at this stage;
            // sprawdzPoMigracji demands every one after migration.
            if (tabele.contains(tabela) && !manifest.liczby().containsKey(tabela)) {
                throw blad("tabela kontekstu " + tabela + " nieopisana w manifeście");
            }
        }
        sprawdzPrzynaleznosc(c, kontekst.nip(), opis, tabele);
        return kontekst;
    }

    /* Sprawdza bazę po migracji: komplet tabel kontekstu, ten sam kontekst i przynależność wierszy. */
    static void sprawdzPoMigracji(Connection c, Kontekst oczekiwany, TabeleKontekstu.Opis opis)
        throws ImportKontekstuException, SQLException {
        // After migration every context table from the description must exist.
        var tabele = BazaPlikuKontekstu.tabele(c, "main");
        for (var tabela : opis.tabele()) {
            if (!tabele.contains(tabela)) {
                throw blad("po migracji brak tabeli kontekstu " + tabela);
            }
        }
        var kontekst = jedenKontekst(c, tabele);
        // Here NIP and name must equal the pre-migration values exactly, with no normalization.
        if (!kontekst.equals(oczekiwany)) {
            throw blad("po migracji inny kontekst w bazie");
        }
        sprawdzPrzynaleznosc(c, kontekst.nip(), opis, tabele);
    }

    private static Kontekst jedenKontekst(Connection c, Set<String> tabele)
        throws ImportKontekstuException, SQLException {
        if (!tabele.contains("kontekst")) {
            throw blad("brak tabeli kontekst");
        }
        var konteksty = new ArrayList<Kontekst>();
        try (var ps = c.prepareStatement("SELECT nip, nazwa FROM kontekst");
             var rs = ps.executeQuery()) {
            while (rs.next()) {
                konteksty.add(new Kontekst(rs.getString(1), rs.getString(2)));
            }
        }
        // Exactly one context row is allowed: an empty table or two rows both fail.
        if (konteksty.size() != 1) {
            throw blad("kontekstów w bazie: " + konteksty.size());
        }
        return konteksty.getFirst();
    }

    private static void sprawdzPrzynaleznosc(Connection c, String nip, TabeleKontekstu.Opis opis, Set<String> tabele)
        throws ImportKontekstuException, SQLException {
        // Tables missing from the database, and tables whose NIP column is missing, are skipped
        // before any row is counted.
        for (var t : opis.zNipem()) {
            if (!tabele.contains(t.tabela())) {
                continue;
            }
            /* Tabele bez kolumny NIP-u są pomijane. */
            if (!BazaPlikuKontekstu.kolumny(c, "main", t.tabela()).contains(t.kolumnaNip())) {
                continue;
            }
            long obce;
            // A settings row belongs to the context if its NIP equals this one, or if its NIP is
            // null or empty and its key is one of this NIP's global keys. With two keys, the SQL
            // ends in "klucz IN (?, ?)", and the parameters are the NIP followed by both keys.
            if ("ustawienia".equals(t.tabela())) {
                var klucze = TabeleKontekstu.kluczeUstawienGlobalnych(nip);
                var parametry = new ArrayList<Object>();
                parametry.add(nip);
                parametry.addAll(klucze);
                obce = BazaPlikuKontekstu.liczba(c,
                    "SELECT COUNT(*) FROM ustawienia WHERE NOT (nip_kontekstu IS ? OR " +
                    "(COALESCE(nip_kontekstu, '') = '' AND klucz IN (" +
                    klucze.stream().map(k -> "?").collect(Collectors.joining(", ")) + ")))",
                    parametry.toArray());
            } else {
                // SQLite's IS NOT compares null as a value, so rows with a null NIP also count as
                // foreign.
                obce = BazaPlikuKontekstu.liczba(c,
                    "SELECT COUNT(*) FROM " + BazaPlikuKontekstu.nazwa(t.tabela()) +
                    " WHERE " + BazaPlikuKontekstu.nazwa(t.kolumnaNip()) + " IS NOT ?", nip);
            }
            if (obce > 0) {
                throw blad("wiersze innego NIP-u w " + t.tabela() + ": " + obce);
            }
        }
        // Ordinary and JPK child tables are checked alike; a child row whose parent column is null
        // or names no existing parent id fails.
        var podrzedne = new ArrayList<>(opis.podrzedne());
        podrzedne.addAll(opis.podrzedneJpk());
        for (var p : podrzedne) {
            if (!tabele.contains(p.tabela()) || !tabele.contains(p.nadrzedna())) {
                continue;
            }
            var bezRodzica = BazaPlikuKontekstu.liczba(c,
                "SELECT COUNT(*) FROM " + BazaPlikuKontekstu.nazwa(p.tabela()) +
                " WHERE " + BazaPlikuKontekstu.nazwa(p.kolumna()) + " IS NULL OR " +
                BazaPlikuKontekstu.nazwa(p.kolumna()) + " NOT IN (SELECT id FROM " +
                BazaPlikuKontekstu.nazwa(p.nadrzedna()) + ")");
            if (bezRodzica > 0) {
                throw blad("wiersze bez rodzica w " + p.tabela() + ": " + bezRodzica);
            }
        }
        // Unlike parent links, a null schema reference is allowed; only non-null ids missing from
        // the target table fail.
        for (var o : TabeleKontekstu.ODWOLANIA_DO_SCHEMATOW) {
            if (!tabele.contains(o.tabela()) || !tabele.contains(o.docelowa())) {
                continue;
            }
            var bezSchematu = BazaPlikuKontekstu.liczba(c,
                "SELECT COUNT(*) FROM " + BazaPlikuKontekstu.nazwa(o.tabela()) +
                " WHERE " + BazaPlikuKontekstu.nazwa(o.kolumna()) + " IS NOT NULL AND " +
                BazaPlikuKontekstu.nazwa(o.kolumna()) + " NOT IN (SELECT id FROM " +
                BazaPlikuKontekstu.nazwa(o.docelowa()) + ")");
            if (bezSchematu > 0) {
                throw blad("odwołania do nieistniejącego schematu w " + o.tabela());
            }
        }
    }

    /**
     * The reason text travels as the message of an IllegalStateException set as the cause of the
     * damaged-file exception.
     */
    private static ImportKontekstuException blad(String powod) {
        return ImportKontekstuException.uszkodzony(new IllegalStateException(powod));
    }
}
