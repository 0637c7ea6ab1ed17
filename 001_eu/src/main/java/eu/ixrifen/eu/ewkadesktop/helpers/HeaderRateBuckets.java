package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Kubełki „netto + VAT" (stawka → kwoty) z kolumn nagłówka faktury oraz sumy tych kolumn.
 *
 * Uwaga o kolejności: {@code LinkedHashMap} zachowuje kolejność wstawiania kluczy
 * 23/8/5/0/zw w mapie wynikowej.
 */
public final class HeaderRateBuckets {

    private HeaderRateBuckets() {
    }

    /**
     * Odczytuje kwoty ze statycznych kolumn nagłówka (23/8/5/0/zw). Stawki, dla których
     * netto i VAT są zerowe lub puste, są pomijane. {@code null} tylko dla braku faktury.
     */
    public static Map<String, AdvanceSettlementCalculator.KwotyStawki> odczytaj(FakturaDb faktura) {
        // A missing invoice gives null, unlike the sum methods which give zero, so callers must
        // tell "no invoice" from "no rates".
        if (faktura == null) return null;
        // LinkedHashMap keeps the insertion order 23, 8, 5, 0, zw for anyone iterating the result.
        Map<String, AdvanceSettlementCalculator.KwotyStawki> kubelki = new LinkedHashMap<>();

        dodaj(kubelki, "23", faktura.getNetto23(), faktura.getVat23());
        dodaj(kubelki, "8", faktura.getNetto8(), faktura.getVat8());
        dodaj(kubelki, "5", faktura.getNetto5(), faktura.getVat5());
        // Rates 0 and zw carry no VAT, so VAT is passed as zero and the bucket is kept only for
        // nonzero net.
        dodaj(kubelki, "0", faktura.getNetto0Kraj(), java.math.BigDecimal.ZERO);
        dodaj(kubelki, "zw", faktura.getNettoZw(), java.math.BigDecimal.ZERO);

        return kubelki;
    }

    /**
     * Etykiety niezerowych kolumn nagłówka, których {@link #odczytaj(FakturaDb)} nie obejmuje
     * (taxi/OSS/WDT/eksport/NP/OO/marża).
     */
    public static List<String> pozaOdczytem(FakturaDb faktura) {
        List<String> stawki = new ArrayList<>();
        if (faktura == null) return stawki;
        // Each label appears at most once and in this fixed order; the list is empty when every
        // column is null or zero.
        if (niezerowe(faktura.getNettoTaxi(), faktura.getVatTaxi())) stawki.add("4%");
        // The OSS label is driven by the marza net and VAT columns, while the "marża" label below
        // uses only the gross marza sum.
        if (niezerowe(faktura.getNettoMarza(), faktura.getVatMarza())) stawki.add("OSS");
        if (niezerowe(faktura.getNettoWdt())) stawki.add("0% WDT");
        if (niezerowe(faktura.getNettoEksport())) stawki.add("0% eksport");
        // NP counts as present if either of the two NP net columns is nonzero.
        if (niezerowe(faktura.getNettoNp(), faktura.getNettoNp2())) stawki.add("NP");
        if (niezerowe(faktura.getNettoOo())) stawki.add("OO");
        if (niezerowe(faktura.getSumaBruttoMarza())) stawki.add("marża");
        return stawki;
    }

    /**
     * Korekta: to samo co {@link #pozaOdczytem(FakturaDb)}, ale kwoty taxi/WDT/eksport/NP/OO
     * pochodzą z sum pozycji; OSS i marża nadal z kolumn nagłówka.
     */
    public static List<String> pozaOdczytem(CorrectionDeltaCalculator.CorrectionTotals pozycje, FakturaDb naglowek) {
        List<String> stawki = new ArrayList<>();
        // Without item totals nothing is reported, even if the header has OSS or marza amounts.
        if (pozycje == null) return stawki;
        if (niezerowe(pozycje.nTaxi(), pozycje.vTaxi())) stawki.add("4%");
        // The header may be null here; OSS and marza are then skipped instead of failing.
        if (naglowek != null && niezerowe(naglowek.getNettoMarza(), naglowek.getVatMarza())) stawki.add("OSS");
        if (niezerowe(pozycje.nWdt())) stawki.add("0% WDT");
        if (niezerowe(pozycje.nExp())) stawki.add("0% eksport");
        if (niezerowe(pozycje.nNp(), pozycje.nNp2())) stawki.add("NP");
        if (niezerowe(pozycje.nOo())) stawki.add("OO");
        if (naglowek != null && niezerowe(naglowek.getSumaBruttoMarza())) stawki.add("marża");
        return stawki;
    }

    /**
     * True as soon as one amount is non-null and nonzero, so a negative correction amount also
     * counts.
     */
    private static boolean niezerowe(java.math.BigDecimal... kwoty) {
        for (java.math.BigDecimal kwota : kwoty) {
            if (kwota != null && kwota.signum() != 0) return true;
        }
        return false;
    }

    /** Netto ze statycznych kolumn nagłówka (23/8/5/taxi/marża/zw/np/oo/0/wdt/eksport). */
    public static BigDecimal sumaNetto(FakturaDb faktura) {
        if (faktura == null) return BigDecimal.ZERO;
        // Only getNettoNp is summed here; the second NP column checked in pozaOdczytem is not part
        // of this total.
        return zero(faktura.getNetto23()).add(zero(faktura.getNetto8())).add(zero(faktura.getNetto5()))
                .add(zero(faktura.getNettoTaxi())).add(zero(faktura.getNettoMarza()))
                .add(zero(faktura.getNettoZw())).add(zero(faktura.getNettoNp())).add(zero(faktura.getNettoOo()))
                .add(zero(faktura.getNetto0Kraj())).add(zero(faktura.getNettoWdt()))
                .add(zero(faktura.getNettoEksport()));
    }

    /** VAT z kolumn nagłówka (23/8/5/taxi/marża); pozostałe stawki nie niosą VAT. */
    public static BigDecimal sumaVat(FakturaDb faktura) {
        if (faktura == null) return BigDecimal.ZERO;
        return zero(faktura.getVat23()).add(zero(faktura.getVat8())).add(zero(faktura.getVat5()))
                .add(zero(faktura.getVatTaxi())).add(zero(faktura.getVatMarza()));
    }

    /** Suma brutto = netto + VAT + brutto marży. */
    public static BigDecimal sumaBrutto(FakturaDb faktura) {
        if (faktura == null) return BigDecimal.ZERO;
        // Gross adds the marza gross on top of net plus VAT, so sumaBrutto is more than net plus
        // VAT whenever that column is set.
        return sumaNetto(faktura).add(sumaVat(faktura))
                .add(zero(faktura.getSumaBruttoMarza()));
    }

    /**
     * Czy suma brutto kolumn nagłówka, zaokrąglona do groszy, równa się {@code kwota_ogol}.
     * Brak lub zerowe {@code kwota_ogol} daje {@code false}.
     */
    public static boolean rozliczaSieZKwotaOgol(FakturaDb faktura) {
        BigDecimal zlecono = faktura == null ? null : faktura.getKwotaOgol();
        // A missing or zero total never matches, even when all header columns are also zero.
        if (zlecono == null || zlecono.signum() == 0) return false;
        // Both sides are rounded HALF_UP to 2 decimals before comparing, so 100.004 and 100.00
        // match.
        return sumaBrutto(faktura).setScale(2, java.math.RoundingMode.HALF_UP)
                .compareTo(zlecono.setScale(2, java.math.RoundingMode.HALF_UP)) == 0;
    }

    private static BigDecimal zero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** Dodaje kubełek stawki, chyba że netto i VAT są oba zerowe (null liczony jako zero). */
    private static void dodaj(java.util.Map<String, AdvanceSettlementCalculator.KwotyStawki> kubelki,
                              String stawka, java.math.BigDecimal netto, java.math.BigDecimal vat) {
        java.math.BigDecimal n = netto == null ? java.math.BigDecimal.ZERO : netto;
        java.math.BigDecimal v = vat == null ? java.math.BigDecimal.ZERO : vat;
        // A bucket is added when either net or VAT is nonzero, so a VAT-only amount still yields a
        // bucket.
        if (n.signum() != 0 || v.signum() != 0) {
            kubelki.put(stawka, new AdvanceSettlementCalculator.KwotyStawki(n, v));
        }
    }
}
