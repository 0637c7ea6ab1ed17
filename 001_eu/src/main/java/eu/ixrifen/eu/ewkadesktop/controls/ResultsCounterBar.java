/*
 * Shows a one-line summary of sales and purchases from FakturaAggregates: counts plus net, VAT and
 * gross sums, each rounded half-up to two decimals and formatted as Polish currency. The two parts
 * are joined by a separator taken from the bundle. The constructor installs the tooltip and hides
 * the bar through clear(). update fills the bar and shows it; update(null) or clear() empties it
 * and removes it from layout.
 */
package eu.ixrifen.eu.ewkadesktop.controls;

import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaAggregates;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

/**
 * Pasek podsumowania prezentowanej listy faktur (sprzedaż +
 * zakup: liczba, sumy netto / VAT / brutto). Wypełniany z DTO
 * {@link FakturaAggregates}.
 */
public class ResultsCounterBar extends HBox {

    /**
     * Fixed Polish locale, so the currency format does not depend on the machine's default locale.
     */
    private static final Locale PL = Locale.forLanguageTag("pl-PL");

    private final ResourceBundle resourceBundle;

    private final Label summaryLabel;

    /**
     * @param resourceBundle bundle z tłumaczeniami (klucze results.counter.*).
     */
    public ResultsCounterBar(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
        this.summaryLabel = new Label();

        this.getStyleClass().add("results-counter-bar");
        this.summaryLabel.getStyleClass().add("results-counter-value");

        // The tooltip text is read once here; a missing key makes the constructor throw.
        Tooltip.install(this, new Tooltip(resourceBundle.getString("results.counter.tooltip")));

        this.getChildren().add(summaryLabel);
        // The bar starts empty and hidden until the first non-null update.
        clear();
    }

    /**
     * Wypełnia pasek sumami z {@code aggregates}. {@code null}
     * chowa pasek (całkowity odpowiednik {@link #clear()}).
     */
    public void update(FakturaAggregates aggregates) {
        if (aggregates == null) {
            clear();
            return;
        }
        NumberFormat money = NumberFormat.getCurrencyInstance(PL);

        // The bundle pattern receives the count as {0} and net, VAT and gross as {1} to {3}; for
        // example, a net of 1234.505 rounds half-up to 1234.51 before currency formatting.
        String salesText = MessageFormat.format(resourceBundle.getString("results.counter.sales"),
                aggregates.getSalesCount(),
                money.format(nullSafe(aggregates.getSalesNetto()).setScale(2, RoundingMode.HALF_UP)),
                money.format(nullSafe(aggregates.getSalesVat()).setScale(2, RoundingMode.HALF_UP)),
                money.format(nullSafe(aggregates.getSalesBrutto()).setScale(2, RoundingMode.HALF_UP)));
        String purchasesText = MessageFormat.format(resourceBundle.getString("results.counter.purchases"),
                aggregates.getPurchasesCount(),
                money.format(nullSafe(aggregates.getPurchasesNetto()).setScale(2, RoundingMode.HALF_UP)),
                money.format(nullSafe(aggregates.getPurchasesVat()).setScale(2, RoundingMode.HALF_UP)),
                money.format(nullSafe(aggregates.getPurchasesBrutto()).setScale(2, RoundingMode.HALF_UP)));

        summaryLabel.setText(salesText + resourceBundle.getString("results.counter.separator") + " " + purchasesText);

        // Managed must be restored too, because clear() also turns it off so the hidden bar takes
        // no layout space.
        this.setVisible(true);
        this.setManaged(true);
    }

    /** Czyści i ukrywa pasek. */
    public void clear() {
        summaryLabel.setText("");
        this.setVisible(false);
        this.setManaged(false);
    }

    /**
     * A null sum counts as zero so that setScale is never called on null.
     */
    private BigDecimal nullSafe(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
