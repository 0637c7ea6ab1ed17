/*
 * Loads invoice scan rows on a background task, classifies them through the scan service and shows
 * them in a filterable table with a checkbox on each row. `initialize` builds the columns, binds
 * the table to a filtered view over `data`, turns the candidates-only toggle on and starts the
 * first load. Each successful load replaces `data`, recounts the summary and reapplies the filter.
 * Soft and hard delete read the checked rows from `data`, ask for confirmation in a custom dialog,
 * run the service call in the background and reload on success. Reloading creates new row views,
 * so every checkbox starts unchecked again.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.diagnostyka;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.controls.Dialogi;
import eu.ixrifen.eu.ewkadesktop.model.dto.OutOfContextScanRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.OutOfContextScanService;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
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
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Dialog that lets the operator review invoices classified as out of context
 * and exclude them.
 *
 * Read-only summary plus two actions:
 *   1. Soft-delete — marks the selected invoices as out of context
 *   2. Hard-delete — removes the selected invoices, after confirming the context NIP
 *
 * Rows are classified by {@link OutOfContextScanService}; the UI shows a
 * "tylko kandydaci" filter (on by default).
 */
@Slf4j
public class KontekstWyklucenieController extends AbstractController implements Initializable {

    /**
     * `fakturaService` supplies the scan rows and performs both the marking and the deletion;
     * `scanService` only assigns each row a reason.
     */
    private final FakturaService fakturaService;
    private final OutOfContextScanService scanService;

    @FXML private TableView<OutOfContextRowView> tableView;
    @FXML private Label summaryLabel;
    @FXML private ToggleButton onlyOutOfContextToggle;

    /**
     * Set in `initialize` before anything else, because column headers, summary text, dialogs and
     * alerts all read their strings from it.
     */
    private ResourceBundle resourceBundle;

    /**
     * Holds every classified row from the last load, not just the visible ones. Both actions
     * select from here, so a row checked before the filter hid it still counts.
     */
    private final ObservableList<OutOfContextRowView> data = FXCollections.observableArrayList();
    /**
     * Backs the table. The predicate accepts everything until `applyFilter` replaces it.
     */
    private final FilteredList<OutOfContextRowView> filtered = new FilteredList<>(data, v -> true);

    @Inject
    public KontekstWyklucenieController(FakturaService fakturaService,
                                        OutOfContextScanService scanService) {
        this.fakturaService = fakturaService;
        this.scanService = scanService;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Must come before `buildColumns`, which reads header texts from the bundle.
        this.resourceBundle = resources;
        buildColumns();
        tableView.setItems(filtered);
        // The toggle is selected before the listener is attached, so this does not call
        // `applyFilter`. The predicate is set later, when the load succeeds.
        onlyOutOfContextToggle.setSelected(true);
        onlyOutOfContextToggle.selectedProperty().addListener((obs, oldValue, newValue) -> applyFilter());
        loadData();
    }

    @SuppressWarnings("unchecked")
    private void buildColumns() {
        // The value is the row's own `selected` property, so `SelectCell` and the action methods
        // share one flag per row.
        TableColumn<OutOfContextRowView, Boolean> colCheck = new TableColumn<>("");
        colCheck.setCellValueFactory(c -> c.getValue().selectedProperty());
        colCheck.setCellFactory(col -> new SelectCell());
        colCheck.setSortable(false);
        colCheck.setMinWidth(40);
        colCheck.setMaxWidth(40);

        TableColumn<OutOfContextRowView, String> colReason = new TableColumn<>(
                resourceBundle.getString("diagnostics.outOfContextExclude.column.reason"));
        // `localizeReason` switches on the enum, so every row needs a non-null reason here.
        colReason.setCellValueFactory(c -> new SimpleStringProperty(localizeReason(c.getValue().getReason())));
        colReason.setMinWidth(170);

        TableColumn<OutOfContextRowView, Long> colId = new TableColumn<>(
                resourceBundle.getString("diagnostics.outOfContextExclude.column.id"));
        // Wrapped as a `Long` object so the column sorts numerically rather than as text.
        colId.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getRow().getId()));
        colId.setMinWidth(60);

        TableColumn<OutOfContextRowView, String> colNumer = new TableColumn<>(
                resourceBundle.getString("diagnostics.outOfContextExclude.column.numer"));
        // `safe` shows a dash for a null or blank number instead of an empty cell.
        colNumer.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getNumer())));
        colNumer.setMinWidth(140);

        TableColumn<OutOfContextRowView, String> colData = new TableColumn<>(
                resourceBundle.getString("diagnostics.outOfContextExclude.column.data"));
        colData.setCellValueFactory(c -> new SimpleStringProperty(
                formatDate(c.getValue().getRow().getDataWystawienia())));
        colData.setMinWidth(110);

        TableColumn<OutOfContextRowView, String> colSprzedawca = new TableColumn<>(
                resourceBundle.getString("diagnostics.outOfContextExclude.column.sprzedawca"));
        colSprzedawca.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getSprzedawcaNip())));
        colSprzedawca.setMinWidth(130);

        TableColumn<OutOfContextRowView, String> colNabywca = new TableColumn<>(
                resourceBundle.getString("diagnostics.outOfContextExclude.column.nabywca"));
        colNabywca.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getNabywcaNip())));
        colNabywca.setMinWidth(130);

        TableColumn<OutOfContextRowView, String> colPodmiot3 = new TableColumn<>(
                resourceBundle.getString("diagnostics.outOfContextExclude.column.podmiot3"));
        // Third-party NIPs are joined with commas; an empty list gives an empty cell. The list
        // itself must not be null.
        colPodmiot3.setCellValueFactory(c -> new SimpleStringProperty(
                String.join(", ", c.getValue().getRow().getPodmiot3Nips())));
        colPodmiot3.setMinWidth(160);

        TableColumn<OutOfContextRowView, String> colKontekst = new TableColumn<>(
                resourceBundle.getString("diagnostics.outOfContextExclude.column.kontekst"));
        colKontekst.setCellValueFactory(c -> new SimpleStringProperty(safe(c.getValue().getRow().getKontekstNip())));
        colKontekst.setMinWidth(130);

        TableColumn<OutOfContextRowView, String> colExcluded = new TableColumn<>(
                resourceBundle.getString("diagnostics.outOfContextExclude.column.excluded"));
        // Shows a check mark from the stored out-of-context flag, independently of the reason the
        // scan assigned.
        colExcluded.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getRow().isOutOfContext() ? "✓" : ""));
        colExcluded.setMinWidth(80);

        tableView.getColumns().setAll(List.of(
                colCheck, colReason, colId, colNumer, colData,
                colSprzedawca, colNabywca, colPodmiot3, colKontekst, colExcluded));
        // The checkbox cell writes the selection itself through its action handler rather than
        // through an edit commit.
        tableView.setEditable(true);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    }

    private void loadData() {
        Task<List<OutOfContextRowView>> task = new Task<>() {
            @Override
            protected List<OutOfContextRowView> call() {
                // Runs off the FX thread: fetch all scan rows, classify them, then wrap each
                // result with an unchecked selection flag, keeping the classifier's order.
                List<OutOfContextScanRow> rows = fakturaService.findAllOutOfContextScanRows();
                List<OutOfContextScanService.ScanResult> classified = scanService.classify(rows);
                List<OutOfContextRowView> views = new ArrayList<>(classified.size());
                for (OutOfContextScanService.ScanResult r : classified) {
                    views.add(new OutOfContextRowView(r.row(), r.reason()));
                }
                return views;
            }
        };
        // The success callback runs with the finished list. It replaces `data`, then recounts the
        // summary and reapplies the filter. The failure callback only logs, leaving `data` as it
        // was.
        executeBackgroundTask(task, null, tableView,
                views -> {
                    data.setAll(views);
                    updateSummary();
                    applyFilter();
                },
                ex -> log.error("Błąd ładowania kandydatów out-of-context", ex));
    }

    private void applyFilter() {
        boolean only = onlyOutOfContextToggle.isSelected();
        // With the toggle off, every row passes. With it on, only non-OK rows pass, which includes
        // ALREADY_EXCLUDED. Example: rows OK, NIP_MISMATCH and ALREADY_EXCLUDED show 2 rows with
        // the toggle on and 3 with it off.
        filtered.setPredicate(v -> !only || v.getReason() != OutOfContextScanService.Reason.OK);
    }

    private void updateSummary() {
        // Each count is a separate pass over all of `data`, ignoring the filter. The format
        // arguments go in the order mismatch, subject3, excluded, ok, and the bundle's format
        // string must use them in that order.
        long ok = data.stream().filter(v -> v.getReason() == OutOfContextScanService.Reason.OK).count();
        long mismatch = data.stream().filter(v -> v.getReason() == OutOfContextScanService.Reason.NIP_MISMATCH).count();
        long s3 = data.stream().filter(v -> v.getReason() == OutOfContextScanService.Reason.SUBJECT3_ONLY).count();
        long excluded = data.stream().filter(v -> v.getReason() == OutOfContextScanService.Reason.ALREADY_EXCLUDED).count();
        summaryLabel.setText(String.format(
                resourceBundle.getString("diagnostics.outOfContextExclude.summary.format"),
                mismatch, s3, excluded, ok));
    }

    @FXML
    public void refresh(ActionEvent event) {
        loadData();
    }

    @FXML
    public void softDeleteSelected(ActionEvent event) {
        // Keeps only checked rows whose reason is NIP_MISMATCH or SUBJECT3_ONLY; checked OK or
        // ALREADY_EXCLUDED rows are silently dropped. If every checked row is dropped, the
        // "nothing selected" alert appears even though boxes are ticked.
        List<OutOfContextRowView> selected = data.stream()
                .filter(OutOfContextRowView::isSelected)
                .filter(v -> v.getReason() == OutOfContextScanService.Reason.NIP_MISMATCH
                        || v.getReason() == OutOfContextScanService.Reason.SUBJECT3_ONLY)
                .toList();
        if (selected.isEmpty()) {
            getApplication().showAlert(
                    resourceBundle.getString("diagnostics.outOfContextExclude.confirm.title"),
                    resourceBundle.getString("diagnostics.outOfContextExclude.nothingSelected"),
                    Alert.AlertType.INFORMATION);
            return;
        }
        if (!confirmSoftDelete(selected.size())) {
            return;
        }
        List<Long> ids = selected.stream().map(v -> v.getRow().getId()).toList();
        // The whole batch is marked with one reason label, chosen by majority in
        // `pickDominantReasonLabel`.
        String reason = pickDominantReasonLabel(selected);
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() {
                // The fixed tag is passed with the ids and the reason. The returned count is what
                // the success notification reports.
                return fakturaService.markAsOutOfContext(ids, reason, "manual_scan_softdelete");
            }
        };
        executeBackgroundTask(task, null, tableView,
                marked -> {
                    getApplication().showNotification(
                            String.format(resourceBundle.getString(
                                    "diagnostics.outOfContextExclude.softDelete.success.format"), marked),
                            resourceBundle.getString(
                                    "diagnostics.outOfContextExclude.softDelete.success.title"),
                            "info");
                    // Reloading rebuilds every row view, so the checkboxes clear and the reasons
                    // and excluded marks reflect the new state.
                    loadData();
                },
                ex -> {
                    log.error("Soft-delete out-of-context zakończony błędem", ex);
                    getApplication().showAlert(
                            resourceBundle.getString("diagnostics.outOfContextExclude.error.title"),
                            ex.getMessage() == null ? "" : ex.getMessage(),
                            Alert.AlertType.ERROR);
                });
    }

    @FXML
    public void hardDeleteSelected(ActionEvent event) {
        // Unlike soft delete, every checked row is taken regardless of reason, including OK rows
        // and rows currently hidden by the filter.
        List<OutOfContextRowView> selected = data.stream()
                .filter(OutOfContextRowView::isSelected)
                .toList();
        if (selected.isEmpty()) {
            getApplication().showAlert(
                    resourceBundle.getString("diagnostics.outOfContextExclude.confirm.title"),
                    resourceBundle.getString("diagnostics.outOfContextExclude.nothingSelected"),
                    Alert.AlertType.INFORMATION);
            return;
        }
        Kontekst kontekst = getApplication().getKontekst();
        // Hard delete requires a context NIP for the typed confirmation. A missing context, or a
        // null or blank NIP, aborts before any dialog is shown.
        String requiredNip = kontekst == null ? null : kontekst.getNip();
        if (requiredNip == null || requiredNip.isBlank()) {
            getApplication().showAlert(
                    resourceBundle.getString("diagnostics.outOfContextExclude.error.title"),
                    resourceBundle.getString("diagnostics.outOfContextExclude.hardDelete.noKontekst"),
                    Alert.AlertType.ERROR);
            return;
        }
        if (!confirmHardDelete(selected.size(), requiredNip)) {
            return;
        }
        List<Long> ids = selected.stream().map(v -> v.getRow().getId()).toList();
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() {
                // Returns the number of deleted invoices, which the success notification formats.
                return fakturaService.deleteOutOfContext(ids);
            }
        };
        executeBackgroundTask(task, null, tableView,
                deleted -> {
                    getApplication().showNotification(
                            String.format(resourceBundle.getString(
                                    "diagnostics.outOfContextExclude.hardDelete.success.format"), deleted),
                            resourceBundle.getString(
                                    "diagnostics.outOfContextExclude.hardDelete.success.title"),
                            "info");
                    // Reloading drops the deleted rows from the table and clears every checkbox.
                    loadData();
                },
                ex -> {
                    log.error("Hard-delete out-of-context zakończony błędem", ex);
                    getApplication().showAlert(
                            resourceBundle.getString("diagnostics.outOfContextExclude.error.title"),
                            ex.getMessage() == null ? "" : ex.getMessage(),
                            Alert.AlertType.ERROR);
                });
    }

    private boolean confirmSoftDelete(int count) {
        Alert dialog = Dialogi.potwierdzenie(
                resourceBundle.getString("diagnostics.outOfContextExclude.softDelete.confirm.title"),
                String.format(resourceBundle.getString(
                        "diagnostics.outOfContextExclude.softDelete.confirm.header"), count),
                null);
        // Owned by the current stage, so the dialog stays in front of this window.
        dialog.initOwner(getCurrentStage());
        CheckBox understand = new CheckBox(
                String.format(resourceBundle.getString(
                        "diagnostics.outOfContextExclude.softDelete.confirm.understand"), count));
        Label info = new Label(resourceBundle.getString(
                "diagnostics.outOfContextExclude.softDelete.confirm.info"));
        info.setWrapText(true);
        var content = new javafx.scene.layout.VBox(10.0, info, understand);
        dialog.getDialogPane().setContent(content);
        // Binding keeps the OK button disabled until the acknowledgement checkbox is ticked, and
        // disables it again if the box is unticked.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
                .bind(Bindings.not(understand.selectedProperty()));
        // Cancel or closing the window gives a non-OK result or an empty optional, so the method
        // returns false.
        return dialog.showAndWait()
                .filter(bt -> bt == ButtonType.OK)
                .isPresent();
    }

    private boolean confirmHardDelete(int count, String requiredNip) {
        Alert dialog = Dialogi.alert(
                Alert.AlertType.WARNING,
                resourceBundle.getString("diagnostics.outOfContextExclude.hardDelete.confirm.title"),
                String.format(resourceBundle.getString(
                        "diagnostics.outOfContextExclude.hardDelete.confirm.header"), count),
                null,
                ButtonType.OK,
                Dialogi.ANULUJ);
        dialog.initOwner(getCurrentStage());
        Label warn = new Label(String.format(resourceBundle.getString(
                "diagnostics.outOfContextExclude.hardDelete.confirm.warn"), requiredNip));
        warn.setWrapText(true);
        TextField nipField = new TextField();
        // The prompt shows the expected NIP as grey hint text; it is not a value, so the field
        // starts empty.
        nipField.setPromptText(requiredNip);
        var content = new javafx.scene.layout.VBox(10.0, warn, nipField);
        dialog.getDialogPane().setContent(content);
        // OK stays disabled until the typed text equals the context NIP exactly. The comparison is
        // case-sensitive and counts whitespace, so "123 " does not match "123".
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
                .bind(Bindings.notEqual(requiredNip, nipField.textProperty()));
        return dialog.showAndWait()
                .filter(bt -> bt == ButtonType.OK)
                .isPresent();
    }

    /**
     * Input comes only from soft delete, so each row is either NIP_MISMATCH or SUBJECT3_ONLY. A
     * tie goes to `"nip_mismatch"`: 2 against 2 gives `"nip_mismatch"`, and 1 against 3 gives
     * `"subject3_only"`.
     */
    private String pickDominantReasonLabel(List<OutOfContextRowView> rows) {
        long mismatch = rows.stream().filter(v -> v.getReason() == OutOfContextScanService.Reason.NIP_MISMATCH).count();
        long s3 = rows.stream().filter(v -> v.getReason() == OutOfContextScanService.Reason.SUBJECT3_ONLY).count();
        return mismatch >= s3 ? "nip_mismatch" : "subject3_only";
    }

    private String localizeReason(OutOfContextScanService.Reason reason) {
        // The switch expression covers all four constants without a default. Adding a constant to
        // the enum stops this from compiling until a matching case is added.
        return switch (reason) {
            case OK -> resourceBundle.getString("diagnostics.outOfContextExclude.reason.ok");
            case NIP_MISMATCH -> resourceBundle.getString("diagnostics.outOfContextExclude.reason.nipMismatch");
            case SUBJECT3_ONLY -> resourceBundle.getString("diagnostics.outOfContextExclude.reason.subject3Only");
            case ALREADY_EXCLUDED -> resourceBundle.getString("diagnostics.outOfContextExclude.reason.alreadyExcluded");
        };
    }

    private static String safe(String s) {
        // Examples: null gives "—", "   " gives "—", and "123" stays "123".
        return s == null || s.isBlank() ? "—" : s;
    }

    private static String formatDate(LocalDate d) {
        // `LocalDate.toString` gives ISO form, for example 2024-03-05; a missing date gives an
        // empty cell.
        return d == null ? "" : d.toString();
    }

    /**
     * Pairs an unchanging scan row and its reason with a mutable checked flag. A fresh instance is
     * created for every row on each load.
     */
    public static class OutOfContextRowView {
        @Getter private final OutOfContextScanRow row;
        @Getter private final OutOfContextScanService.Reason reason;
        @Getter private final SimpleBooleanProperty selected = new SimpleBooleanProperty(false);

        public OutOfContextRowView(OutOfContextScanRow row, OutOfContextScanService.Reason reason) {
            this.row = row;
            this.reason = reason;
        }

        /**
         * Explicit accessors: `isSelected` serves the method reference in the action filters, and
         * `selectedProperty` serves the column's cell value factory.
         */
        public boolean isSelected() {
            return selected.get();
        }

        public SimpleBooleanProperty selectedProperty() {
            return selected;
        }
    }

    /** Checkbox cell that writes the user's toggle back to the row it currently shows. */
    private static class SelectCell extends TableCell<OutOfContextRowView, Boolean> {
        private final CheckBox checkBox = new CheckBox();
        /**
         * The row this cell currently displays. Cells are reused for different rows, so
         * `updateItem` must rebind it each time.
         */
        private OutOfContextRowView boundView;

        SelectCell() {
            // A click writes the new state straight into the bound row's flag. When the cell is
            // empty, `boundView` is null and the click changes nothing.
            checkBox.setOnAction(e -> {
                if (boundView != null) {
                    boundView.selectedProperty().set(checkBox.isSelected());
                }
            });
            setGraphic(checkBox);
        }

        @Override
        protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            // The row object comes from the table row rather than the cell's Boolean item, because
            // the handler needs the whole view object.
            OutOfContextRowView view = getTableRow() == null ? null : getTableRow().getItem();
            if (!empty && view != null) {
                boundView = view;
                // Syncs the checkbox from the model so a reused cell shows the new row's state
                // rather than the previous row's.
                checkBox.setSelected(view.isSelected());
                setGraphic(checkBox);
                return;
            }
            // An empty cell drops its binding and hides the checkbox, so stale clicks cannot reach
            // a row it no longer shows.
            boundView = null;
            setGraphic(null);
        }
    }
}
