/*
 * Shows a diagnostic table of invoice counts grouped by context NIP, seller NIP and buyer NIP, and
 * can save that table as a CSV file. initialize keeps the resource bundle, builds four columns
 * whose headers are read from it, binds the table to the shared observable list data, and starts a
 * background load. refresh repeats the same load. The load runs the FakturaService query as a
 * JavaFX Task, then replaces data and the summary label with the result, or only logs the error.
 * exportCsv writes whatever data holds at that moment, so its output matches the last completed
 * load.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.diagnostyka;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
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

/**
 * Widok diagnostyczny: grupowanie faktur po NIP kontekstu, NIP sprzedawcy i NIP nabywcy.
 */
@Slf4j
public class KontekstyFakturDiagnosticController extends AbstractController implements Initializable {

    /**
     * Separator between CSV fields; csv() also checks for it to decide when a value must be
     * quoted, so changing it keeps the quoting consistent.
     */
    private static final String CSV_SEPARATOR = ";";

    private final FakturaService fakturaService;

    @FXML
    private TableView<KontekstDiagnosticRow> tableView;

    @FXML
    private Label summaryLabel;

    /**
     * Set in initialize before buildColumns reads the column headers; exportCsv reads the dialog
     * title from it too, so both need initialize to have run first.
     */
    private ResourceBundle resourceBundle;

    /**
     * The one list the table is bound to; each load replaces its contents with setAll instead of
     * swapping the list, so the binding from initialize stays valid.
     */
    private final ObservableList<KontekstDiagnosticRow> data = FXCollections.observableArrayList();

    @Inject
    public KontekstyFakturDiagnosticController(FakturaService fakturaService) {
        this.fakturaService = fakturaService;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resourceBundle = resources;
        // Has to follow storing the bundle, because every column header is looked up in it; a
        // missing key makes getString throw MissingResourceException.
        buildColumns();
        tableView.setItems(data);
        loadData();
    }

    private void buildColumns() {
        TableColumn<KontekstDiagnosticRow, String> colKontekst = new TableColumn<>(
                resourceBundle.getString("diagnostics.invoiceContexts.column.kontekstNip"));
        // A null or blank NIP is shown as "(brak)" only in the table; the CSV export writes the
        // raw value, or an empty field for null.
        colKontekst.setCellValueFactory(cellData -> new SimpleStringProperty(
                safeNip(cellData.getValue().getKontekstNip())));
        colKontekst.setMinWidth(140);

        TableColumn<KontekstDiagnosticRow, String> colSprzedawca = new TableColumn<>(
                resourceBundle.getString("diagnostics.invoiceContexts.column.sprzedawcaNip"));
        colSprzedawca.setCellValueFactory(cellData -> new SimpleStringProperty(
                safeNip(cellData.getValue().getSprzedawcaNip())));
        colSprzedawca.setMinWidth(140);

        TableColumn<KontekstDiagnosticRow, String> colNabywca = new TableColumn<>(
                resourceBundle.getString("diagnostics.invoiceContexts.column.nabywcaNip"));
        colNabywca.setCellValueFactory(cellData -> new SimpleStringProperty(
                safeNip(cellData.getValue().getNabywcaNip())));
        colNabywca.setMinWidth(140);

        TableColumn<KontekstDiagnosticRow, Long> colCount = new TableColumn<>(
                resourceBundle.getString("diagnostics.invoiceContexts.column.count"));
        // Kept as Long rather than text, so sorting this column orders counts by number and not by
        // their digits.
        colCount.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(
                cellData.getValue().getCount()));
        colCount.setMinWidth(80);

        // setAll replaces any columns the table already had; the flex-last policy gives spare
        // width to the last column.
        tableView.getColumns().setAll(List.of(colKontekst, colSprzedawca, colNabywca, colCount));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    }

    private void loadData() {
        Task<List<KontekstDiagnosticRow>> task = new Task<>() {
            @Override
            protected List<KontekstDiagnosticRow> call() {
                // Runs inside Task.call, off the JavaFX application thread, so a slow grouping
                // query does not freeze the window.
                return fakturaService.diagnosticGroupByKontekstAndNip();
            }
        };
        executeBackgroundTask(
                task,
                null,
                tableView,
                rows -> {
                    // The whole list is replaced, so a refresh never mixes old and new rows; if
                    // the load fails, the table and summary keep their previous contents.
                    data.setAll(rows);
                    summaryLabel.setText(buildSummaryText(rows));
                },
                ex -> log.error("Błąd ładowania danych diagnostycznych", ex));
    }

    /**
     * Static and dependent only on rows. Example: two rows with counts 3 and 5 give "2 grup,
     * łącznie 8 faktur"; an empty list gives "0 grup, łącznie 0 faktur".
     */
    static String buildSummaryText(List<KontekstDiagnosticRow> rows) {
        long total = rows.stream().mapToLong(KontekstDiagnosticRow::getCount).sum();
        return rows.size() + " grup, łącznie " + total + " faktur";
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
        // showSaveDialog returns null when the user cancels, and then no file is touched.
        if (target == null) {
            return;
        }

        // Without open options, Files.newBufferedWriter creates the file or truncates an existing
        // one; try-with-resources closes it even when a write throws.
        try (BufferedWriter writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
            writer.write(String.join(
                    CSV_SEPARATOR,
                    "kontekst_nip",
                    "sprzedawca_nip",
                    "nabywca_nip",
                    "count"));
            writer.newLine();

            // Iterates the rows already loaded; nothing is fetched again, so pressing refresh
            // first is the way to export current figures.
            for (KontekstDiagnosticRow row : data) {
                writer.write(String.join(
                        CSV_SEPARATOR,
                        csv(row.getKontekstNip()),
                        csv(row.getSprzedawcaNip()),
                        csv(row.getNabywcaNip()),
                        Long.toString(row.getCount())));
                writer.newLine();
            }
        } catch (IOException ex) {
            log.error("Błąd zapisu CSV", ex);
            // Errors are logged and shown in an alert; any lines written before the failure stay
            // in the file.
            getApplication().showErrorAlert("Błąd zapisu", ex.getMessage());
        }
    }

    private static String safeNip(String value) {
        return value == null || value.isBlank() ? "(brak)" : value;
    }

    private static String csv(String value) {
        if (value == null) {
            return "";
        }
        // Values containing the separator, a double quote or a newline are wrapped in quotes with
        // inner quotes doubled, e.g. a"b;c becomes "a""b;c"; other values are written unchanged.
        if (value.contains(CSV_SEPARATOR) || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
