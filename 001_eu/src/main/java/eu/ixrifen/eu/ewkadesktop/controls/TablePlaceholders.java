package eu.ixrifen.eu.ewkadesktop.controls;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableView;
import javafx.scene.text.TextAlignment;

/**
 * Spójne placeholdery „brak danych" dla tabel, drzew i list aplikacji.
 *
 * <p>Zamiast domyślnego placeholdera JavaFX budowane są tu centralnie
 * {@link Label}-placeholdery z tekstem z bundla komunikatów.
 */
public final class TablePlaceholders {

    private TablePlaceholders() {
        // brak instancji
    }

    /**
     * Ustawia placeholder na tabeli.
     *
     * @param tabela tabela docelowa.
     * @param bundleKey klucz w bundlu komunikatów.
     */
    public static void ustaw(TableView<?> tabela, String bundleKey) {
        tabela.setPlaceholder(etykieta(bundleKey));
    }

    /** Wariant dla {@link TreeTableView}. */
    public static void ustaw(TreeTableView<?> tabela, String bundleKey) {
        tabela.setPlaceholder(etykieta(bundleKey));
    }

    /** Wariant dla {@link ListView}. */
    public static void ustaw(ListView<?> lista, String bundleKey) {
        lista.setPlaceholder(etykieta(bundleKey));
    }

    static Label etykieta(String bundleKey) {
        // The bundle is always loaded for Polish regardless of the default locale. A missing key
        // throws MissingResourceException when the placeholder is set.
        var komunikat = ResourceBundle.getBundle(BUNDLE, Locale.forLanguageTag("pl"))
                .getString(bundleKey);
        Label etykieta = new Label(komunikat);
        // Wrapping with centered text keeps long messages readable in narrow tables.
        etykieta.setWrapText(true);
        etykieta.setTextAlignment(TextAlignment.CENTER);
        return etykieta;
    }

    private static final String BUNDLE = "eu.ixrifen.eu.ewkadesktop.i18n.messages";
}
