package eu.ixrifen.eu.ewkadesktop.helpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;

public class InvoiceFormatter {

    private final StringSubstitutor substitutor;

    public InvoiceFormatter(int numer, LocalDate data, String dyskryminator, int startRokuFinansowego) {
        // 1. Oblicz rok finansowy
        // Jeśli miesiąc jest >= od startu, to rok finansowy = bieżący rok.
        // Jeśli miesiąc jest < od startu, to rok finansowy = poprzedni rok.
        int rokFinansowy = (data.getMonthValue() >= startRokuFinansowego)
                ? data.getYear()
                : data.getYear() - 1;

        // 2. Stwórz mapę wartości
        // Używamy resolvera (lambdy), aby obsłużyć dynamiczne nazwy zmiennych
        // takie jak [numer_4] lub [rok_kr]
        StringLookup lookup = key -> {
            switch (key) {
                case "numer":
                    return String.valueOf(numer);
                case "rok":
                    return String.valueOf(data.getYear());
                case "rok_kr":
                    return data.format(DateTimeFormatter.ofPattern("yy")); // "26" zamiast "2026"
                case "miesiac":
                    return String.format("%02d", data.getMonthValue()); // "01", "12"
                case "dzien":
                    return String.format("%02d", data.getDayOfMonth());
                case "dyskryminator":
                    return dyskryminator != null ? dyskryminator : "";
                case "rok_fiskalny":
                    return String.valueOf(rokFinansowy);
                case "rok_fiskalny_kr":
                    // Takes everything after the first two digits, so 2026 gives "26"; a year
                    // below 1000 would throw.
                    return String.valueOf(rokFinansowy).substring(2);

                default:
                    // PRZYPADEK DYNAMICZNY: obsługa [numer_4] -> "0005"
                    if (key.startsWith("numer_")) {
                        try {
                            // Wyciągnij liczbę 4 z "numer_4"
                            int padding = Integer.parseInt(key.substring(6));
                            // Padding 0 builds the format "%00d", which is not a valid format, so
                            // only positive widths are usable.
                            return String.format("%0" + padding + "d", numer);
                        } catch (NumberFormatException ignored) {
                            // Niepoprawna szerokość → znacznik błędu w wyniku
                            return "ERR";
                        }
                    }
                    // Returning null leaves the placeholder, brackets included, in the output
                    // unchanged.
                    return null; // Zmienna nieznana -> pozostaw bez zmian
            }
        };

        this.substitutor = new StringSubstitutor(lookup);
        // Variables are written as [name] instead of the library's default ${name}.
        this.substitutor.setVariablePrefix("[");
        this.substitutor.setVariableSuffix("]");
    }

    public String formatuj(String wzor) {
        return substitutor.replace(wzor);
    }
}
