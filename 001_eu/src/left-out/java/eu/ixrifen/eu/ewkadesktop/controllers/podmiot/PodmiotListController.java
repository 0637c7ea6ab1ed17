/*
 * Shows the Podmiot entities of the active context in a sortable, filterable table and supplies
 * the hooks that AbstractListController needs. createColumns builds five columns, sorts them by
 * name and connects the filter to a search string made from the row's fields. fetchData loads rows
 * off the UI thread for the context's NIP. The remaining overrides give the base class the delete
 * call, the item's display name, the entity name and the edit form's FXML path, and prepare the
 * loaded form controller for editing.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.podmiot;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractListController;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.mcp.McpServerService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TableColumn;

import lombok.extern.slf4j.Slf4j;

/**
 * Table view listing Podmiot entities of the current context.
 */
@Slf4j
public class PodmiotListController extends AbstractListController<Podmiot> {

    /**
     * Set once in the constructor and used by fetchData and deleteItem.
     */
    private final PodmiotService podmiotService;

    /**
     * The injected PodmiotService is stored in podmiotService, and McpServerService is only passed
     * on to the inherited odswiezajPoZmianachMcp.
     */
    @Inject
    public PodmiotListController(PodmiotService produktService, McpServerService mcpServerService) {
        odswiezajPoZmianachMcp(mcpServerService);
        this.podmiotService = produktService;
    }

    @Override
    protected void createColumns() {
        // Clearing first means a repeated call replaces the columns instead of adding duplicates.
        tableView.getColumns().clear();

        // Column 1: NIP (Company Tax ID)
        TableColumn<Podmiot, String> colNip = new TableColumn<>("NIP");
        // Bound to the model property, so the cell follows later changes to the NIP.
        colNip.setCellValueFactory(data -> data.getValue().nipProperty());
        colNip.setPrefWidth(120);

        // Column 2: Name of the entity
        TableColumn<Podmiot, String> colNazwa = new TableColumn<>("Nazwa");
        colNazwa.setCellValueFactory(data -> data.getValue().nazwaProperty());
        colNazwa.setPrefWidth(220);

        // Column 3: EU VAT number (prefix + number)
        TableColumn<Podmiot, String> colVatEu = new TableColumn<>("VAT EU");
        // The wrapper holds the value computed when the factory runs, so unlike the bound columns
        // this cell does not follow later changes to the prefix or number.
        colVatEu.setCellValueFactory(data -> new ReadOnlyStringWrapper(buildVatEu(data.getValue())));
        colVatEu.setPrefWidth(140);

        // Column 4: Contact E-mail
        TableColumn<Podmiot, String> colEmail = new TableColumn<>("E-mail");
        // No preferred width is set here, so this column and the next keep the table's default
        // sizing.
        colEmail.setCellValueFactory(data -> data.getValue().emailProperty());

        // Column 5: Phone Contact Number
        TableColumn<Podmiot, String> colTelefon = new TableColumn<>("Telefon");
        colTelefon.setCellValueFactory(data -> data.getValue().telefonProperty());

        // The list order is the left-to-right column order.
        tableView.getColumns().addAll(List.of(colNip, colNazwa, colVatEu, colEmail, colTelefon));

        // Apply default alphabetical sorting by Entity Name
        colNazwa.setSortType(TableColumn.SortType.ASCENDING);
        // setAll replaces any earlier sort order, leaving name as the only sort key, in the
        // ascending direction set just above.
        tableView.getSortOrder().setAll(colNazwa);

        // Connect the search filter to the row search text
        wireFilter(PodmiotListController::buildSearchIndex);
    }

    /**
     * Concatenates the EU VAT prefix and number.
     */
    private static String buildVatEu(Podmiot p) {
        // A null row yields an empty cell and empty search text rather than an exception.
        if (p == null) return "";
        // Missing parts become empty strings, so prefix "DE" with number "123456789" gives
        // "DE123456789", and prefix "PL" with no number gives "PL".
        String prefiks = Objects.toString(p.getPrefiksUE(), "");
        String numer = Objects.toString(p.getNrVatUE(), "");
        return prefiks + numer;
    }

    /**
     * Builds the text matched by the list filter.
     */
    private static String buildSearchIndex(Podmiot p) {
        // A null row contributes no search text.
        if (p == null) return "";
        // Fields are always joined with single spaces, even when empty, so a row with only the
        // name "ABC" gives " ABC" followed by three spaces.
        return String.join(" ",
                Objects.toString(p.getNip(), ""),
                Objects.toString(p.getNazwa(), ""),
                buildVatEu(p),
                Objects.toString(p.getEmail(), ""),
                Objects.toString(p.getTelefon(), ""));
    }

    @Override
    protected CompletableFuture<List<Podmiot>> fetchData() {
        // The context is read on the calling thread, and only its NIP is used inside the
        // background task.
        Kontekst currentKontekst = getApplication().getKontekst();
        // With no active context the result is an already completed empty list, and the service is
        // not called.
        if (currentKontekst == null) return CompletableFuture.completedFuture(Collections.emptyList());
        // Asynchronous querying avoids blocking the main JavaFX thread
        return CompletableFuture.supplyAsync(() -> podmiotService.getAllPodmioty(currentKontekst.getNip()));
    }

    @Override
    protected void deleteItem(Podmiot item) {
        // Removal is delegated entirely to PodmiotService.
        podmiotService.delete(item);
    }

    @Override
    protected String getObjectName(Podmiot item) {
        // The row's name serves as its display label and may be null if the name is unset.
        return item.getNazwa();
    }

    @Override
    protected String getEntityName() {
        return "podmiot";
    }

    @Override
    protected String getFormFxmlPath() {
        return "fxml/podmiot/podmiot-form.fxml";
    }

    @Override
    protected void configureFormController(AbstractController controller, Podmiot item) {
        // The cast requires the controller loaded from getFormFxmlPath to be a
        // PodmiotFormController; any other type throws ClassCastException.
        PodmiotFormController pfc = (PodmiotFormController) controller;
        pfc.setCreateMode(false); // Toggle edit state
        pfc.setModel(item);      // Edit the selected item
    }
}
