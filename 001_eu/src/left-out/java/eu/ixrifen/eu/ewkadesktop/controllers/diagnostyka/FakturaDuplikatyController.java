/*
 * Builds a duplicate-invoice diagnostics screen. loadData fetches every scan row from
 * FakturaService, groups the rows with FakturaDuplikatScanService.findClusters, and wraps each row
 * in a DuplikatRowView; all views of one cluster share a single siblings list. Each cluster starts
 * with only the suggested row marked to keep, and KeepCell lets the operator move that mark while
 * selectAsKept clears it on the siblings. deleteDuplicates collects the unmarked rows, asks for
 * confirmation, writes them to a timestamped CSV, hard-deletes them by id in one background task,
 * and then rescans. The data list backs the table and is what updateSummary counts.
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
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diagnostyka → Duplikaty faktur.
 *
 * Ekran do znajdowania i usuwania duplikatów faktur w lokalnej bazie.
 *
 * Workflow:
 *  1. wczytaj wszystkie faktury ({@link FakturaDuplikatRow}) i policz klastry;
 *  2. pokaż każdy duplikat jako wiersz w TableView, z {@link CheckBox} do zaznaczenia wiersza do zachowania;
 *  3. operator może zmienić wybór ręcznie — wybór jest egzekwowany per klaster (jeden zachowany, reszta do hard-delete);
 *  4. "Usuń duplikaty" → confirm dialog → backup CSV → bulk hard-delete.
 */
public class FakturaDuplikatyController extends AbstractController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(FakturaDuplikatyController.class);

    /**
     * Used both to join CSV fields and, in csv(), as one of the characters that forces a field to
     * be quoted.
     */
    private static final String CSV_SEPARATOR = ";";

    /**
     * Backup file names have one-second resolution, so two deletions within the same second
     * produce the same name and the later write overwrites the earlier file.
     */
    private static final DateTimeFormatter BACKUP_TS_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final FakturaService fakturaService;
    private final FakturaDuplikatScanService scanService;

    @FXML private TableView<DuplikatRowView> tableView;
    @FXML private Label summaryLabel;

    private ResourceBundle resourceBundle;

    /**
     * Backing list for the table, replaced wholesale by setAll after each scan; updateSummary and
     * deleteDuplicates read the keep flags from these views.
     */
    private final ObservableList<DuplikatRowView> data = FXCollections.observableArrayList();

    @Inject
    public FakturaDuplikatyController(FakturaService fakturaService,
                                      FakturaDuplikatScanService scanService) {
        this.fakturaService = fakturaService;
        this.scanService = scanService;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Stored before buildColumns runs, because buildColumns reads column titles from it; it is
        // kept for the later summary, dialog and alert texts.
        this.resourceBundle = resources;
        buildColumns();
        tableView.setItems(data);
        // The items are attached before loading, so the background result only has to refill data.
        loadData();
    }

    private void buildColumns() {
        // The value factory returns the live keepProperty, so when selectAsKept changes a
        // sibling's flag, that sibling's cell receives the new value through updateItem. The
        // column is fixed at 70px and is not sortable.
        TableColumn<DuplikatRowView, Boolean> colKeep = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.keep"));
        colKeep.setCellValueFactory(c -> c.getValue().keepProperty());
        colKeep.setCellFactory(col -> new KeepCell());
        colKeep.setSortable(false);
        colKeep.setMinWidth(70);
        colKeep.setMaxWidth(70);

        TableColumn<DuplikatRowView, Long> colCluster = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.cluster"));
        // The int cluster index is widened to long to match the column's Long type.
        colCluster.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>((long) c.getValue().getClusterIndex()));
        colCluster.setMinWidth(70);
        colCluster.setMaxWidth(70);

        TableColumn<DuplikatRowView, Long> colId = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.id"));
        colId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getRow().getId()));
        colId.setMinWidth(60);

        TableColumn<DuplikatRowView, String> colKontekst = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.kontekst"));
        colKontekst.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getKontekstNip())));
        colKontekst.setMinWidth(120);

        TableColumn<DuplikatRowView, String> colNumer = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.numer"));
        colNumer.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getNumerFaktury())));
        colNumer.setMinWidth(140);

        TableColumn<DuplikatRowView, String> colKsef = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.numerKsef"));
        colKsef.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getNumerKsef())));
        colKsef.setMinWidth(200);

        TableColumn<DuplikatRowView, String> colData = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.data"));
        colData.setCellValueFactory(c -> new SimpleStringProperty(formatDate(c.getValue().getRow().getDataWystawienia())));
        colData.setMinWidth(110);

        TableColumn<DuplikatRowView, String> colSprzedawca = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.sprzedawca"));
        colSprzedawca.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getSprzedawcaNazwa())));
        colSprzedawca.setMinWidth(160);

        TableColumn<DuplikatRowView, String> colNabywca = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.nabywca"));
        colNabywca.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getNabywcaNazwa())));
        colNabywca.setMinWidth(160);

        TableColumn<DuplikatRowView, String> colEdits = new TableColumn<>(resourceBundle.getString("diagnostics.duplicates.column.localEdits"));
        colEdits.setCellValueFactory(c -> new SimpleStringProperty(describeLocalEdits(c.getValue().getRow())));
        colEdits.setMinWidth(220);

        // setAll replaces any columns already defined for the table with exactly these ten, in
        // this order.
        tableView.getColumns().setAll(List.of(colKeep, colCluster, colId, colKontekst, colNumer, colKsef, colData,
                colSprzedawca, colNabywca, colEdits));
        tableView.setEditable(true);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    }

    private void loadData() {
        Task<List<DuplikatRowView>> task = new Task<>() {
            @Override
            protected List<DuplikatRowView> call() {
                // Nothing in call() touches data or any control; the table and label are changed
                // only in the success callback.
                List<FakturaDuplikatRow> rows = fakturaService.findAllDuplikatScanRows();
                List<FakturaDuplikatScanService.DuplikatCluster> clusters = scanService.findClusters(rows);
                List<DuplikatRowView> views = new ArrayList<>();
                int clusterIndex = 0;
                for (FakturaDuplikatScanService.DuplikatCluster cluster : clusters) {
                    // The index is incremented before use, so clusters are numbered from 1; the
                    // number is used for display and for the distinct count in updateSummary.
                    clusterIndex++;
                    // The same list instance goes into every view of the cluster while it is still
                    // being filled. By the time selectAsKept iterates it, the list holds all of
                    // the cluster's views.
                    List<DuplikatRowView> siblings = new ArrayList<>(cluster.rows().size());
                    for (FakturaDuplikatRow row : cluster.rows()) {
                        siblings.add(new DuplikatRowView(row, clusterIndex, siblings));
                    }
                    for (DuplikatRowView view : siblings) {
                        // Marks only the row whose id equals the service's suggestion. If no id
                        // matches, every row of that cluster starts unmarked and is counted for
                        // deletion.
                        view.keepProperty().set(view.getRow().getId() == cluster.sugerowanyDoZachowaniaId());
                    }
                    views.addAll(siblings);
                }
                return views;
            }
        };
        // On success the table contents are replaced and the summary is recounted. A failed load
        // is only logged, whereas a failed delete also shows an alert.
        executeBackgroundTask(task, null, tableView,
                views -> {
                    data.setAll(views);
                    updateSummary();
                },
                ex -> log.error("Błąd ładowania klastrów duplikatów faktur", ex));
    }

    private void updateSummary() {
        // Example: clusters of 3 and 2 rows with one kept in each give 2 clusters, 5 rows and 3 to
        // delete. The distinct count works because each scan gives every cluster its own index.
        long clusters = data.stream().map(DuplikatRowView::getClusterIndex).distinct().count();
        long toDelete = data.stream().filter(v -> !v.isKeep()).count();
        // The format string receives three numbers in this order: cluster count, row count, rows
        // to delete.
        summaryLabel.setText(String.format(
                resourceBundle.getString("diagnostics.duplicates.summary.format"),
                clusters, data.size(), toDelete));
    }

    @FXML
    public void refresh(ActionEvent event) {
        // Rescans from the database, which discards any manual keep choices and restores the
        // service's suggestions.
        loadData();
    }

    @FXML
    public void deleteDuplicates(ActionEvent event) {
        // Unmarked rows across all clusters are the ones deleted. With one keep per cluster, this
        // is every row except one in each cluster.
        List<DuplikatRowView> losers = data.stream()
                .filter(v -> !v.isKeep())
                .toList();
        if (losers.isEmpty()) {
            getApplication().showAlert(
                    resourceBundle.getString("diagnostics.duplicates.confirm.title"),
                    resourceBundle.getString("diagnostics.duplicates.nothingToDelete"),
                    Alert.AlertType.INFORMATION);
            return;
        }

        // Resolved before the dialog so the dialog can show the exact file path. This also creates
        // the backup directory even if the operator then cancels.
        Path backupPath = resolveBackupPath();
        if (!confirmDelete(losers.size(), backupPath)) {
            return;
        }

        // The ids are collected here, before the task starts, so the task works on this snapshot
        // instead of reading data.
        List<Long> ids = losers.stream().map(v -> v.getRow().getId()).toList();

        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() throws Exception {
                // The backup is written first. If writing throws, call() ends before
                // deleteFakturyByIds runs, and the failure callback reports the error.
                writeBackupCsv(backupPath, losers);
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
                    // Reloading removes the deleted rows from the table and recomputes the
                    // remaining clusters.
                    loadData();
                },
                ex -> {
                    log.error("Hard-delete duplikatów faktur zakończony błędem", ex);
                    // An exception with a null message produces an empty alert body.
                    getApplication().showAlert(
                            resourceBundle.getString("diagnostics.duplicates.error.title"),
                            ex.getMessage() == null ? "" : ex.getMessage(),
                            Alert.AlertType.ERROR);
                });
    }

    private boolean confirmDelete(int count, Path backupPath) {
        Alert dialog = Dialogi.alert(
                Alert.AlertType.WARNING,
                resourceBundle.getString("diagnostics.duplicates.confirm.title"),
                String.format(resourceBundle.getString("diagnostics.duplicates.confirm.header"), count),
                null, ButtonType.OK, Dialogi.ANULUJ);
        // Makes the confirmation dialog a child of the current stage.
        dialog.initOwner(getCurrentStage());

        Label info = new Label(String.format(
                resourceBundle.getString("diagnostics.duplicates.confirm.info"),
                backupPath.toAbsolutePath()));
        info.setWrapText(true);

        CheckBox understand = new CheckBox(String.format(
                resourceBundle.getString("diagnostics.duplicates.confirm.understand"),
                count));
        VBox content = new VBox(10, info, understand);
        dialog.getDialogPane().setContent(content);
        // OK stays disabled until the operator ticks the checkbox, so confirming takes two
        // deliberate clicks.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
                .bind(Bindings.not(understand.selectedProperty()));

        // Returns true only for an explicit OK; Cancel or closing the dialog returns false and
        // aborts the delete.
        return dialog.showAndWait().filter(bt -> bt == ButtonType.OK).isPresent();
    }

    private Path resolveBackupPath() {
        // Backups go into a duplicate-backups subfolder under the settings path returned by
        // SettingsService.
        Path dir = Paths.get(SettingsService.getSettingsPath(), "duplicate-backups");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            // The error is rethrown unchecked, so it propagates out of deleteDuplicates before any
            // dialog is shown or anything is deleted.
            throw new RuntimeException("Nie udało się utworzyć katalogu backupu: " + dir, e);
        }
        String filename = "duplicates-" + LocalDateTime.now().format(BACKUP_TS_FORMAT) + ".csv";
        return dir.resolve(filename);
    }

    private void writeBackupCsv(Path target, List<DuplikatRowView> losers) throws IOException {
        // Files.newBufferedWriter with no options creates the file or truncates an existing one.
        // The try-with-resources closes the writer even if a write fails.
        try (BufferedWriter writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            writer.write(String.join(CSV_SEPARATOR,
                    "id", "kontekst_nip", "numer_faktury", "numer_ksef", "data_wystawienia",
                    "sprzedawca_nazwa", "nabywca_nazwa", "oplacona", "zaplacono", "opis_dla_ksiegowej",
                    "kwota_zaplacona", "data_zaplaty"));
            writer.newLine();
            for (DuplikatRowView v : losers) {
                FakturaDuplikatRow r = v.getRow();
                // The field order must match the header above. Booleans are written as 1/0, the
                // numeric id is written raw, text goes through csv(), and a null amount or payment
                // date becomes an empty field through the Objects.toString default.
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
                        csv(Objects.toString(r.getKwotaZaplacona(), "")),
                        csv(Objects.toString(r.getDataZaplaty(), ""))));
                writer.newLine();
            }
        }
    }

    /**
     * Builds the local-edits column text. Example: oplacona true plus a non-null kwotaZaplacona
     * gives two labels joined by ", ", and a row with none of these fields gives "—".
     */
    private String describeLocalEdits(FakturaDuplikatRow row) {
        List<String> parts = new ArrayList<>();
        if (row.isOplacona()) parts.add(resourceBundle.getString("diagnostics.duplicates.edit.oplacona"));
        if (row.isZaplacono()) parts.add(resourceBundle.getString("diagnostics.duplicates.edit.zaplacono"));
        // A blank description counts as no edit, whereas the amount and the payment date count
        // whenever they are non-null.
        if (row.getOpisDlaKsiegowej() != null && !row.getOpisDlaKsiegowej().isBlank()) {
            parts.add(resourceBundle.getString("diagnostics.duplicates.edit.opis"));
        }
        if (row.getKwotaZaplacona() != null) parts.add(resourceBundle.getString("diagnostics.duplicates.edit.kwotaZaplacona"));
        if (row.getDataZaplaty() != null) parts.add(resourceBundle.getString("diagnostics.duplicates.edit.dataZaplaty"));
        return parts.isEmpty() ? "—" : String.join(", ", parts);
    }

    private static String safe(String value) {
        // Null and whitespace-only values both display as an em dash.
        return value == null || value.isBlank() ? "—" : value;
    }

    private static String formatDate(LocalDate date) {
        // A null date becomes an empty string; any other date uses LocalDate.toString, the ISO
        // yyyy-MM-dd form.
        return date == null ? "" : date.toString();
    }

    private static String csv(String value) {
        if (value == null) return "";
        // Example: ab"c becomes "ab""c", with the inner quote doubled and the whole value wrapped
        // in quotes. A value containing ; or a line feed is wrapped the same way, and plain text
        // passes unchanged.
        if (value.contains(CSV_SEPARATOR) || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * Wiersz widoku tabeli — opakowuje {@link FakturaDuplikatRow} z kolumną "Zachowaj" oraz
     * mutualnie wykluczającym się zaznaczeniem w obrębie tego samego klastra duplikatów.
     */
    @Getter
    public static class DuplikatRowView {
        private final FakturaDuplikatRow row;
        private final int clusterIndex;
        /**
         * The same list instance is shared by every view of the cluster, so it also sees siblings
         * added after this view was constructed.
         */
        private final List<DuplikatRowView> siblings;
        /**
         * Starts false; loadData then sets it from the service's suggestion.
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

        /**
         * Idempotentnie zaznacza ten wiersz jako zachowywany i odznacza wszystkie pozostałe
         * w tym samym klastrze. Wywoływane z {@link KeepCell} po kliknięciu checkboksa.
         */
        public void selectAsKept() {
            // Sets true on this view and false on every other view, so afterwards exactly one view
            // in the cluster is kept. Repeated calls give the same result.
            for (DuplikatRowView sibling : siblings) {
                sibling.keep.set(sibling == this);
            }
        }
    }

    /**
     * Edytowalna komórka "Zachowaj" — pojedynczy checkbox per wiersz. Cały patrzy na
     * wiersz przez {@link TableRow#getItem}, więc widok zawsze pokazuje aktualny stan
     * {@link DuplikatRowView#keepProperty()} (zwłaszcza po kasacji zaznaczenia w klastrze).
     */
    private class KeepCell extends TableCell<DuplikatRowView, Boolean> {
        /**
         * One checkbox per cell instance, reused as the cell is recycled for different rows.
         */
        private final CheckBox checkBox = new CheckBox();
        /**
         * The view this cell currently shows, set in updateItem; it is null while the cell is
         * empty, so clicks are ignored.
         */
        private DuplikatRowView boundView;

        KeepCell() {
            checkBox.setOnAction(e -> {
                if (boundView == null) return;
                if (checkBox.isSelected()) {
                    boundView.selectAsKept();
                } else {
                    // wymagane: zawsze zostaje jeden "keep" per klaster — silnie tu cofamy.
                    checkBox.setSelected(true);
                }
                // The summary is recomputed on every click, including a reverted uncheck, because
                // the delete count depends on the keep flags across all rows.
                updateSummary();
            });
            setGraphic(checkBox);
        }

        @Override
        protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            // The whole view is read from the table row rather than from item, which is only the
            // Boolean cell value, because the click handler needs the view to call selectAsKept.
            DuplikatRowView view = getTableRow() == null ? null : getTableRow().getItem();
            if (empty || view == null) {
                boundView = null;
                setGraphic(null);
            } else {
                boundView = view;
                // Syncs the checkbox with the model each time the cell is reused or the keep flag
                // changes.
                checkBox.setSelected(view.isKeep());
                setGraphic(checkBox);
            }
        }
    }
}
