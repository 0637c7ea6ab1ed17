/*
 * Lists Produkt records for the current Kontekst's NIP in a table and wires them into the shared
 * list controller. createColumns defines six columns, sorts by name and supplies a search string
 * per row. fetchData queries ProduktService asynchronously, and an empty Kontekst means an empty
 * list. Delete and edit actions reuse the same service and the Produkt form, while the string
 * overrides give the base class the entity's names and the form path.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.produkt;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractListController;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Produkt;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.mcp.McpServerService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javafx.scene.control.TableColumn;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProduktListController extends AbstractListController<Produkt> {

    /**
     * Source of the rows for a given NIP and target of deletions.
     */
    private final ProduktService produktService;

    @Inject
    public ProduktListController(ProduktService produktService, McpServerService mcpServerService) {
        odswiezajPoZmianachMcp(mcpServerService);
        this.produktService = produktService;
    }

    @Override
    protected void createColumns() {
        // Removes existing columns so that rebuilding never duplicates them.
        tableView.getColumns().clear();

        TableColumn<Produkt, String> colIndeks = new TableColumn<>("Indeks");
        colIndeks.setCellValueFactory(data -> data.getValue().indeksProperty());

        TableColumn<Produkt, String> colNazwa = new TableColumn<>("Nazwa");
        colNazwa.setCellValueFactory(data -> data.getValue().nazwaProperty());
        // A minimum width, not a preferred width, so the name column cannot be squeezed below 180
        // pixels.
        colNazwa.setMinWidth(180);

        TableColumn<Produkt, String> colJm = new TableColumn<>("J.M.");
        colJm.setCellValueFactory(data -> data.getValue().jednostkaMiaryProperty());

        // The price column is typed as BigDecimal, so sorting on it compares numbers rather than
        // text.
        TableColumn<Produkt, BigDecimal> colCena = new TableColumn<>("Cena Netto");
        colCena.setCellValueFactory(data -> data.getValue().cenaNettoProperty());

        TableColumn<Produkt, String> colVat = new TableColumn<>("VAT");
        colVat.setCellValueFactory(data -> data.getValue().stawkaVatProperty());

        TableColumn<Produkt, String> colWaluta = new TableColumn<>("Waluta");
        colWaluta.setCellValueFactory(data -> data.getValue().walutaProperty());

        tableView.getColumns().addAll(List.of(colIndeks, colNazwa, colJm, colCena, colVat, colWaluta));

        colNazwa.setSortType(TableColumn.SortType.ASCENDING);
        // Name, ascending, becomes the sole initial sort key.
        tableView.getSortOrder().setAll(colNazwa);

        // Filtering matches against the string built for each row by buildSearchIndex.
        wireFilter(ProduktListController::buildSearchIndex);
    }

    private static String buildSearchIndex(Produkt p) {
        if (p == null) {
            return "";
        }
        // The price goes through BigDecimal.toString, so its scale is kept. For example, P1,
        // Kabel, szt, 12.50, 23, PLN give "P1 Kabel szt 12.50 23 PLN", and null fields leave empty
        // slots between spaces.
        return String.join(" ",
                Objects.toString(p.getIndeks(), ""),
                Objects.toString(p.getNazwa(), ""),
                Objects.toString(p.getJednostkaMiary(), ""),
                Objects.toString(p.getCenaNetto(), ""),
                Objects.toString(p.getStawkaVat(), ""),
                Objects.toString(p.getWaluta(), ""));
    }

    @Override
    protected CompletableFuture<List<Produkt>> fetchData() {
        Kontekst kontekst = getApplication().getKontekst();
        if (kontekst == null) {
            // When no context is set, the list is empty and the service is not called.
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        // The NIP is read before going async, so the background lambda captures only this string.
        String nip = kontekst.getNip();
        return CompletableFuture.supplyAsync(() -> produktService.getAllProdukty(nip));
    }

    @Override
    protected void deleteItem(Produkt item) {
        produktService.delete(item);
    }

    @Override
    protected String getObjectName(Produkt item) {
        return item.getNazwa();
    }

    @Override
    protected String getEntityName() {
        return "produkt";
    }

    @Override
    protected String getEntityNameGenitive() {
        // The genitive "produktu" differs from the accusative "produkt", which is why the two
        // methods are separate.
        return "produktu";
    }

    @Override
    protected String getEntityNameAccusative() {
        return "produkt";
    }

    @Override
    protected String getFormFxmlPath() {
        return "fxml/produkt/produkt-form.fxml";
    }

    @Override
    protected void configureFormController(AbstractController controller, Produkt item) {
        // This works only if produkt-form.fxml declares ProduktFormController, otherwise it throws
        // ClassCastException. The form is put in edit mode before it receives the existing item.
        ProduktFormController pfc = (ProduktFormController) controller;
        pfc.setCreateMode(false);
        pfc.setModel(item);
    }
}
