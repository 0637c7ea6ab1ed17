/*
 * Cross-checks the invoice kind against its gross total and related fields, using 450.00 as the
 * boundary between a simplified and a regular invoice. InvoiceTypeHelper classifies the kind
 * string, and each condition that holds appends one message to a fresh list. The five checks are
 * independent and run in order. A total of exactly 450.00 counts as within the simplified range.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.validation.rules;

import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationCategory;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationLevel;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationMessage;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationScope;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.impl.validation.ValidationSupport;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.validation.ExtendedInvoiceValidationRule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class InvoiceTypeValidationRule implements ExtendedInvoiceValidationRule {

    @Override
    public List<ExtendedValidationMessage> validate(FakturaDb invoice) {
        List<ExtendedValidationMessage> messages = new ArrayList<>();
        String rodzaj = invoice.getRodzajFaktury();

        // Strict greater-than: a simplified invoice with a total of 450.01 is flagged, while one
        // of 450.00 is not.
        if (InvoiceTypeHelper.isSimplified(rodzaj) && ValidationSupport.amount(invoice.getKwotaOgol()).compareTo(new BigDecimal("450.00")) > 0) {
            messages.add(ValidationSupport.message("EXT-TYP-001", "UPR przy kwocie sugerującej zwykłą fakturę", ExtendedValidationLevel.WARNING, ExtendedValidationCategory.TAX, ExtendedValidationScope.FA, "FA.RodzajFaktury", "RodzajFaktury=UPR, ale kwota brutto przekracza 450 zł.", "Zweryfikuj, czy dokument nie powinien zostać wystawiony jako zwykła faktura VAT."));
        }
        if (InvoiceTypeHelper.isCorrection(rodzaj) && !ValidationSupport.hasText(invoice.getPrzyczynaKorekty())) {
            messages.add(ValidationSupport.message("EXT-TYP-002", "Korekta bez przyczyny", ExtendedValidationLevel.WARNING, ExtendedValidationCategory.BUSINESS, ExtendedValidationScope.FA, "FA.PrzyczynaKorekty", "Faktura korygująca nie zawiera opisanej przyczyny korekty.", "Uzupełnij przyczynę korekty, aby ograniczyć ryzyko sporów i błędnej interpretacji dokumentu."));
        }
        // Both the regular and the KSeF advance-invoice lists must be empty for the warning; a
        // single reference in either list suppresses it.
        if (InvoiceTypeHelper.isSettlement(rodzaj) && invoice.getFakturyZaliczkowe().isEmpty() && invoice.getFakturyZaliczkoweKsef().isEmpty()) {
            messages.add(ValidationSupport.message("EXT-TYP-003", "Rozliczeniowa bez referencji do zaliczek", ExtendedValidationLevel.WARNING, ExtendedValidationCategory.BUSINESS, ExtendedValidationScope.FA, "FA.FakturaZaliczkowa", "Rodzaj faktury sugeruje rozliczenie zaliczek, ale lista faktur zaliczkowych jest pusta.", "Zweryfikuj, czy należy wskazać dokumenty zaliczkowe powiązane z rozliczeniem."));
        }
        // Uses less-or-equal, the exact complement of the first check's amount condition, so a
        // standard invoice of exactly 450.00 receives this suggestion.
        if (InvoiceTypeHelper.isStandard(rodzaj) && ValidationSupport.amount(invoice.getKwotaOgol()).compareTo(new BigDecimal("450.00")) <= 0) {
            messages.add(ValidationSupport.message("EXT-TYP-004", "Zwykła faktura może kwalifikować się do UPR", ExtendedValidationLevel.SUGGESTION, ExtendedValidationCategory.BUSINESS, ExtendedValidationScope.FA, "FA.RodzajFaktury", "Kwota brutto nie przekracza 450 zł, więc dokument może kwalifikować się do trybu uproszczonego.", "Zweryfikuj, czy typ dokumentu powinien pozostać VAT, czy lepiej użyć UPR."));
        }
        // Reads the simplified-procedure flag on the invoice rather than its kind, so this check
        // can fire for any kind whenever the total exceeds 450.00, and can fire together with
        // EXT-TYP-001.
        if (invoice.isProceduraUproszczona() && ValidationSupport.amount(invoice.getKwotaOgol()).compareTo(new BigDecimal("450.00")) > 0) {
            messages.add(ValidationSupport.message("EXT-TYP-005", "P_23 wymaga weryfikacji", ExtendedValidationLevel.WARNING, ExtendedValidationCategory.TAX, ExtendedValidationScope.FA, "FA.P_23", "Zaznaczono procedurę uproszczoną przy kwocie przekraczającej typowy próg faktury uproszczonej.", "Sprawdź, czy oznaczenie P_23 zostało zastosowane świadomie i zgodnie z logiką dokumentu."));
        }
        return messages;
    }
}
