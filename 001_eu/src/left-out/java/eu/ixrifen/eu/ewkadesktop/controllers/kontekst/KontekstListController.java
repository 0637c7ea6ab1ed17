/*
 * Shows the stored contexts in a filterable, sortable table and lets the user pick one as the
 * active context. Data is fetched off the UI thread from the service and put into masterData,
 * which a FilteredList and then a SortedList wrap, and the table displays the SortedList. Typing
 * in the search field swaps the filter predicate. Choosing a row passes a context-lock check and a
 * license check on its NIP before it becomes active and the window closes. The remaining methods
 * supply columns, deletion, labels and edit-form setup to the base list controller.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.kontekst;

import com.dlsc.gemsfx.SearchTextField;
import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractListController;
import eu.ixrifen.eu.ewkadesktop.helpers.KontekstSearchFilter;
import eu.ixrifen.eu.ewkadesktop.helpers.LicenseContextGuard;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFileDto;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import lombok.extern.slf4j.Slf4j;

/**
 * Kontroler listy kontekstów z filtrowalnym i sortowalnym interfejsem.
 * Pozwala na wybór aktywnego kontekstu oraz zarządzanie danymi kontekstów.
 */
@Slf4j
public class KontekstListController extends AbstractListController<Kontekst> {
    /**
     * Used both to fetch the full list and to delete single items.
     */
    private final KontekstService kontekstService;

    //region Fields
    @FXML
    SearchTextField searchField;
    /**
     * The only list that is ever changed directly; filteredData and sortedData are views over it
     * and follow its changes on their own.
     */
    private final ObservableList<Kontekst> masterData = FXCollections.observableArrayList();
    /**
     * Filtrowalna wersja listy danych
     */
    private final FilteredList<Kontekst> filteredData = new FilteredList<>(masterData, k -> true);
    /**
     * Sortowalna wersja listy danych
     */
    private final SortedList<Kontekst> sortedData = new SortedList<>(filteredData);
    //endregion

    /**
     * Konstruktor kontrolera listy kontekstów.
     *
     * @param kontekstService serwis do zarządzania kontekstami
     */
    @Inject
    public KontekstListController(KontekstService kontekstService) {
        this.kontekstService = kontekstService;
    }

    /**
     * Inicjalizuje kontroler listy kontekstów, konfigurując tabelę i wyszukiwarkę.
     *
     * @param url            lokalizacja FXML
     * @param resourceBundle zasoby językowe
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The table gets the sorted view rather than masterData, so the search filter and the
        // header sorting both apply to what is shown.
        tableView.setItems(sortedData);
        // Header clicks change only the table's comparator, and this binding passes it on to the
        // SortedList; without it, the rows would stay in source order.
        sortedData.comparatorProperty().bind(tableView.comparatorProperty());
        // Konfiguracja wyszukiwarki
        searchField.textProperty().addListener((obs, oldValue, newValue) -> filteredData.setPredicate(KontekstSearchFilter.predicate(newValue)));
        // Runs after the table is wired to sortedData, so whatever the base class does with
        // tableView already works on the filtered, sorted view.
        super.initialize(url, resourceBundle);
    }

    /**
     * Ładuje dane kontekstów z serwisu i wyświetla je w tabeli.
     * Operacja wykonywana asynchronicznie.
     */
    @Override
    public void loadData() {
        // Results arrive on a background thread, and Platform.runLater moves the update onto the
        // FX thread that owns the table. setAll replaces the content, so a reload does not add
        // duplicates.
        fetchData().thenAccept(items -> Platform.runLater(() -> {
            log.debug("Załadowano {} kontekst(ów/y)", items.size());
            masterData.setAll(items);
        })).exceptionally(e -> {
            // Catches failures from fetchData and from scheduling the update. Code inside runLater
            // runs later and its errors never reach this handler. On failure the table keeps its
            // earlier content.
            log.error("Nie można załadować: " + getEntityName(), e);
            return null;
        });
    }

    /**
     * Wybiera kontekst do pracy.
     * Zamyka okno listy kontekstów i ustawia wybrany kontekst jako aktywny.
     */
    @FXML
    public void selectKontekst(ActionEvent actionEvent) {
        // The selected item is the same Kontekst object that sits in masterData, because the views
        // only wrap it.
        Kontekst obj = tableView.getSelectionModel().getSelectedItem();
        if ((obj == null)) {
            return;
        }

        // A locked context change is ignored with no message, and the window stays open.
        if (getApplication().zmianaKontekstuZablokowana()) {
            return;
        }

        // With no license file loaded, nothing happens and no alert is shown.
        LicenseFileDto licenseFile = getApplication().getLicenseFileDto();
        if (licenseFile == null) {
            return;
        }

        // The license must allow the row's NIP. Otherwise an error is shown and the window stays
        // open so the user can pick another row.
        if (!LicenseContextGuard.isContextAllowed(licenseFile, obj.getNip())) {
            getApplication().showErrorAlert("Brak uprawnień", "Twoja licencja nie obsługuje tego NIP");
            return;
        }

        // Reached only after every check passes. The window closes only after the context has been
        // set.
        getApplication().setKontekst(obj);

        // Zamknij okno listy kontekstów
        getCurrentStage().close();
    }

    @Override
    protected void createColumns() {
        // Clearing first keeps repeated calls from stacking duplicate columns.
        tableView.getColumns().clear();

        // Kolumna NIP
        TableColumn<Kontekst, String> colNip = new TableColumn<>("NIP");
        colNip.setCellValueFactory(data -> data.getValue().nipProperty());
        colNip.setMinWidth(120);

        // Kolumna Nazwa (z sortowaniem alfabetycznym)
        TableColumn<Kontekst, String> colNazwa = new TableColumn<>("Nazwa");
        colNazwa.setCellValueFactory(data -> data.getValue().nazwaProperty());
        // Case-insensitive ordering, so "alfa" sorts before "Beta".
        colNazwa.setComparator(String.CASE_INSENSITIVE_ORDER);
        colNazwa.setSortType(TableColumn.SortType.ASCENDING);
        colNazwa.setMinWidth(200);

        // Kolumna Email
        TableColumn<Kontekst, String> colEmail = new TableColumn<>("Email");
        colEmail.setCellValueFactory(data -> data.getValue().emailProperty());

        // Kolumna Telefon
        TableColumn<Kontekst, String> colTelefon = new TableColumn<>("Telefon");
        colTelefon.setCellValueFactory(data -> data.getValue().telefonProperty());

        // Kolumna Adres (skonkatenowany)
        TableColumn<Kontekst, String> colAdres = new TableColumn<>("Adres Siedziby");
        colAdres.setCellValueFactory(data -> {
            Kontekst k = data.getValue();
            String pelnyAdres = String.format("%s, %s %s", k.getAdresKodKraju(), k.getAdresL1(), k.getAdresL2() != null ? k.getAdresL2() : "");
            // A new property is built on each call and is not tied to the entity's fields, so the
            // cell shows the address as it was when the value was read.
            return new SimpleStringProperty(pelnyAdres.trim());
        });
        colAdres.setMinWidth(250);

        // Kolumna Status
        TableColumn<Kontekst, Integer> colStatus = new TableColumn<>("Status");
        colStatus.setCellValueFactory(data -> data.getValue().statusInfoPodatnikaProperty());

        tableView.getColumns().addAll(List.of(colNip, colNazwa, colEmail, colTelefon, colAdres, colStatus));

        // Ustawienie domyślnego sortowania po nazwie
        tableView.getSortOrder().add(colNazwa);

        // The last column takes up the spare width.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    }

    @Override
    protected CompletableFuture<List<Kontekst>> fetchData() {
        // supplyAsync without an executor runs the service call on the common fork-join pool.
        return CompletableFuture.supplyAsync(kontekstService::getAllKonteksty);
    }

    @Override
    protected void deleteItem(Kontekst item) {
        // Runs on the caller's thread, with no async wrapper.
        kontekstService.delete(item);
    }

    @Override
    protected String getObjectName(Kontekst item) {
        // A context named "Firma" with NIP "123" gives "Firma (123)".
        return "%s (%s)".formatted(item.getNazwa(), item.getNip());
    }

    @Override
    protected String getEntityName() {
        return "kontekst";
    }

    @Override
    protected String getFormFxmlPath() {
        return "fxml/kontekst/kontekst-form.fxml";
    }

    @Override
    protected void configureFormController(AbstractController controller, Kontekst item) {
        // The cast needs the form FXML's controller to be a KontekstFormController, or it throws
        // ClassCastException. Create mode is turned off because the form is editing an existing
        // item.
        KontekstFormController kfc = (KontekstFormController) controller;
        kfc.setCreateMode(false);
        kfc.setModel(item);
    }
}
