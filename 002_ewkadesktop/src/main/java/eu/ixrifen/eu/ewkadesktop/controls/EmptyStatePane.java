package eu.ixrifen.eu.ewkadesktop.controls;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Placeholder pokazywany w miejscu tabeli, gdy jej bieżący widok nie
 * zawiera niczego do wyświetlenia — ikona, tytuł, opis oraz opcjonalny przycisk
 * akcji. Dwie fabryki dobierają właściwy komunikat i akcję przycisku:
 *
 * <ul>
 *     <li>{@link #noContext(Runnable)} — nie ustawiono jeszcze kontekstu
 *         podatnika; przycisk wywołuje przekazaną akcję wyboru kontekstu.
 *     <li>{@link #noResults(Runnable)} — bieżące filtry nie pasują do
 *         żadnego wiersza tabeli; przycisk wywołuje przekazaną akcję czyszczenia filtrów.
 * </ul>
 *
 * Tekst pochodzi z kluczy {@code table.emptyState.*} w paczce komunikatów,
 * ładowanej na stałym polskim locale.
 */
public class EmptyStatePane extends VBox {

    private static final String BUNDLE = "eu.ixrifen.eu.ewkadesktop.i18n.messages";

    /** Nie ustawiono kontekstu podatnika. */
    public static EmptyStatePane noContext(Runnable onChooseContext) {
        return new EmptyStatePane(
                "mdi2a-account-arrow-right-outline",
                "table.emptyState.noContext.title",
                "table.emptyState.noContext.description",
                "table.emptyState.noContext.cta",
                onChooseContext);
    }

    /** Kontekst jest wybrany, ale filtry nie pasują do żadnych wierszy. */
    public static EmptyStatePane noResults(Runnable onClearFilters) {
        return new EmptyStatePane(
                "mdi2f-filter-remove-outline",
                "table.emptyState.noResults.title",
                "table.emptyState.noResults.description",
                "table.emptyState.noResults.cta",
                onClearFilters);
    }

    private EmptyStatePane(String iconLiteral,
                           String titleKey,
                           String descriptionKey,
                           String ctaKey,
                           Runnable onAction) {
        super();
        getStyleClass().add("empty-state");
        setAlignment(Pos.CENTER);

        // The bundle is looked up with a fixed Polish locale, whatever the default locale is; a
        // missing key throws MissingResourceException while the pane is being built.
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, Locale.forLanguageTag("pl"));

        FontIcon icon = new FontIcon(iconLiteral);
        icon.setIconSize(48);

        Label title = new Label(bundle.getString(titleKey));
        title.getStyleClass().add("empty-state-title");

        Label description = new Label(bundle.getString(descriptionKey));
        description.getStyleClass().add("empty-state-description");
        description.setWrapText(true);

        getChildren().addAll(icon, title, description);

        // With a null action, no button is added and the cta key is never read, so it need not
        // exist in the bundle.
        if (onAction != null) {
            Button cta = new Button(bundle.getString(ctaKey));
            cta.setOnAction(event -> onAction.run());
            getChildren().add(cta);
        }
    }
}
