/*
 * Invoice import dialog: it fills a date range defaulting to the last 30 days and restores the
 * exchange-rate verification checkbox from a global setting. It keeps the Import button disabled
 * while any date check fails or no invoice direction is ticked. On Import it validates again,
 * stores the checkbox state, passes a KsefImportRequest to the callback set through
 * setOnConfirmAction and closes the stage. Cancel only closes. initialize reads the settings
 * service and falls back to the default when no service was injected.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.ksef;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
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
import javafx.scene.control.DatePicker;

import lombok.extern.slf4j.Slf4j;

import net.synedra.validatorfx.Validator;

@Slf4j
public class KsefImportDialogController extends AbstractController implements Initializable {

    /** Domyślnie weryfikacja kursów włączona. */
    private static final boolean VERIFY_RATES_DEFAULT = true;

    @FXML private DatePicker dateFromPicker;
    @FXML private DatePicker dateToPicker;
    @FXML private CheckBox sprzedazoweCheck;
    @FXML private CheckBox zakupoweCheck;
    @FXML private CheckBox subject3Check;
    @FXML private CheckBox weryfikujKursyCheck;
    @FXML private Button importButton;

    @Inject
    private UstawieniaService ustawieniaService;

    /**
     * One Validator gathers every date check. Its containsErrors property drives the button
     * binding, and validate() guards onImport.
     */
    private final Validator validator = new Validator();

    /**
     * Callback wywoływany po kliknięciu "Importuj" — dostaje pełen zakres i kierunki
     * faktur.
     */
    private Consumer<KsefImportRequest> onConfirmAction;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // From defaults to 30 days before today. That is inside the 90-day limit and not in the
        // future, so the dialog opens without errors.
        dateToPicker.setValue(LocalDate.now());
        dateFromPicker.setValue(LocalDate.now().minusDays(30));

        // Restored before setupValidation runs. The checkbox itself takes no part in validation.
        weryfikujKursyCheck.setSelected(readVerifyRatesPreference());

        setupValidation();
    }

    // --- preferencja "Weryfikuj kursy walut" — globalne ustawienie -------------------------

    private boolean readVerifyRatesPreference() {
        // Without an injected service the checkbox falls back to true, and nothing is read or
        // saved.
        if (ustawieniaService == null) return VERIFY_RATES_DEFAULT;
        try {
            String saved = ustawieniaService.getGlobalSetting(
                    "import.verifyExchangeRates",
                    String.valueOf(VERIFY_RATES_DEFAULT));
            // A blank or missing value gives the default. Otherwise only "true", ignoring case,
            // gives true, so "yes" or "1" reads as false.
            if (saved == null || saved.isBlank()) return VERIFY_RATES_DEFAULT;
            return Boolean.parseBoolean(saved.trim());
        } catch (Exception e) {
            // Any failure of the read is logged and swallowed, so the dialog still opens with the
            // default.
            log.warn("Nie udało się odczytać preferencji weryfikacji kursu: {}", e.getMessage());
            return VERIFY_RATES_DEFAULT;
        }
    }

    private void saveVerifyRatesPreference(boolean selected) {
        // Writes under the same key the read uses. Failures are only logged, so the import goes
        // ahead even if the choice is not stored.
        if (ustawieniaService == null) return;
        try {
            ustawieniaService.saveGlobalSetting(
                    "import.verifyExchangeRates",
                    String.valueOf(selected));
        } catch (Exception e) {
            log.warn("Nie udało się zapisać preferencji weryfikacji kursu: {}", e.getMessage());
        }
    }

    // --- walidacja -------------------------------------------------------------------------

    private void setupValidation() {
        // Obie daty są wymagane
        validator.createCheck().dependsOn("dateFrom", dateFromPicker.valueProperty())
                .withMethod(c -> {
                    // Each check is immediate: it reruns whenever a property it depends on
                    // changes, and it marks its picker at once.
                    if (c.get("dateFrom") == null) c.error("Data 'Od' jest wymagana.");
                })
                .decorates(dateFromPicker).immediate();

        validator.createCheck().dependsOn("dateTo", dateToPicker.valueProperty())
                .withMethod(c -> {
                    if (c.get("dateTo") == null) c.error("Data 'Do' jest wymagana.");
                })
                .decorates(dateToPicker).immediate();

        // Data "Od" nie może być z przyszłości
        validator.createCheck().dependsOn("dateFrom", dateFromPicker.valueProperty())
                .withMethod(c -> {
                    LocalDate from = c.get("dateFrom");
                    // Compares with today at the moment the check runs. Only the start date is
                    // limited; the end date may lie in the future.
                    if (from != null && from.isAfter(LocalDate.now())) {
                        c.error("Data 'Od' nie może być z przyszłości.");
                    }
                })
                .decorates(dateFromPicker).immediate();

        // Data "Od" musi być <= "Do"
        validator.createCheck()
                .dependsOn("dateFrom", dateFromPicker.valueProperty())
                .dependsOn("dateTo", dateToPicker.valueProperty())
                .withMethod(c -> {
                    LocalDate from = c.get("dateFrom");
                    LocalDate to = c.get("dateTo");
                    // This check decorates both pickers, so the ordering error marks both fields.
                    if (from != null && to != null && from.isAfter(to)) {
                        c.error("Data 'Od' nie może być późniejsza niż data 'Do'.");
                    }
                })
                .decorates(dateFromPicker).decorates(dateToPicker).immediate();

        // Zakres dat najwyżej 90 dni
        validator.createCheck()
                .dependsOn("dateFrom", dateFromPicker.valueProperty())
                .dependsOn("dateTo", dateToPicker.valueProperty())
                .withMethod(c -> {
                    LocalDate from = c.get("dateFrom");
                    LocalDate to = c.get("dateTo");
                    // Reversed ranges are skipped here, so for them only the ordering error is
                    // reported.
                    if (from != null && to != null && !from.isAfter(to)) {
                        // DAYS.between excludes the end day. 1 March to 30 May gives 90 and
                        // passes; 1 March to 31 May gives 91 and fails.
                        long days = ChronoUnit.DAYS.between(from, to);
                        if (days > 90) {
                            c.error("Zakres dat nie może być dłuższy niż 90 dni.");
                        }
                    }
                })
                .decorates(dateFromPicker).decorates(dateToPicker).immediate();

        // Przycisk "Importuj" disabled gdy nie zaznaczono żadnego kierunku
        // LUB istnieją błędy walidacji dat.
        importButton.disableProperty().bind(validator.containsErrorsProperty()
                .or(Bindings.createBooleanBinding(
                        () -> !sprzedazoweCheck.isSelected()
                                && !zakupoweCheck.isSelected()
                                && !subject3Check.isSelected(),
                        sprzedazoweCheck.selectedProperty(),
                        zakupoweCheck.selectedProperty(),
                        subject3Check.selectedProperty()
                )));
    }

    // --- akcje -----------------------------------------------------------------------------

    @FXML
    private void onImport(ActionEvent event) {
        // Validates again rather than relying only on the button binding. An invalid form stays
        // open.
        if (!validator.validate()) return;
        // The choice is saved before the callback runs, even when no callback is set.
        boolean verifyRates = weryfikujKursyCheck.isSelected();
        // Zapamiętaj wybór użytkownika jako ustawienie globalne
        saveVerifyRatesPreference(verifyRates);
        // With no callback the dialog just closes without importing.
        if (onConfirmAction != null) {
            onConfirmAction.accept(new KsefImportRequest(
                    dateFromPicker.getValue(),
                    dateToPicker.getValue(),
                    sprzedazoweCheck.isSelected(),
                    zakupoweCheck.isSelected(),
                    subject3Check.isSelected(),
                    verifyRates));
        }
        // Runs after the callback returns, so a callback that blocks keeps the dialog open until
        // it finishes.
        closeStage();
    }

    @FXML
    private void onCancel(ActionEvent event) {
        closeStage();
    }

    private void closeStage() {
        // getCurrentStage comes from AbstractController. When it returns null there is nothing to
        // close.
        if (getCurrentStage() != null) {
            getCurrentStage().close();
        }
    }

    // --- API publiczne ---------------------------------------------------------------------

    public void setOnConfirmAction(Consumer<KsefImportRequest> onConfirmAction) {
        // Read on each Import click, so a replacement takes effect on the next click.
        this.onConfirmAction = onConfirmAction;
    }
}
