/*
 * Shows a diagnostic table of invoice counts grouped by context NIP, seller NIP and buyer NIP, and
 * can export it to CSV. initialize builds the columns from the resource bundle, binds the shared
 * data list to the table, then starts the first load. Loading runs
 * FakturaService.diagnosticGroupByKontekstAndNip as a background Task. On success the callback
 * replaces the list contents and rewrites the summary label. On failure it only logs. refresh
 * repeats the same load. exportCsv writes whatever the data list holds at that moment, so an
 * export before the first load finishes has only the header.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.diagnostyka;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.helpers.Liczebnik;
import eu.ixrifen.eu.ewkadesktop.model.dto.KontekstDiagnosticRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;

import lombok.extern.slf4j.Slf4j;

@SuppressWarnings("java:S110")
@Slf4j
public class KontekstyFakturDiagnosticController extends AbstractController implements Initializable {

    private static final String CSV_SEPARATOR = ";";

    private final FakturaService fakturaService;

    @FXML
    private TableView<KontekstDiagnosticRow> tableView;
    @FXML
    private Label summaryLabel;

    private ResourceBundle resourceBundle;
    /**
     * Single list shared by the table and the CSV export. It is only replaced through setAll in
     * the load callback, so the table keeps the same items instance across refreshes.
     */
    private final ObservableList<KontekstDiagnosticRow> data = FXCollections.observableArrayList();

    @Inject
    public KontekstyFakturDiagnosticController(FakturaService fakturaService) {
        this.fakturaService = fakturaService;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resourceBundle = resources;
        buildColumns();
        tableView.setItems(data);
        loadData();
    }

    @SuppressWarnings({"unchecked", "RedundantCast"})
    private void buildColumns() {
        // Each NIP column goes through safeNip, so null or blank values appear as "(brak)" in the
        // table. The CSV export uses csv instead and writes them as empty fields.
        TableColumn<KontekstDiagnosticRow, String> colKontekst = new TableColumn<>(
                resourceBundle.getString("diagnostics.invoiceContexts.column.kontekstNip"));
        colKontekst.setCellValueFactory(cellData -> new SimpleStringProperty(safeNip(cellData.getValue().getKontekstNip())));
        colKontekst.setMinWidth(140);

        TableColumn<KontekstDiagnosticRow, String> colSprzedawca = new TableColumn<>(
                resourceBundle.getString("diagnostics.invoiceContexts.column.sprzedawcaNip"));
        colSprzedawca.setCellValueFactory(cellData -> new SimpleStringProperty(safeNip(cellData.getValue().getSprzedawcaNip())));
        colSprzedawca.setMinWidth(140);

        TableColumn<KontekstDiagnosticRow, String> colNabywca = new TableColumn<>(
                resourceBundle.getString("diagnostics.invoiceContexts.column.nabywcaNip"));
        colNabywca.setCellValueFactory(cellData -> new SimpleStringProperty(safeNip(cellData.getValue().getNabywcaNip())));
        colNabywca.setMinWidth(140);

        TableColumn<KontekstDiagnosticRow, Long> colCount = new TableColumn<>(
                resourceBundle.getString("diagnostics.invoiceContexts.column.count"));
        colCount.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getCount()));
        colCount.setMinWidth(80);

        // setAll replaces any columns declared in FXML, so calling buildColumns again would not
        // duplicate them.
        tableView.getColumns().setAll(List.of(colKontekst, colSprzedawca, colNabywca, colCount));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    }

    private void loadData() {
        var task = new Task<List<KontekstDiagnosticRow>>() {
            @Override
            protected List<KontekstDiagnosticRow> call() {
                return fakturaService.diagnosticGroupByKontekstAndNip();
            }
        };
        // The callback is what fills data and the summary. An exception from the service only
        // reaches the log, and the table keeps its previous rows.
        executeBackgroundTask(task, null, tableView, rows -> {
            data.setAll(rows);
            summaryLabel.setText(buildSummaryText(rows));
        }, ex -> log.error("Błąd ładowania danych diagnostycznych", ex));
    }

    /**
     * Package-private and static, so it can be checked without a UI. Example: two rows with counts
     * 3 and 5 give a group count of 2 and a total of 8, each passed to Liczebnik.zLiczba with
     * three word forms. An empty list gives 0 and 0.
     */
    static String buildSummaryText(List<KontekstDiagnosticRow> rows) {
        long total = rows.stream().mapToLong(KontekstDiagnosticRow::getCount).sum();
        return Liczebnik.zLiczba(rows.size(), "grupa", "grupy", "grup") + ", łącznie "
                + Liczebnik.zLiczba(total, "faktura", "faktury", "faktur");
    }

    @FXML
    public void refresh(ActionEvent event) {
        loadData();
    }

    @FXML
    public void exportCsv(ActionEvent event) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(resourceBundle.getString("diagnostics.invoiceContexts.exportCsv"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        chooser.setInitialFileName("konteksty-faktur-diagnostyka.csv");
        File target = chooser.showSaveDialog(getCurrentStage());
        // showSaveDialog returns null when the dialog is cancelled, and then nothing is written.
        if (target == null) {
            return;
        }
        // try-with-resources closes the writer even when a write fails. An existing file at the
        // chosen path is overwritten.
        try (BufferedWriter writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
            writer.write(String.join(CSV_SEPARATOR, "kontekst_nip", "sprzedawca_nip", "nabywca_nip", "count"));
            writer.newLine();
            for (KontekstDiagnosticRow row : data) {
                writer.write(String.join(CSV_SEPARATOR,
                        csv(row.getKontekstNip()), csv(row.getSprzedawcaNip()),
                        csv(row.getNabywcaNip()), Long.toString(row.getCount())));
                writer.newLine();
            }
        } catch (IOException ex) {
            log.error("Błąd zapisu CSV", ex);
            getApplication().showErrorAlert("Błąd zapisu", ex.getMessage());
        }
    }

    private static String safeNip(String value) {
        return value == null || value.isBlank() ? "(brak)" : value;
    }

    /**
     * Quotes a field only when it contains the separator, a double quote or a newline, and doubles
     * inner quotes. For example, a;b becomes "a;b" and a"b becomes "a""b". Null becomes an empty
     * field.
     */
    private static String csv(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(CSV_SEPARATOR) || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
