package eu.ixrifen.eu.ewkadesktop.controllers.managers;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * Wires chart-row visibility to the container size through bindings, so the layout reacts to
 * resizing with no manual listeners.
 */
public class ChartsLayoutManager {

    /** Minimalna szerokość wiersza wykresów, przy której widać trzeci wykres. */
    static final double MIN_SZEROKOSC_TRZECH_WYKRESOW = 1200.0;

    /** Minimalna wysokość wiersza wykresów, przy której widać opisy. */
    static final double MIN_WYSOKOSC_Z_OPISAMI = 220.0;

    /** Czysta decyzja (do testów): czy jest miejsce na trzeci wykres. */
    static boolean miejsceNaTrzeciWykres(double szerokoscPaska) {
        // The boundary is inclusive: a width of exactly 1200 still shows the third chart.
        return szerokoscPaska >= MIN_SZEROKOSC_TRZECH_WYKRESOW;
    }

    /** Czysta decyzja (do testów): czy jest miejsce na pod-opis wykresu. */
    static boolean miejsceNaOpisy(double wysokoscPaska) {
        return wysokoscPaska >= MIN_WYSOKOSC_Z_OPISAMI;
    }

    /**
     * Instaluje responsywność wykresów: widoczność trzeciego wykresu wiąże się
     * z szerokością kontenera, a widoczność opisów z jego wysokością.
     * Ukryte elementy nie zajmują miejsca w układzie.
     */
    public void zainstaluj(HBox chartsBox, Region trzeciWykres, List<Label> opisy) {
        if (chartsBox == null) {
            return;
        }
        if (trzeciWykres != null) {
            trzeciWykres.visibleProperty().bind(chartsBox.widthProperty().greaterThanOrEqualTo(MIN_SZEROKOSC_TRZECH_WYKRESOW));
            // Managed follows visible, so a hidden chart gives its width back to the others.
            trzeciWykres.managedProperty().bind(trzeciWykres.visibleProperty());
        }
        for (Label opis : opisy == null ? List.<Label>of() : opisy) {
            if (opis == null) {
                continue;
            }
            // tekst opisu jako podpowiedź wykresu, dostępny także gdy opis jest ukryty
            if (opis.getParent() instanceof Pane rodzic) {
                rodzic.getChildren().stream()
                        .filter(wezel -> wezel != opis && wezel instanceof Region)
                        .findFirst()
                        .ifPresent(wykres -> Tooltip.install(wykres, new Tooltip(opis.getText())));
            }
            // Binding visibleProperty means it can no longer be set directly; calling setVisible
            // would throw while the binding is in place.
            opis.visibleProperty().bind(chartsBox.heightProperty().greaterThanOrEqualTo(MIN_WYSOKOSC_Z_OPISAMI));
            opis.managedProperty().bind(opis.visibleProperty());
        }
    }
}
