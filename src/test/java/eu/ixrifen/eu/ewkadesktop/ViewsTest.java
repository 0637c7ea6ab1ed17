/*
 * Starts JavaFX and the program once for the class, then, in one test, builds the main window the
 * way the application does and opens and closes each view in VIEWS. State is static and shared:
 * startProgramContext fills program and app and installs a handler on the FX thread that puts
 * every uncaught exception into fxErrors, and the test asserts at the end that the list is still
 * empty. All JavaFX work goes through onFx, which runs the block on the FX thread and hands its
 * value back to the test thread.
 */
package eu.ixrifen.eu.ewkadesktop;

import static eu.ixrifen.eu.ewkadesktop.ProgramWindow.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import eu.ixrifen.eu.ewkadesktop.controllers.MainWindowController;
import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.helpers.ViewHelper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Behind the licence: the program's own Guice context on a new database, the main window with a
 * context and a licence made here, then every view the program loads, each opened and closed.
 */
class ViewsTest {

    /**
     * Resource paths passed one by one to app.loadStage; a view added here is opened by the test
     * with no other change.
     */
    private static final List<String> VIEWS = List.of(
            "fxml/validation-results.fxml",
            "fxml/cashflow/cashflow-lists.fxml",
            "fxml/diagnostyka/diagnostyka-faktury-duplikaty.fxml",
            "fxml/diagnostyka/diagnostyka-jpk-okresy.fxml",
            "fxml/diagnostyka/diagnostyka-kontekst-naprawa.fxml",
            "fxml/diagnostyka/diagnostyka-kontekst-wyklucz.fxml",
            "fxml/diagnostyka/diagnostyka-konteksty.fxml",
            "fxml/export/invoice-export.fxml",
            "fxml/faktura/correction-faktura-form.fxml",
            "fxml/faktura/faktura-form.fxml",
            "fxml/faktura/invoice-numbering-dialog.fxml",
            "fxml/faktura/invoice-preview.fxml",
            "fxml/faktura/qr-code-dialog.fxml",
            "fxml/faktura/roz-faktura-form.fxml",
            "fxml/faktura/upo-preview.fxml",
            "fxml/faktura/zal-faktura-form.fxml",
            "fxml/import/exchange-rate-report-dialog.fxml",
            "fxml/import/import-summary-dialog.fxml",
            "fxml/import/upo-import-summary-dialog.fxml",
            "fxml/kontekst/kontekst-form.fxml",
            "fxml/kontekst/kontekst-lista.fxml",
            "fxml/ksef/ksef-batch-send-dialog.fxml",
            "fxml/ksef/ksef-batch-send-summary.fxml",
            "fxml/ksef/ksef-certificates.fxml",
            "fxml/ksef/ksef-import-dialog.fxml",
            "fxml/ksef/ksef-sessions-list.fxml",
            "fxml/podmiot/podmiot-form.fxml",
            "fxml/podmiot/podmiot-lista.fxml",
            "fxml/produkt/produkt-form.fxml",
            "fxml/produkt/produkt-lista.fxml",
            "fxml/util/backup-settings.fxml",
            "fxml/util/mcp-settings.fxml");

    /**
     * Static, so JUnit creates the directory once before startProgramContext runs, and the program
     * keeps one home for the whole class.
     */
    @TempDir
    static Path home;

    private static ProgramWindow program;
    private static EwkaDesktopApplication app;
    /**
     * The handler writes to this list on the FX thread and the test reads it on its own thread,
     * hence the synchronized list.
     */
    private static final List<Throwable> fxErrors = Collections.synchronizedList(new ArrayList<>());

    @BeforeAll
    static void startProgramContext() throws Exception {
        ProgramWindow.startFx();
        onFx(() -> {
            // Runs on the FX thread because a thread's own handler catches only that thread's
            // exceptions; whatever reaches it ends up in fxErrors.
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> fxErrors.add(e));
            return null;
        });
        program = new ProgramWindow(home);
        app = program.app();
        // Grants the licence for the same NIP that the test later expects as the context's.
        program.licencja(ProgramDb.NIP);
    }

    @AfterAll
    static void stopProgramContext() throws Exception {
        // Stays null when startup failed before the window was made, and closing is then skipped.
        if (program != null) {
            program.close();
        }
    }

    @Test
    void mainWindowAndEveryViewOpen() throws Exception {
        Stage mainStage = onFx(() -> {
            Stage stage = new Stage();
            app.setCurrentTheme(EwkaDesktopApplication.Theme.LIGHT);
            app.setupInfoCenter();
            FXMLLoader loader = app.getFxmlLoader();
            // Controllers are built by the program's Guice context instead of FXMLLoader's default
            // construction, so they get their injected services.
            loader.setControllerFactory(type -> app.getContext().getInstance(type));
            loader.setLocation(EwkaDesktopApplication.class.getResource("fxml/main-window.fxml"));
            loader.setResources(app.getResourceBundle());
            Parent root = loader.load();
            MainWindowController controller = assertInstanceOf(MainWindowController.class, loader.getController());
            controller.setApplication(app);
            controller.setRootStage(stage);
            controller.setCurrentStage(stage);
            // Bound before setKontekst below, so the controller sees that change through the
            // binding.
            controller.getKontekst().bind(app.kontekstProperty());
            app.getInfoCenterPane().setContent(root);
            stage.setScene(new Scene(app.getInfoCenterPane(), 1280, 800));
            stage.show();
            // Set only after the stage is shown; the assertion after this block reads it back and
            // expects the licence's NIP.
            app.setKontekst(program.kontekst());
            return stage;
        });
        assertEquals(ProgramDb.NIP, app.getKontekst().getNip());
        // Fixed pause on the test thread while the FX thread keeps running, giving work started by
        // showing the window and by the context change time to run before any view loads.
        Thread.sleep(1500);

        for (String view : VIEWS) {
            onFx(() -> {
                // loadStage returns the stage and its controller together; a null controller fails
                // the test with the view's path as the message.
                ViewHelper vh = app.loadStage(view);
                AbstractController controller = vh.getController();
                assertNotNull(controller, view);
                // The stage is shown so the view is really displayed, then closed at once, so only
                // one view stage is open at a time.
                vh.getStage().show();
                vh.getStage().close();
                return null;
            });
        }
        onFx(() -> {
            mainStage.close();
            return null;
        });
        // Compared with an empty list so a failure prints every collected exception; List equality
        // goes by elements, so the synchronized wrapper equals it when empty.
        assertEquals(List.of(), fxErrors);
    }
}
