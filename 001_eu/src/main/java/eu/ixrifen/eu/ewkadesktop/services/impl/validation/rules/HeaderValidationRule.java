/*
 * Compares the dates stored on an invoice header with each other and with the current system date,
 * and flags a missing SystemInfo value. Each call to validate reads today's date once and runs
 * five independent checks in order, each adding at most one message built through
 * ValidationSupport.message to a fresh list. Implausible dates never cause an exception; they only
 * produce warnings or suggestions, and the list may be empty.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.validation.rules;

import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationCategory;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationLevel;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationMessage;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationScope;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.impl.validation.ValidationSupport;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.validation.ExtendedInvoiceValidationRule;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public class HeaderValidationRule implements ExtendedInvoiceValidationRule {

    @Override
    public List<ExtendedValidationMessage> validate(FakturaDb invoice) {
        List<ExtendedValidationMessage> messages = new ArrayList<>();
        // Read once, so every future-date check in this call compares against the same day, even
        // if the call runs across midnight.
        LocalDate today = LocalDate.now();

        if (ValidationSupport.isFuture(invoice.getDataWystawienia(), today)) {
            messages.add(ValidationSupport.message(
                    "EXT-HEAD-001",
                    "Data wystawienia w przyszłości",
                    ExtendedValidationLevel.WARNING,
                    ExtendedValidationCategory.SEMANTIC,
                    ExtendedValidationScope.HEADER,
                    "HEADER.P_1",
                    "Data wystawienia jest późniejsza niż bieżąca data systemowa.",
                    "Zweryfikuj, czy dokument nie został omyłkowo wystawiony z przyszłą datą."
            ));
        }

        // The creation timestamp is reduced to its date part, so a later hour on the current day
        // is not treated as future; the null guard is needed because toLocalDate cannot be called
        // on a missing value.
        if (invoice.getDataWytworzenia() != null && ValidationSupport.isFuture(invoice.getDataWytworzenia().toLocalDate(), today)) {
            messages.add(ValidationSupport.message(
                    "EXT-HEAD-002",
                    "Data wytworzenia w przyszłości",
                    ExtendedValidationLevel.WARNING,
                    ExtendedValidationCategory.SEMANTIC,
                    ExtendedValidationScope.HEADER,
                    "HEADER.DataWytworzeniaFa",
                    "DataWytworzeniaFa wskazuje przyszłą datę względem zegara systemowego.",
                    "Sprawdź strefę czasową, zegar systemowy i moment generowania XML."
            ));
        }

        if (invoice.getDataWystawienia() != null && invoice.getDataWytworzenia() != null) {
            // Counted in whole days and made absolute, so creation before or after issue counts
            // alike: a gap of 3 days passes, 4 days is flagged.
            long diff = Math.abs(ChronoUnit.DAYS.between(invoice.getDataWystawienia(), invoice.getDataWytworzenia().toLocalDate()));
            if (diff > 3) {
                messages.add(ValidationSupport.message(
                        "EXT-HEAD-003",
                        "Nietypowa relacja P_1 do DataWytworzeniaFa",
                        ExtendedValidationLevel.WARNING,
                        ExtendedValidationCategory.SEMANTIC,
                        ExtendedValidationScope.HEADER,
                        "HEADER.P_1",
                        "Różnica między P_1 a DataWytworzeniaFa przekracza 3 dni.",
                        "Zweryfikuj, czy data wystawienia odpowiada rzeczywistemu momentowi wygenerowania dokumentu."
                ));
            }
        }

        if (invoice.getDataWystawienia() != null && invoice.getDataSprzedazy() != null) {
            // Accepts sale dates up to 30 days after issue and up to 365 days before it. isAfter
            // and isBefore are strict, so a sale exactly 30 days later or exactly 365 days earlier
            // is still accepted, while 31 days later is flagged.
            boolean suspicious = invoice.getDataSprzedazy().isAfter(invoice.getDataWystawienia().plusDays(30))
                    || invoice.getDataSprzedazy().isBefore(invoice.getDataWystawienia().minusDays(365));
            if (suspicious) {
                messages.add(ValidationSupport.message(
                        "EXT-HEAD-004",
                        "Nietypowa relacja daty sprzedaży do daty wystawienia",
                        ExtendedValidationLevel.WARNING,
                        ExtendedValidationCategory.BUSINESS,
                        ExtendedValidationScope.HEADER,
                        "FA.P_6",
                        "Data sprzedaży jest nietypowo odległa od daty wystawienia.",
                        "Sprawdź, czy wskazano właściwą datę sprzedaży albo czy dokument nie powinien używać okresu sprzedaży."
                ));
            }
        }

        ValidationSupport.normalized(invoice.getSystemInfo());
        // Raised at SUGGESTION level in the UX category, unlike the four date checks above, which
        // are all warnings.
        if (!ValidationSupport.hasText(invoice.getSystemInfo())) {
            messages.add(ValidationSupport.message(
                    "EXT-HEAD-005",
                    "Brak SystemInfo",
                    ExtendedValidationLevel.SUGGESTION,
                    ExtendedValidationCategory.UX,
                    ExtendedValidationScope.HEADER,
                    "HEADER.SystemInfo",
                    "Pole SystemInfo jest puste, choć aplikacja zwykle je uzupełnia.",
                    "Rozważ zapisanie identyfikatora aplikacji i wersji, aby ułatwić audyt danych."
            ));
        }

        return messages;
    }
}
