/*
 * Shows an error to the user as a JavaFX error alert built through Dialogi, with no header text,
 * and waits until the user closes it.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ui;

import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ui.ErrorNotifier;

import javafx.scene.control.Alert;

/**
 * Domyślna implementacja {@link ErrorNotifier} używająca JavaFX {@link Alert}.
 */
public class AlertErrorNotifier implements ErrorNotifier {

    @Override
    public void showError(String title, String message) {
        Dialogi.alert(Alert.AlertType.ERROR, title, null, message).showAndWait();
    }
}
