/*
 * Exports one taxpayer context, chosen by NIP, as a ZIP holding a filtered SQLite copy of the
 * program database and a JSON manifest. eksportuj builds an empty database in a temporary
 * directory with Flyway and clears its rows. It then attaches the program database read-only as
 * "prog" and copies the context's rows table by table in one transaction, following the order in
 * TabeleKontekstu.Opis. Before copying, przeszkoda looks for rows of the same NIP stored in a
 * different textual form and stops the export if it finds any. Secret tables are skipped and
 * secret columns are written as NULL. The file is then vacuumed, counted, hashed and zipped.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.helpers.KsefEnvironment;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaWToku;
import eu.ixrifen.eu.ewkadesktop.model.dto.ManifestKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.dto.WynikEksportuKontekstu;
import eu.ixrifen.eu.ewkadesktop.persistance.TabeleKontekstu;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaMapper;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstEksportService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PostepPracy;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.sqlite.SQLiteDataSource;

/** Eksport kontekstu: kopia plikowej bazy, filtrowana do jednego NIP-u, w paczce ZIP. */
@Slf4j
public class KontekstEksportServiceImpl implements KontekstEksportService {

    /**
     * ISO local date (year-month-day) used as the date part of the default file name.
     */
    static final DateTimeFormatter DATA_PLIKU = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Shared mapper used only to serialize the manifest, with indentation so manifest.json is
     * readable.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    private final DataSource zrodlo;
    private final FakturaMapper fakturaMapper;
    private final TabeleKontekstu.Opis opis;
    /**
     * Flyway locations used to build the empty export database; copied to an immutable list in the
     * constructor.
     */
    private final List<String> migracje;
    private final Supplier<String> wersjaProgramu;
    /**
     * Supplies today's date for the file name and the timestamp in the manifest, so a fixed clock
     * gives repeatable output.
     */
    private final Clock zegar;

    /** Wołany po skopiowaniu każdej tabeli. */
    private volatile Consumer<String> poTabeli = tabela -> { };

    /**
     * Production wiring: the program's table description, the SQLite migrations on the classpath,
     * the program version from KsefEnvironment and the system clock.
     */
    @Inject
    public KontekstEksportServiceImpl(DataSource zrodlo, FakturaMapper fakturaMapper) {
        this(zrodlo, fakturaMapper, TabeleKontekstu.PROGRAMU,
                List.of("classpath:changelog/sqlite/migrations"),
                KsefEnvironment::wersjaProgramu, Clock.systemDefaultZone());
    }

    /**
     * Full constructor; any of the table description, migrations, version source and clock can be
     * replaced here.
     */
    public KontekstEksportServiceImpl(DataSource zrodlo, FakturaMapper fakturaMapper,
                                      TabeleKontekstu.Opis opis, List<String> migracje,
                                      Supplier<String> wersjaProgramu, Clock zegar) {
        this.zrodlo = zrodlo;
        this.fakturaMapper = fakturaMapper;
        this.opis = opis;
        // List.copyOf makes an immutable copy and throws on a null list or null element.
        this.migracje = List.copyOf(migracje);
        this.wersjaProgramu = wersjaProgramu;
        this.zegar = zegar;
    }

    /**
     * Package-private hook that replaces poTabeli; kopiuj and kopiujPodrzedna call it with each
     * table name after that table is copied. The field is volatile, so a hook set from another
     * thread is seen.
     */
    void poSkopiowaniuTabeli(Consumer<String> akcja) {
        this.poTabeli = akcja;
    }

    @Override
    public String domyslnaNazwaPliku(String nip) {
        // Builds the ZIP name from the normalized NIP and today's date in the clock's zone,
        // formatted with DATA_PLIKU.
        return "ELFiK_kontekst_%s_%s.zip"
                .formatted(TaxIdValidator.normalize(nip), LocalDate.now(zegar).format(DATA_PLIKU));
    }

    @Override
    public Optional<String> przeszkoda(String nip) {
        // Opens its own connection and checks the program database under its schema name "main";
        // the connection closes before returning, and SQL errors become IllegalStateException.
        try (Connection c = zrodlo.getConnection()) {
            return Optional.ofNullable(przeszkoda(c, "main", nip));
        } catch (SQLException e) {
            throw new IllegalStateException("Nie udało się sprawdzić danych kontekstu " + nip, e);
        }
    }

    /**
     * Komunikat o przeszkodzie lub {@code null}, gdy eksport może ruszyć. Przeszkodą
     * są dane tego NIP-u zapisane w innej postaci, których filtr eksportu by nie
     * przeniósł.
     */
    String przeszkoda(Connection c, String schemat, String nip) throws SQLException {
        // Rows count as obstacles when their NIP normalizes to this value but their stored text
        // differs from nip exactly as given. The export copies only exact matches, so such rows
        // would be lost.
        var znormalizowany = TaxIdValidator.normalize(nip);
        var tabele = BazaPlikuKontekstu.tabele(c, schemat);

        var konteksty = new ArrayList<String>();
        // The schema name is concatenated into the SQL; callers pass only "main" or "prog". The
        // second parameter leaves out the context row stored exactly as nip.
        try (var ps = c.prepareStatement("SELECT nip, nazwa FROM " + schemat + ".kontekst WHERE "
                + TabeleKontekstu.nipSql("nip") + " = ? AND nip <> ? ORDER BY nip")) {
            ps.setString(1, znormalizowany);
            ps.setString(2, nip);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each conflicting context is listed as "name (nip)", ordered by its stored
                    // NIP.
                    konteksty.add(rs.getString(2) + " (" + rs.getString(1) + ")");
                }
            }
        }

        // The shared FROM/WHERE fragment is reused for the invoice count and for the subquery that
        // picks their XML rows.
        var inneFaktury = " FROM " + schemat + ".faktury WHERE " + TabeleKontekstu.nipSql("kontekst_nip")
                + " = ? AND kontekst_nip <> ?";
        long faktury = BazaPlikuKontekstu.liczba(c, "SELECT COUNT(*)" + inneFaktury, znormalizowany, nip);
        // faktury_xml may not exist in an older schema; in that case the XML count is 0. The XML
        // count is printed only alongside a nonzero invoice count.
        long xml = tabele.contains("faktury_xml")
                ? BazaPlikuKontekstu.liczba(c, "SELECT COUNT(*) FROM " + schemat
                        + ".faktury_xml WHERE faktura_id IN (SELECT id" + inneFaktury + ")", znormalizowany, nip)
                : 0;

        long inne = 0;
        // Loops over every NIP-bearing table except kontekst and faktury, which are counted above.
        // Secret tables are skipped because they are never exported, and tables missing from this
        // schema are skipped as well.
        for (var t : opis.zNipem()) {
            if ("kontekst".equals(t.tabela()) || "faktury".equals(t.tabela())
                    || TabeleKontekstu.TABELE_SEKRETOW.contains(t.tabela())
                    || !tabele.contains(t.tabela())) {
                continue;
            }
            // Skips a table whose NIP column does not exist in this schema version, so the count
            // query cannot fail on an unknown column.
            if (!BazaPlikuKontekstu.kolumny(c, schemat, t.tabela()).contains(t.kolumnaNip())) {
                continue;
            }
            inne += BazaPlikuKontekstu.liczba(c, "SELECT COUNT(*) FROM " + schemat + "."
                    + BazaPlikuKontekstu.nazwa(t.tabela()) + " WHERE "
                    + TabeleKontekstu.nipSql(BazaPlikuKontekstu.nazwa(t.kolumnaNip())) + " = ? AND "
                    + BazaPlikuKontekstu.nazwa(t.kolumnaNip()) + " <> ?", znormalizowany, nip);
        }

        // null tells the callers that nothing blocks the export.
        if (konteksty.isEmpty() && faktury == 0 && inne == 0) {
            return null;
        }
        // The user-facing message is built in Polish. Only the nonzero categories are added after
        // the header.
        var tekst = new StringBuilder("Eksport kontekstu ").append(nip)
                .append(" zatrzymany, plik nie powstał. W programie są dane tego NIP-u")
                .append(" zapisanego w innej postaci (np. z kreskami, z wersji sprzed")
                .append(" 1.1.1), których eksport by nie przeniósł:");
        if (!konteksty.isEmpty()) {
            tekst.append("\n• inne konteksty z tym NIP-em: ").append(String.join(", ", konteksty));
        }
        if (faktury > 0) {
            tekst.append("\n• faktury: ").append(faktury);
            if (xml > 0) {
                tekst.append(" (z plikiem XML: ").append(xml).append(")");
            }
        }
        if (inne > 0) {
            tekst.append("\n• inne dane (kontrahenci, produkty, dokumenty JPK, ustawienia i in.): ")
                    .append(inne);
        }
        return tekst.append("\n\nSkontaktuj się z pomocą techniczną.").toString();
    }

    @Override
    public List<FakturaWToku> fakturyWToku(String nip) {
        // Invoices still in progress are the merge of two mapper queries, both run with the
        // normalized NIP.
        var znormalizowany = TaxIdValidator.normalize(nip);
        return FakturaWToku.zlacz(
                fakturaMapper.findDoWyslaniaLubBezPotwierdzenia(znormalizowany),
                fakturaMapper.findOfflineNiewyslaneKontekstu(znormalizowany));
    }

    @Override
    public WynikEksportuKontekstu eksportuj(String nip, Path plik, PostepPracy postep) throws Exception {
        // Everything is built inside this temporary directory, which the finally block deletes
        // whether the export succeeds or fails.
        var katalog = Files.createTempDirectory("elfik-eksport-kontekstu-");
        try {
            var baza = katalog.resolve("kontekst.sqlite");
            postep.zglos("Przygotowanie pliku", 0, 1);
            // Flyway creates the current schema in the new file. Migrations may also insert rows,
            // which is why the tables are cleared next.
            przygotujPustaBaze(baza);

            // Resolves the file path of the program database behind zrodlo.
            var bazaProgramu = BazaPlikuKontekstu.plikBazy(zrodlo);
            boolean certyfikatOffline;
            String nazwaKontekstu;
            Map<String, Long> liczby;
            String wersjaSchematu;
            try (var c = BazaPlikuKontekstu.polacz(baza)) {
                wyczyscDaneKontekstu(c);
                try (var st = c.createStatement()) {
                    // Attaches the program database read-only as "prog". Single quotes in the path
                    // are doubled so the path stays a valid SQL string literal.
                    st.execute("ATTACH DATABASE '"
                            + BazaPlikuKontekstu.adresTylkoDoOdczytu(bazaProgramu).replace("'", "''")
                            + "' AS prog");
                }
                try {
                    // All copying runs in one transaction. Any exception, including the obstacle
                    // exception, rolls it back and is rethrown.
                    c.setAutoCommit(false);
                    certyfikatOffline = kopiuj(c, nip, postep);
                    c.commit();
                } catch (Exception e) {
                    c.rollback();
                    throw e;
                } finally {
                    // Autocommit is restored and prog is detached even after a failure, so the
                    // connection leaves the transaction before the VACUUM below.
                    c.setAutoCommit(true);
                    try (var st = c.createStatement()) {
                        st.execute("DETACH DATABASE prog");
                    }
                }

                // The context name, the row counts and the schema version are read from the
                // exported file, not from the program. A missing schema version is recorded as an
                // empty string.
                nazwaKontekstu = nazwaKontekstu(c, nip);
                liczby = liczby(c);
                var wersja = BazaPlikuKontekstu.wersjaSchematu(c, "main");
                wersjaSchematu = wersja == null ? "" : wersja.getVersion();

                // VACUUM odtwarza plik bez wolnej przestrzeni.
                postep.zglos("Kompresja pliku", 0, 1);
                try (var st = c.createStatement()) {
                    st.execute("VACUUM");
                }
            }

            // The manifest gets 1 as its first argument and a timestamp cut to whole seconds with
            // the clock's offset. It also records the file's SHA-256, computed after the
            // connection is closed.
            var manifest = new ManifestKontekstu(1,
                    wersjaProgramu.get(), wersjaSchematu, nip, nazwaKontekstu,
                    OffsetDateTime.now(zegar).withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                    liczby, BazaPlikuKontekstu.sha256(baza), certyfikatOffline);
            zapiszZip(baza, manifest, plik);

            postep.zglos("Gotowe", 1, 1);
            // Logs the count of copied invoices taken from the manifest.
            log.info("Eksport kontekstu {}: faktur {} do {}", nip, manifest.liczba("faktury"), plik);
            return new WynikEksportuKontekstu(plik, manifest);
        } finally {
            BazaPlikuKontekstu.usunKatalog(katalog);
        }
    }

    private void przygotujPustaBaze(Path baza) {
        var ds = new SQLiteDataSource();
        ds.setUrl("jdbc:sqlite:" + baza.toAbsolutePath());
        // Foreign keys are enforced on the connections this data source opens for the migration
        // run.
        ds.setEnforceForeignKeys(true);
        MigrationService.flyway(ds, migracje).migrate();
    }

    /** Czyści wiersze wszystkich tabel kontekstu, żeby w pliku zostały same z filtra. */
    private void wyczyscDaneKontekstu(Connection c) throws SQLException {
        // Only tables that actually exist in the new file are cleared.
        var wPliku = BazaPlikuKontekstu.tabele(c, "main");
        var odKonca = new ArrayList<String>();
        // Child rows of JPK documents and invoices come before their parents, and NIP tables run
        // in reverse description order. With foreign keys enforced, deleting a parent first would
        // fail.
        opis.podrzedneJpk().forEach(p -> odKonca.add(p.tabela()));
        opis.podrzedne().forEach(p -> odKonca.add(p.tabela()));
        opis.zNipem().reversed().forEach(t -> odKonca.add(t.tabela()));
        // Najpierw tabele podrzędne, potem tabele z NIP-em w odwrotnej kolejności.
        try (var st = c.createStatement()) {
            for (var tabela : odKonca) {
                if (wPliku.contains(tabela)) {
                    st.executeUpdate("DELETE FROM main." + BazaPlikuKontekstu.nazwa(tabela));
                }
            }
        }
    }

    /**
     * Kopiuje dane kontekstu z programu do przygotowanej bazy. Zwraca, czy program
     * ma certyfikat offline tego kontekstu.
     */
    private boolean kopiuj(Connection c, String nip, PostepPracy postep) throws SQLException {
        var wPliku = BazaPlikuKontekstu.tabele(c, "main");
        var wProgramie = BazaPlikuKontekstu.tabele(c, "prog");
        // The total counts every described table, including ones skipped later, so progress always
        // ends at kroki.
        int kroki = opis.zNipem().size() + opis.podrzedne().size() + opis.podrzedneJpk().size();
        int krok = 0;

        // The exact stored NIP must match exactly one context row; zero rows or duplicates stop
        // the export before anything is copied.
        if (BazaPlikuKontekstu.liczba(c, "SELECT COUNT(*) FROM prog.kontekst WHERE nip = ?", nip) != 1) {
            throw new IllegalStateException("Kontekstu " + nip + " nie ma w programie.");
        }
        // Runs the same obstacle check against the attached program database. The dedicated
        // exception carries the user message and triggers the rollback in eksportuj.
        var przeszkoda = przeszkoda(c, "prog", nip);
        if (przeszkoda != null) {
            throw new KontekstEksportService.EksportZatrzymanyException(przeszkoda);
        }
        // Numbering schemes are copied before the per-table loop. INSERT OR REPLACE tolerates rows
        // already in the new file.
        kopiujSchematyNumeracji(c, nip);

        for (var t : opis.zNipem()) {
            postep.zglos("Kopiowanie danych kontekstu", ++krok, kroki);
            // A table is copied only if it is not secret and exists on both sides.
            if (TabeleKontekstu.TABELE_SEKRETOW.contains(t.tabela())
                    || !wPliku.contains(t.tabela()) || !wProgramie.contains(t.tabela())) {
                continue;
            }
            // Matches the raw NIP with plain equality; the obstacle check above ensures no
            // differently formatted rows are left behind.
            var warunek = BazaPlikuKontekstu.nazwa(t.kolumnaNip()) + " = ?";
            if ("ustawienia".equals(t.tabela())) {
                // Razem z ustawieniami kontekstu idą ustawienia globalne (bez NIP-u) z listy kluczy.
                var klucze = TabeleKontekstu.kluczeUstawienGlobalnych(nip);
                // For example, with global keys a and b the condition becomes "(col = ? OR
                // ((nip_kontekstu IS NULL OR nip_kontekstu = '') AND klucz IN (?, ?)))" with
                // parameters nip, a, b.
                warunek = "(" + warunek + " OR ((nip_kontekstu IS NULL OR nip_kontekstu = '')"
                        + " AND klucz IN (" + klucze.stream().map(k -> "?").collect(Collectors.joining(", "))
                        + ")))";
                var parametry = new ArrayList<Object>();
                parametry.add(nip);
                parametry.addAll(klucze);
                kopiujTabele(c, t.tabela(), warunek, parametry.toArray());
            } else {
                kopiujTabele(c, t.tabela(), warunek, nip);
            }
            if ("faktury".equals(t.tabela())) {
                // Sets kurs_nbp and kurs_nbp_wersja of the copied invoices from the program rows
                // with the same id.
                przepiszKursy(c);
            }
            poTabeli.accept(t.tabela());
        }
        for (var p : opis.podrzedne()) {
            postep.zglos("Kopiowanie danych faktur", ++krok, kroki);
            kopiujPodrzedna(c, p, "faktury", "kontekst_nip", nip, wPliku, wProgramie);
        }
        for (var p : opis.podrzedneJpk()) {
            postep.zglos("Kopiowanie dokumentów JPK", ++krok, kroki);
            kopiujPodrzedna(c, p, "jpk_dokumenty", "podmiot_nip", nip, wPliku, wProgramie);
        }
        // Reports whether the program holds an offline certificate for this context, even though
        // secret tables are not copied.
        return wProgramie.contains("certyfikat_offline")
                && BazaPlikuKontekstu.liczba(c,
                        "SELECT COUNT(*) FROM prog.certyfikat_offline WHERE kontekst_nip = ?", nip) > 0;
    }

    private void kopiujPodrzedna(Connection c, TabeleKontekstu.Podrzedna p, String nadrzedna,
                                 String kolumnaNip, String nip, Set<String> wPliku,
                                 Set<String> wProgramie) throws SQLException {
        // Skipped unless the child table exists in both databases.
        if (!wPliku.contains(p.tabela()) || !wProgramie.contains(p.tabela())) {
            return;
        }
        // Child rows are selected through their parents in prog. For invoices this reads p.kolumna
        // IN (SELECT id FROM prog.faktury WHERE kontekst_nip = ?).
        kopiujTabele(c, p.tabela(), BazaPlikuKontekstu.nazwa(p.kolumna()) + " IN (SELECT id FROM prog."
                + BazaPlikuKontekstu.nazwa(nadrzedna) + " WHERE "
                + BazaPlikuKontekstu.nazwa(kolumnaNip) + " = ?)", nip);
        poTabeli.accept(p.tabela());
    }

    /** Kopiuje schematy numeracji używane przez kontekst lub jego liczniki numeracji. */
    private void kopiujSchematyNumeracji(Connection c, String nip) throws SQLException {
        // The column list comes from the export file's version of the table and is used for both
        // the insert and the select.
        var kolumny = BazaPlikuKontekstu.kolumny(c, "main", "schematy_numeracji");
        var lista = kolumny.stream().map(BazaPlikuKontekstu::nazwa).collect(Collectors.joining(", "));
        BazaPlikuKontekstu.wykonaj(c,
                "INSERT OR REPLACE INTO main.schematy_numeracji (" + lista + ") SELECT " + lista
                        + " FROM prog.schematy_numeracji WHERE id IN"
                        + " (SELECT id_schematu_numeracji FROM prog.kontekst WHERE nip = ?"
                        + " UNION SELECT id_schematu FROM prog.liczniki_numeracji WHERE nip = ?)",
                nip, nip);
    }

    /**
     * Kopiuje do paczki tylko kolumny, które istnieją po obu stronach; w kolumnach
     * sekretów zapisuje NULL. Kolumna, której brak po stronie programu, dostaje
     * wartość domyślną.
     */
    private static void kopiujTabele(Connection c, String tabela, String warunek, Object... parametry)
            throws SQLException {
        // Keeps the file's column order, limited to columns also present in the program. For
        // example, with id, nip and token on both sides and token secret, the statement is INSERT
        // (id, nip, token) SELECT id, nip, NULL.
        var wPliku = BazaPlikuKontekstu.kolumny(c, "main", tabela);
        // A set copy makes the membership test in the filter cheap.
        var wProgramie = Set.copyOf(BazaPlikuKontekstu.kolumny(c, "prog", tabela));
        var sekrety = TabeleKontekstu.KOLUMNY_SEKRETOW.getOrDefault(tabela, Set.of());
        var kolumny = wPliku.stream().filter(wProgramie::contains).toList();
        var lista = kolumny.stream().map(BazaPlikuKontekstu::nazwa).collect(Collectors.joining(", "));
        var wartosci = kolumny.stream()
                .map(k -> sekrety.contains(k) ? "NULL" : BazaPlikuKontekstu.nazwa(k))
                .collect(Collectors.joining(", "));
        BazaPlikuKontekstu.wykonaj(c, "INSERT INTO main." + BazaPlikuKontekstu.nazwa(tabela)
                + " (" + lista + ") SELECT " + wartosci + " FROM prog." + BazaPlikuKontekstu.nazwa(tabela)
                + " WHERE " + warunek, parametry);
    }

    /** Przepisuje kursy NBP skopiowanych faktur wprost z bazy programu. */
    private static void przepiszKursy(Connection c) throws SQLException {
        // Uses SQLite's UPDATE ... FROM syntax. Only rows already copied into main.faktury are
        // matched by id and changed.
        BazaPlikuKontekstu.wykonaj(c,
                "UPDATE main.faktury SET kurs_nbp = p.kurs_nbp, kurs_nbp_wersja = p.kurs_nbp_wersja"
                        + " FROM prog.faktury p WHERE p.id = main.faktury.id");
    }

    private static String nazwaKontekstu(Connection c, String nip) throws SQLException {
        // Looks up the exact stored NIP; returns null if no context row exists in the file.
        try (var ps = c.prepareStatement("SELECT nazwa FROM main.kontekst WHERE nip = ?")) {
            ps.setString(1, nip);
            try (var rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private Map<String, Long> liczby(Connection c) throws SQLException {
        var wPliku = BazaPlikuKontekstu.tabele(c, "main");
        // LinkedHashMap keeps the manifest counts in description order: NIP tables, then invoice
        // children, then JPK children. Tables missing from the file are left out.
        var wynik = new LinkedHashMap<String, Long>();
        var kolejnosc = new ArrayList<String>();
        opis.zNipem().forEach(t -> kolejnosc.add(t.tabela()));
        opis.podrzedne().forEach(p -> kolejnosc.add(p.tabela()));
        opis.podrzedneJpk().forEach(p -> kolejnosc.add(p.tabela()));
        for (var tabela : kolejnosc) {
            if (wPliku.contains(tabela)) {
                wynik.put(tabela, BazaPlikuKontekstu.liczba(c,
                        "SELECT COUNT(*) FROM main." + BazaPlikuKontekstu.nazwa(tabela)));
            }
        }
        return wynik;
    }

    /**
     * Składa paczkę w katalogu docelowym, a potem przenosi ją na miejsce, atomowo,
     * gdy system plików na to pozwala.
     */
    private static void zapiszZip(Path baza, ManifestKontekstu manifest, Path plik) throws IOException {
        // toAbsolutePath ensures a bare file name still has a parent directory, which is created
        // if needed.
        var katalogDocelowy = plik.toAbsolutePath().getParent();
        Files.createDirectories(katalogDocelowy);
        // The temporary ZIP sits in the target directory, so the final move stays on one file
        // system and can be an atomic rename.
        var tymczasowy = Files.createTempFile(katalogDocelowy, ".elfik-eksport-", ".zip.tmp");
        try {
            // manifest.json is written first, then the database. Both streams are closed before
            // the move so the ZIP is complete.
            try (var out = Files.newOutputStream(tymczasowy); var zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("manifest.json"));
                zip.write(JSON.writeValueAsBytes(manifest));
                zip.closeEntry();

                zip.putNextEntry(new ZipEntry("kontekst.sqlite"));
                Files.copy(baza, zip);
                zip.closeEntry();
            }
            try {
                // Replaces any existing file. If the file system refuses an atomic move, a plain
                // replacing move is used instead.
                Files.move(tymczasowy, plik, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tymczasowy, plik, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing.
            // After a failure it removes the partial ZIP.
            Files.deleteIfExists(tymczasowy);
        }
    }
}
