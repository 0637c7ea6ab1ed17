/*
 * Shows clusters of duplicate invoices in a table, lets the user keep one record per cluster, and
 * permanently deletes the others after a confirmation and a CSV backup. initialize builds the
 * columns, binds the observable data list and calls loadData. loadData runs a background Task: it
 * fetches scan rows, groups them into clusters and wraps each row in a view that shares a sibling
 * list with the rest of its cluster. deleteDuplicates collects the unchecked views, confirms,
 * writes the backup, deletes and reloads. Column widths are fitted to header labels by static
 * helpers that run once per pulse through Platform.runLater.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.diagnostyka;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaDuplikatRow;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.SettingsService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.FakturaDuplikatScanService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Skin;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Diagnostyka duplikatów faktur. Wyszukuje klastry zduplikowanych faktur i w każdym
 * klastrze pozwala wskazać jeden rekord do zachowania (kolumna "Zachowaj").
 * Pozostałe rekordy po potwierdzeniu są trwale usuwane; przed usunięciem ich kopia
 * zapisywana jest do pliku CSV w katalogu
 * {@link SettingsService#getSettingsPath()}/duplicate-backups.
 */
@Slf4j
public class FakturaDuplikatyController extends AbstractController implements Initializable {

    /**
     * The semicolon is the field separator in the backup file, and csv() also uses it to decide
     * when a value must be quoted.
     */
    private static final String CSV_SEPARATOR = ";";
    /**
     * Szerokość treści okna potwierdzenia (komunikat + checkbox).
     */
    static final double SZEROKOSC_TRESCI_POTWIERDZENIA = 480.0;
    /**
     * Dialog width is the content width plus 16 and 64 px, so 480 + 16 + 64 = 560 px. It is used
     * as both pref and max width so the dialog never grows wider than its content.
     */
    private static final double SZEROKOSC_OKNA_POTWIERDZENIA = SZEROKOSC_TRESCI_POTWIERDZENIA + 16.0 + 64.0;
    /**
     * Właściwość kolumny przechowująca jej minimalną szerokość treści (px).
     */
    private static final String MIN_TRESCI = "duplikaty.minTresci";
    /**
     * Właściwość kolumny oznaczająca stałą szerokość.
     */
    private static final String STALA_SZEROKOSC = "duplikaty.stalaSzerokosc";
    /**
     * Znacznik listenera nagłówka (idempotentna rejestracja przy przebudowach).
     */
    private static final String NASLUCH_NAGLOWKA = "duplikaty.nasluchNaglowka";
    /**
     * Znacznik oczekującego zaplanowanego dopasowania (coalescing pętli obrazu).
     */
    static final String DOPASOWANIE_ZAPLANOWANE = "duplikaty.dopasowanieZaplanowane";
    /**
     * Second-resolution stamp in the backup file name, giving names of the form
     * duplicates-yyyyMMdd-HHmmss.csv.
     */
    private static final DateTimeFormatter BACKUP_TS_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Supplies the rows to scan and performs the permanent delete.
     */
    private final FakturaService fakturaService;
    /**
     * Groups the scanned rows into clusters and suggests which row of each cluster to keep.
     */
    private final FakturaDuplikatScanService scanService;

    @FXML
    private TableView<DuplikatRowView> tableView;
    @FXML
    private Label summaryLabel;

    /**
     * Stored in initialize because column titles, the summary, the dialogs and describeLocalEdits
     * all read keys from it later.
     */
    private ResourceBundle resourceBundle;

    /**
     * Backing list of the table. Each load replaces it whole with setAll, and updateSummary and
     * deleteDuplicates both read it.
     */
    private final ObservableList<DuplikatRowView> data = FXCollections.observableArrayList();

    @Inject
    public FakturaDuplikatyController(FakturaService fakturaService, FakturaDuplikatScanService scanService) {
        this.fakturaService = fakturaService;
        this.scanService = scanService;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Must be assigned before buildColumns, which reads column titles from the bundle.
        this.resourceBundle = resources;
        buildColumns();
        tableView.setItems(data);
        loadData();
    }

    private void buildColumns() {
        // The value factory returns the view's own keep property. A change made on any sibling
        // therefore reaches that row's KeepCell through updateItem.
        TableColumn<DuplikatRowView, Boolean> colKeep = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.keep"));
        colKeep.setCellValueFactory(c -> c.getValue().keepProperty());
        colKeep.setCellFactory(col -> new KeepCell());
        colKeep.setSortable(false);
        stalaSzerokosc(colKeep, 70);

        TableColumn<DuplikatRowView, Long> colCluster = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.cluster"));
        // The cluster index is an int and is widened to Long to match the column type.
        colCluster.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>((long) c.getValue().getClusterIndex()));
        stalaSzerokosc(colCluster, 64.0);

        TableColumn<DuplikatRowView, Long> colId = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.id"));
        colId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getRow().getId()));
        // Flexible column with a preferred width of 60 px and a content minimum of 40 px.
        // dopasujKolumnyDoNaglowkow may raise the minimum to fit the header.
        szerokosc(colId, 60.0, 40.0);

        TableColumn<DuplikatRowView, String> colKontekst = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.kontekst"));
        // safe() shows a dash for a null or blank NIP.
        colKontekst.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getKontekstNip())));
        szerokosc(colKontekst, 120.0, 0.0);

        TableColumn<DuplikatRowView, String> colNumer = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.numer"));
        colNumer.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getNumerFaktury())));
        szerokosc(colNumer, 140.0, 0.0);

        TableColumn<DuplikatRowView, String> colKsef = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.numerKsef"));
        colKsef.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getNumerKsef())));
        szerokosc(colKsef, 200.0, 0.0);

        TableColumn<DuplikatRowView, String> colData = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.data"));
        colData.setCellValueFactory(c -> new SimpleStringProperty(formatDate(c.getValue().getRow().getDataWystawienia())));
        szerokosc(colData, 110.0, 0.0);

        TableColumn<DuplikatRowView, String> colSprzedawca = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.sprzedawca"));
        colSprzedawca.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getSprzedawcaNazwa())));
        szerokosc(colSprzedawca, 160.0, 0.0);

        TableColumn<DuplikatRowView, String> colNabywca = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.nabywca"));
        colNabywca.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getNabywcaNazwa())));
        szerokosc(colNabywca, 160.0, 0.0);

        TableColumn<DuplikatRowView, String> colEdits = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.localEdits"));
        colEdits.setCellValueFactory(c -> new SimpleStringProperty(describeLocalEdits(c.getValue().getRow())));
        szerokosc(colEdits, 220.0, 0.0);

        // setAll replaces any columns that were already present, and this list fixes the display
        // order.
        tableView.getColumns().setAll(List.of(colKeep, colCluster, colId, colKontekst, colNumer, colKsef, colData, colSprzedawca, colNabywca, colEdits));
        tableView.setEditable(true);
        // Starting policy only. rozlozKolumny switches to unconstrained resizing when the column
        // minimums no longer fit.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // Dopasowanie do nagłówków planowane po zastosowaniu skina, zmianie
        // sortowania i zmianie szerokości tabeli:
        tableView.skinProperty().addListener((ChangeListener<Skin<?>>) (obs, stara, nowa) -> {
            // Header nodes exist only once a skin is applied. A null skin means the skin was
            // removed, so there is nothing to measure.
            if (nowa != null) {
                zaplanujDopasowanie(tableView);
            }
        });
        // A change in sort order can show or hide the sort arrow, which changes the width the
        // header needs.
        tableView.getSortOrder().addListener((InvalidationListener) zmiana -> zaplanujDopasowanie(tableView));
        // A change in table width decides whether the sum of minimums still fits, and so which
        // resize policy applies.
        tableView.widthProperty().addListener((obs, stara, nowa) -> zaplanujDopasowanie(tableView));
    }

    /**
     * Stores the content minimum in the column properties so later fitting can compute max(content
     * minimum, header width). Example: Numer has pref 140 and minimum 0; if its header needs 95
     * px, the minimum becomes 95 and pref stays 140.
     */
    private static void szerokosc(TableColumn<?, ?> kolumna, double preferowana, double minTresci) {
        kolumna.setPrefWidth(preferowana);
        kolumna.setMinWidth(minTresci);
        kolumna.getProperties().put(MIN_TRESCI, minTresci);
    }

    /**
     * Fixed width: pref, min and max are all the same value. The flag tells the fitting step to
     * raise max together with min. Example: Keep starts at 70; a header needing 85 px sets min,
     * max and pref to 85.
     */
    private static void stalaSzerokosc(TableColumn<?, ?> kolumna, double szerokosc) {
        szerokosc(kolumna, szerokosc, szerokosc);
        kolumna.setMaxWidth(szerokosc);
        kolumna.getProperties().put(STALA_SZEROKOSC, Boolean.TRUE);
    }

    /**
     * Dopasowuje każdą kolumnę tabeli do rzeczywistej szerokości jej etykiety
     * nagłówka: minimalna szerokość kolumny to
     * {@code max(minimum treści, szerokość nagłówka)}, dzięki czemu etykieta
     * nie jest ucinana.
     * <p>
     * Bez sceny nic nie robi; nagłówki bez kolumny lub etykiety są pomijane.
     * Kolumnom z właściwością {@link #STALA_SZEROKOSC} ustawia także maksymalną
     * szerokość na to minimum. Szerokość preferowana jest tylko zwiększana.
     * Listenery zmian nagłówka rejestrowane są idempotentnie.
     */
    static void dopasujKolumnyDoNaglowkow(TableView<?> tabela) {
        // CSS lookup and header measurement only work on a node that is in a scene. The skin
        // listener schedules another pass once the skin is applied.
        if (tabela.getScene() == null) {
            return;
        }
        // Bieżące wartości stylów/wewnętrznych marginesów nagłówka przed odczytem.
        tabela.applyCss();
        for (Node wezel : tabela.lookupAll(".column-header")) {
            // Skips nodes that are not a TableColumnHeader, headers with no column, and headers
            // with no Label child.
            if (!(wezel instanceof TableColumnHeader naglowek)
                    || naglowek.getTableColumn() == null
                    || !(naglowek.lookup(".label") instanceof Label etykieta)) {
                continue;
            }
            TableColumnBase<?, ?> kolumna = naglowek.getTableColumn();
            // Minimalna rzeczywista szerokość nagłówka; ceil + 1 px
            // bufor na zaokrąglenia layoutu.
            double szerokoscNaglowka = Math.ceil(naglowek.snappedLeftInset()
                    + etykieta.prefWidth(-1)
                    + szerokoscWskaznikaSortowania(naglowek, etykieta)
                    + naglowek.snappedRightInset()) + 1.0;
            // A missing or non-Double property counts as 0, so only the header width applies.
            Object minTresci = kolumna.getProperties().get(MIN_TRESCI);
            // Example: a content minimum of 40 with a 100 px header gives a minimum of 100. A 120
            // content minimum with the same header stays 120.
            double min = Math.max(minTresci instanceof Double d ? d : 0.0, szerokoscNaglowka);
            kolumna.setMinWidth(min);
            if (kolumna.getProperties().containsKey(STALA_SZEROKOSC)) {
                kolumna.setMaxWidth(min);
            }
            // Only raises the pref width, so a column already wider than its new minimum keeps its
            // width.
            if (kolumna.getPrefWidth() < min) {
                kolumna.setPrefWidth(min);
            }
            // Jeden listener na etykietę; reaguje na zmiany czcionki i marginesów
            // nagłówka i planuje ponowne dopasowanie przez coalescing pętli obrazu.
            if (etykieta.getProperties().putIfAbsent(NASLUCH_NAGLOWKA, Boolean.TRUE) == null) {
                InvalidationListener ponownie = obs -> zaplanujDopasowanie(tabela);
                etykieta.fontProperty().addListener(ponownie);
                etykieta.insetsProperty().addListener(ponownie);
                naglowek.insetsProperty().addListener(ponownie);
            }
        }
        // Runs after all minimums are updated, because the choice of policy depends on their sum.
        rozlozKolumny(tabela);
    }

    /**
     * Przełącza strategię układu kolumn w zależności od tego, czy suma minimów
     * mieści się w widocznej szerokości treści. Gdy się mieści, używa polityki
     * {@code CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN} i jednokrotnie przelicza
     * układ. W przeciwnym razie przełącza na {@code UNCONSTRAINED} z poziomym
     * paskiem przewijania.
     */
    private static void rozlozKolumny(TableView<?> tabela) {
        // Sums the current minimum widths of the visible leaf columns, including the minimums just
        // raised to fit headers.
        double sumaMinimow = tabela.getVisibleLeafColumns().stream().mapToDouble(TableColumnBase::getMinWidth).sum();
        // Example: minimums totalling 900 px against 880 px of content width give the
        // unconstrained policy and a horizontal scroll bar.
        boolean miesciSie = sumaMinimow <= szerokoscTresci(tabela);
        var polityka = miesciSie
                ? TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
                : TableView.UNCONSTRAINED_RESIZE_POLICY;
        // Sets the policy only when it actually changes.
        if (tabela.getColumnResizePolicy() != polityka) {
            tabela.setColumnResizePolicy(polityka);
        }
        if (miesciSie) {
            // A ResizeFeatures with a null column and a 0 delta asks the constrained policy to lay
            // out every column once for the current width.
            tabela.getColumnResizePolicy().call(new TableView.ResizeFeatures(tabela, null, 0.0));
        }
    }

    /**
     * Widoczna szerokość treści tabeli: szerokość bez marginesów wewnętrznych,
     * pomniejszona o szerokość widocznego pionowego paska przewijania.
     */
    private static double szerokoscTresci(TableView<?> tabela) {
        // Example: width 1000, insets 1 and 1, and a visible 14 px vertical scroll bar give 984
        // px.
        double szerokosc = tabela.getWidth() - tabela.snappedLeftInset() - tabela.snappedRightInset();
        // Only visible vertical scroll bars reduce the width. Horizontal bars and hidden bars are
        // ignored.
        for (Node wezel : tabela.lookupAll(".scroll-bar")) {
            if (wezel instanceof ScrollBar pasek
                    && pasek.getOrientation() == Orientation.VERTICAL
                    && pasek.isVisible()) {
                szerokosc -= pasek.getWidth();
            }
        }
        return szerokosc;
    }

    /**
     * Adds the pref widths of the header's visible, managed children other than the label, such as
     * a sort arrow. Returns 0 when there are none.
     */
    private static double szerokoscWskaznikaSortowania(TableColumnHeader naglowek, Label etykieta) {
        double szerokosc = 0.0;
        for (Node dziecko : naglowek.getChildrenUnmodifiable()) {
            if (dziecko != etykieta && dziecko.isVisible() && dziecko.isManaged()) {
                szerokosc += dziecko.prefWidth(-1);
            }
        }
        return szerokosc;
    }

    /**
     * Coalescing wielu listenerów do jednej pętli obrazu w tabeli.
     */
    private static void zaplanujDopasowanie(TableView<?> tabela) {
        // The first call sets the flag and schedules one pass. Later calls made before that pass
        // runs find the flag and do nothing, so a burst of listener events produces a single
        // adjustment.
        if (tabela.getProperties().putIfAbsent(DOPASOWANIE_ZAPLANOWANE, Boolean.TRUE) == null) {
            Platform.runLater(() -> {
                // The flag is cleared before fitting starts, so changes that occur during or after
                // this pass schedule a new one.
                tabela.getProperties().remove(DOPASOWANIE_ZAPLANOWANE);
                dopasujKolumnyDoNaglowkow(tabela);
            });
        }
    }

    private void loadData() {
        // The scan and clustering run off the FX thread and return ready-made views. Only the
        // success callback touches the table data.
        Task<List<DuplikatRowView>> task = new Task<>() {
            @Override
            protected List<DuplikatRowView> call() {
                var rows = fakturaService.findAllDuplikatScanRows();
                List<FakturaDuplikatScanService.DuplikatCluster> clusters = scanService.findClusters(rows);
                List<DuplikatRowView> views = new ArrayList<>();
                // Clusters are numbered from 1 in the order the scanner returns them.
                int clusterIndex = 0;
                for (FakturaDuplikatScanService.DuplikatCluster cluster : clusters) {
                    clusterIndex++;
                    // One list per cluster, shared by every view in it and filled after each view
                    // is built. This lets selectAsKept reach all members of the cluster.
                    List<DuplikatRowView> siblings = new ArrayList<>(cluster.rows().size());
                    for (FakturaDuplikatRow row : cluster.rows()) {
                        DuplikatRowView view = new DuplikatRowView(row, clusterIndex, siblings);
                        siblings.add(view);
                    }
                    // Domyślnie zachowujemy rekord sugerowany przez skaner klastra.
                    for (DuplikatRowView view : siblings) {
                        // Marks as kept the row whose id equals the scanner's suggested id, and
                        // clears the flag on the others.
                        view.keepProperty().set(view.getRow().getId() == cluster.sugerowanyDoZachowaniaId());
                    }
                    views.addAll(siblings);
                }
                return views;
            }
        };
        // On success the whole table content is replaced and the summary recounted. On failure the
        // error is only logged.
        executeBackgroundTask(task, null, tableView,
                views -> {
                    data.setAll(views);
                    updateSummary();
                },
                ex -> log.error("Błąd ładowania klastrów duplikatów faktur", ex));
    }

    private void updateSummary() {
        // Counts clusters by distinct index. Example: 3 clusters of 2 rows, each with one row
        // kept, give 3 clusters, 6 rows and 3 to delete.
        long clusters = data.stream().map(DuplikatRowView::getClusterIndex).distinct().count();
        // Every unchecked row counts as a row to delete, across all clusters.
        long toDelete = data.stream().filter(v -> !v.isKeep()).count();
        summaryLabel.setText(String.format(resourceBundle.getString("diagnostics.duplicates.summary.format"),
                clusters, data.size(), toDelete));
    }

    @FXML
    public void refresh(ActionEvent event) {
        // Rescans from scratch, which discards the keep choices made by hand and restores the
        // scanner's suggestions.
        loadData();
    }

    @FXML
    public void deleteDuplicates(ActionEvent event) {
        // The rows to delete are all unchecked views, taken from every cluster together.
        List<DuplikatRowView> losers = data.stream().filter(v -> !v.isKeep()).toList();
        if (losers.isEmpty()) {
            getApplication().showAlert(
                    resourceBundle.getString("diagnostics.duplicates.confirm.title"),
                    resourceBundle.getString("diagnostics.duplicates.nothingToDelete"),
                    Alert.AlertType.INFORMATION);
            return;
        }
        // Resolved on the FX thread before confirming, so the dialog can show the absolute path.
        // This also creates the directory, and a failure there throws before any dialog opens.
        Path backupPath = resolveBackupPath();
        if (!confirmDelete(losers.size(), backupPath)) {
            return;
        }
        // The ids are collected here, before the task starts, from the same snapshot used for the
        // backup.
        List<Long> ids = losers.stream().map(v -> v.getRow().getId()).toList();
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() throws Exception {
                // Backup PRZED destrukcyjnym DELETE — jeśli backup się nie uda, nie kasujemy.
                writeBackupCsv(backupPath, losers);
                // The result is the count returned by deleteFakturyByIds, which the success
                // message reports.
                return fakturaService.deleteFakturyByIds(ids);
            }
        };
        executeBackgroundTask(task, null, tableView,
                deleted -> {
                    getApplication().showNotification(
                            String.format(resourceBundle.getString("diagnostics.duplicates.success.format"),
                                    deleted, backupPath.toAbsolutePath()),
                            resourceBundle.getString("diagnostics.duplicates.success.title"),
                            "info");
                    // Reloads so the deleted rows disappear and the remaining clusters are
                    // recomputed.
                    loadData();
                },
                ex -> {
                    log.error("Hard-delete duplikatów faktur zakończony błędem", ex);
                    getApplication().showAlert(
                            resourceBundle.getString("diagnostics.duplicates.error.title"),
                            ex.getMessage() == null ? "" : ex.getMessage(),
                            Alert.AlertType.ERROR);
                });
    }

    /** Dialog potwierdzenia trwałego usunięcia. Przycisk OK jest aktywny dopiero
     * po jawnym zaznaczeniu checkboxa "rozumiem". */
    private boolean confirmDelete(int count, Path backupPath) {
        // A warning dialog offering OK and the Dialogi.ANULUJ button, with the header filled with
        // the number of records.
        Alert dialog = Dialogi.alert(Alert.AlertType.WARNING,
                resourceBundle.getString("diagnostics.duplicates.confirm.title"),
                String.format(resourceBundle.getString("diagnostics.duplicates.confirm.header"), count),
                null, ButtonType.OK, Dialogi.ANULUJ);
        dialog.initOwner(getCurrentStage());
        TrescPotwierdzenia tresc = trescPotwierdzenia(count, backupPath);
        DialogPane pane = dialog.getDialogPane();
        pane.setContent(tresc.content());
        // Stała szerokość okna dopasowana do stałej szerokości treści.
        pane.setPrefWidth(SZEROKOSC_OKNA_POTWIERDZENIA);
        pane.setMaxWidth(SZEROKOSC_OKNA_POTWIERDZENIA);
        // The binding stays live, so OK becomes enabled or disabled each time the checkbox is
        // toggled.
        pane.lookupButton(ButtonType.OK).disableProperty()
                .bind(Bindings.not(tresc.understand().selectedProperty()));
        // Only an OK result confirms the delete. Cancel or closing the dialog returns false.
        return dialog.showAndWait().filter(bt -> bt == ButtonType.OK).isPresent();
    }

    /**
     * Buduje treść okna potwierdzenia: zawijaną informację o ścieżce kopii
     * zapasowej oraz checkbox potwierdzenia, obie o stałej szerokości
     * {@link #SZEROKOSC_TRESCI_POTWIERDZENIA}.
     */
    TrescPotwierdzenia trescPotwierdzenia(int count, Path backupPath) {
        // Shows the absolute path of the backup file that will be written before the delete.
        Label info = new Label(String.format(resourceBundle.getString("diagnostics.duplicates.confirm.info"),
                backupPath.toAbsolutePath()));
        info.setWrapText(true);
        info.setPrefWidth(SZEROKOSC_TRESCI_POTWIERDZENIA);
        info.setMaxWidth(SZEROKOSC_TRESCI_POTWIERDZENIA);
        // Using the pref height as the minimum lets the wrapped text take its full height instead
        // of being cut off.
        info.setMinHeight(Region.USE_PREF_SIZE);
        CheckBox understand = new CheckBox(String.format(
                resourceBundle.getString("diagnostics.duplicates.confirm.understand"), count));
        understand.setWrapText(true);
        understand.setMaxWidth(SZEROKOSC_TRESCI_POTWIERDZENIA);
        // Stacks the info label above the checkbox with 10 px spacing.
        VBox content = new VBox(10, info, understand);
        content.setMaxWidth(SZEROKOSC_TRESCI_POTWIERDZENIA);
        return new TrescPotwierdzenia(content, info, understand);
    }

    /** Elementy treści okna potwierdzenia. */
    record TrescPotwierdzenia(VBox content, Label info, CheckBox understand) {}

    private Path resolveBackupPath() {
        // Backups go into a fixed subdirectory of the settings path.
        Path dir = Paths.get(SettingsService.getSettingsPath(), "duplicate-backups");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            // Wrapped in an unchecked exception because this method declares no IOException.
            throw new RuntimeException("Nie udało się utworzyć katalogu backupu: " + dir, e);
        }
        String filename = "duplicates-" + LocalDateTime.now().format(BACKUP_TS_FORMAT) + ".csv";
        return dir.resolve(filename);
    }

    private void writeBackupCsv(Path target, List<DuplikatRowView> losers) throws IOException {
        // Files.newBufferedWriter with no options creates or truncates the file and writes UTF-8.
        // Try-with-resources closes it before the delete call runs.
        try (BufferedWriter writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            // Header row with 12 columns, in the same order as the fields of each data row.
            writer.write(String.join(CSV_SEPARATOR,
                    "id", "kontekst_nip", "numer_faktury", "numer_ksef",
                    "data_wystawienia", "sprzedawca_nazwa", "nabywca_nazwa",
                    "oplacona", "zaplacono", "opis_dla_ksiegowej",
                    "kwota_zaplacona", "data_zaplaty"));
            writer.newLine();
            for (DuplikatRowView v : losers) {
                FakturaDuplikatRow r = v.getRow();
                // Booleans are written as 1/0, dates in ISO form through formatDate, and the
                // amount with toPlainString so it never uses exponent notation. Null values become
                // empty fields.
                writer.write(String.join(CSV_SEPARATOR,
                        Long.toString(r.getId()),
                        csv(r.getKontekstNip()),
                        csv(r.getNumerFaktury()),
                        csv(r.getNumerKsef()),
                        csv(formatDate(r.getDataWystawienia())),
                        csv(r.getSprzedawcaNazwa()),
                        csv(r.getNabywcaNazwa()),
                        r.isOplacona() ? "1" : "0",
                        r.isZaplacono() ? "1" : "0",
                        csv(r.getOpisDlaKsiegowej()),
                        csv(r.getKwotaZaplacona() == null ? null : r.getKwotaZaplacona().toPlainString()),
                        csv(formatDate(r.getDataZaplaty()))));
                writer.newLine();
            }
        }
    }

    /**
     * Builds a list of the fields that carry local edits, which helps the user choose which record
     * to keep.
     */
    private String describeLocalEdits(FakturaDuplikatRow row) {
        List<String> parts = new ArrayList<>();
        if (row.isOplacona()) parts.add(resourceBundle.getString("diagnostics.duplicates.edit.oplacona"));
        if (row.isZaplacono()) parts.add(resourceBundle.getString("diagnostics.duplicates.edit.zaplacono"));
        if (row.getOpisDlaKsiegowej() != null && !row.getOpisDlaKsiegowej().isBlank())
            parts.add(resourceBundle.getString("diagnostics.duplicates.edit.opis"));
        if (row.getKwotaZaplacona() != null) parts.add(resourceBundle.getString("diagnostics.duplicates.edit.kwotaZaplacona"));
        if (row.getDataZaplaty() != null) parts.add(resourceBundle.getString("diagnostics.duplicates.edit.dataZaplaty"));
        // Example: a row that is paid and has a payment date gives the two labels joined by ", ".
        // A row with none of these gives a dash.
        return parts.isEmpty() ? "—" : String.join(", ", parts);
    }

    private static String safe(String value) {
        // A blank string also shows as a dash, not only null.
        return value == null || value.isBlank() ? "—" : value;
    }

    private static String formatDate(LocalDate date) {
        // LocalDate.toString gives ISO yyyy-MM-dd, and a null date gives an empty string.
        return date == null ? "" : date.toString();
    }

    /**
     * Example: a;b becomes "a;b". The text He said "x" becomes "He said ""x""" with the quotes
     * doubled and the whole value quoted.
     */
    private static String csv(String value) {
        if (value == null) return "";
        if (value.contains(CSV_SEPARATOR) || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * Wiersz widoku. W obrębie klastra zachowany jest dokładnie jeden wiersz
     * (flaga {@code keep}); wybór steruje komórka {@link KeepCell}, która nie
     * pozwala odznaczyć zachowanego wiersza bez wskazania innego.
     */
    @Getter
    public static class DuplikatRowView {
        private final FakturaDuplikatRow row;
        private final int clusterIndex;
        /**
         * The same list object is shared by all views of one cluster, and it includes this view
         * itself.
         */
        private final List<DuplikatRowView> siblings;
        /**
         * Starts false. loadData then sets it from the scanner's suggestion.
         */
        private final SimpleBooleanProperty keep = new SimpleBooleanProperty(false);

        public DuplikatRowView(FakturaDuplikatRow row, int clusterIndex, List<DuplikatRowView> siblings) {
            this.row = row;
            this.clusterIndex = clusterIndex;
            this.siblings = siblings;
        }

        public boolean isKeep() {
            return keep.get();
        }

        public SimpleBooleanProperty keepProperty() {
            return keep;
        }

        /** Odznacza rodzeństwo w klastrze, by ten wiersz był jedynym
         * zachowanym (single-choice). */
        public void selectAsKept() {
            // Because the sibling list includes this view, the loop sets this view to true and
            // every other member to false.
            for (DuplikatRowView sibling : siblings) {
                sibling.keep.set(sibling == this);
            }
        }
    }

    /**
     * Each cell reuses one CheckBox. boundView tracks the row view the cell currently shows,
     * because cells are recycled as the table scrolls.
     */
    private class KeepCell extends TableCell<DuplikatRowView, Boolean> {
        private final CheckBox checkBox = new CheckBox();
        private DuplikatRowView boundView;

        KeepCell() {
            checkBox.setOnAction(e -> {
                // A click on an empty or recycled cell with no row view does nothing.
                if (boundView == null) return;
                if (checkBox.isSelected()) {
                    // Checking a box moves the keep choice to this row and clears it on the others
                    // in the cluster.
                    boundView.selectAsKept();
                } else {
                    // Nie wolno odznaczyć zachowanego wiersza bez wskazania innego — single-choice.
                    checkBox.setSelected(true);
                }
                // Runs after both branches, so the count of rows to delete stays current.
                updateSummary();
            });
            setGraphic(checkBox);
        }

        @Override
        protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            // The cell reads the whole row view from its TableRow, not just the Boolean item,
            // because it needs the view to call selectAsKept.
            DuplikatRowView view = getTableRow() == null ? null : getTableRow().getItem();
            if (empty || view == null) {
                boundView = null;
                setGraphic(null);
                return;
            }
            boundView = view;
            // Copies the model state into the reused checkbox each time the cell is given a row.
            checkBox.setSelected(view.isKeep());
            setGraphic(checkBox);
        }
    }
}
