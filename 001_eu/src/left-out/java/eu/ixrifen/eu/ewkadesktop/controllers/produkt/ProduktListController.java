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

/**
 * Table view listing products of the current context.
 */
@Slf4j
public class ProduktListController extends AbstractListController<Produkt> {

    private final ProduktService produktService;

    @Inject
    public ProduktListController(ProduktService produktService, McpServerService mcpServerService) {
        // Refresh the list after changes made through the MCP server
        odswiezajPoZmianachMcp(mcpServerService);
        this.produktService = produktService;
    }

    @Override
    protected void createColumns() {
        tableView.getColumns().clear();

        // Column 1: Index
        TableColumn<Produkt, String> colIndeks = new TableColumn<>("Indeks");
        colIndeks.setCellValueFactory(data -> data.getValue().indeksProperty());

        // Column 2: Product name
        TableColumn<Produkt, String> colNazwa = new TableColumn<>("Nazwa");
        colNazwa.setCellValueFactory(data -> data.getValue().nazwaProperty());
        colNazwa.setMinWidth(180);

        // Column 3: Standard selling unit of measure (J.M.)
        TableColumn<Produkt, String> colJm = new TableColumn<>("J.M.");
        colJm.setCellValueFactory(data -> data.getValue().jednostkaMiaryProperty());

        // Column 4: Net price
        TableColumn<Produkt, BigDecimal> colCena = new TableColumn<>("Cena Netto");
        colCena.setCellValueFactory(data -> data.getValue().cenaNettoProperty());

        // Column 5: VAT rate
        TableColumn<Produkt, String> colVat = new TableColumn<>("VAT");
        colVat.setCellValueFactory(data -> data.getValue().stawkaVatProperty());

        // Column 6: Currency
        TableColumn<Produkt, String> colWaluta = new TableColumn<>("Waluta");
        colWaluta.setCellValueFactory(data -> data.getValue().walutaProperty());

        // Columns are added only after their factories are set, in the order shown to the user.
        tableView.getColumns().addAll(List.of(colIndeks, colNazwa, colJm, colCena, colVat, colWaluta));

        // Align initial ordering parameters alphabetically by product name
        colNazwa.setSortType(TableColumn.SortType.ASCENDING);
        tableView.getSortOrder().setAll(colNazwa);

        // Connect the search filter to the row search text
        wireFilter(ProduktListController::buildSearchIndex);
    }

    /**
     * Joins the displayed fields into the text matched by the list filter.
     */
    private static String buildSearchIndex(Produkt p) {
        // A null product yields an empty search text rather than failing the filter.
        if (p == null) return "";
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
        // No active context means an already completed empty result and no service call.
        if (kontekst == null) return CompletableFuture.completedFuture(Collections.emptyList());

        // The NIP is read on the calling thread so the background task does not query the
        // application context.
        String nip = kontekst.getNip();
        // Load in the background to keep the UI thread free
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
    protected String getFormFxmlPath() {
        return "fxml/produkt/produkt-form.fxml";
    }

    @Override
    protected void configureFormController(AbstractController controller, Produkt item) {
        // The cast requires the product form FXML to create a ProduktFormController.
        ProduktFormController pfc = (ProduktFormController) controller;
        pfc.setCreateMode(false); // Toggle edit state
        pfc.setModel(item);      // Edit the selected item
    }
}
