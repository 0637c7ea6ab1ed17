/*
 * Base class for modal form windows that create or edit a model of type T through a form builder
 * B. FXML loading calls initialize, which builds the form around a fresh model in create mode;
 * setModel then rebuilds it around an existing model in edit mode, so setModel has to follow
 * initialize. The save method validates the form and lets the subclass adjust or veto the model.
 * It then runs performSave or performUpdate off the FX thread through executeBackgroundTask. Back
 * on the FX thread it shows a notification, calls onSaveSuccess and closes the window, while the
 * masker pane and disabled panes block input for the duration.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.abstracts;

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

@Slf4j
public abstract class AbstractFormController<T, B extends AbstractFormBuilder<T>> extends AbstractController implements Initializable {
  @FXML public Pane rootPane;
  @FXML public StackPane formRootPane;
  @FXML public MaskerPane maskerPane;
  @FXML public Pane bottomButtonPane;
  /**
   * Replaced on every setupForm call and null until the first one, while save dereferences it
   * without a check.
   */
  @Getter protected B formBuilder;
  /**
   * Set to true by initialize and to false by setModel, then read by setupForm through
   * setTrybTworzenia and by save to pick performSave or performUpdate.
   */
  @Getter @Setter protected boolean createMode = true;

  protected abstract B createFormBuilder();

  protected abstract T createNewModel();

  /**
   * Checked exceptions thrown here, like any exception from performUpdate, are wrapped by save so
   * that the background future completes exceptionally.
   */
  protected abstract void performSave(T model) throws Exception;

  protected abstract void performUpdate(T model);

  protected abstract String getNotificationTitle(boolean isCreateMode);

  protected abstract String getSuccessMessage(T model, boolean isCreateMode);

  protected String getNotificationType(T ignoredModel, boolean ignoredIsCreateMode) {
    return "info";
  }

  protected void preProcessModel(T model) {}

  protected boolean confirmBeforeSave(T model) {
    return true;
  }

  /**
   * A non-null file makes save use showFileNotification instead of the plain notification.
   */
  protected File getResultFile(T ignoredModel) {
    return null;
  }

  /**
   * Caps the form view's width and is also passed to resizeWindowToFit.
   */
  protected double getFormMaxWidth() {
    return 950.0d;
  }

  @Override
  public void initialize(URL url, ResourceBundle resourceBundle) {
    createMode = true;
    setupForm(createNewModel());
  }

  /**
   * Throws away the builder created by initialize and builds a new one around the given model.
   */
  public void setModel(T model) {
    createMode = false;
    setupForm(model);
  }

  protected void setupForm(T model) {
    formBuilder = createFormBuilder();
    // Without a formRootPane a builder is still created and assigned, but no view is attached.
    if (formRootPane != null) {
      formRootPane.getChildren().clear();

      // The mode is set before buildFormView so the builder can render for the right mode.
      formBuilder.setTrybTworzenia(createMode);

      BorderPane view = formBuilder.buildFormView(model);
      double maxWidth = getFormMaxWidth();
      view.setMaxWidth(maxWidth);
      // The height is left unbounded so the view can grow vertically inside the StackPane while
      // its width stays capped.
      view.setMaxHeight(Double.MAX_VALUE);
      StackPane.setAlignment(view, Pos.TOP_CENTER);

      formRootPane.getChildren().add(view);
      resizeWindowToFit(maxWidth);
    }
  }

  protected <R> void executeBackgroundTask(
      Supplier<R> task,
      Consumer<R> onSuccess,
      Consumer<Throwable> onError,
      String loadingMessage) {
    setUiBlocked(true, loadingMessage);

    // supplyAsync with no executor runs the task on the common ForkJoinPool, and every UI callback
    // is pushed back with runLater.
    CompletableFuture.supplyAsync(task)
        .thenAccept(
            result ->
                javafx.application.Platform.runLater(
                    () -> {
                      try {
                        if (onSuccess != null) {
                          onSuccess.accept(result);
                        }
                      } finally {
                        setUiBlocked(false, null);
                      }
                    }))
        .exceptionally(
            ex -> {
              javafx.application.Platform.runLater(
                  () -> {
                    try {
                      log.error("Błąd w zadaniu asynchronicznym", ex);

                      if (onError != null) {
                        onError.accept(ex);
                      } else {

                        // Only one level is unwrapped. For save, supplyAsync wraps the
                        // RuntimeException in a CompletionException, so cause is that
                        // RuntimeException, whose message is the original exception's toString.
                        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                        getApplication()
                            .showNotification(
                                "Błąd operacji: " + cause.getMessage(), "Błąd", "error");
                      }
                    } finally {
                      setUiBlocked(false, null);
                    }
                  });
              // The returned future's value is never read.
              return null;
            });
  }

  private void setUiBlocked(boolean blocked, String message) {
    if (maskerPane != null) {
      maskerPane.setVisible(blocked);
      if (message != null) {
        maskerPane.setText(message);
      }
      if (!blocked) {
        // A progress of -1 puts the MaskerPane back to indeterminate after updateExportProgress
        // has set a fraction.
        maskerPane.progressProperty().set(-1);
      }
    }

    if (formRootPane != null) {
      formRootPane.setDisable(blocked);
    }
    if (bottomButtonPane != null) {
      bottomButtonPane.setDisable(blocked);
    }
  }

  /**
   * Can be called from any thread because the update is posted with runLater.
   */
  protected void updateExportProgress(double progress, String message) {
    Platform.runLater(
        () -> {
          if (maskerPane != null) {
            maskerPane.progressProperty().set(progress);
            if (message != null) {
              maskerPane.setText(message);
            }
          }
        });
  }

  @FXML
  public void save(ActionEvent actionEvent) {
    formBuilder.showValidationFeedback();

    // A builder without a validator accepts every form.
    if (formBuilder.getValidator() == null || formBuilder.getValidator().validate()) {
      T model = formBuilder.getModel();

      preProcessModel(model);

      // A false answer aborts quietly with no notification, after preProcessModel has already run
      // on the model.
      if (!confirmBeforeSave(model)) {
        return;
      }

      executeBackgroundTask(
          () -> {
            try {
              if (createMode) {
                performSave(model);
              } else {
                performUpdate(model);
              }
              return true;
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          },
          success -> {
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
            closeStage();
          },
          customSaveErrorHandler(model),
          "Zapisywanie danych...");
    } else {
      getApplication()
          .showNotification("Formularz zawiera błędy.", "Błąd walidacji", "error");
    }
  }

  /**
   * Returning null makes executeBackgroundTask show its generic error notification.
   */
  protected Consumer<Throwable> customSaveErrorHandler(T model) {
    return null;
  }

  protected void onSaveSuccess(T model) {}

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
