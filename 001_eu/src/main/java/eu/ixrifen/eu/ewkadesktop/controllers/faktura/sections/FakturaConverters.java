/*
 * Supplies JavaFX string converters for the invoice form's filterable combo boxes: counterparties,
 * products and dictionary values. toString gives the text shown for an item. fromString maps typed
 * text back to an item by scanning the combo's current items for the first case-insensitive match,
 * so duplicates resolve to the first listed and unmatched text gives null.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections;

import eu.ixrifen.eu.ewkadesktop.controllers.FilterableComboBox;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Produkt;
import eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa;

import javafx.util.StringConverter;

public class FakturaConverters {

    /**
     * The combo is read on each fromString call, so matching always uses its current item list.
     */
    public static StringConverter<Podmiot> createPodmiotConverter(FilterableComboBox<Podmiot> combo) {
        return new StringConverter<>() {
            @Override
            public String toString(Podmiot p) {
                if (p == null) return "";
                String nazwa = p.getNazwa() != null ? p.getNazwa() : "";
                String nip = p.getNip();
                // Shown as "name (NIP)" when a non-blank NIP exists, e.g. "Alfa (1234567890)",
                // else just the name; typed text must match this full form.
                return nip != null && !nip.isBlank() ? nazwa + " (" + nip + ")" : nazwa;
            }

            @Override
            public Podmiot fromString(String string) {
                if (combo.getItems() == null) return null;
                // A null string matches nothing, because equalsIgnoreCase(null) is false.
                return combo.getItems().stream()
                        .filter(p -> toString(p).equalsIgnoreCase(string))
                        .findFirst()
                        .orElse(null);
            }
        };
    }

    public static StringConverter<Produkt> createProduktConverter(FilterableComboBox<Produkt> combo) {
        return new StringConverter<>() {
            @Override
            public String toString(Produkt p) {
                // A product with a null name displays as empty.
                return p != null && p.getNazwa() != null ? p.getNazwa() : "";
            }

            @Override
            public Produkt fromString(String string) {
                if (combo.getItems() == null) return null;
                // Matches only by name. Products with equal names resolve to the first in the
                // list.
                return combo.getItems().stream()
                        .filter(p -> toString(p).equalsIgnoreCase(string))
                        .findFirst()
                        .orElse(null);
            }
        };
    }

    public static StringConverter<WartoscSlownikowa> createDictionaryConverter(FilterableComboBox<WartoscSlownikowa> combo) {
        return new StringConverter<>() {
            @Override
            public String toString(WartoscSlownikowa ws) {
                // Shows the value, falling back to the key when the value is null or empty.
                if (ws == null) return "";
                if (ws.getWartosc() != null && !ws.getWartosc().isEmpty()) {
                    return ws.getWartosc();
                }
                return ws.getKlucz();
            }

            @Override
            public WartoscSlownikowa fromString(String string) {
                if (combo.getItems() == null) return null;
                // Typed text may match either the shown text or the key, case-insensitively.
                return combo.getItems().stream()
                        .filter(ws -> toString(ws).equalsIgnoreCase(string) || ws.getKlucz().equalsIgnoreCase(string))
                        .findFirst()
                        .orElse(null);
            }
        };
    }
}
