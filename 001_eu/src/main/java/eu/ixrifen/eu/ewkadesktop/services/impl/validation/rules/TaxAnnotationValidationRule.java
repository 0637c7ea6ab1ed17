/*
 * Checks invoice-level tax annotations against the summary amounts and item VAT rates they should
 * agree with, and returns advisory messages in a fixed order. First it compares the exemption,
 * reverse-charge and margin flags with the summary net and VAT buckets. Then it compares item rate
 * codes, normalized by InvoicePriceHelper, with the exemption and reverse-charge flags. Finally it
 * weighs the total gross amount, item flags and description keywords for split payment. Nothing is
 * kept between calls.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.validation.rules;

import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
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
import java.util.Set;

public class TaxAnnotationValidationRule implements ExtendedInvoiceValidationRule {

	@Override
	public List<ExtendedValidationMessage> validate(FakturaDb invoice) {
		List<ExtendedValidationMessage> messages = new ArrayList<>();

		// Only the 23, 8, 5, taxi and margin net buckets count as taxable. An exempt invoice whose
		// amounts sit only in other buckets passes EXT-TAX-001.
		boolean hasTaxableAmounts = isNonZero(invoice.getNetto23())
				|| isNonZero(invoice.getNetto8())
				|| isNonZero(invoice.getNetto5())
				|| isNonZero(invoice.getNettoTaxi())
				|| isNonZero(invoice.getNettoMarza());

		if (invoice.isZwolnienieZpodatku() && hasTaxableAmounts) {
			messages.add(ValidationSupport.message(
					"EXT-TAX-001",
					"P_19 wymaga weryfikacji",
					ExtendedValidationLevel.WARNING,
					ExtendedValidationCategory.TAX,
					ExtendedValidationScope.FA,
					"FA.P_19",
					"Zaznaczono zwolnienie z podatku, ale dokument zawiera opodatkowane pozycje.",
					"Zweryfikuj, czy faktura powinna być oznaczona jako zwolniona oraz czy podstawa zwolnienia jest właściwa."));
		}

		// The base counts as present when either the oo or the np2 net bucket is non-zero.
		// Negative values count too, because the test is compareTo != 0.
		boolean hasReverseChargeBase = ValidationSupport.amount(invoice.getNettoOo()).compareTo(BigDecimal.ZERO) != 0
				|| ValidationSupport.amount(invoice.getNettoNp2()).compareTo(BigDecimal.ZERO) != 0;
		// Corrections are skipped, so a correction with P_18 set and empty buckets raises nothing.
		if (!ValidationSupport.isCorrection(invoice) && invoice.isOdwrotneObciazenie() && !hasReverseChargeBase) {
			messages.add(ValidationSupport.message(
					"EXT-TAX-002",
					"P_18 bez pozycji odwrotnego obciążenia",
					ExtendedValidationLevel.WARNING,
					ExtendedValidationCategory.TAX,
					ExtendedValidationScope.FA,
					"FA.P_18",
					"Zaznaczono odwrotne obciążenie, ale podsumowanie nie wskazuje wartości dla tej procedury.",
					"Sprawdź oznaczenie P_18 oraz stawki VAT w pozycjach."));
		}

		// Both margin net and margin VAT must be zero; a non-zero value in either one silences the
		// suggestion.
		if (!ValidationSupport.isCorrection(invoice) && invoice.isProceduraMarzy()
				&& ValidationSupport.amount(invoice.getNettoMarza()).compareTo(BigDecimal.ZERO) == 0
				&& ValidationSupport.amount(invoice.getVatMarza()).compareTo(BigDecimal.ZERO) == 0) {
			messages.add(ValidationSupport.message(
					"EXT-TAX-003",
					"P_PMarzy bez kwot marży",
					ExtendedValidationLevel.SUGGESTION,
					ExtendedValidationCategory.TAX,
					ExtendedValidationScope.FA,
					"FA.P_PMarzy",
					"Zaznaczono procedurę marży, ale dokument nie zawiera kwot marży w podsumowaniu.",
					"Zweryfikuj, czy procedura marży jest właściwa albo czy nie brakuje odpowiednich wartości."));
		}

		// An item-level check: one item whose normalized rate code is "zw" is enough to trigger
		// it.
		if (hasRate(invoice, Set.of("zw")) && !invoice.isZwolnienieZpodatku()) {
			messages.add(ValidationSupport.message(
					"EXT-TAX-008",
					"Stawka zw bez zwolnienia (P_19)",
					ExtendedValidationLevel.WARNING,
					ExtendedValidationCategory.TAX,
					ExtendedValidationScope.FA,
					"FA.P_19",
					"Dokument ma pozycje ze stawką zw, ale nie wskazuje zwolnienia z podatku ani jego podstawy.",
					"Zaznacz zwolnienie z podatku i podaj podstawę (art. 106e ust. 1 pkt 19 ustawy o VAT)."));
		}

		// Matching is exact Set membership, so the entries must be written in the form
		// normalizeVatRateCode returns.
		if (hasRate(invoice, Set.of("oo", "np ii")) && !invoice.isOdwrotneObciazenie()) {
			messages.add(ValidationSupport.message(
					"EXT-TAX-009",
					"Stawka oo albo np II bez P_18",
					ExtendedValidationLevel.WARNING,
					ExtendedValidationCategory.TAX,
					ExtendedValidationScope.FA,
					"FA.P_18",
					"Dokument ma pozycje ze stawką oo albo np II, ale nie ma adnotacji „odwrotne obciążenie”.",
					"Zaznacz odwrotne obciążenie (art. 106e ust. 1 pkt 18 ustawy o VAT)."));
		}

		// The split-payment checks use the invoice total rather than a sum over the items.
		BigDecimal gross = ValidationSupport.amount(invoice.getKwotaOgol());
		boolean hasZa15 = invoice.getPozycje().stream().anyMatch(FakturaPozycja::isZalacznik15);
		// Keywords are substring tests on normalized names, so "stal" also matches longer words.
		// This flag is computed even when the total is below the threshold.
		boolean hasSensitiveKeyword = invoice.getPozycje().stream()
				.map(FakturaPozycja::getNazwa)
				.map(ValidationSupport::normalized)
				.anyMatch(name -> name.contains("stal") || name.contains("elektron") || name.contains("paliw")
						|| name.contains("telefon") || name.contains("tablet") || name.contains("laptop"));

		// The threshold is strict: exactly 15000.00 triggers neither branch, while 15000.01 does.
		// The else-if makes the two messages mutually exclusive. EXT-MPP-002 does not look at the
		// MPP flag, so it can fire even when P_18A is set.
		if (gross.compareTo(new BigDecimal("15000.00")) > 0 && hasZa15 && !invoice.isMpp()) {
			messages.add(ValidationSupport.message(
					"EXT-MPP-001",
					"Możliwy obowiązek MPP",
					ExtendedValidationLevel.WARNING,
					ExtendedValidationCategory.TAX,
					ExtendedValidationScope.GLOBAL,
					"GLOBAL.P_18A",
					"Kwota brutto przekracza 15 000 zł, pozycje wskazują załącznik nr 15, ale P_18A nie jest zaznaczone.",
					"Zweryfikuj obowiązek mechanizmu podzielonej płatności i oznaczenie P_18A."));
		} else if (gross.compareTo(new BigDecimal("15000.00")) > 0 && !hasZa15 && hasSensitiveKeyword) {
			messages.add(ValidationSupport.message(
					"EXT-MPP-002",
					"MPP do ręcznej weryfikacji",
					ExtendedValidationLevel.SUGGESTION,
					ExtendedValidationCategory.TAX,
					ExtendedValidationScope.GLOBAL,
					"GLOBAL.P_18A",
					"Kwota brutto przekracza 15 000 zł, a opis pozycji sugeruje kategorię wrażliwą, ale brak jednoznacznych danych załącznika nr 15.",
					"Zweryfikuj, czy pozycje podlegają załącznikowi nr 15 oraz czy P_18A powinno być zaznaczone."));
		}

		return messages;
	}

	/**
	 * True when any item's normalized rate is in the given set. A null item list gives false, and
	 * an empty list also gives false.
	 */
	private static boolean hasRate(FakturaDb invoice, Set<String> rates) {
		return invoice.getPozycje() != null
				&& invoice.getPozycje().stream()
						.map(FakturaPozycja::getStawkaVat)
						.map(InvoicePriceHelper::normalizeVatRateCode)
						.anyMatch(rates::contains);
	}

	/**
	 * Compares with compareTo, so 0, 0.00 and 0.000 all count as zero. The raw value is converted
	 * first through ValidationSupport.amount.
	 */
	private static boolean isNonZero(BigDecimal value) {
		return ValidationSupport.amount(value).compareTo(BigDecimal.ZERO) != 0;
	}

}
