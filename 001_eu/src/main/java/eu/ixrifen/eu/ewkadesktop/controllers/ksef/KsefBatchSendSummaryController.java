/*
 * Shows the outcome of a batch send to KSeF: one summary line and a table with one row per
 * invoice. display builds the summary from the result's counts, its send mode and its session
 * reference, then rebuilds the columns and loads result.items(). Each column turns an item result
 * into text through a static helper, which keeps the cell factories plain lambdas.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.ksef;

import eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractController;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefBatchSendItemResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefBatchSendResult;

import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Kontroler widoku z wynikami wysyłki wsadowej faktur do KSeF.
 * <p>
 * Pokazuje podsumowanie (wysłane/w przetwarzaniu/wymagające uwagi)
 * oraz tryb wysyłki i tabelę z wynikiem dla każdej faktury.
 */
public class KsefBatchSendSummaryController extends AbstractController {

    @FXML
    private Label summaryLabel;
    @FXML
    private TableView<KsefBatchSendItemResult> tableView;

    /**
     * Wypełnia widok wynikami wysyłki.
     */
    public void display(KsefBatchSendResult result) {
        StringBuilder podsumowanie = new StringBuilder();
        // For 8 successes out of 10 this gives "Wysłano 8 z 10.".
        podsumowanie.append(String.format("Wysłano %d z %d.", result.successCount(), result.totalCount()));
        // The warning not to resend is added only when KSeF still has invoices pending.
        if (result.pendingCount() > 0) {
            podsumowanie.append(String.format(
                    " W przetwarzaniu przez KSeF: %d — tych faktur NIE wysyłaj ponownie.",
                    result.pendingCount()));
        }
        if (result.retryableCount() > 0) {
            podsumowanie.append(String.format(" Wymaga uwagi: %d.", result.retryableCount()));
        }
        // The mode sentence always follows the counts, separated by a space.
        podsumowanie.append(' ').append(opisTrybu(result));
        // The session reference is shown only when a session exists.
        if (result.sessionReference() != null) {
            podsumowanie.append(" Sesja KSeF: ").append(result.sessionReference()).append('.');
        }
        summaryLabel.setText(podsumowanie.toString());

        // Calling display again replaces the columns instead of adding to them.
        tableView.getColumns().setAll(List.of(buildNumerColumn(), buildResultColumn(), buildDetailColumn()));
        tableView.getItems().setAll(result.items());
    }

    /** Opis trybu wysyłki; gdy sesja nie została otwarta, mówi o tym wprost. */
    private String opisTrybu(KsefBatchSendResult result) {
        // Only the combination of no session and zero successes gives the "no session" text. A
        // null session with some successes falls through to the mode text.
        if (result.sessionReference() == null && result.successCount() == 0) {
            return "Nie otwarto sesji KSeF — żadna faktura nie została wysłana.";
        }
        // Any mode other than SESJA_WSADOWA gets the single-session sentence.
        boolean wsadowa = result.tryb() == KsefBatchSendResult.Tryb.SESJA_WSADOWA;
        return wsadowa
                ? "Wysyłka poszła jedną paczką (sesja wsadowa KSeF), więc pojedyncze wyniki mogą dojść"
                        + " z opóźnieniem — faktur oznaczonych jako przetwarzane NIE wysyłaj ponownie."
                : "Wysyłka poszła w jednej sesji KSeF.";
    }

    private TableColumn<KsefBatchSendItemResult, String> buildNumerColumn() {
        TableColumn<KsefBatchSendItemResult, String> col = new TableColumn<>("Numer faktury");
        col.setCellValueFactory(data -> new ReadOnlyStringWrapper(
                data.getValue().numerFaktury() != null ? data.getValue().numerFaktury() : "-"));
        col.setPrefWidth(240);
        return col;
    }

    private TableColumn<KsefBatchSendItemResult, String> buildResultColumn() {
        TableColumn<KsefBatchSendItemResult, String> col = new TableColumn<>("Wynik");
        col.setCellValueFactory(data -> new ReadOnlyStringWrapper(opisStanu(data.getValue())));
        col.setPrefWidth(120);
        return col;
    }

    private static String opisStanu(KsefBatchSendItemResult pozycja) {
        // With no default branch, a new state constant needs its own case here.
        return switch (pozycja.stan()) {
            case WYSLANA -> "Wysłano";
            case W_PRZETWARZANIU -> "W przetwarzaniu";
            case ODRZUCONA -> "Odrzucona";
            case NIEWYSLANA -> "Niewysłana";
        };
    }

    private TableColumn<KsefBatchSendItemResult, String> buildDetailColumn() {
        TableColumn<KsefBatchSendItemResult, String> col = new TableColumn<>("Numer KSeF / Powód");
        col.setCellValueFactory(data -> new ReadOnlyStringWrapper(formatDetail(data.getValue())));
        col.setPrefWidth(560);
        return col;
    }

    private static String formatDetail(KsefBatchSendItemResult item) {
        // A success shows the KSeF number, or an empty cell if it is null.
        if (item.success()) {
            return item.ksefNumber() != null ? item.ksefNumber() : "";
        }
        StringBuilder sb = new StringBuilder();
        // A failure with code "X1" and message "bad" shows "[X1] bad". With only a message it
        // shows "bad", and with neither it shows an empty string.
        if (item.errorCode() != null) {
            sb.append("[").append(item.errorCode()).append("] ");
        }
        if (item.errorMessage() != null) {
            sb.append(item.errorMessage());
        }
        return sb.toString();
    }
}
