/*
 * Builds a read-only preview of a settlement invoice: its full value, the amount taken off for
 * advances, and the amount due. It uses RozHeaderNormalizer, the same engine as saving. The full
 * value comes from the line items, and falls back to the stored header when an item rate is not
 * recognised. Advance breakdowns come from AdvanceBreakdownReader, and duplicates stop any
 * deduction.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.math.BigDecimal;
import java.util.List;

/**
 * Podgląd rozliczenia faktury rozliczeniowej: pełna wartość, odjęte zaliczki
 * i kwota do zapłaty, liczone tym samym silnikiem co zapis ({@link RozHeaderNormalizer}).
 */
public final class RozSettlementPreview {

    public record Podglad(boolean saZaliczki, boolean rozliczone,
                          BigDecimal wartosc, BigDecimal odjeto, BigDecimal doZaplaty,
                          List<String> bezPodzialu, List<String> zdublowane,
                          List<String> ostrzezenia) {}

    private RozSettlementPreview() {}

    public static Podglad policz(FakturaDb roz, AdvanceBreakdownReader.ZaliczkaLookup lookup) {
        if (roz == null) {
            return new Podglad(false, false, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    List.of(), List.of(), List.of());
        }
        // True when any of the three advance lists has entries, even if none of them can be read
        // into a breakdown.
        boolean saZaliczki = !roz.getFakturyZaliczkoweKsef().isEmpty()
                || !roz.getFakturyZaliczkowe().isEmpty()
                || !roz.getZaliczkiCzesciowe().isEmpty();
        RozHeaderNormalizer.Calosc calosc;
        try {
            calosc = RozHeaderNormalizer.Calosc.zPozycji(roz);
        } catch (IllegalArgumentException nieznanaStawka) {
            // With an unknown rate, the header amounts still give the preview a figure to show.
            calosc = RozHeaderNormalizer.Calosc.zNaglowka(roz);
        }
        AdvanceBreakdownReader.Odczyt odczyt = AdvanceBreakdownReader.przeczytaj(roz, lookup);
        if (!odczyt.zdublowane().isEmpty()) {
            // When an advance is listed twice, nothing is deducted, the amount due equals the full
            // value, and rozliczone is false.
            return new Podglad(saZaliczki, false, calosc.brutto(), BigDecimal.ZERO, calosc.brutto(),
                    odczyt.bezPodzialu(), odczyt.zdublowane(), List.of());
        }
        RozHeaderNormalizer.Plan plan = RozHeaderNormalizer.policz(calosc,
                odczyt.podzialy(), roz.getZaliczkiCzesciowe(), roz.getKodWaluty());
        // rozliczone reflects only whether the plan was feasible, not whether anything was
        // actually deducted.
        return new Podglad(saZaliczki, plan.wykonalne(), calosc.brutto(),
                plan.odjeto(), plan.doZaplaty(), odczyt.bezPodzialu(), List.of(),
                plan.ostrzezenia());
    }
}
