/*
 * Runs a dialog where the user pastes a license token and reports the outcome through a
 * CompletableFuture. OK trims the token and passes it to the LicenseVerifier; success completes
 * the future with true and hides the window. Cancel or closing the window completes it with false.
 * Both setStage and setLicenseResultFuture must be called before the buttons are used, since the
 * handlers rely on both fields.
 */
package eu.ixrifen.eu.ewkadesktop.controllers;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.exceptions.LicenseException;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.license.LicenseVerifier;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ui.ErrorNotifier;

import java.util.concurrent.CompletableFuture;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

public class LicenseDialogController {

    private static final String ERROR_TITLE = "Błąd licencji";
    @FXML
    private TextArea tokenArea;
    @FXML
    private Button okButton;
    @FXML
    private Button cancelButton;

    private final LicenseVerifier licenseVerifier;
    private final ErrorNotifier errorNotifier;

    private Stage stage;
    private CompletableFuture<Boolean> licenseResultFuture;

    @Inject
    public LicenseDialogController(LicenseVerifier licenseVerifier, ErrorNotifier errorNotifier) {
        this.licenseVerifier = licenseVerifier;
        this.errorNotifier = errorNotifier;
    }

    public void initialize() {
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        // Closing the window with its close button counts as a cancel, so the waiting caller still
        // gets false.
        stage.setOnCloseRequest(event -> zrezygnuj());
    }

    public void setLicenseResultFuture(CompletableFuture<Boolean> licenseResultFuture) {
        this.licenseResultFuture = licenseResultFuture;
    }

    @FXML
    private void handleOk() {
        String token = tokenArea.getText();
        // A null or whitespace-only token is refused with an error, and the dialog stays open.
        if (token != null && !token.trim().isEmpty()) {
            // Install the license from the provided token
            try {
                boolean success = licenseVerifier.installLicense(token.trim());
                if (success) {
                    licenseResultFuture.complete(true);
                    stage.hide();
                } else {
                    errorNotifier.showError(ERROR_TITLE, "Licencja jest niepoprawna.");
                }
            } catch (LicenseException e) {
                errorNotifier.showError(ERROR_TITLE, "Błąd licencji: " + e.getMessage());
            }
        } else {
            errorNotifier.showError(ERROR_TITLE, "Token licencyjny nie może być pusty.");
        }
    }

    @FXML
    private void handleCancel() {
        zrezygnuj();
        stage.hide();
    }

    private void zrezygnuj() {
        // Guarded, so closing the window before a future has been set does not throw.
        if (licenseResultFuture != null) {
            licenseResultFuture.complete(false);
        }
    }
}
