package eu.ixrifen.eu.ewkadesktop;

import com.dlsc.gemsfx.infocenter.InfoCenterPane;
import com.dlsc.gemsfx.infocenter.Notification;
import com.dlsc.gemsfx.infocenter.NotificationGroup;
import com.gluonhq.ignite.guice.GuiceContext;
import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.LicenseDialogController;
import eu.ixrifen.eu.ewkadesktop.controllers.MainWindowController;
import eu.ixrifen.eu.ewkadesktop.controllers.SplashController;
import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.controls.IkonyOkna;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.helpers.ViewHelper;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFileDto;
import eu.ixrifen.eu.ewkadesktop.modules.EwkaDesktopModule;
import eu.ixrifen.eu.ewkadesktop.modules.KsefIntegrationModule;
import eu.ixrifen.eu.ewkadesktop.modules.PersistenceModule;
import eu.ixrifen.eu.ewkadesktop.modules.SqliteDataSourceProvider;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefImporter;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.MigrationService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefAuthService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefRetrieveInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSendInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSessionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.mcp.McpServerService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.FileRevealService;
import eu.ixrifen.eu.ewkadesktop.tasks.InitializationTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EwkaDesktopApplication extends Application {

    private static final Logger log = LoggerFactory.getLogger(EwkaDesktopApplication.class);

    @Getter
    private InfoCenterPane infoCenterPane;
    private NotificationGroup<Object, Notification<Object>> infoGroup;
    private NotificationGroup<Object, Notification<Object>> warningGroup;
    private NotificationGroup<Object, Notification<Object>> errorGroup;
    private static final int MAX_NOTIFICATIONS_PER_GROUP = 100;

    // Callback do nawigacji do faktury z powiadomienia
    @Setter
    private Consumer<FakturaDb> invoiceNavigator;

    @Inject
    private FileRevealService fileRevealService;

    @Getter
    @Setter
    private LicenseFileDto licenseFileDto;

    private Stage rootStage;
    private Stage splashStage;

    @Getter
    private Theme currentTheme = Theme.LIGHT;

    @Getter
    private final GuiceContext context = new GuiceContext(this, () -> Arrays.asList(
            new EwkaDesktopModule(),
            new PersistenceModule(),
            new KsefIntegrationModule()
    ));

    @Getter
    @Inject
    private FXMLLoader fxmlLoader;

    @Inject
    private MigrationService migrationService;

    private final ObjectProperty<Kontekst> kontekst = new SimpleObjectProperty<>();

    @Getter
    @Setter
    private ResourceBundle resourceBundle;

    @Override
    public void start(Stage stage) throws IOException {
        rootStage = stage;

        // Show splash screen first
        showSplashScreen(stage);
    }

    @Override
    public void stop() throws Exception {
        // Zatrzymaj serwer MCP
        try {
            McpServerService mcpService = context.getInstance(McpServerService.class);
            mcpService.stop();
        } catch (Exception e) {
            log.warn("Nie udało się zatrzymać serwera MCP przy stop()", e);
        }
        // Zamknij pool SQLite
        try {
            SqliteDataSourceProvider dsProvider = context.getInstance(SqliteDataSourceProvider.class);
            dsProvider.close();
        } catch (Exception e) {
            log.warn("Nie udało się zamknąć pool DB przy stop()", e);
        }
        super.stop();
    }

    private void showSplashScreen(Stage primaryStage) throws IOException {
        FXMLLoader splashLoader = new FXMLLoader(EwkaDesktopApplication.class.getResource("fxml/splash.fxml"));
        javafx.scene.Parent splashRoot = splashLoader.load();
        SplashController splashController = splashLoader.getController();

        splashStage = new Stage(StageStyle.UNDECORATED);
        splashStage.setScene(new javafx.scene.Scene(splashRoot));
        splashStage.setTitle("ELFIK - Uruchamianie");
        splashStage.setAlwaysOnTop(true);
        IkonyOkna.ustaw(splashStage);
        splashStage.show();

        // Create initialization task
        Task<Void> initTask = new InitializationTask(this);

        // Bind progress
        if (splashController != null) {
            splashController.bindProgress(initTask.progressProperty(), initTask.messageProperty());
        }

        // Handle success
        initTask.setOnSucceeded(e -> {
            try {
                // Show main application
                showMainApplication(primaryStage);
                splashStage.close();
            } catch (Exception ex) {
                log.error("Error while showing main application", ex);
                splashStage.close();
            }
        });

        // Handle failure
        initTask.setOnFailed(e -> {
            Throwable ex = initTask.getException();
            log.error("Initialization failed", ex);
            splashStage.close();
        });

        // Run task
        new Thread(initTask).start();
    }

    public void setCurrentThemeVarOnly(Theme theme) {
        this.currentTheme = theme;
    }

    private void showMainApplication(Stage stage) throws IOException {
        // Apply current theme before creating scene
        applyCurrentTheme();

        // 1) Inicjalizacja InfoCenter
        setupInfoCenter();

        // 2) Load main window
        fxmlLoader.setControllerFactory(aClass -> context.getInstance(aClass));
        fxmlLoader.setLocation(EwkaDesktopApplication.class.getResource("fxml/main-window.fxml"));
        fxmlLoader.setResources(resourceBundle);
        Parent mainRoot = fxmlLoader.load();

        if (fxmlLoader.getController() instanceof MainWindowController controller) {
            controller.setApplication(this);
            controller.setRootStage(rootStage);
            controller.setCurrentStage(stage);
            // Powiąż binding kontekstu z kontrolerem głównego okna
            controller.getKontekst().bind(this.kontekst);
        }

        // 3) Dodanie mainRoot do infoCenterPane.content
        infoCenterPane.setContent(mainRoot);

        // 4) Tworzymy Scene przekazując jako root już infoCenterPane!
        Scene scene = new Scene(infoCenterPane, 1280, 800);

        // 5) Konfiguracja Stage i jego wywołanie
        stage.setTitle("ELFIK");
        stage.setScene(scene);

        setupWindowSize();

        // Brief always-on-top trick to bring the window to the front
        stage.setAlwaysOnTop(true);
        stage.setAlwaysOnTop(false);
        stage.toFront();

        IkonyOkna.ustaw(stage);
        stage.show();

        // Uruchom serwer MCP w tle
        startMcpServer();
    }

    /**
     * Uruchamia serwer MCP w tle po pokazaniu głównego okna (nie blokuje JavaFX thread).
     */
    private void startMcpServer() {
        Thread mcpStarter = new Thread(() -> {
            try {
                McpServerService mcpService = context.getInstance(McpServerService.class);
                mcpService.refresh();
            } catch (RuntimeException e) {
                log.warn("MCP: nie udało się uruchomić serwera przy starcie", e);
            }
        }, "mcp-start");
        // Daemon thread, so a slow or hanging MCP start never keeps the JVM alive after the window
        // closes.
        mcpStarter.setDaemon(true);
        mcpStarter.start();
    }

    void setupInfoCenter() {
        infoCenterPane = new InfoCenterPane();
        infoGroup = new NotificationGroup<>("Informacje");
        warningGroup = new NotificationGroup<>("Ostrzeżenia");
        errorGroup = new NotificationGroup<>("Błędy");

        infoCenterPane.getInfoCenterView().getGroups().addAll(infoGroup, warningGroup, errorGroup);

        // Prevent auto-collapse of notifications so multiple unique entries remain visible
        for (NotificationGroup<Object, Notification<Object>> group : Arrays.asList(infoGroup, warningGroup, errorGroup)) {
            group.setAutoCollapse(false);
            // Ensure the group content is shown (so each notification remains visible)
            group.setExpanded(true);
            // Limit how many individual notifications are kept per group
            group.setMaximumNumberOfNotifications(MAX_NOTIFICATIONS_PER_GROUP);
        }

        // Auto-open each group when a new notification is added to it so the user can see new entries
        infoCenterPane.getInfoCenterView().setAutoOpenGroup(true);

        // Dodatkowe style powiadomień, jeśli plik istnieje
        java.net.URL overridesUrl = EwkaDesktopApplication.class.getResource("css/notification-overrides.css");
        // The overrides stylesheet is optional; a missing resource is skipped rather than failing
        // startup.
        if (overridesUrl != null) {
            infoCenterPane.getStylesheets().add(overridesUrl.toExternalForm());
        }
    }

    /**
     * Must be called after setupInfoCenter, since the groups are null until then. The binding is
     * recomputed whenever any group list changes.
     */
    public BooleanBinding hasNotificationsBinding() {
        return Bindings.createBooleanBinding(
                () -> !infoGroup.getNotifications().isEmpty()
                        || !warningGroup.getNotifications().isEmpty()
                        || !errorGroup.getNotifications().isEmpty(),
                infoGroup.getNotifications(),
                warningGroup.getNotifications(),
                errorGroup.getNotifications()
        );
    }

    public void toggleInfoCenter() {
        infoCenterPane.setShowInfoCenter(!infoCenterPane.isShowInfoCenter());
    }

    /**
     * Wyświetla powiadomienie w InfoCenter
     * @param message Treść powiadomienia
     * @param title Tytuł powiadomienia
     * @param type Typ powiadomienia (info, warning, error)
     */
    public void showNotification(String message, String title, String type) {
        Notification<Object> n = new Notification<>(title, message);
        n.setDateTime(java.time.ZonedDateTime.now());

        routeToGroup(n, type);
    }

    /**
     * Wyświetla powiadomienie powiązane z fakturą.
     * @param message Treść powiadomienia
     * @param title Tytuł powiadomienia
     * @param type Typ powiadomienia (info, warning, error)
     * @param invoice Faktura powiązana z powiadomieniem
     */
    public void showInvoiceNotification(String message, String title, String type, FakturaDb invoice) {
        Notification<Object> n = new Notification<>(title, message);
        n.setDateTime(java.time.ZonedDateTime.now());
        n.setUserObject(invoice);
        n.setOnClick(notif -> {
            Object userObj = notif.getUserObject();
            if (userObj instanceof FakturaDb faktura && invoiceNavigator != null) {
                invoiceNavigator.accept(faktura);
            }
            // Clicking removes the notification even when no navigator is set, so the click is
            // used up either way.
            return Notification.OnClickBehaviour.HIDE_AND_REMOVE;
        });

        routeToGroup(n, type);
    }

    /**
     * Wyświetla powiadomienie powiązane z plikiem - kliknięcie pokazuje plik w menedżerze plików systemu.
     */
    public void showFileNotification(String message, String title, String type, java.io.File file) {
        Notification<Object> n = new Notification<>(title, message);
        n.setDateTime(java.time.ZonedDateTime.now());
        n.setUserObject(file);
        n.setOnClick(notif -> {
            Object userObj = notif.getUserObject();
            if (userObj instanceof java.io.File f && fileRevealService != null) {
                fileRevealService.revealInOsFileManager(f);
            }
            return Notification.OnClickBehaviour.HIDE_AND_REMOVE;
        });

        routeToGroup(n, type);
    }

    /**
     * Routuje powiadomienie do odpowiedniej grupy na podstawie typu.
     */
    private void routeToGroup(Notification<Object> notification, String type) {
        NotificationGroup<Object, Notification<Object>> targetGroup;
        // A null type routes to the info group; matching is case-insensitive, and any unknown
        // value such as "warn" also falls through to info.
        switch (type != null ? type.toLowerCase() : "info") {
            case "error" -> targetGroup = errorGroup;
            case "warning" -> targetGroup = warningGroup;
            default -> targetGroup = infoGroup;
        }

        // Notifications may come from background tasks, so the list change is posted to the JavaFX
        // thread; the group is chosen before posting, so the lambda captures a fixed target.
        Platform.runLater(() -> {
            targetGroup.getNotifications().add(notification);
            // Auto-open InfoCenter for errors so they don't get missed
            if ("error".equalsIgnoreCase(type)) {
                infoCenterPane.setShowInfoCenter(true);
            }
        });
    }

    public void setCurrentTheme(Theme theme) {
        this.currentTheme = theme;
        applyCurrentTheme();
    }

    private void applyCurrentTheme() {
        String themeFile = switch (currentTheme) {
            case LIGHT -> "css/atlanta-light.css";
            case DARK -> "css/atlanta-dark.css";
            case HC -> "css/atlanta-hc.css";
        };

        String stylesheet = EwkaDesktopApplication.class.getResource(themeFile).toExternalForm();
        Application.setUserAgentStylesheet(stylesheet);
    }

    public ViewHelper loadStage(String fxml) {
        return loadStage(fxml, null);
    }

    public ViewHelper loadStage(String fxml, String stageTitle) {
        FXMLLoader localFxmlLoader = new FXMLLoader();
        // Every controller created for this view, including nested FXML controllers, gets the
        // application and root stage before the FXML is loaded.
        localFxmlLoader.setControllerFactory(aClass -> {
            var controller = context.getInstance(aClass);
            if (controller instanceof AbstractController cnt) {
                cnt.setApplication(this);
                cnt.setRootStage(rootStage);
            }
            return controller;
        });

        localFxmlLoader.setLocation(EwkaDesktopApplication.class.getResource(fxml));
        localFxmlLoader.setResources(resourceBundle);
        var stage = new Stage();
        IkonyOkna.ustaw(stage);

        try {
            var parent = (Parent) localFxmlLoader.load();

            if (localFxmlLoader.getController() instanceof AbstractController controller) {
                controller.setCurrentStage(stage);
                controller.setContainerRoot(parent);
            }

            var scene = new Scene(parent);
            stage.setScene(scene);
            var screen = Screen.getPrimary();
            var bounds = screen.getVisualBounds();

            // The stage is capped at 80% of the primary screen's visible area, so a 1920x1040 area
            // allows at most 1536x832.
            stage.setMaxWidth(bounds.getWidth() * 0.80);
            stage.setMaxHeight(bounds.getHeight() * 0.80);
            stage.setTitle(Objects
                    .requireNonNullElse(stageTitle, "ELFIK"));
        } catch (IOException e) {
            // IO failures are rethrown unchecked, so callers need no checked exception handling.
            throw new RuntimeException(e);
        }

        // The cast fails with ClassCastException when the FXML controller does not extend
        // AbstractController, and yields null when there is no controller at all.
        return new ViewHelper(stage, (AbstractController) localFxmlLoader.getController());
    }

    /**
     * Hide splash screen
     */
    public void hideSplashScreen() {
        Platform.runLater(() -> {
            if (splashStage != null) {
                splashStage.hide();
            }
        });
    }

    /**
     * Show splash screen again
     */
    public void showSplashScreen() {
        Platform.runLater(() -> {
            if (splashStage != null) {
                splashStage.show();
            }
        });
    }

    /**
     * Shows the license dialog on the JavaFX thread and waits for user interaction.
     * This method queues the dialog to be shown on the JavaFX thread and returns
     * a CompletableFuture that is handed to the dialog controller; it is completed
     * exceptionally if the dialog cannot be shown.
     *
     * @return CompletableFuture<Boolean> with the result of the license dialog
     */
    public CompletableFuture<Boolean> showLicenseDialogAndWait() {
        CompletableFuture<Boolean> licenseResultFuture = new CompletableFuture<>();

        Platform.runLater(() -> {
            // Move splash behind so the license dialog is visible
            if (splashStage != null) {
                splashStage.setAlwaysOnTop(false);
                splashStage.toBack();
            }
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("fxml/license-dialog.fxml"));
                loader.setControllerFactory(aClass -> context.getInstance(aClass));
                Parent root = loader.load();
                LicenseDialogController controller = loader.getController();

                Stage dialogStage = new Stage();
                IkonyOkna.ustaw(dialogStage);
                dialogStage.setTitle("Dodaj token licencyjny");
                dialogStage.initModality(Modality.APPLICATION_MODAL);
                dialogStage.setScene(new Scene(root));

                controller.setStage(dialogStage);
                controller.setLicenseResultFuture(licenseResultFuture);

                // showAndWait blocks inside this runLater until the dialog closes; the future
                // itself is completed by the controller, and here only on a loading error.
                dialogStage.showAndWait();

                // Restore splash as always-on-top
                if (splashStage != null) {
                    splashStage.setAlwaysOnTop(true);
                    splashStage.toFront();
                }
            } catch (IOException | RuntimeException e) {
                log.error("Błąd podczas wyświetlania okna licencji", e);
                licenseResultFuture.completeExceptionally(e);
            }
        });

        return licenseResultFuture;
    }

    private void setupWindowSize() {
        var screen = Screen.getPrimary();
        var bounds = screen.getVisualBounds();

        rootStage.setX(bounds.getMinX());
        rootStage.setY(bounds.getMinY());
        rootStage.setWidth(bounds.getWidth());
        rootStage.setHeight(bounds.getHeight());
        // The bounds are set explicitly before maximizing so that un-maximizing restores to the
        // full visible area.
        rootStage.setMaximized(true);
    }

    public Kontekst getKontekst() {
        return kontekst.get();
    }

    /**
     * Ustawia nowy kontekst wystawcy i zapisuje go w ustawieniach aplikacji.
     * Zmiana odbywa się pod rezerwacją pobierania z KSeF; jeśli pobieranie trwa,
     * zmiana jest odrzucana.
     *
     * @param kontekst nowy kontekst
     * @see #setKontekstPodRezerwacja(Kontekst)
     */
    public void setKontekst(Kontekst kontekst) {
        // A failed reservation means a KSeF download is running; the warning has already been
        // shown and the context stays unchanged. The release runs only after a successful
        // reservation, so a release is never issued without a matching reserve.
        if (!zarezerwujPobieranie()) {
            return;
        }
        try {
            ustawKontekst(kontekst);
        } finally {
            zwolnijPobieranie();
        }
    }

    /**
     * Ustawia nowy kontekst <b>bez</b> rezerwacji pobierania. Przeznaczone dla wywołań,
     * które rezerwację w importerze już trzymają. Normalne wywołania idą przez
     * {@link #setKontekst(Kontekst)}.
     *
     * @param kontekst nowy kontekst
     */
    public void setKontekstPodRezerwacja(Kontekst kontekst) {
        ustawKontekst(kontekst);
    }

    /**
     * The property is set first so bound controllers see the new context, then the NIP is
     * persisted, then each KSeF service gets the same context; a null context is passed through to
     * all of them and saved as a null NIP.
     */
    private void ustawKontekst(Kontekst kontekst) {
        var poprzedni = this.kontekst.get();

        // Update the property
        this.kontekst.set(kontekst);

        // Save the NIP of the current context to settings
        String nip = kontekst != null ? kontekst.getNip() : null;
        UstawieniaService ustawieniaService = getContext().getInstance(UstawieniaService.class);
        ustawieniaService.saveKontekstNip(nip);

        // Update the KSeF services with the new context
        KsefRetrieveInvoiceService ksefRetrieveInvoiceService = getContext().getInstance(KsefRetrieveInvoiceService.class);
        ksefRetrieveInvoiceService.setKontekst(kontekst);

        KsefSendInvoiceService ksefSendInvoiceService = getContext().getInstance(KsefSendInvoiceService.class);
        ksefSendInvoiceService.setKontekst(kontekst);

        KsefAuthService ksefAuthService = getContext().getInstance(KsefAuthService.class);
        ksefAuthService.setKontekst(kontekst);

        KsefSessionService ksefSessionService = getContext().getInstance(KsefSessionService.class);
        ksefSessionService.setKontekst(kontekst);

        // Powiadomienia są per-podmiot: czyść je tylko przy faktycznej zmianie NIP-u
        if (isRealContextChange(poprzedni, kontekst) && hasNotificationGroups()) {
            runOnUiThread(this::clearNotificationGroups);
        }
    }

    /**
     * Czy przejście poprzedni-&gt;nowy to faktyczna zmiana podmiotu (porównanie po znormalizowanym NIP).
     *
     * @param poprzedni kontekst przed zmianą (może być {@code null})
     * @param nowy kontekst po zmianie (może być {@code null})
     * @return {@code true} gdy NIP podmiotu się zmienił
     */
    static boolean isRealContextChange(Kontekst poprzedni, Kontekst nowy) {
        // A null context compares as an empty NIP, so null to null is no change, while null to any
        // entity with a NIP is a change.
        String staryNip = poprzedni != null ? TaxIdValidator.normalize(poprzedni.getNip()) : "";
        String nowyNip = nowy != null ? TaxIdValidator.normalize(nowy.getNip()) : "";
        return !staryNip.equals(nowyNip);
    }

    /** Czy grupy powiadomień zostały już utworzone (InfoCenter zainicjalizowany). */
    private boolean hasNotificationGroups() {
        // The groups are created together in setupInfoCenter, so a non-null group means the
        // InfoCenter exists.
        return infoGroup != null || warningGroup != null || errorGroup != null;
    }

    /**
     * Wykonuje {@code action} na wątku JavaFX: bezpośrednio, gdy jesteśmy już na wątku JavaFX,
     * a z każdego innego wątku asynchronicznie przez {@link Platform#runLater}.
     *
     * @param action czynność do wykonania na JavaFX application thread
     */
    void runOnUiThread(Runnable action) {
        // Runs inline on the FX thread, so clearing is immediate there; from other threads it is
        // queued and happens later.
        if (javafx.application.Platform.isFxApplicationThread()) {
            action.run();
        } else {
            javafx.application.Platform.runLater(action);
        }
    }

    /** Usuwa zawartość wszystkich istniejących grup powiadomień. */
    void clearNotificationGroups() {
        for (NotificationGroup<Object, Notification<Object>> group : Arrays.asList(infoGroup, warningGroup, errorGroup)) {
            if (group != null) {
                group.getNotifications().clear();
            }
        }
    }

    public void showErrorAlert(String title, String content) {
        showAlert(title, content, Alert.AlertType.ERROR);
    }

    public void showAlert(String title, String content, Alert.AlertType alertType) {
        showAlert(title, null, content, alertType);
    }

    public void showAlert(String title, String header, String content, Alert.AlertType alertType) {
        Dialogi.alert(alertType, title, header, content).showAndWait();
    }

    /**
     * Sprawdza, czy zmiana kontekstu musi zostać zablokowana z powodu trwającego pobierania
     * faktur z KSeF. Gdy pobieranie trwa, pokazuje komunikat ostrzegawczy.
     *
     * @return true gdy zmiana kontekstu jest zablokowana
     */
    public boolean zmianaKontekstuZablokowana() {
        KsefImporter importer = getContext().getInstance(eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefImporter.class);
        // Only a check with no reservation, so a download may still start between this call and a
        // later context change; setKontekst reserves instead.
        if (importer != null && importer.trwa()) {
            showAlert("Kontekst",
                    "Trwa pobieranie faktur z KSeF. Kontekst można zmienić po jego zakończeniu.",
                    Alert.AlertType.WARNING);
            return true;
        }
        return false;
    }

    /**
     * Próbuje zarezerwować pobieranie faktur z KSeF w importerze. Gdy rezerwacja się nie uda,
     * pokazuje komunikat ostrzegawczy i zwraca {@code false}.
     * Każde udane wywołanie powinno mieć parę w {@code try/finally} z {@link #zwolnijPobieranie()}.
     *
     * @return true gdy rezerwacja udana (zmiana kontekstu dozwolona)
     */
    public boolean zarezerwujPobieranie() {
        // Unlike the check above, there is no null guard here, so the importer must be bound in
        // the Guice context.
        KsefImporter importer = getContext().getInstance(eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefImporter.class);
        if (importer.zarezerwuj()) {
            return true;
        }
        showAlert("Kontekst",
                "Trwa pobieranie faktur z KSeF. Kontekst można zmienić po jego zakończeniu.",
                Alert.AlertType.WARNING);
        return false;
    }

    /**
     * Zwalnia rezerwację pobierania postawioną przez {@link #zarezerwujPobieranie()}.
     */
    public void zwolnijPobieranie() {
        getContext().getInstance(eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefImporter.class)
                .zwolnijRezerwacje();
    }

    /**
     * Przeładowuje licencję z weryfikatora licencji.
     */
    public void reloadLicense() {
        this.licenseFileDto = getContext().getInstance(eu.ixrifen.eu.ewkadesktop.services.interfaces.license.LicenseVerifier.class)
                .getLicense();
    }

    public ObjectProperty<Kontekst> kontekstProperty() {
        return kontekst;
    }

    public enum Theme {
        LIGHT,
        DARK,
        HC
    }
}
