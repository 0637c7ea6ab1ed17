/*
 * A table cell that edits an invoice line's delivery date as text, parsing and formatting it
 * through ZapisDaty. Rejected text is kept in a map shared with the caller and keyed by the row's
 * FakturaPozycja. While that text is stored, the cell keeps showing it, marks itself with an error
 * style and a tooltip, and leaves the date unchanged. A valid entry or the Escape key removes the
 * row's stored text.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import eu.ixrifen.eu.ewkadesktop.helpers.ZapisDaty;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.time.LocalDate;
import java.util.Map;

import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

/**
 * Komórka tabeli z datą dostawy, edytowaną jako tekst.
 *
 * <p>Przyjmuje zapisy rozpoznawane przez {@link ZapisDaty}, np. {@code 4.08.2026}
 * i {@code 2026-08-04}. Odrzucony wpis jest zapamiętywany dla pozycji i sygnalizowany
 * stylem błędu oraz podpowiedzią, a wartość komórki pozostaje bez zmian.
 */
final class KomorkaDatyDostawy extends TextFieldTableCell<FakturaPozycja, LocalDate> {

    /**
     * Key put into the edit field's properties to mark that the Escape filter is already attached.
     */
    private static final String ESC_ZAINSTALOWANY = "ewka.dataDostawy.esc";

    private final Map<FakturaPozycja, String> odrzucone;
    private final ZapisDaty                   zapisDaty = new ZapisDaty();
    private final Tooltip                     podpowiedz =
            new Tooltip("Nieprawidłowa data. Wpisz np. 4.08.2026 albo 2026-08-04.");

    KomorkaDatyDostawy(Map<FakturaPozycja, String> odrzucone) {
        this.odrzucone = odrzucone;
        setConverter(new StringConverter<>() {
            @Override
            public String toString(LocalDate data) {
                // Stored rejected text takes precedence over the date, so the user sees what they
                // typed.
                String odrzucony = odrzuconyWpis();
                return odrzucony != null ? odrzucony : zapisDaty.toString(data);
            }

            @Override
            public LocalDate fromString(String tekst) {
                FakturaPozycja pozycja = pozycja();
                if (!zapisDaty.przyjmuje(tekst)) {
                    if (pozycja != null) odrzucone.put(pozycja, tekst);
                    // Returning the current item makes the commit keep the old date while the
                    // rejected text stays recorded.
                    return getItem();
                }
                if (pozycja != null) odrzucone.remove(pozycja);
                return zapisDaty.fromString(tekst);
            }
        });

        // Escape porzuca odrzucony wpis; filtr instalowany raz na pole edycji
        graphicProperty().addListener((obs, stara, nowa) -> {
            // putIfAbsent returns null only the first time, so a field shown again as the graphic
            // does not get a second filter.
            if (nowa instanceof TextField pole
                    && pole.getProperties().putIfAbsent(ESC_ZAINSTALOWANY, true) == null) {
                pole.addEventFilter(KeyEvent.KEY_PRESSED, zdarzenie -> {
                    FakturaPozycja pozycja = pozycja();
                    if (zdarzenie.getCode() == KeyCode.ESCAPE && pozycja != null) {
                        odrzucone.remove(pozycja);
                    }
                });
            }
        });
    }

    @Override
    public void updateItem(LocalDate data, boolean pusta) {
        super.updateItem(data, pusta);
        // Empty cells never show an error, even if the map holds an entry for the row.
        boolean blad = !pusta && odrzuconyWpis() != null;
        if (blad) {
            // updateItem runs repeatedly, so this check avoids adding the class twice.
            if (!getStyleClass().contains("pole-daty-blad")) {
                getStyleClass().add("pole-daty-blad");
            }
            setTooltip(podpowiedz);
        } else {
            getStyleClass().remove("pole-daty-blad");
            setTooltip(null);
        }
    }

    private FakturaPozycja pozycja() {
        // Returns null while the cell is not attached to a row, and callers then skip the map.
        return getTableRow() == null ? null : getTableRow().getItem();
    }

    private String odrzuconyWpis() {
        FakturaPozycja pozycja = pozycja();
        return pozycja == null ? null : odrzucone.get(pozycja);
    }
}
