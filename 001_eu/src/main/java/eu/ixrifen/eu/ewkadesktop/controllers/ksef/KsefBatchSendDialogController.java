/*
 * Lets the user tick invoices in a table and hands the ticked ones to a callback for sending to
 * KSeF. Each row pairs an invoice with its own boolean property, and listeners on those properties
 * and on the select-all box all lead to recomputeSelection. That method updates the counter label,
 * enables or disables Send, and keeps select-all in step with the rows. The flags bulkUpdating and
 * suppressSelectAllSync break the feedback loop between the rows and select-all. initialize has to
 * wire the controls before display fills the rows.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.ksef;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.math.BigDecimal;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;

import lombok.Setter;

/**
 * Kontroler okna wyboru faktur do wysyłki wsadowej do KSeF.
 * <p>
 * Wyświetla faktury z checkboxami i pozwala zaznaczyć/odznaczyć wszystkie
 * jednym przełącznikiem. Wybór przekazywany jest zwrotnie przez
 * {@link #setOnConfirmAction} jako lista rekordów {@link FakturaDb}.
 */
public class KsefBatchSendDialogController extends AbstractController implements Initializable {

    /**
     * Day.month.four-digit-year pattern, used for the issue-date column.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    @FXML
    private Label subtitleLabel;
    @FXML
    private Label selectionCountLabel;
    @FXML
    private CheckBox selectAllCheck;
    @FXML
    private TableView<SelectableInvoice> tableView;
    @FXML
    private Button sendButton;

    /**
     * Akcja wywoływana po zatwierdzeniu wysyłki z listą zaznaczonych faktur.
     */
    @Setter
    private Consumer<List<FakturaDb>> onConfirmAction;

    /**
     * Backs the table directly. Each row gets its change listener in display.
     */
    private final ObservableList<SelectableInvoice> rows = FXCollections.observableArrayList();
    /**
     * True, gdy przynajmniej jeden wiersz jest zaznaczony — steruje aktywnością
     * przycisku Wyślij.
     */
    private final BooleanProperty anySelected = new SimpleBooleanProperty(false);
    /**
     * Chroni przed pętlą przy programowej synchronizacji {@link #selectAllCheck}
     * z liczbą zaznaczonych wierszy.
     */
    private boolean suppressSelectAllSync = false;
    /**
     * Chroni przed pętlą przy zbiorowym zaznaczaniu/odznaczaniu wszystkich
     * wierszy — gdy true, nasłuchiwacze wierszy pomijają przeliczenie.
     */
    private boolean bulkUpdating = false;

    /** Etykieta licznika zaznaczenia; powyżej 50 faktur dodaje ostrzeżenie o wysyłce jedną paczką. */
    static String opisZaznaczenia(long zaznaczone, int wszystkie) {
        // For 3 ticked out of 10 this gives "Zaznaczono: 3 / 10".
        String podstawa = "Zaznaczono: " + zaznaczone + " / " + wszystkie;
        // The test is strictly greater, so 50 ticked gives the plain text and 51 adds the warning.
        if (zaznaczone > 50L) {
            return podstawa + " — powyżej 50"
                    + " faktur program wysyła je jedną paczką. KSeF potwierdza je z opóźnieniem;"
                    + " do tego czasu nie wysyłaj ich ponownie.";
        }
        return podstawa;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        configureColumns();

        // Without an editable table, the checkbox cells would not write back into the row
        // properties.
        tableView.setEditable(true);
        tableView.setItems(rows);
        // Send stays disabled for as long as no row is ticked.
        sendButton.disableProperty().bind(anySelected.not());

        selectAllCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // This change came from recomputeSelection syncing the box, not from the user. Passing
            // it on would, for example, clear every row just because one row was unticked.
            if (suppressSelectAllSync) {
                return;
            }
            // While the flag is set, each row's listener skips its recompute, so select-all does
            // one recompute instead of one per row. The finally block resets the flag even if a
            // set throws.
            bulkUpdating = true;
            try {
                for (SelectableInvoice row : rows) {
                    row.selectedProperty().set(newVal);
                }
            } finally {
                bulkUpdating = false;
            }
            recomputeSelection();
        });
    }

    /**
     * Wypełnia tabelę przekazanymi fakturami do zaznaczenia.
     * Wiersze są domyślnie niezaznaczone.
     */
    public void display(List<FakturaDb> faktury) {
        // Replaces everything; old rows and their listeners drop out with them.
        rows.clear();
        if (faktury != null) {
            for (FakturaDb faktura : faktury) {
                SelectableInvoice row = new SelectableInvoice(faktura);
                // A user tick on one row triggers a recompute; bulk changes from select-all are
                // skipped here.
                row.selectedProperty().addListener((obs, oldVal, newVal) -> {
                    if (!bulkUpdating) {
                        recomputeSelection();
                    }
                });
                rows.add(row);
            }
        }
        // Counts the rows just built, which is 0 when faktury is null.
        subtitleLabel.setText("Zaznacz faktury do wysłania do KSeF. Liczba niewysłanych: " + rows.size() + ".");
        // Needed because clearing and refilling rows fires no row listener, so the label, the Send
        // button and select-all would otherwise keep their old state.
        recomputeSelection();
    }

    /** Przelicza licznik zaznaczenia, blokadę przycisku Wyślij i stan "Zaznacz wszystkie". */
    private void recomputeSelection() {
        long selected = rows.stream().filter(r -> r.selectedProperty().get()).count();
        anySelected.set(selected > 0);
        selectionCountLabel.setText(opisZaznaczenia(selected, rows.size()));
        // An empty table never counts as fully selected, so select-all shows unchecked when there
        // are 0 rows.
        boolean allSelected = !rows.isEmpty() && selected == rows.size();
        // The box is touched only when its state differs. The suppress flag around setSelected
        // stops the select-all listener from pushing the value back into the rows.
        if (selectAllCheck.isSelected() != allSelected) {
            suppressSelectAllSync = true;
            selectAllCheck.setSelected(allSelected);
            suppressSelectAllSync = false;
        }
    }

    private void configureColumns() {
        TableColumn<SelectableInvoice, Boolean> selectCol = new TableColumn<>("");
        selectCol.setCellValueFactory(data -> data.getValue().selectedProperty());
        // The checkbox cell writes the user's click straight into the row's selected property,
        // which fires the row listener.
        selectCol.setCellFactory(CheckBoxTableCell.forTableColumn(selectCol));
        selectCol.setEditable(true);
        selectCol.setSortable(false);
        selectCol.setPrefWidth(40);
        // Pref, min and max are all 40, which fixes the width.
        selectCol.setMaxWidth(40);
        selectCol.setMinWidth(40);

        TableColumn<SelectableInvoice, String> numerCol = new TableColumn<>("Numer faktury");
        numerCol.setCellValueFactory(data -> new ReadOnlyStringWrapper(
                nullToDash(data.getValue().getFaktura().getNumerFaktury())));
        numerCol.setPrefWidth(220);

        TableColumn<SelectableInvoice, String> dataCol = new TableColumn<>("Data wystawienia");
        dataCol.setCellValueFactory(data -> new ReadOnlyStringWrapper(
                formatDate(data.getValue().getFaktura())));
        dataCol.setPrefWidth(130);

        TableColumn<SelectableInvoice, String> nabywcaCol = new TableColumn<>("Nabywca");
        nabywcaCol.setCellValueFactory(data -> new ReadOnlyStringWrapper(
                nullToDash(data.getValue().getFaktura().getNabywcaNazwa())));
        nabywcaCol.setPrefWidth(280);

        TableColumn<SelectableInvoice, String> bruttoCol = new TableColumn<>("Brutto");
        bruttoCol.setCellValueFactory(data -> new ReadOnlyStringWrapper(
                formatMoney(data.getValue().getFaktura())));
        bruttoCol.setPrefWidth(120);
        bruttoCol.setStyle("-fx-alignment: CENTER-RIGHT;");

        TableColumn<SelectableInvoice, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(data -> new ReadOnlyStringWrapper(
                formatStatus(data.getValue().getFaktura().getLocalStatus())));
        statusCol.setPrefWidth(120);

        // setAll replaces any columns defined in the FXML.
        tableView.getColumns().setAll(List.of(selectCol, numerCol, dataCol, nabywcaCol, bruttoCol, statusCol));
    }

    @FXML
    private void onSend(ActionEvent event) {
        // Collects the ticked invoices in the current order of rows.
        List<FakturaDb> selected = rows.stream()
                .filter(r -> r.selectedProperty().get())
                .map(SelectableInvoice::getFaktura)
                .toList();
        // Guards against an empty send even though the button is already disabled in that case.
        if (selected.isEmpty()) {
            return;
        }
        // The callback is optional; the dialog closes either way.
        if (onConfirmAction != null) {
            onConfirmAction.accept(selected);
        }
        closeStage();
    }

    @FXML
    private void onCancel(ActionEvent event) {
        closeStage();
    }

    private void closeStage() {
        if (getCurrentStage() != null) {
            getCurrentStage().close();
        }
    }

    private static String nullToDash(String value) {
        // Blank strings show as "-" too, not only null.
        return (value == null || value.isBlank()) ? "-" : value;
    }

    private static String formatDate(FakturaDb faktura) {
        return faktura.getDataWystawienia() != null ? DATE_FORMAT.format(faktura.getDataWystawienia()) : "-";
    }

    private static String formatMoney(FakturaDb faktura) {
        // toPlainString avoids exponent notation, so a value stored as 1E+3 shows as 1000.
        BigDecimal kwota = faktura.getKwotaOgol();
        return kwota != null ? kwota.toPlainString() : "-";
    }

    private static String formatStatus(LocalStatus status) {
        // A missing status is shown the same way as DRAFT.
        if (status == null) {
            return "Szkic";
        }
        // The switch has no default, so a new LocalStatus constant needs its own case here.
        return switch (status) {
            case DRAFT -> "Szkic";
            case PREPARED_TO_SEND -> "Do wysłania";
            case ERROR -> "Błąd";
            case ISSUED_OFFLINE -> "Offline";
            case ISSUED -> "Wysłana";
            case SENT_UNCONFIRMED -> "Wysłana — brak potwierdzenia";
        };
    }

    /** Para: faktura + mutowalny checkbox zaznaczenia wysyłki. */
    private static final class SelectableInvoice {
        private final FakturaDb faktura;
        /**
         * Starts false, which is why display's rows begin unticked.
         */
        private final BooleanProperty selected = new SimpleBooleanProperty(false);

        SelectableInvoice(FakturaDb faktura) {
            this.faktura = faktura;
        }

        BooleanProperty selectedProperty() {
            return selected;
        }

        FakturaDb getFaktura() {
            return faktura;
        }
    }
}
