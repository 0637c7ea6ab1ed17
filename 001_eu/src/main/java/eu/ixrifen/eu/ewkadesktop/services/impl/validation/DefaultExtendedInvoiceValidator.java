/*
 * Runs every configured rule against one invoice and concatenates their messages. It then drops
 * messages whose rule id is in the disabled set and returns the rest sorted. The default
 * constructor fixes the rule set and its order; the other constructor accepts any list.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.validation;

import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationMessage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.impl.validation.rules.BuyerValidationRule;
import eu.ixrifen.eu.ewkadesktop.services.impl.validation.rules.HeaderValidationRule;
import eu.ixrifen.eu.ewkadesktop.services.impl.validation.rules.InvoiceTypeValidationRule;
import eu.ixrifen.eu.ewkadesktop.services.impl.validation.rules.ItemValidationRule;
import eu.ixrifen.eu.ewkadesktop.services.impl.validation.rules.TaxAnnotationValidationRule;
import eu.ixrifen.eu.ewkadesktop.services.impl.validation.rules.TotalsAndPaymentValidationRule;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.validation.ExtendedInvoiceValidationRule;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.validation.ExtendedInvoiceValidator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class DefaultExtendedInvoiceValidator implements ExtendedInvoiceValidator {

    /**
     * Disabled rules still run; only their messages are removed afterwards.
     */
    private static final Set<String> DISABLED_RULE_IDS = Set.of(
            "EXT-TYP-001", "EXT-TYP-004",
            "EXT-ITM-002", "EXT-ITM-003", "EXT-ITM-004"
    );

    private final List<ExtendedInvoiceValidationRule> rules;

    public DefaultExtendedInvoiceValidator() {
        this(List.of(
                new HeaderValidationRule(),
                new BuyerValidationRule(),
                new InvoiceTypeValidationRule(),
                new ItemValidationRule(),
                new TotalsAndPaymentValidationRule(),
                new TaxAnnotationValidationRule()
        ));
    }

    public DefaultExtendedInvoiceValidator(List<ExtendedInvoiceValidationRule> rules) {
        // List.copyOf makes an immutable snapshot, so later changes to the caller's list do not
        // affect validation; null elements make it throw.
        this.rules = List.copyOf(rules);
    }

    @Override
    public List<ExtendedValidationMessage> validate(FakturaDb invoice) {
        List<ExtendedValidationMessage> messages = new ArrayList<>();
        for (ExtendedInvoiceValidationRule rule : rules) {
            messages.addAll(rule.validate(invoice));
        }

        // Filtering happens before sorting, so disabled messages never affect the order.
        messages.removeIf(message -> DISABLED_RULE_IDS.contains(message.getRuleId()));

        // Sortowanie wg poziomu, identyfikatora reguły i celu.
        messages.sort(Comparator
                .comparing(ExtendedValidationMessage::getLevel)
                .thenComparing(ExtendedValidationMessage::getRuleId)
                .thenComparing(ExtendedValidationMessage::getTarget));
        // Returns a fresh mutable list. It is ordered by the natural order of level, then rule id,
        // then target, so all three keys must be non-null for the sort.
        return messages;
    }
}
