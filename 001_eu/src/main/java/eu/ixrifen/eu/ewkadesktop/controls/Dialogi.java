/*
 * Builds the application's modal windows: alerts, a choice dialog and a password prompt, all using
 * Polish texts from one resource bundle and shared localized button types. Each builder sets the
 * texts, fills or replaces the button list, passes the dialog to IkonyOkna for window icons, and
 * returns it unshown so the caller decides how to show it. Afterwards, domyslny can move the
 * default-button role within any of these dialogs.
 */
package eu.ixrifen.eu.ewkadesktop.controls;

import java.util.Collection;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

/**
 * Wspólne typy okien modalnych używanych w interfejsie aplikacji.
 */
public final class Dialogi {

    /**
     * Loaded once, at class initialization, with the Polish locale fixed whatever the system
     * locale is; a missing key makes getString throw MissingResourceException, which also fails
     * the static button fields below.
     */
    private static final ResourceBundle TEKSTY = ResourceBundle.getBundle(
            "eu.ixrifen.eu.ewkadesktop.i18n.messages", Locale.forLanguageTag("pl"));

    public static final ButtonType ANULUJ = new ButtonType(
            TEKSTY.getString("button.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
    public static final ButtonType TAK = new ButtonType(
            TEKSTY.getString("button.yes"), ButtonBar.ButtonData.YES);
    public static final ButtonType NIE = new ButtonType(
            TEKSTY.getString("button.no"), ButtonBar.ButtonData.NO);
    public static final ButtonType ZAMKNIJ = new ButtonType(
            TEKSTY.getString("button.close"), ButtonBar.ButtonData.CANCEL_CLOSE);

    private Dialogi() {
        // Klasa narzędziowa
    }

    /**
     * Tworzy alert z podanymi przyciskami; potwierdzenie bez przycisków dostaje OK/Anuluj.
     *
     * @param typ typ alertu
     * @param tytul tytuł okna
     * @param naglowek nagłówek okna
     * @param tresc treść komunikatu
     * @param przyciski przyciski do osadzenia w oknie
     * @return skonstruowany alert
     */
    public static Alert alert(final Alert.AlertType typ, final String tytul, final String naglowek,
            final String tresc, final ButtonType... przyciski) {
        final Alert alert = new Alert(typ);
        alert.setTitle(tytulLubNazwaTypu(tytul, typ));
        alert.setHeaderText(naglowek);
        alert.setContentText(tresc);
        // An explicit button list always wins; a CONFIRMATION with none gets OK plus the localized
        // ANULUJ, while other types keep the buttons the Alert constructor chose.
        if (przyciski.length > 0) {
            alert.getButtonTypes().setAll(przyciski);
        } else if (typ == Alert.AlertType.CONFIRMATION) {
            alert.getButtonTypes().setAll(ButtonType.OK, ANULUJ);
        }
        // IkonyOkna applies icons only when the pane already sits in a Stage's scene; otherwise
        // this call changes nothing.
        IkonyOkna.ustawNaDialogu(alert);
        return alert;
    }

    /**
     * Ustawia wskazanemu przyciskowi rolę domyślnego przycisku akcji formularza.
     */
    public static void domyslny(final Dialog<?> okno, final ButtonType przycisk) {
        final DialogPane panel = okno.getDialogPane();
        // Matching is by identity, so only that exact ButtonType instance becomes default and
        // every other button is cleared; a type not in the pane leaves no default button. Nodes
        // that are not a Button are skipped.
        for (final ButtonType typ : panel.getButtonTypes()) {
            if (panel.lookupButton(typ) instanceof Button button) {
                button.setDefaultButton(typ == przycisk);
            }
        }
    }

    /**
     * Tworzy alert potwierdzenia.
     *
     * @param tytul tytuł okna
     * @param naglowek nagłówek potwierdzenia
     * @param tresc treść komunikatu
     * @return skonstruowany alert potwierdzenia
     */
    public static Alert potwierdzenie(final String tytul, final String naglowek, final String tresc) {
        return alert(Alert.AlertType.CONFIRMATION, tytul, naglowek, tresc);
    }

    /**
     * Buduje dialog wyboru z przyciskami OK/Anuluj.
     */
    public static <T> ChoiceDialog<T> wybor(final String tytul, final String naglowek, final String tresc,
            final T domyslny, final Collection<T> opcje) {
        final ChoiceDialog<T> dialog = new ChoiceDialog<>(domyslny, opcje);
        // A null or blank title falls back to the generic choice title from the bundle.
        dialog.setTitle(tytul == null || tytul.isBlank() ? TEKSTY.getString("dialog.title.choice") : tytul);
        dialog.setHeaderText(naglowek);
        dialog.setContentText(tresc);
        // Replaces the ChoiceDialog's own buttons, so cancel carries the localized ANULUJ label.
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ANULUJ);
        IkonyOkna.ustawNaDialogu(dialog);
        return dialog;
    }

    /**
     * Buduje dialog wprowadzania hasła z przyciskami OK/Anuluj.
     */
    public static Dialog<String> haslo(final String tytul, final String naglowek, final String etykieta,
            final String podpowiedz) {
        final Dialog<String> dialog = new Dialog<>();
        // The title is used as given, with no fallback for null or blank.
        dialog.setTitle(tytul);
        dialog.setHeaderText(naglowek);

        final PasswordField pole = new PasswordField();
        final Label opis = new Label(podpowiedz);
        opis.setWrapText(true);
        dialog.getDialogPane().setContent(new VBox(8, new Label(etykieta), pole, opis));
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ANULUJ);
        // The typed text is returned only when the exact OK instance closed the dialog; cancel or
        // closing the window yields null, so showAndWait gives an empty Optional.
        dialog.setResultConverter(przycisk -> przycisk == ButtonType.OK ? pole.getText() : null);
        // Focus is requested once the window is shown, because the field cannot take focus before
        // its window is visible.
        dialog.setOnShown(zdarzenie -> pole.requestFocus());
        IkonyOkna.ustawNaDialogu(dialog);
        return dialog;
    }

    private static String tytulLubNazwaTypu(final String tytul, final Alert.AlertType typ) {
        if (tytul != null && !tytul.isBlank()) {
            return tytul;
        }

        // The switch covers all five AlertType constants, so every alert gets a title; NONE falls
        // back to the application title.
        return switch (typ) {
            case INFORMATION -> TEKSTY.getString("dialog.title.information");
            case WARNING -> TEKSTY.getString("dialog.title.warning");
            case ERROR -> TEKSTY.getString("dialog.title.error");
            case CONFIRMATION -> TEKSTY.getString("dialog.title.confirmation");
            case NONE -> TEKSTY.getString("app.title");
        };
    }
}
