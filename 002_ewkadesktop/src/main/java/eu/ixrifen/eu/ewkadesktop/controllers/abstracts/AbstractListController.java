package eu.ixrifen.eu.ewkadesktop.controllers.abstracts;

import eu.ixrifen.eu.ewkadesktop.helpers.ConfirmationDialog;
import eu.ixrifen.eu.ewkadesktop.helpers.ViewHelper;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.mcp.McpServerService;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import lombok.extern.slf4j.Slf4j;

/**
 * Abstrakcyjny kontroler listy/tabeli z obsługą CRUD.
 *
 * Klasy dziedziczące muszą zaimplementować metody specyficzne dla swojej domeny (kolumny, pobieranie, komunikaty).
 *
 * @param <T> Typ obiektu domenowego zarządzanego na liście.
 */
@Slf4j
public abstract class AbstractListController<T> extends AbstractController implements Initializable {

    @FXML
    public Pane rootPane;

    @FXML
    public TableView<T> tableView;

    /**
     * Pole filtrowania listy (opcjonalne), używane przez {@link #wireFilter}.
     */
    @FXML
    public TextField searchField;

    @FXML
    public Button editButton;

    @FXML
    public Button deleteButton;

    /**
     * Pełny, niefiltrowany zbiór danych listy — filtrowanie zostawia go nietknięty.
     */
    public final ObservableList<T> backingItems = FXCollections.observableArrayList();

    private boolean filteringWired = false;

    /**
     * Otwiera formularz w trybie dodawania nowego elementu.
     */
    @FXML
    public void addNewItem(ActionEvent actionEvent) {
        // Without configureFormController, the form keeps the new model and create mode that
        // initialize set up.
        ViewHelper vh = getApplication().loadStage(getFormFxmlPath());
        Stage s = vh.getStage();
        s.initOwner(getCurrentStage());
        s.initModality(Modality.APPLICATION_MODAL);
        // Blocks until the modal form is closed, and only then refreshes the list, so a saved
        // change shows up straight away; the list is refreshed even after Cancel.
        s.showAndWait();
        loadData();
    }

    /**
     * Otwiera formularz w trybie edycji aktualnie wybranego elementu.
     */
    @FXML
    public void editSelectedItem(ActionEvent actionEvent) {
        T selectedItem = tableView.getSelectionModel().getSelectedItem();
        if (selectedItem == null) return;

        ViewHelper vh = getApplication().loadStage(getFormFxmlPath());
        Stage s = vh.getStage();
        // Configured before the window is shown, so setModel switches the form to edit mode before
        // the user sees it.
        configureFormController(vh.getController(), selectedItem);
        s.initOwner(getCurrentStage());
        s.initModality(Modality.APPLICATION_MODAL);
        s.showAndWait();
        loadData();
    }

    /**
     * Prosi o potwierdzenie usunięcia aktualnie wybranego elementu i w razie zgody
     * użytkownika usuwa go.
     */
    @FXML
    public void deleteSelectedItem(ActionEvent actionEvent) {
        T selectedItem = tableView.getSelectionModel().getSelectedItem();
        if (selectedItem == null) return;

        ConfirmationDialog confirmationDialog = new ConfirmationDialog(
                deleteConfirmationTitle(),
                deleteConfirmationQuestion(selectedItem),
                "Ta operacja jest nieodwracalna",
                "Tak, usuń",
                "Nie, nie usuwaj");

        confirmationDialog.showAndWait().ifPresent(result -> {
            if (result == confirmationDialog.getYesButton()) {
                // The delete runs on the FX thread and the list is refreshed right after it
                // returns.
                deleteItem(selectedItem);
                loadData();
            }
        });
    }

    /**
     * Konfiguruje kolumny tabeli i mapowanie właściwości.
     */
    protected abstract void createColumns();

    /** Asynchroniczne pobieranie danych do wyświetlenia. */
    protected abstract CompletableFuture<List<T>> fetchData();

    /** Implementacja usuwania elementu. */
    protected abstract void deleteItem(T item);

    /** Zwraca nazwę obiektu używaną w komunikacie potwierdzenia usunięcia. */
    protected abstract String getObjectName(T item);

    /** Zwraca nazwę obiektu domenowego. */
    protected abstract String getEntityName();

    /** Zwraca nazwę obiektu domenowego w dopełniaczu (np. adresu). */
    protected String getEntityNameGenitive() {
        return getEntityName();
    }

    /** Zwraca nazwę obiektu domenowego w bierniku (np. adres). */
    protected String getEntityNameAccusative() {
        return getEntityName();
    }

    protected abstract String getFormFxmlPath();

    protected abstract void configureFormController(AbstractController controller, T item);

    /**
     * Tytuł okna potwierdzenia usunięcia (np. "Usuwanie NIP-u").
     */
    public String deleteConfirmationTitle() {
        return "Usuwanie " + getEntityNameGenitive();
    }

    /**
     * Pytanie w oknie potwierdzenia usunięcia.
     */
    public String deleteConfirmationQuestion(T item) {
        return "Czy na pewno usunąć " + getEntityNameAccusative() + " " + getObjectName(item) + "?";
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Columns and button bindings have to exist before the first load; tableView must be
        // injected, or this throws an exception.
        createColumns();
        bindSelectionDependentButtons();
        loadData();
    }

    /**
     * Przycisk akcji na aktualnie wybranym elemencie (Edytuj / Usuń) jest aktywny
     * tylko przy zaznaczeniu wiersza.
     */
    private void bindSelectionDependentButtons() {
        BooleanBinding emptySelection =
                tableView.getSelectionModel().selectedItemProperty().isNull();

        if (editButton != null) {
            editButton.disableProperty().bind(emptySelection);
        }
        if (deleteButton != null) {
            deleteButton.disableProperty().bind(emptySelection);
        }
    }

    /**
     * Podpina filtrowanie listy pod pole wyszukiwania.
     *
     * FilteredList opakowany w SortedList powiązany z komparatorem tabeli —
     * sortowanie klikiem kolumny i natychmiastowy filtr działają jednocześnie.
     */
    protected void wireFilter(Function<T, String> indexExtractor) {
        // Guard against a second call, which would add another listener to searchField and replace
        // the table items.
        if (filteringWired) {
            return;
        }
        FilteredList<T> filtered =
                new FilteredList<>(backingItems, t -> true);
        if (searchField != null) {
            searchField.textProperty().addListener((obs, oldVal, newVal) -> {
                String needle = newVal == null ? "" : newVal.trim().toLowerCase();
                if (needle.isEmpty()) {
                    filtered.setPredicate(t -> true);
                } else {
                    filtered.setPredicate(t -> {
                        String haystack = indexExtractor.apply(t);
                        // The search ignores letter case and looks for a substring, so rows whose
                        // extractor returns null are hidden whenever the field is not empty.
                        return haystack != null && haystack.toLowerCase().contains(needle);
                    });
                }
            });
        }
        SortedList<T> sorted = new SortedList<>(filtered);
        // Binding to the table's comparator is needed because the table cannot sort a SortedList
        // by clicking a column heading unless the list follows its comparator.
        sorted.comparatorProperty().bind(tableView.comparatorProperty());
        // Any setItems done afterwards would break the filter; loadData therefore only sets
        // backingItems directly when filtering was never wired.
        tableView.setItems(sorted);
        filteringWired = true;
    }

    /**
     * Włącza odświeżanie listy po zmianach rejestrów MCP.
     *
     * Listener podpinany jest w {@link #setCurrentStage} i zdejmowany automatycznie
     * przy zamknięciu okna.
     */
    protected final void odswiezajPoZmianachMcp(McpServerService mcp) {
        // Only stores the reference; the listener is registered in setCurrentStage, so this must
        // be called before the window is set.
        this.mcp = mcp;
    }

    private McpServerService mcp;
    private final Runnable odswiezPoMcp = () -> Platform.runLater(this::loadData);

    @Override
    public void setCurrentStage(Stage stage) {
        super.setCurrentStage(stage);
        if (stage != null && mcp != null) {
            // Removed before adding, so setting the stage again does not register the listener
            // twice, because the same instance of odswiezPoMcp is used each time.
            mcp.removeRegistriesChangedListener(odswiezPoMcp);
            mcp.addRegistriesChangedListener(odswiezPoMcp);
            stage.addEventHandler(WindowEvent.WINDOW_HIDDEN,
                    event -> mcp.removeRegistriesChangedListener(odswiezPoMcp));
        }
    }

    /**
     * Pobiera i wyświetla dane w tabeli.
     */
    public void loadData() {
        fetchData().thenAccept(items -> Platform.runLater(() -> {
            log.debug("Załadowano {} {}", items.size(), getEntityName() + "(ów/y)");
            if (!filteringWired) {
                // Without a filter, the table works directly on backingItems, so setAll updates
                // the view.
                tableView.setItems(backingItems);
            }
            backingItems.setAll(items);
        })).exceptionally(e -> {
            log.error("Nie można załadować: " + getEntityName(), e);
            // An error only goes to the log; the table keeps the previous data and the user gets
            // no notice.
            return null;
        });
    }
}
