/*
 * Drives the main invoice window: it wires the injected services to an invoice table (through
 * FakturaTableManager), a details pane, charts, KPI tiles, a status bar and the menu and toolbar
 * handlers. Changing the shared kontekst property clears context-bound state and resets the table
 * to default filters, while filter changes reach loadFakturyByCriteria. That method loads the
 * page, aggregates, chart data and cash-flow forecast in one background task and drops results
 * that a newer request has superseded. Most actions either open a modal and reload the table after
 * it closes, or start a Task through executeBackgroundTask with success and error callbacks that
 * run on the JavaFX thread. Setup runs in stages: the constructor builds the non-FXML pieces,
 * initialize wires the injected controls, setApplication and setRootStage attach license-gated
 * menus, navigation and drag-and-drop, and a few steps are deferred with Platform.runLater.
 */
package eu.ixrifen.eu.ewkadesktop.controllers;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.EwkaDesktopApplication;
import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controllers.cashflow.CashflowListsController;
import eu.ixrifen.eu.ewkadesktop.controllers.export.InvoiceExportController;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.FakturaFormController;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.InvoiceNumberingDialogController;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.RozFakturaFormController;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.ZalFakturaFormController;
import eu.ixrifen.eu.ewkadesktop.controllers.imports.ExchangeRateReportController;
import eu.ixrifen.eu.ewkadesktop.controllers.imports.InvoiceImportSummaryController;
import eu.ixrifen.eu.ewkadesktop.controllers.imports.UpoImportSummaryController;
import eu.ixrifen.eu.ewkadesktop.controllers.ksef.KsefBatchSendDialogController;
import eu.ixrifen.eu.ewkadesktop.controllers.ksef.KsefBatchSendSummaryController;
import eu.ixrifen.eu.ewkadesktop.controllers.ksef.KsefCertificatesController;
import eu.ixrifen.eu.ewkadesktop.controllers.ksef.KsefImportDialogController;
import eu.ixrifen.eu.ewkadesktop.controllers.ksef.KsefImportRequest;
import eu.ixrifen.eu.ewkadesktop.controllers.managers.CashflowChartManager;
import eu.ixrifen.eu.ewkadesktop.controllers.managers.ChartsLayoutManager;
import eu.ixrifen.eu.ewkadesktop.controllers.managers.DashboardManager;
import eu.ixrifen.eu.ewkadesktop.controllers.managers.FakturaDetailsManager;
import eu.ixrifen.eu.ewkadesktop.controllers.managers.FakturaTableManager;
import eu.ixrifen.eu.ewkadesktop.controllers.managers.InvoiceActionFactory;
import eu.ixrifen.eu.ewkadesktop.controllers.podmiot.PodmiotFormController;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.controls.EmptyStatePane;
import eu.ixrifen.eu.ewkadesktop.controls.IkonyOkna;
import eu.ixrifen.eu.ewkadesktop.controls.InvoiceDetailsPane;
import eu.ixrifen.eu.ewkadesktop.controls.KontekstSwitcherPopup;
import eu.ixrifen.eu.ewkadesktop.controls.KpiTilesPane;
import eu.ixrifen.eu.ewkadesktop.controls.LastLocationManager;
import eu.ixrifen.eu.ewkadesktop.controls.OknoNumeruKsef;
import eu.ixrifen.eu.ewkadesktop.controls.PoleDaty;
import eu.ixrifen.eu.ewkadesktop.controls.StatusBar;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefPobranieException;
import eu.ixrifen.eu.ewkadesktop.helpers.KorektaTechniczna;
import eu.ixrifen.eu.ewkadesktop.helpers.KsefEnvironment;
import eu.ixrifen.eu.ewkadesktop.helpers.KsefSendErrorFormatter;
import eu.ixrifen.eu.ewkadesktop.helpers.LicenseContextGuard;
import eu.ixrifen.eu.ewkadesktop.helpers.LicenseFeatureGuard;
import eu.ixrifen.eu.ewkadesktop.helpers.Liczebnik;
import eu.ixrifen.eu.ewkadesktop.helpers.NabywcaToPodmiotMapper;
import eu.ixrifen.eu.ewkadesktop.helpers.ViewHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.XmlRootSniffer;
import eu.ixrifen.eu.ewkadesktop.model.dto.ExchangeRateVerificationReport;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaAggregates;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaChartData;
import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceImportResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefBatchSendResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefImportWynik;
import eu.ixrifen.eu.ewkadesktop.model.dto.KursNbp;
import eu.ixrifen.eu.ewkadesktop.model.dto.PageResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.UpoImportResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowDirection;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowForecast;
import eu.ixrifen.eu.ewkadesktop.model.dto.cashflow.CashflowWeek;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefPobraniePoNumerzeWynik;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefPominietyDokument;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFeature;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFileDto;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationMessage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.CurrencyConversionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefAuthService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefDeferredSendService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSessionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.mcp.McpServerService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.CashflowService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SchematNumeracjiService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.BackupService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.LogManagerService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.UserManualService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DateCell;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.MasterDetailPane;
import org.controlsfx.control.NotificationPane;

import pl.akmf.ksef.sdk.client.model.auth.TokenInfo;

/**
 * Services arrive through the Guice constructor, but the FXML controls are only injected
 * afterwards, before initialize runs. That is why the constructor builds only the table, details
 * pane and managers, and reads controls such as kontekstLabel only inside listeners that fire
 * later.
 */
@Slf4j
public class MainWindowController extends AbstractController implements Initializable {

    /**
     * Minute precision is used only for the license expiry line in buildLicenseInfoContent, for
     * example a timestamp shown as 2030-01-31 23:59.
     */
    private static final DateTimeFormatter LICENSE_DATE_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    @FXML
    public NotificationPane notificationPane;

    /**
     * initialize puts the invoice table in the master slot and invoiceDetailsPane on the right.
     * Its show-detail flag mirrors detailsPanelVisible, which the F4 toggle and saved preferences
     * control.
     */
    @FXML
    private MasterDetailPane masterDetails;

    /**
     * The pie chart and the line chart go to DashboardManager in initialize. A context change or a
     * criteria-less load resets them with FakturaChartData.empty().
     */
    @FXML
    private PieChart invoicesPieChart;

    @FXML
    private LineChart<String, Number> financialLineChart;

    /**
     * The bar chart is handed to CashflowChartManager. Its parent VBox is also given to
     * ChartsLayoutManager, so the chart is expected to sit directly in a VBox.
     */
    @FXML
    private BarChart<String, Number> cashflowBarChart;

    /**
     * CashflowChartManager receives this label together with the bar chart, presumably to show it
     * when there is nothing to plot.
     */
    @FXML
    private Label cashflowEmptyLabel;

    /**
     * The three description labels are passed as one list to ChartsLayoutManager, in the order
     * pie, line and cash-flow.
     */
    @FXML
    private Label pieChartDescription;

    @FXML
    private Label lineChartDescription;

    @FXML
    private Label cashflowDescription;

    /**
     * Shows "name (NIP)" of the current context, or the "Wybierz kontekst" placeholder when none
     * is selected. It is also the anchor under which the context switcher popup opens.
     */
    @FXML
    private Label kontekstLabel;

    /**
     * Shown by executeBackgroundTask while a task runs. zaplanujOdswiezeniePoMcp checks its
     * visibility and postpones the MCP-triggered reload while another job is in progress.
     */
    @FXML
    private MaskerPane maskerPane;

    // Odświeżenie listy po zmianach dokonanych przez MCP – krótkie opóźnienie zbiera
    // serię zmian w jedno przeładowanie
    private PauseTransition odswiezeniePoMcp;

    /**
     * Given to executeBackgroundTask and wireUi alongside the masker. Its scene is where the
     * keyboard accelerators are registered.
     */
    @FXML
    private BorderPane mainContent;

    /**
     * dashboardBox is added to and removed from this pane's items rather than hidden, and both
     * divider positions are set here after the first layout.
     */
    @FXML
    private SplitPane mainSplitPane;

    /**
     * Receives the StatusBar built in setupStatusBar. When the layout lacks this container, the
     * status bar stays null.
     */
    @FXML
    private HBox statusBarContainer;

    /**
     * Null until setupStatusBar runs, and it stays null without a container. That is why
     * refreshSessionIndicator, refreshOfflineIndicator, the context listener and the load callback
     * check it before use.
     */
    private StatusBar statusBar;

    @FXML
    private HBox chartsBox;  // Kontener dla sekcji wykresów

    /**
     * The dashboard column that applyChartsVisibility moves in and out of mainSplitPane according
     * to chartsVisible.
     */
    @FXML
    private VBox dashboardBox;

    @FXML
    private KpiTilesPane kpiTilesPane;  // Panel kafelków KPI

    /**
     * Starts true and is overwritten by loadVisibilityPreferences. applyDetailsPanelVisibility
     * compares against it so that an unchanged value is neither applied nor saved again.
     */
    private boolean detailsPanelVisible = true;

    /**
     * Same scheme for the dashboard: the default is true, it is loaded from "ui.charts.visible",
     * and applyChartsVisibilityState skips work when the value is unchanged.
     */
    private boolean chartsVisible = true;

    /**
     * Disabled while no context is selected, through setupButtons. Shortcut+N runs issueInvoice
     * only when this button is enabled.
     */
    @FXML
    private SplitMenuButton issueInvoiceButton;

    @FXML
    private Button editInvoiceButton;

    /**
     * Bound to context presence like the issue button. Shortcut+L opens the KSeF import dialog
     * only while it is enabled.
     */
    @FXML
    private SplitMenuButton loadInvoicesFromKsef;

    /**
     * Enabled only when a context is selected and hasUnsentInvoices is true. After each successful
     * list load, that flag reflects whether the count of unsent sales invoices is above zero.
     */
    @FXML
    private Button sendPendingButton;

    /**
     * Its disable state comes from createSelectedNotEditableBinding. The Delete accelerator checks
     * that state, so the key does nothing without an editable selection.
     */
    @FXML
    private Button deleteInvoiceButton;

    /**
     * openKontekstManagement fires this button from the empty-table placeholder, which makes the
     * placeholder reuse the button's own action.
     */
    @FXML
    private Button kontekstManagementButton;

    @FXML
    private Button produktManagementButton;

    @FXML
    private Button podmiotManagementButton;

    @FXML
    private Button exportInvoicesButton;

    /**
     * F8 fires this button instead of flipping the state directly, so the button's selection and
     * toggleChartsClick stay consistent with chartsVisible.
     */
    @FXML
    private ToggleButton chartsToggleButton;

    /**
     * F4 fires this button, and toggleDetailsPanelClick then reads its new selected state.
     */
    @FXML
    private ToggleButton detailsPanelToggleButton;

    /**
     * setupNotificationsButton binds its disable state to the negation of the application's
     * has-notifications binding.
     */
    @FXML
    Button notificationsButton;

    /**
     * The three theme items are joined into themeToggleGroup in setupThemeMenu, which maps the
     * selected item to an application theme.
     */
    @FXML
    private RadioMenuItem lightThemeMenuItem;

    @FXML
    private RadioMenuItem darkThemeMenuItem;

    @FXML
    private RadioMenuItem hcThemeMenuItem;

    /**
     * Created here rather than in FXML. Its selected-toggle listener applies and saves the chosen
     * theme.
     */
    private final ToggleGroup themeToggleGroup = new ToggleGroup();

    // Pozycje menu, których widoczność zależy od licencji
    @FXML
    MenuItem bearerTokenMenuItem;

    /**
     * Visible only when the license contains the MCP feature, as decided by mcpDozwolony in
     * applyLicenseGatedMenuVisibility.
     */
    @FXML
    MenuItem mcpServerMenuItem;

    /**
     * Visible only with an UNLIMITED license. Each diagnostics handler also re-checks this through
     * diagnostykaDozwolona.
     */
    @FXML
    Menu diagnosticsMenu;

    /**
     * Stored in initialize. bundleString falls back to a default text when this is null or lacks
     * the key, while openMcpSettings and openBackupSettings read their keys directly.
     */
    private ResourceBundle resourceBundle;

    /**
     * The currently selected context, shared with FakturaTableManager and wireUi. The
     * constructor's listener reacts to changes, and setupButtons binds button states to whether it
     * is null.
     */
    @Getter
    private final ObjectProperty<Kontekst> kontekst = new SimpleObjectProperty<>();

    private final FakturaService fakturaService;

    private final SchematNumeracjiService schematNumeracjiService;

    private final UstawieniaService settingsService;

    private final LogManagerService logManagerService;

    private final UserManualService userManualService;

    private final InvoiceActionFactory invoiceActionFactory;

    private final InvoiceActionsController invoiceActions;

    private final PodmiotService podmiotService;

    private final KsefAuthService ksefAuthService;

    private final BackupService backupService;

    private final KsefSessionService ksefSessionService;

    private final KsefDeferredSendService ksefDeferredSendService;

    private final CashflowService cashflowService;

    /**
     * Optional injection, so this can be null. In that case kursNbpWTle returns null and
     * uzupelnijKursyNbpWTle returns without starting its thread.
     */
    @Inject(optional = true)
    private CurrencyConversionService currencyConversionService;

    // Jednowątkowy wykonawca dla kursu NBP w szczegółach faktury – zapytanie
    // nie blokuje wątku JavaFX
    private final ExecutorService kursyNbpSzczegolow = Executors.newSingleThreadExecutor(zadanie -> {
        Thread watek = new Thread(zadanie, "kurs-nbp-szczegoly");
        // Marked as a daemon so that an idle or busy rate lookup thread does not keep the JVM
        // running after the windows close.
        watek.setDaemon(true);
        return watek;
    });

    private final McpServerService mcpServerService;

    /**
     * Null until initialize creates it. The context listener checks for null because a context
     * change could in principle fire before initialize.
     */
    private DashboardManager dashboardManager;

    private CashflowChartManager cashflowChartManager;

    // Ostatnia prognoza – przekazywana oknu list cash-flow
    private CashflowForecast ostatniaPrognoza = CashflowForecast.empty(null, null);

    /**
     * Non-null only while the cash-flow lists window exists. The stage's onHidden handler resets
     * this field and cashflowListsController to null.
     */
    private Stage cashflowListsStage;

    /**
     * Paired with cashflowListsStage and cleared together with it. Code that pushes a forecast or
     * settlement markers checks it for null first.
     */
    private CashflowListsController cashflowListsController;

    /**
     * Owns the invoice table and its filters. It shares the kontekst property and reports criteria
     * changes back through setOnFilterCriteriaChanged.
     */
    private FakturaTableManager tableManager;

    private FakturaDetailsManager detailsManager;

    /**
     * Created lazily on the first click on the context label and reused afterwards. Its item list
     * is refreshed on every opening.
     */
    private KontekstSwitcherPopup kontekstSwitcherPopup;

    /**
     * Built in code rather than FXML. tableManager wraps it, its selection drives the details
     * pane, and showSaveDialog takes the owner window from it.
     */
    private TableView<FakturaDb> fakturyTableView;

    private InvoiceDetailsPane invoiceDetailsPane;

    /**
     * Set after each list load and cleared when a manual lookup finds nothing to send. It feeds
     * the disable binding of sendPendingButton.
     */
    private final SimpleBooleanProperty hasUnsentInvoices = new SimpleBooleanProperty(false);

    // Wersja aktualnie realizowanego żądania ładowania listy faktur. Każde nowe żądanie
    // (filtr, kontekst, odświeżenie) ją podbija, a wynik starszego żądania, który dotarł
    // później, jest odrzucany
    private final AtomicLong loadFakturyVersion = new AtomicLong();

    // Ostatnio zgłoszona liczba faktur offline po terminie – powiadomienie pojawia się
    // tylko przy jej zmianie
    private long ostatnioZgloszonePoTerminie;

    /**
     * Guards wireXmlDragHandlers so that the handlers go onto one scene only, even if setRootStage
     * is called again or the stage's scene changes later.
     */
    private boolean dragHandlersWired = false;

    /**
     * Guice constructor. Beyond storing the services, it builds the table, details pane and
     * managers and registers the MCP and context listeners, none of which need FXML controls at
     * this point.
     */
    @Inject
    public MainWindowController(FakturaService fakturaService,
                               SchematNumeracjiService schematNumeracjiService,
                               UstawieniaService settingsService,
                               LogManagerService logManagerService,
                               UserManualService userManualService,
                               InvoiceActionFactory invoiceActionFactory,
                               InvoiceActionsController invoiceActions,
                               PodmiotService podmiotService,
                               KsefAuthService ksefAuthService,
                               BackupService backupService,
                               KsefSessionService ksefSessionService,
                               KsefDeferredSendService ksefDeferredSendService,
                               CashflowService cashflowService,
                               McpServerService mcpServerService) {
        this.fakturaService = fakturaService;
        this.schematNumeracjiService = schematNumeracjiService;
        this.settingsService = settingsService;
        this.logManagerService = logManagerService;
        this.userManualService = userManualService;
        this.invoiceActionFactory = invoiceActionFactory;
        this.invoiceActions = invoiceActions;
        this.podmiotService = podmiotService;
        this.ksefAuthService = ksefAuthService;
        this.backupService = backupService;
        this.ksefSessionService = ksefSessionService;
        this.ksefDeferredSendService = ksefDeferredSendService;
        this.cashflowService = cashflowService;
        this.mcpServerService = mcpServerService;
        // The table view is created before tableManager because the manager wraps this instance,
        // and the selection listener added in initialize reads from it.
        this.fakturyTableView = new TableView<>();
        // With no context at start, the empty table offers a tile that opens context management.
        // The context listener later swaps it for a "no results" placeholder.
        this.fakturyTableView.setPlaceholder(EmptyStatePane.noContext(this::openKontekstManagement));
        this.invoiceDetailsPane = new InvoiceDetailsPane();

        // The manager receives the same kontekst property object, so it sees context changes
        // without being told separately.
        this.tableManager = new FakturaTableManager(fakturyTableView, kontekst);
        // Serwer MCP na osobnym wątku może zmienić faktury w bazie – odwzorowujemy to
        // w liście opóźnionym odświeżeniem z bieżącymi filtrami
        mcpServerService.addInvoicesChangedListener(
                () -> Platform.runLater(this::zaplanujOdswiezeniePoMcp));
        // The details manager gets callbacks instead of services. Each configure call below plugs
        // one behaviour of the details pane into this controller or into invoiceActions.
        this.detailsManager = new FakturaDetailsManager(invoiceDetailsPane);
        // The "add buyer to entities" action is available through isNabywcaInPodmioty, which is
        // false without a context, and runs addNabywcaToPodmioty.
        this.detailsManager.configureAddNabywcaToPodmioty(this::isNabywcaInPodmioty,
                this::addNabywcaToPodmioty);
        // The details pane asks findProformaSettlement for the number of the invoice issued from a
        // proforma, which is null without a context.
        this.detailsManager.configureProformaSettlement(this::findProformaSettlement);
        // Saving the locally editable accounting fields goes through saveLocalAccountingFields,
        // which persists them and marks the edit saved.
        this.detailsManager.configureLocalEditSave(this::saveLocalAccountingFields);
        // The pane buttons for edit, preview, PDF, send and correction reuse the same handlers as
        // the table's context menu.
        this.detailsManager.configureActionHandlers(
                invoiceActions::handleEditInvoice,
                invoiceActions::handlePreview,
                invoiceActions::handleGeneratePdf,
                invoiceActions::handleGenerateAndSendXml,
                invoiceActions::handleIssueCorrection);
        // Predicates that decide whether each pane action is allowed for the shown invoice, using
        // the table manager's rules.
        this.detailsManager.configureActionPredicates(
                FakturaTableManager::canEditOrDeleteInvoice,
                tableManager::canSendToKsef,
                tableManager::canIssueCorrection);
        // QR codes are built with the NIP of the context current at call time, and with null when
        // no context is selected.
        this.detailsManager.configureQrCodes(inv -> invoiceActionFactory.kodyQr(inv,
                kontekst.get() != null ? kontekst.get().getNip() : null));
        // The NBP rate lookup for the details pane runs on the kursyNbpSzczegolow executor through
        // kursNbpWTle.
        this.detailsManager.configureKursNbp(this::kursNbpWTle);
        // The UPO action is offered only for sales invoices whose UPO invoiceActions reports as
        // available.
        this.detailsManager.configureUpoAction(invoiceActions::handlePreviewUpo,
                inv -> tableManager.isSalesInvoice(inv) && invoiceActions.isUpoAvailableForInvoice(inv));

        // Runs on each change of the selected context. Everything tied to the old context is
        // dropped first, then the label, placeholder and table are set up for the new value.
        kontekst.addListener((obs, oldVal, newVal) -> {
            // Cache UPO jest przypisany do kontekstu – przy zmianie odrzucamy go
            if (invoiceActions != null) {
                invoiceActions.clearUpoCache();
            }
            // Wykresy dotyczyły poprzedniego kontekstu – czyścimy je od razu po zmianie,
            // nie dopiero gdy dojdą dane nowego
            if (dashboardManager != null) {
                dashboardManager.updateCharts(FakturaChartData.empty());
            }
            if (cashflowChartManager != null) {
                cashflowChartManager.clear();
            }
            // Prognoza i rozliczenia dotyczyły poprzedniego kontekstu – okno list musi zginąć
            closeCashflowLists();
            // For a new context, the placeholder becomes "no results" with a reset-filters action,
            // and the table returns to its default filters for that context.
            if (newVal != null) {
                kontekstLabel.setText(newVal.getNazwa() + " (" + newVal.getNip() + ")");
                fakturyTableView.setPlaceholder(EmptyStatePane.noResults(tableManager::applyDefaultFilters));
                tableManager.applyDefaultFilters();
            } else {
                kontekstLabel.setText("Wybierz kontekst");
                fakturyTableView.setPlaceholder(EmptyStatePane.noContext(this::openKontekstManagement));
                // With no context, the table data is cleared and the placeholder points back to
                // context management.
                tableManager.clearData();
            }
            // Aktualizuj kontekst w StatusBar
            if (statusBar != null) {
                // The status bar may not exist yet, so it is updated only after setupStatusBar has
                // run.
                statusBar.setKontekst(newVal);
            }
        });
    }

    /**
     * Otwiera okno zarządzania kontekstami – akcja kafelka „Wybierz kontekst” na pustej liście.
     */
    private void openKontekstManagement() {
        // Firing the button reuses whatever action the button carries. The null check covers a
        // missing button in the layout.
        if (kontekstManagementButton != null) {
            kontekstManagementButton.fire();
        }
    }

    /**
     * Builds the status bar once initialize knows the resource bundle, fills in the static version
     * and environment info, and then queries the session and offline indicators.
     */
    private void setupStatusBar(ResourceBundle resourceBundle) {
        if (statusBarContainer == null) {
            // Brak kontenera paska statusu w layoucie
            return;
        }

        statusBar = new StatusBar(resourceBundle);
        HBox.setHgrow(statusBar, Priority.ALWAYS);
        // setAll replaces whatever the container held, so the status bar is its only child.
        statusBarContainer.getChildren().setAll(statusBar);

        statusBar.setVersion(KsefEnvironment.wersjaProgramu());  // Ustaw wersję
        statusBar.setEnvironment(KsefEnvironment.srodowisko(), KsefEnvironment.pelnyAdresApi());
        // The context is passed in directly because the context listener skips status bar updates
        // while the bar is null.
        statusBar.setKontekst(kontekst.get());
        refreshSessionIndicator();
        refreshOfflineIndicator();
    }

    /**
     * Wczytuje preferencje widoczności panelu szczegółów i wykresów z ustawień
     * i aplikuje je do aktualnego layoutu. Wartości są domyślnie `true`
     * (panel i wykresy widoczne) — przy pierwszym uruchomieniu ustawień jeszcze nie ma.
     */
    private void loadVisibilityPreferences() {
        // Anything other than "false" (ignoring case) counts as visible. For example, "TRUE",
        // "yes" or an empty value all give true.
        String dpv = settingsService.getGlobalSetting("ui.detailsPanel.visible", "true");
        this.detailsPanelVisible = !"false".equalsIgnoreCase(dpv);
        String cv = settingsService.getGlobalSetting("ui.charts.visible", "true");
        this.chartsVisible = !"false".equalsIgnoreCase(cv);

        // Both toggle buttons are synced to the loaded values before applyChartsVisibility runs,
        // so their later fire() calls flip from the correct state.
        if (masterDetails != null) {
            masterDetails.setShowDetailNode(this.detailsPanelVisible);
        }
        if (chartsToggleButton != null) {
            chartsToggleButton.setSelected(this.chartsVisible);
        }
        if (detailsPanelToggleButton != null) {
            detailsPanelToggleButton.setSelected(this.detailsPanelVisible);
        }
        applyChartsVisibility();
    }

    /// Dodaje/usuwa dashboard z dzieci [mainSplitPane] zgodnie z [#chartsVisible]. Używa
    /// dodawania/usuwania (a nie [javafx.scene.Node#setVisible]), żeby nie zostawiać
    /// pustego miejsca po zwinięciu.
    private void applyChartsVisibility() {
        // Without the dashboard or the split pane in the layout, there is nothing to move.
        if (dashboardBox == null || mainSplitPane == null) {
            return;
        }
        // The presence check keeps dashboardBox in the items at most once and makes repeated calls
        // no-ops.
        boolean present = mainSplitPane.getItems().contains(dashboardBox);
        if (chartsVisible && !present) {
            mainSplitPane.getItems().add(dashboardBox);
            // 75% lewa, 25% prawa
            mainSplitPane.setDividerPositions(0.75);
        } else if (!chartsVisible && present) {
            mainSplitPane.getItems().remove(dashboardBox);
        }
    }

    /**
     * Fires the button when it exists, so the button's selection, onAction and stored state stay
     * aligned. Otherwise it applies the inverted state directly.
     */
    private void toggleDetailsPanelVisibility() {
        if (detailsPanelToggleButton != null) {
            detailsPanelToggleButton.fire();
        } else {
            applyDetailsPanelVisibility(!detailsPanelVisible);
        }
    }

    /**
     * Same pattern as the details toggle, for the dashboard column and F8.
     */
    private void toggleChartsVisibility() {
        if (chartsToggleButton != null) {
            chartsToggleButton.fire();
        } else {
            applyChartsVisibilityState(!chartsVisible);
        }
    }

    /**
     * Called after JavaFX has already flipped the toggle, so isSelected is the new requested
     * state.
     */
    @FXML
    public void toggleDetailsPanelClick(ActionEvent event) {
        applyDetailsPanelVisibility(detailsPanelToggleButton.isSelected());
    }

    /**
     * Applies the toggle button's new selection as the dashboard visibility.
     */
    @FXML
    public void toggleChartsClick(ActionEvent event) {
        applyChartsVisibilityState(chartsToggleButton.isSelected());
    }

    /**
     * Returns early on an unchanged value, so re-applying the same state does not write the
     * setting again. The save runs on a fresh thread to keep the JavaFX thread free.
     */
    private void applyDetailsPanelVisibility(boolean visible) {
        if (visible == this.detailsPanelVisible) {
            return;
        }
        this.detailsPanelVisible = visible;
        if (masterDetails != null) {
            masterDetails.setShowDetailNode(visible);
        }
        new Thread(() -> settingsService.saveGlobalSetting("ui.detailsPanel.visible",
                Boolean.toString(visible))).start();
    }

    /**
     * Updates the flag before applyChartsVisibility because that method reads chartsVisible, not
     * its argument.
     */
    private void applyChartsVisibilityState(boolean visible) {
        if (visible == this.chartsVisible) {
            return;
        }
        this.chartsVisible = visible;
        applyChartsVisibility();
        new Thread(() -> settingsService.saveGlobalSetting("ui.charts.visible",
                Boolean.toString(visible))).start();
    }

    /**
     * Rejestruje skróty klawiszowe na poziomie sceny; jeśli scena jeszcze nie istnieje,
     * czeka na jej podpięcie.
     */
    private void setupAccelerators() {
        // Accelerators need a scene. When the scene is not attached yet, a listener registers them
        // on the first non-null scene.
        if (mainContent == null) {
            return;
        }
        if (mainContent.getScene() != null) {
            registerAcceleratorsTo(mainContent.getScene());
        } else {
            // Scene jeszcze nie wystawiona – poczekaj na zamontowanie
            mainContent.sceneProperty().addListener((obs, oldScene, newScene) -> {
                if (newScene != null) {
                    registerAcceleratorsTo(newScene);
                }
            });
        }
    }

    /**
     * Dodaje skróty do sceny. Część skrótów jest powiązana z przyciskiem
     * (issueInvoiceButton itp.) — klawiatura działa nawet gdy fokus
     * jest w TableView.
     */
    private void registerAcceleratorsTo(Scene scene) {
        // Shortcuts tied to a button respect that button's disabled state and extend its tooltip.
        // Those with a null button (F5, Shortcut+F, F4, F8) run unconditionally.
        bindAccelerator(scene, KeyCombination.keyCombination("Shortcut+N"),
                issueInvoiceButton, () -> issueInvoice(null),
                "tooltip.issueInvoice");
        bindAccelerator(scene, KeyCombination.keyCombination("F5"),
                null, () -> tableManager.reloadUsingCurrentFilters(),
                null);
        bindAccelerator(scene, KeyCombination.keyCombination("Shortcut+F"),
                null, () -> tableManager.focusGlobalFilter(),
                null);
        bindAccelerator(scene, KeyCombination.keyCombination("Delete"),
                deleteInvoiceButton, () -> deleteInvoiceAction(null),
                "tooltip.deleteInvoice");
        bindAccelerator(scene, KeyCombination.keyCombination("Shortcut+E"),
                exportInvoicesButton, () -> exportInvoices(null),
                "tooltip.exportInvoices");
        bindAccelerator(scene, KeyCombination.keyCombination("Shortcut+L"),
                loadInvoicesFromKsef, () -> loadInvoices(null),
                "tooltip.loadInvoicesFromKsef");
        // F4/F8 — przełączniki panelu szczegółów i wykresów
        bindAccelerator(scene, KeyCombination.keyCombination("F4"),
                null, this::toggleDetailsPanelVisibility, null);
        bindAccelerator(scene, KeyCombination.keyCombination("F8"),
                null, this::toggleChartsVisibility, null);
    }

    /**
     * Wiąże skrót z akcją i dopisuje skrót do tooltipa przycisku. Pomija wykonanie,
     * gdy przycisk jest wyłączony.
     */
    private void bindAccelerator(Scene scene, KeyCombination combo, ButtonBase button,
                                 Runnable action, String tooltipKey) {
        // The disabled check runs at key press time, so bindings from setupButtons govern
        // shortcuts as well. For example, Delete with no editable selection does nothing.
        scene.getAccelerators().put(combo, () -> {
            if (button != null && button.isDisable()) {
                return;
            }
            action.run();
        });
        if (button != null && tooltipKey != null) {
            // Tooltip texts come from the Polish messages bundle loaded here by name, not from the
            // bundle passed to initialize.
            ResourceBundle bundle = ResourceBundle.getBundle(
                    "eu.ixrifen.eu.ewkadesktop.i18n.messages",
                    java.util.Locale.forLanguageTag("pl"));
            Tooltip tooltip = button.getTooltip();
            if (tooltip == null) {
                tooltip = new Tooltip();
                button.setTooltip(tooltip);
            }
            // The key hint is appended to the bundle text. Shortcut shows as Ctrl on Windows and
            // Linux and as Cmd on macOS, so Shortcut+N reads as "(Ctrl+N)" on Windows.
            tooltip.setText(bundle.getString(tooltipKey) + " (" + combo.getDisplayText() + ")");
        }
    }

    /**
     * Passes the application to invoiceActions, registers table selection as the invoice
     * navigator, and applies the license-gated menu visibility, which needs the application's
     * license.
     */
    @Override
    public void setApplication(EwkaDesktopApplication application) {
        super.setApplication(application);
        if (invoiceActions != null) {
            invoiceActions.setApplication(application);
        }
        // Nawigacja do faktury z innych okien zaznacza ją w tabeli
        if (application != null && tableManager != null) {
            // Other windows can ask the application to show an invoice, and this makes that
            // request select the row in this table.
            application.setInvoiceNavigator(tableManager::selectInvoice);
        }
        applyLicenseGatedMenuVisibility();
    }

    /**
     * Pokazuje pozycje menu zależne od licencji: bearer token i diagnostykę tylko przy
     * licencji UNLIMITED, MCP tylko z funkcją MCP. Wołane przy podpięciu aplikacji
     * oraz po zmianie licencji w czasie działania.
     */
    private void applyLicenseGatedMenuVisibility() {
        // Computed once and used for both the bearer-token item and the diagnostics menu. The MCP
        // item has its own feature check.
        boolean unlimited = isUnlimitedLicense();
        if (bearerTokenMenuItem != null) {
            bearerTokenMenuItem.setVisible(unlimited);
        }
        if (diagnosticsMenu != null) {
            diagnosticsMenu.setVisible(unlimited);
        }
        if (mcpServerMenuItem != null) {
            mcpServerMenuItem.setVisible(mcpDozwolony());
        }
    }

    /**
     * False when the application is not attached yet, so the MCP menu stays hidden until
     * setApplication runs.
     */
    private boolean mcpDozwolony() {
        return getApplication() != null && LicenseFeatureGuard.isFeatureAllowed(
                getApplication().getLicenseFileDto(), LicenseFeature.MCP);
    }

    /**
     * Otwiera okno ustawień serwera MCP, modalne względem okna głównego.
     */
    public void openMcpSettings(ActionEvent actionEvent) {
        if (!mcpDozwolony()) {
            // Pozycja menu jest i tak ukryta, ale bramkę zostawiamy na wypadek,
            // gdyby kontroler wywołano z innej ścieżki
            log.warn("Próba otwarcia ustawień MCP bez licencji z funkcją MCP — odmowa.");
            return;
        }
        // Loads the settings window as a separate stage, window-modal to the main stage, and
        // blocks until it closes.
        ViewHelper vh = getApplication().loadStage("fxml/util/mcp-settings.fxml");
        Stage stage = vh.getStage();
        stage.setTitle(resourceBundle.getString("mcp.settings.title"));
        stage.initOwner(getRootStage());
        stage.initModality(Modality.WINDOW_MODAL);
        stage.showAndWait();
    }

    /**
     * Passes the stage to invoiceActions and sets up XML drag and drop on it. A null stage skips
     * the drag-and-drop setup.
     */
    @Override
    public void setRootStage(Stage rootStage) {
        super.setRootStage(rootStage);
        if (invoiceActions != null) {
            invoiceActions.setRootStage(rootStage);
        }
        if (rootStage != null) {
            registerXmlDragAndDrop(rootStage);
        }
    }

    /**
     * Runs after FXML injection. Order matters: wireUi and setupTable come before the table
     * content is placed into masterDetails, and setupButtons needs the table's selection model
     * that the constructor created.
     */
    @Override
    public void initialize(java.net.URL url, ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;

        // Adapter through which invoiceActions asks this controller to show validation and
        // send-error dialogs without knowing the window layout.
        InvoiceActionUiCallbacks callbacks = new InvoiceActionUiCallbacks() {
            @Override
            public void showValidationResults(FakturaDb invoice, List<ExtendedValidationMessage> issues) {
                openModalAndWait("fxml/validation-results.fxml", null,
                        ctrl -> ((ValidationResultsController) ctrl).displayExtended(invoice, issues));
            }

            @Override
            public void showXsdValidationResults(FakturaDb invoice, List<String> errors) {
                openModalAndWait("fxml/validation-results.fxml", null,
                        ctrl -> ((ValidationResultsController) ctrl).displayXsd(invoice, errors));
            }

            @Override
            public void showValidationSuccess(FakturaDb invoice) {
                showValidationSuccessDialog(invoice);
            }

            @Override
            public void showKsefSendError(Throwable error) {
                // A send that KSeF has not finished processing yet gets an information dialog
                // instead of an error, using the same formatted content.
                if (KsefSendErrorFormatter.isPending(error)) {
                    // KSeF nie zwrócił jeszcze statusu – informacja zamiast błędu
                    getApplication().showAlert(
                            "Wysyłka do KSeF",
                            "KSeF nie zwrócił jeszcze statusu faktury",
                            KsefSendErrorFormatter.buildDialogContent(error),
                            Alert.AlertType.INFORMATION);
                    return;
                }
                getApplication().showAlert(
                        "Wysyłka do KSeF",
                        "Nie udało się wysłać faktury do KSeF",
                        KsefSendErrorFormatter.buildDialogContent(error),
                        Alert.AlertType.ERROR);
            }
        };

        // Gives invoiceActions the masker, content node, table and context it needs for its own
        // background tasks before the table is configured.
        invoiceActions.wireUi(maskerPane, mainContent, tableManager, fakturyTableView, kontekst, callbacks);
        tableManager.setupTable();
        // Every change of filter criteria in the table manager triggers loadFakturyByCriteria.
        tableManager.setOnFilterCriteriaChanged(this::loadFakturyByCriteria);
        // Positional list of context-menu handlers. The order has to match the parameters of
        // setMenuActions, so reordering here would wire the wrong actions.
        tableManager.setMenuActions(
                invoiceActions::handleGenerateXml,
                invoiceActions::handleGenerateAndSendXml,
                invoiceActions::handleIssueOffline,
                this::canIssueOffline,
                invoiceActions::handleGeneratePdf,
                invoiceActions::handleSaveUpoXml,
                invoiceActions::handlePreviewUpo,
                invoiceActions::handleExportUpoPdf,
                invoiceActions::handleQrcodeAndUrl,
                invoiceActions::handlePreview,
                invoiceActions::handleValidate,
                invoiceActions::handleIssueCorrection,
                invoiceActions::handleIssueSimilar,
                invoiceActions::handleIssueVatFromProforma,
                invoiceActions::handleEditInvoice,
                invoiceActions::handleDeleteInvoice,
                invoiceActions::isUpoAvailableForInvoice
        );
        tableManager.setStatusCheckAction(invoiceActions::handleCheckKsefStatus);
        // The technical-correction action is offered for rows where KorektaTechniczna.wymagana
        // returns true.
        tableManager.setTechnicalCorrectionAction(invoiceActions::handleTechnicalCorrection,
                KorektaTechniczna::wymagana);

        // Przywróć ostatnio wybrany zestaw widocznych kolumn i zapisuj każdą zmianę.
        // Format identyfikatorów kolumn to ciąg po przecinkach.
        String visibleCsv = settingsService.getGlobalSetting("ui.table.visibleColumns", "");
        // The stored value is split on commas, trimmed and stripped of empty parts. For example,
        // "nr, ,kwota" becomes [nr, kwota], and a blank setting leaves the default columns.
        if (visibleCsv != null && !visibleCsv.isBlank()) {
            tableManager.applyVisibleColumns(
                    Arrays.stream(visibleCsv.split(","))
                            .map(String::trim)
                            .filter(s -> !s.isEmpty())
                            .toList());
        }
        // Each column change is joined back into CSV and saved on its own thread, so reopening the
        // program restores the last set.
        tableManager.setOnVisibleColumnsChanged(ids -> {
            String csv = String.join(",", ids);
            new Thread(() -> settingsService.saveGlobalSetting("ui.table.visibleColumns", csv)).start();
        });

        // Konfiguracja MasterDetailPane: master = tabela faktur, detail = FakturaDetails
        masterDetails.setMasterNode(tableManager.getTableContent());
        // The details pane built in the constructor becomes the detail node, docked on the right
        // without animation.
        masterDetails.setDetailNode(invoiceDetailsPane);
        masterDetails.setDetailSide(Side.RIGHT);
        masterDetails.setAnimated(false);

        // Inicjalizuj dashboard manager
        dashboardManager = new DashboardManager(invoicesPieChart, financialLineChart);
        // Custom legends from the managers are inserted right below each chart when the chart's
        // parent is a VBox.
        installChartLegend(invoicesPieChart, dashboardManager.buildPieLegend());
        installChartLegend(financialLineChart, dashboardManager.buildLineLegend());
        // The cash-flow manager draws the weekly bars and shows the empty label when appropriate.
        cashflowChartManager = new CashflowChartManager(cashflowBarChart, cashflowEmptyLabel);
        // Wybranie tygodnia na wykresie otwiera listy cash-flow w osobnym oknie
        cashflowChartManager.setOnWeekSelected(this::openCashflowLists);
        // Same legend placement as for the other charts.
        installChartLegend(cashflowBarChart, cashflowChartManager.buildLegend());

        // Układ sekcji wykresów wraz z ich opisami
        new ChartsLayoutManager().zainstaluj(
                chartsBox, cashflowBarChart == null
                        ? null : (VBox) cashflowBarChart.getParent(),
                List.of(pieChartDescription, lineChartDescription, cashflowDescription));

        // Placeholder text shown until a context is selected. The context listener replaces it
        // later.
        kontekstLabel.setText("Wybierz kontekst");

        // Dostępność przycisków zależna od kontekstu i zaznaczenia
        setupButtons();

        // Inicjalizuj StatusBar
        setupStatusBar(resourceBundle);

        // Wczytaj preferencje widoczności panelu szczegółów i wykresów
        loadVisibilityPreferences();

        // Motyw i przycisk powiadomień — po zamontowaniu stage/sceny
        Platform.runLater(this::setupThemeMenu);
        Platform.runLater(this::setupNotificationsButton);
        // Skróty klawiszowe — po podpięciu sceny
        Platform.runLater(this::setupAccelerators);

        // Listener selekcji tabeli → panel szczegółów
        fakturyTableView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> detailsManager.updateDetails(newVal));

        // Domyślny stan SplitPane: 75% lewa (mainContent), 25% prawa (dashboard)
        // Uruchom na Platform.runLater żeby mieć pewność, że layout jest wyliczony
        Platform.runLater(() -> {
            // Runs after the first layout pass so that the divider fractions apply to real sizes,
            // which puts the table at 75 percent of the width.
            masterDetails.setDividerPosition(0.75);
            mainSplitPane.setDividerPositions(0.75, 0.25);
        });
    }

    /**
     * Usuwa wybraną fakturę (delegacja do InvoiceActionsController).
     */
    public void deleteInvoiceAction(ActionEvent actionEvent) {
        // Invoked by the button and by the Delete accelerator with a null event. Without a
        // selection it does nothing.
        FakturaDb selected = fakturyTableView.getSelectionModel().getSelectedItem();
        if (selected != null) {
            invoiceActions.handleDeleteInvoice(selected);
        }
    }

    /**
     * Otwiera faktura-form w trybie edycji (delegacja).
     */
    public void editInvoiceAction(ActionEvent actionEvent) {
        // Opens the selected invoice for editing through invoiceActions and ignores the call when
        // nothing is selected.
        FakturaDb selected = fakturyTableView.getSelectionModel().getSelectedItem();
        if (selected != null) {
            invoiceActions.handleEditInvoice(selected);
        }
    }

    /**
     * openModalAndWait blocks until the form closes, so the reload below runs afterwards,
     * including when the user cancelled.
     */
    public void issueInvoice(ActionEvent actionEvent) {
        openModalAndWait("fxml/faktura/faktura-form.fxml", null, controller -> {
            if (controller instanceof FakturaFormController formController) {
                formController.prepareNewInvoice();
            }
        });
        // Po zamknięciu modala odśwież listę
        tableManager.reloadUsingCurrentFilters();
    }

    /**
     * Same form as a normal invoice, prepared as a proforma, followed by a reload after it closes.
     */
    public void issueProformaInvoice(ActionEvent actionEvent) {
        openModalAndWait("fxml/faktura/faktura-form.fxml", null, controller -> {
            if (controller instanceof FakturaFormController formController) {
                formController.prepareNewProformaInvoice();
            }
        });
        tableManager.reloadUsingCurrentFilters();
    }

    /**
     * Advance invoices use their own form and controller. The instanceof check skips preparation
     * if a different controller comes back.
     */
    public void issueAdvanceInvoice(ActionEvent actionEvent) {
        openModalAndWait("fxml/faktura/zal-faktura-form.fxml", null, controller -> {
            if (controller instanceof ZalFakturaFormController zalController) {
                zalController.prepareNewZalInvoice();
            }
        });
        tableManager.reloadUsingCurrentFilters();
    }

    /**
     * Settlement invoices use their own form, and the table reloads after the modal closes.
     */
    public void issueSettlementInvoice(ActionEvent actionEvent) {
        openModalAndWait("fxml/faktura/roz-faktura-form.fxml", null, controller -> {
            if (controller instanceof RozFakturaFormController rozController) {
                rozController.prepareNewRozInvoice();
            }
        });
        tableManager.reloadUsingCurrentFilters();
    }

    public void issueCorrection(ActionEvent actionEvent) {
        invoiceActions.handleIssueNewCorrection();
    }

    /**
     * Runs the KSeF import built from the dialog request in the background. On success, the
     * notification, reload, skipped-document list, rate report and JPK hint follow one another in
     * that order.
     */
    public void runKsefImportTask(KsefImportRequest request) {
        Task<KsefImportWynik> task = invoiceActionFactory.createKsefLoadTask(request);
        executeBackgroundTask(task, maskerPane, mainContent,
                wynik -> {
                    // The success notification turns into a warning naming the skipped count when
                    // some documents were not saved.
                    if (wynik.pominiete().isEmpty()) {
                        getApplication().showNotification("Pobrano faktury z KSeF", "Sukces", "info");
                    } else {
                        getApplication().showNotification(
                                komunikatPominietych(wynik.pominiete().size()),
                                "Import z KSeF", "warning");
                    }
                    // The reload comes before the blocking dialogs below, so the table already
                    // shows the saved invoices while the user reads them.
                    tableManager.reloadUsingCurrentFilters();
                    pokazPominiete(wynik.pominiete());
                    showExchangeRateReport(wynik.raportKursow());
                    komunikatOkresowJpk(wynik.doDecyzjiOkresuJpk()).ifPresent(tresc ->
                            getApplication().showNotification(tresc, "Okresy ewidencji JPK", "info"));
                },
                error -> handleKsefImportError(error));
    }

    /**
     * Treść powiadomienia o pobranych fakturach sprzedaży, które czekają na weryfikację
     * okresu ewidencji JPK.
     *
     * @param doWeryfikacji liczba pobranych faktur do weryfikacji
     * @return treść powiadomienia albo pusty wynik, gdy nie ma czego weryfikować
     */
    static Optional<String> komunikatOkresowJpk(int doWeryfikacji) {
        // Zero or negative gives no message. For example, 3 yields a notification ending with the
        // count 3 and a pointer to the JPK periods menu.
        if (doWeryfikacji <= 0) {
            return Optional.empty();
        }
        return Optional.of("Pobrane faktury sprzedaży do weryfikacji okresu JPK: " + doWeryfikacji
                + ". Lista jest w menu Narzędzia → Okresy ewidencji JPK… — tam program podpowie"
                + " rodzaj obowiązku podatkowego, jeśli ma przesłanki.");
    }

    /**
     * Tekst powiadomienia po imporcie z KSeF, gdy program część dokumentów pominął.
     */
    static String komunikatPominietych(int liczba) {
        // The count and three Polish noun forms are passed to Liczebnik.zLiczba, which builds the
        // "Pominięto …" fragment.
        return "Pobrano faktury z KSeF. Pominięto "
                + Liczebnik.zLiczba(liczba, "dokument", "dokumenty", "dokumentów") + ".";
    }

    /// Tekst powiadomienia o niekompletnym imporcie; dopisuje liczbę pominiętych
    /// dokumentów, jeśli jakieś są.
    static String komunikatNiekompletnego(
            eu.ixrifen.eu.ewkadesktop.exceptions.KsefImportIncompleteException niekompletny) {
        // Without skipped documents, only the exception message is shown. Otherwise a second line
        // with the skipped count is added.
        int pominiete = niekompletny.getPominiete().size();
        if (pominiete == 0) {
            return niekompletny.getMessage();
        }
        return niekompletny.getMessage() + "\nPominięto "
                + Liczebnik.zLiczba(pominiete, "dokument", "dokumenty", "dokumentów") + ".";
    }

    /// Pokazuje dokumenty, które KSeF przekazał, ale program ich nie zapisał.
    /// Bez tego cicho brakowałoby faktur w liście, a użytkownik nie miałby skąd
    /// o nich wiedzieć.
    private void pokazPominiete(List<KsefPominietyDokument> pominiete) {
        // An empty list shows nothing. Otherwise the dialog is owned by the main stage and blocks
        // until closed.
        if (pominiete.isEmpty()) {
            return;
        }
        Alert okno = oknoPominietych(pominiete);
        okno.initOwner(getRootStage());
        okno.showAndWait();
    }

    /** Buduje okno z listą pominiętych dokumentów KSeF — osobno, żeby dało się je sprawdzić. */
    static Alert oknoPominietych(List<KsefPominietyDokument> pominiete) {
        // Static and without an owner so it can be built and inspected on its own. pokazPominiete
        // sets the owner before showing it.
        Alert alert = Dialogi.alert(
                Alert.AlertType.WARNING,
                "Pominięte dokumenty z KSeF",
                "Tych dokumentów z KSeF program nie zapisał",
                null);

        Label opis = new Label("Dokumenty pozostają w KSeF. Program zapisuje tylko faktury FA (3);"
                + " inne rodzaje dokumentów oraz dokumenty, których nie udało się odczytać albo"
                + " zapisać, są wymienione niżej.");
        opis.setWrapText(true);
        // Keeps the wrapped description at its full height so the resizable dialog cannot squeeze
        // it.
        opis.setMinHeight(Region.USE_PREF_SIZE);

        TextArea lista = new TextArea(pominiete.stream()
                .map(KsefPominietyDokument::opis)
                .collect(Collectors.joining("\n")));
        lista.setId("pominieteDokumentyKsef");
        lista.setEditable(false);
        lista.setWrapText(true);
        // One row per document plus one, kept between 3 and 15. For example, 1 document gives 3
        // rows, 5 give 6, and 20 give 15.
        lista.setPrefRowCount(Math.min(Math.max(pominiete.size() + 1, 3), 15));
        VBox.setVgrow(lista, Priority.ALWAYS);

        VBox tresc = new VBox(8, opis, lista);
        tresc.setPrefWidth(560);
        alert.getDialogPane().setContent(tresc);
        alert.setResizable(true);
        return alert;
    }

    private void handleKsefImportError(Throwable error) {
        // Walks the cause chain looking for an incomplete-import exception. The loop stops on null
        // or on an exception that is its own cause.
        for (Throwable t = error; t != null && t != t.getCause(); t = t.getCause()) {
            if (t instanceof eu.ixrifen.eu.ewkadesktop.exceptions.KsefImportIncompleteException incomplete) {
                // Część faktur została zapisana — lista musi to pokazać
                tableManager.reloadUsingCurrentFilters();
                getApplication().showNotification(komunikatNiekompletnego(incomplete),
                        "Import niekompletny", "error");
                pokazPominiete(incomplete.getPominiete());
                return;
            }
        }
        // Any other failure shows only the outer exception's message.
        getApplication().showNotification(
                "Nie udało się pobrać faktur: " + error.getMessage(),
                "Błąd",
                "error");
    }

    /**
     * Pokazuje raport weryfikacji kursu po imporcie: przy rozbieżnościach okno z raportem,
     * a gdy części kursów nie sprawdzono (dzień bez notowania, brak połączenia) —
     * krótkie powiadomienie. Gdy wszystko się zgadza, nic nie pokazuje.
     */
    private void showExchangeRateReport(ExchangeRateVerificationReport report) {
        // A null report means no verification ran, so nothing is shown.
        if (report == null) {
            return;
        }
        // Discrepancies open a blocking report dialog and return early, so the unverified-count
        // notification is not added on top.
        if (report.hasDiscrepancies()) {
            openModalAndWait("fxml/import/exchange-rate-report-dialog.fxml",
                    "Weryfikacja kursu walut — rozbieżności", controller -> {
                if (controller instanceof ExchangeRateReportController dialog) {
                    dialog.display(report);
                }
            });
            return;
        }
        if (report.unverifiedCount() > 0) {
            getApplication().showNotification(
                    komunikatNiezweryfikowanychKursow(report.unverifiedCount()),
                    "Weryfikacja kursu walut",
                    "warning");
        }
    }

    /** Tekst powiadomienia, gdy nie zweryfikowano kursu części faktur walutowych. */
    static String komunikatNiezweryfikowanychKursow(int liczba) {
        // Builds the notice for currency invoices whose rate could not be checked, using the
        // genitive noun forms the sentence needs.
        String faktury = Liczebnik.zLiczba(liczba,
                "faktury walutowej", "faktur walutowych", "faktur walutowych");
        return "Nie zweryfikowano kursu " + faktury + " (brak notowania lub brak połączenia).";
    }

    /**
     * The dialog's confirm action calls runKsefImportTask with the request it builds.
     */
    public void loadInvoices(ActionEvent actionEvent) {
        openModalAndWait("fxml/ksef/ksef-import-dialog.fxml", "Pobieranie faktur z KSeF", controller -> {
            if (controller instanceof KsefImportDialogController dialog) {
                dialog.setOnConfirmAction(this::runKsefImportTask);
            }
        });
    }

    /**
     * Pobiera z KSeF pojedynczą fakturę po jej numerze KSeF.
     */
    public void loadInvoiceByNumber(ActionEvent actionEvent) {
        // Fetching by number needs a context, so the call stops with a warning when none is
        // selected.
        if (kontekst.get() == null) {
            getApplication().showNotification("Wybierz kontekst przed pobraniem faktury.", "Brak kontekstu", "warning");
            return;
        }
        Dialog<String> okno = OknoNumeruKsef.utworz();
        okno.initOwner(getRootStage());
        // A cancelled dialog returns an empty Optional, and then no fetch starts.
        okno.showAndWait().ifPresent(this::runKsefPobranieTask);
    }

    /**
     * Reserves the KSeF fetch slot first, and refuses with a warning when another fetch, context
     * change or license change holds it.
     */
    void runKsefPobranieTask(String numerKsef) {
        if (!invoiceActionFactory.zarezerwujPobieranieKsef()) {
            getApplication().showNotification(
                    "Trwa już pobieranie faktur z KSeF albo zmiana kontekstu lub licencji. Spróbuj ponownie po jego zakończeniu.",
                    "Pobieranie faktury z KSeF",
                    "warning");
            return;
        }

        // A missing setting means "true". Any stored text other than "true" (ignoring case) turns
        // rate verification off.
        boolean weryfikujKurs = Boolean.parseBoolean(
                settingsService.getGlobalSetting("import.verifyExchangeRates", "true"));
        // If building or starting the task throws, the finally block releases the reservation.
        // Once the task is handed over, this method does not release it.
        boolean wystartowalo = false;
        try {
            Task<KsefPobraniePoNumerzeWynik> task = invoiceActionFactory.createKsefPobranieTask(numerKsef, weryfikujKurs);
            executeBackgroundTask(task, maskerPane, mainContent,
                    this::pokazWynikPobraniaPoNumerze,
                    error -> getApplication().showNotification(
                            komunikatBleduPobraniaPoNumerze(error),
                            "Pobieranie faktury z KSeF",
                            "error"));
            wystartowalo = true;
        } finally {
            if (!wystartowalo) {
                invoiceActionFactory.zwolnijPobieranieKsef();
            }
        }
    }

    /// Sam pobrany wynik jest sukcesem — uwagi walutowe pokazujemy osobno.
    private void pokazWynikPobraniaPoNumerze(KsefPobraniePoNumerzeWynik wynik) {
        // A successful fetch reloads the table first, and metadata warnings, rate results and the
        // JPK hint follow as separate notifications.
        tableManager.reloadUsingCurrentFilters();
        getApplication().showNotification(
                "Pobrano fakturę z KSeF.",
                "Sukces",
                "info");
        // Each metadata warning from the fetch gets its own notification.
        wynik.pobranie().ostrzezenia().forEach(ostrzezenie ->
                getApplication().showNotification(ostrzezenie, "Metadane KSeF", "warning"));
        showExchangeRateReport(wynik.raportKursow());
        // An unverified rate is a warning next to the success message, not a failure, because the
        // invoice is already stored.
        if (!wynik.kursZweryfikowany()) {
            getApplication().showNotification(
                    "Faktura jest zapisana, ale nie zweryfikowano kursu waluty.",
                    "Weryfikacja kursu walut",
                    "warning");
        }
        komunikatOkresowJpk(wynik.doDecyzjiOkresuJpk()).ifPresent(tresc ->
                getApplication().showNotification(tresc, "Okresy ewidencji JPK", "info"));
    }

    /// Komunikat z KsefPobranieException w łańcuchu przyczyn, a bez niego
    /// ogólny komunikat o nieudanym pobraniu.
    static String komunikatBleduPobraniaPoNumerze(Throwable error) {
        // Searches the cause chain for KsefPobranieException and uses its message. The walk ends
        // at null or at a self-referencing cause.
        for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof KsefPobranieException pobranie) {
                return pobranie.getMessage();
            }
        }
        return "Nie udało się pobrać faktury z KSeF. Niczego nie zapisano.";
    }

    /**
     * Wyszukuje faktury sprzedażowe niewysłane do KSeF dla aktualnego kontekstu
     * i otwiera dialog wysyłki z ich listą.
     */
    @FXML
    public void sendPendingInvoices(ActionEvent actionEvent) {
        // The context is captured once so the background task queries the NIP selected at click
        // time.
        eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst current = kontekst.get();
        if (current == null) {
            getApplication().showNotification("Wybierz kontekst przed wysyłką.", "Brak kontekstu", "warning");
            return;
        }

        // The lookup runs off the JavaFX thread, and its message appears on the masker while it
        // runs.
        Task<List<FakturaDb>> task = new Task<>() {
            @Override
            protected List<FakturaDb> call() throws Exception {
                updateMessage("Wyszukiwanie niewysłanych faktur...");
                return fakturaService.findUnsentSalesInvoices(current.getNip());
            }
        };

        // A null or empty result disables the send button instead of opening an empty dialog.
        executeBackgroundTask(task, maskerPane, mainContent, unsent -> {
            if (unsent == null || unsent.isEmpty()) {
                getApplication().showNotification("Brak niewysłanych faktur sprzedażowych do wysłania.", "Wysyłka do KSeF", "info");
                // Wszystkie faktury wysłane — wyłącz przycisk
                hasUnsentInvoices.set(false);
                return;
            }
            openBatchSendDialog(unsent);
        }, error -> getApplication().showNotification(
                "Nie udało się pobrać niewysłanych faktur: " + error.getMessage(),
                "Błąd",
                "error")
        );
    }

    /**
     * The dialog shows the unsent invoices, and its confirm action starts runBatchSendTask with
     * the chosen subset.
     */
    private void openBatchSendDialog(List<FakturaDb> unsent) {
        openModalAndWait("fxml/ksef/ksef-batch-send-dialog.fxml", "Wyślij oczekujące do KSeF", ctrl -> {
            if (ctrl instanceof KsefBatchSendDialogController dialog) {
                dialog.setOnConfirmAction(this::runBatchSendTask);
                dialog.display(unsent);
            }
        });
    }

    /**
     * After the batch, the table reloads, the session indicator refreshes because a session may
     * have opened, and the summary is shown.
     */
    private void runBatchSendTask(List<FakturaDb> faktury) {
        Task<KsefBatchSendResult> task = invoiceActionFactory.createKsefBatchSendTask(faktury);
        executeBackgroundTask(task, maskerPane, mainContent, result -> {
            tableManager.reloadUsingCurrentFilters();
            refreshSessionIndicator();  // po wysyłce — sesja mogła zostać otwarta
            showBatchSendSummary(result);
        }, error -> getApplication().showNotification(
                "Nie udało się wysłać faktur: " + error.getMessage(),
                "Błąd wysyłki",
                "error")
        );
    }

    /**
     * Pokazuje podsumowanie wysyłki w powiadomieniu, a gdy część faktur jest
     * w przetwarzaniu przez KSeF lub wymaga uwagi — także okno ze szczegółami.
     * Faktury w przetwarzaniu mają osobny opis, żeby nie wysyłać ich ponownie.
     */
    private void showBatchSendSummary(KsefBatchSendResult result) {
        // Chooses the notification level. No retryable failures gives info, even if nothing was
        // sent. Retryable failures with nothing sent or pending give error, and otherwise warning.
        // For example, 3 ok and 1 retryable gives warning.
        long ok = result.successCount();
        long wPrzetwarzaniu = result.pendingCount();
        long doPonowienia = result.retryableCount();
        String type = doPonowienia == 0 ? "info"
                : (ok + wPrzetwarzaniu == 0 ? "error" : "warning");
        StringBuilder msg = new StringBuilder();
        // For 3 sent out of 5, the message starts "Wysłano 3 z 5.", and pending or retryable
        // counts are appended only when above zero.
        msg.append("Wysłano ").append(ok).append(" z ").append(result.totalCount()).append(".");
        if (wPrzetwarzaniu > 0) {
            msg.append(" W przetwarzaniu przez KSeF: ").append(wPrzetwarzaniu)
                    .append(" (nie wysyłaj ich ponownie).");
        }
        if (doPonowienia > 0) {
            msg.append(" Wymaga uwagi: ").append(doPonowienia).append(".");
        }
        getApplication().showNotification(msg.toString(), "Wysyłka do KSeF", type);
        // The details window opens only when there is something pending or needing attention,
        // after the notification.
        if (doPonowienia > 0 || wPrzetwarzaniu > 0) {
            openModalAndWait("fxml/ksef/ksef-batch-send-summary.fxml", "Wysyłka do KSeF — szczegóły", ctrl -> {
                if (ctrl instanceof KsefBatchSendSummaryController dialog) {
                    dialog.display(result);
                }
            });
        }
    }

    /**
     * Wysyła zaległe faktury wystawione offline dla aktualnego kontekstu.
     */
    @FXML
    public void sendDeferredOfflineInvoices(ActionEvent actionEvent) {
        // A context without a NIP is treated like no context.
        Kontekst aktualny = kontekst.get();
        if (aktualny == null || aktualny.getNip() == null) {
            getApplication().showNotification("Wybierz kontekst, dla którego wysłać zaległe faktury offline.",
                    "Wysyłka offline", "warning");
            return;
        }

        // This count runs on the JavaFX thread before the task starts, so an empty backlog
        // produces only an info message.
        long oczekujace = fakturaService.countOfflineDoWyslania(aktualny.getNip());
        if (oczekujace == 0) {
            getApplication().showNotification("Brak faktur wystawionych offline, które czekają na przesłanie do KSeF.",
                    "Wysyłka offline", "info");
            return;
        }

        // Invoices needing a technical correction are reported up front. The send task still runs
        // for the rest.
        int wymagajaceKorekty = ksefDeferredSendService.wymagajaceKorektyTechnicznej(aktualny.getNip()).size();
        if (wymagajaceKorekty > 0) {
            // Faktury odrzucone przez KSeF wymagają korekty technicznej — informujemy przed wysyłką
            getApplication().showNotification(
                    wymagajaceKorekty + " z nich KSeF odrzucił — tych nie wyślemy ponownie bez zmian."
                            + " Popraw fakturę i użyj akcji „Wyślij korektę techniczną” z menu kontekstowego listy faktur.",
                    "Faktury wymagające korekty technicznej",
                    "warning");
        }

        // After the deferred send, both the session and offline indicators refresh, because the
        // backlog and session state may have changed.
        Task<KsefBatchSendResult> task = invoiceActionFactory.createDeferredOfflineSendTask(aktualny.getNip());
        executeBackgroundTask(task, maskerPane, mainContent, result -> {
            tableManager.reloadUsingCurrentFilters();
            refreshSessionIndicator();
            refreshOfflineIndicator();
            showBatchSendSummary(result);
        }, error -> getApplication().showNotification(
                "Nie udało się wysłać zaległych faktur offline: " + error.getMessage(),
                "Błąd wysyłki",
                "error")
        );
    }

    /**
     * Czy fakturę można wystawić w trybie offline: nie jest jeszcze w trybie offline,
     * a aktualny kontekst jest gotowy do wystawiania offline.
     */
    private boolean canIssueOffline(FakturaDb faktura) {
        // Null or already-offline invoices cannot be issued offline, and neither can any invoice
        // when no context is ready for offline issuing.
        if (faktura == null || faktura.isTrybOffline()) {
            return false;
        }
        Kontekst aktualny = kontekst.get();
        return aktualny != null && invoiceActionFactory.gotowyDoWystawianiaOffline(aktualny.getNip());
    }

    /**
     * Odświeża wskaźnik zaległych faktur offline w pasku stanu (liczba faktur
     * czekających na wysyłkę oraz spośród nich tych po terminie — ostrzeżenie).
     */
    private void refreshOfflineIndicator() {
        // Without a status bar nothing is updated, and the overdue notification logic does not run
        // either.
        if (statusBar == null) {
            return;
        }
        Kontekst aktualny = kontekst.get();
        if (aktualny == null || aktualny.getNip() == null) {
            statusBar.setOfflineOczekujace(0, 0);
            return;
        }
        // Two queries to the deferred-send service: the total waiting and how many of those are
        // past the deadline.
        long oczekujace = ksefDeferredSendService.liczbaDoWyslania(aktualny.getNip());
        long poTerminie = ksefDeferredSendService.poTerminie(aktualny.getNip()).size();
        statusBar.setOfflineOczekujace(oczekujace, poTerminie);
        // Powiadomienie tylko przy zmianie liczby faktur po terminie
        if (poTerminie > 0 && poTerminie != ostatnioZgloszonePoTerminie) {
            // The notification repeats only when the overdue count changes. For example, 2 then 2
            // shows once, 3 shows again, and 0 resets so that a later 2 notifies anew.
            ostatnioZgloszonePoTerminie = poTerminie;
            getApplication().showNotification(komunikatFakturOfflinePoTerminie(poTerminie),
                    "Termin przesłania faktur offline", "warning");
        } else if (poTerminie == 0) {
            ostatnioZgloszonePoTerminie = 0;
        }
    }

    /// Treść powiadomienia o przekroczonym terminie przesłania faktur offline —
    /// wskazuje gotową ścieżkę zaradczą.
    static String komunikatFakturOfflinePoTerminie(long liczba) {
        // Three Polish forms cover the count's agreement, and the pronoun below switches between
        // singular and plural.
        String faktury = Liczebnik.zLiczba(liczba,
                "faktura wystawiona offline przekroczyła",
                "faktury wystawione offline przekroczyły",
                "faktur wystawionych offline przekroczyło");
        // A count of 1 uses the singular pronoun "ją", and any other count uses "je".
        return faktury + " termin przesłania do KSeF (koniec następnego dnia roboczego). "
                + "Wyślij " + (liczba == 1 ? "ją" : "je") + ": Narzędzia → Wyślij zaległe faktury offline.";
    }

    /**
     * Otwiera okno certyfikatów KSeF (offline) dla NIP-u aktualnego kontekstu.
     */
    @FXML
    public void showKsefCertificates(ActionEvent actionEvent) {
        // Offline certificates are issued for a specific NIP, so a blank or missing NIP stops
        // here.
        Kontekst aktualny = kontekst.get();
        if (aktualny == null || aktualny.getNip() == null || aktualny.getNip().isBlank()) {
            getApplication().showNotification("Wybierz kontekst — certyfikat Offline jest wystawiany dla konkretnego NIP-u.",
                    "Certyfikaty KSeF", "warning");
            return;
        }
        // The certificates controller gets the NIP before wczytaj loads its data. The modal blocks
        // until closed.
        openModalAndWait("fxml/ksef/ksef-certificates.fxml", "Certyfikaty KSeF (offline)", controller -> {
            if (controller instanceof KsefCertificatesController certyfikaty) {
                certyfikaty.setKontekstNip(aktualny.getNip());
                certyfikaty.wczytaj();
            }
        });
        // Zmiany certyfikatów mogą zmienić stan wskaźnika zaległych faktur
        refreshOfflineIndicator();
    }

    /**
     * Otwiera okno sesji KSeF, a po jego zamknięciu odświeża wskaźnik sesji.
     */
    public void showKsefSessions(ActionEvent actionEvent) {
        // Modal and blocking, so the indicator refresh below sees any session closed in the
        // window.
        openModalAndWait("fxml/ksef/ksef-sessions-list.fxml", "Sesje KSeF", null);
        // Sesja mogła zostać zamknięta w oknie sesji
        refreshSessionIndicator();
    }

    /**
     * Odświeża wskaźnik aktywnej sesji KSeF w pasku stanu.
     */
    private void refreshSessionIndicator() {
        // Shows the active session reference, which may be null, in the status bar.
        if (statusBar != null) {
            statusBar.setSessionReference(ksefSessionService.getActiveSessionReference());
        }
    }

    /**
     * Ręczny import faktur z wybranych plików FA(3) XML.
     */
    @FXML
    public void handleImportXml(ActionEvent actionEvent) {
        // Manual XML import needs a context, because the import task receives a snapshot of it.
        Kontekst current = kontekst.get();
        if (current == null) {
            getApplication().showNotification("Wybierz kontekst przed importem XML.", "Brak kontekstu", "warning");
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Wczytaj fakturę z XML");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Pliki XML FA(3)", "*.xml"));
        // Returns null when the user cancels, and that case is handled together with an empty
        // selection.
        List<File> files = chooser.showOpenMultipleDialog(getRootStage());
        if (files == null || files.isEmpty()) {
            return;
        }
        runXmlImportTask(files, current);
    }

    /**
     * Drag&drop plików FA(3)/UPO XML i folderów na okno główne. Handlery wpinane są
     * w scenę tylko raz.
     */
    private void registerXmlDragAndDrop(Stage rootStage) {
        // Drag-and-drop handlers need the scene, so they wait for it through the scene property
        // when it is absent.
        Scene scene = rootStage.getScene();
        if (scene != null) {
            wireXmlDragHandlers(scene);
        } else {
            // The listener may fire more than once, but wireXmlDragHandlers installs handlers only
            // on the first scene it gets.
            rootStage.sceneProperty().addListener((obs, oldScene, newScene) -> {
                if (newScene != null) {
                    wireXmlDragHandlers(newScene);
                }
            });
        }
    }

    /**
     * Installs drag-over, drag-exited and drop handlers on the scene. The "drag-over" style class
     * on the root gives visual feedback during a drag.
     */
    private void wireXmlDragHandlers(Scene scene) {
        if (dragHandlersWired) {
            return;
        }
        dragHandlersWired = true;
        // Copy is accepted only when at least one dragged item is a folder or an .xml file. The
        // style class is added once, not on every drag-over event.
        scene.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            if (db.hasFiles() && containsImportable(db.getFiles())) {
                event.acceptTransferModes(TransferMode.COPY);
                if (!scene.getRoot().getStyleClass().contains("drag-over")) {
                    scene.getRoot().getStyleClass().add("drag-over");
                }
            }
            event.consume();
        });
        // Leaving the window removes the highlight.
        scene.setOnDragExited(event -> {
            scene.getRoot().getStyleClass().remove("drag-over");
            event.consume();
        });
        // On drop, the highlight is removed first. Folders are expanded into XML files, and the
        // result is dispatched by document type.
        scene.setOnDragDropped(event -> {
            scene.getRoot().getStyleClass().remove("drag-over");
            Dragboard db = event.getDragboard();
            boolean handled = false;
            if (db.hasFiles()) {
                List<File> xmlFiles = collectXmlFiles(db.getFiles());
                if (!xmlFiles.isEmpty()) {
                    handled = dispatchDroppedXml(xmlFiles);
                }
            }
            // Reports whether the drop was handled, which is true when XML files were present and
            // a context was selected.
            event.setDropCompleted(handled);
            event.consume();
        });
    }

    /**
     * Uses the name alone: any folder counts, whatever it contains, and ".XML" in any letter case
     * matches.
     */
    private boolean containsImportable(List<File> files) {
        return files.stream().anyMatch(f -> f.isDirectory() || f.getName().toLowerCase().endsWith(".xml"));
    }

    /**
     * Zwraca wszystkie pliki XML z podanych plików i folderów (rekurencyjnie, pomija błędy I/O).
     */
    private List<File> collectXmlFiles(List<File> dropped) {
        // Order follows the dropped items, and each folder contributes its files in walk order.
        List<File> result = new java.util.ArrayList<>();
        for (File f : dropped) {
            if (f.isDirectory()) {
                // Files.walk recurses into subfolders. The stream is closed by try-with-resources,
                // and an unreadable folder is logged and skipped.
                try (Stream<Path> walk = Files.walk(f.toPath())) {
                    walk.filter(Files::isRegularFile)
                            .map(Path::toFile)
                            .filter(p -> p.getName().toLowerCase().endsWith(".xml"))
                            .forEach(result::add);
                } catch (IOException e) {
                    log.warn("Nie udało się odczytać folderu {}: {}", f.getName(), e.getMessage());
                }
            } else if (f.getName().toLowerCase().endsWith(".xml")) {
                // Plain files are kept only with an .xml extension in any letter case.
                result.add(f);
            }
        }
        return result;
    }

    /**
     * Rozdziela upuszczone pliki XML na faktury (FA) i UPO po korzeniu dokumentu,
     * tworzy osobne zadania importu, a pliki nierozpoznane pomija z komunikatem.
     *
     * @return true, gdy upuszczono co najmniej jeden plik XML
     */
    private boolean dispatchDroppedXml(List<File> xmlFiles) {
        // The drop is refused without a context, and false tells the drag source nothing was
        // imported.
        Kontekst current = kontekst.get();
        if (current == null) {
            getApplication().showNotification("Wybierz kontekst przed importem XML.", "Brak kontekstu", "warning");
            return false;
        }
        List<File> fakturaFiles = new java.util.ArrayList<>();
        List<File> upoFiles = new java.util.ArrayList<>();
        int unknown = 0;
        for (File f : xmlFiles) {
            // Each file is classified by its XML root. FA(3) invoices and UPO receipts go to
            // separate imports, and anything else is counted as unknown.
            switch (XmlRootSniffer.sniff(f)) {
                case FA3 -> fakturaFiles.add(f);
                case UPO -> upoFiles.add(f);
                default -> unknown++;
            }
        }
        // Invoices and UPOs run as two independent background tasks, each with its own summary.
        if (!fakturaFiles.isEmpty()) {
            runXmlImportTask(fakturaFiles, current);
        }
        if (!upoFiles.isEmpty()) {
            runUpoImportTask(upoFiles, current);
        }
        if (unknown > 0) {
            getApplication().showNotification(
                    "Pominięto " + Liczebnik.zLiczba(unknown, "plik nierozpoznany", "pliki nierozpoznane", "plików nierozpoznanych")
                            + " (nie FA(3)/UPO).", "Import XML", "warning");
        }
        // Unknown files also count as handled, because the user got feedback for them.
        return !fakturaFiles.isEmpty() || !upoFiles.isEmpty() || unknown > 0;
    }

    /**
     * Imports the chosen files into the given context snapshot, then reloads the table and
     * summarises the results.
     */
    private void runXmlImportTask(List<File> files, Kontekst kontekstSnapshot) {
        Task<List<InvoiceImportResult>> task = invoiceActionFactory.createXmlImportTask(files, kontekstSnapshot);
        executeBackgroundTask(task, maskerPane, mainContent, results -> {
            tableManager.reloadUsingCurrentFilters();
            showImportSummary(results);
        }, error -> getApplication().showNotification(
                "Nie udało się zaimportować plików: " + error.getMessage(),
                "Błąd importu",
                "error")
        );
    }

    private void showImportSummary(List<InvoiceImportResult> results) {
        // Anything not SUCCESS counts as rejected. For example, 4 results with 3 successes give ok
        // = 3 and rejected = 1.
        long ok = results.stream().filter(r -> r.status() == InvoiceImportResult.Status.SUCCESS).count();
        long rejected = results.size() - ok;
        // A single successful file gets a notification linked to the imported invoice instead of a
        // count.
        if (results.size() == 1 && ok == 1) {
            // Pojedynczy poprawny plik — powiadomienie z odnośnikiem do wczytanej faktury
            InvoiceImportResult r = results.get(0);
            getApplication().showInvoiceNotification(
                    "Wczytano fakturę " + r.importedInvoice().getNumerFaktury(),
                    "Import XML", "info", r.importedInvoice());
        } else if (rejected == 0) {
            getApplication().showNotification(
                    "Zaimportowano " + Liczebnik.zLiczba(ok, "fakturę", "faktury", "faktur") + " z XML.",
                    "Import XML", "info");
        } else {
            // With rejections, the level is a warning only when nothing was imported, and the
            // details dialog follows.
            String type = ok == 0 ? "warning" : "info";
            getApplication().showNotification(
                    "Zaimportowano " + ok + ", pominięto " + rejected + ".",
                    "Import XML", type);
        }
        // Rejected files are listed in a separate blocking dialog so their reasons can be read.
        if (rejected > 0) {
            showImportDetailsDialog(results);
        }
    }

    private void showImportDetailsDialog(List<InvoiceImportResult> results) {
        openModalAndWait("fxml/import/import-summary-dialog.fxml", null, ctrl -> {
            if (ctrl instanceof InvoiceImportSummaryController dialog) {
                dialog.display(results);
            }
        });
    }

    /**
     * Attaches UPO receipts from the files to invoices of the snapshot context, then reloads the
     * table and summarises.
     */
    private void runUpoImportTask(List<File> files, Kontekst kontekstSnapshot) {
        Task<List<UpoImportResult>> task = invoiceActionFactory.createUpoImportTask(files, kontekstSnapshot);
        executeBackgroundTask(task, maskerPane, mainContent, results -> {
            tableManager.reloadUsingCurrentFilters();
            showUpoImportSummary(results);
        }, error -> getApplication().showNotification(
                "Nie udało się dopisać UPO: " + error.getMessage(),
                "Błąd UPO",
                "error")
        );
    }

    private void showUpoImportSummary(List<UpoImportResult> results) {
        // Anything not ATTACHED is counted as skipped.
        long attached = results.stream().filter(r -> r.status() == UpoImportResult.Status.ATTACHED).count();
        long rest = results.size() - attached;
        String type = attached == 0 ? "warning" : "info";
        // For 2 attached and 1 skipped, the text is "Dopisano UPO: 2, pominięto 1.". Without
        // skips, the skipped part is left out.
        getApplication().showNotification(
                "Dopisano UPO: " + attached + (rest > 0 ? ", pominięto " + rest : "") + ".",
                "Import UPO", type);
        if (rest > 0) {
            showUpoImportDetailsDialog(results);
        }
    }

    private void showUpoImportDetailsDialog(List<UpoImportResult> results) {
        openModalAndWait("fxml/import/upo-import-summary-dialog.fxml", null, ctrl -> {
            if (ctrl instanceof UpoImportSummaryController dialog) {
                dialog.display(results);
            }
        });
    }

    /**
     * Packs the logs into a ZIP chosen by the user. The default name includes today's ISO date.
     */
    public void generateDebugPackage(ActionEvent actionEvent) {
        File targetFile = showSaveDialog("Zapisz paczkę debugowania", "elfik_debug_logs_" + LocalDate.now() + ".zip", "*.zip");
        if (targetFile == null) {
            return;
        }
        Task<Void> zipTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Progress messages from the packer are forwarded to the task message shown on the
                // masker.
                logManagerService.packLogsToZip(targetFile, message -> updateMessage(message));
                return null;
            }
        };
        // The success notification carries the file so that clicking it can show the folder.
        executeBackgroundTask(zipTask, maskerPane, mainContent, success ->
                getApplication().showFileNotification(
                        "Paczka debugowania wygenerowana: " +  targetFile.getAbsolutePath() + "\n(kliknij, aby pokazać w folderze)",
                        "Sukces",
                        "info",
                        targetFile
                ), error -> {
            log.error("Błąd generowania paczki", error);
            getApplication().showNotification(
                    "Nie udało się wygenerować paczki: " + error.getMessage(),
                    "Błąd",
                    "error"
            );
        });
    }

    public void createBackup(ActionEvent actionEvent) {
        // A second-precision timestamp keeps repeated backups from proposing the same name, for
        // example elfik_backup_20250101-093000.sqlite.
        DateTimeFormatter ts = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
        File targetFile = showSaveDialog("Zapisz kopię zapasową bazy",
                "elfik_backup_" + LocalDateTime.now().format(ts) + ".sqlite", "*.sqlite");
        if (targetFile == null) {
            return;
        }
        Task<Void> backupTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The backup service reports progress through the task message, like the debug
                // package.
                backupService.createBackup(targetFile, message -> updateMessage(message));
                return null;
            }
        };
        executeBackgroundTask(backupTask, maskerPane, mainContent, success -> getApplication().showFileNotification(
                "Kopia zapasowa utworzona: " + targetFile.getAbsolutePath() + "\n(kliknij, aby pokazać w folderze)",
                "Sukces",
                "info",
                targetFile
        ), error -> {
            log.error("Błąd tworzenia kopii zapasowej", error);
            getApplication().showNotification(
                    "Nie udało się utworzyć kopii zapasowej: " + error.getMessage(),
                    "Błąd",
                    "error"
            );
        });
    }

    /**
     * Opens the backup settings as a fixed-size, window-modal stage and blocks until it closes.
     */
    public void openBackupSettings(ActionEvent actionEvent) {
        ViewHelper vh = getApplication().loadStage("fxml/util/backup-settings.fxml");
        Stage stage = vh.getStage();
        stage.setTitle(resourceBundle.getString("backup.settings.title"));
        stage.initOwner(getRootStage());
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
    }

    /**
     * openModal shows an application-modal window without waiting, so nothing here runs after it
     * closes.
     */
    public void kontekstManagementClick(ActionEvent actionEvent) {
        openModal("fxml/kontekst/kontekst-lista.fxml");
    }

    /**
     * Klik w nazwę aktualnego kontekstu na ekranie głównym otwiera
     * popup z listą dostępnych kontekstów i polem wyszukiwania.
     */
    @FXML
    public void openKontekstSelector(MouseEvent event) {
        // The popup is built once. Its prompt comes from the bundle with a fallback, and choosing
        // an item calls switchKontekst.
        if (kontekstSwitcherPopup == null) {
            kontekstSwitcherPopup = new KontekstSwitcherPopup();
            kontekstSwitcherPopup.setSearchPrompt(bundleString("kontekst.search.prompt",
                    "Szukaj po nazwie lub NIP"));
            kontekstSwitcherPopup.setOnContextSelected(this::switchKontekst);
        }
        // The context list is fetched from the DI container on every opening, so newly added
        // contexts appear.
        KontekstService kontekstService = getApplication().getContext().getInstance(KontekstService.class);
        kontekstSwitcherPopup.setItems(kontekstService.getAllKonteksty());
        kontekstSwitcherPopup.showUnder(kontekstLabel);
    }

    /**
     * Zmiana kontekstu wybranego w popupie — sprawdza blokadę zmiany kontekstu
     * i to, czy licencja obejmuje wybrany NIP.
     */
    void switchKontekst(Kontekst chosen) {
        // Order of checks: null choice, hide the popup, then the lock and the license. Each
        // failure returns without changing the context.
        if (chosen == null) {
            return;
        }
        if (kontekstSwitcherPopup != null) {
            kontekstSwitcherPopup.hide();
        }
        // While a fetch or license change holds the lock, the switch is silently ignored.
        if (getApplication().zmianaKontekstuZablokowana()) {
            return;
        }
        LicenseFileDto license = getApplication().getLicenseFileDto();
        // With no license loaded, nothing changes and no message is shown.
        if (license == null) {
            return;
        }
        if (!LicenseContextGuard.isContextAllowed(license, chosen.getNip())) {
            getApplication().showErrorAlert("Brak uprawnień", "Twoja licencja nie obsługuje tego NIP");
            return;
        }
        // The switch goes through the application, not this controller's property, leaving the
        // rest of the switch to the application.
        getApplication().setKontekst(chosen);
    }

    public void produktManagementClick(ActionEvent actionEvent) {
        openModal("fxml/produkt/produkt-lista.fxml");
    }

    public void podmiotManagementClick(ActionEvent actionEvent) {
        openModal("fxml/podmiot/podmiot-lista.fxml");
    }

    /**
     * Opens or closes the application's information center.
     */
    public void showNotifications(ActionEvent actionEvent){
        getApplication().toggleInfoCenter();
    }

    public void closeApp(ActionEvent actionEvent) {
        // Zatrzymanie serwera MCP przed wyjściem z programu
        try {
            // The MCP server is stopped first. A runtime failure is logged so it cannot block
            // exiting.
            mcpServerService.stop();
        } catch (RuntimeException e) {
            log.warn("MCP: nie udało się zatrzymać serwera przy zamykaniu programu", e);
        }
        // Platform.exit ends the JavaFX runtime, and System.exit then ends the JVM even if
        // non-daemon threads remain.
        Platform.exit();
        System.exit(0);
    }

    /**
     * Otwiera dialog do ręcznej edycji numeracji faktur.
     */
    public void openNumberingDialog() {
        // Loads the numbering dialog and registers the save callback before showing it modally.
        ViewHelper vh = getApplication().loadStage("fxml/faktura/invoice-numbering-dialog.fxml");
        if (vh.getController() instanceof InvoiceNumberingDialogController controller) {
            controller.setOnConfirmAction(newNumber -> {
                try {
                    // The context is read from the application at confirm time. Without one, null
                    // NIP and scheme id are passed to the numbering service.
                    Kontekst snapshot = getApplication().getKontekst();
                    String nip = snapshot != null ? snapshot.getNip() : null;
                    Integer idSchematu = snapshot != null ? snapshot.getIdSchematNumeracji() : null;
                    schematNumeracjiService.zapiszOstatniNumer(idSchematu, nip, newNumber);
                    log.info("Użytkownik ustawił nowy numer: {}", newNumber);
                    getApplication().showNotification("Zaktualizowano numerację na: " + newNumber, "Sukces", "info");
                } catch (Exception ex) {
                    log.error("Nie udało się zapisać numeracji: {}", newNumber, ex);
                    getApplication().showNotification("Nie udało się zapisać numeracji: " + ex.getMessage(), "Błąd", "error");
                }
            });
        }
        Stage stage = vh.getStage();
        stage.setTitle("Numeracja");
        stage.initOwner(getRootStage());
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
    }

    /**
     * Debounces MCP changes: each call restarts a one-second timer. For example, five changes
     * within a second produce one reload, one second after the last change.
     */
    void zaplanujOdswiezeniePoMcp() {
        if (odswiezeniePoMcp == null) {
            odswiezeniePoMcp = new PauseTransition(Duration.seconds(1));
            odswiezeniePoMcp.setOnFinished(event -> {
                // Gdy trwa inne zadanie w tle (maskerPane widoczny), odkładamy odświeżenie
                if (maskerPane != null && maskerPane.isVisible()) {
                    // While the masker shows another job, the timer restarts, so the reload waits
                    // until the masker is hidden.
                    odswiezeniePoMcp.playFromStart();
                } else {
                    tableManager.reloadUsingCurrentFilters();
                }
            });
        }
        odswiezeniePoMcp.playFromStart();
    }

    /**
     * Central list loader. A blank context clears everything synchronously. Otherwise one
     * background task gathers page, aggregates, charts, unsent count and forecast, and only the
     * newest request's result is applied.
     */
    private void loadFakturyByCriteria(FakturaSearchCriteria criteria) {
        if (criteria == null || criteria.getKontekstNip() == null || criteria.getKontekstNip().isBlank()) {
            // Bez bieżącego kontekstu odrzuć wszelkie jeszcze niepotwierdzone
            // żądania (np. trwające w tle po zmianie kontekstu)
            loadFakturyVersion.incrementAndGet();
            // Clearing also resets the unsent flag, charts and cash-flow window, so no state from
            // the previous context remains.
            tableManager.clearData();
            hasUnsentInvoices.set(false);
            if (dashboardManager != null) {
                dashboardManager.updateCharts(FakturaChartData.empty());
            }
            if (cashflowChartManager != null) {
                cashflowChartManager.clear();
            }
            // Listy cash-flow też już nie mają z czego liczyć
            closeCashflowLists();
            return;
        }

        // This request's number. Any later call increments the counter, so this result will be
        // discarded if it arrives late.
        long requestVersion = loadFakturyVersion.incrementAndGet();
        // All five service calls run in the task, off the JavaFX thread, and are returned together
        // so they can be applied or discarded as one.
        Task<FakturaPageData> task = new Task<>() {
            @Override
            protected FakturaPageData call() {
                updateMessage("Ładowanie faktur...");
                PageResult<FakturaDb> page = fakturaService.findByCriteria(criteria);
                FakturaAggregates aggregates = fakturaService.aggregateByCriteria(criteria);
                FakturaChartData chartData = fakturaService.chartDataByCriteria(criteria);
                // The unsent count is per context and ignores the current filters.
                long unsentSalesCount = fakturaService.countUnsentSalesInvoices(criteria.getKontekstNip());
                CashflowForecast cashflow = cashflowService.forecast(
                        criteria.getKontekstNip(), LocalDate.now());
                return new FakturaPageData(page, aggregates, chartData, unsentSalesCount, cashflow,
                        cashflow.liczbaZaleglosci());
            }
        };
        // A null content node is passed, so the list area is not passed for blocking while it
        // loads.
        executeBackgroundTask(task, maskerPane, null, data -> {
            // Pokazuj efekt tylko najnowszego żądania
            if (requestVersion != loadFakturyVersion.get()) {
                return;
            }
            List<FakturaDb> faktury = data.page().getItems();
            // Nowa strona — stare stany UPO liczymy od nowa
            invoiceActions.clearUpoCache();
            // The page and its aggregates go to the table together, so totals match the rows
            // shown.
            tableManager.applyPageResult(data.page(), data.aggregates());
            if (kpiTilesPane != null) {
                // Kafelki KPI z agregatów i liczby zaległości z prognozy
                kpiTilesPane.update(data.aggregates(), data.liczbaZaleglosci());
            }
            // By the time a load completes, initialize has created dashboardManager, so no null
            // check is made here.
            dashboardManager.updateCharts(data.chartData());
            // The forecast is stored for later openings of the lists window and pushed to the bar
            // chart and any open lists window.
            ostatniaPrognoza = data.cashflow();
            if (cashflowChartManager != null) {
                cashflowChartManager.update(data.cashflow());
            }
            // Otwarte okno list cash-flow dostaje nową prognozę
            odswiezOtwarteOknoList();
            // Dostępność UPO dla wczytanych faktur sprawdzana w tle
            invoiceActions.preloadUpoAvailability(faktury);
            // Drives sendPendingButton: above zero enables it.
            hasUnsentInvoices.set(data.unsentSalesCount() > 0);
            refreshOfflineIndicator();
            if (statusBar != null) {
                statusBar.setLastRefresh(LocalDateTime.now());
            }
            // Starts the second round that fills missing NBP rates. It carries this request's
            // version so it can tell whether the list has moved on.
            uzupelnijKursyNbpWTle(criteria, requestVersion);
        }, ex -> {
            // Errors from stale requests are dropped too, so an old failure cannot show up after a
            // newer successful load.
            if (requestVersion != loadFakturyVersion.get()) {
                return;
            }
            log.error("Nie udało się załadować faktur", ex);
            // A null exception or message is shown as "nieznany błąd".
            String msg = (ex != null && ex.getMessage() != null) ? ex.getMessage() : "nieznany błąd";
            getApplication().showNotification(
                "Nie udało się załadować faktur: " + msg,
                "Błąd", "error");
        });
    }

    /**
     * Druga runda ładowania: dociąga kursy NBP dla faktur walutowych bez kursu
     * i, gdy coś uzupełniono, przeładowuje listę.
     */
    private void uzupelnijKursyNbpWTle(FakturaSearchCriteria criteria, long requestVersion) {
        // Skipped when no currency conversion service was injected.
        if (currencyConversionService == null) {
            return;
        }
        String kontekstNip = criteria.getKontekstNip();
        // The rate update runs on a daemon thread. A reload follows only when at least one rate
        // was filled in.
        Thread watek = new Thread(() -> {
            int uzupelnione = currencyConversionService.uzupelnijKursyNbp(kontekstNip);
            if (uzupelnione > 0) {
                Platform.runLater(() -> {
                    // On the JavaFX thread, the reload happens only if no newer request started
                    // meanwhile. Otherwise the newer load already reflects the stored rates.
                    if (requestVersion == loadFakturyVersion.get()) {
                        // Przeładowanie dociąga świeże wiersze z nowymi kursami
                        loadFakturyByCriteria(criteria);
                    }
                });
            }
        }, "kursy-nbp");
        watek.setDaemon(true);
        watek.start();
    }

    /**
     * Kurs NBP dla szczegółów faktury, pobierany na osobnym wątku, nigdy na wątku
     * JavaFX. Zwraca null, gdy usługa przeliczeń walut nie jest dostępna.
     */
    private CompletableFuture<Optional<KursNbp>> kursNbpWTle(FakturaDb faktura) {
        // A null future tells the details pane that no rate lookup is possible, rather than
        // returning an empty result.
        if (currencyConversionService == null) {
            return null;
        }
        // The single-thread executor runs lookups one at a time, in the order the details pane
        // asks.
        return CompletableFuture.supplyAsync(
                () -> currencyConversionService.kursNbp(faktura), kursyNbpSzczegolow);
    }

    /**
     * Otwiera (lub odświeża) okno list cash-flow dla wybranego tygodnia.
     * Okno jest tworzone przy pierwszym otwarciu i zapominane po zamknięciu.
     */
    private void openCashflowLists(CashflowWeek tydzien) {
        // When the tracking start date is missing, this prompts for it and, after saving, reopens
        // the lists asynchronously. The direct opening below is skipped in that case.
        if (!zapewnijDateStartuSledzenia(tydzien)) {
            return;
        }
        // An open window is reused. It receives the current forecast and week, fresh settlement
        // markers, and is restored and brought to front.
        if (cashflowListsStage != null && cashflowListsStage.isShowing()) {
            cashflowListsController.ustawPrognoze(ostatniaPrognoza, tydzien);
            odswiezZnacznikiRozliczen();
            cashflowListsStage.setIconified(false);
            cashflowListsStage.toFront();
            cashflowListsStage.requestFocus();
            return;
        }
        // The title falls back to "Cash-flow" when the application has no resource bundle.
        ViewHelper vh = getApplication().loadStage("fxml/cashflow/cashflow-lists.fxml",
                getApplication().getResourceBundle() == null ? "Cash-flow"
                        : getApplication().getResourceBundle().getString("cashflow.lists.title"));
        // If the loaded controller is not a CashflowListsController, no window is shown.
        if (vh.getController() instanceof CashflowListsController kontroler) {
            cashflowListsController = kontroler;
            kontroler.ustawPrognoze(ostatniaPrognoza, tydzien);
            kontroler.setOnInvoiceOpen(this::openInvoicePreviewById);
            // Odhaczenie i cofnięcie rozliczenia kontrahenta
            kontroler.setOnMarkSettled(this::zapiszRozliczenieKontrahenta);
            kontroler.setOnUndoSettlement(this::cofnijRozliczenieKontrahenta);
            // Pokazanie faktur kontrahenta w tabeli głównej
            kontroler.setOnShowCounterpartyInTable((nazwa, kierunek) ->
                    tableManager.showCounterpartyInvoices(nazwa,
                            kierunek == CashflowDirection.WPLYW));
            // Markers are pushed before the stage is stored and shown. At this point
            // cashflowListsController is already set, so odswiezZnacznikiRozliczen does not return
            // early.
            odswiezZnacznikiRozliczen();
            cashflowListsStage = vh.getStage();
            cashflowListsStage.initOwner(getRootStage());
            // Po zamknięciu okna zapominamy o nim
            cashflowListsStage.setOnHidden(e -> {
                // Once hidden, by the user or by closeCashflowLists, both references are cleared,
                // so the next opening builds a new window.
                cashflowListsStage = null;
                cashflowListsController = null;
            });
            cashflowListsStage.show();
        }
    }

    /**
     * Pozycja menu otwierająca listy cash-flow od zakresu zaległości.
     */
    @FXML
    public void openCashflowListsFromMenu(ActionEvent actionEvent) {
        // Opens the lists at the overdue range of the last forecast, or with a null week if there
        // is no forecast.
        openCashflowLists(ostatniaPrognoza == null ? null : ostatniaPrognoza.zakresZaleglosci());
    }

    /**
     * Pozycja menu zmiany daty startu śledzenia zapłat dla aktualnego kontekstu.
     */
    @FXML
    public void changeTrackingStart(ActionEvent actionEvent) {
        // Changing the tracking start needs a context, because the date is stored per NIP.
        Kontekst biezacy = kontekst.get();
        if (biezacy == null) {
            getApplication().showNotification("Najpierw wybierz kontekst.", "Cash-flow", "warning");
            return;
        }
        // The date picker starts at the stored date, or at the first day of the current month when
        // none is stored.
        LocalDate obecna = cashflowService.dataStartuSledzenia(biezacy.getNip());
        LocalDate wybrana = zapytajODateStartu(
                obecna == null ? LocalDate.now().withDayOfMonth(1) : obecna);
        if (wybrana == null) {
            return;
        }
        // A failed save stops here. Otherwise a reload recomputes the forecast with the new start
        // date.
        if (!zapiszDateStartu(biezacy.getNip(), wybrana)) {
            return;
        }
        // Przeładowanie listy przelicza też prognozę
        tableManager.reloadUsingCurrentFilters();
    }

    /**
     * Gdy dla kontekstu nie zapisano jeszcze daty startu śledzenia zapłat, pyta o nią;
     * po zapisie przelicza prognozę i sam otwiera listy.
     *
     * @return {@code true}, gdy data startu była już ustawiona i listy można otworzyć od razu
     */
    private boolean zapewnijDateStartuSledzenia(CashflowWeek klikniety) {
        // Without a context it returns false and the lists do not open.
        Kontekst biezacy = kontekst.get();
        if (biezacy == null) {
            return false;
        }
        if (cashflowService.dataStartuSledzenia(biezacy.getNip()) != null) {
            return true;
        }
        // Suggests the first of the current month. A cancelled dialog or a failed save leaves the
        // lists closed.
        LocalDate wybrana = zapytajODateStartu(LocalDate.now().withDayOfMonth(1));
        if (wybrana != null && zapiszDateStartu(biezacy.getNip(), wybrana)) {
            przeliczPrognozeIOtworzListy(klikniety);
        }
        // Returns false even after a successful save, because przeliczPrognozeIOtworzListy opens
        // the lists itself once the new forecast arrives.
        return false;
    }

    /**
     * Prosi o datę startu śledzenia. Start nie może wskazywać przyszłości.
     *
     * @param podpowiedz data pokazana w datowniku
     * @return wybrana data albo <strong>null</strong> przy anulowaniu i błędzie walidacji
     */
    private LocalDate zapytajODateStartu(LocalDate podpowiedz) {
        // Today's date is captured once so the picker cells and the final check use the same
        // cutoff.
        LocalDate dzis = LocalDate.now();
        PoleDaty picker = new PoleDaty(podpowiedz);
        // Days after today are disabled and muted in the calendar, so a future start cannot be
        // clicked.
        picker.setDayCellFactory(kolumna -> new DateCell() {
            @Override
            public void updateItem(LocalDate data, boolean puste) {
                super.updateItem(data, puste);
                if (data != null && data.isAfter(dzis)) {
                    setDisable(true);
                    getStyleClass().add("text-muted");
                }
            }
        });

        Label opis = new Label(getApplication().getResourceBundle()
                .getString("cashflow.trackingStart.prompt"));
        opis.setWrapText(true);
        opis.setMaxWidth(460);

        Dialog<LocalDate> dialog = new Dialog<>();
        IkonyOkna.ustawNaDialogu(dialog);
        dialog.setTitle(getApplication().getResourceBundle().getString("cashflow.trackingStart.title"));
        dialog.initOwner(getRootStage());
        dialog.getDialogPane().setContent(new VBox(10, opis, picker));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, Dialogi.ANULUJ);
        picker.wstrzymujPrzycisk(dialog, ButtonType.OK);
        // OK returns the picker value, and the cancel button or closing the dialog gives null.
        dialog.setResultConverter(przycisk -> przycisk == ButtonType.OK ? picker.getValue() : null);
        LocalDate wybrana = dialog.showAndWait().orElse(null);
        // A second check covers dates typed into the field. A future start is rejected with a
        // warning, and the method returns null.
        if (wybrana != null && wybrana.isAfter(dzis)) {
            getApplication().showNotification("Dzień startu nie może być w przyszłości — "
                            + "wtedy program uznałby wszystkie faktury za rozliczone.",
                    "Cash-flow", "warning");
            return null;
        }
        return wybrana;
    }

    /**
     * Zapisuje datę startu śledzenia i potwierdza, że odczyt zwraca tę samą wartość.
     *
     * @param kontekstNip NIP kontekstu
     * @param dzien wybrana data startu
     * @return <strong>true</strong>, gdy zapisana data da się odczytać
     */
    private boolean zapiszDateStartu(String kontekstNip, LocalDate dzien) {
        // Writes the date and immediately reads it back. Only an equal read-back counts as
        // success.
        cashflowService.zapiszDateStartuSledzenia(kontekstNip, dzien);
        // For example, saving 2024-03-01 succeeds only if the service then returns 2024-03-01 for
        // that NIP.
        if (dzien.equals(cashflowService.dataStartuSledzenia(kontekstNip))) {
            return true;
        }
        // Odczyt nie zwrócił zapisanej daty — nie udajemy, że zapis się udał
        log.error("Data startu śledzenia zapłat nie utrwaliła się w ustawieniach: {}", dzien);
        getApplication().showNotification("Nie udało się zapisać daty. Spróbuj ponownie.",
                "Cash-flow", "error");
        return false;
    }

    /**
     * Recomputes the forecast in the background after a new start date, updates the chart, opens
     * the lists, and then reloads the table.
     */
    private void przeliczPrognozeIOtworzListy(CashflowWeek docelowy) {
        Kontekst biezacy = kontekst.get();
        if (biezacy == null) {
            return;
        }
        // The context captured before the task supplies the NIP, so a switch during the task still
        // uses the original one.
        Task<CashflowForecast> task = new Task<>() {
            @Override
            protected CashflowForecast call() {
                updateMessage("Liczenie prognozy...");
                return cashflowService.forecast(
                        biezacy.getNip(), LocalDate.now());
            }
        };
        executeBackgroundTask(task, maskerPane, null, prognoza -> {
            ostatniaPrognoza = prognoza;
            if (cashflowChartManager != null) {
                cashflowChartManager.update(prognoza);
            }
            // Opens at the clicked week, or at the forecast's overdue range when none was given.
            openCashflowLists(docelowy != null ? docelowy : prognoza.zakresZaleglosci());
            // Nowa data startu wpływa też na listę faktur — przeładuj ją
            tableManager.reloadUsingCurrentFilters();
        }, ex -> {
            log.error("Nie udało się policzyć prognozy cash-flow", ex);
            getApplication().showNotification("Nie udało się policzyć prognozy.",
                    "Cash-flow", "error");
        });
    }

    /**
     * Ręczne odhaczenie kontrahenta na liście cash-flow — zapis w rejestrze
     * rozliczeń kontekstu, a potem przeładowanie listy faktur.
     */
    private void zapiszRozliczenieKontrahenta(CashflowListsController.Rozliczenie rozliczenie) {
        // A null settlement or a missing context is ignored.
        Kontekst biezacy = kontekst.get();
        if (rozliczenie == null || biezacy == null) {
            return;
        }
        try {
            // Records the counterparty's settlement for the context. A runtime failure is logged
            // and shown, and then the reload is skipped.
            cashflowService.oznaczRozliczone(biezacy.getNip(), rozliczenie.kluczKontrahenta(),
                    rozliczenie.kierunek(), rozliczenie.nazwaKontrahenta(), rozliczenie.rozliczonyDo());
        } catch (RuntimeException ex) {
            log.error("Nie udało się zapisać rozliczenia kontrahenta", ex);
            getApplication().showNotification("Nie udało się zapisać rozliczenia.",
                    "Cash-flow", "error");
            return;
        }
        // Nowe rozliczenie zmienia prognozę — przeładuj listę
        tableManager.reloadUsingCurrentFilters();
    }

    /**
     * Przekazuje oknu list aktualny stan rejestru rozliczeń — po otwarciu listy
     * i po każdej zmianie prognozy.
     */
    private void odswiezZnacznikiRozliczen() {
        // Does nothing unless the lists window exists and a context is selected.
        Kontekst biezacy = kontekst.get();
        if (cashflowListsController == null || biezacy == null) {
            return;
        }
        try {
            // If the markers cannot be read, the failure is only logged and the lists remain
            // visible without them.
            cashflowListsController.ustawZnaczniki(cashflowService.rozliczenia(biezacy.getNip()));
        } catch (RuntimeException ex) {
            // Brak znaczników jest do zniesienia, brak listy nie
            log.warn("Nie udało się odczytać znaczników rozliczeń", ex);
        }
    }

    /**
     * Ręczne cofnięcie odhaczenia kontrahenta.
     */
    private void cofnijRozliczenieKontrahenta(long id) {
        // Undoes the settlement by id. On failure, the markers and list are not refreshed.
        try {
            cashflowService.cofnijRozliczenie(id);
        } catch (RuntimeException ex) {
            log.error("Nie udało się cofnąć rozliczenia kontrahenta", ex);
            getApplication().showNotification("Nie udało się cofnąć rozliczenia.",
                    "Cash-flow", "error");
            return;
        }
        // Markers refresh first so the open window reflects the undo, and then the table and
        // forecast reload.
        odswiezZnacznikiRozliczen();
        // Cofnięte rozliczenie zmienia prognozę — przeładuj listę
        tableManager.reloadUsingCurrentFilters();
    }

    /**
     * Pushes the newest forecast into an open lists window, keeping the range the user selected
     * there.
     */
    private void odswiezOtwarteOknoList() {
        if (cashflowListsStage == null || !cashflowListsStage.isShowing()
                || cashflowListsController == null) {
            return;
        }
        // Zachowujemy zakres wybrany w oknie list
        cashflowListsController.ustawPrognoze(ostatniaPrognoza, cashflowListsController.wybranyZakresPubliczny());
        // Świeżo pobrana prognoza przychodzi bez znaczników — lista jeszcze raz wczytuje je z rejestru
        odswiezZnacznikiRozliczen();
    }

    /**
     * Clears the stored forecast before closing. close() triggers the stage's onHidden handler,
     * which clears the window references.
     */
    void closeCashflowLists() {
        // Prognoza i okno list dotyczyły poprzednich danych
        ostatniaPrognoza = CashflowForecast.empty(null, null);
        if (cashflowListsStage != null) {
            cashflowListsStage.close();
        }
    }

    /**
     * Otwiera podgląd faktury wybranej z listy cash-flow. Faktury nie ma w bieżącej
     * stronie listy faktur, więc pobieramy ją po ID w tle, żeby nie blokować UI.
     */
    private void openInvoicePreviewById(Long fakturaId) {
        // A null id is ignored.
        if (fakturaId == null) {
            return;
        }
        // The invoice is loaded by id in the background because it may not be in the current table
        // page.
        Task<FakturaDb> task = new Task<>() {
            @Override
            protected FakturaDb call() {
                updateMessage("Wczytywanie faktury...");
                return fakturaService.findById(fakturaId);
            }
        };
        executeBackgroundTask(task, maskerPane, null, faktura -> {
            // A missing invoice gives a warning instead of an empty preview.
            if (faktura == null) {
                getApplication().showNotification("Nie znaleziono faktury.", "Cash-flow", "warning");
                return;
            }
            invoiceActions.handlePreview(faktura);
        }, ex -> {
            log.error("Nie udało się wczytać faktury z listy cash-flow", ex);
            getApplication().showNotification("Nie udało się wczytać faktury.", "Cash-flow", "error");
        });
    }

    /**
     * Application-modal but not blocking, so callers cannot run code after the window closes.
     */
    private void openModal(String fxmlPath) {
        ViewHelper vh = getApplication().loadStage(fxmlPath);
        Stage s = vh.getStage();
        s.initOwner(getRootStage());
        s.initModality(Modality.APPLICATION_MODAL);
        s.show();
    }

    /**
     * The export dialog gets the same PDF handler used by the table actions.
     */
    public void exportInvoices(ActionEvent actionEvent) {
        openModalAndWait("fxml/export/invoice-export.fxml", "Eksport faktur", controller -> {
            if (controller instanceof InvoiceExportController exportController) {
                exportController.setPdfExportHandler(invoiceActions::handleGeneratePdf);
            }
        });
    }

    /**
     * Binds button availability to the context and selection. These bindings also gate the
     * keyboard shortcuts registered in bindAccelerator.
     */
    private void setupButtons() {
        // Przyciski zależne od kontekstu: wyłączone, gdy kontekst nie jest wybrany
        issueInvoiceButton.disableProperty().bind(kontekst.isNull());
        loadInvoicesFromKsef.disableProperty().bind(kontekst.isNull());
        // The send button needs both a context and at least one unsent sales invoice found by the
        // last load.
        sendPendingButton.disableProperty().bind(kontekst.isNull()
                .or(hasUnsentInvoices.not()));
        produktManagementButton.disableProperty().bind(kontekst.isNull());
        podmiotManagementButton.disableProperty().bind(kontekst.isNull());
        exportInvoicesButton.disableProperty().bind(kontekst.isNull());

        // Przyciski zależne od zaznaczenia: wyłączone, gdy nic nie zaznaczono lub faktury nie można edytować/usuwać
        editInvoiceButton.disableProperty().bind(createSelectedNotEditableBinding());
        // A separate binding instance is made for each button, with the same rule for edit and
        // delete.
        deleteInvoiceButton.disableProperty().bind(createSelectedNotEditableBinding());
    }

    private BooleanBinding createSelectedNotEditableBinding() {
        // Prawda, gdy brak kontekstu, brak zaznaczenia albo zaznaczonej faktury nie można edytować/usuwać
        return kontekst.isNull().or(Bindings.createBooleanBinding(() -> {
            // Re-evaluated on each selection change, because the binding depends on
            // selectedItemProperty.
            FakturaDb selected = fakturyTableView.getSelectionModel().getSelectedItem();
            if (selected == null) {
                return true;  // Nic nie zaznaczono = zablokowany
            }
            // With a selection, the button is disabled when the invoice cannot be edited or
            // deleted under FakturaTableManager's rule.
            return !FakturaTableManager.canEditOrDeleteInvoice(selected);
        }, fakturyTableView.getSelectionModel().selectedItemProperty()));
    }

    /**
     * Konfiguruje menu motywów (Jasny, Ciemny, Wysoki kontrast)
     */
    private void setupThemeMenu() {
        // Przypisz RadioMenuItems do ToggleGroup
        lightThemeMenuItem.setToggleGroup(themeToggleGroup);
        // Joining the items to one group makes the selection exclusive.
        darkThemeMenuItem.setToggleGroup(themeToggleGroup);
        hcThemeMenuItem.setToggleGroup(themeToggleGroup);

        // Zaznacz aktualny motyw
        EwkaDesktopApplication.Theme currentTheme = getApplication().getCurrentTheme();
        // The current theme is selected before the listener is added, so the initial selection
        // neither re-applies nor saves the theme.
        switch (currentTheme) {
            case LIGHT -> lightThemeMenuItem.setSelected(true);
            case DARK -> darkThemeMenuItem.setSelected(true);
            case HC -> hcThemeMenuItem.setSelected(true);
        }

        // Listener dla zmian motywu
        themeToggleGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            // Deselecting every item gives null and is ignored.
            if (newVal == null) return;

            // LIGHT is the default when the toggle is none of the three items.
            EwkaDesktopApplication.Theme newTheme = EwkaDesktopApplication.Theme.LIGHT;
            if (newVal == lightThemeMenuItem) {
                newTheme = EwkaDesktopApplication.Theme.LIGHT;
            } else if (newVal == darkThemeMenuItem) {
                newTheme = EwkaDesktopApplication.Theme.DARK;
            } else if (newVal == hcThemeMenuItem) {
                newTheme = EwkaDesktopApplication.Theme.HC;
            }

            // Zmień motyw i zapisz w ustawieniach
            getApplication().setCurrentTheme(newTheme);
            final EwkaDesktopApplication.Theme finalNewTheme = newTheme;
            // The theme is applied at once on the JavaFX thread, and only the save runs on a new
            // thread.
            new Thread(() -> settingsService.saveTheme(finalNewTheme)).start();
        });
    }

    /**
     * Przycisk powiadomień jest aktywny tylko wtedy, gdy są powiadomienia.
     */
    void setupNotificationsButton() {
        // A binding keeps the button state current without manual updates when notifications
        // arrive or are cleared.
        notificationsButton.disableProperty().bind(getApplication().hasNotificationsBinding().not());
    }

    /**
     * Opens a save dialog in the last used folder, with one extension filter and a proposed name.
     * The chosen folder is remembered for next time.
     */
    private File showSaveDialog(String title, String initialName, String ext) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        // For "*.zip" the filter label becomes "*.ZIP files (*.zip)".
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(ext.toUpperCase() + " files (" + ext + ")", ext));
        fileChooser.setInitialFileName(initialName);
        LastLocationManager.configureFileChooser(fileChooser);

        // The owner is the table's window, so the table has to be in a shown scene.
        File file = fileChooser.showSaveDialog(fakturyTableView.getScene().getWindow());

        if (file != null) {
            // A cancelled dialog returns null and leaves the remembered location unchanged.
            LastLocationManager.saveLastLocation(file);
        }

        return file;
    }

    /**
     * Shown after a successful validation, naming the invoice number.
     */
    private void showValidationSuccessDialog(FakturaDb fakturaDb) {
        Alert alert = Dialogi.alert(Alert.AlertType.INFORMATION, "Walidacja", "Walidacja zakończona pomyślnie",
                "Nie znaleziono problemów dla faktury %s.".formatted(fakturaDb.getNumerFaktury()));
        alert.initOwner(getRootStage());
        alert.showAndWait();
    }

    /**
     * Takes the same lock as fetching and context changes before showing the license dialog, so
     * those cannot run during the change.
     */
    public void changeLicence(ActionEvent actionEvent) {
        // Lock UI operations while the user is changing the license / contexts
        if (!getApplication().zarezerwujPobieranie()) {
            return;
        }
        // Show license dialog and apply the result afterwards
        CompletableFuture<Boolean> task = getApplication().showLicenseDialogAndWait();
        // When the dialog finishes, the outcome counts as a change only with no error and a TRUE
        // result.
        task.whenComplete((zmieniona, blad) -> {
            boolean zmieniono = blad == null && Boolean.TRUE.equals(zmieniona);
            try {
                // After a change, the license is reloaded, the menu visibility is recalculated,
                // MCP is refreshed, and the context is cleared under the held lock.
                if (zmieniono) {
                    getApplication().reloadLicense();
                    applyLicenseGatedMenuVisibility();
                    // Serwer MCP dopasowuje się do nowej licencji bez restartu programu
                    refreshMcpServer();
                    // Po zmianie licencji bieżący kontekst jest czyszczony
                    getApplication().setKontekstPodRezerwacja(null);
                }
            } finally {
                // Always unlock
                getApplication().zwolnijPobieranie();
            }
            // The confirmation is shown after the lock is released in the finally block.
            if (zmieniono) {
                getApplication().showAlert("Licencja", "Licencja została zmieniona", Alert.AlertType.INFORMATION);
            }
        });
    }

    /**
     * Dopasowuje serwer MCP do zmienionej licencji w osobnym wątku, żeby nie
     * blokować interfejsu.
     */
    private void refreshMcpServer() {
        // The MCP refresh runs on a named daemon thread, and its runtime failures are only logged.
        Thread refresh = new Thread(() -> {
            try {
                mcpServerService.refresh();
            } catch (RuntimeException e) {
                log.warn("MCP: nie udało się dopasować serwera do licencji", e);
            }
        }, "mcp-licencja");
        refresh.setDaemon(true);
        refresh.start();
    }

    /**
     * Shows a warning when no license is loaded. Otherwise the summary from
     * buildLicenseInfoContent appears in a dialog owned by the main stage.
     */
    public void showLicenseInfo(ActionEvent actionEvent) {
        LicenseFileDto license = getApplication().getLicenseFileDto();
        if (license == null) {
            getApplication().showAlert("Licencja", "Brak wczytanej licencji.", Alert.AlertType.WARNING);
            return;
        }
        Alert alert = Dialogi.alert(Alert.AlertType.INFORMATION, "Informacje o licencji", "Aktualnie wczytana licencja",
                buildLicenseInfoContent(license));
        alert.initOwner(getRootStage());
        alert.showAndWait();
    }

    /**
     * Otwiera dialog numeracji faktur.
     */
    public void setInvoiceNumbering(ActionEvent actionEvent) {
        // Menu entry that delegates to openNumberingDialog.
        openNumberingDialog();
    }

    /**
     * Each diagnostics window repeats the UNLIMITED check, and a refusal is logged with the action
     * name.
     */
    public void openInvoiceContextsDiagnostics(ActionEvent actionEvent) {
        if (!diagnostykaDozwolona("openInvoiceContextsDiagnostics")) {
            return;
        }
        openModalAndWait("fxml/diagnostyka/diagnostyka-konteksty.fxml",
                "Diagnostyka — konteksty faktur", null);
    }

    public void openInvoiceContextRepair(ActionEvent actionEvent) {
        if (!diagnostykaDozwolona("openInvoiceContextRepair")) {
            return;
        }
        openModalAndWait("fxml/diagnostyka/diagnostyka-kontekst-naprawa.fxml",
                "Diagnostyka — naprawa kontekstu faktur", null);
    }

    public void openOutOfContextExclude(ActionEvent actionEvent) {
        if (!diagnostykaDozwolona("openOutOfContextExclude")) {
            return;
        }
        openModalAndWait("fxml/diagnostyka/diagnostyka-kontekst-wyklucz.fxml",
                "Diagnostyka — wyklucz faktury obce", null);
    }

    public void openFakturyDuplikaty(ActionEvent actionEvent) {
        if (!diagnostykaDozwolona("openFakturyDuplikaty")) {
            return;
        }
        openModalAndWait("fxml/diagnostyka/diagnostyka-faktury-duplikaty.fxml",
                "Diagnostyka — duplikaty faktur", null);
    }

    /**
     * Reloads after the modal closes, because period changes can affect the listed invoices.
     */
    public void openJpkOkresy(ActionEvent actionEvent) {
        // Bez bramki licencyjnej, w przeciwieństwie do pozostałych okien diagnostyki
        openModalAndWait("fxml/diagnostyka/diagnostyka-jpk-okresy.fxml", "Okresy ewidencji JPK", null);
        // Odśwież listę po zmianie okresów
        tableManager.reloadUsingCurrentFilters();
    }

    /**
     * Failures opening the manual are logged and shown, with "Nieznany błąd" when the exception
     * has no message.
     */
    public void showUserManual(ActionEvent actionEvent) {
        try {
            userManualService.openUserManual(getApplication().getHostServices());
        } catch (Exception e) {
            log.error("Nie udało się otworzyć instrukcji użytkownika", e);
            getApplication().showAlert(
                    "Błąd",
                    "Nie udało się otworzyć instrukcji użytkownika",
                    e.getMessage() != null ? e.getMessage() : "Nieznany błąd",
                    Alert.AlertType.ERROR
            );
        }
    }

    /**
     * Shows the active KSeF API address and environment label read from KsefEnvironment.
     */
    public void showCurrentKsefSettings(ActionEvent actionEvent) {
        Alert alert = Dialogi.alert(Alert.AlertType.INFORMATION, "Aktualne ustawienia KSeF", "Aktywna konfiguracja połączenia KSeF",
                buildKsefSettingsContent(KsefEnvironment.pelnyAdresApi(), KsefEnvironment.srodowisko()));
        alert.initOwner(getRootStage());
        alert.showAndWait();
    }

    /**
     * Static so the text can be built without a window. For example, it gives the address line,
     * then the environment's label, each followed by a newline.
     */
    static String buildKsefSettingsContent(String pelnyAdresApi, eu.ixrifen.eu.ewkadesktop.helpers.SrodowiskoKsef srodowisko) {
        return "Adres API KSeF: %s\nŚrodowisko: %s\n".formatted(pelnyAdresApi, srodowisko.etykieta());
    }

    /**
     * Shows the current KSeF bearer token only with an UNLIMITED license and an active non-blank
     * token. Otherwise it shows the no-session alert.
     */
    @FXML
    public void showBearerToken(ActionEvent actionEvent) {
        // Pozycja menu jest i tak ukryta bez licencji UNLIMITED, ale gdyby
        // akcję wywołano inną drogą, kontroler też odmówi.
        if (!isUnlimitedLicense()) {
            log.warn("Próba wywołania showBearerToken bez licencji UNLIMITED — odmowa.");
            return;
        }
        TokenInfo token = readCurrentBearerToken();
        // A null token, a null text or a blank text all lead to the same no-session alert.
        if (token == null || token.getToken() == null || token.getToken().isBlank()) {
            showNoBearerSessionAlert();
            return;
        }
        openBearerDialog(token);
    }

    /**
     * Returns true for UNLIMITED licenses. Otherwise it logs the refused action and returns false.
     */
    private boolean diagnostykaDozwolona(String akcja) {
        if (isUnlimitedLicense()) {
            return true;
        }
        log.warn("Próba wywołania {} bez licencji UNLIMITED — odmowa.", akcja);
        return false;
    }

    /**
     * Without an application or a license the result is false. The type comparison ignores case,
     * so "unlimited" also counts.
     */
    private boolean isUnlimitedLicense() {
        if (getApplication() == null) {
            return false;
        }
        LicenseFileDto license = getApplication().getLicenseFileDto();
        return license != null && "UNLIMITED".equalsIgnoreCase(license.getType());
    }

    /**
     * Read failures are logged and turned into null, which the caller treats as no active session.
     */
    private TokenInfo readCurrentBearerToken() {
        if (ksefAuthService == null) {
            return null;
        }
        try {
            return ksefAuthService.getAuthToken();
        } catch (Exception ex) {
            log.warn("Nie udało się odczytać bearer tokenu KSeF", ex);
            return null;
        }
    }

    /**
     * Each text comes from the bundle, with a built-in fallback. The application's alert is used
     * when an application is attached.
     */
    private void showNoBearerSessionAlert() {
        String title = bundleString("dialog.bearer.noSession.title", "Brak sesji KSeF");
        String header = bundleString("dialog.bearer.noSession.header", "Brak aktywnego tokenu autoryzacyjnego");
        String content = bundleString("dialog.bearer.noSession.content",
                "Sesja KSeF otwiera się przy pierwszej operacji z KSeF w aktywnym kontekście, "
                        + "np. „Pobierz z KSeF” albo „Wyślij do KSeF”. "
                        + "Kontekst musi mieć token albo certyfikat KSeF. "
                        + "Potem wróć do tej opcji.");
        if (getApplication() != null) {
            getApplication().showAlert(title, header, content, Alert.AlertType.WARNING);
            return;
        }
        Alert alert = Dialogi.alert(Alert.AlertType.WARNING, title, header, content);
        alert.initOwner(getRootStage());
        alert.showAndWait();
    }

    private void openBearerDialog(TokenInfo token) {
        Kontekst current = getKontekst().get();
        // A missing context or NIP is displayed as "—".
        String nip = (current != null && current.getNip() != null) ? current.getNip() : "—";
        // The expiry instant is converted to the system time zone and formatted to the second. A
        // missing expiry shows "—".
        String validUntil = (token.getValidUntil() != null)
                ? token.getValidUntil()
                    .atZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                : "—";

        Dialog<Void> dialog = new Dialog<>();
        IkonyOkna.ustawNaDialogu(dialog);
        dialog.setTitle(bundleString("dialog.bearer.title", "Bearer token KSeF"));
        dialog.setHeaderText(MessageFormat.format(
                bundleString("dialog.bearer.header", "Token autoryzacyjny — kontekst {0}"), nip));
        dialog.initOwner(getRootStage());

        Label contextLabel = new Label(MessageFormat.format(
                bundleString("dialog.bearer.contextRow", "Kontekst: {0}"), nip));
        Label validLabel = new Label(MessageFormat.format(
                bundleString("dialog.bearer.validUntilRow", "Wygasa: {0}"), validUntil));

        Label warningLabel = new Label(bundleString("dialog.bearer.warning",
                "Token daje pełny dostęp do KSeF dla aktywnego kontekstu. "
                        + "Nie udostępniaj go ani nie commituj do repozytoriów. "
                        + "Po skopiowaniu token zostaje w systemowym schowku — "
                        + "może być widoczny w clipboard-managerach. "
                        + "Wklej i ręcznie skopiuj coś innego, żeby go z schowka usunąć."));
        warningLabel.setWrapText(true);
        warningLabel.setStyle("-fx-text-fill: #b9770e; -fx-font-weight: bold;");

        // The token sits in a read-only wrapping text area so it can be selected, but not changed.
        TextArea tokenArea = new TextArea(token.getToken());
        tokenArea.setEditable(false);
        tokenArea.setWrapText(true);
        tokenArea.setPrefRowCount(8);
        tokenArea.setStyle("-fx-font-family: 'monospace';");

        Button copyButton = new Button(bundleString("dialog.bearer.copyButton", "Kopiuj do schowka"));
        // Copies the token to the system clipboard and relabels the button to confirm the copy.
        copyButton.setOnAction(event -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(token.getToken());
            Clipboard.getSystemClipboard().setContent(content);
            copyButton.setText(bundleString("dialog.bearer.copied", "Skopiowano"));
        });

        VBox box = new VBox(8, contextLabel, validLabel, warningLabel, tokenArea, copyButton);
        box.setPrefWidth(640);
        dialog.getDialogPane().setContent(box);
        dialog.getDialogPane().getButtonTypes().add(Dialogi.ZAMKNIJ);

        dialog.showAndWait();
    }

    /**
     * Returns the bundle text when the bundle exists and has the key, and the given fallback
     * otherwise.
     */
    private String bundleString(String key, String fallback) {
        if (resourceBundle != null && resourceBundle.containsKey(key)) {
            return resourceBundle.getString(key);
        }
        return fallback;
    }

    /**
     * One line each for type, contexts, features and serial number. The expiry line is added only
     * when both expiry fields are present.
     */
    String buildLicenseInfoContent(LicenseFileDto license) {
        StringBuilder content = new StringBuilder();
        content.append("Typ licencji: ").append(resolveLicenseTypeLabel(license.getType()));
        if (license.getExpiresAt() != null && license.getExpiresAtDateTime() != null) {
            content.append("\nWażna do: ").append(LICENSE_DATE_FORMATTER.format(license.getExpiresAtDateTime()));
        }
        content.append("\nKonteksty: ").append(resolveLicenseContextsLabel(license));
        content.append("\nFunkcje dodatkowe: ").append(resolveLicenseFeaturesLabel(license));
        content.append("\nNumer seryjny: ").append(license.getSerialNumber() != null ? license.getSerialNumber() : "Brak");
        return content.toString();
    }

    /**
     * Joins the labels of the allowed features with commas, and shows "Brak" when there are none.
     */
    private static String resolveLicenseFeaturesLabel(LicenseFileDto license) {
        String labels = eu.ixrifen.eu.ewkadesktop.helpers.LicenseFeatureGuard
                .allowedFeatures(license)
                .stream()
                .map(eu.ixrifen.eu.ewkadesktop.model.security.LicenseFeature::label)
                .collect(java.util.stream.Collectors.joining(", "));
        return labels.isEmpty() ? "Brak" : labels;
    }

    /**
     * Known types return their uppercase name, so "trial" shows as "TRIAL". Any other value is
     * shown unchanged, and a blank value shows "Nieznany".
     */
    private String resolveLicenseTypeLabel(String type) {
        if (type == null || type.isBlank()) {
            return "Nieznany";
        }
        return switch (type.toUpperCase(java.util.Locale.ROOT)) {
            case "TRIAL" -> "TRIAL";
            case "FULL" -> "FULL";
            case "UNLIMITED" -> "UNLIMITED";
            default -> type;
        };
    }

    /**
     * UNLIMITED shows "Wszystkie" regardless of the list. Otherwise null and blank entries are
     * dropped; for example, ["123", " ", null] gives "123", and all-blank gives "Brak".
     */
    private String resolveLicenseContextsLabel(LicenseFileDto license) {
        if (license.getType() != null && "UNLIMITED".equalsIgnoreCase(license.getType())) {
            return "Wszystkie";
        }
        String[] contexts = license.getContexts();
        if (contexts == null || contexts.length == 0) {
            return "Brak";
        }
        String joinedContexts = Arrays.stream(contexts)
                .filter(context -> context != null && !context.isBlank())
                .collect(java.util.stream.Collectors.joining(", "));
        return joinedContexts.isBlank() ? "Brak" : joinedContexts;
    }

    /**
     * Looks up, within the current context, the invoice issued from this proforma's number.
     * Without a context or invoice it returns null.
     */
    private String findProformaSettlement(FakturaDb invoice) {
        Kontekst current = kontekst.get();
        if (current == null || invoice == null) {
            return null;
        }
        return fakturaService.findNumerFakturyWystawionejZProformy(current.getNip(), invoice.getNumerFaktury());
    }

    /**
     * Checks whether the buyer's NIP is already an entity of the current context. Without a
     * context or invoice it returns false.
     */
    private boolean isNabywcaInPodmioty(FakturaDb invoice) {
        Kontekst current = kontekst.get();
        if (current == null || invoice == null) {
            return false;
        }
        return podmiotService.existsForKontekst(current.getNip(), invoice.getNabywcaNip());
    }

    /**
     * Opens the entity form prefilled from the invoice's buyer, then refreshes the details so the
     * add action reflects the new state.
     */
    private void addNabywcaToPodmioty(FakturaDb invoice) {
        Podmiot prefilled = NabywcaToPodmiotMapper.fromInvoice(invoice);
        openModalAndWait("fxml/podmiot/podmiot-form.fxml", "Dodawanie podmiotu", controller ->
                ((PodmiotFormController) controller).prefillForCreate(prefilled));
        // Runs after the blocking modal, so isNabywcaInPodmioty sees an entity that was just
        // saved.
        detailsManager.updateDetails(invoice);
    }

    /** Zapis lokalnych pól ewidencji księgowej z formularza edycji w szczegółach faktury. */
    private void saveLocalAccountingFields(FakturaDb invoice) {
        // A null invoice is ignored. Save errors are logged and shown, and notifications are
        // skipped when no application is attached.
        if (invoice == null) {
            return;
        }
        try {
            fakturaService.updateLocalAccountingFields(invoice);
            // The edit is marked saved only after the service call returns without an exception.
            detailsManager.markLocalEditSaved();
            if (getApplication() != null) {
                getApplication().showNotification("Zapisano lokalne oznaczenia faktury.", "Sukces", "info");
            }
        } catch (Exception e) {
            log.error("Nie udało się zapisać lokalnych oznaczeń faktury", e);
            if (getApplication() != null) {
                getApplication().showNotification("Nie udało się zapisać: " + e.getMessage(), "Błąd", "error");
            }
        }
    }

    /**
     * Wstawia własną legendę zaraz pod wykresem, gdy rodzicem wykresu jest VBox.
     */
    private void installChartLegend(Node chart, Region legend) {
        // Charts whose parent is not a VBox get no custom legend.
        if (chart == null || legend == null) {
            return;
        }
        if (chart.getParent() instanceof VBox parent) {
            int chartIdx = parent.getChildren().indexOf(chart);
            // The legend goes right after the chart. If the chart is not among the children, it is
            // appended at the end.
            int insertAt = chartIdx >= 0 ? chartIdx + 1 : parent.getChildren().size();
            parent.getChildren().add(insertAt, legend);
        }
    }

    /**
     * Wynik zadania ładowania faktur: strona do tabeli, agregaty, dane do wykresów,
     * liczba niewysłanych faktur i prognoza cash-flow. Zebrane razem, żeby dało się
     * je odrzucić, gdy żądanie przestało być aktualne w trakcie ładowania.
     */
    private record FakturaPageData(PageResult<FakturaDb> page, FakturaAggregates aggregates,
                                   FakturaChartData chartData, long unsentSalesCount,
                                   CashflowForecast cashflow, Long liczbaZaleglosci) {
    }
}
