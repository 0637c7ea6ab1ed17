package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Single source of truth for the PLN exchange rate of an invoice issued in a foreign currency,
 * and for the rule "which calendar date does that rate come from".
 *
 * <p>The rate is read from the header attribute {@code KursWalutyZ}
 * ({@link FakturaDb#getKursWalutyZ()}), else from the positions' {@code KursWaluty}; only when both
 * are absent may it be derived from a PLN/currency VAT pair.</p>
 *
 * <p>For a correction the rate date is the day before the data faktury korygowanej, for everything
 * else the day before the earlier of the tax point ({@link FakturaDb#getDataObowiazkuPodatkowego()})
 * and the issue date. This class only picks the date.</p>
 *
 * <p>Stateless.</p>
 */
@Slf4j
public final class CurrencyRateResolver {

    /** The accounting currency — invoices in it carry no {@code kurs_waluty}. */
    public static final String PLN = "PLN";

    /**
     * Precision of a derived rate. An unlimited {@code divide} throws {@link ArithmeticException} on a
     * non-terminating quotient, so the division is bounded to twelve significant digits.
     */
    private static final MathContext DERIVED_RATE_PRECISION
            = new MathContext(12, RoundingMode.HALF_UP);

    /**
     * Slack allowed between a declared kurs and the rate re-derived from the invoice's PLN/currency
     * VAT pairs: two groszy, to absorb rounding of the PLN figures.
     */
    private static final BigDecimal CROSS_CHECK_TOLERANCE = new BigDecimal("0.02");

    private CurrencyRateResolver() {
    }

    /**
     * A currency other than PLN. Blank counts as PLN so an empty {@code KodWaluty} never pulls in the
     * rate flow.
     */
    public static boolean isForeign(FakturaDb faktura) {
        // A null invoice is treated as domestic, so every public entry point here returns empty
        // for it.
        if (faktura == null) {
            return false;
        }
        String code = faktura.getKodWaluty();
        // The code is trimmed and compared case-insensitively, so " pln " counts as PLN rather
        // than a foreign currency.
        return code != null && !code.isBlank() && !PLN.equalsIgnoreCase(code.trim());
    }

    /**
     * The rate to store on a document: the declared rate (header, else positions), else a rate derived
     * from VAT pairs, else empty.
     */
    public static Optional<BigDecimal> resolveStored(FakturaDb faktura) {
        // The cross-check runs only on this path; resolveDeclaredRate skips it and therefore never
        // logs.
        Optional<BigDecimal> declared = declaredRate(faktura, true);
        if (declared.isPresent()) {
            return declared;
        }
        return isForeign(faktura) ? deriveFromVatPair(faktura) : Optional.empty();
    }

    /**
     * The rate a faktura <em>declares</em> — the header {@code KursWalutyZ}, else the rate on its
     * positions — or empty, without any derivation and without the cross-check.
     */
    public static Optional<BigDecimal> resolveDeclaredRate(FakturaDb faktura) {
        return declaredRate(faktura, false);
    }

    private static Optional<BigDecimal> declaredRate(FakturaDb faktura, boolean withCrossCheck) {
        if (!isForeign(faktura)) {
            return Optional.empty();
        }
        // Zero or negative header rates are treated as absent, so the lookup moves on to the
        // positions.
        Optional<BigDecimal> header = positive(faktura.getKursWalutyZ());
        if (header.isPresent()) {
            // The cross-check only reports an implausible rate; it never corrects it.
            if (withCrossCheck) {
                crossCheck(faktura, header.get(), "nagłówek (KursWalutyZ)");
            }
            return header;
        }
        Optional<BigDecimal> fromPositions = firstPositionRate(faktura);
        if (fromPositions.isPresent()) {
            // Same implausibility check as the header rate above.
            if (withCrossCheck) {
                crossCheck(faktura, fromPositions.get(), "pozycja (FaWiersz/KursWaluty)");
            }
            return fromPositions;
        }
        return Optional.empty();
    }

    /**
     * The first positive {@code KursWaluty} found on the positions. Every position is scanned, so an
     * empty first line does not hide a later rate; when positions disagree, the first value is kept
     * and the disagreement is logged.
     */
    private static Optional<BigDecimal> firstPositionRate(FakturaDb faktura) {
        List<FakturaPozycja> pozycje = faktura.getPozycje();
        if (pozycje == null || pozycje.isEmpty()) {
            return Optional.empty();
        }
        BigDecimal first = null;
        boolean diverged = false;
        for (FakturaPozycja pozycja : pozycje) {
            // Null positions and non-positive rates are skipped rather than ending the scan.
            Optional<BigDecimal> rate = positive(pozycja == null ? null : pozycja.getKursWaluty());
            if (rate.isEmpty()) {
                continue;
            }
            if (first == null) {
                first = rate.get();
            } else if (first.compareTo(rate.get()) != 0) {
                diverged = true;
            }
        }
        if (diverged) {
            log.warn("Faktura {} ({}): pozycje mają różne kursy waluty — użyto pierwszego ({}).",
                    faktura.getNumerFaktury(), faktura.getKodWaluty(), first);
        }
        return Optional.ofNullable(first);
    }

    /**
     * A rate reconstructed from the invoice's own PLN/foreign VAT pairs — the "W" columns hold the
     * zloty amount, so {@code vatW ÷ vat} gives the rate. Tried per rate slot, first pair that yields
     * a positive result wins. Empty when no pair is present.
     */
    public static Optional<BigDecimal> resolveDerivedRate(FakturaDb faktura) {
        return isForeign(faktura) ? deriveFromVatPair(faktura) : Optional.empty();
    }

    private static Optional<BigDecimal> deriveFromVatPair(FakturaDb faktura) {
        // Slot order: 23 → 8 → 5 → taxi.
        Optional<BigDecimal> rate = divide(faktura.getVat23W(), faktura.getVat23());
        if (rate.isEmpty()) {
            rate = divide(faktura.getVat8W(), faktura.getVat8());
        }
        if (rate.isEmpty()) {
            rate = divide(faktura.getVat5W(), faktura.getVat5());
        }
        if (rate.isEmpty()) {
            rate = divide(faktura.getVatTaxiW(), faktura.getVatTaxi());
        }
        return rate;
    }

    /**
     * Re-derives the rate from the invoice's own VAT pairs and warns when the declared kurs
     * contradicts it beyond {@link #CROSS_CHECK_TOLERANCE}. Diagnostic only — nothing is overwritten.
     */
    private static void crossCheck(FakturaDb faktura, BigDecimal rate, String source) {
        // Skips the multiplications entirely when the warning would be discarded anyway.
        if (!log.isWarnEnabled()) {
            return;
        }
        // The taxi slot is used for derivation but is not cross-checked.
        reportIfInconsistent(faktura, rate, source, faktura.getVat23(), faktura.getVat23W(), "23%");
        reportIfInconsistent(faktura, rate, source, faktura.getVat8(), faktura.getVat8W(), "8%");
        reportIfInconsistent(faktura, rate, source, faktura.getVat5(), faktura.getVat5W(), "5%");
    }

    private static void reportIfInconsistent(FakturaDb faktura, BigDecimal rate, String source,
                                             BigDecimal vat, BigDecimal vatInPln, String rateLabel) {
        if (isBlank(vat) || isBlank(vatInPln)) {
            return;
        }
        // Example: VAT 10.00 × rate 4.3215 = 43.215, rounded to 43.22; a stored 43.20 is within
        // the 0.02 slack, while 43.25 triggers the warning.
        BigDecimal expected = vat.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        BigDecimal actual = vatInPln.setScale(2, RoundingMode.HALF_UP);
        if (expected.subtract(actual).abs().compareTo(CROSS_CHECK_TOLERANCE) > 0) {
            log.warn("Faktura {} ({}): kurs {} z {} nie zgadza się z parą VAT {} — {} × kurs = {}, "
                            + "a w XML jest {}. Kursu nie zmieniam, sprawdź dane dokumentu.",
                    faktura.getNumerFaktury(), faktura.getKodWaluty(), rate, source, rateLabel,
                    vat, expected, actual);
        }
    }

    private static Optional<BigDecimal> divide(BigDecimal inPln, BigDecimal inCurrency) {
        // A zero denominator is filtered out here, before divide could throw.
        if (isBlank(inPln) || isBlank(inCurrency)) {
            return Optional.empty();
        }
        return positive(inPln.divide(inCurrency, DERIVED_RATE_PRECISION));
    }

    private static Optional<BigDecimal> positive(BigDecimal value) {
        return value != null && value.signum() > 0 ? Optional.of(value) : Optional.empty();
    }

    private static boolean isBlank(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    /**
     * A currency code in canonical form: trimmed and upper-cased; {@code null} becomes an empty string.
     */
    public static String normalizeCurrencyCode(String code) {
        return code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * The date of the rate to use for this document: for a correction with a known data faktury
     * korygowanej the day before that date, otherwise the day before {@link #taxPointForRate}.
     */
    public static LocalDate rateDate(FakturaDb faktura) {
        if (faktura == null) {
            return null;
        }
        // A correction without a corrected-invoice date falls back to the tax-point rule.
        if (InvoiceTypeHelper.isCorrection(faktura.getRodzajFaktury())
                && faktura.getDataFakturyKorygowanej() != null) {
            return previousDay(faktura.getDataFakturyKorygowanej());
        }
        return previousDay(taxPointForRate(faktura));
    }

    /**
     * The earlier of the obowiązek podatkowy and the issue date; the issue date alone when no tax point
     * can be determined.
     */
    private static LocalDate taxPointForRate(FakturaDb faktura) {
        // Stored value wins; otherwise it is computed from the obligation kind.
        LocalDate obowiazek = faktura.getDataObowiazkuPodatkowego();
        if (obowiazek == null) {
            obowiazek = TaxObligationResolver.ustal(
                    faktura, faktura.getRodzajObowiazkuPodatkowego()).data();
        }
        LocalDate wystawienie = faktura.getDataWystawienia();
        if (obowiazek == null) {
            return wystawienie;
        }
        // When there is no issue date, the tax point is used unchanged.
        return wystawienie != null && wystawienie.isBefore(obowiazek) ? wystawienie : obowiazek;
    }

    /** The day before {@code base}, or {@code null} when none can be known. */
    public static LocalDate previousDay(LocalDate base) {
        return base == null ? null : base.minusDays(1);
    }
}
