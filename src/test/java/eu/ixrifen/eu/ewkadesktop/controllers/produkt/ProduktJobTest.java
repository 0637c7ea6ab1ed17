/*
 * Runs the product screens inside a ProgramWindow on a temporary home directory, driving the FXML
 * form and list controllers on the FX thread and checking results through ProduktService in the
 * starting context. One test adds a product, finds it by its index, changes its name and price
 * through the form opened from the list, and deletes it. The other checks the form's required
 * fields and the service's own refusals. Both share the program and its database, and each ends by
 * asserting the context's product list is empty.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.produkt;

import static eu.ixrifen.eu.ewkadesktop.ProgramWindow.onFx;
import static eu.ixrifen.eu.ewkadesktop.ProgramWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.EwkaDesktopApplication;
import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.ProgramWindow;
import eu.ixrifen.eu.ewkadesktop.helpers.ViewHelper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Produkt;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Products as the main window's "Produkty" window runs them: added through the form, found with
 * the list's search field, changed through the form opened from the list, removed from the list;
 * and the mistakes the form and the service refuse.
 */
class ProduktJobTest {

    private static final String KONTEKST = ProgramDb.NIP;

    @TempDir
    static Path home;

    private static ProgramWindow program;
    private static EwkaDesktopApplication app;
    private static ProduktService produkty;

    @BeforeAll
    static void start() throws Exception {
        // Starts the program once and chooses the context before ProduktService is fetched, so
        // both tests work inside that context.
        program = new ProgramWindow(home);
        app = program.app();
        program.infoCentrum();
        program.wybierz(program.kontekst());
        produkty = program.get(ProduktService.class);
    }

    @AfterAll
    static void stop() {
        if (program != null) {
            program.close();
        }
    }

    @Test
    void productIsAddedFoundChangedAndRemoved() throws Exception {
        onFx(() -> {
            ViewHelper vh = app.loadStage("fxml/produkt/produkt-form.fxml");
            ProduktFormController c = assertInstanceOf(ProduktFormController.class, vh.getController());
            Produkt nowy = c.getFormBuilder().getModel();
            nowy.setNazwa("Konsultacje programistyczne");
            nowy.setIndeks("USL-01");
            nowy.setJednostkaMiary("h");
            nowy.setCenaNetto(new BigDecimal("150.00"));
            // No currency is set here, yet the saved product is expected to come back in PLN.
            nowy.setStawkaVat("23");
            c.save(null);
            return null;
        });
        // Polled because the save isn't assumed to be finished when save returns.
        waitFor(() -> produkty.getAllProdukty(KONTEKST).size() == 1, "the product saved");
        Produkt zapisany = produkty.getAllProdukty(KONTEKST).getFirst();
        assertEquals("h", zapisany.getJednostkaMiary());
        assertEquals("PLN", zapisany.getWaluta());
        // The price is compared with compareTo so the scale it is stored with doesn't matter.
        assertEquals(0, new BigDecimal("150.00").compareTo(zapisany.getCenaNetto()));
        // findById must return the same record that getAllProdukty lists.
        assertEquals(zapisany.getNazwa(), produkty.findById(zapisany.getId()).getNazwa());

        ProduktListController lista = onFx(() -> assertInstanceOf(ProduktListController.class,
                app.loadStage("fxml/produkt/produkt-lista.fxml").getController()));
        waitFor(() -> onFx(() -> lista.tableView.getItems().size()) == 1, "the list loaded");
        assertEquals(0, (int) onFx(() -> {
            // "szkolenie" matches nothing. Lower-case "usl-01" is then expected to find the index
            // USL-01, so the search covers the index field and ignores case.
            lista.searchField.setText("szkolenie");
            return lista.tableView.getItems().size();
        }));
        Produkt znaleziony = onFx(() -> {
            lista.searchField.setText("usl-01");
            assertEquals(1, lista.tableView.getItems().size());
            return lista.tableView.getItems().getFirst();
        });

        onFx(() -> {
            ViewHelper vh = app.loadStage("fxml/produkt/produkt-form.fxml");
            // Handing the found row to the new form makes the save update it. The count staying at
            // one confirms no second product was added.
            lista.configureFormController(vh.getController(), znaleziony);
            ProduktFormController c = (ProduktFormController) vh.getController();
            c.getFormBuilder().getModel().setNazwa("Konsultacje");
            c.getFormBuilder().getModel().setCenaNetto(new BigDecimal("180.00"));
            c.save(null);
            return null;
        });
        waitFor(() -> produkty.getAllProdukty(KONTEKST).getFirst().getNazwa().equals("Konsultacje"), "the changed product saved");
        assertEquals(0, new BigDecimal("180.00").compareTo(produkty.getAllProdukty(KONTEKST).getFirst().getCenaNetto()));
        assertEquals(1, produkty.getAllProdukty(KONTEKST).size());

        onFx(() -> {
            // The empty list is checked straight after, so deleteItem is expected to have finished
            // its removal by the time it returns.
            lista.deleteItem(znaleziony);
            return null;
        });
        assertEquals(List.of(), produkty.getAllProdukty(KONTEKST));
    }

    @Test
    void mistakesAreRefused() throws Exception {
        onFx(() -> {
            ViewHelper vh = app.loadStage("fxml/produkt/produkt-form.fxml");
            ProduktFormBuilder builder = ((ProduktFormController) vh.getController()).getFormBuilder();
            Produkt p = builder.getModel();
            // A fresh model has neither a name nor a unit and fails. The name alone still fails,
            // and the name plus a unit passes.
            assertFalse(builder.getValidator().validate(), "no name, no unit");
            p.setNazwa("Usługa");
            assertFalse(builder.getValidator().validate(), "no unit of measure");
            p.setJednostkaMiary("szt.");
            assertTrue(builder.getValidator().validate());
            // A name of spaces counts as blank.
            p.setNazwa("  ");
            assertFalse(builder.getValidator().validate(), "blank name");
            return null;
        });
        // The service checks on its own: a negative net price and a product with no context both
        // throw IllegalArgumentException, and neither is stored.
        Produkt ujemny = new Produkt();
        ujemny.setKontekst(KONTEKST);
        ujemny.setNazwa("Rabat");
        ujemny.setCenaNetto(new BigDecimal("-1"));
        assertThrows(IllegalArgumentException.class, () -> produkty.save(ujemny));
        Produkt bezKontekstu = new Produkt();
        bezKontekstu.setNazwa("Usługa");
        assertThrows(IllegalArgumentException.class, () -> produkty.save(bezKontekstu));
        assertEquals(List.of(), produkty.getAllProdukty(KONTEKST));
    }
}
