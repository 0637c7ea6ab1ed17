/*
 * Shows the per-file outcome of an XML invoice import in a summary line and a three-column table.
 * display counts successes, treats every other status as skipped, titles the window and replaces
 * the columns and rows. Each status is turned into Polish text by an exhaustive switch.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.imports;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceImportResult;

import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Okienko ze szczegółowym wynikiem importu XML.
 * <p>
 * Pokazuje listę wszystkich plików wybranych do importu wraz z powodem pominięcia /
 * wynikiem zaimportowania.
 */
public class InvoiceImportSummaryController extends AbstractController {

    @FXML
    private Label summaryLabel;
    @FXML
    private TableView<InvoiceImportResult> tableView;

    public void display(List<InvoiceImportResult> results) {
        // Only SUCCESS counts as imported, so ERROR rows fall under "skipped": 10 results with 7
        // successes read "Zaimportowano 7, pominięto 3".
        long ok = results.stream().filter(r -> r.status() == InvoiceImportResult.Status.SUCCESS).count();
        long rejected = results.size() - ok;
        // No null check here, so display needs a current stage already set.
        getCurrentStage().setTitle("Import XML — szczegóły");
        summaryLabel.setText(String.format(
                "Zaimportowano %d, pominięto %d. Lista poniżej zawiera szczegóły każdego pliku.", ok, rejected));

        // setAll replaces the columns, so a second display does not add duplicates.
        tableView.getColumns().setAll(List.of(buildFileColumn(), buildStatusColumn(), buildReasonColumn()));
        tableView.getItems().setAll(results);
    }

    private TableColumn<InvoiceImportResult, String> buildFileColumn() {
        TableColumn<InvoiceImportResult, String> col = new TableColumn<>("Plik");
        col.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().fileName()));
        col.setPrefWidth(280);
        return col;
    }

    private TableColumn<InvoiceImportResult, String> buildStatusColumn() {
        TableColumn<InvoiceImportResult, String> col = new TableColumn<>("Status");
        col.setCellValueFactory(data -> new ReadOnlyStringWrapper(formatStatus(data.getValue().status())));
        col.setPrefWidth(180);
        return col;
    }

    private TableColumn<InvoiceImportResult, String> buildReasonColumn() {
        TableColumn<InvoiceImportResult, String> col = new TableColumn<>("Powód / Komentarz");
        col.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().reason()));
        col.setPrefWidth(640);
        return col;
    }

    private static String formatStatus(InvoiceImportResult.Status status) {
        // A switch expression over the enum with no default must cover every constant, so a new
        // status will not compile until it gets a label here.
        return switch (status) {
            case SUCCESS -> "Zaimportowano";
            case REJECTED_PURCHASE -> "Pominięto: faktura zakupowa";
            case REJECTED_XSD -> "Pominięto: niezgodne z FA(3)";
            case REJECTED_DUPLICATE -> "Pominięto: duplikat numeru";
            case ERROR -> "Błąd";
        };
    }
}
