/*
 * Imports a context export file into the program's SQLite database. przygotuj unpacks the file
 * into a new temporary directory, rejects files whose schema is newer than the program's, and
 * migrates a copy of an older file with Flyway. It then counts rows and checks for clashes with
 * existing contexts, returning a preview that carries the copy and the directory. importuj takes
 * that preview, makes a backup, attaches the copy as schema "imp" and copies rows in one
 * transaction, with parent IDs shifted and numbering schema IDs remapped. The working directory is
 * deleted in every outcome of importuj.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.ManifestKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.dto.PodgladImportuKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.dto.PodsumowanieImportuKontekstu;
import eu.ixrifen.eu.ewkadesktop.persistance.TabeleKontekstu;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ImportKontekstuException;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstImportService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PostepPracy;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.BackupService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.MigrationVersion;

/**
 * Importuje plik eksportu kontekstu w trzech krokach. przygotuj — rozpakowuje plik, sprawdza wersję
 * schematu, w razie potrzeby migruje kopię bazy do wersji programu i zwraca podgląd do ekranu.
 * importuj — po kopii zapasowej zapisuje kontekst w jednej transakcji. porzuc — kasuje katalog roboczy.
 */
@Slf4j
public class KontekstImportServiceImpl implements KontekstImportService {
    /**
     * Shown when the backup fails; the backup is taken before any write, so the program database
     * is still untouched at that point.
     */
    static final String BLAD_KOPII = "Nie udało się zrobić kopii zapasowej bazy przed importem. Import przerwany, dane w programie są bez zmian.";

    private final javax.sql.DataSource zrodlo;
    private final BackupService backupService;
    private final TabeleKontekstu.Opis opis;
    /**
     * Flyway migration locations, used both to migrate the file copy and to find the newest
     * program version; copied into an immutable list so later changes by the caller have no
     * effect.
     */
    private final List<String> migracje;
    /** Obliczana leniwie przy pierwszym użyciu. */
    private volatile MigrationVersion najnowsza;

    @Inject
    public KontekstImportServiceImpl(javax.sql.DataSource zrodlo, BackupService backupService) {
        // Production wiring uses the program's own table description and the classpath migrations;
        // the four-argument constructor lets these be swapped.
        this(zrodlo, backupService, TabeleKontekstu.PROGRAMU, List.of("classpath:changelog/sqlite/migrations"));
    }

    public KontekstImportServiceImpl(javax.sql.DataSource zrodlo, BackupService backupService,
                                     TabeleKontekstu.Opis opis, List<String> migracje) {
        this.zrodlo = zrodlo;
        this.backupService = backupService;
        this.opis = opis;
        this.migracje = List.copyOf(migracje);
    }

    @Override
    public PodgladImportuKontekstu przygotuj(Path plik, PostepPracy postep) throws ImportKontekstuException {
        Path katalog;
        try {
            // Each call gets its own directory, so parallel previews never share files; on success
            // its ownership passes to the returned preview.
            katalog = Files.createTempDirectory("elfik-import-kontekstu-");
        } catch (IOException e) {
            throw new ImportKontekstuException("Nie udało się utworzyć katalogu tymczasowego dla importu.", e);
        }
        try {
            return przygotuj(plik, katalog, postep);
        } catch (ImportKontekstuException | RuntimeException e) {
            // On any failure the half-filled directory is removed here, because no preview will
            // exist to carry it to porzuc.
            BazaPlikuKontekstu.usunKatalog(katalog);
            throw e;
        }
    }

    private PodgladImportuKontekstu przygotuj(Path plik, Path katalog, PostepPracy postep) throws ImportKontekstuException {
        // Progress is reported as steps out of 3; step 1 is only reported when the file needs
        // migrating.
        postep.zglos("Sprawdzanie pliku", 0, 3);
        // The target version is the newest migration known to the program, cached after the first
        // call.
        MigrationVersion programu = najnowszaWersja();
        PlikKontekstu.Rozpakowany rozpakowany = PlikKontekstu.rozpakuj(plik, katalog, programu);
        ManifestKontekstu manifest = rozpakowany.manifest();

        /* wersja schematu odczytana z samej bazy pliku; pliku z nowszej wersji niż program nie da się zaimportować */
        MigrationVersion wersjaPliku;
        PlikKontekstu.Kontekst kontekst;
        try (Connection c = PlikKontekstu.tylkoDoOdczytu(rozpakowany.baza())) {
            // The version comes from the file's own database under schema "main", not from the
            // manifest; the manifest is only used for the ELFiK version in messages.
            wersjaPliku = BazaPlikuKontekstu.wersjaSchematu(c, "main");
            if (wersjaPliku != null && wersjaPliku.compareTo(programu) > 0)
                throw ImportKontekstuException.nowszaWersja(manifest.wersjaElfik());
            // The context read here is checked again after migration at the later step, so both
            // the old and the new schema must agree with the manifest.
            kontekst = PlikKontekstu.sprawdzWobecSchematuPliku(c, manifest, opis);
        } catch (SQLException e) {
            throw ImportKontekstuException.uszkodzony(e);
        }

        // Migration runs on this copy, never on the unpacked file; the copy is what the preview
        // carries and what importuj attaches.
        Path kopia = katalog.resolve("do-importu.sqlite");
        try {
            Files.copy(rozpakowany.baza(), kopia);
        } catch (IOException e) {
            throw new ImportKontekstuException("Nie udało się skopiować pliku do katalogu tymczasowego.", e);
        }
        /* starszy plik migrowany na kopii do wersji programu */
        if (wersjaPliku.compareTo(programu) < 0) {
            postep.zglos("Przekształcanie pliku do tej wersji programu", 1, 3);
            try {
                // The copy is opened with foreign-key enforcement on, so migrations that break
                // references fail here instead of during import.
                MigrationService.flyway(zrodloPliku(kopia), migracje).migrate();
            } catch (RuntimeException e) {
                log.warn("Migracja pliku eksportu kontekstu z ELFiK {}", manifest.wersjaElfik(), e);
                // Runtime failures from Flyway are logged with the file's ELFiK version and turned
                // into a migration error for the user.
                throw ImportKontekstuException.bladMigracji(manifest.wersjaElfik(), e);
            }
        }

        postep.zglos("Sprawdzanie danych", 2, 3);
        long faktury;
        long kontrahenci;
        long produkty;
        try (Connection c = PlikKontekstu.tylkoDoOdczytu(kopia)) {
            // Counts below cover whole tables of the copy, not rows filtered by NIP.
            PlikKontekstu.sprawdzPoMigracji(c, kontekst, opis);
            faktury = BazaPlikuKontekstu.liczba(c, "SELECT COUNT(*) FROM faktury");
            kontrahenci = BazaPlikuKontekstu.liczba(c, "SELECT COUNT(*) FROM podmioty");
            produkty = BazaPlikuKontekstu.liczba(c, "SELECT COUNT(*) FROM produkty");
        } catch (SQLException e) {
            throw ImportKontekstuException.uszkodzony(e);
        }

        String przeszkoda;
        // Clashes are checked here only to show them in the preview; importuj checks again inside
        // its transaction because the program database can change in between.
        try (Connection c = zrodlo.getConnection()) {
            przeszkoda = przeszkoda(c, kontekst.nip(), kontekst.nazwa());
        } catch (SQLException e) {
            throw new ImportKontekstuException("Nie udało się odczytać bazy programu. Dane w programie są bez zmian.", e);
        }
        postep.zglos("Gotowe", 3, 3);
        // The preview keeps the copy's path and the working directory, which importuj and porzuc
        // need later.
        return new PodgladImportuKontekstu(kontekst.nip(), kontekst.nazwa(), manifest.wersjaElfik(), manifest.dataEksportu(),
                faktury, kontrahenci, produkty, manifest.certyfikatOffline(), przeszkoda, kopia, katalog);
    }

    @Override
    public PodsumowanieImportuKontekstu importuj(PodgladImportuKontekstu podglad, PostepPracy postep) throws ImportKontekstuException {
        try {
            // A preview with an obstacle never reaches the backup; the finally block still deletes
            // its working directory.
            if (!podglad.moznaImportowac())
                throw new ImportKontekstuException(podglad.przeszkoda());
            postep.zglos("Kopia zapasowa bazy", 0, 1);
            File kopia;
            try {
                // Any exception from the backup, checked or not, stops the import with BLAD_KOPII
                // before zapisz runs.
                kopia = backupService.createBackupPrzedImportem(podglad.nip());
            } catch (Exception e) {
                throw new ImportKontekstuException(BLAD_KOPII, e);
            }
            zapisz(podglad, postep);
            log.info("Import kontekstu {}: faktur {}, kopia {}", podglad.nip(), podglad.faktury(), kopia);
            return new PodsumowanieImportuKontekstu(podglad.nip(), podglad.nazwa(), podglad.faktury(),
                    podglad.kontrahenci(), podglad.produkty(), kopia, podglad.certyfikatOffline());
        } finally {
            // Runs on success and failure alike, so a preview cannot be used again after importuj.
            porzuc(podglad);
        }
    }

    @Override
    public void porzuc(PodgladImportuKontekstu podglad) {
        // Also called from importuj's finally; the directory holds the unpacked file and the
        // migrated copy.
        BazaPlikuKontekstu.usunKatalog(podglad.katalogRoboczy());
    }

    private void zapisz(PodgladImportuKontekstu podglad, PostepPracy postep) throws ImportKontekstuException {
        String nip = podglad.nip();
        try (Connection c = zrodlo.getConnection()) {
            // The copy is attached before the transaction starts, since SQLite does not allow
            // ATTACH inside an open transaction; it is detached in the outer finally after the
            // transaction ends.
            BazaPlikuKontekstu.wykonaj(c, "ATTACH DATABASE ? AS imp", podglad.baza().toAbsolutePath().toString());
            try (Statement st = c.createStatement()) {
                // IMMEDIATE takes the write lock at once, so the clash check and the inserts below
                // see the same database state without another writer in between.
                st.execute("BEGIN IMMEDIATE");
                try {
                    // Repeats the preview's check under the lock; for example, a context with the
                    // same NIP added after the preview stops the import here.
                    String przeszkoda = przeszkoda(c, nip, podglad.nazwa());
                    if (przeszkoda != null)
                        throw new ImportKontekstuException(przeszkoda);
                    wstaw(c, nip, postep);
                    st.execute("COMMIT");
                } catch (Exception e) {
                    // A failing ROLLBACK is only logged, so the original exception is the one
                    // rethrown.
                    wycofaj(st);
                    throw e;
                } finally {
                    /* mapa schematów potrzebna tylko w czasie importu */
                    st.execute("DROP TABLE IF EXISTS temp.mapa_schematow");
                }
            } finally {
                try (Statement st = c.createStatement()) {
                    // Runs even when the transaction failed, so the connection returned to the
                    // pool no longer carries the "imp" schema.
                    st.execute("DETACH DATABASE imp");
                }
            }
        } catch (ImportKontekstuException e) {
            // Clash messages pass through unchanged; every other failure is logged and wrapped
            // with the NIP.
            throw e;
        } catch (Exception e) {
            log.error("Import kontekstu {} wycofany", nip, e);
            throw ImportKontekstuException.bladImportu(nip, e);
        }
    }

    private static void wycofaj(Statement st) {
        try {
            st.execute("ROLLBACK");
        } catch (SQLException e) {
            log.debug("ROLLBACK importu kontekstu", e);
        }
    }

    /**
     * Kopiuje wiersze kontekstu z dołączonej bazy pliku; ID tabel nadrzędnych są przesuwane za
     * największe ID istniejące w programie.
     */
    private void wstaw(Connection c, String nip, PostepPracy postep) throws SQLException {
        // Table lists of both databases let tables missing on either side be skipped instead of
        // failing the insert.
        Set<String> wProgramie = BazaPlikuKontekstu.tabele(c, "main");
        Set<String> wPliku = BazaPlikuKontekstu.tabele(c, "imp");
        // JPK child tables are handled like the others; the parent set keeps first-seen order and
        // holds each parent once, even when several children share it.
        List<TabeleKontekstu.Podrzedna> podrzedne = new ArrayList<>(opis.podrzedne());
        podrzedne.addAll(opis.podrzedneJpk());
        Set<String> nadrzedne = podrzedne.stream().map(TabeleKontekstu.Podrzedna::nadrzedna)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        /* przesunięcia liczone przed pierwszym wpisem */
        Map<String, Long> przesuniecia = new HashMap<>();
        // Offsets are read before any row is written, so a child row gets the same shift as its
        // parent. For example, with faktury max ID 120 in the program, file invoice 5 becomes 125
        // and its child rows point to 125.
        for (String tabela : nadrzedne)
            przesuniecia.put(tabela, przesuniecie(c, tabela));
        // The schema map must exist before rows are copied, because columns that refer to
        // numbering schemas look up new IDs in it.
        mapaSchematow(c, nip);
        // The total counts skipped tables too, so progress always ends at kroki.
        int kroki = opis.zNipem().size() + podrzedne.size();
        int krok = 0;

        for (TabeleKontekstu.ZNipem t : opis.zNipem()) {
            krok++;
            postep.zglos("Zapis danych kontekstu", krok, kroki);
            // Secret tables are never copied, even when both databases have them.
            if (TabeleKontekstu.TABELE_SEKRETOW.contains(t.tabela()))
                continue;
            if (!wProgramie.contains(t.tabela()) || !wPliku.contains(t.tabela()))
                continue; /* tabeli brak w programie albo w pliku */
            List<Object> parametry = new ArrayList<>();
            parametry.add(nip);
            // Rows are chosen by the raw NIP from the preview, compared with the file table's NIP
            // column.
            String warunek = "src." + BazaPlikuKontekstu.nazwa(t.kolumnaNip()) + " = ?";
            /* ustawienia globalne dotyczące tego NIP-u też są przenoszone */
            if ("ustawienia".equals(t.tabela())) {
                // One placeholder per key: with two keys the condition ends in "IN (?, ?)" and the
                // parameters are the NIP followed by both keys, in that order.
                List<String> klucze = TabeleKontekstu.kluczeUstawienGlobalnych(nip);
                warunek = "(" + warunek + " OR (COALESCE(src.nip_kontekstu, '') = ''"
                    + " AND src.klucz IN (" + klucze.stream().map(k -> "?").collect(Collectors.joining(", ")) + ")))";
                parametry.addAll(klucze);
            }
            // A null child description means only parent ID shifts and schema mapping apply to
            // this table.
            wstawTabele(c, t.tabela(), null, przesuniecia, warunek, parametry.toArray());
            // Run right after faktury rows exist; it matches program rows by file ID plus the
            // faktury offset.
            if ("faktury".equals(t.tabela()))
                przepiszKursy(c, przesuniecia.get("faktury"));
        }
        for (TabeleKontekstu.Podrzedna p : podrzedne) {
            krok++;
            postep.zglos("Zapis danych faktur", krok, kroki);
            if (!wProgramie.contains(p.tabela()) || !wPliku.contains(p.tabela()))
                continue; /* jw. */
            // Child tables copy every row of the file table; only their parent reference column is
            // shifted.
            wstawTabele(c, p.tabela(), p, przesuniecia, "1 = 1");
        }
    }

    /**
     * Kolumny wspólne dla bazy programu i pliku, w kolejności z bazy programu.
     */
    private void wstawTabele(Connection c, String tabela, TabeleKontekstu.Podrzedna podrzedna,
                             Map<String, Long> przesuniecia, String warunek, Object... parametry) throws SQLException {
        // Column order comes from the program table, and only columns present in both are copied;
        // rows are inserted in the file's rowid order when IDs are shifted or the table is a
        // child.
        Set<String> wPliku = Set.copyOf(BazaPlikuKontekstu.kolumny(c, "imp", tabela));
        // Tables that are not parents but have an id key leave out id, so the program assigns new
        // IDs; parent tables keep the file ID plus their offset.
        boolean noweId = !przesuniecia.containsKey(tabela) && BazaPlikuKontekstu.kluczemJestId(c, "main", tabela);
        List<String> kolumny = new ArrayList<>();
        List<String> wyrazenia = new ArrayList<>();
        for (String kolumna : BazaPlikuKontekstu.kolumny(c, "main", tabela)) {
            if (!wPliku.contains(kolumna))
                continue;
            if (noweId && "id".equals(kolumna))
                continue; /* ID nada baza programu */
            kolumny.add(BazaPlikuKontekstu.nazwa(kolumna));
            String zrodlowa = "src." + BazaPlikuKontekstu.nazwa(kolumna);
            // With an offset of 120, src.id 5 is written as 125; a child's reference column uses
            // its parent's offset the same way. A schema reference with no entry in the map
            // becomes NULL from the subquery.
            if ("id".equals(kolumna) && przesuniecia.containsKey(tabela))
                wyrazenia.add(zrodlowa + " + " + przesuniecia.get(tabela));
            else if (podrzedna != null && podrzedna.kolumna().equals(kolumna))
                wyrazenia.add(zrodlowa + " + " + przesuniecia.get(podrzedna.nadrzedna()));
            else if (odwolanieDoSchematu(tabela, kolumna))
                /* ID schematu numeracji przez mapę starych ID na nowe */
                wyrazenia.add("(SELECT m.nowy FROM temp.mapa_schematow m WHERE m.stary = " + zrodlowa + ")");
            else
                wyrazenia.add(zrodlowa);
        }
        /* przy przesuwanych ID wiersze wstawiane w kolejności z pliku */
        BazaPlikuKontekstu.wykonaj(c, "INSERT INTO main." + BazaPlikuKontekstu.nazwa(tabela)
            + " (" + String.join(", ", kolumny) + ") SELECT " + String.join(", ", wyrazenia)
            + " FROM imp." + BazaPlikuKontekstu.nazwa(tabela) + " AS src WHERE " + warunek
            + (przesuniecia.containsKey(tabela) || podrzedna != null ? " ORDER BY src.rowid" : ""), parametry);
    }

    private static boolean odwolanieDoSchematu(String tabela, String kolumna) {
        // True only for table and column pairs listed as numbering schema references.
        return TabeleKontekstu.ODWOLANIA_DO_SCHEMATOW.stream()
            .anyMatch(o -> o.tabela().equals(tabela) && o.kolumna().equals(kolumna));
    }

    /** Większe z największego ID w tabeli i wartości z sqlite_sequence. */
    private static long przesuniecie(Connection c, String tabela) throws SQLException {
        // The larger value avoids IDs that AUTOINCREMENT already handed out: with MAX(id) 40 and
        // sequence 55 the offset is 55, so file ID 1 becomes 56.
        long maks = BazaPlikuKontekstu.liczba(c, "SELECT COALESCE(MAX(id), 0) FROM main." + BazaPlikuKontekstu.nazwa(tabela));
        long sekwencja = BazaPlikuKontekstu.liczba(c, "SELECT COALESCE((SELECT seq FROM main.sqlite_sequence"
            + " WHERE name = ?), 0)", tabela);
        return Math.max(maks, sekwencja);
    }

    /**
     * Mapuje schematy numeracji wskazywane przez kontekst i liczniki z pliku na takie same schematy
     * w programie, a brakujące dodaje.
     */
    private static void mapaSchematow(Connection c, String nip) throws SQLException {
        try (Statement st = c.createStatement()) {
            // The temporary table lives on this connection only; DELETE clears rows left by an
            // earlier import on the same pooled connection, and zapisz drops the table when done.
            st.execute("CREATE TEMP TABLE IF NOT EXISTS mapa_schematow (stary INTEGER PRIMARY KEY, nowy INTEGER NOT NULL)");
            st.execute("DELETE FROM temp.mapa_schematow");
        }
        /* porównywane są pola wspólne dla programu i pliku, bez id */
        Set<String> wPliku = Set.copyOf(BazaPlikuKontekstu.kolumny(c, "imp", "schematy_numeracji"));
        // The fields that decide whether two schemas are the same are the common columns except
        // id.
        List<String> pola = BazaPlikuKontekstu.kolumny(c, "main", "schematy_numeracji").stream()
            .filter(k -> !"id".equals(k) && wPliku.contains(k)).toList();
        List<Long> wskazane = new ArrayList<>();
        // Schemas referenced by the file's context row and by its counters for this NIP; UNION
        // returns each ID once, which keeps the map's primary key unique.
        try (PreparedStatement ps = c.prepareStatement("SELECT id_schematu_numeracji FROM imp.kontekst"
            + " WHERE nip = ? AND id_schematu_numeracji IS NOT NULL"
            + " UNION SELECT id_schematu FROM imp.liczniki_numeracji WHERE nip = ? AND id_schematu IS NOT NULL")) {
            ps.setString(1, nip);
            ps.setString(2, nip);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    wskazane.add(rs.getLong(1));
            }
        }
        String lista = pola.stream().map(BazaPlikuKontekstu::nazwa).collect(Collectors.joining(", "));
        // IS, unlike =, treats two NULLs as equal, so schemas with the same empty fields still
        // match.
        String rowne = pola.stream()
            .map(k -> "p." + BazaPlikuKontekstu.nazwa(k) + " IS s." + BazaPlikuKontekstu.nazwa(k))
            .collect(Collectors.joining(" AND "));
        for (long stary : wskazane) {
            // Picks the lowest matching program ID, or 0 when no program schema has the same
            // fields.
            long nowy = BazaPlikuKontekstu.liczba(c, "SELECT COALESCE((SELECT p.id FROM main.schematy_numeracji p,"
                + " imp.schematy_numeracji s WHERE s.id = ? AND " + rowne + " ORDER BY p.id LIMIT 1), 0)", stary);
            if (nowy == 0) {
                // With no match, the file's schema row is copied without its id; for example, file
                // schema 3 inserted as program ID 17 gives the map entry (3, 17).
                BazaPlikuKontekstu.wykonaj(c, "INSERT INTO main.schematy_numeracji (" + lista + ")"
                    + " SELECT " + lista + " FROM imp.schematy_numeracji WHERE id = ?", stary);
                nowy = BazaPlikuKontekstu.liczba(c, "SELECT last_insert_rowid()");
            }
            BazaPlikuKontekstu.wykonaj(c, "INSERT INTO temp.mapa_schematow (stary, nowy) VALUES (?, ?)", stary, nowy);
        }
    }

    /**
     * Przepisuje kursy NBP i ich wersje z pliku do zaimportowanych faktur.
     */
    private static void przepiszKursy(Connection c, long przesuniecie) throws SQLException {
        // Matches each imported invoice by file ID plus offset, so older program invoices are
        // untouched.
        BazaPlikuKontekstu.wykonaj(c,
            "UPDATE main.faktury SET kurs_nbp = f.kurs_nbp, kurs_nbp_wersja = f.kurs_nbp_wersja"
            + " FROM imp.faktury f WHERE main.faktury.id = f.id + ?", przesuniecie);
    }

    /**
     * Opis przeszkód dla importu kontekstu albo null, gdy import jest możliwy.
     */
    String przeszkoda(Connection c, String nip, String nazwaKontekstu) throws SQLException {
        // NIPs are compared after normalization, so differently formatted forms of one NIP count
        // as the same.
        String znormalizowany = TaxIdValidator.normalize(nip);
        List<String[]> konteksty = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT nip, nazwa FROM main.kontekst");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next())
                konteksty.add(new String[]{rs.getString(1), rs.getString(2)});
        }
        List<String> komunikaty = new ArrayList<>();
        String[] zNipem = konteksty.stream()
            .filter(k -> TaxIdValidator.normalize(k[0]).equals(znormalizowany))
            .findFirst().orElse(null);
        if (zNipem != null)
            komunikaty.add("Kontekst " + zNipem[0] + " " + zNipem[1] + " już istnieje w programie."
                + " Żeby go zaimportować, najpierw usuń istniejący kontekst.");
        // Names are compared exactly with Objects.equals; a context with this NIP was already
        // reported above and is excluded here.
        konteksty.stream()
            .filter(k -> Objects.equals(k[1], nazwaKontekstu))
            .filter(k -> !TaxIdValidator.normalize(k[0]).equals(znormalizowany))
            .findFirst()
            .ifPresent(k -> komunikaty.add("W programie jest już kontekst o nazwie „" + k[1]
                + "” (NIP " + k[0] + "). Żeby zaimportować plik, najpierw usuń istniejący"
                + " kontekst albo zmień jego nazwę."));
        // Orphaned data is only looked for when no context with this NIP exists, since otherwise
        // the first message already applies.
        if (zNipem == null && daneBezKontekstu(c, znormalizowany))
            komunikaty.add("W programie są dane NIP-u " + znormalizowany + " bez kontekstu."
                + " Dodaj kontekst o tym NIP-ie, usuń go przyciskiem „Usuń”,"
                + " a potem zaimportuj plik ponownie.");
        // Several obstacles are joined with a blank line between them; null means the import may
        // go ahead.
        return komunikaty.isEmpty() ? null : String.join("\n\n", komunikaty);
    }

    /** Czy w programie są dane tego NIP-u bez wiersza w tabeli kontekst. */
    private boolean daneBezKontekstu(Connection c, String znormalizowany) throws SQLException {
        // Stops at the first NIP table that has a row for this NIP, skipping the kontekst table
        // itself and tables or NIP columns missing from the program.
        Set<String> tabele = BazaPlikuKontekstu.tabele(c, "main");
        for (TabeleKontekstu.ZNipem t : opis.zNipem()) {
            if ("kontekst".equals(t.tabela()) || !tabele.contains(t.tabela()))
                continue;
            if (!BazaPlikuKontekstu.kolumny(c, "main", t.tabela()).contains(t.kolumnaNip()))
                continue;
            if (BazaPlikuKontekstu.liczba(c, "SELECT EXISTS (SELECT 1 FROM main."
                + BazaPlikuKontekstu.nazwa(t.tabela()) + " WHERE " + TabeleKontekstu.nipSql(BazaPlikuKontekstu.nazwa(t.kolumnaNip())) + " = ?)",
                znormalizowany) > 0)
                return true;
        }
        // Global settings keys for this NIP also count as data without a context.
        List<String> klucze = TabeleKontekstu.kluczeUstawienGlobalnych(znormalizowany);
        return BazaPlikuKontekstu.liczba(c, "SELECT EXISTS (SELECT 1 FROM main.ustawienia WHERE klucz IN ("
            + klucze.stream().map(k -> "?").collect(Collectors.joining(", ")) + "))", klucze.toArray()) > 0;
    }

    /** Wersja najnowszej migracji programu — celu, do którego przekształcamy plik. */
    MigrationVersion najnowszaWersja() {
        // A single read of the volatile field; concurrent first calls may each compute the value,
        // and each gets it from the same migration list.
        MigrationVersion wynik = najnowsza;
        if (wynik == null) {
            /* migracje odczytywane na pustej bazie w pamięci */
            org.sqlite.SQLiteDataSource pusta = new org.sqlite.SQLiteDataSource();
            // An empty in-memory database makes Flyway list all known migrations as pending
            // without touching any real database.
            pusta.setUrl("jdbc:sqlite::memory:");
            org.flywaydb.core.api.MigrationInfo[] wszystkie = MigrationService.flyway(pusta, migracje).info().all();
            // Repeatable migrations have no version and are filtered out; with no versioned
            // migration the result is EMPTY.
            wynik = java.util.Arrays.stream(wszystkie)
                .map(org.flywaydb.core.api.MigrationInfo::getVersion)
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder())
                .orElse(MigrationVersion.EMPTY);
            najnowsza = wynik;
        }
        return wynik;
    }

    private static javax.sql.DataSource zrodloPliku(Path baza) {
        org.sqlite.SQLiteDataSource ds = new org.sqlite.SQLiteDataSource();
        ds.setUrl("jdbc:sqlite:" + baza.toAbsolutePath());
        // SQLite leaves foreign keys off unless asked, so this makes migration of the copy check
        // references.
        ds.setEnforceForeignKeys(true);
        return ds;
    }
}
