package eu.ixrifen.eu.ewkadesktop.controls;

import eu.ixrifen.eu.ewkadesktop.helpers.NumerKsef;

import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Okno dialogowe, w którym użytkownik wpisuje numer KSeF faktury do pobrania.
 * Samo okno sprawdza jedynie format numeru.
 *
 * <p>Zatwierdzenie przyciskiem {@link #POBIERZ} jest blokowane, dopóki numer
 * nie ma poprawnej postaci; wtedy pod polem pokazywana jest etykieta błędu
 * (klasa {@code .danger}). {@link #wynik(Dialog)} zwraca znormalizowany numer
 * albo {@link Optional#empty()}, gdy okno anulowano.
 */
public final class OknoNumeruKsef {

    public static final String TYTUL = "Pobieranie faktury po numerze KSeF";
    public static final ButtonType POBIERZ = new ButtonType("Pobierz", ButtonBar.ButtonData.OK_DONE);

    private OknoNumeruKsef() {
    }

    /** Tworzy (nieotwartą) instancję okna wprowadzania numeru KSeF faktury. */
    public static Dialog<String> utworz() {
        return utworz("Wpisz poprawny numer KSeF.");
    }

    /** Jak {@link #utworz()}, lecz z podanym tekstem etykiety błędu. */
    static Dialog<String> utworz(String komunikatBledu) {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(TYTUL);
        dialog.setHeaderText(null);

        TextField pole = new TextField();
        pole.setId("numerKsefField");
        pole.setPromptText("NIP-RRRRMMDD-XXXXXXXXXXXX-XX");
        pole.setPrefColumnCount(32);

        Label etykieta = new Label("Numer KSeF");
        etykieta.setLabelFor(pole);

        Label blad = new Label(komunikatBledu);
        blad.setId("numerKsefBlad");
        blad.getStyleClass().add("danger");
        blad.setVisible(false);

        // Any edit hides the error, so it stays visible only until the user changes the text.
        pole.textProperty().addListener((obs, stary, nowy) -> blad.setVisible(false));

        VBox tresc = new VBox(8, etykieta, pole, blad);
        // Marginesy w jednostkach em skalują się z rozmiarem czcionki.
        tresc.setStyle("-fx-padding: 1em 1em 0 1em;");

        dialog.getDialogPane().setContent(tresc);
        dialog.getDialogPane().getButtonTypes().setAll(POBIERZ, Dialogi.ANULUJ);
        Dialogi.domyslny(dialog, POBIERZ);

        // Niepoprawny numer zatrzymuje zatwierdzenie i pokazuje błąd przy polu.
        Node pobierz = dialog.getDialogPane().lookupButton(POBIERZ);
        // An event filter consumes the action before the dialog handles it, so the dialog stays
        // open on an invalid number.
        pobierz.addEventFilter(ActionEvent.ACTION, zdarzenie -> {
            if (NumerKsef.normalizuj(pole.getText()).isEmpty()) {
                zdarzenie.consume();
                blad.setVisible(true);
                pole.requestFocus();
            }
        });

        // The number is normalized again here, so the result always matches what the filter
        // accepted; any other button gives null.
        dialog.setResultConverter(przycisk ->
            przycisk == POBIERZ
                ? NumerKsef.normalizuj(pole.getText()).orElse(null)
                : null);

        // Focus is requested later so the request follows the dialog's own initial focus handling
        // and is not overridden by it.
        dialog.setOnShown(zdarzenie -> Platform.runLater(pole::requestFocus));

        IkonyOkna.ustawNaDialogu(dialog);

        return dialog;
    }

    /** Zwraca wpisany numer KSeF (już znormalizowany), gdy użytkownik potwierdził, w przeciwnym razie empty. */
    public static Optional<String> wynik(Dialog<String> dialog) {
        // A null result, from cancel or closing the window, maps to empty.
        return Optional.ofNullable(dialog.getResult());
    }
}
