package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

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
import java.util.stream.Stream;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Implementacja {@link BackupService} oparta na SQLite {@code VACUUM INTO}.
 *
 * <p>Używa bezpośredniego połączenia JDBC {@link Connection} ze źródła danych z {@link Provider}.
 *
 * <p>Statement zawiera literał ścieżki docelowej wewnątrz apostrofów SQLite; apostrof w nazwie
 * pliku jest escapowany przez zdublowanie.
 */
@Slf4j
@Singleton
public class BackupServiceImpl implements BackupService {

    /**
     * Fixed-width timestamp in the file name, e.g. 20240105-093012; pruning sorts by modification
     * time, not by this name.
     */
    static final DateTimeFormatter BACKUP_TS_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Prefix and suffix together form the pattern that listBackupFiles uses to pick which files
     * pruning may delete.
     */
    static final String BACKUP_FILE_PREFIX = "elfik_backup_";
    static final String BACKUP_FILE_SUFFIX = ".sqlite";
    static final String BACKUPS_SUBDIR = "backups";

    /**
     * Domyślna maksymalna liczba przechowywanych kopii zapasowych.
     * Sterowana ustawieniem {@code backup.maxCount}; fallback, gdy
     * ustawienie nie jest skonfigurowane lub ma zły format.
     */
    static final int DEFAULT_MAX_BACKUPS = 10;

    private final Provider<DataSource> dataSourceProvider;
    private final UstawieniaService settingsService;

    @Inject
    public BackupServiceImpl(Provider<DataSource> dataSourceProvider, UstawieniaService settingsService) {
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
        if (parent != null && !parent.exists()) {
            Files.createDirectories(parent.toPath());
        }

        // VACUUM INTO fails when the target file already exists, so an old file at the same path
        // is removed first.
        if (target.exists() && !target.delete()) {
            throw new IOException("Nie udało się usunąć istniejącego pliku backupu: " + target);
        }

        updateStatus(statusCallback, "Wykonywanie VACUUM INTO...");
        // Przy błędzie częściowo zapisany plik backupu jest usuwany.
        try {
            executeVacuumInto(target.toPath());

            updateStatus(statusCallback, "Weryfikacja integralności backupu...");
            verifyBackupIntegrity(target.toPath());
        } catch (Exception e) {
            deletePartialBackup(target.toPath(), e);
            throw e;
        }

        updateStatus(statusCallback, "Kopia zapasowa utworzona: " + target.getName());
    }

    /**
     * Uruchamia {@code VACUUM INTO} ze świeżego połączenia do źródła danych.
     */
    void executeVacuumInto(Path target) throws SQLException {
        // The path is embedded as a string literal because VACUUM INTO is built here as a literal
        // statement rather than with a bound parameter.
        String sql = buildVacuumIntoSql(target);
        try (Connection conn = dataSourceProvider.get().getConnection();
             Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(sql);
        }
    }

    /**
     * Uruchamia {@code PRAGMA integrity_check} na zapisanym pliku backupu.
     */
    void verifyBackupIntegrity(Path backupPath) throws IOException {
        String result;
        // Opens the backup file directly through DriverManager rather than the application's data
        // source, so the check reads the copy, not the live database.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + backupPath);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA integrity_check")) {
            // An empty result is kept as null and then fails the "ok" comparison below.
            result = rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw new IOException(
                    "Nie udało się zweryfikować integralności backupu: " + backupPath, e);
        }

        // integrity_check returns the single row "ok" on success; any other first row, or none, is
        // treated as a corrupt backup.
        if (!"ok".equalsIgnoreCase(result)) {
            throw new IOException(
                    "Weryfikacja integralności backupu nie powiodła się (integrity_check="
                            + result + "): " + backupPath);
        }
    }

    private void deletePartialBackup(Path backupPath, Exception cause) {
        try {
            Files.deleteIfExists(backupPath);
        } catch (IOException e) {
            // Attaching the delete failure to the original exception keeps both visible to the
            // caller, while the original stays the one thrown.
            cause.addSuppressed(e);
            log.warn("Nie udało się usunąć częściowego pliku backupu: {}", backupPath, e);
        }
    }

    @Override
    public File createAutomaticBackup() throws Exception {
        Path backupsDir = Paths.get(SettingsService.getSettingsPath(), BACKUPS_SUBDIR);
        Files.createDirectories(backupsDir);

        String filename = BACKUP_FILE_PREFIX
                + LocalDateTime.now().format(BACKUP_TS_FORMAT)
                + BACKUP_FILE_SUFFIX;
        File target = backupsDir.resolve(filename).toFile();

        // A null callback is allowed; updateStatus skips status messages in that case.
        createBackup(target, null);

        // Prune failures are only logged and do not fail the backup — the new file is already on disk.
        try {
            // resolveMaxBackups never returns below 1, so the backup just created is kept; with
            // the same second used twice the target is overwritten rather than duplicated.
            pruneOldBackups(resolveMaxBackups());
        } catch (IOException e) {
            log.warn("Kopia zapasowa utworzona ({}), ale nie udało się wyczyścić starych kopii", target.getName(), e);
        }

        return target;
    }

    @Override
    public void pruneOldBackups(int maxKeep) throws IOException {
        // A negative limit is treated as zero, which deletes every matching backup.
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

        // The list is newest first, so everything past index maxKeep is older; e.g. 12 files with
        // maxKeep 10 deletes the two oldest.
        List<Path> toDelete = backupFiles.subList(maxKeep, backupFiles.size());
        for (Path p : toDelete) {
            try {
                Files.delete(p);
                log.debug("Usunięto starą kopię zapasową: {}", p);
            } catch (IOException e) {
                // Single-file failure shouldn't abort the whole prune sweep — log and continue.
                log.warn("Nie udało się usunąć starej kopii zapasowej: {}", p, e);
            }
        }
    }

    /**
     * Lists all files in {@code backupsDir} matching the {@code elfik_backup_*.sqlite} pattern,
     * sorted by last-modified timestamp descending (newest first).
     */
    List<Path> listBackupFiles(Path backupsDir) throws IOException {
        try (Stream<Path> stream = Files.list(backupsDir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        return name.startsWith(BACKUP_FILE_PREFIX)
                                && name.endsWith(BACKUP_FILE_SUFFIX);
                    })
                    .sorted(Comparator.<Path>comparingLong(p -> {
                        try {
                            return Files.getLastModifiedTime(p).toMillis();
                        } catch (IOException e) {
                            // Files whose time cannot be read sort as oldest and are therefore
                            // deleted first.
                            return 0L;
                        }
                    }).reversed())
                    .toList();
        }
    }

    /**
     * Odczytuje {@code backup.maxCount} z ustawień globalnych, fallback {@link #DEFAULT_MAX_BACKUPS}.
     * Tolerancja niepoprawnych wartości: zły format wraca do default z ostrzeżeniem.
     */
    private int resolveMaxBackups() {
        try {
            String raw = settingsService.getGlobalSetting(
                    "backup.maxCount",
                    String.valueOf(DEFAULT_MAX_BACKUPS));
            int value = Integer.parseInt(raw);
            // A value of 0 or less becomes 1; a non-numeric value falls to the catch and uses the
            // default.
            return Math.max(value, 1); // never below 1
        } catch (Exception e) {
            log.warn("Nieprawidłowa wartość {} — używam default {}",
                    "backup.maxCount", DEFAULT_MAX_BACKUPS, e);
            return DEFAULT_MAX_BACKUPS;
        }
    }

    /**
     * Buduje instrukcję {@code VACUUM INTO} z literałem ścieżki docelowej;
     * apostrofy są dublowane.
     */
    static String buildVacuumIntoSql(Path targetPath) {
        String pathStr = targetPath.toString();
        // Apostrophes are doubled to stay inside the SQLite string literal; backslashes are
        // kept as they are, since SQLite does not treat them as escapes.
        String escaped = pathStr.replace("'", "''");
        return "VACUUM INTO '" + escaped + "'";
    }

    private void updateStatus(Consumer<String> callback, String message) {
        if (callback != null) {
            callback.accept(message);
        }
    }
}
