package eu.ixrifen.eu.ewkadesktop.controllers.util;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import lombok.extern.slf4j.Slf4j;

/**
 * Kontroler dialogu ustawień kopii zapasowych.
 *
 * <p>Pozwala konfigurować maksymalną liczbę przechowywanych kopii zapasowych
 * oraz automatyczne tworzenie kopii.</p>
 *
 */
@Slf4j
public class BackupSettingsDialogController extends AbstractController implements Initializable {

    private static final int MIN_BACKUPS = 1;
    private static final int MAX_BACKUPS = 100;
    private static final int DEFAULT_MAX_BACKUPS = 10;

    @FXML
    private Spinner<Integer> maxBackupsSpinner;

    @FXML
    private CheckBox autoBackupCheck;

    private final UstawieniaService settingsService;

    /**
     * Tworzy kontroler dialogu ustawień backupu.
     *
     * @param settingsService serwis ustawień
     */
    @Inject
    public BackupSettingsDialogController(final UstawieniaService settingsService) {

        this.settingsService = settingsService;
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {

        // Wczytaj bieżące ustawienia (domyślnie globalny kontekst)
        int currentMax;
        // A stored value that is not an integer falls back to the default; an out-of-range one is
        // clamped, e.g. 0 becomes 1 and 250 becomes 100.
        try {
            currentMax = Integer.parseInt(
                    settingsService.getGlobalSetting("backup.maxCount", String.valueOf(DEFAULT_MAX_BACKUPS)));
            // Clamping keeps the initial value inside the range the spinner factory is built with
            // below.
            if (currentMax < MIN_BACKUPS) {
                currentMax = MIN_BACKUPS;
            }
            if (currentMax > MAX_BACKUPS) {
                currentMax = MAX_BACKUPS;
            }
        } catch (final NumberFormatException e) {
            currentMax = DEFAULT_MAX_BACKUPS;
        }

        // Skonfiguruj spinner
        maxBackupsSpinner.setValueFactory(
                new SpinnerValueFactory.IntegerSpinnerValueFactory(MIN_BACKUPS, MAX_BACKUPS, currentMax));

        // Wczytaj flagę automatycznego backupa
        final boolean currentAuto = Boolean.parseBoolean(
                settingsService.getGlobalSetting("backup.autoCreate", "true"));
        autoBackupCheck.setSelected(currentAuto);
    }

    /**
     * Obsługa przycisku „Zapisz".
     *
     * <p>Zapisuje wartości do ustawień globalnych.</p>
     *
     * @param event zdarzenie akcji
     */
    @FXML
    private void onSave(final ActionEvent event) {

        // Wymuś commit wartości spinnera (zatwierdza wpisany tekst)
        try {
            // Text typed into the editor without Enter is otherwise not in getValue(); a failed
            // commit is ignored and the last committed value is saved.
            maxBackupsSpinner.getEditor().commitValue();
        } catch (final RuntimeException ignored) { }

        Integer max = maxBackupsSpinner.getValue();
        // The spinner range rules out values below 1, so this guards only a null value.
        if (max == null || max < MIN_BACKUPS) {
            max = DEFAULT_MAX_BACKUPS;
        }

        // Zapisz ustawienia globalnie
        settingsService.saveGlobalSetting("backup.maxCount", String.valueOf(max));
        settingsService.saveGlobalSetting("backup.autoCreate",
                String.valueOf(autoBackupCheck.isSelected()));

        log.info("Ustawienia kopii zapasowych zapisane: max={}, auto={}",
                max, autoBackupCheck.isSelected());

        closeStage();
    }

    /**
     * Obsługa przycisku „Anuluj".
     *
     * @param event zdarzenie akcji
     */
    @FXML
    private void onCancel(final ActionEvent event) {

        closeStage();
    }

    /**
     * Zamyka bieżące okno dialogowe.
     */
    private void closeStage() {

        // The stage can be null when the controller is used without a window, so closing is
        // skipped.
        if (getCurrentStage() != null) {
            getCurrentStage().close();
        }
    }
}
