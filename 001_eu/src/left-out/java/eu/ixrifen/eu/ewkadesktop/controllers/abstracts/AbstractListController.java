/*
 * Base class for list windows that show rows of type T in a TableView. initialize creates the
 * columns, disables the edit and delete buttons while nothing is selected, and starts an
 * asynchronous load whose result replaces backingItems on the FX thread. Subclasses may call
 * wireFilter to put a filtered and sorted view between backingItems and the table; otherwise the
 * table shows backingItems directly. The add and edit actions open the form from getFormFxmlPath
 * modally, and the add, edit and delete actions reload the list when they finish. An
 * McpServerService given through odswiezajPoZmianachMcp triggers reloads while the window is
 * shown.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.abstracts;

import eu.ixrifen.eu.ewkadesktop.helpers.ConfirmationDialog;
import eu.ixrifen.eu.ewkadesktop.helpers.ViewHelper;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractListController<T> extends AbstractController implements Initializable {
  @FXML public Pane rootPane;
  @FXML public TableView<T> tableView;
  @FXML public TextField searchField;

  @FXML public Button editButton;
  @FXML public Button deleteButton;
  /**
   * loadData writes only this list, and the table sees it either directly or through the filter
   * and sort chain.
   */
  public final javafx.collections.ObservableList<T> backingItems = javafx.collections.FXCollections.observableArrayList();

  /**
   * Stops wireFilter from running twice and tells loadData not to replace the sorted view.
   */
  private boolean filteringWired = false;

  @Override
  public void initialize(URL url, ResourceBundle resourceBundle) {
    createColumns();
    bindSelectionDependentButtons();
    loadData();
  }

  private void bindSelectionDependentButtons() {
    // One shared binding disables both buttons whenever the selection is empty.
    javafx.beans.binding.BooleanBinding emptySelection =
        tableView.getSelectionModel().selectedItemProperty().isNull();
    if (editButton != null) {
      editButton.disableProperty().bind(emptySelection);
    }
    if (deleteButton != null) {
      deleteButton.disableProperty().bind(emptySelection);
    }
  }

  /**
   * indexExtractor maps a row to its searchable text, and matching is a case-insensitive substring
   * test on the trimmed input. For example, " ware " matches a row whose text is "Main Warehouse".
   */
  protected void wireFilter(java.util.function.Function<T, String> indexExtractor) {
    if (filteringWired) return;

    javafx.collections.transformation.FilteredList<T> filtered =
        new javafx.collections.transformation.FilteredList<>(backingItems, t -> true);

    if (searchField != null) {
      searchField
          .textProperty()
          .addListener(
              (obs, oldVal, newVal) -> {
                // Null text is treated like empty text, which brings back every row.
                String needle = newVal == null ? "" : newVal.trim().toLowerCase();
                if (needle.isEmpty()) {
                  filtered.setPredicate(t -> true);
                } else {
                  filtered.setPredicate(
                      t -> {
                        String haystack = indexExtractor.apply(t);
                        // A row whose extracted text is null never matches a non-empty search.
                        return haystack != null && haystack.toLowerCase().contains(needle);
                      });
                }
              });
    }

    javafx.collections.transformation.SortedList<T> sorted =
        new javafx.collections.transformation.SortedList<>(filtered);
    // Binding to the table's comparator lets clicks on column headers sort the SortedList.
    sorted.comparatorProperty().bind(tableView.comparatorProperty());

    // backingItems stays the source, so later loadData calls flow through the filter and the sort.
    tableView.setItems(sorted);
    filteringWired = true;
  }

  @FXML
  public void addNewItem(ActionEvent actionEvent) {
    ViewHelper vh = getApplication().loadStage(getFormFxmlPath());
    Stage s = vh.getStage();
    s.initOwner(getCurrentStage());
    s.initModality(Modality.APPLICATION_MODAL);
    // showAndWait blocks until the form closes, and the reload runs whether the form saved or was
    // cancelled.
    s.showAndWait();
    loadData();
  }

  @FXML
  public void editSelectedItem(ActionEvent actionEvent) {
    T selectedItem = tableView.getSelectionModel().getSelectedItem();
    if (selectedItem == null) return;

    ViewHelper vh = getApplication().loadStage(getFormFxmlPath());
    Stage s = vh.getStage();

    // The form controller gets the selected item before the window is shown.
    configureFormController(vh.getController(), selectedItem);

    s.initOwner(getCurrentStage());
    s.initModality(Modality.APPLICATION_MODAL);
    s.showAndWait();
    loadData();
  }

  @FXML
  public void deleteSelectedItem(ActionEvent actionEvent) {
    T selectedItem = tableView.getSelectionModel().getSelectedItem();
    if (selectedItem == null) return;
    ConfirmationDialog confirmationDialog =
        new ConfirmationDialog(
            "Usuwanie " + getEntityName(),
            "Czy na pewno usunąć " + getEntityName() + " %s".formatted(getObjectName(selectedItem)),
            "Ta operacja jest nieodwracalna",
            "Tak, usuń",
            "Nie, nie usuwaj");

    confirmationDialog
        .showAndWait()
        .ifPresent(
            result -> {
              // Only the yes button deletes, so closing the dialog or choosing no changes nothing.
              if (result == confirmationDialog.getYesButton()) {
                // deleteItem runs synchronously on the FX thread before the reload starts.
                deleteItem(selectedItem);
                loadData();
              }
            });
  }

  /**
   * Failures are only logged, so the table keeps its previous rows.
   */
  public void loadData() {
    fetchData()
        .thenAccept(items -> Platform.runLater(() -> {
              log.debug("Załadowano {} {}", items.size(), getEntityName() + "(ów/y)");
              // Before wireFilter has run, the table is pointed at backingItems; afterwards its
              // sorted view is left in place.
              if (!filteringWired) {
                tableView.setItems(backingItems);
              }
              backingItems.setAll(items);
            }))
        .exceptionally(
            e -> {
              log.error("Nie można załadować: " + getEntityName(), e);
              return null;
            });
  }

  private eu.ixrifen.eu.ewkadesktop.services.interfaces.mcp.McpServerService mcp;
  /**
   * A single Runnable instance keeps add and remove working on the same listener identity.
   */
  private final Runnable odswiezPoMcp = () -> Platform.runLater(this::loadData);

  /**
   * Only stores the service, and registration happens in setCurrentStage, so this must be called
   * before the stage is set.
   */
  protected final void odswiezajPoZmianachMcp(
      eu.ixrifen.eu.ewkadesktop.services.interfaces.mcp.McpServerService mcp) {
    this.mcp = mcp;
  }

  @Override
  public void setCurrentStage(javafx.stage.Stage stage) {
    super.setCurrentStage(stage);
    if (stage != null && mcp != null) {
      // Removing first stops a repeated setCurrentStage call from registering the listener twice.
      mcp.removeRegistriesChangedListener(odswiezPoMcp);
      mcp.addRegistriesChangedListener(odswiezPoMcp);

      // The listener is dropped once the window is hidden.
      stage.addEventHandler(javafx.stage.WindowEvent.WINDOW_HIDDEN,
          e -> mcp.removeRegistriesChangedListener(odswiezPoMcp));
    }
  }

  protected abstract void createColumns();

  protected abstract CompletableFuture<List<T>> fetchData();

  protected abstract void deleteItem(T item);

  protected abstract String getObjectName(T item);

  protected abstract String getEntityName();

  protected abstract String getFormFxmlPath();

  /**
   * Receives the controller of the loaded form and the row selected for editing.
   */
  protected abstract void configureFormController(AbstractController enterpriseFormController, T enterprise);
}
