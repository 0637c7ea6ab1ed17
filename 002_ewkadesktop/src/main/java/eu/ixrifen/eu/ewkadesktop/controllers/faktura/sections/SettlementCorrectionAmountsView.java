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

/**
 * Sekcja kwot przy fakturze <b>ROZLICZENIOWEJ korekcie zaliczki (KOR ROZ)</b>.
 *
 * <p>Pozwala wybrać, czy w polach wpisuje się <b>stany po korekcie</b> czy
 * <b>różnicę</b>. Tryb &quot;stany&quot; jest dostępny tylko wtedy, gdy znany jest
 * stan przed bieżącą korektą.
 *
 * <p>Wybrany tryb utrwalany jest na {@link FakturaDb#setTrybDeltyKorekty}.
 * Zmiana kwoty przy korekcie rozliczeniowej przelicza sumy dokumentu przez
 * {@link FakturaCalculator}.
 */
public class SettlementCorrectionAmountsView extends FakturaView {

    /** Wiersz kwot: netto i VAT przy tej samej stawce. */
    private record Kubelek(String labelKey, String validatorName,
                           ObjectProperty<BigDecimal> netto,
                           ObjectProperty<BigDecimal> vat) {}

    private final FakturaDb model;
    private final ResourceBundle resourceBundle;
    private final FakturaCalculator calculator;
    /** Stan PRZED bieżącą korektą — za nim idzie blokada trybu &quot;stany&quot;. */
    private final Function<FakturaDb, Map<String, AdvanceSettlementCalculator.KwotyStawki>> stanPrzedProvider;
    /** Fabryka pól kwotowych. */
    private final BiFunction<ObjectProperty<BigDecimal>, String, TextField> polaKwot;

    private final ToggleGroup tryby = new ToggleGroup();
    private final RadioButton roznica;
    private final RadioButton stany;
    /** Powód blokady trybu &quot;stany&quot; — pusty, gdy tryb dostępny. */
    private final Label powodBlokady = new Label();
    /** Ostrzeżenie o zmianie znaczenia już wpisanych kwot. */
    private final Label zmianaZnaczenia = new Label();

    /**
     * @param polaKwot tworzy pole kwoty z walidatorem o podanej nazwie
     * @param stanPrzedProvider zwraca stan przed bieżącą korektą albo {@code null}
     */
    public SettlementCorrectionAmountsView(FakturaDb model, ResourceBundle resourceBundle,
                                           FakturaCalculator calculator,
                                           Function<FakturaDb, Map<String, AdvanceSettlementCalculator.KwotyStawki>> stanPrzedProvider,
                                           BiFunction<ObjectProperty<BigDecimal>, String, TextField> polaKwot) {
        this.model = model;
        this.resourceBundle = resourceBundle;
        this.calculator = calculator;
        // A null provider becomes one that always returns null, so odswiezDostepnosc never needs a
        // null check and the "states" mode simply stays disabled.
        this.stanPrzedProvider = stanPrzedProvider != null ? stanPrzedProvider : f -> null;
        this.polaKwot = polaKwot;
        this.roznica = new RadioButton(resourceBundle.getString("label.deltaModeDifference"));
        this.stany = new RadioButton(resourceBundle.getString("label.deltaModeStates"));
    }

    public Node getView() {
        roznica.setToggleGroup(tryby);
        roznica.setUserData(TrybDeltyKorekty.ROZNICA);
        stany.setToggleGroup(tryby);
        stany.setUserData(TrybDeltyKorekty.STANY);

        powodBlokady.getStyleClass().addAll("text-small", "text-muted");
        powodBlokady.setWrapText(true);
        zmianaZnaczenia.getStyleClass().addAll("text-small", "warning");
        zmianaZnaczenia.setWrapText(true);
        ukryj(zmianaZnaczenia);

        // Tryb bierzemy z dokumentu.
        tryby.selectToggle(model.getTrybDeltyKorekty() == TrybDeltyKorekty.STANY ? stany : roznica);
        // Registered after the initial selectToggle, so reading the stored mode does not write it
        // back to the model or raise the warning.
        tryby.selectedToggleProperty().addListener((obs, stary, nowy) -> {
            if (nowy == null) {
                return;
            }
            // The mode is written to the document only for a settlement correction; on other
            // invoice types switching the toggle changes just the view.
            if (InvoiceTypeHelper.isSettlementCorrection(model.getRodzajFaktury())) {
                model.setTrybDeltyKorekty((TrybDeltyKorekty) nowy.getUserData());
            }
            // The first selection (stary == null) is not treated as a change of meaning, so no
            // warning appears.
            ostrzezOZmianieZnaczenia(stary != null);
        });
        // Defaulting happens after the toggle listener is attached but before the model listener,
        // so the toggle already shows "difference" and nothing re-selects it.
        if (InvoiceTypeHelper.isSettlementCorrection(model.getRodzajFaktury())
                && model.getTrybDeltyKorekty() == null) {
            // Korekta bez zapisanego trybu domyślnie dostaje tryb różnicy.
            model.setTrybDeltyKorekty(TrybDeltyKorekty.ROZNICA);
        }
        // Zmiana trybu w modelu odbija się na przełączniku.
        model.trybDeltyKorektyProperty().addListener((obs, stary, nowy) ->
                tryby.selectToggle(nowy == TrybDeltyKorekty.STANY ? stany : roznica));

        Label opisKwot = new Label();
        opisKwot.textProperty().bind(Bindings.createStringBinding(
                () -> resourceBundle.getString(tryby.getSelectedToggle() == stany
                        ? "label.deltaAmountsAfter" : "label.deltaAmountsDifference"),
                tryby.selectedToggleProperty()));
        opisKwot.getStyleClass().add("text-bold");

        Label wskazowka = new Label(resourceBundle.getString("hint.settlementCorrectionAmounts"));
        wskazowka.getStyleClass().addAll("text-small", "text-muted");
        wskazowka.setWrapText(true);

        odswiezDostepnosc();

        VBox root = new VBox(8,
                new Label(resourceBundle.getString("label.deltaMode")),
                new HBox(16, roznica, stany),
                powodBlokady,
                zmianaZnaczenia,
                opisKwot,
                buildAmountsGrid(),
                wskazowka);
        return root;
    }

    /**
     * Odświeża dostępność trybu &quot;stany&quot; w zależności od tego, czy istnieje
     * stan przed bieżącą korektą, i pokazuje powód blokady.
     */
    public void odswiezDostepnosc() {
        // Availability depends only on whether the provider returns a non-null map; an empty map
        // still enables the "states" mode.
        boolean maStanPrzed = stanPrzedProvider.apply(model) != null;
        stany.setDisable(!maStanPrzed);
        powodBlokady.setText(maStanPrzed ? "" : resourceBundle.getString("hint.deltaModeStatesUnavailable"));
        powodBlokady.setVisible(!maStanPrzed);
        powodBlokady.setManaged(!maStanPrzed);
    }

    /**
     * Zmiana trybu nie przelicza kwot — tylko zmienia, co one znaczą, więc przy
     * wpisanych kwotach pokazujemy ostrzeżenie.
     */
    private void ostrzezOZmianieZnaczenia(boolean bylPoprzedniTryb) {
        // Only nonzero header sums count as entered amounts; amounts that cancel out to zero net
        // and zero VAT raise no warning.
        boolean saKwoty = InvoiceTypeHelper.isSettlementCorrection(model.getRodzajFaktury())
                && (HeaderRateBuckets.sumaNetto(model).signum() != 0
                || HeaderRateBuckets.sumaVat(model).signum() != 0);
        // Hiding also sets managed to false, so the VBox closes the gap instead of leaving an
        // empty row.
        if (!bylPoprzedniTryb || !saKwoty) {
            ukryj(zmianaZnaczenia);
            return;
        }
        // The text names the meaning now in force, taken from the toggle after the switch.
        String co = resourceBundle.getString(tryby.getSelectedToggle() == stany
                ? "label.deltaAmountsAfter" : "label.deltaAmountsDifference");
        zmianaZnaczenia.setText(resourceBundle.getString("warn.deltaModeSwitched").formatted(co));
        zmianaZnaczenia.setVisible(true);
        zmianaZnaczenia.setManaged(true);
    }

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

        // Stawki 0% krajowa i zw nie mają pola VAT.
        List<Kubelek> kubelki = List.of(
                new Kubelek("summary.rate.23", "korRozNetto23", model.netto23Property(), model.vat23Property()),
                new Kubelek("summary.rate.8", "korRozNetto8", model.netto8Property(), model.vat8Property()),
                new Kubelek("summary.rate.5", "korRozNetto5", model.netto5Property(), model.vat5Property()),
                new Kubelek("summary.rate.0kraj", "korRozNetto0", model.netto0KrajProperty(), null),
                new Kubelek("summary.rate.zw", "korRozNettoZw", model.nettoZwProperty(), null));

        // Row 0 holds the column headers, so rate rows start at 1.
        int wiersz = 1;
        for (Kubelek kubelek : kubelki) {
            grid.add(new Label(resourceBundle.getString(kubelek.labelKey())), 0, wiersz);
            grid.add(amountField(kubelek.netto(), kubelek.validatorName()), 1, wiersz);
            if (kubelek.vat() != null) {
                // The VAT validator name is derived from the net one, e.g. "korRozNetto23" gives
                // "korRozNetto23Vat".
                grid.add(amountField(kubelek.vat(), kubelek.validatorName() + "Vat"), 2, wiersz);
            }
            wiersz++;
        }
        return grid;
    }

    private TextField amountField(ObjectProperty<BigDecimal> value, String validatorName) {
        TextField field = polaKwot.apply(value, validatorName);
        // Every field adds its own listener, so calling buildAmountsGrid again would recalculate
        // totals once per extra listener on each change.
        value.addListener((obs, stary, nowy) -> {
            // The type is checked at change time, not at build time, so the fields stop driving
            // totals if the invoice type changes away from a settlement correction.
            if (InvoiceTypeHelper.isSettlementCorrection(model.getRodzajFaktury())) {
                calculator.recalculateTotals(model);
            }
        });
        return field;
    }
}
