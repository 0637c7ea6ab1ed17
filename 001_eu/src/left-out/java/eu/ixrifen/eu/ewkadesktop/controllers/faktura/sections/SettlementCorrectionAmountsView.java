/*
 * Builds the JavaFX section where a settlement correction invoice gets its amounts per VAT rate,
 * together with a choice of whether those amounts mean the difference or the state after
 * correction. The toggle group and the model's delta-mode property follow each other through two
 * listeners, and the toggle writes to the model only when the invoice is a settlement correction.
 * The "states" option can be chosen only while the before-correction provider returns a non-null
 * result, which odswiezDostepnosc checks. Each amount property gets a listener that asks the
 * calculator to recompute the invoice totals, so the grid and the totals stay in step.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import eu.ixrifen.eu.ewkadesktop.helpers.AdvanceSettlementCalculator;
import eu.ixrifen.eu.ewkadesktop.helpers.HeaderRateBuckets;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.TrybDeltyKorekty;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SettlementCorrectionAmountsView extends FakturaView {

    private final FakturaDb model;
    private final ResourceBundle resourceBundle;
    private final FakturaCalculator calculator;
    /**
     * Supplies per-rate amounts from before the correction, keyed by String; this class only
     * checks whether the result is null.
     */
    private final Function<FakturaDb, Map<String, AdvanceSettlementCalculator.KwotyStawki>> stanPrzedProvider;
    /**
     * Factory for an amount TextField bound to a property and a validator name, for example
     * "korRozNetto23" or "korRozNetto23Vat".
     */
    private final BiFunction<ObjectProperty<BigDecimal>, String, TextField> polaKwot;

    private final ToggleGroup tryby = new ToggleGroup();
    private final RadioButton roznica;
    private final RadioButton stany;
    private final Label powodBlokady = new Label();
    private final Label zmianaZnaczenia = new Label();

    public SettlementCorrectionAmountsView(FakturaDb model,
                                           ResourceBundle resourceBundle,
                                           FakturaCalculator calculator,
                                           Function<FakturaDb, Map<String, AdvanceSettlementCalculator.KwotyStawki>> stanPrzedProvider,
                                           BiFunction<ObjectProperty<BigDecimal>, String, TextField> polaKwot) {
        this.model = model;
        this.resourceBundle = resourceBundle;
        this.calculator = calculator;
        // A null provider is replaced by one that always returns null, so "states" stays disabled
        // and later calls need no null check.
        this.stanPrzedProvider = stanPrzedProvider == null ? faktura -> null : stanPrzedProvider;
        this.polaKwot = polaKwot;
        this.roznica = new RadioButton(resourceBundle.getString("label.deltaModeDifference"));
        this.stany = new RadioButton(resourceBundle.getString("label.deltaModeStates"));
    }

    @Override
    public Node getView() {
        roznica.setToggleGroup(tryby);
        // The enum is carried as user data so the selection listener can write it straight into
        // the model with a cast.
        roznica.setUserData(TrybDeltyKorekty.ROZNICA);
        stany.setToggleGroup(tryby);
        stany.setUserData(TrybDeltyKorekty.STANY);
        powodBlokady.getStyleClass().addAll("text-small", "text-muted");
        powodBlokady.setWrapText(true);
        zmianaZnaczenia.getStyleClass().addAll("text-small", "warning");
        zmianaZnaczenia.setWrapText(true);
        ukryj(zmianaZnaczenia);

        // Only STANY selects "states"; any other value, null included, starts on "difference".
        tryby.selectToggle(model.getTrybDeltyKorekty() == TrybDeltyKorekty.STANY ? stany : roznica);
        tryby.selectedToggleProperty().addListener((obs, stary, nowy) -> {
            if (nowy == null) {
                return; // chwilowy stan w trakcie przełączania — nie zapisuj
            }
            // For other invoice types the toggle changes only what is shown, not the model.
            if (InvoiceTypeHelper.isSettlementCorrection(model.getRodzajFaktury())) {
                model.setTrybDeltyKorekty((TrybDeltyKorekty) nowy.getUserData());
            }
            // A null previous toggle means a first selection rather than a switch, so no warning
            // is raised.
            ostrzezOZmianieZnaczenia(stary != null);
        });
        if (InvoiceTypeHelper.isSettlementCorrection(model.getRodzajFaktury()) && model.getTrybDeltyKorekty() == null) {
            model.setTrybDeltyKorekty(TrybDeltyKorekty.ROZNICA);
        }
        // Zmiana trybu w modelu spoza kontrolki ustawia odpowiedni przełącznik.
        model.trybDeltyKorektyProperty().addListener((obs, stary, nowy) ->
                tryby.selectToggle(nowy == TrybDeltyKorekty.STANY ? stany : roznica));

        Label opisKwot = new Label();
        // Recomputed on every selection change: the "after" heading for "states", otherwise the
        // "difference" heading.
        opisKwot.textProperty().bind(Bindings.createStringBinding(
                () -> resourceBundle.getString(tryby.getSelectedToggle() == stany
                        ? "label.deltaAmountsAfter" : "label.deltaAmountsDifference"),
                tryby.selectedToggleProperty()));
        opisKwot.getStyleClass().add("text-bold");
        Label wskazowka = new Label(resourceBundle.getString("hint.settlementCorrectionAmounts"));
        wskazowka.getStyleClass().addAll("text-small", "text-muted");
        wskazowka.setWrapText(true);

        // Availability is computed here once; later changes in what the provider returns show only
        // after another call to odswiezDostepnosc.
        odswiezDostepnosc();
        return new VBox(8,
                new Label(resourceBundle.getString("label.deltaMode")),
                new HBox(16, roznica, stany),
                powodBlokady,
                zmianaZnaczenia,
                opisKwot,
                buildAmountsGrid(),
                wskazowka);
    }

    /**
     * "Stany po" jest dostępne tylko, gdy {@link #stanPrzedProvider} dostarczy kwoty przed
     * korektą. Bez tych danych opcja jest zablokowana, a obok pokazywany jest powód.
     */
    public void odswiezDostepnosc() {
        // Only nullness counts, so an empty map still makes "states" available.
        boolean maStanPrzed = stanPrzedProvider.apply(model) != null;
        stany.setDisable(!maStanPrzed);
        powodBlokady.setText(maStanPrzed ? "" : resourceBundle.getString("hint.deltaModeStatesUnavailable"));
        // Visible and managed change together so the hidden label takes no space in the VBox.
        powodBlokady.setVisible(!maStanPrzed);
        powodBlokady.setManaged(!maStanPrzed);
    }

    /**
     * Po przełączeniu trybu przy wpisanych kwotach pokazuje ostrzeżenie, że kwoty znaczą
     * teraz co innego; w pozostałych przypadkach ostrzeżenie jest chowane.
     */
    private void ostrzezOZmianieZnaczenia(boolean bylPoprzedniTryb) {
        // Amounts count as entered when the net or VAT sum is non-zero, negative included; net 100
        // with VAT 0 gives true.
        boolean saKwoty = InvoiceTypeHelper.isSettlementCorrection(model.getRodzajFaktury())
                && (HeaderRateBuckets.sumaNetto(model).signum() != 0
                || HeaderRateBuckets.sumaVat(model).signum() != 0);
        if (bylPoprzedniTryb && saKwoty) {
            // The warning is a format template filled with the heading of the mode now selected.
            zmianaZnaczenia.setText(resourceBundle.getString("warn.deltaModeSwitched")
                    .formatted(resourceBundle.getString(tryby.getSelectedToggle() == stany
                            ? "label.deltaAmountsAfter" : "label.deltaAmountsDifference")));
            zmianaZnaczenia.setVisible(true);
            zmianaZnaczenia.setManaged(true);
        } else {
            ukryj(zmianaZnaczenia);
        }
    }

    /**
     * Clearing managed as well as visible removes the label from layout, not just from sight.
     */
    private static void ukryj(Label label) {
        label.setVisible(false);
        label.setManaged(false);
    }

    private GridPane buildAmountsGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(6);
        grid.addRow(0,
                new Label(resourceBundle.getString("label.rate")),
                new Label(resourceBundle.getString("label.net")),
                new Label(resourceBundle.getString("label.vat")));

        // The 0 and exempt buckets have no VAT property, so their rows get only a net field.
        List<Kubelek> kubelki = List.of(
                new Kubelek("summary.rate.23", "korRozNetto23", model.netto23Property(), model.vat23Property()),
                new Kubelek("summary.rate.8", "korRozNetto8", model.netto8Property(), model.vat8Property()),
                new Kubelek("summary.rate.5", "korRozNetto5", model.netto5Property(), model.vat5Property()),
                new Kubelek("summary.rate.0kraj", "korRozNetto0", model.netto0KrajProperty(), null),
                new Kubelek("summary.rate.zw", "korRozNettoZw", model.nettoZwProperty(), null));
        // Row 0 holds the column headers, so buckets start at row 1.
        int wiersz = 1;
        for (Kubelek kubelek : kubelki) {
            grid.add(new Label(resourceBundle.getString(kubelek.labelKey())), 0, wiersz);
            grid.add(amountField(kubelek.netto(), kubelek.validatorName()), 1, wiersz);
            if (kubelek.vat() != null) {
                // The VAT validator name is the net name plus "Vat", for example
                // "korRozNetto8Vat".
                grid.add(amountField(kubelek.vat(), kubelek.validatorName() + "Vat"), 2, wiersz);
            }
            wiersz++;
        }
        return grid;
    }

    /**
     * Przy korekcie rozliczenia każda zmiana kwoty w polu przelicza sumy faktury.
     */
    private TextField amountField(ObjectProperty<BigDecimal> value, String validatorName) {
        // The listener is on the model property rather than the field, so a change made in code
        // also triggers recalculation.
        TextField field = polaKwot.apply(value, validatorName);
        value.addListener((obs, stary, nowy) -> {
            // The invoice type is checked at each change, so the listener stays attached but does
            // nothing for other types.
            if (InvoiceTypeHelper.isSettlementCorrection(model.getRodzajFaktury())) {
                calculator.recalculateTotals(model);
            }
        });
        return field;
    }

    /**
     * One row of the grid: heading key, validator name and the net and VAT properties; vat is null
     * for rates without a VAT column.
     */
    private record Kubelek(String labelKey, String validatorName,
                           ObjectProperty<BigDecimal> netto, ObjectProperty<BigDecimal> vat) {
    }
}
