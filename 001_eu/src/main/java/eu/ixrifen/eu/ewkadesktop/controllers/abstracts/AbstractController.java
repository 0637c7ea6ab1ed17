package eu.ixrifen.eu.ewkadesktop.controllers.abstracts;

import eu.ixrifen.eu.ewkadesktop.EwkaDesktopApplication;
import eu.ixrifen.eu.ewkadesktop.helpers.ViewHelper;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractController {

    private static final Logger log = LoggerFactory.getLogger(AbstractController.class);

    @Getter
    @Setter
    private Stage rootStage;
    /**
     * Referencja na aktualnie prezentowane okno, używana m.in. przez {@link #resizeWindowToFit(double)}.
     */
    @Setter
    @Getter
    private Stage currentStage;
    @Setter
    @Getter
    private EwkaDesktopApplication application;
    @Setter
    @Getter
    private Parent containerRoot;

    /**
     * Dopasowuje okno do szerokości prezentowanej treści: ustawia szerokość, maksymalną wysokość ograniczoną do
     * ekranu i — po przeliczeniu układu — docelową wysokość wynikającą z preferowanej wysokości layoutu, w granicach
     * ekranu.
     *
     * @param contentWidth docelowa szerokość widoku
     */
    protected void resizeWindowToFit(double contentWidth) {
        // The whole resize is deferred to the FX thread, so it runs after the current pulse; a
        // null currentStage at that time makes it a no-op.
        Platform.runLater(() -> {
            if (getCurrentStage() == null) {
                return;
            }
            Stage stage = getCurrentStage();

            // Wybór ekranu docelowego: najpierw znajdź okno nadrzędne (owner)
            Screen screen = Screen.getPrimary();
            Window owner = stage.getOwner();

            // Jeśli nie ma ownera, a rootStage jest widoczny, użyj go jako punktu odniesienia
            if (owner == null && getRootStage() != null && getRootStage().isShowing()) {
                owner = getRootStage();
            }

            // The screen is chosen from the owner's rectangle so a window opened from a secondary
            // monitor is sized against that monitor; with no owner the primary screen is used.
            if (owner != null) {
                List<Screen> screens = Screen.getScreensForRectangle(
                        owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight()
                );
                if (!screens.isEmpty()) {
                    screen = screens.get(0);
                }
            }

            Rectangle2D visualBounds = screen.getVisualBounds();
            // Example: a 1080-pixel-high visual area gives maxHeight 1020.
            double maxHeight = visualBounds.getHeight() - 60; // Margines dla taskbara/dock

            // Dodatkowy margines na krawędzie okna
            double extraMarginWidth = 70;
            // Example: contentWidth 800 gives 870, capped at the visible width, so on a 1280-wide
            // area contentWidth 1250 gives 1280.
            double finalWidth = contentWidth + extraMarginWidth;

            // Jeśli szerokość przekracza widoczny obszar, dopasuj do niego
            if (finalWidth > visualBounds.getWidth()) {
                finalWidth = visualBounds.getWidth();
            }

            stage.setWidth(finalWidth);
            stage.setMaxHeight(maxHeight);

            Scene scene = stage.getScene();
            // Fallback height of 900 capped at maxHeight, used when the layout reports no positive
            // preferred height.
            double targetHeight = Math.min(900, maxHeight);

            if (scene != null && scene.getRoot() != null) {
                Parent root = scene.getRoot();
                // Wymuś przeliczenie stylów i layoutu, aby prefHeight było poprawne
                root.applyCss();
                root.layout();
                double prefHeight = root.prefHeight(finalWidth);

                if (prefHeight > 0) {
                    // Celujemy w pełną wysokość treści, ale nie przekraczamy limitu maxHeight.
                    targetHeight = Math.min(prefHeight + 80, maxHeight);
                }
            } else {
                // Without a scene root there is no layout to measure, so the stage's own
                // scene-based size is taken instead.
                stage.sizeToScene();
                if (stage.getHeight() > 0) {
                    targetHeight = Math.min(stage.getHeight(), maxHeight);
                }
            }
            stage.setHeight(targetHeight);

            // Wymuszenie ponownego przeliczenia layoutu po zmianie rozmiaru
            if (scene != null && scene.getRoot() != null) {
                // After setHeight the root is laid out again so its children fill the new size
                // before the window is centred.
                scene.getRoot().requestLayout();
                scene.getRoot().applyCss();
                scene.getRoot().layout();
            }

            stage.centerOnScreen();
            // Nie pozwól, aby okno wystawało ponad górną krawędź obszaru roboczego
            if (stage.getY() < visualBounds.getMinY()) {
                stage.setY(visualBounds.getMinY());
            }
        });
    }

    /**
     * Runs the task on a new thread while the masker shows its message and progress and
     * nodeToBlock is disabled; both callbacks and the cleanup run on the FX thread through the
     * task handlers.
     */
    protected <T> void executeBackgroundTask(javafx.concurrent.Task<T> task, org.controlsfx.control.MaskerPane maskerPane,
                                             Node nodeToBlock, java.util.function.Consumer<T> onSuccess,
                                             java.util.function.Consumer<Throwable> onError) {
        if (maskerPane != null) {
            maskerPane.setVisible(true);
            maskerPane.toFront();
            maskerPane.textProperty().bind(task.messageProperty());
            maskerPane.progressProperty().bind(task.progressProperty());
        }
        if (nodeToBlock != null) {
            nodeToBlock.setDisable(true);
        }

        // Cleanup runs before onSuccess so the callback sees the UI already unblocked and may
        // start another task on the same masker.
        task.setOnSucceeded(event -> {
            cleanupBackgroundTask(task, maskerPane, nodeToBlock);
            if (onSuccess != null) {
                onSuccess.accept(task.getValue());
            }
        });
        task.setOnFailed(event -> {
            cleanupBackgroundTask(task, maskerPane, nodeToBlock);
            var exception = task.getException();
            log.error("Błąd zadania w tle", exception);
            if (onError != null) {
                onError.accept(exception);
            } else if (getApplication() != null) {
                showBackgroundTaskErrorDialog(exception);
            }
        });

        // A plain, non-daemon thread is started for each call; nothing pools or cancels it.
        new Thread(task).start();
    }

    private void cleanupBackgroundTask(javafx.concurrent.Task<?> task, org.controlsfx.control.MaskerPane maskerPane,
                                       Node nodeToBlock) {
        if (maskerPane != null) {
            maskerPane.textProperty().unbind();
            maskerPane.progressProperty().unbind();
            // Binding is removed first because a bound property cannot be set; -1 puts the masker
            // back into indeterminate progress.
            maskerPane.progressProperty().set(-1.0);
            maskerPane.setVisible(false);
        }
        if (nodeToBlock != null) {
            nodeToBlock.setDisable(false);
        }
    }

    /**
     * Otwiera widok modalny w nowym oknie i blokuje działanie do momentu jego zamknięcia.
     *
     * @param fxmlPath              ścieżka do pliku FXML
     * @param title                 tytuł okna
     * @param controllerInitializer callback do inicjalizacji kontrolera dla danych wejściowych
     * @return helper z dostępem do kontrolera i okna
     */
    protected ViewHelper openModalAndWait(String fxmlPath, String title, java.util.function.Consumer<AbstractController> controllerInitializer) {

        // Utwórz jeden helper, aby mieć dostęp do jednego kontrolera
        var vh = getApplication().loadStage(fxmlPath);

        // Przekaż dane wejściowe bezpośrednio do kontrolera.
        if (controllerInitializer != null) {
            // The initializer runs before the window is shown, so the controller has its input
            // data when the view first appears.
            controllerInitializer.accept(vh.getController());
        }

        Stage stage = vh.getStage();
        if (title != null) {
            stage.setTitle(title);
        }
        // initOwner and initModality are only allowed before the stage is first shown, so a stage
        // returned by loadStage that was already shown would fail here.
        stage.initOwner(getRootStage());
        stage.initModality(Modality.APPLICATION_MODAL);

        // Blocks until the window closes; the returned helper still gives the controller, so
        // results can be read from it afterwards.
        stage.showAndWait();

        return vh;
    }

    protected void showBackgroundTaskErrorDialog(Throwable exception) {
        if (getApplication() == null) {
            return;
        }

        String content = "Wystąpił błąd podczas wykonywania operacji.";
        // A null or blank exception message falls back to the generic text.
        if (exception != null && exception.getMessage() != null && !exception.getMessage().isBlank()) {
            content = exception.getMessage();
        }

        getApplication().showAlert(
                "Błąd",
                "Operacja zakończona błędem",
                content,
                Alert.AlertType.ERROR
        );
    }
}
