/*
 * Shows the per-document outcome of importing UPO files in a summary line and a three-column
 * table. display counts documents whose UPO was attached, treats every other status as skipped,
 * titles the window and replaces the columns and rows. Identity and status cells are built by
 * static formatters, the status one being an exhaustive switch.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.imports;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.model.dto.UpoImportResult;

import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Okienko ze szczegółowym wynikiem importu plików UPO.
 */
public class UpoImportSummaryController extends AbstractController {

    @FXML
    private Label summaryLabel;
    @FXML
    private TableView<UpoImportResult> tableView;

    public void display(List<UpoImportResult> results) {
        // Only ATTACHED counts as added; NO_MATCH, ALREADY_HAS_UPO, REJECTED_XSD and ERROR all
        // fall under "pominięto".
        long attached = results.stream().filter(r -> r.status() == UpoImportResult.Status.ATTACHED).count();
        long rest = results.size() - attached;
        // No null check here, so display needs a current stage already set.
        getCurrentStage().setTitle("Import UPO — szczegóły");
        summaryLabel.setText(String.format(
                "Dopisano UPO: %d, pominięto: %d. Lista poniżej zawiera szczegóły każdego dokumentu.", attached, rest));

        // setAll replaces the columns, so a second display does not add duplicates.
        tableView.getColumns().setAll(List.of(buildKsefColumn(), buildStatusColumn(), buildReasonColumn()));
        tableView.getItems().setAll(results);
    }

    private TableColumn<UpoImportResult, String> buildKsefColumn() {
        TableColumn<UpoImportResult, String> col = new TableColumn<>("Numer KSeF / faktury");
        col.setCellValueFactory(data -> new ReadOnlyStringWrapper(formatIdentity(data.getValue())));
        col.setPrefWidth(380);
        return col;
    }

    private TableColumn<UpoImportResult, String> buildStatusColumn() {
        TableColumn<UpoImportResult, String> col = new TableColumn<>("Status");
        col.setCellValueFactory(data -> new ReadOnlyStringWrapper(formatStatus(data.getValue().status())));
        col.setPrefWidth(200);
        return col;
    }

    private TableColumn<UpoImportResult, String> buildReasonColumn() {
        TableColumn<UpoImportResult, String> col = new TableColumn<>("Powód / Komentarz");
        col.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().reason()));
        col.setPrefWidth(560);
        return col;
    }

    private static String formatIdentity(UpoImportResult r) {
        // A missing KSeF number shows as a dash; an invoice number, when present, goes in
        // brackets, so K and F give "K (F)" and two nulls give "—".
        String ksef = r.numerKsef() != null ? r.numerKsef() : "—";
        return r.numerFaktury() != null ? ksef + " (" + r.numerFaktury() + ")" : ksef;
    }

    private static String formatStatus(UpoImportResult.Status status) {
        // No default branch, so the compiler demands a label for every status constant.
        return switch (status) {
            case ATTACHED -> "Dopisano UPO";
            case NO_MATCH -> "Brak faktury (numer KSeF)";
            case ALREADY_HAS_UPO -> "Pominięto: UPO już dopisane";
            case REJECTED_XSD -> "Pominięto: niezgodne z UPO v4-2";
            case ERROR -> "Błąd";
        };
    }
}
