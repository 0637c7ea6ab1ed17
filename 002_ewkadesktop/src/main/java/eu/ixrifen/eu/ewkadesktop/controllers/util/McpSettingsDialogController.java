/*
 * Edits the local MCP server settings in a dialog. It loads the saved settings through
 * McpServerService, fills the controls, and rebuilds the client-setup text, host warning and
 * certificate summary through refreshDerived after every edit. Slow service calls (address lookup,
 * certificate reading, saving, token persistence, certificate generation and import) run on
 * CompletableFuture's default pool, and their results reach the controls only through
 * Platform.runLater. A status listener is added in initialize and removed when the stage is
 * hidden, so setCurrentStage must receive the stage for it to be detached. If the settings cannot
 * be read, the dialog blanks the token, blocks certificate generation and import, and asks before
 * saving over them.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.util;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.controls.LastLocationManager;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpCertificateInfo;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpServerStatus;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpSettings;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.mcp.McpServerService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McpSettingsDialogController extends AbstractController implements Initializable {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)$");

    /**
     * Formats certificate expiry instants as day.month.year. The zone is set because an Instant
     * carries none, and formatting day, month and year fields without a zone throws.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault());

    @FXML CheckBox enabledCheck;
    @FXML ComboBox<String> hostCombo;
    @FXML Spinner<Integer> portSpinner;
    @FXML TextField tokenField;
    @FXML CheckBox httpsCheck;
    @FXML Label statusLabel;
    @FXML Label hostWarningLabel;
    @FXML Label unreadableLabel;
    @FXML VBox certificateBox;
    @FXML Label certificateLabel;
    @FXML Label certificateWarningLabel;
    @FXML Button generateCertificateButton;
    @FXML Button importCertificateButton;
    @FXML Button exportCertificateButton;
    @FXML VBox groupsBox;
    @FXML VBox clientTrustBox;
    @FXML TextField clientPemField;
    @FXML TextArea clientConfigArea;
    @FXML Button saveButton;

    private final McpServerService mcpServerService;
    /**
     * Holds one check box per tool group, filled in initialize in enum order. currentSettings
     * reads the selected ones to build the group set.
     */
    private final Map<McpToolGroup, CheckBox> groupChecks = new EnumMap<>(McpToolGroup.class);
    /**
     * Kept in a field so that the same instance can be removed when the stage is hidden. It defers
     * each label update to the FX thread.
     */
    private final Consumer<McpServerStatus> statusListener = status ->
            Platform.runLater(() -> showStatus(status));

    private ResourceBundle resources;
    /**
     * Holds the non-loopback addresses from the asynchronous lookup in initialize. It is empty
     * until that lookup finishes, so wildcard hosts and certificate coverage checks see no LAN
     * addresses before then.
     */
    private List<String> lanAddresses = List.of();
    /**
     * Recomputed by refreshDerived on every edit, so the copy actions use the address currently in
     * the form, not the saved one.
     */
    private String clientUrl = "";
    /**
     * Set together with certificateError by loadCertificate. When reading fails this is null and
     * certificateError holds the message.
     */
    private McpCertificateInfo certificate;
    /**
     * Set only in initialize when loadSettings threw, and never cleared. It keeps generate and
     * import disabled, stops onRegenerateToken from persisting, and forces the overwrite
     * confirmation in onSave.
     */
    private boolean settingsUnreadable;
    private String certificateError;

    @Inject
    public McpSettingsDialogController(McpServerService mcpServerService) {
        this.mcpServerService = mcpServerService;
    }

    /**
     * The order of steps matters. resources is stored first because text() returns raw keys
     * without it. The change listeners are attached only after the controls are filled, so filling
     * them does not fire repeated refreshes, and refreshDerived is then called once by hand.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;

        McpSettings settings;
        String loadError = null;
        // Only IllegalStateException is caught. The form then opens with defaults and the error
        // message is kept for the unreadable mode at the end; other exceptions leave initialize.
        try {
            settings = mcpServerService.loadSettings();
        } catch (IllegalStateException e) {
            log.warn("MCP: nie udało się odczytać ustawień", e);
            settings = McpSettings.defaults();
            loadError = e.getMessage();
        }

        enabledCheck.setSelected(settings.enabled());

        // Only loopback is offered until the LAN lookup finishes. Setting the value afterwards
        // keeps a saved host even when it is not among the items.
        hostCombo.getItems().setAll("127.0.0.1");
        hostCombo.setValue(settings.host());
        httpsCheck.setSelected(settings.https());

        Path localPem = mcpServerService.certificatePemPath();
        // A null PEM path leaves the field empty, and clientPem then falls back to the placeholder
        // text.
        clientPemField.setText(localPem == null ? "" : localPem.toAbsolutePath().toString());

        CompletableFuture.supplyAsync(mcpServerService::lanAddresses)
                .thenAccept(addresses -> Platform.runLater(() -> {
                    lanAddresses = addresses.stream()
                            .filter(address -> !McpSettings.isLoopback(address))
                            .toList();
                    List<String> items = new ArrayList<>(List.of("127.0.0.1"));
                    items.addAll(lanAddresses);
                    hostCombo.getItems().setAll(items);
                    refreshDerived();
                }));

        // The spinner allows MIN_PORT to MAX_PORT and starts at the saved port.
        SpinnerValueFactory.IntegerSpinnerValueFactory ports =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(
                        McpSettings.MIN_PORT, McpSettings.MAX_PORT, settings.port());
        ports.setConverter(portConverter());
        portSpinner.setValueFactory(ports);
        // Refuses any edit that leaves more than five digits or any non-digit, such as a letter or
        // a sixth digit. Empty text is allowed so the field can be cleared; the range is checked
        // later by parsePort.
        portSpinner.getEditor().setTextFormatter(new TextFormatter<>(change ->
                change.getControlNewText().matches("\\d{0,5}") ? change : null));

        // With unreadable settings the token stays blank. A missing token is generated and
        // persisted at once, so the token shown is already stored even if the dialog is then
        // cancelled.
        if (loadError != null) {
            tokenField.setText("");
        } else if (settings.token() == null) {
            String token = mcpServerService.generateToken();
            tokenField.setText(token);
            persistToken(token);
        } else {
            tokenField.setText(settings.token());
        }

        for (McpToolGroup group : McpToolGroup.values()) {
            // Labels come from the mcp.group.<code> keys, and text() falls back to the key itself
            // when a key is absent.
            CheckBox check = new CheckBox(text("mcp.group." + group.code()));
            check.setSelected(settings.groups().contains(group));
            groupChecks.put(group, check);
            groupsBox.getChildren().add(check);
        }

        hostCombo.valueProperty().addListener((obs, old, value) -> refreshDerived());
        // The editor text is watched as well as the value, because typing in the editable combo
        // changes the editor before the value is committed.
        hostCombo.getEditor().textProperty().addListener((obs, old, value) -> refreshDerived());
        portSpinner.valueProperty().addListener((obs, old, value) -> refreshDerived());
        tokenField.textProperty().addListener((obs, old, value) -> refreshDerived());
        httpsCheck.selectedProperty().addListener((obs, old, value) -> refreshDerived());
        clientPemField.textProperty().addListener((obs, old, value) -> refreshDerived());
        refreshDerived();

        // The certificate is read asynchronously, and the certificate section updates when the
        // read completes.
        loadCertificate();

        // The current status is shown before subscribing, so the label is filled even if no change
        // event ever arrives.
        showStatus(mcpServerService.status());
        mcpServerService.addStatusListener(statusListener);

        // This runs last so its error text replaces the status set just above. settingsUnreadable
        // is set before the buttons are updated because setCertificateButtonsDisabled reads it.
        if (loadError != null) {
            settingsUnreadable = true;
            setCertificateButtonsDisabled(true);
            unreadableLabel.setVisible(true);
            unreadableLabel.setManaged(true);
            statusLabel.setText(text("mcp.status.error") + " " + loadError);
        }
    }

    /**
     * Hiding the stage removes the status listener. A null stage leaves the listener registered
     * with the service.
     */
    @Override
    public void setCurrentStage(Stage stage) {
        super.setCurrentStage(stage);
        if (stage != null) {
            stage.setOnHidden(event -> mcpServerService.removeStatusListener(statusListener));
        }
    }

    /**
     * Checks run in order: form validation, the overwrite confirmation in unreadable mode, then
     * the confirmation for an enabled server on a non-loopback host. Any refusal returns before
     * anything is saved.
     */
    @FXML
    void onSave(ActionEvent event) {
        McpSettings settings;
        try {
            settings = currentSettings();
        } catch (IllegalArgumentException e) {
            warn(e.getMessage());
            return;
        }

        if (settingsUnreadable && !confirm(text("mcp.settings.overwriteConfirmHeader"),
                text("mcp.settings.overwriteConfirm"))) {
            return;
        }

        if (settings.enabled() && !settings.loopback() && !confirmNonLoopback()) {
            return;
        }

        // Save is disabled while the asynchronous save runs, so it cannot be submitted twice. It
        // is enabled again on every outcome.
        saveButton.setDisable(true);
        statusLabel.setText(text("mcp.status.applying"));
        CompletableFuture.supplyAsync(() -> mcpServerService.saveSettings(settings))
                .whenComplete((status, error) -> Platform.runLater(() -> {
                    saveButton.setDisable(false);
                    if (error != null) {
                        log.warn("MCP: zapis ustawień nie powiódł się", error);
                        statusLabel.setText(message(error));
                        return;
                    }
                    showStatus(status);
                    // An ERROR state keeps the dialog open with the error text from showStatus.
                    // Any other state closes it.
                    if (status.state() == McpServerStatus.State.ERROR) {
                        return;
                    }
                    closeStage();
                }));
    }

    @FXML
    void onCancel(ActionEvent event) {
        closeStage();
    }

    @FXML
    void onCopyToken(ActionEvent event) {
        copy(tokenField.getText());
    }

    /**
     * In unreadable mode the new token is only shown, and it reaches storage through onSave.
     */
    @FXML
    void onRegenerateToken(ActionEvent event) {
        String token = mcpServerService.generateToken();
        tokenField.setText(token);
        if (!settingsUnreadable) {
            persistToken(token);
        }
    }

    /**
     * There are two confirmations. The first applies when no certificate could be read but an
     * error was recorded. The second applies when a certificate exists, and uses different wording
     * when its source is OWN.
     */
    @FXML
    void onGenerateCertificate(ActionEvent event) {
        if (certificate == null && certificateError != null && !confirm(
                text("mcp.settings.certificate.replaceUnreadableHeader"),
                text("mcp.settings.certificate.replaceUnreadable"))) {
            return;
        }
        if (certificate != null && !confirm(
                text("mcp.settings.certificate.generateConfirmHeader"),
                text(certificate.source() == McpCertificateInfo.Source.OWN
                        ? "mcp.settings.certificate.generateConfirmOwn"
                        : "mcp.settings.certificate.generateConfirm"))) {
            return;
        }

        String host = hostText();
        // The certificate is issued for the typed host when validHost accepts it, otherwise for
        // loopback. For example, a typed "abc" gives 127.0.0.1.
        String forCertificate = validHost(host) ? host : "127.0.0.1";
        runCertificateOperation(() -> mcpServerService.generateCertificate(forCertificate));
    }

    @FXML
    void onImportCertificate(ActionEvent event) {
        File chosen = chooseFile(
                text("mcp.settings.certificate.chooseFile"),
                text("mcp.settings.certificate.filter"),
                List.of("*.p12", "*.pfx", "*.pem", "*.crt", "*.cer"));
        if (chosen == null) {
            return;
        }

        Path certificateFile = chosen.toPath();
        // PKCS#12 is recognised by file extension and always asks for a password. Cancelling the
        // password dialog leaves an empty Optional, so nothing runs.
        if (isPkcs12(certificateFile)) {
            Optional<String> password = askPassword(certificateFile);
            password.ifPresent(value -> runCertificateOperation(
                    () -> mcpServerService.importPkcs12(certificateFile, value.toCharArray())));
            return;
        }

        Path keyFile = null;
        // If the chosen PEM already contains a private key block it serves as both certificate and
        // key, and keyFile stays null. Otherwise a separate key file is requested.
        String keyContent = readText(certificateFile);
        if (!keyContent.contains("PRIVATE KEY-----")) {
            File key = chooseFile(
                    text("mcp.settings.certificate.chooseKey"),
                    text("mcp.settings.certificate.keyFilter"),
                    List.of("*.pem", "*.key"));
            if (key == null) {
                return;
            }
            keyFile = key.toPath();
            keyContent = readText(keyFile);
        }

        // A password is asked for only when the key text looks encrypted, and the prompt names the
        // file that holds the key. An unencrypted key passes an empty char array.
        Optional<String> password = encryptedPem(keyContent)
                ? askPassword(keyFile == null ? certificateFile : keyFile)
                : Optional.of("");
        // Makes an effectively final copy so the lambda can capture the key path.
        Path privateKeyFile = keyFile;
        password.ifPresent(value -> runCertificateOperation(
                () -> mcpServerService.importPem(certificateFile, privateKeyFile, value.toCharArray())));
    }

    /**
     * Unlike the other certificate operations, the export runs on the FX thread. The chosen
     * directory is remembered, and success or failure is reported in a non-blocking alert.
     */
    @FXML
    void onExportCertificate(ActionEvent event) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(text("mcp.settings.certificate.export"));
        chooser.setInitialFileName("elfik-mcp.pem");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                text("mcp.settings.certificate.pemFilter"), "*.pem"));
        LastLocationManager.configureFileChooser(chooser);

        File file = chooser.showSaveDialog(getCurrentStage());
        if (file == null) {
            return;
        }
        LastLocationManager.saveLastLocation(file);
        try {
            mcpServerService.exportCertificate(file.toPath());
            notify(Alert.AlertType.INFORMATION,
                    MessageFormat.format(text("mcp.settings.certificate.exported"), file.getAbsolutePath()));
        } catch (RuntimeException e) {
            log.warn("MCP: eksport certyfikatu nie powiódł się", e);
            notify(Alert.AlertType.WARNING, message(e));
        }
    }

    @FXML
    void onCopyClaudeCode(ActionEvent event) {
        // Both copy actions use the current form state through clientUrl and the token field,
        // whether or not it has been saved.
        copy(claudeCodeCommand(clientUrl, tokenField.getText()));
    }

    @FXML
    void onCopyDesktopJson(ActionEvent event) {
        copy(desktopJson());
    }

    /**
     * Generate and import disable the certificate buttons while they run. On failure the status is
     * read back from the service, since the operation returned none. The certificate is reloaded
     * after any outcome so the summary follows what is stored.
     */
    private void runCertificateOperation(Supplier<McpServerStatus> operation) {
        setCertificateButtonsDisabled(true);
        statusLabel.setText(text("mcp.settings.certificate.working"));
        CompletableFuture.supplyAsync(operation)
                .whenComplete((status, error) -> Platform.runLater(() -> {
                    setCertificateButtonsDisabled(false);
                    if (error != null) {
                        log.warn("MCP: operacja na certyfikacie nie powiodła się", error);
                        showStatus(mcpServerService.status());
                        notify(Alert.AlertType.WARNING, message(error));
                    } else {
                        showStatus(status);
                    }
                    loadCertificate();
                }));
    }

    /**
     * Runs the read off the FX thread. A failure clears certificate and stores the message, and
     * success clears any earlier error; either way the certificate section is redrawn.
     */
    private void loadCertificate() {
        CompletableFuture.supplyAsync(mcpServerService::certificate)
                .whenComplete((info, error) -> Platform.runLater(() -> {
                    certificate = error == null ? info : null;
                    certificateError = error == null ? null : message(error);
                    refreshDerived();
                }));
    }

    /**
     * Generate and import stay disabled in unreadable mode whatever is passed, and export
     * additionally needs a loaded certificate.
     */
    private void setCertificateButtonsDisabled(boolean disabled) {
        generateCertificateButton.setDisable(disabled || settingsUnreadable);
        importCertificateButton.setDisable(disabled || settingsUnreadable);
        exportCertificateButton.setDisable(disabled || certificate == null);
    }

    /**
     * Saves only the token, separately from onSave. A failure shows the unwrapped message in the
     * status label.
     */
    private void persistToken(String token) {
        CompletableFuture.supplyAsync(() -> mcpServerService.saveToken(token))
                .whenComplete((status, error) -> Platform.runLater(() -> {
                    if (error != null) {
                        log.warn("MCP: zapis tokenu nie powiódł się", error);
                        statusLabel.setText(message(error));
                        return;
                    }
                    showStatus(status);
                }));
    }

    /**
     * The port is parsed from the editor text, because typed but uncommitted text has not yet
     * reached the spinner value. The parsed port is then written back so the spinner agrees.
     * Invalid input throws IllegalArgumentException carrying a localized message, which onSave
     * shows.
     */
    McpSettings currentSettings() {
        String host = hostText();
        if (!validHost(host)) {
            throw new IllegalArgumentException(text("mcp.settings.invalidHost"));
        }
        Integer port = parsePort(portSpinner.getEditor().getText());
        if (port == null) {
            throw new IllegalArgumentException(text("mcp.settings.invalidPort"));
        }
        portSpinner.getValueFactory().setValue(port);

        Set<McpToolGroup> groups = EnumSet.noneOf(McpToolGroup.class);
        groupChecks.forEach((group, check) -> {
            if (check.isSelected()) {
                groups.add(group);
            }
        });
        return new McpSettings(enabledCheck.isSelected(), host, port, groups, tokenField.getText(),
                httpsCheck.isSelected());
    }

    /**
     * Trims before parsing and rejects values outside the port range. For example, " 8080 " gives
     * 8080, while "", "abc" and 70000 give null.
     */
    static Integer parsePort(String text) {
        if (text == null) {
            return null;
        }
        try {
            int port = Integer.parseInt(text.trim());
            return port >= McpSettings.MIN_PORT && port <= McpSettings.MAX_PORT ? port : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Accepts "localhost" in any case, IPv4 literals matching IPV4, and text containing a colon
     * that InetAddress.getByName accepts. Other host names, such as "server.lan", are rejected.
     */
    static boolean validHost(String host) {
        if (host == null || host.isBlank()) {
            return false;
        }
        if ("localhost".equalsIgnoreCase(host) || IPV4.matcher(host).matches()) {
            return true;
        }
        // IPv6 literals are checked by parsing them
        if (host.contains(":")) {
            try {
                InetAddress.getByName(host);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Builds a command-line string that registers the server at user scope over HTTP with a bearer
     * Authorization header. The URL and token are inserted as given.
     */
    static String claudeCodeCommand(String url, String token) {
        return "claude mcp add --transport http --scope user elfik " + url
                + " --header \"Authorization: Bearer " + token + "\"";
    }

    /**
     * Passes no PEM, so the JSON carries no CA variable.
     */
    static String mcpRemoteJson(String url, String token) {
        return mcpRemoteJson(url, token, null);
    }

    static String mcpRemoteJson(String url, String token, String trustedPem) {
        java.net.URI uri = java.net.URI.create(url);
        String host = uri.getHost();
        boolean allowHttp = "http".equalsIgnoreCase(uri.getScheme())
                && !"localhost".equalsIgnoreCase(host) && !"127.0.0.1".equals(host);
        boolean trust = "https".equalsIgnoreCase(uri.getScheme()) && trustedPem != null;
        return """
                {
                  "mcpServers": {
                    "elfik": {
                      "command": "npx",
                      "args": ["mcp-remote", "%s", "--header", "Authorization:${ELFIK_TOKEN}"%s],
                      "env": {"ELFIK_TOKEN": "Bearer %s"%s}
                    }
                  }
                }
                """.formatted(url, allowHttp ? ", \"--allow-http\"" : "", token,
                trust ? ", \"NODE_EXTRA_CA_CERTS\": \"" + jsonText(trustedPem) + "\"" : "");
    }

    /**
     * On Windows, setx stores the variable for later sessions. The export form sets it only in the
     * current shell.
     */
    static String trustCommand(String pemPath, boolean windows) {
        return windows
                ? "setx NODE_EXTRA_CA_CERTS \"" + pemPath + "\""
                : "export NODE_EXTRA_CA_CERTS=\"" + pemPath + "\"";
    }

    /**
     * Decides by extension alone and ignores case, so CERT.PFX counts as PKCS#12.
     */
    static boolean isPkcs12(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".p12") || name.endsWith(".pfx");
    }

    /**
     * Looks for the encrypted PKCS#8 marker or the legacy Proc-Type header of encrypted PEM keys.
     */
    static boolean encryptedPem(String content) {
        return content.contains("ENCRYPTED PRIVATE KEY") || content.contains("Proc-Type: 4,ENCRYPTED");
    }

    /**
     * A null certificate gives the "none" text. The source label key is built from the source's
     * code, and the names are joined with commas.
     */
    static String certificateText(McpCertificateInfo info, ResourceBundle bundle) {
        if (info == null) {
            return bundle.getString("mcp.settings.certificate.none");
        }
        return MessageFormat.format(
                bundle.getString("mcp.settings.certificate.details"),
                bundle.getString("mcp.settings.certificate.source." + info.source().code()),
                info.sha256(),
                DATE.format(info.notAfter()),
                String.join(", ", info.names()));
    }

    /**
     * At most one expiry warning is added: expired takes precedence over expiring soon. Client
     * addresses the certificate does not cover add one more warning. The time is passed in, so the
     * method does not read the clock.
     */
    static List<String> certificateWarnings(McpCertificateInfo info, String host,
                                            List<String> lanAddresses, Instant now, ResourceBundle bundle) {
        List<String> warnings = new ArrayList<>();
        if (info == null) {
            return warnings;
        }
        if (info.expired(now)) {
            warnings.add(MessageFormat.format(bundle.getString("mcp.settings.certificate.expired"),
                    DATE.format(info.notAfter())));
        } else if (info.expiresSoon(now)) {
            warnings.add(MessageFormat.format(bundle.getString("mcp.settings.certificate.expiresSoon"),
                    DATE.format(info.notAfter())));
        }
        List<String> uncovered = info.uncovered(McpCertificateInfo.clientAddresses(host, lanAddresses));
        if (!uncovered.isEmpty()) {
            warnings.add(MessageFormat.format(bundle.getString("mcp.settings.certificate.uncovered"),
                    String.join(", ", uncovered)));
        }
        return warnings;
    }

    /**
     * Backslashes are escaped before quotes, because reversing the order would double the
     * backslash added before each quote. For example, C:\certs\a.pem becomes C:\\certs\\a.pem.
     */
    private static String jsonText(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Recomputes every derived view from the current controls: the host warning, the certificate
     * section, the client URL, and the setup text. The trust instructions are included only for
     * https.
     */
    private void refreshDerived() {
        String host = hostText();
        boolean loopback = McpSettings.isLoopback(host);
        boolean https = httpsCheck.isSelected();
        hostWarningLabel.setText(text(https
                ? "mcp.settings.nonLoopbackWarningHttps" : "mcp.settings.nonLoopbackWarning"));
        hostWarningLabel.setVisible(!loopback);
        hostWarningLabel.setManaged(!loopback);

        certificateBox.setVisible(https);
        certificateBox.setManaged(https);
        refreshCertificate(host);

        // getValue can be null, and then the URL uses DEFAULT_PORT. A wildcard host is replaced by
        // the first LAN address when one is known.
        Integer port = portSpinner.getValue();
        // clients cannot connect to a wildcard address, so offer the first LAN address instead
        String hostForClients = McpSettings.isAnyAddress(host) && !lanAddresses.isEmpty()
                ? lanAddresses.get(0) : host;
        // The URL comes from McpSettings so it matches the server's format. If the spinner has no
        // value, the default port stands in.
        clientUrl = new McpSettings(false, hostForClients,
                port == null ? McpSettings.DEFAULT_PORT : port, Set.of(), null, https).url();
        String token = tokenField.getText();

        clientTrustBox.setVisible(https);
        clientTrustBox.setManaged(https);
        String pem = clientPem();

        clientConfigArea.setText(
                text("mcp.settings.clientConfig.claudeCode") + "\n"
                        + claudeCodeCommand(clientUrl, token) + "\n\n"
                        + (https ? MessageFormat.format(text("mcp.settings.clientConfig.trust"), pem) + "\n"
                        + text("mcp.settings.clientConfig.trustWindows") + "\n"
                        + trustCommand(pem, true) + "\n"
                        + text("mcp.settings.clientConfig.trustUnix") + "\n"
                        + trustCommand(pem, false) + "\n\n" : "")
                        + text("mcp.settings.clientConfig.desktop") + "\n"
                        + desktopJson());
    }

    /**
     * Returns early while resources is unset. When the read failed, the summary stays empty and
     * the error leads the warning list. The export button is set here from the certificate alone.
     */
    private void refreshCertificate(String host) {
        if (resources == null) {
            return;
        }
        certificateLabel.setText(certificate == null && certificateError != null
                ? "" : certificateText(certificate, resources));
        List<String> warnings = new ArrayList<>();
        if (certificateError != null) {
            warnings.add(certificateError);
        }
        warnings.addAll(certificateWarnings(certificate, host, lanAddresses, Instant.now(), resources));
        certificateWarningLabel.setText(String.join("\n", warnings));
        certificateWarningLabel.setVisible(!warnings.isEmpty());
        certificateWarningLabel.setManaged(!warnings.isEmpty());
        exportCertificateButton.setDisable(certificate == null);
    }

    /**
     * Uses the same URL, token and PEM path as the text shown in clientConfigArea.
     */
    String desktopJson() {
        return mcpRemoteJson(clientUrl, tokenField.getText(), clientPem());
    }

    /**
     * A blank field gives the localized placeholder; otherwise the trimmed path is returned.
     */
    private String clientPem() {
        String typed = clientPemField.getText();
        return typed == null || typed.isBlank() ? text("mcp.settings.clientConfig.pemPlaceholder")
                : typed.trim();
    }

    /**
     * Both guards matter, because the listener can fire before injection and save callbacks may
     * bring a null status.
     */
    private void showStatus(McpServerStatus status) {
        if (statusLabel == null || status == null) {
            return;
        }
        statusLabel.setText(statusText(status, mcpServerService.isLicensed(),
                mcpServerService.isTrialExpired(), this::text));
    }

    /**
     * RUNNING shows the URL and adds a note when the trial has expired. STOPPED reports, in order
     * of precedence, an expired trial, then a licensed stop, then unlicensed. ERROR appends the
     * status error text.
     */
    static String statusText(McpServerStatus status, boolean licensed,
                             boolean trialExpired, UnaryOperator<String> text) {
        return switch (status.state()) {
            case RUNNING -> text.apply("mcp.status.running") + " " + status.url()
                    + (trialExpired ? " " + text.apply("mcp.status.trialExpiredRunning") : "");
            case STOPPED -> trialExpired ? text.apply("mcp.status.trialExpired")
                    : licensed ? text.apply("mcp.status.stopped")
                    : text.apply("mcp.status.unlicensed");
            case ERROR -> text.apply("mcp.status.error") + " " + status.error();
        };
    }

    /**
     * Uses the same warning text as the host warning label, chosen by the https setting.
     */
    private boolean confirmNonLoopback() {
        return confirm(text("mcp.settings.nonLoopbackConfirmHeader"),
                text(httpsCheck.isSelected()
                        ? "mcp.settings.nonLoopbackWarningHttps" : "mcp.settings.nonLoopbackWarning"));
    }

    /**
     * Blocks until the alert closes. Only the OK button counts as consent, and closing the alert
     * any other way returns false.
     */
    boolean confirm(String header, String content) {
        Alert alert = Dialogi.potwierdzenie(text("mcp.settings.title"), header, content);
        if (getCurrentStage() != null) {
            alert.initOwner(getCurrentStage());
        }
        return alert.showAndWait()
                .filter(button -> button == ButtonType.OK)
                .isPresent();
    }

    /**
     * Blocks until dismissed, unlike notify, which returns immediately after showing.
     */
    void warn(String content) {
        Alert alert = Dialogi.alert(Alert.AlertType.WARNING,
                text("mcp.settings.title"), null, content);
        if (getCurrentStage() != null) {
            alert.initOwner(getCurrentStage());
        }
        alert.showAndWait();
    }

    private void notify(Alert.AlertType type, String content) {
        Alert alert = Dialogi.alert(type, text("mcp.settings.title"), null, content);
        if (getCurrentStage() != null) {
            alert.initOwner(getCurrentStage());
        }
        alert.show();
    }

    /**
     * Returns an empty Optional when the dialog is cancelled, and callers then do nothing.
     */
    private Optional<String> askPassword(Path file) {
        Dialog<String> dialog = Dialogi.haslo(
                text("mcp.settings.title"),
                MessageFormat.format(text("mcp.settings.certificate.passwordHeader"),
                        file.getFileName().toString()),
                text("mcp.settings.certificate.password"),
                text("mcp.settings.certificate.passwordInfo"));
        if (getCurrentStage() != null) {
            dialog.initOwner(getCurrentStage());
        }
        return dialog.showAndWait();
    }

    /**
     * Returns null when the user cancels. The directory is remembered only when a file was chosen.
     */
    private File chooseFile(String title, String filterName, List<String> extensions) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(filterName, extensions));
        LastLocationManager.configureFileChooser(chooser);
        File file = chooser.showOpenDialog(getCurrentStage());
        if (file != null) {
            LastLocationManager.saveLastLocation(file);
        }
        return file;
    }

    /**
     * ISO-8859-1 maps every byte to a character, so reading binary content does not fail on
     * decoding. An I/O error gives an empty string, which makes the import ask for a separate key
     * file.
     */
    private static String readText(Path file) {
        try {
            return Files.readString(file, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The editor text is preferred because it changes before the combo value. A blank editor falls
     * back to the value, and the result is trimmed and never null.
     */
    private String hostText() {
        String typed = hostCombo.getEditor().getText();
        String value = typed == null || typed.isBlank() ? hostCombo.getValue() : typed;
        return value == null ? "" : value.trim();
    }

    /**
     * Text that parsePort rejects keeps the current spinner value instead of clearing it.
     */
    private StringConverter<Integer> portConverter() {
        return new StringConverter<>() {
            @Override
            public String toString(Integer value) {
                return value == null ? "" : value.toString();
            }

            @Override
            public Integer fromString(String text) {
                Integer port = parsePort(text);
                return port != null ? port : portSpinner.getValue();
            }
        };
    }

    /**
     * whenComplete delivers failures wrapped in CompletionException, so the cause is shown. When
     * there is no message, the class's simple name is used.
     */
    private static String message(Throwable error) {
        Throwable cause = error instanceof java.util.concurrent.CompletionException
                && error.getCause() != null ? error.getCause() : error;
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }

    private void copy(String value) {
        ClipboardContent content = new ClipboardContent();
        content.putString(value);
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Returns the key itself when resources is unset or lacks the key, so missing translations
     * show as keys.
     */
    private String text(String key) {
        return resources != null && resources.containsKey(key) ? resources.getString(key) : key;
    }

    /**
     * Does nothing before a stage has been set.
     */
    private void closeStage() {
        if (getCurrentStage() != null) {
            getCurrentStage().close();
        }
    }
}
