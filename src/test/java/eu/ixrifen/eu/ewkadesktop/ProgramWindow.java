package eu.ixrifen.eu.ewkadesktop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFileDto;
import eu.ixrifen.eu.ewkadesktop.modules.SqliteDataSourceProvider;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.MigrationService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * Test support: the program as EwkaDesktopApplication runs it (its own Guice context, Polish
 * messages) on a new SQLite database in a temporary home, with the JavaFX toolkit started, and the
 * company context {@link ProgramDb#NIP} saved.
 */
public final class ProgramWindow implements AutoCloseable {

    private final String oldHome;
    private final EwkaDesktopApplication app;
    private final Kontekst kontekst;

    public ProgramWindow(Path home) throws Exception {
        this(home, EwkaDesktopApplication::new);
    }

    /** @param program the application (created once user.home points at the temporary home) */
    public ProgramWindow(Path home, Supplier<? extends EwkaDesktopApplication> program) throws Exception {
        // The home is switched before program.get(), so the application is built against the
        // temporary home.
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // The toolkit is started before the application is created.
        startFx();
        app = program.get();
        // The context is initialised before the migration service is taken from it.
        app.getContext().init();
        app.getContext().getInstance(MigrationService.class).migrate();
        app.setResourceBundle(ResourceBundle.getBundle("eu.ixrifen.eu.ewkadesktop.i18n.messages",
                Locale.forLanguageTag("pl")));
        Kontekst k = new Kontekst();
        k.setNip(ProgramDb.NIP);
        k.setNazwa("Firma Testowa sp. z o.o.");
        k.setAdresKodKraju("PL");
        k.setAdresL1("ul. Prosta 1, 00-001 Warszawa");
        get(KontekstService.class).create(k);
        // Read back so that kontekst() returns the stored object.
        kontekst = get(KontekstService.class).findByNip(ProgramDb.NIP);
    }

    public EwkaDesktopApplication app() {
        return app;
    }

    public <T> T get(Class<T> type) {
        return app.getContext().getInstance(type);
    }

    /** The company context as stored. */
    public Kontekst kontekst() {
        return kontekst;
    }

    /** Makes the context the working one, as choosing it in the program does. */
    public void wybierz(Kontekst k) throws Exception {
        // Runs on the FX thread; this call waits for it to finish or fail.
        onFx(() -> {
            app.setKontekst(k);
            return null;
        });
    }

    /** The light theme and the notification centre the main window sets up (notifications go there). */
    public void infoCentrum() throws Exception {
        onFx(() -> {
            app.setCurrentTheme(EwkaDesktopApplication.Theme.LIGHT);
            app.setupInfoCenter();
            return null;
        });
    }

    /** The licence object the program keeps after a successful check, for the given contexts. */
    public void licencja(String... konteksty) {
        LicenseFileDto licencja = new LicenseFileDto();
        licencja.setType("UNLIMITED");
        licencja.setContexts(konteksty);
        // Issued now and expiring 30 days later, both in epoch seconds.
        licencja.setIssuedAt(Instant.now().getEpochSecond());
        licencja.setExpiresAt(Instant.now().plus(30, ChronoUnit.DAYS).getEpochSecond());
        app.setLicenseFileDto(licencja);
    }

    @Override
    public void close() {
        get(SqliteDataSourceProvider.class).close();
        System.setProperty("user.home", oldHome);
    }

    /** Starts the JavaFX toolkit once for all tests; closing the last window does not end it. */
    public static void startFx() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running;
            // that is swallowed so every test can call this.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        // Without this, closing the last window would stop the toolkit for later tests.
        Platform.setImplicitExit(false);
    }

    /** Runs the action on the JavaFX thread and gives its result or its failure. */
    public static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Throwables, Errors included, complete the future exceptionally. get then throws
        // ExecutionException.
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Throws TimeoutException if the FX thread does not finish within 60 seconds.
        return result.get(60, TimeUnit.SECONDS);
    }

    /** Waits until the condition holds (it may be checked on any thread), then for the JavaFX thread's pending work. */
    public static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        // Deadline of 20 seconds, polling every 100 ms. The assertion fails once the deadline has
        // passed.
        long end = System.currentTimeMillis() + 20_000;
        while (!Boolean.TRUE.equals(condition.call())) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(100);
        }
        // runLater runs in posting order, so this returns after the FX work queued earlier has
        // run.
        onFx(() -> null);
    }
}
