/*
 * Runs the company-context screens inside a ProgramWindow started on a temporary home directory,
 * loading the FXML form and list and driving their controllers on the FX thread. The first test
 * adds a second context with one bank account, finds it in the list and adds a second account
 * through the form opened from the list. It then picks that context as the working one and checks
 * that both the application and UstawieniaService hold its NIP. The second test only calls the
 * form's validator. Both tests share one program and its database, and saves are polled for with
 * waitFor rather than assumed done.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.kontekst;

import static eu.ixrifen.eu.ewkadesktop.ProgramWindow.onFx;
import static eu.ixrifen.eu.ewkadesktop.ProgramWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.EwkaDesktopApplication;
import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.ProgramWindow;
import eu.ixrifen.eu.ewkadesktop.helpers.ViewHelper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.KontaBankowe;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Company contexts as the main window's "Konteksty" window runs them: added through the form with
 * a bank account, found with the list's search field, edited, chosen as the working context; and
 * the mistakes the form refuses.
 */
class KontekstJobTest {

    /**
     * KONTEKST is the context the program starts in and NOWY is the second one the tests add; both
     * identifiers are passed to licencja at start-up.
     */
    private static final String KONTEKST = ProgramDb.NIP;
    private static final String NOWY = "5261040828";

    @TempDir
    static Path home;

    private static ProgramWindow program;
    private static EwkaDesktopApplication app;
    private static KontekstService konteksty;

    /**
     * Starts the program once for the whole class. infoCentrum and choosing the context come
     * first, then the service is fetched and licencja is called, and both tests rely on that
     * shared state.
     */
    @BeforeAll
    static void start() throws Exception {
        program = new ProgramWindow(home);
        app = program.app();
        program.infoCentrum();
        program.wybierz(program.kontekst());
        konteksty = program.get(KontekstService.class);
        program.licencja(KONTEKST, NOWY);
    }

    /**
     * Closes the program only if start got far enough to create it, so a failing start doesn't add
     * a NullPointerException on top.
     */
    @AfterAll
    static void stop() {
        if (program != null) {
            program.close();
        }
    }

    private static KontaBankowe konto(String alias, String numer) {
        KontaBankowe konto = new KontaBankowe();
        konto.setAlias(alias);
        konto.setNumerKonta(numer);
        return konto;
    }

    @Test
    void contextIsAddedWithAnAccountFoundEditedAndChosen() throws Exception {
        onFx(() -> {
            ViewHelper vh = app.loadStage("fxml/kontekst/kontekst-form.fxml");
            KontekstFormController c = assertInstanceOf(KontekstFormController.class, vh.getController());
            Kontekst nowy = c.getFormBuilder().getModel();
            // The NIP is typed with dashes, while the lookups below use the bare digits in NOWY,
            // so the saved value is expected without the dashes.
            nowy.setNip("526-104-08-28");
            nowy.setNazwa("Druga Firma sp. z o.o.");
            nowy.getKontaBankowe().add(konto("Główne", "PL61109010140000071219812874"));
            // save is given null for its event. The test doesn't assume the record exists when
            // save returns, so the next line polls for it.
            c.save(null);
            return null;
        });
        waitFor(() -> konteksty.findByNip(NOWY) != null, "the new context saved");
        Kontekst zapisany = konteksty.findByNip(NOWY);
        assertEquals("Druga Firma sp. z o.o.", zapisany.getNazwa());
        assertEquals(List.of("PL61109010140000071219812874"),
                zapisany.getKontaBankowe().stream().map(KontaBankowe::getNumerKonta).toList());
        // The model above never sets a scheme, so a non-null id shows that the form filled one in.
        assertTrue(zapisany.getIdSchematNumeracji() != null, "numbering scheme chosen by the form");

        KontekstListController lista = onFx(() -> assertInstanceOf(KontekstListController.class,
                app.loadStage("fxml/kontekst/kontekst-lista.fxml").getController()));
        // Two rows are expected: the context the program started with and the one just saved.
        waitFor(() -> onFx(() -> lista.tableView.getItems().size()) == 2, "both contexts listed");
        Kontekst znaleziony = onFx(() -> {
            // Lower-case "druga" is expected to match "Druga Firma", so the filter ignores case.
            // It applies within the same FX task, so the size can be read at once.
            lista.searchField.setText("druga");
            assertEquals(1, lista.tableView.getItems().size());
            return lista.tableView.getItems().getFirst();
        });

        onFx(() -> {
            ViewHelper vh = app.loadStage("fxml/kontekst/kontekst-form.fxml");
            // configureFormController hands the found row to the fresh form, so the save below
            // edits that context instead of adding one. Two accounts afterwards shows the first
            // account was kept.
            lista.configureFormController(vh.getController(), znaleziony);
            KontekstFormController c = (KontekstFormController) vh.getController();
            c.getFormBuilder().getModel().getKontaBankowe().add(konto("Walutowe", "PL27114020040000300201355387"));
            c.save(null);
            return null;
        });
        waitFor(() -> konteksty.findByNip(NOWY).getKontaBankowe().size() == 2, "the second account saved");

        onFx(() -> {
            // "5261" matches the new context by NIP only, which leaves it as the first row to
            // select.
            lista.searchField.setText("5261");
            lista.tableView.getSelectionModel().selectFirst();
            lista.selectKontekst(null);
            return null;
        });
        assertEquals(NOWY, app.getKontekst().getNip());
        assertEquals(NOWY, app.getContext().getInstance(UstawieniaService.class).getKontekstNip().orElseThrow());
        // Switches back to the starting context so the shared program is left in its original
        // working context for the other test.
        onFx(() -> {
            app.setKontekst(konteksty.findByNip(KONTEKST));
            return null;
        });
    }

    @Test
    void mistakesAreRefused() throws Exception {
        onFx(() -> {
            ViewHelper vh = app.loadStage("fxml/kontekst/kontekst-form.fxml");
            KontekstFormBuilder builder = ((KontekstFormController) vh.getController()).getFormBuilder();
            Kontekst k = builder.getModel();
            k.setNazwa("Trzecia Firma");
            // Each check calls the validator directly and nothing is saved, as the null findByNip
            // at the end confirms.
            assertFalse(builder.getValidator().validate(), "empty NIP");
            k.setNip("7740001454");
            assertTrue(builder.getValidator().validate());
            // An account with an empty number fails. So does one with a number but an alias of a
            // single space, which means a blank alias counts as missing.
            KontaBankowe bezNumeru = konto("Główne", "");
            k.getKontaBankowe().add(bezNumeru);
            assertFalse(builder.getValidator().validate(), "bank account without a number");
            bezNumeru.setNumerKonta("PL61109010140000071219812874");
            bezNumeru.setAlias(" ");
            assertFalse(builder.getValidator().validate(), "bank account without an alias");
            return null;
        });
        assertNull(konteksty.findByNip("7740001454"));
    }
}
