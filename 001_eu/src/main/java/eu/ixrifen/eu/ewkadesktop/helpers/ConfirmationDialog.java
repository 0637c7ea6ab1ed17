/*
 * A two-button confirmation alert whose yes button carries OK_DONE and no button CANCEL_CLOSE
 * data. The Lombok getters expose both button types so a caller can compare them with the result
 * of showing the dialog.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.controls.IkonyOkna;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import lombok.Getter;

@Getter
public class ConfirmationDialog extends Alert {
    private final ButtonType yesButton;

    private final ButtonType noButton;

    public ConfirmationDialog(String title, String headerText, String contentText, String yesButtonText, String noButtonText) {
        super(AlertType.CONFIRMATION);
        this.yesButton = new ButtonType(yesButtonText, ButtonBar.ButtonData.OK_DONE);
        this.noButton = new ButtonType(noButtonText, ButtonBar.ButtonData.CANCEL_CLOSE);

        // setAll replaces the alert's default buttons with only these two.
        getButtonTypes().setAll(yesButton, noButton);

        setTitle(title);
        setHeaderText(headerText);
        setContentText(contentText);
        IkonyOkna.ustawNaDialogu(this);
    }
}
