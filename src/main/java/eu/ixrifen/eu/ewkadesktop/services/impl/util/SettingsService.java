package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Katalog ustawień programu: baza danych ({@code db.sqlite}), kopie zapasowe, logi i pozostałe pliki
 * robocze. Same ustawienia (klucz-wartość) trzyma baza, przez
 * {@link eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService}.
 */
public final class SettingsService {

    /** Nazwa katalogu ustawień w katalogu domowym użytkownika. */
    static final String SETTINGS_DIR = ".elfik";

    /**
     * Static access only; no instances.
     */
    private SettingsService() {
    }

    /**
     * Ścieżka katalogu ustawień ({@code <user.home>/.elfik}); katalog jest tworzony, gdy go brak.
     * Katalog domowy czytany jest przy każdym wywołaniu.
     */
    public static String getSettingsPath() {
        // Tests switch user.home to a temporary directory, so caching the path would keep pointing
        // at the old home.
        Path dir = Paths.get(System.getProperty("user.home"), SETTINGS_DIR);
        try {
            // This does nothing when the directory exists. It fails, and the failure is rethrown
            // unchecked, when the path cannot be a directory.
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Nie można utworzyć katalogu ustawień " + dir, e);
        }
        return dir.toString();
    }
}
