/*
 * A dialog for the invoice number. On load it shows the active numbering scheme and fills the
 * field with a number preview from the service. The user may edit that number. Saving trims it,
 * rejects a blank value, passes it to onConfirmAction and closes the window, and cancel only
 * closes it. Scheme choice follows the same id-or-default-name rule as the invoice form.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.persistance.model.SchematNumeracji;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SchematNumeracjiService;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InvoiceNumberingDialogController extends AbstractController {

    @FXML private TextField currentNumberField;
    @FXML private Label schemeNameLabel;
    @FXML private Label schemePatternLabel;

    private final SchematNumeracjiService schematNumeracjiService;

    /**
     * Set by the caller before the dialog is used. When it is null, saving still validates and
     * closes the window, but the number goes nowhere.
     */
    @Setter
    private Consumer<String> onConfirmAction;

    @Inject
    public InvoiceNumberingDialogController(SchematNumeracjiService schematNumeracjiService) {
        this.schematNumeracjiService = schematNumeracjiService;
    }

    /**
     * Loading the preview at start means the field opens with a suggested number instead of empty.
     */
    public void initialize() {
        refreshSchemeLabels();
        onLoadNumbering(null);
    }

    @FXML
    private void onLoadNumbering(ActionEvent event) {
        var kontekst = getApplication().getKontekst();
        // Without a context the labels and the field keep their current state.
        if (kontekst == null) {
            getApplication().showNotification("Brak wybranego kontekstu", "Błąd", "warning");
            return;
        }

        refreshSchemeLabels();

        String nip = kontekst.getNip();

        Task<String> task = new Task<>() {
            @Override protected String call() throws Exception {
                // Uses the two-argument preview call, without an invoice-type discriminator.
                return schematNumeracjiService.generujPodgladNumeru(kontekst.getIdSchematNumeracji(), nip);
            }
        };

        executeBackgroundTask(
                task,
                null,
                null,
                numer -> {
                    // Overwrites the field, so a reload discards anything the user typed.
                    currentNumberField.setText(numer);
                    getApplication().showNotification("Wczytano numerację.", "Info", "info");
                },
                ex -> getApplication().showNotification("Błąd pobierania numeracji: " + ex.getMessage(), "Błąd", "error")
        );
    }

    @FXML
    private void onSave(ActionEvent event) {
        if (getApplication().getKontekst() == null) {
            getApplication().showNotification("Brak wybranego kontekstu", "Walidacja", "warning");
            return;
        }

        String val = currentNumberField.getText();
        // " FV/1 " is saved as "FV/1". A null or whitespace-only value becomes empty and is
        // rejected.
        String normalized = val == null ? "" : val.trim();

        if (normalized.isEmpty()) {
            getApplication().showNotification("Numer nie może być pusty", "Walidacja", "warning");
            return;
        }

        // Wykonaj callback z wprowadzonym numerem
        if (onConfirmAction != null) {
            onConfirmAction.accept(normalized);
        }

        // Closing comes after the callback, so the callback runs while the dialog is still open.
        closeStage();
    }

    @FXML
    private void onCancel(ActionEvent event) {
        closeStage();
    }

    private void closeStage() {
        if (getCurrentStage() != null)
        {getCurrentStage().close();};
    }

    /**
     * When no scheme is found, neutral texts replace the scheme name and pattern, and the prompt
     * asks for a number that fits the active scheme.
     */
    private void refreshSchemeLabels() {
        SchematNumeracji schemat = resolveActiveScheme().orElse(null);
        if (schemat == null) {
            schemeNameLabel.setText("Aktywny schemat: domyślny");
            schemePatternLabel.setText("Wzór zostanie ustalony na podstawie konfiguracji numeracji.");
            currentNumberField.setPromptText("Wprowadź numer zgodny z aktywnym schematem");
            return;
        }

        schemeNameLabel.setText("Aktywny schemat: " + schemat.getNazwa());
        schemePatternLabel.setText("Wzór: " + schemat.getWzor());
        currentNumberField.setPromptText(schemat.getWzor());
    }

    /**
     * Same rule as the form: match by the context's scheme id when set, otherwise by the default
     * scheme name, first match wins.
     */
    private Optional<SchematNumeracji> resolveActiveScheme() {
        Integer selectedId = getApplication().getKontekst() != null
                ? getApplication().getKontekst().getIdSchematNumeracji()
                : null;

        return schematNumeracjiService.pobierzSchematy().stream()
                .filter(schemat -> {
                    if (selectedId != null) {
                        return selectedId.equals(schemat.getId());
                    }
                    return "Standardowa Faktura Roczna".equals(schemat.getNazwa());
                })
                .findFirst();
    }
}
