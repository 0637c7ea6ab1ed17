/*
 * Runs the counterparty screens inside a ProgramWindow on a temporary home directory. It drives
 * the FXML form and list controllers on the FX thread and checks the results through
 * PodmiotService in the starting context. One test walks a record through add, search, edit from
 * the list and delete. The other checks the identifier and name rules in the form's validator and
 * the service's own refusal of a bad NIP. Both share the program and its database, and each ends
 * by asserting the context's counterparty list is empty.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.podmiot;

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
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Counterparties as the main window's "Podmioty" window runs them: added through the form,
 * found with the list's search field, changed through the form opened from the list, removed
 * from the list; and the identifier mistakes the form and the service refuse.
 */
class PodmiotJobTest {

    private static final String KONTEKST = ProgramDb.NIP;

    @TempDir
    static Path home;

    private static ProgramWindow program;
    private static EwkaDesktopApplication app;
    private static PodmiotService podmioty;

    /**
     * Starts the program once and chooses the context before PodmiotService is fetched, because
     * saved records are expected to sit under that context.
     */
    @BeforeAll
    static void start() throws Exception {
        program = new ProgramWindow(home);
        app = program.app();
        program.infoCentrum();
        program.wybierz(program.kontekst());
        podmioty = program.get(PodmiotService.class);
    }

    @AfterAll
    static void stop() {
        if (program != null) {
            program.close();
        }
    }

    @Test
    void counterpartyIsAddedFoundChangedAndRemoved() throws Exception {
        PodmiotFormController form = onFx(() -> {
            ViewHelper vh = app.loadStage("fxml/podmiot/podmiot-form.fxml");
            PodmiotFormController c = assertInstanceOf(PodmiotFormController.class, vh.getController());
            Podmiot nowy = c.getFormBuilder().getModel();
            // Entered with dashes, expected back as the ten bare digits 7740001454.
            nowy.setNip("774-000-14-54");
            nowy.setNazwa("Nabywca SA");
            nowy.setEmail("biuro@nabywca.pl");
            c.save(null);
            return c;
        });
        // The list is polled because the save isn't assumed to be finished when save returns.
        waitFor(() -> podmioty.getAllPodmioty(KONTEKST).size() == 1, "the counterparty saved");
        Podmiot zapisany = podmioty.getAllPodmioty(KONTEKST).getFirst();
        assertEquals("7740001454", zapisany.getNip());
        // The model above never sets a context, so the form is expected to fill in the working
        // one.
        assertEquals(KONTEKST, zapisany.getKontekst());

        PodmiotListController lista = onFx(() -> assertInstanceOf(PodmiotListController.class,
                app.loadStage("fxml/podmiot/podmiot-lista.fxml").getController()));
        waitFor(() -> onFx(() -> lista.tableView.getItems().size()) == 1, "the list loaded");
        assertEquals(0, (int) onFx(() -> {
            // A search with no match empties the table. Upper-case "NABYWCA" then finds "Nabywca
            // SA", so the filter is expected to ignore case.
            lista.searchField.setText("kowalski");
            return lista.tableView.getItems().size();
        }));
        Podmiot znaleziony = onFx(() -> {
            lista.searchField.setText("NABYWCA");
            assertEquals(1, lista.tableView.getItems().size());
            return lista.tableView.getItems().getFirst();
        });

        onFx(() -> {
            ViewHelper vh = app.loadStage("fxml/podmiot/podmiot-form.fxml");
            // Passing the found row makes the form edit that record. The count staying at one
            // after the save shows an update, not a second insert.
            lista.configureFormController(vh.getController(), znaleziony);
            PodmiotFormController c = (PodmiotFormController) vh.getController();
            c.getFormBuilder().getModel().setNazwa("Nabywca Polska SA");
            c.save(null);
            return null;
        });
        waitFor(() -> podmioty.getAllPodmioty(KONTEKST).getFirst().getNazwa().equals("Nabywca Polska SA"), "the changed name saved");
        assertEquals(1, podmioty.getAllPodmioty(KONTEKST).size());

        onFx(() -> {
            // No waitFor follows, so deleteItem is expected to have removed the row from the
            // database by the time it returns.
            lista.deleteItem(znaleziony);
            return null;
        });
        assertEquals(List.of(), podmioty.getAllPodmioty(KONTEKST));
    }

    @Test
    void identifierMistakesAreRefused() throws Exception {
        onFx(() -> {
            ViewHelper vh = app.loadStage("fxml/podmiot/podmiot-form.fxml");
            PodmiotFormController c = (PodmiotFormController) vh.getController();
            PodmiotFormBuilder builder = c.getFormBuilder();
            Podmiot p = builder.getModel();
            p.setNazwa("Kontrahent");
            // With a name but no NIP the form refuses. A NIP with a wrong check digit is refused
            // too, while 7740001454 is expected to pass.
            assertFalse(builder.getValidator().validate(), "no identifier");
            p.setNip("1234567890");
            assertFalse(builder.getValidator().validate(), "NIP with a wrong checksum");
            p.setNip("7740001454");
            // A UE prefix next to the NIP with no VAT UE number is refused. Clearing the prefix to
            // empty makes the form valid again.
            p.setPrefiksUE("DE");
            assertFalse(builder.getValidator().validate(), "NIP and a half VAT UE pair");
            p.setPrefiksUE("");
            assertTrue(builder.getValidator().validate());
            // A name made only of a space counts as blank.
            p.setNazwa(" ");
            assertFalse(builder.getValidator().validate(), "blank name");
            return null;
        });
        Podmiot zlyNip = new Podmiot();
        zlyNip.setKontekst(KONTEKST);
        zlyNip.setNazwa("Kontrahent");
        zlyNip.setNip("123-456-78-90");
        // The service refuses on its own, without the form, by throwing IllegalArgumentException,
        // and nothing is stored.
        assertThrows(IllegalArgumentException.class, () -> podmioty.create(zlyNip));
        assertEquals(List.of(), podmioty.getAllPodmioty(KONTEKST));
    }
}
