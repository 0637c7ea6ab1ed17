package eu.ixrifen.eu.ewkadesktop.controllers.abstracts;

import eu.ixrifen.eu.ewkadesktop.controls.PoleDaty;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.MaskerPane;

/**
 * Abstrakcyjny kontroler formularza.
 *
 * Zawiera gotową logikę renderowania, walidacji i obsługi zapisu (w tym zadań asynchronicznych).
 * Klasy potomne muszą jedynie zdefiniować sposób tworzenia modelu, integracji z API oraz komunikaty.
 *
 * @param <T> Typ modelu formularza (obiektu domenowego).
 * @param <B> Typ buildera generowanego formularza.
 */
@Slf4j
public abstract class AbstractFormController<T, B extends AbstractFormBuilder<T>> extends AbstractController implements Initializable {

    @FXML
    public Pane rootPane;

    @FXML
    public StackPane formRootPane;

    @FXML
    public MaskerPane maskerPane;

    /**
     * Spodnia belka przycisków okna (Anuluj / Zapisz). W trakcie pracy w tle
     * jest blokowana razem z formularzem, więc użytkownik nie zamknie okna ani
     * nie wywoła akcji podczas działającej operacji.
     */
    @FXML
    public Pane bottomButtonPane;

    /**
     * Builder odpowiedzialny za budowanie i walidację formularza.
     */
    @Getter
    protected B formBuilder;

    /** Tryb formularza: true = tworzenie nowego rekordu, false = edycja istniejącego. */
    @Getter
    @Setter
    protected boolean createMode = true;

    /** Czy podpięto już nasłuch błędnych dat (tylko raz dla formRootPane). */
    private boolean obslugaBlednychDat;

    /**
     * Zwraca nową instancję buildera formularza przeznaczonego dla bieżącego modelu.
     */
    protected abstract B createFormBuilder();

    /**
     * Zwraca nowy, pusty model danych używany podczas inicjalizacji w trybie tworzenia.
     */
    protected abstract T createNewModel();

    /**
     * Obsługuje zapis nowego modelu.
     * Wywoływane w wątku tła.
     */
    protected abstract void performSave(T model) throws Exception;

    /**
     * Obsługuje aktualizację istniejącego modelu.
     * Wywoływane w wątku tła.
     */
    protected abstract void performUpdate(T model);

    /**
     * Zwraca tytuł powiadomienia generowanego po sukcesie.
     */
    protected abstract String getNotificationTitle(boolean isCreate);

    /**
     * Zwraca treść wiadomości sukcesu.
     */
    protected abstract String getSuccessMessage(T model, boolean isCreate);

    /**
     * Zwraca typ powiadomienia (np. "info", "warning"). Domyślnie "info".
     */
    protected String getNotificationType(T model, boolean isCreate) {
        return "info";
    }

    /**
     * Metoda hook wywoływana przed zapisem i domyślnie nic nie robi.
     * Przydatna do sanitizacji, dodawania metadanych itp.
     */
    protected void preProcessModel(T model) {
        // Domyślnie brak operacji
    }

    /**
     * Pozwala przerwać zapis na podstawie gotowego modelu.
     * Np. wymagane dodatkowe potwierdzenie użytkownika przed wykonaniem operacji.
     */
    protected boolean confirmBeforeSave(T model) {
        return true;
    }

    /**
     * Zwraca plik powstały podczas wykonania zadania tła, aby na podstawie rezultatu poinformować
     * użytkownika o powstałym pliku (np. na pulpicie)
     */
    protected File getResultFile(T model) {
        return null;
    }

    /**
     * Szerokosc docelowa widoku formularza.
     */
    protected double getFormMaxWidth() {
        return 950.0;
    }

    /**
     * Inicjalizacja nowego formularza (tryb tworzenia).
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Reset here so a controller already used through setModel does not stay in edit mode when
        // initialize runs again.
        createMode = true;
        setupForm(createNewModel());
    }

    /**
     * Inicjalizacja formularza z istniejącym modelem (tryb edycji).
     */
    public void setModel(T model) {
        // The mode has to be set before setupForm, because setupForm hands createMode to the new
        // builder through setTrybTworzenia.
        createMode = false;
        setupForm(model);
    }

    protected void setupForm(T model) {
        // A fresh builder on each call, so a model from an earlier setupForm is never reused; the
        // previous view is removed just below.
        formBuilder = createFormBuilder();
        if (formRootPane != null) {
            formRootPane.getChildren().clear();
            formBuilder.setTrybTworzenia(createMode);
            BorderPane view = formBuilder.buildFormView(model);
            // With the default of 950.0 the view never grows wider than 950 and is centred at the
            // top of the stack pane, while its height has no limit.
            double maxWidth = getFormMaxWidth();
            view.setMaxWidth(maxWidth);
            view.setMaxHeight(Double.MAX_VALUE);
            StackPane.setAlignment(view, Pos.TOP_CENTER);
            formRootPane.getChildren().add(view);

            // Nasłuch ZMIANA_BLEDU podpinamy tylko raz, bez closure na konkretny builder przy każdym setupForm
            if (!obslugaBlednychDat) {
                // The flag is set before the handler is added, and the handler reads formBuilder
                // when the event fires, so it always reaches the builder from the latest
                // setupForm.
                obslugaBlednychDat = true;
                formRootPane.addEventHandler(PoleDaty.ZMIANA_BLEDU, e -> przeliczBledneDaty());
            }

            // Runs only when formRootPane was injected; without it nothing is built and
            // formBuilder holds a builder with no view.
            resizeWindowToFit(maxWidth);
        }
    }

    /**
     * Uniwersalna metoda uruchamiająca zadania w tle z transparentną blokadą UI.
     * Obsługuje błędy sieciowe i operacyjne, wyświetlając stosowne komunikaty.
     *
     * @param backgroundTask Funkcja wykonująca pracę wątku roboczego.
     * @param onSuccess      Callback wywoływany po sukcesie (opcjonalny).
     * @param onError        Callback wywoływany w razie błędu (opcjonalny - domyślnie Notifications).
     */
    protected <R> void executeBackgroundTask(Supplier<R> backgroundTask, Consumer<R> onSuccess, Consumer<Throwable> onError, String loadingMessage) {
        // 1. Blokada UI i Spinner
        setUiBlocked(true, loadingMessage);

        // supplyAsync with no executor runs the task on the common ForkJoinPool, so the task must
        // not touch JavaFX nodes; both callbacks are moved back to the FX thread with runLater.
        CompletableFuture.supplyAsync(backgroundTask)
                .thenAccept(result ->
                        Platform.runLater(() -> {
                            try {
                                // Unblocking sits in finally, so an exception in onSuccess still
                                // releases the UI, and the form stays locked until the callback
                                // (for example closing the window) has finished.
                                if (onSuccess != null) onSuccess.accept(result);
                            } finally {
                                // Odblokowanie tylko po zakończeniu callbacka (np. zamknięcia okna)
                                setUiBlocked(false, null);
                            }
                        })
                )
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        try {
                            log.error("Błąd w zadaniu asynchronicznym", ex);

                            if (onError != null) {
                                onError.accept(ex);
                            } else {
                                // An exception reaching exceptionally is usually a
                                // CompletionException wrapping the real one, so the cause's
                                // message is preferred; with save() there are two layers,
                                // CompletionException and then the RuntimeException from the task.
                                String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                                getApplication().showNotification("Błąd operacji: " + msg, "Błąd", "error");
                            }
                        } finally {
                            setUiBlocked(false, null);
                        }
                    });
                    // Returning null closes the exceptional path, so the returned stage does not
                    // carry the error any further.
                    return null;
                });
    }

    private void setUiBlocked(boolean blocked, String message) {
        if (maskerPane != null) {
            maskerPane.setVisible(blocked);
            // A null message leaves the previous text in place; unblocking with null does not
            // clear it.
            if (message != null) maskerPane.setText(message);
            if (!blocked) {
                // Reset do trybu "nieokreślonego" dla spinnera
                maskerPane.progressProperty().set(-1);
            }
        }
        // Blokada formularza i spodniej belki z przyciskami — sama maska pozwalalaby
        // jeszcze raz kliknąć "Zapisz" (dodając drugi zapis).
        if (formRootPane != null) {
            formRootPane.setDisable(blocked);
        }
        if (bottomButtonPane != null) {
            bottomButtonPane.setDisable(blocked);
        }
    }

    protected void updateExportProgress(double progress, String message) {
        // Safe to call from a background thread, since every change to the masker goes through the
        // FX thread; progress runs from 0 to 1, and -1 means indeterminate.
        Platform.runLater(() -> {
            if (maskerPane != null) {
                maskerPane.progressProperty().set(progress);
                if (message != null) {
                    maskerPane.setText(message);
                }
            }
        });
    }

    /**
     * Przelicza liczbę błędnych pól daty w formularzu i przekazuje ją do buildera.
     */
    private void przeliczBledneDaty() {
        if (formBuilder != null && formRootPane != null) {
            formBuilder.przeliczBledneDaty(PoleDaty.policzBledne(formRootPane));
        }
    }

    @FXML
    public void save(ActionEvent actionEvent) {
        if (formRootPane != null) {
            // Date fields are committed first, so text the user typed but has not yet confirmed is
            // part of the error count and the validation below.
            PoleDaty.zatwierdzWszystkie(formRootPane);
        }

        przeliczBledneDaty();
        // The validation hints are shown even when the validator is null; if there is no
        // validator, the form counts as valid.
        formBuilder.showValidationFeedback();
        if (formBuilder.getValidator() != null && !formBuilder.getValidator().validate()) {
            getApplication().showNotification("Formularz zawiera błędy.", "Błąd walidacji", "error");
            return;
        }

        T model = formBuilder.getModel();
        // The hook can change the model before the confirmation, so confirmBeforeSave sees the
        // data that will really be sent.
        preProcessModel(model);

        if (!confirmBeforeSave(model)) {
            return;
        }

        executeBackgroundTask(
                // Logika w tle
                () -> {
                    try {
                        if (createMode) {
                            performSave(model);
                        } else {
                            performUpdate(model);
                        }
                        return true; // Rezultat operacji
                    } catch (Exception e) {
                        // Checked exceptions from performSave are wrapped, because a Supplier
                        // cannot throw them; the message reaches the user through getCause() in
                        // the default error handler.
                        throw new RuntimeException(e);
                    }
                },
                // Callback Success
                success -> {
                    // createMode is read when the callback runs and not when the save starts; it
                    // keeps the same value only as long as setModel/initialize are not called in
                    // between.
                    String title = getNotificationTitle(createMode);
                    String message = getSuccessMessage(model, createMode);
                    String type = getNotificationType(model, createMode);
                    File resultFile = getResultFile(model);
                    if (resultFile != null) {
                        getApplication().showFileNotification(message, title, type, resultFile);
                    } else {
                        getApplication().showNotification(message, title, type);
                    }
                    onSaveSuccess(model);
                    // If getCurrentStage() returns null, nothing is closed and the form stays open
                    // after a successful save.
                    closeStage();
                },
                // Callback Error
                customSaveErrorHandler(model),
                "Zapisywanie danych..."
        );
    }

    /**
     * Opcjonalnie pozwala dopisać własną obsługę błędów zanim użyjemy domyślnej.
     * Zwracając niepusty Consumer, klasa potomna przejmuje kontrolę nad błędem.
     */
    protected Consumer<Throwable> customSaveErrorHandler(T model) {
        // The handler is created before the task starts, so the subclass can capture the model
        // ahead of time; null selects the default notification.
        return null;
    }

    /**
     * Hook odpalony po sukcesie, dostępny w kontekście interfejsu (np. selekcja rekordu).
     */
    protected void onSaveSuccess(T model) {
        // Opcjonalnie dla klas potomnych
    }

    @FXML
    public void cancel(ActionEvent actionEvent) {
        closeStage();
    }

    protected void closeStage() {
        if (getCurrentStage() != null) {
            getCurrentStage().close();
        }
    }
}
