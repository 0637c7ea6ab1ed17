package eu.ixrifen.eu.ewkadesktop.controls;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Panel pustego stanu: ikona, tytuł, opis i opcjonalny przycisk akcji.
 *
 */
public class EmptyStatePane extends VBox {

    private static final String BUNDLE = "eu.ixrifen.eu.ewkadesktop.i18n.messages";

    /**
     * Buduje panel pustego stanu dla braku wybranego kontekstu.
     *
     * @param onChooseContext akcja przycisku, może być null
     * @return panel pustego stanu
     */
    public static EmptyStatePane noContext(final Runnable onChooseContext) {

        // The icon literals are Ikonli icon codes and need the matching icon pack on the
        // classpath.
        return new EmptyStatePane("mdi2a-account-arrow-right-outline",
                "table.emptyState.noContext.title",
                "table.emptyState.noContext.description",
                "table.emptyState.noContext.cta",
                onChooseContext);
    }

    /**
     * Buduje panel pustego stanu dla braku wyników.
     *
     * @param onClearFilters akcja czyszcząca filtry, może być null
     * @return panel pustego stanu
     */
    public static EmptyStatePane noResults(final Runnable onClearFilters) {

        return new EmptyStatePane("mdi2f-filter-remove-outline",
                "table.emptyState.noResults.title",
                "table.emptyState.noResults.description",
                "table.emptyState.noResults.cta",
                onClearFilters);
    }

    private EmptyStatePane(final String iconLiteral, final String titleKey,
            final String descriptionKey, final String ctaKey,
            final Runnable onAction) {

        getStyleClass().add("empty-state");
        // Texts are always read from the Polish bundle, as in Dialogi.
        final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE,
                Locale.forLanguageTag("pl"));

        final FontIcon icon = new FontIcon(iconLiteral);
        icon.setIconSize(48);

        final Label title = new Label(bundle.getString(titleKey));
        title.getStyleClass().add("empty-state-title");

        final Label description = new Label(bundle.getString(descriptionKey));
        description.getStyleClass().add("empty-state-description");
        description.setWrapText(true);

        getChildren().addAll(icon, title, description);
        // With a null action the panel shows no button at all rather than a button that does
        // nothing.
        if (onAction != null) {
            final Button cta = new Button(bundle.getString(ctaKey));
            cta.setOnAction(event -> onAction.run());
            getChildren().add(cta);
        }
    }
}
