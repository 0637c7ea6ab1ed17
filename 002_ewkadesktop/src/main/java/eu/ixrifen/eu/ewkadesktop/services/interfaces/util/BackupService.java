package eu.ixrifen.eu.ewkadesktop.services.interfaces.util;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

/**
 * Database backups, including dedicated copies taken before destructive context operations.
 */
public interface BackupService {

    /**
     * Robi kopię zapasową do podanego pliku.
     * @param plik plik docelowy
     * @param postep zgłaszanie kolejnych faz do okna
     */
    void createBackup(File plik, Consumer<String> postep) throws Exception;

    /** Automatyczna kopia zapasowa. */
    File createAutomaticBackup() throws Exception;

    /** Usuwa stare kopie, zostawiając podaną liczbę najnowszych. */
    void pruneOldBackups(int liczbaZachowanych) throws IOException;

    /** Kopia zapasowa przed usunięciem kontekstu. */
    File createBackupPrzedUsunieciem(String nip) throws Exception;

    /** Kopia zapasowa przed importem kontekstu. */
    File createBackupPrzedImportem(String nip) throws Exception;
}
