/*
 * Computes JPK_V7M control totals by summing the fields of each row as given, without rounding, so
 * the result's scale comes from the inputs. A null list or a null row contributes nothing.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import java.math.BigDecimal;
import java.util.List;

/**
 * Sumy kontrolne JPK_V7M: podatek należny i podatek naliczony.
 */
public final class JpkV7ControlSums {

    // null w polu liczy się jako zero.
    public record SprzedazWiersz(
            BigDecimal k16,  BigDecimal k18,  BigDecimal k20,  BigDecimal k24,
            BigDecimal k26,  BigDecimal k28,  BigDecimal k30,  BigDecimal k32,
            BigDecimal k33,  BigDecimal k34,  BigDecimal k35,  BigDecimal k36,
            BigDecimal k360) {}

    public record ZakupWiersz(
            BigDecimal k41, BigDecimal k43, BigDecimal k44,
            BigDecimal k45, BigDecimal k46, BigDecimal k47) {}

    private JpkV7ControlSums() {}

    public static BigDecimal podatekNalezny(List<SprzedazWiersz> wiersze) {
        if (wiersze == null) return BigDecimal.ZERO;
        BigDecimal suma = BigDecimal.ZERO;
        for (SprzedazWiersz w : wiersze) {
            if (w == null) continue;
            // Fields k16 through k34 are added and k35, k36 and k360 are subtracted. For example,
            // a row with k16=100 and k35=30 adds 70.
            suma = suma.add(zero(w.k16())).add(zero(w.k18())).add(zero(w.k20()))
                    .add(zero(w.k24())).add(zero(w.k26())).add(zero(w.k28()))
                    .add(zero(w.k30())).add(zero(w.k32())).add(zero(w.k33()))
                    .add(zero(w.k34())).subtract(zero(w.k35())).subtract(zero(w.k36()))
                    .subtract(zero(w.k360()));
        }
        return suma;
    }

    public static BigDecimal podatekNaliczony(List<ZakupWiersz> wiersze) {
        if (wiersze == null) return BigDecimal.ZERO;
        BigDecimal suma = BigDecimal.ZERO;
        for (ZakupWiersz w : wiersze) {
            if (w == null) continue;
            // All six purchase fields are added; none are subtracted.
            suma = suma.add(zero(w.k41())).add(zero(w.k43())).add(zero(w.k44()))
                    .add(zero(w.k45())).add(zero(w.k46())).add(zero(w.k47()));
        }
        return suma;
    }

    private static BigDecimal zero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
