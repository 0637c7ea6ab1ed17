/*
 * Checks the buyer section of an invoice and returns advisory messages instead of rejecting
 * anything. Each check reads fields from the invoice and, when its condition holds, appends one
 * message built by ValidationSupport.message with a code, level, category, scope and field path.
 * The checks run in a fixed order on a fresh list, so results come out as address, name, JST, VAT
 * group, then contact. Only the two address checks exclude each other; the rest are independent,
 * and an invoice that passes every check yields an empty list.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.validation.rules;

import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationCategory;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationLevel;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationMessage;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationScope;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.services.impl.validation.ValidationSupport;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.validation.ExtendedInvoiceValidationRule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BuyerValidationRule implements ExtendedInvoiceValidationRule {

    /**
     * Entries are lowercase words, and contains matches exactly, so a buyer name is caught only
     * when ValidationSupport.normalized returns one of these strings verbatim.
     */
    private static final Set<String> GENERIC_NAMES = Set.of("klient", "kontrahent", "nabywca", "firma", "odbiorca", "osoba fizyczna");

    @Override
    public List<ExtendedValidationMessage> validate(FakturaDb invoice) {
        List<ExtendedValidationMessage> messages = new ArrayList<>();
        // True only when both address lines lack text; a single filled line makes it false.
        boolean missingAddress = !ValidationSupport.hasText(invoice.getNabywcaAdresL1()) && !ValidationSupport.hasText(invoice.getNabywcaAdresL2());
        if (!ValidationSupport.isSimplified(invoice) && missingAddress) {
            messages.add(ValidationSupport.message("EXT-BUY-001", "Brak pełnych danych nabywcy", ExtendedValidationLevel.WARNING, ExtendedValidationCategory.BUSINESS, ExtendedValidationScope.PODMIOT2, "PODMIOT2.Adres", "Dane nabywcy nie zawierają adresu, choć dla zwykłej faktury VAT jest to biznesowo ryzykowne.", "Uzupełnij adres nabywcy albo potwierdź, że dokument może zostać wystawiony bez tych danych."));
        } else if (ValidationSupport.hasText(invoice.getNabywcaAdresL1()) != ValidationSupport.hasText(invoice.getNabywcaAdresL2())) {
            messages.add(ValidationSupport.message("EXT-BUY-002", "Niepełny adres nabywcy", ExtendedValidationLevel.SUGGESTION, ExtendedValidationCategory.UX, ExtendedValidationScope.PODMIOT2, "PODMIOT2.Adres", "Adres nabywcy wygląda na niepełny.", "Uzupełnij drugą linię adresu, aby ograniczyć ryzyko pomyłki identyfikacyjnej."));
        }
        String buyerName = ValidationSupport.normalized(invoice.getNabywcaNazwa());
        // Blank names are skipped entirely; otherwise a four-character name fails the length test,
        // while a five-character name passes it and is flagged only if it equals a generic entry.
        if (!buyerName.isBlank() && (buyerName.length() < 5 || GENERIC_NAMES.contains(buyerName))) {
            messages.add(ValidationSupport.message("EXT-BUY-003", "Podejrzanie ogólna nazwa nabywcy", ExtendedValidationLevel.SUGGESTION, ExtendedValidationCategory.UX, ExtendedValidationScope.PODMIOT2, "PODMIOT2.DaneIdentyfikacyjne.Nazwa", "Nazwa nabywcy jest bardzo krótka albo zbyt ogólna.", "Zweryfikuj, czy wpisano pełną nazwę kontrahenta zgodną z danymi sprzedażowymi."));
        }
        // The flag is compared with the string "1", so null or any other value skips the check; at
        // least one third party must carry role "8" to suppress the warning.
        if ("1".equals(invoice.getNabywcaJst()) && !hasThirdPartyRole(invoice, "8")) {
            messages.add(ValidationSupport.message("EXT-BUY-004", "JST bez logicznego Podmiot3", ExtendedValidationLevel.WARNING, ExtendedValidationCategory.BUSINESS, ExtendedValidationScope.GLOBAL, "GLOBAL.Podmiot3", "Nabywca oznaczony jako JST nie ma powiązanego Podmiot3 z rolą 8.", "Zweryfikuj, czy należy dodać Podmiot3 dla jednostki podrzędnej JST."));
        }
        if ("1".equals(invoice.getNabywcaGv()) && !hasThirdPartyRole(invoice, "10")) {
            messages.add(ValidationSupport.message("EXT-BUY-005", "Grupa VAT bez logicznego Podmiot3", ExtendedValidationLevel.WARNING, ExtendedValidationCategory.BUSINESS, ExtendedValidationScope.GLOBAL, "GLOBAL.Podmiot3", "Nabywca oznaczony jako członek grupy VAT nie ma powiązanego Podmiot3 z rolą 10.", "Zweryfikuj, czy należy dodać Podmiot3 dla członka grupy VAT."));
        }
        // compareTo ignores scale, so a total of exactly 10000 is flagged; an email alone or a
        // phone alone is enough to suppress the message.
        if (ValidationSupport.amount(invoice.getKwotaOgol()).compareTo(new BigDecimal("10000.00")) >= 0 && !ValidationSupport.hasText(invoice.getNabywcaEmail()) && !ValidationSupport.hasText(invoice.getNabywcaTelefon())) {
            messages.add(ValidationSupport.message("EXT-BUY-006", "Brak danych kontaktowych nabywcy", ExtendedValidationLevel.SUGGESTION, ExtendedValidationCategory.UX, ExtendedValidationScope.PODMIOT2, "PODMIOT2.DaneKontaktowe", "Dla faktury o wyższej wartości nie zapisano żadnych danych kontaktowych nabywcy.", "Rozważ uzupełnienie e-maila lub telefonu, aby uprościć wyjaśnianie ewentualnych rozbieżności."));
        }
        return messages;
    }

    /**
     * Linear scan that returns on the first third party whose role equals the given code; an empty
     * list yields false, and so does a null role, because the comparison is made from the role
     * argument.
     */
    private boolean hasThirdPartyRole(FakturaDb invoice, String role) {
        for (Podmiot podmiot : invoice.getPodmiotyTrzecie()) {
            if (role.equals(podmiot.getRola())) {
                return true;
            }
        }
        return false;
    }
}
