package eu.ixrifen.eu.ewkadesktop.services.interfaces.util;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

public interface BackupService {
    
    
    /**
     * Progress text is passed to the consumer while the archive is written.
     */
    void createBackup(File targetZipFile, Consumer<String> progressConsumer) throws Exception;

    /**
     * Tworzy automatyczną kopię danych wykorzystywaną przez inicjalizację aplikacji.
     */
    File createAutomaticBackup() throws Exception;
    
    // Usuwa stare kopie zapasowe
    void pruneOldBackups(int keepCount) throws IOException;
}
