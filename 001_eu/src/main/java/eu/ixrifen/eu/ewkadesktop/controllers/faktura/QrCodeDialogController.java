package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;

import java.io.ByteArrayInputStream;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller obsługujący okno dialogowe z kodem QR.
 * Wyświetla wygenerowany obraz (PNG) oraz tekst URL.
 */
public class QrCodeDialogController extends AbstractController {

    private static final Logger log = LoggerFactory.getLogger(QrCodeDialogController.class);

	@FXML private ImageView qrImageView;
	@FXML private TextField urlField;

    /**
     * Konfiguruje okno dialogowe przekazując dane z generatora QR.
     *
     * @param imageBytes Tablica bajtów reprezentująca obraz PNG.
     * @param url Gotowy, pełny adres URL.
     */
    public void setQrData(byte[] imageBytes, String url) {
        // 1. Ustawiamy tekst URL
        if (url != null) {
            urlField.setText(url);
            // Ustawiamy kursor na początku, żeby nie pokazywało końcówki tekstu jeśli jest za długi
            urlField.positionCaret(0);
        } else {
            // A null URL clears the field, which makes the copy button a no-op.
            urlField.setText("");
        }

        // 2. Konwertujemy byte[] na obraz JavaFX i ładujemy do ImageView
        if (imageBytes != null && imageBytes.length > 0) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(imageBytes);
                // Image reports decoding problems through isError rather than by throwing, so both
                // paths must be handled.
                Image image = new Image(bis);

                // On a decoding error the ImageView keeps its earlier content and the user sees a
                // notification; the catch below only logs.
                if (image.isError()) {
                	log.error("Błąd ładowania obrazu PNG: ", image.getException());
                	if (getApplication() != null) {
                		getApplication().showNotification("Niepoprawny format obrazu QR.", "Błąd", "error");
                	}
                } else {
                    qrImageView.setImage(image);
                }
            } catch (Exception e) {
            	log.error("Wyjątek podczas przetwarzania bajtów PNG", e);
            }
        }
    }

    /**
     * Obsługuje przycisk kopiowania adresu URL.
     */
    @FXML
    private void copyUrl(ActionEvent event) {
        String textToCopy = urlField.getText();
        // Nothing is copied and no notification is shown when the field is empty.
        if (textToCopy != null && !textToCopy.isEmpty()) {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(textToCopy);
            clipboard.setContent(content);

            if (getApplication() != null) {
                getApplication().showNotification("Skopiowano link do schowka", "Info", "info");
            }
        }
    }

    /**
     * Zamyka okno dialogowe.
     */
    @FXML
    private void closeWindow(ActionEvent event) {
        // The stage can be null when the controller is not attached to a window, so closing is
        // skipped then.
        if (getCurrentStage() != null) {
            getCurrentStage().close();
        }
    }
}
