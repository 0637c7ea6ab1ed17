package eu.ixrifen.eu.ewkadesktop.controls;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * Modalne okno postępu wyświetlane przy dłuższych operacjach: pokazuje
 * komunikat i postęp przekazanego zadania w tle.
 *
 * <p>Okno jest powiązane z przekazanym {@link Task} i zamyka się, gdy zadanie
 * się zakończy (stan {@code SUCCEEDED}, {@code FAILED} lub {@code CANCELLED}).
 */
public final class OknoPostepu {

    private OknoPostepu() {
    }

    /**
     * Pokazuje modalne okno postępu z tytułem {@code tytul} oraz komunikatem
     * i paskiem postępu powiązanymi z {@code zadanie}.
     *
     * @param wlasciciel okno właściciela; może być null
     * @param tytul      tytuł okna
     * @param zadanie    wykonywane zadanie; okno zamyka się po jego zakończeniu
     * @return pokazane okno dialogowe
     */
    public static Dialog<Boolean> pokaz(Window wlasciciel, String tytul, Task<?> zadanie) {
        Label komunikat = new Label();
        komunikat.setWrapText(true);
        // Message and progress are bound, so the task may update them from its own thread through
        // the Task API.
        komunikat.textProperty().bind(zadanie.messageProperty());

        ProgressBar pasek = new ProgressBar();
        pasek.setPrefWidth(420);
        pasek.progressProperty().bind(zadanie.progressProperty());

        VBox uklad = new VBox(12, komunikat, pasek);
        uklad.setPadding(new Insets(16));
        uklad.setPrefWidth(460);

        Dialog<Boolean> okno = new Dialog<>();
        IkonyOkna.ustawNaDialogu(okno);
        if (wlasciciel != null) {
            okno.initOwner(wlasciciel);
        }
        // Application-modal blocks input to all windows, even when no owner is given.
        okno.initModality(Modality.APPLICATION_MODAL);
        okno.setTitle(tytul);
        okno.getDialogPane().setContent(uklad);

        // The listener closes on any terminal state, so the dialog's Boolean result is TRUE even
        // for failure or cancellation; read the task's state, not the dialog result.
        zadanie.stateProperty().addListener((obs, stary, nowy) -> {
            if (zadanie.isDone()) {
                zamknij(okno);
            }
        });
        // The dialog is shown without waiting, so this returns at once while the task keeps
        // running.
        okno.show();
        // Zadanie mogło zakończyć się przed pokazaniem okna, wtedy słuchacz już nie zadziała.
        if (zadanie.isDone()) {
            zamknij(okno);
        }
        return okno;
    }

    private static void zamknij(Dialog<Boolean> okno) {
        // Setting a result first lets close() succeed; a Dialog with no result and no cancel
        // button refuses to close.
        okno.setResult(Boolean.TRUE);
        okno.close();
    }
}
