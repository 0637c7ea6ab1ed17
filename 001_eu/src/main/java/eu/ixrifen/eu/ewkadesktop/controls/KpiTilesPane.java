package eu.ixrifen.eu.ewkadesktop.controls;

import eu.ixrifen.eu.ewkadesktop.helpers.FakturyWalutoweTekst;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaAggregates;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Kafelki KPI nad tabelą faktur: liczba faktur, suma brutto, niewysłane
 * i przeterminowane. Kafelek przeterminowanych jest alarmowo kolorowany,
 * gdy liczba przeterminowanych > 0.
 *
 * <p>Kafelek „Suma brutto" ma tryb specjalny: gdy część faktur walutowych
 * bez kursu pominięto w sumie (aggregates.countBezKursu > 0), pokazuje
 * wartość z dopiskiem {@value #ZNACZNIK_BEZ_KURSU} oraz tooltip z liczbą
 * pominiętych faktur i wyjaśnieniem. Tooltip jest czyszczony, gdy komplet
 * faktur ma kurs.</p>
 */
public class KpiTilesPane extends HBox {

    /**
     * One shared formatter for every tile update; NumberFormat is not thread-safe, so this relies
     * on update() being called only from the FX thread.
     */
    private static final NumberFormat CURRENCY_FORMAT = createCurrencyFormat();

    private final Label invoiceCountValue;
    private final Label grossTotalValue;
    private final Label unsentValue;
    private final Label overdueValue;
    private final VBox grossTile;
    private final VBox overdueTile;

    /** Wartość wyświetlana, gdy liczba zaległości jest nieznana. */
    static final String BRAK_DANYCH = "—";

    /**
     * Podpowiedź wyjaśniająca, dlaczego liczba zaległości jest nieznana.
     */
    private static final String PODPOWIEDZ_BRAK_DANYCH =
            "Program nie wie, ile jest zaległości: nie wskazano dnia, od którego śledzimy zapłaty. "
                    + "Ustaw go w menu Narzędzia → „Zmień dzień, od którego śledzimy zapłaty…”.";

    /** Dopisek przy kwocie, gdy w sumie brakuje faktur bez kursu NBP. */
    static final String ZNACZNIK_BEZ_KURSU = " *";

    public KpiTilesPane() {
        super(12);
        this.getStyleClass().add("kpi-tiles-pane");
        this.setAlignment(Pos.CENTER);
        this.setPadding(new Insets(6, 12, 6, 12));

        invoiceCountValue = new Label("0");
        grossTotalValue = new Label("0");
        unsentValue = new Label("0");
        overdueValue = new Label("0");

        VBox countTile = buildTile(invoiceCountValue, "Liczba faktur");
        grossTile = buildTile(grossTotalValue, "Suma brutto");
        VBox unsentTile = buildTile(unsentValue, "Niewysłane");
        overdueTile = buildTile(overdueValue, "Przeterminowane");

        this.getChildren().addAll(countTile, grossTile, unsentTile, overdueTile);
    }

    /** Wersja z osobno podaną liczbą zaległości; {@code null} oznacza liczbę nieznaną. */
    public void update(FakturaAggregates aggregates, Long liczbaZaleglosci) {
        // The two-argument overload first fills every tile from the aggregates, then overwrites
        // only the overdue tile, so the aggregates' own overdue count is always replaced here.
        update(aggregates);
        if (liczbaZaleglosci == null) {
            // Nie wiemy, ile jest zaległości (nie skonfigurowano dnia
            // „od kiedy śledzimy zapłaty") — nie udajmy zera.
            overdueValue.setText(BRAK_DANYCH);
            // An unknown count must never look alarming, even if the previous value was positive.
            overdueTile.getStyleClass().remove("kpi-tile-alarming");
            Tooltip.install(overdueTile, new Tooltip(PODPOWIEDZ_BRAK_DANYCH));
            return;
        }
        long zalegle = liczbaZaleglosci;
        overdueValue.setText(Long.toString(zalegle));
        // Clearing the tooltip matters because an earlier call may have installed the "unknown
        // count" hint on this tile.
        Tooltip.install(overdueTile, null);
        // The contains check keeps the style class from being added twice; a duplicate would
        // survive a single remove() and leave the tile red.
        if (zalegle > 0 && !overdueTile.getStyleClass().contains("kpi-tile-alarming")) {
            overdueTile.getStyleClass().add("kpi-tile-alarming");
        } else if (zalegle == 0) {
            overdueTile.getStyleClass().remove("kpi-tile-alarming");
        }
    }

    public void update(FakturaAggregates aggregates) {
        // Null aggregates reset every tile to zero and drop the gross tooltip. The overdue-tile
        // tooltip is left as is.
        if (aggregates == null) {
            invoiceCountValue.setText("0");
            grossTotalValue.setText("0");
            unsentValue.setText("0");
            overdueValue.setText("0");
            overdueTile.getStyleClass().remove("kpi-tile-alarming");
            Tooltip.install(grossTile, null);
            return;
        }
        invoiceCountValue.setText(Long.toString(aggregates.getCount()));

        long bezKursu = aggregates.getCountBezKursu();
        // A positive count means some foreign-currency invoices were left out of the sum, so the
        // amount gets the marker and an explanatory tooltip. At zero both are cleared so a stale
        // hint does not linger.
        if (bezKursu > 0) {
            grossTotalValue.setText(formatCurrency(aggregates.getKwotaOgol()) + ZNACZNIK_BEZ_KURSU);
            Tooltip.install(grossTile, new Tooltip(podpowiedzBezKursu(bezKursu)));
        } else {
            grossTotalValue.setText(formatCurrency(aggregates.getKwotaOgol()));
            Tooltip.install(grossTile, null);
        }

        unsentValue.setText(Long.toString(aggregates.getCountUnsent()));
        overdueValue.setText(Long.toString(aggregates.getCountOverdue()));
        boolean hasOverdue = aggregates.getCountOverdue() > 0;
        // Same guard as in the two-argument overload: add the alarm class at most once, remove it
        // only when there are no overdue invoices.
        if (hasOverdue && !overdueTile.getStyleClass().contains("kpi-tile-alarming")) {
            overdueTile.getStyleClass().add("kpi-tile-alarming");
        } else if (!hasOverdue) {
            overdueTile.getStyleClass().remove("kpi-tile-alarming");
        }
    }

    /**
     * Treść podpowiedzi kafelka, gdy część faktur walutowych bez kursu
     * pominięto w sumie.
     */
    static String podpowiedzBezKursu(long countBezKursu) {
        // Example: for 3 invoices the text starts with "* ", then the wording returned by
        // FakturyWalutoweTekst.liczba(3), then " bez kursu — nie wliczono.".
        return "* " + FakturyWalutoweTekst.liczba(countBezKursu) + " bez kursu — nie wliczono. "
                + "Brak kursu NBP, kursu w dokumencie i VAT w PLN. Faktura wejdzie do sumy, gdy program pobierze kurs NBP (potrzebne połączenie z internetem).";
    }

    private VBox buildTile(Label valueLabel, String captionText) {
        valueLabel.getStyleClass().add("kpi-tile-value");
        Label captionLabel = new Label(captionText);
        captionLabel.getStyleClass().add("kpi-tile-label");

        VBox tile = new VBox(2, valueLabel, captionLabel);
        tile.getStyleClass().add("kpi-tile");
        tile.setAlignment(Pos.CENTER);
        tile.setPadding(new Insets(8, 12, 8, 12));
        // Every tile grows evenly, so the four tiles share the row width.
        HBox.setHgrow(tile, Priority.ALWAYS);
        return tile;
    }

    private static String formatCurrency(BigDecimal value) {
        if (value == null) {
            // A null total shows as "0,00", matching the two-decimal Polish format, e.g. 1234.5 is
            // shown as "1 234,50".
            return "0,00";
        }
        return CURRENCY_FORMAT.format(value);
    }

    private static NumberFormat createCurrencyFormat() {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.of("pl", "PL"));
        // Fixed at exactly two decimals, so amounts always show grosze.
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format;
    }
}
