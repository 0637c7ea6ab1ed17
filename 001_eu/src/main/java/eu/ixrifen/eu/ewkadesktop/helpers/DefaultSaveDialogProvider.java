/*
 * Shows a JavaFX save dialog limited to one extension pattern. It opens at the folder
 * LastLocationManager remembers and records the chosen file's location afterwards.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.controls.LastLocationManager;

import java.io.File;

import javafx.stage.FileChooser;
import javafx.stage.Window;

@Singleton
public class DefaultSaveDialogProvider implements SaveDialogProvider {

    @Override
    public File chooseSavePath(Window owner, String title, String defaultName, String extensionFilter) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        // The label upper-cases the pattern itself, so passing *.pdf shows the filter as "*.PDF
        // files (*.pdf)".
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                extensionFilter.toUpperCase() + " files (" + extensionFilter + ")",
                extensionFilter));
        fileChooser.setInitialFileName(defaultName);
        LastLocationManager.configureFileChooser(fileChooser);
        File file = fileChooser.showSaveDialog(owner);
        // A cancelled dialog returns null and leaves the remembered location unchanged.
        if (file != null) {
            LastLocationManager.saveLastLocation(file);
        }
        return file;
    }
}
