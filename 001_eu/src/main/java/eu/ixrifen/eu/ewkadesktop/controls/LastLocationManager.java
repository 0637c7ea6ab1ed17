package eu.ixrifen.eu.ewkadesktop.controls;

import java.io.File;
import java.util.prefs.Preferences;

import javafx.stage.FileChooser;

/**
 * Narzędzie do zapamiętywania i przywracania ostatnio używanego
 * katalogu w FileChooser (open/save), żeby kolejny dialog otwierał
 * się tam gdzie użytkownik poprzednio zostawił.
 *
 * Persystencja przez {@link Preferences} pakietu tej klasy.
 */
public class LastLocationManager {
    private static final Preferences prefs = Preferences.userNodeForPackage(LastLocationManager.class);
    private static final String LAST_DIR_KEY = "last_directory";

    /**
     * Ustawia initial directory w FileChooser na podstawie zapamiętanej
     * lokalizacji, jeśli istnieje i pozostaje valid (nie-null i
     * istnieje na dysku jako katalog). Jeśli brak / invalid, FileChooser
     * nie jest zmieniany.
     *
     * @param fileChooser FileChooser do skonfigurowania.
     */
    public static void configureFileChooser(FileChooser fileChooser) {
        // No saved value returns null, which leaves the chooser untouched.
        String lastPath = prefs.get(LAST_DIR_KEY, null);
        if (lastPath != null) {
            File initialDir = new File(lastPath);
            // The saved directory may have been deleted or moved since; it is only applied when it
            // still exists as a directory.
            if (initialDir.exists() && initialDir.isDirectory()) {
                fileChooser.setInitialDirectory(initialDir);
            }
        }
    }

    /**
     * Zapamiętuje katalog wskazany w plik.
     *
     * @param selectedFile wybrany plik (lub null w przypadku anulowania);
     *                    parent dir staje się nową zapamiętaną lokalizacją.
     */
    public static void saveLastLocation(File selectedFile) {
        // Null comes from a cancelled dialog and changes nothing.
        if (selectedFile != null) {
            File parent = selectedFile.getParentFile();
            // Only an existing parent directory is saved; a bare file name has no parent and is
            // skipped.
            if (parent != null && parent.exists()) {
                prefs.put(LAST_DIR_KEY, parent.getAbsolutePath());
            }
        }
    }
}
