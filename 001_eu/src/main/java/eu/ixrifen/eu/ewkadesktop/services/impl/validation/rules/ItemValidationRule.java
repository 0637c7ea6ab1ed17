/*
 * Checks each line of an invoice and collects advisory messages in row order. For every row it
 * reads the quantity, prices and values through ValidationSupport. It compares them with two sets
 * of expected values, one net-based and one gross-based, also taken from ValidationSupport. From
 * that comparison it reports rows that do not match the invoice's calculation mode, rows that fit
 * the other mode instead, and one-grosz drift. It then checks the same row's description,
 * classification codes, VAT rate and quantity, and targets every message at the 1-based row
 * number.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.validation.rules;

import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationCategory;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationLevel;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationMessage;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationScope;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.services.impl.validation.ValidationSupport;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.validation.ExtendedInvoiceValidationRule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ItemValidationRule implements ExtendedInvoiceValidationRule {

	/**
	 * Builds a new list on each call. Within one row, messages are added in this order:
	 * EXT-ITM-001, then at most one of EXT-CALC-001/002, then EXT-CALC-003, EXT-ITM-002, 003, 004,
	 * 007 and 005.
	 */
	@Override
	public List<ExtendedValidationMessage> validate(FakturaDb invoice) {
		List<ExtendedValidationMessage> messages = new ArrayList<>();
		// Read once per invoice; it decides which set of three expected values every row is held
		// to.
		VatCalculationMode calculationMode = ValidationSupport.calculationMode(invoice);

		for (int i = 0; i < invoice.getPozycje().size(); i++) {
			FakturaPozycja item = invoice.getPozycje().get(i);
			// Targets use 1-based numbering, so the first item in the list is reported as row 1.
			int rowNo = i + 1;
			BigDecimal quantity = ValidationSupport.amount(item.getIlosc());
			BigDecimal unitPrice = ValidationSupport.amount(item.getCenaNetto());
			BigDecimal netValue = ValidationSupport.amount(item.getWartoscNetto());
			BigDecimal grossValue = ValidationSupport.amount(item.getWartoscBrutto());
			BigDecimal vatValue = ValidationSupport.amount(item.getKwotaVat());
			// Both expected sets are computed for every row, because the mode check, the
			// cross-mode check and the drift check each compare against different ones.
			BigDecimal expectedNet = ValidationSupport.expectedNetValue(item);
			BigDecimal expectedGross = ValidationSupport.expectedGrossValue(item);
			BigDecimal expectedVatFromNet = ValidationSupport.expectedVatFromNet(item);
			BigDecimal expectedGrossFromNet = ValidationSupport.expectedGrossFromNet(item);
			BigDecimal expectedVatFromGross = ValidationSupport.expectedVatFromGross(item);
			BigDecimal expectedNetFromGross = ValidationSupport.expectedNetFromGross(item);
			// This exempts a row from the net-mode mismatch check. Example: quantity 1 (compareTo,
			// so 1.000 also counts), unit price 100.00, net 100.00 and discount 0 after
			// ValidationSupport.money give no EXT-ITM-001, even if VAT or gross disagree.
			boolean trivialSingleUnitNet = quantity.compareTo(BigDecimal.ONE) == 0
					&& ValidationSupport.money(unitPrice).compareTo(ValidationSupport.money(netValue)) == 0
					&& ValidationSupport.money(ValidationSupport.amount(item.getKwotaOpustu())).compareTo(BigDecimal.ZERO.setScale(2)) == 0;
			// Gross counterpart of the exemption: it compares the gross unit price with the gross
			// value and matters only when the mode is FROM_GROSS.
			boolean trivialSingleUnitGross = quantity.compareTo(BigDecimal.ONE) == 0
					&& ValidationSupport.money(ValidationSupport.amount(item.getCenaBrutto())).compareTo(ValidationSupport.money(grossValue)) == 0
					&& ValidationSupport.money(ValidationSupport.amount(item.getKwotaOpustu())).compareTo(BigDecimal.ZERO.setScale(2)) == 0;

			// FROM_GROSS checks the gross-based three values. Any other mode value, FROM_NET
			// included, checks the net-based three. A single differing value among the three is
			// enough to raise the warning.
			boolean inconsistentWithMode = calculationMode == VatCalculationMode.FROM_GROSS
					? !trivialSingleUnitGross && (ValidationSupport.differs(expectedGross, grossValue)
					|| ValidationSupport.differs(expectedNetFromGross, netValue)
					|| ValidationSupport.differs(expectedVatFromGross, vatValue))
					: !trivialSingleUnitNet && (ValidationSupport.differs(expectedNet, netValue)
					|| ValidationSupport.differs(expectedVatFromNet, vatValue)
					|| ValidationSupport.differs(expectedGrossFromNet, grossValue));

			if (inconsistentWithMode) {
				messages.add(ValidationSupport.message(
						"EXT-ITM-001",
						"Niespójność ilości, ceny i wartości pozycji",
						ExtendedValidationLevel.WARNING,
						ExtendedValidationCategory.ARITHMETIC,
						ExtendedValidationScope.FAWIERSZ,
						ValidationSupport.rowTarget(rowNo, "P_11"),
						"Wartość netto pozycji nie wynika z ilości, ceny jednostkowej i opustu.",
						"Zweryfikuj P_8B, P_9A, P_10 i P_11 dla tej pozycji."));
			}
			// Both modes are evaluated whatever the invoice's mode is. This tells a row that fits
			// only the opposite mode apart from one that fits neither.
			boolean matchesNetMode = !ValidationSupport.differs(expectedNet, netValue)
					&& !ValidationSupport.differs(expectedVatFromNet, vatValue)
					&& !ValidationSupport.differs(expectedGrossFromNet, grossValue);
			boolean matchesGrossMode = !ValidationSupport.differs(expectedGross, grossValue)
					&& !ValidationSupport.differs(expectedNetFromGross, netValue)
					&& !ValidationSupport.differs(expectedVatFromGross, vatValue);

			// Fires only when the row fails its own mode and fully matches the opposite one. A row
			// that fails both modes raises no EXT-CALC message, and a mode that is neither
			// FROM_GROSS nor FROM_NET enters neither branch.
			if ((calculationMode == VatCalculationMode.FROM_GROSS) && !matchesGrossMode && matchesNetMode) {
				messages.add(ValidationSupport.message(
						"EXT-CALC-001",
						"Pozycja wygląda na policzoną od netto",
						ExtendedValidationLevel.WARNING,
						ExtendedValidationCategory.ARITHMETIC,
						ExtendedValidationScope.FAWIERSZ,
						ValidationSupport.rowTarget(rowNo, "P_9B"),
						"Dokument jest oznaczony jako liczony od brutto, ale wartości tej pozycji odpowiadają kalkulacji od netto.",
						"Zweryfikuj tryb kalkulacji dokumentu albo wartości netto, VAT i brutto tej pozycji."));
			} else if ((calculationMode == VatCalculationMode.FROM_NET) && !matchesNetMode && matchesGrossMode) {
				messages.add(ValidationSupport.message(
						"EXT-CALC-002",
						"Pozycja wygląda na policzoną od brutto",
						ExtendedValidationLevel.WARNING,
						ExtendedValidationCategory.ARITHMETIC,
						ExtendedValidationScope.FAWIERSZ,
						ValidationSupport.rowTarget(rowNo, "P_9A"),
						"Dokument jest oznaczony jako liczony od netto, ale wartości tej pozycji odpowiadają kalkulacji od brutto.",
						"Zweryfikuj tryb kalkulacji dokumentu albo wartości netto, VAT i brutto tej pozycji."));
			}

			// Uses the same three values as the mode check, but through oneGroszDifference. It
			// ignores the single-unit exemptions and is evaluated independently of EXT-ITM-001.
			boolean oneGroszDrift = (calculationMode == VatCalculationMode.FROM_GROSS)
					? ValidationSupport.oneGroszDifference(expectedNetFromGross, netValue)
					|| ValidationSupport.oneGroszDifference(expectedVatFromGross, vatValue)
					|| ValidationSupport.oneGroszDifference(expectedGross, grossValue)
					: ValidationSupport.oneGroszDifference(expectedNet, netValue)
					|| ValidationSupport.oneGroszDifference(expectedVatFromNet, vatValue)
					|| ValidationSupport.oneGroszDifference(expectedGrossFromNet, grossValue);
			if (oneGroszDrift) {
				messages.add(ValidationSupport.message(
						"EXT-CALC-003",
						"Różnica 1 grosza na pozycji",
						ExtendedValidationLevel.SUGGESTION,
						ExtendedValidationCategory.ARITHMETIC,
						ExtendedValidationScope.FAWIERSZ,
						ValidationSupport.rowTarget(rowNo, "P_11Vat"),
						"Wartości pozycji odbiegają od wybranego trybu kalkulacji o 1 grosz.",
						"Sprawdź regułę zaokrąglania albo przelicz pozycję ponownie przed wysyłką."));
			}

			// This normalized form is also what the VAT-zero keyword check below searches, so both
			// checks see the same text.
			String description = ValidationSupport.normalized(item.getNazwa());
			// Only exact equality with the generic words is tested. "towar" is flagged, but "towar
			// x" passes because it is neither one of the words nor shorter than four characters.
			if (description.length() < 4 || "towar".equals(description) || "usługa".equals(description)
					|| "produkt".equals(description) || "pozycja".equals(description)) {
				messages.add(ValidationSupport.message(
						"EXT-ITM-002",
						"Zbyt ogólny opis pozycji",
						ExtendedValidationLevel.SUGGESTION,
						ExtendedValidationCategory.UX,
						ExtendedValidationScope.FAWIERSZ,
						ValidationSupport.rowTarget(rowNo, "P_7"),
						"Opis pozycji jest bardzo ogólny i utrudnia biznesową identyfikację świadczenia.",
						"Rozszerz opis towaru lub usługi o nazwę handlową, zakres lub wariant."));
			}

			BigDecimal gross = ValidationSupport.amount(item.getWartoscBrutto());
			// Needs the item flag or a gross value of at least 5000.00; compareTo makes exactly
			// 5000 qualify. A PKWiU, CN or GTU code with text on its own silences the suggestion.
			if ((item.isZalacznik15() || gross.compareTo(new BigDecimal("5000.00")) >= 0)
					&& !ValidationSupport.hasText(item.getPkwiu())
					&& !ValidationSupport.hasText(item.getCn())
					&& !ValidationSupport.hasText(item.getKodGtu())) {
				messages.add(ValidationSupport.message(
						"EXT-ITM-003",
						"Brak klasyfikacji dla pozycji wrażliwej",
						ExtendedValidationLevel.SUGGESTION,
						ExtendedValidationCategory.BUSINESS,
						ExtendedValidationScope.FAWIERSZ,
						ValidationSupport.rowTarget(rowNo, "Klasyfikacja"),
						"Pozycja o podwyższonym znaczeniu nie ma PKWiU, CN ani GTU.",
						"Rozważ uzupełnienie klasyfikacji, aby ułatwić weryfikację podatkową i MPP."));
			}

			// Only the exact string "0" counts as a zero rate here. A null rate therefore also
			// triggers the warning once a keyword is found.
			if (containsVatZeroKeywords(description) && !"0".equals(item.getStawkaVat())) {
				messages.add(ValidationSupport.message(
						"EXT-ITM-004",
						"Stawka VAT nieoczywista dla opisu pozycji",
						ExtendedValidationLevel.WARNING,
						ExtendedValidationCategory.TAX,
						ExtendedValidationScope.FAWIERSZ,
						ValidationSupport.rowTarget(rowNo, "P_12"),
						"Opis pozycji sugeruje WDT lub eksport, ale stawka VAT nie wynosi 0.",
						"Zweryfikuj klasyfikację transakcji i stawkę VAT tej pozycji."));
			}

			// pozycja z kwotą, ale bez stawki VAT
			boolean positionHasAmount = netValue.signum() != 0 || vatValue.signum() != 0;
			// Items marked stanPrzed, margin-procedure invoices and simplified invoices are all
			// exempt.
			if (positionHasAmount
					&& !item.isStanPrzed()
					&& !ValidationSupport.hasText(item.getStawkaVat())
					&& !invoice.isProceduraMarzy()
					&& !ValidationSupport.isSimplified(invoice)) {
				messages.add(ValidationSupport.message(
						"EXT-ITM-007",
						"Pozycja z kwotą bez stawki VAT",
						ExtendedValidationLevel.WARNING,
						ExtendedValidationCategory.TAX,
						ExtendedValidationScope.FAWIERSZ,
						ValidationSupport.rowTarget(rowNo, "P_12"),
						"Pozycja ma wartość, ale nie ma stawki VAT — nie trafi do żadnej stawki w podsumowaniu VAT ani w ewidencji JPK.",
						"Uzupełnij stawkę VAT pozycji albo potwierdź, że to przypadek z art. 106e ust. 2–5 ustawy."));
			}

			// Correction invoices are exempt, so zero or negative quantities there raise nothing.
			if (!ValidationSupport.isCorrection(invoice)
					&& quantity.compareTo(BigDecimal.ZERO) <= 0) {
				messages.add(ValidationSupport.message(
						"EXT-ITM-005",
						"Nietypowa ilość na pozycji",
						ExtendedValidationLevel.WARNING,
						ExtendedValidationCategory.UX,
						ExtendedValidationScope.FAWIERSZ,
						ValidationSupport.rowTarget(rowNo, "P_8B"),
						"Ilość na pozycji jest równa zero albo ujemna.",
						"Zweryfikuj, czy nie chodzi o korektę albo czy ilość nie została wpisana omyłkowo."));
			}
		}
		return messages;
	}

	/**
	 * Searched as substrings of the normalized description, so "wdt" also matches inside longer
	 * words.
	 */
	private static final String WDT_KEYWORD = "wdt";
	private static final String INTRA_COMMUNITY_KEYWORD = "wewnątrzwspólnotowa";
	private static final String EXPORT_KEYWORD = "eksport";

	/**
	 * Plain String.contains, which is case-sensitive, so the keywords are matched only against the
	 * normalized description the caller passes.
	 */
	private boolean containsVatZeroKeywords(String value) {
		return value.contains(WDT_KEYWORD) || value.contains(INTRA_COMMUNITY_KEYWORD) || value.contains(EXPORT_KEYWORD);
	}
}
