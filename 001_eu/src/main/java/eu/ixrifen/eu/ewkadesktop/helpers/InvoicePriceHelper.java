/*
 * Invoice money arithmetic on BigDecimal, always rounded HALF_UP to two decimal places (grosz).
 * VAT rate codes are normalised and turned into a fraction; exempt-style codes give zero.
 * Net→gross and gross→net conversions are built on the VAT helpers: the amount is rounded first,
 * VAT is computed from that rounded amount, and the result is rounded again. Null amounts are
 * treated as zero. Display formatting returns an empty string for null.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class InvoicePriceHelper {

    private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");
    private static final BigDecimal ONE_GROSZ = new BigDecimal("0.01");

    private InvoicePriceHelper() {
    }

    /**
     * Null becomes 0.00 rather than failing, so callers can chain it; for example 12.345 rounds
     * HALF_UP to 12.35.
     */
    public static BigDecimal roundToGrosz(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        }
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    public static String formatMoney(BigDecimal value) {
        if (value == null) {
            return "";
        }

        return value
                .setScale(2, RoundingMode.HALF_UP)
                .toPlainString();
    }

    /**
     * Uses Polish symbols, so the decimal mark is a comma and thousands are grouped. For example
     * 1234.5 becomes 1234,50 with the Polish grouping separator inserted after the 1.
     */
    public static String formatMoneyPl(BigDecimal value) {
        if (value == null) {
            return "";
        }

        DecimalFormat format = new DecimalFormat(
                "#,##0.00",
                DecimalFormatSymbols.getInstance(Locale.of("pl", "PL"))
        );

        format.setRoundingMode(RoundingMode.HALF_UP);

        return format.format(value);
    }

    /**
     * Returns the rate as a fraction with scale 10, for example "23%" → 0.2300000000 and "8,5" →
     * 0.0850000000. Blank or null input gives zero.
     */
    public static BigDecimal vatRateFraction(String stawkaVat) {
        if (stawkaVat == null || stawkaVat.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }

        String clean = normalizeVatRateCode(stawkaVat);

        return switch (clean) {
            // Codes are matched after normalisation, so "ZW", " NP  I " and "0 KR%" all reach
            // these cases and give a zero rate.
            case "zw",
                    "oo",
                    "np",
                    "np i",
                    "np ii",
                    "0 kr",
                    "0 wdt",
                    "0 ex" -> BigDecimal.ZERO;

            default -> {
                try {
                    // A comma is accepted as the decimal mark. Any remaining text that is not a
                    // number ends in IllegalArgumentException quoting the original input.
                    BigDecimal percent = new BigDecimal(clean.replace(",", "."));

                    yield percent.divide(
                            ONE_HUNDRED,
                            10,
                            RoundingMode.HALF_UP
                    );
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(
                            "Nieprawidłowa stawka VAT: '" + stawkaVat + "'",
                            e
                    );
                }
            }
        };
    }

    /**
     * The steps run in this order: lowercase, drop "%", collapse whitespace runs, trim. For
     * example "  NP   II % " becomes "np ii", which the code table in vatRateFraction expects.
     */
    public static String normalizeVatRateCode(String stawkaVat) {
        if (stawkaVat == null) {
            return "";
        }

        return stawkaVat
                .toLowerCase()
                .replace("%", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * The unit-price variants delegate directly, so unit prices are also rounded to grosz on input
     * and output.
     */
    public static BigDecimal grossUnitPriceFromNet(BigDecimal netUnitPrice, String stawkaVat) {
        return grossFromNet(netUnitPrice, stawkaVat);
    }

    public static BigDecimal netUnitPriceFromGross(BigDecimal grossUnitPrice, String stawkaVat) {
        return netFromGross(grossUnitPrice, stawkaVat);
    }

    /**
     * The net amount is used as given, without rounding first. For example 100.00 at "23" gives
     * 23.00.
     */
    public static BigDecimal vatFromNet(BigDecimal netAmount, String stawkaVat) {
        BigDecimal rate = vatRateFraction(stawkaVat);
        return roundToGrosz(safe(netAmount).multiply(rate));
    }

    public static BigDecimal grossFromNet(BigDecimal netAmount, String stawkaVat) {
        // Rounding net before taxing keeps VAT consistent with the printed net. For example 99.999
        // → 100.00, VAT 23.00, gross 123.00.
        BigDecimal net = roundToGrosz(netAmount);
        return roundToGrosz(net.add(vatFromNet(net, stawkaVat)));
    }

    public static BigDecimal vatFromGross(BigDecimal grossAmount, String stawkaVat) {
        BigDecimal gross = roundToGrosz(grossAmount);
        BigDecimal rate = vatRateFraction(stawkaVat);
        BigDecimal divisor = BigDecimal.ONE.add(rate);

        // A zero rate returns 0.00 early. A rate of -100% would make the divisor zero, and the
        // divide below would throw ArithmeticException.
        if (rate.compareTo(BigDecimal.ZERO) == 0 || divisor.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        }

        // Extracts the VAT contained in a gross amount as gross·rate/(1+rate), for example
        // 123.00·0.23/1.23 = 23.00.
        return roundToGrosz(gross.multiply(rate).divide(divisor, 10, RoundingMode.HALF_UP));
    }

    public static BigDecimal netFromGross(BigDecimal grossAmount, String stawkaVat) {
        BigDecimal gross = roundToGrosz(grossAmount);
        // Net is taken as gross minus the extracted VAT, so net plus vatFromGross always adds back
        // exactly to the rounded gross.
        return roundToGrosz(gross.subtract(vatFromGross(gross, stawkaVat)));
    }

    /**
     * Null factors count as zero. For example 3 × 0.333 = 0.999, which rounds to 1.00.
     */
    public static BigDecimal multiply(BigDecimal left, BigDecimal right) {
        return roundToGrosz(safe(left).multiply(safe(right)));
    }

    /**
     * True only for a difference of exactly 0.01 after rounding both sides. 10.00 vs 9.99 gives
     * true, while equal values or 10.00 vs 10.02 give false.
     */
    public static boolean isOneGroszDifference(BigDecimal left, BigDecimal right) {
        return roundToGrosz(left).subtract(roundToGrosz(right)).abs().compareTo(ONE_GROSZ) == 0;
    }

    private static BigDecimal safe(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }
}
