/*
 * Abstraction for choosing a file save path.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import java.io.File;

import javafx.stage.Window;

/**
 * Wybór ścieżki zapisu pliku.
 */
public interface SaveDialogProvider {
    File chooseSavePath(Window owner, String title, String initialFileName, String extensionDescription);
}
