/*
 * Shows Podmiot records in a table, loaded for the NIP of the application's current Kontekst, and
 * plugs them into the shared list controller. createColumns builds five columns, sets an initial
 * sort by name and gives the base class a per-row search string for filtering. fetchData loads
 * rows off the JavaFX thread. Deletion and editing go through the injected PodmiotService and the
 * Podmiot form, and the remaining overrides supply the entity names and form path the base class
 * needs.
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

@Slf4j
public class PodmiotListController extends AbstractListController<Podmiot> {

    /**
     * Service used both to load rows for a NIP and to delete a selected row.
     */
    private final PodmiotService podmiotService;

    @Inject
    public PodmiotListController(PodmiotService produktService, McpServerService mcpServerService) {
        odswiezajPoZmianachMcp(mcpServerService);
        this.podmiotService = produktService;
    }

    @Override
    protected void createColumns() {
        // Clearing first means a repeated createColumns call replaces the columns instead of
        // appending a second set.
        tableView.getColumns().clear();

        TableColumn<Podmiot, String> colNip = new TableColumn<>("NIP");
        colNip.setCellValueFactory(data -> data.getValue().nipProperty());
        colNip.setPrefWidth(120);

        TableColumn<Podmiot, String> colNazwa = new TableColumn<>("Nazwa");
        colNazwa.setCellValueFactory(data -> data.getValue().nazwaProperty());
        colNazwa.setPrefWidth(220);

        TableColumn<Podmiot, String> colVatEu = new TableColumn<>("VAT EU");
        // The VAT EU column has no backing property, so each cell gets a wrapper holding the
        // joined text at that moment; it is not bound to the prefix or number fields.
        colVatEu.setCellValueFactory(data -> new ReadOnlyStringWrapper(
                buildVatEu(data.getValue())));
        colVatEu.setPrefWidth(140);

        TableColumn<Podmiot, String> colEmail = new TableColumn<>("E-mail");
        colEmail.setCellValueFactory(data -> data.getValue().emailProperty());

        TableColumn<Podmiot, String> colTelefon = new TableColumn<>("Telefon");
        colTelefon.setCellValueFactory(data -> data.getValue().telefonProperty());

        tableView.getColumns().addAll(List.of(colNip, colNazwa, colVatEu, colEmail, colTelefon));

        colNazwa.setSortType(TableColumn.SortType.ASCENDING);
        // Makes ascending name order the initial sort, with name as the only sort key.
        tableView.getSortOrder().setAll(colNazwa);

        // The base class receives the search index as a function that maps each row to one string.
        wireFilter(PodmiotListController::buildSearchIndex);
    }

    private static String buildVatEu(Podmiot p) {
        if (p == null) {
            return "";
        }
        // Null parts become empty strings. For example, prefix "DE" and number "123456789" give
        // "DE123456789", and a missing prefix gives just the number.
        String prefiks = Objects.toString(p.getPrefiksUE(), "");
        String numer = Objects.toString(p.getNrVatUE(), "");
        return prefiks + numer;
    }

    private static String buildSearchIndex(Podmiot p) {
        if (p == null) {
            return "";
        }
        // Fields are joined with single spaces even when they are empty, so a row with only nazwa
        // "Alfa" yields " Alfa   ".
        return String.join(" ",
                Objects.toString(p.getNip(), ""),
                Objects.toString(p.getNazwa(), ""),
                buildVatEu(p),
                Objects.toString(p.getEmail(), ""),
                Objects.toString(p.getTelefon(), ""));
    }

    @Override
    protected CompletableFuture<List<Podmiot>> fetchData() {
        // The context is read once and captured by the lambda, so switching context while loading
        // does not change the NIP this fetch uses.
        Kontekst currentKontekst = getApplication().getKontekst();
        if (currentKontekst == null) {
            // Without a context, the future completes at once with an empty list and the service
            // is never called.
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        // supplyAsync without an executor runs the query on the common ForkJoinPool. An exception
        // from the service completes the future exceptionally.
        return CompletableFuture.supplyAsync(() ->
                                                     podmiotService.getAllPodmioty(currentKontekst.getNip())
        );
    }

    @Override
    protected void deleteItem(Podmiot item) {
        podmiotService.delete(item);
    }

    @Override
    protected String getObjectName(Podmiot item) {
        return item.getNazwa();
    }

    @Override
    protected String getEntityName() {
        return "podmiot";
    }

    @Override
    protected String getEntityNameGenitive() {
        return "kontrahenta";
    }

    @Override
    protected String getEntityNameAccusative() {
        return "kontrahenta";
    }

    @Override
    protected String getFormFxmlPath() {
        return "fxml/podmiot/podmiot-form.fxml";
    }

    @Override
    protected void configureFormController(AbstractController controller, Podmiot item) {
        // The cast expects podmiot-form.fxml to declare PodmiotFormController; any other
        // controller throws ClassCastException. Create mode is switched off because this path
        // always edits an existing row.
        PodmiotFormController pfc = (PodmiotFormController) controller;
        pfc.setCreateMode(false);
        pfc.setModel(item);
    }
}
