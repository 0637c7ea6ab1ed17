/*
 * Collects an import date range, the invoice kinds to fetch and a rate-verification flag, and
 * hands them to a caller-supplied callback as a KsefImportRequest. initialize fills in the last 30
 * days and the stored verification preference, then sets up validator checks. Any validator error,
 * an invalid entry flag on either picker, or no invoice kind ticked disables the import button.
 * onImport acts on both pickers, validates again, saves the checkbox choice, passes the request to
 * the callback if one is set, and closes the stage. onCancel only closes the stage.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.ksef;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controls.PoleDaty;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.net.URL;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import net.synedra.validatorfx.Validator;

/**
 * Controller for KSeF import dialog.
 * Allows user to select date range and invoice types for import.
 */

@Slf4j
public class KsefImportDialogController extends AbstractController implements Initializable {

    /**
     * Fallback used when there is no settings service, the stored value is null or blank, or
     * reading it throws.
     */
    private static final boolean VERIFY_RATES_DEFAULT = true;

    @FXML
    private PoleDaty dateFromPicker;

    @FXML
    private PoleDaty dateToPicker;

    @FXML
    private CheckBox sprzedazoweCheck;

    @FXML
    private CheckBox zakupoweCheck;

    @FXML
    private CheckBox subject3Check;

    @FXML
    private CheckBox weryfikujKursyCheck;

    @FXML
    private Button importButton;

    @Inject
    private UstawieniaService ustawieniaService;

    private final Validator validator = new Validator();
    /**
     * Assigned by whoever opens the dialog; if it stays null, a confirmed import still saves the
     * preference and closes the window but passes no request on.
     */
    @Setter
    private Consumer<KsefImportRequest> onConfirmAction;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Default: last 30 days
        dateToPicker.setValue(LocalDate.now());
        // A 30-day default keeps the initial range inside the 90-day limit checked in
        // setupValidation, so the dialog opens without errors.
        dateFromPicker.setValue(LocalDate.now().minusDays(30));
        weryfikujKursyCheck.setSelected(readVerifyRatesPreference());

        setupValidation();
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so any other stored
     * text, such as "yes", turns verification off rather than falling back to the default.
     */
    private boolean readVerifyRatesPreference() {
        if (ustawieniaService == null) {
            return VERIFY_RATES_DEFAULT;
        }
        try {
            String saved = ustawieniaService.getGlobalSetting("import.verifyExchangeRates",
                    String.valueOf(VERIFY_RATES_DEFAULT));
            if (saved == null || saved.isBlank()) {
                return VERIFY_RATES_DEFAULT;
            }
            return Boolean.parseBoolean(saved.trim());
        } catch (Exception e) {
            log.warn("Nie udało się odczytać preferencji weryfikacji kursu: {}", e.getMessage());
            return VERIFY_RATES_DEFAULT;
        }
    }

    /**
     * Failures are only logged, so a broken settings store never stops an import that has already
     * passed validation.
     */
    private void saveVerifyRatesPreference(boolean selected) {
        if (ustawieniaService == null) {
            return;
        }
        try {
            ustawieniaService.saveGlobalSetting("import.verifyExchangeRates", String.valueOf(selected));
        } catch (Exception e) {
            log.warn("Nie udało się zapisać preferencji weryfikacji kursu: {}", e.getMessage());
        }
    }

    private void setupValidation() {
        // Data 'Od' jest wymagana
        validator.createCheck()
            .dependsOn("dateFrom", dateFromPicker.valueProperty())
            .withMethod(c -> {
                if (c.get("dateFrom") == null) {
                    c.error("Data 'Od' jest wymagana.");
                }
            })
            .decorates(dateFromPicker)
            .immediate();

        // Data 'Do' jest wymagana
        validator.createCheck()
            .dependsOn("dateTo", dateToPicker.valueProperty())
            .withMethod(c -> {
                if (c.get("dateTo") == null) {
                    c.error("Data 'Do' jest wymagana.");
                }
            })
            .decorates(dateToPicker)
            .immediate();

            // Data 'Od' nie może być z przyszłości
        validator.createCheck()
                .dependsOn("dateFrom", dateFromPicker.valueProperty())
                .withMethod(c -> {
                    // The date is compared with today at the moment the check runs, not with the
                    // date the dialog opened.
                    var from = (LocalDate) c.get("dateFrom");
                    if (from != null && from.isAfter(LocalDate.now())) {
                        c.error("Data 'Od' nie może być z przyszłości.");
                    }
                })
                .decorates(dateFromPicker)
                .immediate();
        
            // Data 'Od' nie może być późniejsza niż data 'Do'
        validator.createCheck()
                .dependsOn("dateFrom", dateFromPicker.valueProperty())
                .dependsOn("dateTo", dateToPicker.valueProperty())
                .withMethod(c -> {
                    var from = (LocalDate) c.get("dateFrom");
                    var to = (LocalDate) c.get("dateTo");
                    if (from != null && to != null && from.isAfter(to)) {
                        c.error("Data 'Od' nie może być późniejsza niż data 'Do'.");
                    }
                })
                .decorates(dateFromPicker)
                .decorates(dateToPicker)
                .immediate();
        
            // Maksymalny zakres to 90 dni
        validator.createCheck()
                .dependsOn("dateFrom", dateFromPicker.valueProperty())
                .dependsOn("dateTo", dateToPicker.valueProperty())
                .withMethod(c -> {
                    var from = (LocalDate) c.get("dateFrom");
                    var to = (LocalDate) c.get("dateTo");
                    // Reversed ranges are skipped here, so the previous check reports them alone
                    // and the range-length message does not also appear.
                    if (from != null && to != null && !from.isAfter(to)) {
                        // DAYS.between excludes the end day. A to-date 90 days after the from-date
                        // gives 90 and passes, while 91 days later gives 91 and fails.
                        long days = ChronoUnit.DAYS.between(from, to);
                        if (days > 90) {
                            c.error("Zakres dat nie może być dłuższy niż 90 dni.");
                        }
                    }
                })
                .decorates(dateFromPicker)
                .decorates(dateToPicker)
                .immediate();

        // The binding keeps the button state in step with every input, so onImport's own checks
        // act only as a final guard.
        importButton.disableProperty().bind(
                validator.containsErrorsProperty()
                    .or(dateFromPicker.blednyWpisProperty())
                    .or(dateToPicker.blednyWpisProperty())
                    .or(Bindings.createBooleanBinding(
                        () -> !sprzedazoweCheck.isSelected() && !zakupoweCheck.isSelected()
                                && !subject3Check.isSelected(),
                        sprzedazoweCheck.selectedProperty(),
                        zakupoweCheck.selectedProperty(),
                        subject3Check.selectedProperty()
                    ))
        );
    }

    @FXML
    private void onImport(ActionEvent event) {
        // Both pickers are processed before their isBlednyWpis flags are read, so the check below
        // sees the state after this call.
        dateFromPicker.zatwierdzWpis();
        dateToPicker.zatwierdzWpis();

        if (dateFromPicker.isBlednyWpis() || dateToPicker.isBlednyWpis()) {
            return;
        }
        // validate() reruns every registered check at click time, which also catches a from-date
        // that has become "in the future" since the dialog opened.
        if (validator.validate()) {
            boolean verifyRates = weryfikujKursyCheck.isSelected();
            // The preference is stored only on a confirmed import, so cancelling leaves the saved
            // value unchanged.
            saveVerifyRatesPreference(verifyRates);

            if (onConfirmAction != null) {
                onConfirmAction.accept(new KsefImportRequest(
                        dateFromPicker.getValue(),
                        dateToPicker.getValue(),
                        sprzedazoweCheck.isSelected(),
                        zakupoweCheck.isSelected(),
                        subject3Check.isSelected(),
                        verifyRates
                ));
            }
            closeStage();
        }
    }

    @FXML
    private void onCancel(ActionEvent event) {
        closeStage();
    }

    /**
     * With no current stage, closing does nothing instead of throwing.
     */
    private void closeStage() {
        if (getCurrentStage() != null) {
            getCurrentStage().close();
        }
    }

}
