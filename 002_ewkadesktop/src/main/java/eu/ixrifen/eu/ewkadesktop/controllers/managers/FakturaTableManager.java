/*
 * Builds and drives a paged, server-filtered invoice table with two rows of filter controls, a
 * column chooser, a date-range menu, a pagination bar and a per-row context menu. Every filter
 * control, sort change and page-size change feeds into one path: text, date and combo edits
 * restart a 300 ms debounce, while page buttons and explicit reloads call notifyFiltersChanged at
 * once. That method builds a FakturaSearchCriteria from the current control values, the first sort
 * column and the page number, then hands it to the registered consumer. The caller is expected to
 * answer with applyPageResult, which replaces the rows, rebuilds the currency options and updates
 * the page counters. setupTable must run once before any other call, and the context menu exists
 * only after setMenuActions.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.managers;

import com.dlsc.gemsfx.SearchTextField;

import eu.ixrifen.eu.ewkadesktop.controls.PoleDaty;
import eu.ixrifen.eu.ewkadesktop.controls.ResultsCounterBar;
import eu.ixrifen.eu.ewkadesktop.controls.factories.FakturaCellFactories;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.ColumnPresetsHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.DateRangePresetHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceDirectionClassifier;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceStatusLabelHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.KorektaTechniczna;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaAggregates;
import eu.ixrifen.eu.ewkadesktop.model.dto.PageResult;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Owns the table's columns, filters and paging state; it never loads data itself, and only emits
 * criteria and receives page results through callbacks.
 */
@Slf4j
public class FakturaTableManager {
    /**
     * Neutral first entry of the status, type and currency combos; the map*Value helpers turn it
     * into null so that the criteria carry no restriction for that field.
     */
    private static final String ALL_OPTION = "Wszystkie";
    /**
     * Compared against the result of determineTypFaktury and sent unchanged as the typ criterion
     * when picked in the type combo, so these labels double as filter values.
     */
    private static final String TYPE_SPRZEDAZ = "Sprzedaż";
    private static final String TYPE_ZAKUP = "Zakup";
    private static final String MESSAGES_BUNDLE = "eu.ixrifen.eu.ewkadesktop.i18n.messages";

    private final TableView<FakturaDb> tableView;
    private final ObjectProperty<Kontekst> kontekstProperty;
    /**
     * Items list handed to the TableView; each page result replaces its whole content, so it only
     * ever holds the rows of the current page.
     */
    private final ObservableList<FakturaDb> tableData = FXCollections.observableArrayList();
    private final ResourceBundle resourceBundle = ResourceBundle.getBundle(MESSAGES_BUNDLE, Locale.forLanguageTag("pl"));
    /**
     * Each filter edit restarts this timer, so typing "abc" quickly yields one query 300 ms after
     * the last key rather than three.
     */
    private final PauseTransition filterDebounce = new PauseTransition(Duration.millis(300));

    /**
     * Receiver of every built criteria object; while it is null, notifyFiltersChanged does
     * nothing.
     */
    private Consumer<FakturaSearchCriteria> onFilterCriteriaChanged;

    private final HBox textFiltersRow = new HBox(8);
    private final SearchTextField globalFilterField = createTextFilterField(resourceBundle.getString("prompt.searchGlobal"));
    private final SearchTextField invoiceNumberFilterField = createTextFilterField("Numer faktury");
    private final SearchTextField ksefNumberFilterField = createTextFilterField("Numer KSeF");
    private final SearchTextField sellerFilterField = createTextFilterField("Sprzedawca");
    private final SearchTextField buyerFilterField = createTextFilterField("Nabywca");

    private final HBox secondaryFiltersRow = new HBox(8);
    private final ComboBox<String> statusFilterCombo = createSelectFilter();
    private final ComboBox<String> typeFilterCombo = createSelectFilter();
    private final ComboBox<String> currencyFilterCombo = createSelectFilter();
    private final DatePicker issueDateFromPicker = createDateFilterField("Data wystawienia od");
    private final DatePicker issueDateToPicker = createDateFilterField("Data wystawienia do");
    private final DatePicker saleDateFromPicker = createDateFilterField("Data sprzedaży od");
    private final DatePicker saleDateToPicker = createDateFilterField("Data sprzedaży do");
    private final MenuButton dateRangePresetsButton = new MenuButton();
    private final MenuButton columnsMenuButton = new MenuButton();
    private final Button clearFiltersButton = new Button(resourceBundle.getString("button.clearFilters"));
    private Consumer<List<String>> onVisibleColumnsChanged;
    /**
     * Set while applyVisibleColumns toggles many columns, so the per-column visibility listeners
     * stay quiet and the owner gets one notification instead of up to fourteen.
     */
    private boolean applyingColumnsPreset;
    private final ResultsCounterBar resultsCounterBar = new ResultsCounterBar(resourceBundle);

    private final VBox tableContainer = new VBox(8);
    private final HBox paginationBar = new HBox(8);
    private final Button previousPageButton = new Button("Poprzednia");
    private final Button nextPageButton = new Button("Następna");
    private final Label pageInfoLabel = new Label("Strona 1 / 1");
    private final ComboBox<Integer> pageSizeCombo = new ComboBox<>();

    /**
     * One-based page sent in the criteria; every filter or sort change resets it to 1, and
     * updatePaginationState clamps it to at least 1 from the server's answer.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    // Callbacki akcji
    private Consumer<FakturaDb> onTechnicalCorrection;
    /**
     * Decides per row whether the technical-correction item is shown; both it and its action must
     * be set for the item to appear.
     */
    private Predicate<FakturaDb> canTechnicalCorrection;
    private Consumer<FakturaDb> onCheckKsefStatus;

    /**
     * Only wires the debounce; no columns, filters or listeners exist until setupTable is called.
     */
    public FakturaTableManager(TableView<FakturaDb> tableView, ObjectProperty<Kontekst> kontekstProperty) {
        this.tableView = tableView;
        this.kontekstProperty = kontekstProperty;

        filterDebounce.setOnFinished(event -> notifyFiltersChanged());
    }

    /**
     * Builds the columns, attaches sort and visibility listeners, lays out filters, table and
     * pagination in one VBox, then fires the first query with the default current-month issue-date
     * range.
     */
    public void setupTable() {
        // 1. Status lokalny
        TableColumn<FakturaDb, LocalStatus> statusCol = new TableColumn<>("Status");
        statusCol.setId("local_status");
        statusCol.setPrefWidth(120);
        statusCol.setMaxWidth(120);
        statusCol.setMinWidth(60);
        statusCol.setStyle("-fx-alignment: CENTER;");
        // Bound to the row's status property, so the cell repaints when the status changes without
        // a reload.
        statusCol.setCellValueFactory(cellData -> cellData.getValue().localStatusProperty());
        statusCol.setCellFactory(FakturaCellFactories.createStatusCellFactory());

        // 2. Opłacona
        TableColumn<FakturaDb, Boolean> oplaconaCol = new TableColumn<>("Opłacona");
        oplaconaCol.setId("oplacona");
        oplaconaCol.setPrefWidth(80);
        oplaconaCol.setMaxWidth(80);
        oplaconaCol.setMinWidth(60);
        oplaconaCol.setSortable(false);
        oplaconaCol.setStyle("-fx-alignment: CENTER;");
        oplaconaCol.setCellValueFactory(cellData -> cellData.getValue().oplaconaProperty());
        oplaconaCol.setCellFactory(FakturaCellFactories.createOplaconaCellFactory());

        // 3. Typ faktury (rodzaj)
        TableColumn<FakturaDb, String> typFakturyCol = new TableColumn<>("Typ faktury");
        typFakturyCol.setId("rodzaj_faktury");
        // The display name is computed into a fresh property each time the cell asks, so it does
        // not follow later changes to the invoice type.
        typFakturyCol.setCellValueFactory(cellData -> new SimpleStringProperty(displayRodzajFaktury(cellData.getValue().getRodzajFaktury())));

        // 4. Numer faktury
        TableColumn<FakturaDb, String> nrFakturyCol = new TableColumn<>("Numer faktury");
        nrFakturyCol.setId("numer_faktury");
        // PropertyValueFactory looks up the getter or property by this name through reflection; a
        // renamed field in FakturaDb leaves the cells empty without any compile error.
        nrFakturyCol.setCellValueFactory(new PropertyValueFactory<>("numerFaktury"));

        // 5. Numer KSeF
        TableColumn<FakturaDb, String> nrKsefCol = new TableColumn<>("Numer KSeF");
        nrKsefCol.setId("numer_ksef");
        nrKsefCol.setCellValueFactory(new PropertyValueFactory<>("numerKSeF"));

        // 6. Data wystawienia
        TableColumn<FakturaDb, LocalDate> issueDateCol = new TableColumn<>("Data wystawienia");
        issueDateCol.setId("data_wystawienia");
        issueDateCol.setCellValueFactory(new PropertyValueFactory<>("dataWystawienia"));

        // 7. Data sprzedaży
        TableColumn<FakturaDb, LocalDate> saleDateCol = new TableColumn<>("Data sprzedaży");
        saleDateCol.setId("data_sprzedazy");
        saleDateCol.setCellValueFactory(new PropertyValueFactory<>("dataSprzedazy"));

        // 8. Typ (Sprzedaż/Zakup) — derived, niesortowalna
        TableColumn<FakturaDb, String> typCol = new TableColumn<>("Typ");
        // This id is also what buildCriteria would send as sortBy, but the column is not sortable,
        // so it never reaches the sort order.
        typCol.setId("typ_derived");
        typCol.setSortable(false);
        // Depends on the current context NIP, so the same invoice can read Sprzedaż, Zakup or "-"
        // depending on which context is active.
        typCol.setCellValueFactory(cellData -> new SimpleStringProperty(determineTypFaktury(cellData.getValue())));

        // 9. Waluta
        TableColumn<FakturaDb, String> walutaCol = new TableColumn<>("Waluta");
        walutaCol.setId("kod_waluty");
        walutaCol.setCellValueFactory(new PropertyValueFactory<>("kodWaluty"));

        // 10. Sprzedawca
        TableColumn<FakturaDb, String> sprzedawcaCol = new TableColumn<>("Sprzedawca");
        sprzedawcaCol.setId("sprzedawca_nazwa");
        sprzedawcaCol.setCellValueFactory(new PropertyValueFactory<>("sprzedawcaNazwa"));

        // 11. Nabywca
        TableColumn<FakturaDb, String> nabywcaCol = new TableColumn<>("Nabywca");
        nabywcaCol.setId("nabywca_nazwa");
        nabywcaCol.setCellValueFactory(new PropertyValueFactory<>("nabywcaNazwa"));

        // 12. Netto
        TableColumn<FakturaDb, BigDecimal> nettoCol = new TableColumn<>("Netto");
        nettoCol.setId("suma_netto");
        nettoCol.setCellValueFactory(new PropertyValueFactory<>("sumaNetto"));
        nettoCol.setCellFactory(FakturaCellFactories.createMoneyCellFactory());

        // 13. VAT
        TableColumn<FakturaDb, BigDecimal> vatCol = new TableColumn<>("VAT");
        vatCol.setId("suma_vat");
        vatCol.setCellValueFactory(new PropertyValueFactory<>("sumaVat"));
        vatCol.setCellFactory(FakturaCellFactories.createMoneyCellFactory());

        // 14. Brutto
        TableColumn<FakturaDb, BigDecimal> bruttoCol = new TableColumn<>("Brutto");
        bruttoCol.setId("kwota_ogol");
        bruttoCol.setCellValueFactory(new PropertyValueFactory<>("kwotaOgol"));
        bruttoCol.setCellFactory(FakturaCellFactories.createBruttoCellFactory());

        // Column ids here are the values sent as sortBy and matched against the column presets, so
        // changing an id changes both sorting and saved column layouts.
        tableView.getColumns().setAll(List.of(
            statusCol, oplaconaCol, typFakturyCol, nrFakturyCol, nrKsefCol,
            issueDateCol, saleDateCol, typCol, walutaCol, sprzedawcaCol, nabywcaCol,
            nettoCol, vatCol, bruttoCol
        ));
        tableView.setTableMenuButtonVisible(true);
        // Must follow setAll, because it attaches listeners only to the columns present at that
        // moment.
        installColumnVisibilityListeners();

        // The default sort is applied before the sort listeners exist, so setting it up does not
        // fire a query; applyDefaultFilters fires the first one.
        issueDateCol.setSortType(TableColumn.SortType.DESCENDING);
        tableView.getSortOrder().setAll(List.of(issueDateCol));
        // Any sort order change, such as clicking another header, reloads immediately from page 1
        // without the debounce.
        tableView.getSortOrder().addListener((ListChangeListener<TableColumn<FakturaDb, ?>>) change -> {
            currentPage = 1;
            notifyFiltersChanged();
        });
        // A change of direction on a column already in the sort order also reloads from page 1.
        for (TableColumn<FakturaDb, ?> col : tableView.getColumns()) {
            // Changing direction on a column already in the sort order also counts, so
            // Ascending/Descending toggles reload from page 1.
            col.sortTypeProperty().addListener((obs, oldVal, newVal) -> {
                if (tableView.getSortOrder().contains(col)) {
                    currentPage = 1;
                    notifyFiltersChanged();
                }
            });
        }

        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        tableView.setItems(tableData);

        // Filter rows are built before the pagination bar, but both must exist before
        // applyDefaultFilters, which reads the page size that setupPaginationBar sets to 25.
        configureFilterRows();
        setupPaginationBar();

        tableContainer.getChildren().setAll(textFiltersRow, secondaryFiltersRow, tableView, paginationBar);
        VBox.setVgrow(tableView, Priority.ALWAYS);

        // Building the filter rows sets combo values, which already started the debounce;
        // applyDefaultFilters stops it and issues a single immediate query instead.
        applyDefaultFilters();
    }

    /**
     * Replaces rows and currency options without touching the page counters or results bar, unlike
     * applyPageResult.
     */
    public void setData(List<FakturaDb> data) {
        tableData.setAll(data);
        refreshCurrencyOptions(data);
    }

    /**
     * A null result is handled like clearData: empty table, page 1 of 1 with zero records, only
     * the neutral currency option and a cleared counter bar.
     */
    public void applyPageResult(PageResult<FakturaDb> pageResult, FakturaAggregates aggregates) {
        if (pageResult == null) {
            tableData.clear();
            updatePaginationState(1, 1, 0);
            refreshCurrencyOptions(List.of());
            resultsCounterBar.clear();
            return;
        }

        // Currency options are rebuilt from this page's rows only, so a currency present only on
        // other pages does not appear in the combo.
        tableData.setAll(pageResult.getItems());
        refreshCurrencyOptions(pageResult.getItems());
        // The server's page number and total replace the local ones, so a requested page beyond
        // the end is corrected to whatever the server returns, clamped to at least 1.
        updatePaginationState(
            pageResult.getPageNumber(),
            pageResult.getTotalPages(),
            pageResult.getTotalCount()
        );
        resultsCounterBar.update(aggregates);
    }

    /** Czyści dane tabeli i kontrolki paginacji/licznika. */
    public void clearData() {
        tableData.clear();
        // Passing 1 and 1 disables both page buttons and shows "Strona 1 / 1 (rekordów: 0)".
        updatePaginationState(1, 1, 0);
        refreshCurrencyOptions(List.of());
        resultsCounterBar.clear();
    }

    /**
     * Zaznacza wiersz tabeli odpowiadający podanej fakturze (po id). Jeśli faktura
     * nie znajduje się w aktualnie załadowanej stronie, metoda jest cicha.
     */
    public void selectInvoice(FakturaDb invoice) {
        if (invoice == null) {
            return;
        }
        // An id of 0 is treated as an invoice with no stored id and is never matched.
        long targetId = invoice.getId();
        if (targetId == 0) {
            return;
        }
        // Matching is by id against the rows of the current page, scanning them in order and
        // stopping at the first hit.
        for (int i = 0; i < tableData.size(); i++) {
            FakturaDb candidate = tableData.get(i);
            if (candidate != null && candidate.getId() == targetId) {
                // Replaces any existing selection with this single row and scrolls it into view.
                tableView.getSelectionModel().clearAndSelect(i);
                tableView.scrollTo(i);
                return;
            }
        }
        log.debug("selectInvoice: faktura id={} nie jest w aktualnym widoku tabeli", targetId);
    }

    public Node getTableContent() {
        return tableContainer;
    }

    public void setOnFilterCriteriaChanged(Consumer<FakturaSearchCriteria> listener) {
        this.onFilterCriteriaChanged = listener;
    }

    /**
     * Sends the current filters, sort and page straight away, without the debounce.
     */
    public void reloadUsingCurrentFilters() {
        notifyFiltersChanged();
    }

    /**
     * Each control whose value actually changes fires its listener, which resets the page and
     * restarts the debounce, so calling this alone leads to one query about 300 ms later.
     */
    public void resetFilters() {
        globalFilterField.clear();
        invoiceNumberFilterField.clear();
        ksefNumberFilterField.clear();
        sellerFilterField.clear();
        buyerFilterField.clear();
        issueDateFromPicker.setValue(null);
        issueDateToPicker.setValue(null);
        saleDateFromPicker.setValue(null);
        saleDateToPicker.setValue(null);
        statusFilterCombo.setValue(ALL_OPTION);
        typeFilterCombo.setValue(ALL_OPTION);
        currencyFilterCombo.setValue(ALL_OPTION);
        // Set again here because the listeners only run for controls whose value really changed.
        currentPage = 1;
    }

    /**
     * Default view: all filters cleared, then the issue-date range set to the current month as
     * returned by DateRangePresetHelper, followed by one immediate query.
     */
    public void applyDefaultFilters() {
        filterDebounce.stop();
        resetFilters();
        // Element 0 is the start and element 1 the end of the range; both pickers change, and each
        // change restarts the debounce.
        LocalDate[] currentMonth = DateRangePresetHelper.currentMonth(LocalDate.now());
        issueDateFromPicker.setValue(currentMonth[0]);
        issueDateToPicker.setValue(currentMonth[1]);
        // Bez debounce — zapytanie wykonywane od razu
        filterDebounce.stop();
        notifyFiltersChanged();
    }

    /**
     * Otwiera widok "Faktury z kontrahentem" — resetuje wszystkie filtry i aplikuje
     * filtr na właściwe pole (nabywca dla sprzedaży, sprzedawca dla zakupu).
     */
    public void showCounterpartyInvoices(String nazwaKontrahenta, boolean sprzedaz) {
        // Stopped first so that a pending debounced query from earlier typing does not fire with
        // half-reset filters.
        filterDebounce.stop();
        resetFilters();
        // A null or blank name only resets the filters; because resetFilters also clears the
        // dates, the reload then covers all dates.
        if (nazwaKontrahenta != null && !nazwaKontrahenta.isBlank()) {
            if (sprzedaz) {
                buyerFilterField.setText(nazwaKontrahenta);
            } else {
                sellerFilterField.setText(nazwaKontrahenta);
            }
        }
        filterDebounce.stop();
        notifyFiltersChanged();
    }

    /**
     * Returns to the current-month default instead of an empty filter set.
     */
    public void clearAllFilters() {
        applyDefaultFilters();
    }

    public void focusGlobalFilter() {
        globalFilterField.requestFocus();
    }

    /**
     * Deleguje akcję sprawdzenia statusu KSeF do zewnętrznego managera.
     */
    public void setStatusCheckAction(Consumer<FakturaDb> akcja) {
        // Read when the menu opens and when the item is clicked, so setting it before or after
        // setMenuActions has the same effect.
        this.onCheckKsefStatus = akcja;
    }

    /**
     * Deleguje akcję korekty technicznej i jej warunek widoczności do zewnętrznego managera.
     */
    public void setTechnicalCorrectionAction(Consumer<FakturaDb> akcja, Predicate<FakturaDb> mozliwa) {
        // Both fields are read when the menu opens, so the item stays hidden until both the action
        // and the predicate are set.
        this.onTechnicalCorrection = akcja;
        this.canTechnicalCorrection = mozliwa;
    }

    /**
     * Creates one ContextMenu shared by every row; its items are shown, hidden and enabled per row
     * just before the menu appears, based on the row's invoice and the supplied predicates.
     */
    @SuppressWarnings("java:S107")
    public void setMenuActions(Consumer<FakturaDb> onGenerateXml,
                               Consumer<FakturaDb> onGenerateAndSign,
                               Consumer<FakturaDb> onIssueOffline,
                               Predicate<FakturaDb> canIssueOffline,
                               Consumer<FakturaDb> onGeneratePdf,
                               Consumer<FakturaDb> onSaveUpoXml,
                               Consumer<FakturaDb> onPreviewUpo,
                               Consumer<FakturaDb> onExportUpoPdf,
                               Consumer<FakturaDb> onGenerateQrcodeAndUrl,
                               Consumer<FakturaDb> onPreview,
                               Consumer<FakturaDb> onValidate,
                               Consumer<FakturaDb> onIssueCorrection,
                               Consumer<FakturaDb> onIssueSimilar,
                               Consumer<FakturaDb> onIssueVatFromProforma,
                               Consumer<FakturaDb> onEdit,
                               Consumer<FakturaDb> onDelete,
                               Predicate<FakturaDb> isUpoAvailable) {
        // A single menu instance is reused across all rows, so the visibility set for one row
        // persists until the next context request recomputes it.
        ContextMenu contextMenu = new ContextMenu();

        MenuItem itemEdit = new MenuItem(resourceBundle.getString("menu.item.editInvoice"));
        itemEdit.setOnAction(event -> executeAction(onEdit));
        itemEdit.setStyle("-fx-font-weight: bold;");

        MenuItem itemDelete = new MenuItem(resourceBundle.getString("menu.item.deleteInvoice"));
        itemDelete.setOnAction(event -> executeAction(onDelete));
        itemDelete.setAccelerator(new KeyCodeCombination(KeyCode.DELETE));
        itemDelete.setStyle("-fx-text-fill: red;");

        MenuItem itemXml = new MenuItem(resourceBundle.getString("menu.item.generateXml"));
        itemXml.setOnAction(event -> executeAction(onGenerateXml));

        MenuItem itemSign = new MenuItem(resourceBundle.getString("menu.item.sendToKsef"));
        itemSign.setOnAction(event -> executeAction(onGenerateAndSign));

        MenuItem itemIssueOffline = new MenuItem(resourceBundle.getString("menu.item.issueOffline"));
        itemIssueOffline.setOnAction(event -> executeAction(onIssueOffline));

        MenuItem itemTechnicalCorrection = new MenuItem(resourceBundle.getString("menu.item.technicalCorrection"));
        itemTechnicalCorrection.setOnAction(event -> executeAction(onTechnicalCorrection));
        // Hidden until a context request finds both a technical-correction action and a predicate
        // that accepts the row.
        itemTechnicalCorrection.setVisible(false);

        // Widocznosc itemCheckStatus jest sterowana runtimeowo w rowFactory (jak pozostale itemy).
        MenuItem itemCheckStatus = new MenuItem(resourceBundle.getString("menu.item.checkKsefStatus"));
        itemCheckStatus.setOnAction(event -> executeAction(onCheckKsefStatus));
        itemCheckStatus.setVisible(false);

        MenuItem itemPdf = new MenuItem(resourceBundle.getString("menu.item.generatePdf"));
        itemPdf.setOnAction(event -> executeAction(onGeneratePdf));

        MenuItem itemUpoXml = new MenuItem(resourceBundle.getString("menu.item.saveUpoXml"));
        itemUpoXml.setOnAction(event -> executeAction(onSaveUpoXml));

        MenuItem itemUpoPreview = new MenuItem(resourceBundle.getString("menu.item.previewUpo"));
        itemUpoPreview.setOnAction(event -> executeAction(onPreviewUpo));

        MenuItem itemUpoPdf = new MenuItem(resourceBundle.getString("menu.item.exportUpoPdf"));
        itemUpoPdf.setOnAction(event -> executeAction(onExportUpoPdf));

        MenuItem itemQrcode = new MenuItem(resourceBundle.getString("menu.item.generateQrCode"));
        itemQrcode.setOnAction(event -> executeAction(onGenerateQrcodeAndUrl));

        MenuItem itemValidate = new MenuItem(resourceBundle.getString("menu.item.validate"));
        itemValidate.setOnAction(event -> executeAction(onValidate));

        MenuItem itemIssueCorrection = new MenuItem(resourceBundle.getString("menu.item.issueCorrection"));
        itemIssueCorrection.setOnAction(event -> executeAction(onIssueCorrection));

        MenuItem itemIssueSimilar = new MenuItem(resourceBundle.getString("menu.item.issueSimilar"));
        itemIssueSimilar.setOnAction(event -> executeAction(onIssueSimilar));

        MenuItem itemIssueVatFromProforma = new MenuItem(resourceBundle.getString("menu.item.issueVatFromProforma"));
        itemIssueVatFromProforma.setOnAction(event -> executeAction(onIssueVatFromProforma));

        MenuItem itemPreview = new MenuItem(resourceBundle.getString("menu.item.preview"));
        itemPreview.setOnAction(event -> executeAction(onPreview));
        itemPreview.setStyle("-fx-font-weight: bold;");

        // Order and separators here fix the menu layout; the items in the middle group appear or
        // disappear per invoice.
        contextMenu.getItems().addAll(
            itemEdit,
            itemIssueCorrection,
            itemIssueSimilar,
            itemIssueVatFromProforma,
            itemDelete,
            new SeparatorMenuItem(),
            itemValidate,
            itemXml,
            itemSign,
            itemIssueOffline,
            itemTechnicalCorrection,
            itemCheckStatus,
            new SeparatorMenuItem(),
            itemPdf,
            itemUpoPreview,
            itemUpoPdf,
            itemUpoXml,
            itemQrcode,            new SeparatorMenuItem(),
            itemPreview
        );

        // Ustawienie menu kontekstowego dla RowFactory
        tableView.setRowFactory(tv -> {
            TableRow<FakturaDb> row = new TableRow<>();

            // Empty filler rows get no context menu, so right-clicking below the data shows
            // nothing.
            row.contextMenuProperty().bind(
                Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(contextMenu)
            );

            // Acts on the selected item rather than the row's item; the click that precedes the
            // double click is what makes this row the selected one.
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    executeAction(onPreview); // <-- Uruchamia podgląd przy podwójnym kliknięciu
                }
            });

            // Zaznacza wiersz i ustawia widoczność pozycji menu przed jego pokazaniem
            row.setOnContextMenuRequested(event -> {
                // The visibility rules run on each request so they reflect the invoice's current
                // status and the current context NIP.
                FakturaDb item = row.getItem();
                if (item != null) {
                    // Selecting the clicked row makes every item's executeAction act on it rather
                    // than on a previously selected row.
                    tableView.getSelectionModel().select(row.getIndex());
                    String typFaktury = determineTypFaktury(item);
                    boolean isSales = TYPE_SPRZEDAZ.equals(typFaktury);
                    // Edit and delete share one rule: allowed only for DRAFT, ERROR and
                    // SENT_UNCONFIRMED invoices.
                    boolean canEdit = canEditOrDeleteInvoice(item);
                    itemEdit.setVisible(canEdit);
                    itemEdit.setDisable(!canEdit);
                    boolean canDelete = canEditOrDeleteInvoice(item);
                    itemDelete.setVisible(canDelete);
                    itemDelete.setDisable(!canDelete);

                    boolean canSendToKsef = canSendToKsef(item, typFaktury);
                    itemSign.setVisible(canSendToKsef);
                    itemSign.setDisable(!canSendToKsef);

                    // The offline item is visible whenever sending is possible, but enabled only
                    // when the offline predicate also accepts the invoice.
                    boolean mozliweOffline = canSendToKsef && canIssueOffline.test(item);
                    itemIssueOffline.setVisible(canSendToKsef);
                    itemIssueOffline.setDisable(!mozliweOffline);

                    // Only invoices sent but not yet confirmed can have their KSeF status checked,
                    // and only when a handler was set.
                    boolean mozliweSprawdzenieStatusu = onCheckKsefStatus != null
                        && item.getLocalStatus() == LocalStatus.SENT_UNCONFIRMED;
                    itemCheckStatus.setVisible(mozliweSprawdzenieStatusu);
                    itemCheckStatus.setDisable(!mozliweSprawdzenieStatusu);

                    boolean mozliwaKorektaTechniczna = onTechnicalCorrection != null
                        && canTechnicalCorrection != null
                        && canTechnicalCorrection.test(item);
                    itemTechnicalCorrection.setVisible(mozliwaKorektaTechniczna);
                    itemTechnicalCorrection.setDisable(!mozliwaKorektaTechniczna);

                    boolean canIssueCorrection = canIssueCorrection(item, typFaktury);
                    itemIssueCorrection.setVisible(canIssueCorrection);
                    itemIssueCorrection.setDisable(!canIssueCorrection);

                    boolean canIssueSimilar = canIssueSimilar(item, typFaktury);
                    itemIssueSimilar.setVisible(canIssueSimilar);
                    itemIssueSimilar.setDisable(!canIssueSimilar);

                    // Any proforma offers issuing a VAT invoice from it, whatever its direction.
                    boolean isProforma = InvoiceTypeHelper.isProforma(item.getRodzajFaktury());
                    itemIssueVatFromProforma.setVisible(isProforma);
                    itemIssueVatFromProforma.setDisable(!isProforma);

                    // UPO items are visible for every sales invoice but enabled only when the UPO
                    // predicate says one exists; purchases never show them.
                    boolean upoAvailable = isSales && isUpoAvailable != null && isUpoAvailable.test(item);
                    itemUpoXml.setVisible(isSales);
                    itemUpoXml.setDisable(!upoAvailable);
                    itemUpoPreview.setVisible(isSales);
                    itemUpoPreview.setDisable(!upoAvailable);
                    itemUpoPdf.setVisible(isSales);
                    itemUpoPdf.setDisable(!upoAvailable);
                }
            });
            return row;
        });
    }

    /**
     * Metoda narzędziowa do bezpiecznego uruchamiania akcji
     */
    private void executeAction(Consumer<FakturaDb> action) {
        FakturaDb selected = tableView.getSelectionModel().getSelectedItem();
        if (selected != null && action != null) {
            action.accept(selected);
        }
    }

    /**
     * Both rows are filled only while empty, so a second call adds no duplicate controls or menu
     * items.
     */
    private void configureFilterRows() {
        if (textFiltersRow.getChildren().isEmpty()) {
            VBox global = withLabel("filter.label.search", globalFilterField);
            VBox invoiceNumber = withLabel("filter.label.invoiceNumber", invoiceNumberFilterField);
            VBox ksefNumber = withLabel("filter.label.ksefNumber", ksefNumberFilterField);
            VBox seller = withLabel("filter.label.seller", sellerFilterField);
            VBox buyer = withLabel("filter.label.buyer", buyerFilterField);
            HBox.setHgrow(global, Priority.ALWAYS);
            HBox.setHgrow(invoiceNumber, Priority.ALWAYS);
            HBox.setHgrow(ksefNumber, Priority.ALWAYS);
            HBox.setHgrow(seller, Priority.ALWAYS);
            HBox.setHgrow(buyer, Priority.ALWAYS);
            textFiltersRow.setAlignment(Pos.BOTTOM_LEFT);
            textFiltersRow.getChildren().setAll(
                global,
                invoiceNumber,
                ksefNumber,
                seller,
                buyer
            );
        }

        if (secondaryFiltersRow.getChildren().isEmpty()) {
            // The combo shows human labels; mapStatusValue turns the chosen label back into a
            // LocalStatus by scanning all statuses.
            statusFilterCombo.getItems().setAll(ALL_OPTION,
                InvoiceStatusLabelHelper.mapStatusLabel(LocalStatus.DRAFT),
                InvoiceStatusLabelHelper.mapStatusLabel(LocalStatus.ISSUED_OFFLINE),
                InvoiceStatusLabelHelper.mapStatusLabel(LocalStatus.PREPARED_TO_SEND),
                InvoiceStatusLabelHelper.mapStatusLabel(LocalStatus.ISSUED),
                InvoiceStatusLabelHelper.mapStatusLabel(LocalStatus.ERROR),
                InvoiceStatusLabelHelper.mapStatusLabel(LocalStatus.SENT_UNCONFIRMED)
            );
            statusFilterCombo.setValue(ALL_OPTION);
            typeFilterCombo.getItems().setAll(ALL_OPTION, TYPE_SPRZEDAZ, TYPE_ZAKUP);
            typeFilterCombo.setValue(ALL_OPTION);
            // Starts with only the neutral option; real currencies appear after the first page
            // result arrives.
            currencyFilterCombo.getItems().setAll(ALL_OPTION);
            currencyFilterCombo.setValue(ALL_OPTION);

            statusFilterCombo.setMaxWidth(Double.MAX_VALUE);
            typeFilterCombo.setMaxWidth(Double.MAX_VALUE);
            currencyFilterCombo.setMaxWidth(Double.MAX_VALUE);
            issueDateFromPicker.setPrefWidth(140);
            issueDateToPicker.setPrefWidth(140);
            saleDateFromPicker.setPrefWidth(140);
            saleDateToPicker.setPrefWidth(140);

            configureDateRangePresetsButton();
            configureColumnsMenuButton();

            clearFiltersButton.setGraphic(new FontIcon("mdi2f-filter-remove-outline"));
            // Goes to the current-month defaults, not to empty filters.
            clearFiltersButton.setOnAction(event -> clearAllFilters());

            VBox status = withLabel("filter.label.status", statusFilterCombo);
            VBox type = withLabel("filter.label.type", typeFilterCombo);
            VBox currency = withLabel("filter.label.currency", currencyFilterCombo);
            VBox issueFrom = withLabel("filter.label.issueDateFrom", issueDateFromPicker);
            VBox issueTo = withLabel("filter.label.issueDateTo", issueDateToPicker);
            VBox saleFrom = withLabel("filter.label.saleDateFrom", saleDateFromPicker);
            VBox saleTo = withLabel("filter.label.saleDateTo", saleDateToPicker);

            HBox.setHgrow(status, Priority.ALWAYS);
            HBox.setHgrow(type, Priority.ALWAYS);
            HBox.setHgrow(currency, Priority.ALWAYS);
            secondaryFiltersRow.setAlignment(Pos.BOTTOM_LEFT);
            secondaryFiltersRow.getChildren().setAll(
                status,
                type,
                currency,
                issueFrom,
                issueTo,
                saleFrom,
                saleTo,
                dateRangePresetsButton,
                columnsMenuButton,
                clearFiltersButton
            );
        }
    }

    /**
     * Stacks a translated caption 2 px above the control; the key must exist in the Polish bundle
     * or getString throws.
     */
    private VBox withLabel(String i18nKey, Node control) {
        Label label = new Label(resourceBundle.getString(i18nKey));
        label.getStyleClass().add("filter-label");
        return new VBox(2, label, control);
    }

    /**
     * Offers the two presets from ColumnPresetsHelper and an "all" item, all routed through
     * applyVisibleColumns.
     */
    private void configureColumnsMenuButton() {
        columnsMenuButton.setText(resourceBundle.getString("columns.menu"));
        columnsMenuButton.setGraphic(new FontIcon("mdi2v-view-column-outline"));

        MenuItem ksiegowy = new MenuItem(resourceBundle.getString("columns.preset.ksiegowy"));
        ksiegowy.setOnAction(event -> applyVisibleColumns(
            ColumnPresetsHelper.KSIEGOWY));

        MenuItem operacyjny = new MenuItem(resourceBundle.getString("columns.preset.operacyjny"));
        operacyjny.setOnAction(event -> applyVisibleColumns(
            ColumnPresetsHelper.OPERACYJNY));

        MenuItem all = new MenuItem(resourceBundle.getString("columns.preset.all"));
        all.setOnAction(event -> {
            // Collects the ids of every column at click time; columns without an id are skipped
            // and so keep their current visibility.
            List<String> ids = tableView.getColumns().stream()
                .map(TableColumnBase::getId)
                .filter(Objects::nonNull)
                .toList();
            applyVisibleColumns(ids);
        });

        columnsMenuButton.getItems().setAll(ksiegowy, operacyjny, new SeparatorMenuItem(), all);
    }

    /**
     * Columns with a null id are skipped; a manual show or hide on the others reports the full
     * list of visible ids to the owner.
     */
    private void installColumnVisibilityListeners() {
        for (TableColumn<FakturaDb, ?> col : tableView.getColumns()) {
            if (col.getId() == null) {
                continue;
            }
            col.visibleProperty().addListener((obs, oldVal, newVal) -> {
                if (!applyingColumnsPreset && onVisibleColumnsChanged != null) {
                    onVisibleColumnsChanged.accept(getVisibleColumnIds());
                }
            });
        }
    }

    /**
     * Columns without an id are left out even when visible, so the list holds only ids that
     * applyVisibleColumns can restore.
     */
    public List<String> getVisibleColumnIds() {
        return tableView.getColumns().stream()
            .filter(TableColumnBase::isVisible)
            .map(TableColumnBase::getId)
            .filter(Objects::nonNull)
            .toList();
    }

    /**
     * Columns whose id is absent from the list are hidden, ids that match no column are ignored,
     * and a null or empty list changes nothing.
     */
    public void applyVisibleColumns(List<String> visibleIds) {
        if (visibleIds == null || visibleIds.isEmpty()) {
            return;
        }
        // Bezpieczeństwo: sprawdź, czy lista preset-u to podzbiór prawdziwych columnIds.
        // Jeśli żadna kolumna z preset-u nie pasuje — nic nie zmieniaj (uniknij schowania wszystkiego).
        boolean anyMatch = tableView.getColumns().stream()
            .map(TableColumnBase::getId)
            .filter(Objects::nonNull)
            .anyMatch(visibleIds::contains);
        if (!anyMatch) {
            return;
        }
        // The flag is cleared in finally so that an exception from a visibility listener cannot
        // leave manual column changes unreported.
        applyingColumnsPreset = true;
        try {
            for (TableColumn<FakturaDb, ?> col : tableView.getColumns()) {
                if (col.getId() == null) {
                    continue;
                }
                col.setVisible(visibleIds.contains(col.getId()));
            }
        } finally {
            applyingColumnsPreset = false;
        }
        // A single notification after the whole preset, carrying the resulting visible ids.
        if (onVisibleColumnsChanged != null) {
            onVisibleColumnsChanged.accept(getVisibleColumnIds());
        }
    }

    public void setOnVisibleColumnsChanged(Consumer<List<String>> listener) {
        this.onVisibleColumnsChanged = listener;
    }

    /**
     * Presets only fill the issue-date pickers; sale dates are untouched.
     */
    private void configureDateRangePresetsButton() {
        dateRangePresetsButton.setText(resourceBundle.getString("filter.dateRange.button"));
        dateRangePresetsButton.setGraphic(new FontIcon("mdi2c-calendar-range"));

        MenuItem currentMonth = new MenuItem(resourceBundle.getString("filter.dateRange.currentMonth"));
        currentMonth.setOnAction(event -> applyDateRange(DateRangePresetHelper.currentMonth(LocalDate.now())));

        MenuItem previousMonth = new MenuItem(resourceBundle.getString("filter.dateRange.previousMonth"));
        previousMonth.setOnAction(event -> applyDateRange(DateRangePresetHelper.previousMonth(LocalDate.now())));

        MenuItem currentQuarter = new MenuItem(resourceBundle.getString("filter.dateRange.currentQuarter"));
        currentQuarter.setOnAction(event -> applyDateRange(DateRangePresetHelper.currentQuarter(LocalDate.now())));

        MenuItem currentYear = new MenuItem(resourceBundle.getString("filter.dateRange.currentYear"));
        currentYear.setOnAction(event -> applyDateRange(DateRangePresetHelper.currentYear(LocalDate.now())));

        MenuItem clear = new MenuItem(resourceBundle.getString("filter.dateRange.clear"));
        clear.setOnAction(event -> clearDateRange());

        dateRangePresetsButton.getItems().setAll(
            currentMonth,
            previousMonth,
            currentQuarter,
            currentYear,
            new SeparatorMenuItem(),
            clear
        );
    }

    /**
     * Two setValue calls each restart the debounce, so the range produces one query, not two.
     */
    private void applyDateRange(LocalDate[] range) {
        issueDateFromPicker.setValue(range[0]);
        issueDateToPicker.setValue(range[1]);
    }

    /**
     * Clears only the issue-date range; the sale-date pickers keep their values.
     */
    private void clearDateRange() {
        issueDateFromPicker.setValue(null);
        issueDateToPicker.setValue(null);
    }

    /**
     * Built only once; an already populated bar is left as is.
     */
    private void setupPaginationBar() {
        if (!paginationBar.getChildren().isEmpty()) {
            return;
        }

        pageSizeCombo.getItems().setAll(10, 25, 50, 100, 250);
        // Set before the listener is attached, so the initial size of 25 does not trigger a query.
        pageSizeCombo.setValue(25);
        pageSizeCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null) {
                // A cleared combo is put back to 50; that change fires this listener again with
                // 50, which resets the page and schedules the reload.
                pageSizeCombo.setValue(50);
                return;
            }
            currentPage = 1;
            scheduleRefresh();
        });

        previousPageButton.setOnAction(event -> {
            // Previous and next reload at once without the debounce, and do nothing at the first
            // or last page.
            if (currentPage > 1) {
                currentPage--;
                notifyFiltersChanged();
            }
        });

        nextPageButton.setOnAction(event -> {
            if (currentPage < totalPages) {
                currentPage++;
                notifyFiltersChanged();
            }
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        paginationBar.setAlignment(Pos.CENTER_LEFT);
        paginationBar.getChildren().setAll(
            resultsCounterBar,
            spacer,
            new Label("Rekordów na stronę:"),
            pageSizeCombo,
            previousPageButton,
            nextPageButton,
            pageInfoLabel
        );
        // Starts at page 1 of 1 with both buttons disabled until the first result arrives.
        updatePaginationState(1, 1, 0);
    }

    private SearchTextField createTextFilterField(String promptText) {
        SearchTextField field = new SearchTextField();
        field.setPromptText(promptText);
        // Listeners are attached when the field is created, during field initialisation, so every
        // later text change, including programmatic ones, schedules a refresh.
        field.textProperty().addListener((obs, oldVal, newVal) -> scheduleRefresh());
        return field;
    }

    private DatePicker createDateFilterField(String promptText) {
        // The picker is a PoleDaty instance typed as DatePicker; its value listener drives the
        // same debounced refresh.
        DatePicker field = new PoleDaty();
        field.setPromptText(promptText);
        field.valueProperty().addListener((obs, oldVal, newVal) -> scheduleRefresh());
        return field;
    }

    private ComboBox<String> createSelectFilter() {
        ComboBox<String> combo = new ComboBox<>();
        combo.valueProperty().addListener((obs, oldVal, newVal) -> scheduleRefresh());
        return combo;
    }

    /**
     * Any filter edit sends the user back to page 1, then restarts the 300 ms timer.
     */
    private void scheduleRefresh() {
        currentPage = 1;
        filterDebounce.playFromStart();
    }

    private void notifyFiltersChanged() {
        // Without a listener or a non-blank context NIP no query is built, so edits made before a
        // context is chosen are simply dropped.
        if (onFilterCriteriaChanged == null) {
            return;
        }
        Kontekst kontekst = kontekstProperty.get();
        if (kontekst == null || kontekst.getNip() == null || kontekst.getNip().isBlank()) {
            return;
        }
        onFilterCriteriaChanged.accept(buildCriteria(kontekst.getNip()));
    }

    /**
     * Text filters are lowercased and trimmed, neutral combo values become null, and dates pass
     * through as chosen.
     */
    private FakturaSearchCriteria buildCriteria(String kontekstNip) {
        FakturaSearchCriteria criteria = new FakturaSearchCriteria();
        criteria.setKontekstNip(kontekstNip);
        // For example "  FV/01 " becomes "fv/01", and a field holding only spaces becomes null.
        criteria.setGlobalText(normalizeToNull(globalFilterField.getText()));
        criteria.setNumerFaktury(normalizeToNull(invoiceNumberFilterField.getText()));
        criteria.setNumerKsef(normalizeToNull(ksefNumberFilterField.getText()));
        criteria.setSprzedawcaNazwa(normalizeToNull(sellerFilterField.getText()));
        criteria.setNabywcaNazwa(normalizeToNull(buyerFilterField.getText()));
        criteria.setDataWystawieniaOd(issueDateFromPicker.getValue());
        criteria.setDataWystawieniaDo(issueDateToPicker.getValue());
        criteria.setDataSprzedazyOd(saleDateFromPicker.getValue());
        criteria.setDataSprzedazyDo(saleDateToPicker.getValue());
        criteria.setLocalStatus(mapStatusValue(statusFilterCombo.getValue()));
        criteria.setTyp(mapTypeValue(typeFilterCombo.getValue()));
        criteria.setWaluta(mapCurrencyValue(currencyFilterCombo.getValue()));

        // Only the first column of the sort order is used; with no sort column the query falls
        // back to data_wystawienia descending.
        TableColumn<FakturaDb, ?> sortedColumn = tableView.getSortOrder().isEmpty() ? null : tableView.getSortOrder().get(0);
        criteria.setSortBy(sortedColumn != null && sortedColumn.getId() != null
            ? sortedColumn.getId()
            : "data_wystawienia");
        // Any state other than an explicit ascending sort, including no sort column at all, is
        // sent as DESC.
        criteria.setSortDirection(sortedColumn != null && sortedColumn.getSortType() == TableColumn.SortType.ASCENDING
            ? "ASC"
            : "DESC");
        criteria.setPageNumber(currentPage);
        // Reads the combo's current value, which the setup sets to 25 and the listener keeps
        // non-null.
        criteria.setPageSize(pageSizeCombo.getValue());
        return criteria;
    }

    /**
     * Rebuilds the currency list from the given rows while keeping the user's choice when it is
     * still offered.
     */
    private void refreshCurrencyOptions(List<FakturaDb> data) {
        String selectedCurrency = currencyFilterCombo.getValue();
        ObservableList<String> options = FXCollections.observableArrayList();
        options.add(ALL_OPTION);
        // For rows with "PLN", " EUR", null and "PLN" the options become Wszystkie, EUR, PLN:
        // blanks dropped, values trimmed, duplicates removed and sorted.
        data.stream()
            .map(FakturaDb::getKodWaluty)
            .filter(value -> value != null && !value.isBlank())
            .map(String::trim)
            .distinct()
            .sorted()
            .forEach(options::add);
        currencyFilterCombo.getItems().setAll(options);
        // If the previously chosen currency is missing from the new page, the combo falls back to
        // Wszystkie; that value change fires its listener and schedules a debounced reload from
        // page 1.
        if (selectedCurrency != null && options.contains(selectedCurrency)) {
            currencyFilterCombo.setValue(selectedCurrency);
        } else {
            currencyFilterCombo.setValue(ALL_OPTION);
        }
    }

    /**
     * Static so other code can apply the same rule without a manager instance; any other status,
     * or a null one, returns false.
     */
    public static boolean canEditOrDeleteInvoice(FakturaDb item) {
        LocalStatus status = item.getLocalStatus();
        return status == LocalStatus.DRAFT || status == LocalStatus.ERROR || status == LocalStatus.SENT_UNCONFIRMED;
    }

    /**
     * Sending needs all of these: a sales invoice, no KSeF number yet, not a proforma, no pending
     * technical correction and not already sent without confirmation.
     */
    public static boolean canSendToKsef(FakturaDb item, String typFaktury) {
        boolean isSales = TYPE_SPRZEDAZ.equals(typFaktury);
        boolean hasKsefNumber = item.getNumerKSeF() != null && !item.getNumerKSeF().isBlank();
        boolean isProforma = InvoiceTypeHelper.isProforma(item.getRodzajFaktury());
        boolean wymagaKorektyTechnicznej = KorektaTechniczna.wymagana(item);
        boolean wyslanaBezPotwierdzenia = item.getLocalStatus() == LocalStatus.SENT_UNCONFIRMED;
        // For example, a sales DRAFT with a blank KSeF number and an ordinary type passes, while
        // the same invoice in SENT_UNCONFIRMED status does not.
        return isSales && !hasKsefNumber && !isProforma && !wymagaKorektyTechnicznej && !wyslanaBezPotwierdzenia;
    }

    /**
     * A correction is offered only for a sales invoice that already has a KSeF number and is
     * neither a correction nor a proforma.
     */
    public static boolean canIssueCorrection(FakturaDb item, String typFaktury) {
        boolean isSales = TYPE_SPRZEDAZ.equals(typFaktury);
        boolean hasKsefNumber = item.getNumerKSeF() != null && !item.getNumerKSeF().isBlank();
        return isSales
            && hasKsefNumber
            && !InvoiceTypeHelper.isCorrection(item.getRodzajFaktury())
            && !InvoiceTypeHelper.isProforma(item.getRodzajFaktury());
    }

    /**
     * The instance overloads work out the direction from the current context NIP before applying
     * the static rules.
     */
    public boolean canSendToKsef(FakturaDb item) {
        return canSendToKsef(item, determineTypFaktury(item));
    }

    public boolean canIssueCorrection(FakturaDb item) {
        return canIssueCorrection(item, determineTypFaktury(item));
    }

    public boolean isSalesInvoice(FakturaDb item) {
        return TYPE_SPRZEDAZ.equals(determineTypFaktury(item));
    }

    /** Podobną fakturę można wystawić tylko dla sprzedaży, która nie jest korektą. */
    static boolean canIssueSimilar(FakturaDb item, String typFaktury) {
        // Unlike sending or correcting, this rule ignores the KSeF number and the status.
        boolean isSales = TYPE_SPRZEDAZ.equals(typFaktury);
        return isSales && !InvoiceTypeHelper.isCorrection(item.getRodzajFaktury());
    }

    /** Nazwa wyświetlana dla kodu rodzaju faktury. */
    static String displayRodzajFaktury(String code) {
        return InvoiceTypeHelper.displayName(code);
    }

    /**
     * Returns "-" for a null invoice or one that InvoiceDirectionClassifier marks as neither sales
     * nor purchase for the current context NIP.
     */
    private String determineTypFaktury(FakturaDb faktura) {
        if (faktura == null) {
            return "-";
        }
        Kontekst currentKontekst = kontekstProperty.get();
        String referenceNip = currentKontekst != null ? currentKontekst.getNip() : null;
        // Sales is checked first, so an invoice that the classifier accepts both ways is shown as
        // Sprzedaż.
        if (InvoiceDirectionClassifier.isSales(referenceNip, faktura)) {
            return TYPE_SPRZEDAZ;
        }
        if (InvoiceDirectionClassifier.isPurchase(referenceNip, faktura)) {
            return TYPE_ZAKUP;
        }
        return "-";
    }

    /**
     * Lowercases with the root locale so the result does not depend on the system language, then
     * trims; an empty result becomes null, meaning no filter.
     */
    private String normalizeToNull(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.toLowerCase(Locale.ROOT).trim();
        return normalized.isBlank() ? null : normalized;
    }

    /**
     * Returns the visible label itself, so the type criterion is the Polish word Sprzedaż or
     * Zakup.
     */
    private String mapTypeValue(String value) {
        if (value == null || Objects.equals(value, ALL_OPTION)) {
            return null;
        }
        return value;
    }

    private String mapCurrencyValue(String value) {
        if (value == null || Objects.equals(value, ALL_OPTION)) {
            return null;
        }
        return value;
    }

    /**
     * A label that matches no status yields null, which sends the query without a status filter.
     */
    private LocalStatus mapStatusValue(String statusLabel) {
        if (statusLabel == null || ALL_OPTION.equals(statusLabel)) {
            return null;
        }
        for (LocalStatus status : LocalStatus.values()) {
            if (InvoiceStatusLabelHelper.mapStatusLabel(status).equals(statusLabel)) {
                return status;
            }
        }
        return null;
    }

    /**
     * Both numbers are clamped to at least 1, so a result of page 0 of 0 still shows "Strona 1 /
     * 1" with both buttons disabled.
     */
    private void updatePaginationState(int pageNumber, int pages, long totalItems) {
        currentPage = Math.max(1, pageNumber);
        totalPages = Math.max(1, pages);
        previousPageButton.setDisable(currentPage <= 1);
        nextPageButton.setDisable(currentPage >= totalPages);
        pageInfoLabel.setText("Strona " + currentPage + " / " + totalPages + " (rekordów: " + totalItems + ")");
    }
}
