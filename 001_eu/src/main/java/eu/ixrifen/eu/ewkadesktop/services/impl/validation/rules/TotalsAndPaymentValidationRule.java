/*
 * Checks one invoice's extra charges, header totals, settlement amounts and payment section, and
 * returns the findings as validation messages. Each message carries a code, level, category,
 * scope, field path and Polish text. validate walks the charge list once to build a running sum
 * and a count of negative entries. It then runs header checks against totals rebuilt from the
 * rows, a recomputed gross amount and a recomputed amount to pay, followed by date and
 * bank-account heuristics. The only shared state is the rounding constant, so each call works on
 * its own list.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.validation.rules;

import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionDeltaCalculator;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationCategory;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationLevel;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationMessage;
import eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationScope;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaObciazenie;
import eu.ixrifen.eu.ewkadesktop.services.impl.validation.ValidationSupport;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.validation.ExtendedInvoiceValidationRule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A stateless rule, so one instance can validate any number of invoices; findings are appended in
 * a fixed order, and an empty list means nothing was flagged.
 */
public class TotalsAndPaymentValidationRule implements ExtendedInvoiceValidationRule {

    /**
     * Tolerance used by the row-versus-header comparisons (EXT-TOT-001, EXT-TOT-004) and by the
     * rounding-gap split between EXT-TOT-003 and EXT-TOT-002.
     */
    private static final BigDecimal ROUNDING_TOLERANCE = new BigDecimal("0.02");

    /**
     * Each check adds at most one message, except the per-charge checks, which can add several for
     * every charge. Later checks reuse the charge sum and negative count gathered in the loop, so
     * the loop must run first.
     */
    @Override
    public List<ExtendedValidationMessage> validate(FakturaDb invoice) {
        List<ExtendedValidationMessage> messages = new ArrayList<>();
        // Computed once up front and shared by EXT-TOT-001 and EXT-TOT-004; when the Optional is
        // empty, both checks are skipped rather than compared against zero.
        Optional<CorrectionDeltaCalculator.CorrectionTotals> expectedFromRows =
                ValidationSupport.expectedHeaderFromRows(invoice);
        BigDecimal listedChargesTotal = BigDecimal.ZERO;
        int negativeCharges = 0;

        // Field paths use i + 1, so the first charge is reported as Obciazenia[1].
        for (int i = 0; i < invoice.getObciazenia().size(); i++) {
            FakturaObciazenie charge = invoice.getObciazenia().get(i);
            // Charge amounts go through ValidationSupport.amount before any comparison, and the
            // same value feeds the sum, the sign checks and the size checks.
            BigDecimal amount = ValidationSupport.amount(charge.getKwota());
            listedChargesTotal = listedChargesTotal.add(amount);
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                negativeCharges++;
            }

            // A zero charge produces only EXT-CHG-001, because the missing-reason check below
            // requires a nonzero amount.
            if (amount.compareTo(BigDecimal.ZERO) == 0) {
                messages.add(ValidationSupport.message("EXT-CHG-001", "Obciążenie ma zerową kwotę",
                        ExtendedValidationLevel.SUGGESTION, ExtendedValidationCategory.BUSINESS,
                        ExtendedValidationScope.ROZLICZENIE, "ROZLICZENIE.Obciazenia[" + (i + 1) + "]",
                        "Jedno z dodatkowych obciążeń ma kwotę 0,00.",
                        "Usuń pusty wpis albo wpisz rzeczywistą kwotę obciążenia."));
            }
            // The level grows with size. A charge of -1500.00 with no reason has abs 1500.00 >=
            // 1000.00 and gets WARNING, while 999.99 stays a SUGGESTION.
            if (amount.compareTo(BigDecimal.ZERO) != 0 && !ValidationSupport.hasText(charge.getPowod())) {
                messages.add(ValidationSupport.message("EXT-CHG-002", "Brak opisu obciążenia",
                        amount.abs().compareTo(new BigDecimal("1000.00")) >= 0
                                ? ExtendedValidationLevel.WARNING
                                : ExtendedValidationLevel.SUGGESTION,
                        ExtendedValidationCategory.UX, ExtendedValidationScope.ROZLICZENIE,
                        "ROZLICZENIE.Obciazenia[" + (i + 1) + "]",
                        "Dodatkowe obciążenie nie zawiera opisu przyczyny.",
                        "Uzupełnij powód obciążenia, aby łatwiej było wyjaśnić końcową kwotę rozliczenia."));
            }
            // A negative charge without a reason gets both EXT-CHG-002 and this message, and it
            // also counts toward EXT-CHG-006 after the loop.
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                messages.add(ValidationSupport.message("EXT-CHG-003", "Ujemne obciążenie wygląda jak potrącenie",
                        ExtendedValidationLevel.SUGGESTION, ExtendedValidationCategory.BUSINESS,
                        ExtendedValidationScope.ROZLICZENIE, "ROZLICZENIE.Obciazenia[" + (i + 1) + "]",
                        "Jedna z pozycji obciążeń ma wartość ujemną i wygląda jak potrącenie lub rabat rozliczeniowy.",
                        "Zweryfikuj, czy ujemna kwota została użyta świadomie i czy końcowe rozliczenie uwzględnia ją poprawnie."));
            }
            // Only applies when the invoice gross is positive. The magnitude is compared, so a
            // charge of -2000.00 on a 1500.00 invoice is flagged just like +2000.00.
            if (ValidationSupport.amount(invoice.getKwotaOgol()).compareTo(BigDecimal.ZERO) > 0
                    && amount.abs().compareTo(ValidationSupport.amount(invoice.getKwotaOgol())) > 0) {
                messages.add(ValidationSupport.message("EXT-CHG-004", "Nietypowo wysokie obciążenie",
                        ExtendedValidationLevel.WARNING, ExtendedValidationCategory.BUSINESS,
                        ExtendedValidationScope.ROZLICZENIE, "ROZLICZENIE.Obciazenia[" + (i + 1) + "]",
                        "Jedno z obciążeń przekracza wartość brutto całej faktury.",
                        "Sprawdź, czy kwota obciążenia nie została wpisana omyłkowo albo czy dokument nie wymaga innego sposobu rozliczenia."));
            }
        }

        // The summed list is compared with the stored header field. A one-grosz gap such as 100.00
        // against 100.01 is downgraded to SUGGESTION, and anything oneGroszDifference rejects
        // stays a WARNING.
        if (ValidationSupport.differs(listedChargesTotal, invoice.getSumaObciazen())) {
            ExtendedValidationLevel level = ValidationSupport.oneGroszDifference(listedChargesTotal, invoice.getSumaObciazen())
                    ? ExtendedValidationLevel.SUGGESTION
                    : ExtendedValidationLevel.WARNING;
            messages.add(ValidationSupport.message("EXT-CHG-005", "Suma obciążeń nie zgadza się z listą obciążeń",
                    level, ExtendedValidationCategory.ARITHMETIC, ExtendedValidationScope.ROZLICZENIE,
                    "ROZLICZENIE.SumaObciazen",
                    "Pole suma obciążeń nie wynika z listy dodatkowych obciążeń.",
                    "Przelicz sekcję obciążeń i sprawdź, czy wszystkie wpisy zostały uwzględnione."));
        }

        // Runs only when row-derived totals exist; tot001Differs checks every per-rate bucket and
        // stops at the first that fails.
        if (expectedFromRows.isPresent() && tot001Differs(expectedFromRows.get(), invoice)) {
            messages.add(ValidationSupport.message("EXT-TOT-001",
                    "Niespójność części syntetycznej i analitycznej",
                    ExtendedValidationLevel.WARNING, ExtendedValidationCategory.ARITHMETIC,
                    ExtendedValidationScope.GLOBAL, "GLOBAL.P_13_P_14",
                    "Sumy P_13/P_14 nie zgadzają się z agregacją pozycji faktury (dla korekty: z deltą po−przed).",
                    "Zweryfikuj stawki VAT i wartości netto/VAT w wierszach oraz w podsumowaniu."));
        }

        // Gross is rebuilt from the header net and VAT totals, then rounded to grosz, for example
        // 100.00 + 23.00 = 123.00.
        BigDecimal expectedGross = InvoicePriceHelper.roundToGrosz(ValidationSupport.amount(invoice.getSumaNetto())
                .add(ValidationSupport.amount(invoice.getSumaVat())));
        // Against a rebuilt 123.00, a stored 123.01 falls within the 0.02 tolerance passed to
        // differsByAtMost and gives EXT-TOT-003. A stored 123.50 falls through to the stronger
        // EXT-TOT-002.
        if (ValidationSupport.differs(expectedGross, invoice.getKwotaOgol())) {
            if (ValidationSupport.differsByAtMost(expectedGross, invoice.getKwotaOgol(), ROUNDING_TOLERANCE)) {
                messages.add(ValidationSupport.message("EXT-TOT-003", "Różnica zaokrągleń wymaga weryfikacji",
                        ExtendedValidationLevel.SUGGESTION, ExtendedValidationCategory.ARITHMETIC,
                        ExtendedValidationScope.GLOBAL, "GLOBAL.P_15",
                        "P_15 różni się od sumy netto i VAT o kwotę mieszczącą się w typowym progu zaokrągleń.",
                        "Sprawdź regułę zaokrągleń zastosowaną dla dokumentu."));
            } else {
                messages.add(ValidationSupport.message("EXT-TOT-002", "P_15 nie zgadza się z sumą netto i VAT",
                        ExtendedValidationLevel.WARNING, ExtendedValidationCategory.ARITHMETIC,
                        ExtendedValidationScope.GLOBAL, "GLOBAL.P_15",
                        "Kwota ogółem nie zgadza się z sumą netto i VAT.",
                        "Przelicz P_15 oraz podsumowanie netto/VAT."));
            }
        }

        // Compares the header net and VAT totals with the row-derived ones using the same
        // tolerance. Either mismatch alone is enough for a single EXT-TOT-004.
        if (expectedFromRows.isPresent() && (ValidationSupport.differsWithinTolerance(expectedFromRows.get().totalNetto(), invoice.getSumaNetto(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expectedFromRows.get().totalVat(), invoice.getSumaVat(), ROUNDING_TOLERANCE))) {
            messages.add(ValidationSupport.message("EXT-TOT-004", "Suma netto lub VAT nie zgadza się z pozycjami",
                    ExtendedValidationLevel.WARNING, ExtendedValidationCategory.ARITHMETIC,
                    ExtendedValidationScope.GLOBAL, "GLOBAL.Suma",
                    "Suma netto albo VAT w nagłówku nie wynika z wartości pozycji (dla korekty: z delty po−przed).",
                    "Zweryfikuj podsumowanie dokumentu względem wszystkich wierszy."));
        }

        // The isPositive guard means a zero or negative amount to pay is never compared against
        // the gross here.
        if (ValidationSupport.isPositive(invoice.getDoZaplaty())
                && ValidationSupport.amount(invoice.getDoZaplaty()).compareTo(ValidationSupport.amount(invoice.getKwotaOgol())) > 0) {
            messages.add(ValidationSupport.message("EXT-PAY-001", "DoZaplaty przekracza P_15",
                    ExtendedValidationLevel.WARNING, ExtendedValidationCategory.BUSINESS,
                    ExtendedValidationScope.ROZLICZENIE, "ROZLICZENIE.DoZaplaty",
                    "Kwota do zapłaty jest wyższa niż kwota ogółem faktury.",
                    "Zweryfikuj rozliczenie końcowe i ewentualne częściowe płatności."));
        }
        // Expected amount to pay = gross + charges − deductions, rounded to grosz; for example
        // 1230.00 + 50.00 − 30.00 = 1250.00.
        BigDecimal expectedDoZaplaty = InvoicePriceHelper.roundToGrosz(ValidationSupport.amount(invoice.getKwotaOgol())
                .add(ValidationSupport.amount(invoice.getSumaObciazen()))
                .subtract(ValidationSupport.amount(invoice.getSumaOdliczen())));
        // Skipped for paid invoices and whenever a settlement amount is present, since then the
        // amount to pay is not expected to follow this formula.
        if (!invoice.isZaplacono() && invoice.getDoRozliczenia() == null
                && ValidationSupport.differs(expectedDoZaplaty, invoice.getDoZaplaty())) {
            // Same one-grosz downgrade as for the charge total: a 0.01 gap gives SUGGESTION, and
            // larger gaps give WARNING.
            ExtendedValidationLevel level = ValidationSupport.oneGroszDifference(expectedDoZaplaty, invoice.getDoZaplaty())
                    ? ExtendedValidationLevel.SUGGESTION
                    : ExtendedValidationLevel.WARNING;
            messages.add(ValidationSupport.message("EXT-PAY-006", "DoZaplaty nie zgadza się z P_15 i obciążeniami",
                    level, ExtendedValidationCategory.ARITHMETIC, ExtendedValidationScope.ROZLICZENIE,
                    "ROZLICZENIE.DoZaplaty",
                    "Kwota do zapłaty nie wynika z P_15 oraz sekcji obciążeń.",
                    "Zweryfikuj P_15, obciążenia oraz końcową kwotę do zapłaty."));
        }
        // Both settlement fields positive at once is flagged regardless of their values.
        if (ValidationSupport.isPositive(invoice.getDoZaplaty()) && ValidationSupport.isPositive(invoice.getDoRozliczenia())) {
            messages.add(ValidationSupport.message("EXT-PAY-007", "DoZaplaty i DoRozliczenia są ustawione jednocześnie",
                    ExtendedValidationLevel.WARNING, ExtendedValidationCategory.BUSINESS,
                    ExtendedValidationScope.ROZLICZENIE, "ROZLICZENIE",
                    "Sekcja rozliczenia jednocześnie wskazuje kwotę do zapłaty i kwotę do rozliczenia.",
                    "Zweryfikuj końcowy stan rozrachunku i pozostaw tylko wartość odpowiadającą rzeczywistej sytuacji."));
        }
        // Uses the negative count from the loop and fires only when neither settlement field is
        // positive, so zero or negative values in both count as "not shown".
        if (negativeCharges > 0 && !ValidationSupport.isPositive(invoice.getDoZaplaty())
                && !ValidationSupport.isPositive(invoice.getDoRozliczenia())) {
            messages.add(ValidationSupport.message("EXT-CHG-006", "Potrącenia wymagają weryfikacji końcowego rozliczenia",
                    ExtendedValidationLevel.SUGGESTION, ExtendedValidationCategory.BUSINESS,
                    ExtendedValidationScope.ROZLICZENIE, "ROZLICZENIE",
                    "Dokument zawiera ujemne obciążenia, ale końcowe rozliczenie nie pokazuje ani kwoty do zapłaty, ani do rozliczenia.",
                    "Sprawdź, czy potrącenia zostały prawidłowo odzwierciedlone w polach końcowego rozliczenia."));
        }

        // Date checks skip correction invoices and need both dates; when either date is missing,
        // both date checks are skipped.
        if (!ValidationSupport.isCorrection(invoice) && invoice.getTerminPlatnosci() != null && invoice.getDataWystawienia() != null) {
            // Same-day due dates pass, because only a due date strictly before the issue date is
            // flagged.
            if (invoice.getTerminPlatnosci().isBefore(invoice.getDataWystawienia())) {
                messages.add(ValidationSupport.message("EXT-PAY-002", "Termin płatności wcześniejszy niż data wystawienia",
                        ExtendedValidationLevel.WARNING, ExtendedValidationCategory.BUSINESS,
                        ExtendedValidationScope.PLATNOSC, "PLATNOSC.Termin",
                        "Termin płatności przypada przed datą wystawienia faktury.",
                        "Zweryfikuj termin płatności albo datę wystawienia."));
            } else if (invoice.getTerminPlatnosci().isAfter(invoice.getDataWystawienia().plusDays(120))) {
                messages.add(ValidationSupport.message("EXT-PAY-003", "Nietypowo długi termin płatności",
                        ExtendedValidationLevel.SUGGESTION, ExtendedValidationCategory.BUSINESS,
                        ExtendedValidationScope.PLATNOSC, "PLATNOSC.Termin",
                        "Termin płatności przekracza 120 dni od daty wystawienia.",
                        "Sprawdź, czy termin płatności został ustawiony świadomie."));
            }
        }

        // Only payment-form codes 2 and 6 are treated as transfers for the account-format check
        // below.
        boolean transferPayment = invoice.getFormaPlatnosci() == 2 || invoice.getFormaPlatnosci() == 6;
        // The compacted form is what gets matched, while the emptiness check below uses the raw
        // number, so a blank account never reaches the patterns.
        String account = ValidationSupport.compactDigits(invoice.getNumerRachunku());
        // Two patterns are accepted: two capital letters followed by 26–32 digits or capitals, or
        // exactly 26 digits. For example, a 28-character value starting with two letters passes,
        // and 25 bare digits does not.
        if (transferPayment && ValidationSupport.hasText(invoice.getNumerRachunku())
                && !account.matches("[A-Z]{2}[0-9A-Z]{26,32}")
                && !account.matches("[0-9]{26}")) {
            messages.add(ValidationSupport.message("EXT-PAY-004", "Podejrzany numer rachunku",
                    ExtendedValidationLevel.SUGGESTION, ExtendedValidationCategory.UX,
                    ExtendedValidationScope.PLATNOSC, "PLATNOSC.Rachunek",
                    "Numer rachunku nie przypomina standardowego NRB ani IBAN.",
                    "Zweryfikuj numer rachunku przed wysyłką lub udostępnieniem faktury."));
        }

        // Fires only for unpaid invoices with gross of at least 1000.00 when both the due date and
        // the account number are absent; having either one suppresses it.
        if (!invoice.isZaplacono() && ValidationSupport.amount(invoice.getKwotaOgol()).compareTo(new BigDecimal("1000.00")) >= 0
                && invoice.getTerminPlatnosci() == null && !ValidationSupport.hasText(invoice.getNumerRachunku())) {
            messages.add(ValidationSupport.message("EXT-PAY-005", "Brak sekcji płatności przy standardowej fakturze",
                    ExtendedValidationLevel.SUGGESTION, ExtendedValidationCategory.BUSINESS,
                    ExtendedValidationScope.PLATNOSC, "PLATNOSC",
                    "Dokument o istotnej wartości nie zawiera terminu płatności ani rachunku.",
                    "Rozważ uzupełnienie sekcji płatności, jeśli dokument ma być rozliczany poza gotówką."));
        }

        return messages;
    }

    /**
     * Compares fifteen rate buckets with `||`, so evaluation stops at the first mismatch. The four
     * rates with a VAT part (23, 8, 5, Taxi) compare both net and VAT, and the remaining seven
     * buckets compare net only.
     */
    private boolean tot001Differs(CorrectionDeltaCalculator.CorrectionTotals expected, FakturaDb invoice) {
        return ValidationSupport.differsWithinTolerance(expected.n23(), invoice.getNetto23(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expected.v23(), invoice.getVat23(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expected.n8(), invoice.getNetto8(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expected.v8(), invoice.getVat8(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expected.n5(), invoice.getNetto5(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expected.v5(), invoice.getVat5(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expected.nTaxi(), invoice.getNettoTaxi(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expected.vTaxi(), invoice.getVatTaxi(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expected.n0Kraj(), invoice.getNetto0Kraj(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expected.nWdt(), invoice.getNettoWdt(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expected.nExp(), invoice.getNettoEksport(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expected.nZw(), invoice.getNettoZw(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expected.nNp(), invoice.getNettoNp(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expected.nNp2(), invoice.getNettoNp2(), ROUNDING_TOLERANCE)
                || ValidationSupport.differsWithinTolerance(expected.nOo(), invoice.getNettoOo(), ROUNDING_TOLERANCE);
    }
}
