package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.flywaydb.core.api.MigrationVersion;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;

/**
 * Wspólna warstwa fizyczna pakietu kontekstu: plik {@code kontekst.sqlite} z manifestem
 * {@code manifest.json} oraz pomocnicze operacje na bazach SQLite.
 */
final class BazaPlikuKontekstu {

    static final String MANIFEST = "manifest.json";
    static final String BAZA = "kontekst.sqlite";

    private BazaPlikuKontekstu() {
    }

    /**
     * Otwarcie pliku bazy bezpośrednio, bez Flyway — z wymuszonymi kluczami obcymi
     * i obsługą adresów URI.
     */
    static Connection polacz(Path baza) throws SQLException {
        // Opening with OPEN_URI lets a string from adresTylkoDoOdczytu be read as a URI with its
        // query options. The busy timeout makes a locked database wait up to 5000 ms before
        // failing instead of failing at once.
        SQLiteConfig konfiguracja = new SQLiteConfig();
        konfiguracja.enforceForeignKeys(true);
        konfiguracja.setBusyTimeout(5000);
        konfiguracja.setOpenMode(SQLiteOpenMode.OPEN_URI);
        return konfiguracja.createConnection("jdbc:sqlite:" + baza.toAbsolutePath());
    }

    /** Adres URI otwarcia bazy tylko do odczytu. */
    static String adresTylkoDoOdczytu(Path baza) {
        // toUri gives an absolute file: URI with special characters percent-encoded, so appending
        // ?mode=ro yields a valid URI query that SQLite applies when URI handling is on.
        return baza.toAbsolutePath().toUri() + "?mode=ro";
    }

    /** Ścieżka pliku zasadniczej bazy ({@code main}) według {@code PRAGMA database_list}. */
    static Path plikBazy(DataSource zrodlo) throws SQLException {
        try (Connection c = zrodlo.getConnection();
             Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("PRAGMA database_list")) {
                while (rs.next()) {
                    if ("main".equals(rs.getString("name"))) {
                        String plik = rs.getString("file");
                        if (plik != null && !plik.isBlank()) return Path.of(plik);
                    }
                }
            }
        }
        throw new SQLException("Baza programu nie jest plikiem — eksport kontekstu niemożliwy.");
    }

    /**
     * Identifiers cannot be bound as parameters, so they are quoted instead: embedded double
     * quotes are doubled and the result is wrapped in quotes, e.g. a"b becomes "a""b".
     */
    static String nazwa(String identyfikator) {
        return '"' + identyfikator.replace("\"", "\"\"") + '"';
    }

    /** Tabele schematu, bez wewnętrznych tabel {@code sqlite_}. */
    static Set<String> tabele(Connection c, String schemat) throws SQLException {
        // LinkedHashSet keeps the ORDER BY name order for callers that iterate tables.
        Set<String> wynik = new LinkedHashSet<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT name FROM " + nazwa(schemat)
                     + ".sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY name")) {
            while (rs.next()) wynik.add(rs.getString(1));
        }
        return wynik;
    }

    static List<String> kolumny(Connection c, String schemat, String tabela) throws SQLException {
        // Names come back in table_info order, which is the column declaration order.
        List<String> wynik = new ArrayList<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA " + nazwa(schemat) + ".table_info(" + nazwa(tabela) + ")")) {
            while (rs.next()) wynik.add(rs.getString("name"));
        }
        return wynik;
    }

    /** Czy klucz główny tabeli to pojedyncza kolumna {@code id}. */
    static boolean kluczemJestId(Connection c, String schemat, String tabela) throws SQLException {
        // table_info's pk is the column's 1-based position in the primary key and 0 otherwise. The
        // list equals [id] only for a single key column named exactly id, so a composite key (id,
        // x) or a table without a declared key gives false.
        List<String> klucz = new ArrayList<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA " + nazwa(schemat) + ".table_info(" + nazwa(tabela) + ")")) {
            while (rs.next()) {
                if (rs.getInt("pk") > 0) klucz.add(rs.getString("name"));
            }
        }
        return klucz.equals(List.of("id"));
    }

    /**
     * Najwyższa skutecznie zastosowana migracja schematu ({@code flyway_schema_history}) albo
     * {@code null}, gdy schemat nie ma historii migracji.
     */
    static MigrationVersion wersjaSchematu(Connection c, String schemat) throws SQLException {
        // A schema without the history table, or one whose history has no qualifying rows, yields
        // null.
        if (!tabele(c, schemat).contains("flyway_schema_history")) return null;
        List<MigrationVersion> wersje = new ArrayList<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT version FROM " + nazwa(schemat)
                     + ".flyway_schema_history WHERE success = 1 AND version IS NOT NULL")) {
            while (rs.next()) wersje.add(MigrationVersion.fromVersion(rs.getString(1)));
        }
        // MigrationVersion compares numerically by parts, so 1.10 beats 1.9, which plain string
        // ordering would get wrong. Failed rows and rows with a null version, such as repeatable
        // migrations, were filtered out above.
        return wersje.stream().max(Comparator.naturalOrder()).orElse(null);
    }

    static long liczba(Connection c, String sql, Object... parametry) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so parametry[0] binds to the first ?.
            for (int i = 0; i < parametry.length; i++) ps.setObject(i + 1, parametry[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first column of the first row is read. An empty result gives 0, and so
                // does SQL NULL, since getLong maps NULL to 0.
                return rs.next() ? rs.getLong(1) : 0L;
            }
        }
    }

    static int wykonaj(Connection c, String sql, Object... parametry) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < parametry.length; i++) ps.setObject(i + 1, parametry[i]);
            // Returns the affected row count.
            return ps.executeUpdate();
        }
    }

    static String sha256(Path plik) throws IOException {
        try {
            MessageDigest skrot = MessageDigest.getInstance("SHA-256");
            try (InputStream in =
                         new DigestInputStream(Files.newInputStream(plik), skrot)) {
                // Reading through the DigestInputStream into a null sink hashes the whole file
                // without keeping it in memory.
                in.transferTo(OutputStream.nullOutputStream());
            }
            // Yields 64 lowercase hex characters.
            return HexFormat.of().formatHex(skrot.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform must support SHA-256, so this is wrapped as an unchecked
            // error rather than declared.
            throw new IllegalStateException("SHA-256 niedostępne w JVM", e);
        }
    }

    static void usunKatalog(Path katalog) {
        // A null or nonexistent path is a no-op.
        if (katalog == null || !Files.exists(katalog)) return;
        try (Stream<Path> pliki = Files.walk(katalog)) {
            // Reverse ordering puts every child path before its parent, so files are deleted
            // before the directories holding them. Failures are swallowed, so the tree may be left
            // partly deleted.
            pliki.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (IOException ignored) { }
            });
        } catch (IOException ignored) { }
    }
}
