package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.BackupService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Implementacja serwisu backupów bazy SQLite oparta na `VACUUM INTO`,
 * z weryfikacją integralności kopii i usuwaniem częściowych plików.
 */
@Slf4j
@Singleton
public class BackupServiceImpl implements BackupService {

    /**
     * Names have one-second resolution. Two copies with the same prefix and NIP made in the same
     * second get the same name, and the later one replaces the earlier, because createBackup
     * deletes an existing target.
     */
    static final DateTimeFormatter BACKUP_TS_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Only names with this prefix and the .sqlite suffix are listed for pruning. The two prefixes
     * below do not start with it, so those files are never deleted by pruning.
     */
    static final String BACKUP_FILE_PREFIX = "elfik_backup_";
    /** Prefiks kopii przed usunięciem kontekstu — pomijana przy czyszczeniu starych kopii. */
    static final String PRZED_USUNIECIEM_PREFIX = "elfik_przed_usunieciem_";
    /** Prefiks kopii przed importem danych — pomijana przy czyszczeniu starych kopii. */
    static final String PRZED_IMPORTEM_PREFIX = "elfik_przed_importem_";
    static final String BACKUP_FILE_SUFFIX = ".sqlite";
    static final String BACKUPS_SUBDIR = "backups";
    /** Domyślna liczba przechowywanych kopii automatycznych. */
    static final int DEFAULT_MAX_BACKUPS = 10;

    /**
     * A new connection is taken from the provider for each VACUUM INTO and closed afterwards.
     */
    private final Provider<DataSource> dataSourceProvider;
    private final UstawieniaService settingsService;

    @Inject
    public BackupServiceImpl(Provider<DataSource> dataSourceProvider,
                             UstawieniaService settingsService) {
        this.dataSourceProvider = dataSourceProvider;
        this.settingsService = settingsService;
    }

    @Override
    public void createBackup(File target, Consumer<String> statusCallback) throws Exception {
        if (target == null) {
            throw new IllegalArgumentException("Plik docelowy backupu nie może być null");
        }

        updateStatus(statusCallback, "Przygotowanie pliku docelowego...");
        File parent = target.getParentFile();
        // getParentFile is null for a bare file name, in which case no directory is created.
        if (parent != null && !parent.exists()) {
            Files.createDirectories(parent.toPath());
        }
        // SQLite's VACUUM INTO does not write over an existing non-empty file, so an old file with
        // this name is removed first. If that removal fails, the backup stops.
        if (target.exists() && !target.delete()) {
            throw new IOException("Nie udało się usunąć istniejącego pliku backupu: " + target);
        }

        updateStatus(statusCallback, "Wykonywanie VACUUM INTO...");
        // The catch covers both the copy and the check. A file that fails the integrity check is
        // deleted just like a partly written one, and the original exception is rethrown.
        try {
            executeVacuumInto(target.toPath());
            // Wadliwa kopia jest traktowana jak brak kopii.
            updateStatus(statusCallback, "Weryfikacja integralności backupu...");
            verifyBackupIntegrity(target.toPath());
        } catch (Exception e) {
            // Częściowa/uszkodzona kopia nie może zostać na dysku.
            deletePartialBackup(target.toPath(), e);
            throw e;
        }
        updateStatus(statusCallback, "Kopia zapasowa utworzona: " + target.getName());
    }

    /** Wykonuje `VACUUM INTO` do wskazanego pliku. */
    void executeVacuumInto(Path target) throws SQLException {
        String sql = buildVacuumIntoSql(target);
        try (Connection conn = dataSourceProvider.get().getConnection();
             Statement stmt = conn.createStatement()) {
            // The copy is taken from whatever database the injected DataSource is connected to.
            stmt.executeUpdate(sql);
        }
    }

    /**
     * Sprawdza integralność kopii przez `PRAGMA integrity_check` na osobnym
     * połączeniu JDBC do pliku kopii.
     */
    void verifyBackupIntegrity(Path backupPath) throws IOException {
        String result;
        // The check opens the backup file directly through DriverManager, not through the
        // application's DataSource. This way it reads the copy itself, not the live database.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + backupPath);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA integrity_check")) {
            // Only the first row is read. An empty result leaves null, and that then fails the
            // comparison below.
            result = rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw new IOException("Nie udało się zweryfikować integralności backupu: " + backupPath, e);
        }
        // The comparison is case-insensitive and handles null, which fails with
        // "integrity_check=null" in the message.
        if (!"ok".equalsIgnoreCase(result)) {
            throw new IOException("Weryfikacja integralności backupu nie powiodła się (integrity_check="
                    + result + "): " + backupPath);
        }
    }

    private void deletePartialBackup(Path backupPath, Exception cause) {
        try {
            // If the cleanup itself fails, that error is added as suppressed to the original
            // exception. The caller still receives the original cause.
            Files.deleteIfExists(backupPath);
        } catch (IOException cleanupEx) {
            cause.addSuppressed(cleanupEx);
            log.warn("Nie udało się usunąć częściowego pliku backupu: {}", backupPath, cleanupEx);
        }
    }

    @Override
    public File createAutomaticBackup() throws Exception {
        Path backupsDir = Paths.get(SettingsService.getSettingsPath(), BACKUPS_SUBDIR);
        Files.createDirectories(backupsDir);
        String filename = BACKUP_FILE_PREFIX + LocalDateTime.now().format(BACKUP_TS_FORMAT)
                + BACKUP_FILE_SUFFIX;
        File target = backupsDir.resolve(filename).toFile();
        // The null callback means no status messages for automatic copies.
        createBackup(target, null);

        // Porażka czyszczenia starych kopii nie cofa udanego backupu;
        // błąd jest tolerowany i logowany.
        try {
            // Pruning runs after the new copy exists. Being the newest by modification time, it is
            // counted among the copies kept.
            pruneOldBackups(resolveMaxBackups());
        } catch (IOException e) {
            log.warn("Kopia zapasowa utworzona ({}), ale nie udało się wyczyścić starych kopii", target.getName(), e);
        }
        return target;
    }

    @Override
    public File createBackupPrzedUsunieciem(String nip) throws Exception {
        return kopiaPozaRotacja(PRZED_USUNIECIEM_PREFIX, nip);
    }

    @Override
    public File createBackupPrzedImportem(String nip) throws Exception {
        return kopiaPozaRotacja(PRZED_IMPORTEM_PREFIX, nip);
    }

    /**
     * Wspólna logika kopii poza rotacją — takie kopie nie są usuwane
     * przy czyszczeniu starych kopii.
     */
    private File kopiaPozaRotacja(String prefiks, String nip) throws Exception {
        Path backupsDir = Paths.get(SettingsService.getSettingsPath(), BACKUPS_SUBDIR);
        Files.createDirectories(backupsDir);
        // The name is the prefix, the normalized NIP, an underscore, the timestamp and .sqlite.
        File target = backupsDir.resolve(prefiks + TaxIdValidator.normalize(nip) + "_"
                + LocalDateTime.now().format(BACKUP_TS_FORMAT) + BACKUP_FILE_SUFFIX).toFile();
        createBackup(target, null);
        return target;
    }

    @Override
    public void pruneOldBackups(int maxKeep) throws IOException {
        // A negative limit becomes 0, which deletes every automatic copy.
        if (maxKeep < 0) {
            maxKeep = 0;
        }
        Path backupsDir = Paths.get(SettingsService.getSettingsPath(), BACKUPS_SUBDIR);
        if (!Files.isDirectory(backupsDir)) {
            return;
        }
        List<Path> backupFiles = listBackupFiles(backupsDir);
        if (backupFiles.size() <= maxKeep) {
            return;
        }
        // The list is sorted newest first, so the tail holds the oldest. For example, with 12
        // files and maxKeep 10, the files at indexes 10 and 11 are deleted.
        List<Path> toDelete = backupFiles.subList(maxKeep, backupFiles.size());
        for (Path p : toDelete) {
            try {
                // A file that cannot be deleted is logged and skipped, and the loop goes on with
                // the rest.
                Files.delete(p);
                log.debug("Usunięto starą kopię zapasową: {}", p);
            } catch (IOException e) {
                log.warn("Nie udało się usunąć starej kopii zapasowej: {}", p, e);
            }
        }
    }

    /**
     * Listuje pliki backupu we wskazanym katalogu posortowane malejąco po czasie
     * modyfikacji (najnowsze pierwsze).
     */
    List<Path> listBackupFiles(Path backupsDir) throws IOException {
        try (var stream = Files.list(backupsDir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        return name.startsWith(BACKUP_FILE_PREFIX)
                                && name.endsWith(BACKUP_FILE_SUFFIX);
                    })
                    .sorted(Comparator.comparingLong((Path p) -> {
                        try {
                            return Files.getLastModifiedTime(p).toMillis();
                        } catch (IOException e) {
                            // A file whose modification time cannot be read sorts as oldest, so
                            // pruning deletes it first.
                            return 0L;
                        }
                    }).reversed())
                    .toList();
        }
    }

    /**
     * Czyta limit kopii z ustawienia globalnego 'backup.maxCount' (co najmniej 1).
     * Wartość niebędąca liczbą → fallback {@value #DEFAULT_MAX_BACKUPS}.
     */
    private int resolveMaxBackups() {
        try {
            String raw = settingsService.getGlobalSetting(
                    "backup.maxCount", String.valueOf(DEFAULT_MAX_BACKUPS));
            int value = Integer.parseInt(raw);
            // Values of 0 or below become 1, so pruning after createAutomaticBackup always keeps
            // at least the new copy. A non-numeric value is caught below and falls back to 10.
            return Math.max(value, 1);
        } catch (Exception e) {
            log.warn("Nieprawidłowa wartość {} — używam default {}",
                    "backup.maxCount", DEFAULT_MAX_BACKUPS, e);
            return DEFAULT_MAX_BACKUPS;
        }
    }

    /**
     * Buduje SQL `VACUUM INTO '<ścieżka>'`, podwajając w ścieżce
     * pojedyncze apostrofy.
     */
    static String buildVacuumIntoSql(Path targetPath) {
        String pathStr = targetPath.toString();
        // The path is placed inside a SQL string literal, so each apostrophe is doubled. For
        // example, a'b becomes a''b.
        String escaped = pathStr.replace("'", "''");
        return "VACUUM INTO '" + escaped + "'";
    }

    private void updateStatus(Consumer<String> callback, String message) {
        // A null callback simply turns status messages off.
        if (callback != null) {
            callback.accept(message);
        }
    }
}
