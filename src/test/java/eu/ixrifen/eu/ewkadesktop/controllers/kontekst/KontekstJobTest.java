package eu.ixrifen.eu.ewkadesktop.controllers.kontekst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.EwkaDesktopApplication;
import eu.ixrifen.eu.ewkadesktop.helpers.ViewHelper;
import eu.ixrifen.eu.ewkadesktop.modules.SqliteDataSourceProvider;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFileDto;
import eu.ixrifen.eu.ewkadesktop.persistance.model.KontaBankowe;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.MigrationService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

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

    private static final String KONTEKST = "5260250274";
    private static final String NOWY = "5261040828";

    @TempDir
    static Path home;

    private static String oldHome;
    private static EwkaDesktopApplication app;
    private static KontekstService konteksty;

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
        konteksty = app.getContext().getInstance(KontekstService.class);
        LicenseFileDto licencja = new LicenseFileDto();
        licencja.setType("UNLIMITED");
        licencja.setContexts(new String[] {KONTEKST, NOWY});
        licencja.setIssuedAt(Instant.now().getEpochSecond());
        licencja.setExpiresAt(Instant.now().plus(30, ChronoUnit.DAYS).getEpochSecond());
        app.setLicenseFileDto(licencja);
    }

    @AfterAll
    static void stop() {
        if (app != null) {
            app.getContext().getInstance(SqliteDataSourceProvider.class).close();
        }
        System.setProperty("user.home", oldHome);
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
            nowy.setNip("526-104-08-28");
            nowy.setNazwa("Druga Firma sp. z o.o.");
            nowy.getKontaBankowe().add(konto("Główne", "PL61109010140000071219812874"));
            c.save(null);
            return null;
        });
        waitFor(() -> konteksty.findByNip(NOWY) != null);
        Kontekst zapisany = konteksty.findByNip(NOWY);
        assertEquals("Druga Firma sp. z o.o.", zapisany.getNazwa());
        assertEquals(List.of("PL61109010140000071219812874"),
                zapisany.getKontaBankowe().stream().map(KontaBankowe::getNumerKonta).toList());
        assertTrue(zapisany.getIdSchematNumeracji() != null, "numbering scheme chosen by the form");

        KontekstListController lista = onFx(() -> assertInstanceOf(KontekstListController.class,
                app.loadStage("fxml/kontekst/kontekst-lista.fxml").getController()));
        waitFor(() -> onFx(() -> lista.tableView.getItems().size()) == 2);
        Kontekst znaleziony = onFx(() -> {
            lista.searchField.setText("druga");
            assertEquals(1, lista.tableView.getItems().size());
            return lista.tableView.getItems().getFirst();
        });

        onFx(() -> {
            ViewHelper vh = app.loadStage("fxml/kontekst/kontekst-form.fxml");
            lista.configureFormController(vh.getController(), znaleziony);
            KontekstFormController c = (KontekstFormController) vh.getController();
            c.getFormBuilder().getModel().getKontaBankowe().add(konto("Walutowe", "PL27114020040000300201355387"));
            c.save(null);
            return null;
        });
        waitFor(() -> konteksty.findByNip(NOWY).getKontaBankowe().size() == 2);

        onFx(() -> {
            lista.searchField.setText("5261");
            lista.tableView.getSelectionModel().selectFirst();
            lista.selectKontekst(null);
            return null;
        });
        assertEquals(NOWY, app.getKontekst().getNip());
        assertEquals(NOWY, app.getContext().getInstance(UstawieniaService.class).getKontekstNip().orElseThrow());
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
            assertFalse(builder.getValidator().validate(), "empty NIP");
            k.setNip("7740001454");
            assertTrue(builder.getValidator().validate());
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
