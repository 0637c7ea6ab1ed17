package eu.ixrifen.eu.ewkadesktop.controllers.podmiot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.EwkaDesktopApplication;
import eu.ixrifen.eu.ewkadesktop.helpers.ViewHelper;
import eu.ixrifen.eu.ewkadesktop.modules.SqliteDataSourceProvider;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.MigrationService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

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

    private static final String KONTEKST = "5260250274";

    @TempDir
    static Path home;

    private static String oldHome;
    private static EwkaDesktopApplication app;
    private static PodmiotService podmioty;

    @BeforeAll
    static void start() throws Exception {
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        Platform.setImplicitExit(false);
        app = new EwkaDesktopApplication();
        app.getContext().init();
        app.getContext().getInstance(MigrationService.class).migrate();
        app.setResourceBundle(ResourceBundle.getBundle("eu.ixrifen.eu.ewkadesktop.i18n.messages",
                Locale.forLanguageTag("pl")));
        Kontekst kontekst = new Kontekst();
        kontekst.setNip(KONTEKST);
        kontekst.setNazwa("Firma Testowa sp. z o.o.");
        app.getContext().getInstance(KontekstService.class).create(kontekst);
        onFx(() -> {
            app.setCurrentTheme(EwkaDesktopApplication.Theme.LIGHT);
            // notifications go to the info centre, which the main window normally sets up
            var infoCenter = EwkaDesktopApplication.class.getDeclaredMethod("setupInfoCenter");
            infoCenter.setAccessible(true);
            infoCenter.invoke(app);
            app.setKontekst(kontekst);
            return null;
        });
        podmioty = app.getContext().getInstance(PodmiotService.class);
    }

    @AfterAll
    static void stop() {
        if (app != null) {
            app.getContext().getInstance(SqliteDataSourceProvider.class).close();
        }
        System.setProperty("user.home", oldHome);
    }

    @Test
    void counterpartyIsAddedFoundChangedAndRemoved() throws Exception {
        PodmiotFormController form = onFx(() -> {
            ViewHelper vh = app.loadStage("fxml/podmiot/podmiot-form.fxml");
            PodmiotFormController c = assertInstanceOf(PodmiotFormController.class, vh.getController());
            Podmiot nowy = c.getFormBuilder().getModel();
            nowy.setNip("774-000-14-54");
            nowy.setNazwa("Nabywca SA");
            nowy.setEmail("biuro@nabywca.pl");
            c.save(null);
            return c;
        });
        waitFor(() -> podmioty.getAllPodmioty(KONTEKST).size() == 1);
        Podmiot zapisany = podmioty.getAllPodmioty(KONTEKST).getFirst();
        assertEquals("7740001454", zapisany.getNip());
        assertEquals(KONTEKST, zapisany.getKontekst());

        PodmiotListController lista = onFx(() -> assertInstanceOf(PodmiotListController.class,
                app.loadStage("fxml/podmiot/podmiot-lista.fxml").getController()));
        waitFor(() -> onFx(() -> lista.tableView.getItems().size()) == 1);
        assertEquals(0, (int) onFx(() -> {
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
            lista.configureFormController(vh.getController(), znaleziony);
            PodmiotFormController c = (PodmiotFormController) vh.getController();
            c.getFormBuilder().getModel().setNazwa("Nabywca Polska SA");
            c.save(null);
            return null;
        });
        waitFor(() -> podmioty.getAllPodmioty(KONTEKST).getFirst().getNazwa().equals("Nabywca Polska SA"));
        assertEquals(1, podmioty.getAllPodmioty(KONTEKST).size());

        onFx(() -> {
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
            assertFalse(builder.getValidator().validate(), "no identifier");
            p.setNip("1234567890");
            assertFalse(builder.getValidator().validate(), "NIP with a wrong checksum");
            p.setNip("7740001454");
            p.setPrefiksUE("DE");
            assertFalse(builder.getValidator().validate(), "NIP and a half VAT UE pair");
            p.setPrefiksUE("");
            assertTrue(builder.getValidator().validate());
            p.setNazwa(" ");
            assertFalse(builder.getValidator().validate(), "blank name");
            return null;
        });
        Podmiot zlyNip = new Podmiot();
        zlyNip.setKontekst(KONTEKST);
        zlyNip.setNazwa("Kontrahent");
        zlyNip.setNip("123-456-78-90");
        assertThrows(IllegalArgumentException.class, () -> podmioty.create(zlyNip));
        assertEquals(List.of(), podmioty.getAllPodmioty(KONTEKST));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
        onFx(() -> null);
    }

    private static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }
}
