package eu.ixrifen.eu.ewkadesktop.controls;

import java.util.List;
import java.util.Objects;

import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Ładowanie i przypisywanie ikon ELFIK do okien aplikacji.
 */
public final class IkonyOkna {

    private static final List<String> ZASOBY = List.of(
            "/images/elfik_logo-64.png",
            "/images/elfik_logo-128.png",
            "/images/elfik_logo-256.png",
            "/images/elfik_logo-800.png");

    private IkonyOkna() {
        // Klasa narzędziowa
    }

    /**
     * Leniwie ładuje obrazy ikon przy pierwszym użyciu.
     */
    private static final class Zasob {

        /**
         * The holder class defers loading until IKONY is first read; a missing resource fails with
         * a message naming the path.
         */
        private static final List<Image> IKONY = ZASOBY.stream()
                .map(sciezka -> new Image(Objects.requireNonNull(
                        IkonyOkna.class.getResourceAsStream(sciezka),
                        "Brak zasobu ikony: " + sciezka)))
                .toList();
    }

    /**
     * Ustawia ikony ELFIK na oknie, jeśli jeszcze ich nie ma.
     *
     * @param okno okno wymagające ikon
     */
    public static void ustaw(final Stage okno) {

        // Icons are replaced only if any one is missing, so a window that already has them all is
        // not touched.
        if (okno != null && !okno.getIcons().containsAll(Zasob.IKONY)) {
            okno.getIcons().setAll(Zasob.IKONY);
        }
    }

    /**
     * Stosuje tę samą listę ikon do okna przypisanego do dialogu.
     */
    public static void ustawNaDialogu(final Dialog<?> dialog) {

        // Before the dialog is shown its pane may have no scene or window, and then no icons are
        // set.
        if (dialog != null && dialog.getDialogPane() != null
                && dialog.getDialogPane().getScene() != null) {
            final Window okno = dialog.getDialogPane().getScene().getWindow();
            if (okno instanceof Stage stage) {
                ustaw(stage);
            }
        }
    }
}
