package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.model.dto.KursNbp;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Porównanie kursu deklarowanego na fakturze z kursem NBP.
 * <p>
 * Dla części walut NBP podaje kurs za wielokrotność jednostki, dlatego przelicznik kursu dokumentu jest
 * <i>stwierdzany z danych</i> (porównanie kursu dokumentu z kursem za jednostkę), a nie zakładany na stałe.
 * Kontrola VAT liczona jest jako {@code VATWaluta × kurs} z zaokrągleniem do groszy.
 */
public final class KursNbpPorownanie {

    /** Wielokrotności jednostki, za które NBP podaje kurs; waluty spoza mapy mają przelicznik 1. */
    private static final Map<String, Integer> PRZELICZNIKI_NBP = Map.of(
            "HUF", 100, "JPY", 100, "ISK", 100, "CLP", 100, "INR", 100, "KRW", 100,
            "IDR", 10_000);

    /**
     * Orientacyjne kursy za jednostkę. Niekonsumowane przez tę klasę — {@link #porownaj} dostaje
     * rzeczywisty kurs NBP.
     */
    private static final Map<String, BigDecimal> KURSY_ORIENTACYJNE = Map.of(
            "HUF", new BigDecimal("0.012076"),
            "JPY", new BigDecimal("0.024832"),
            "ISK", new BigDecimal("0.032109"),
            "CLP", new BigDecimal("0.004023"),
            "INR", new BigDecimal("0.041872"),
            "KRW", new BigDecimal("0.002907"),
            "IDR", new BigDecimal("0.00021742"));

    private KursNbpPorownanie() {
    }

    /** Kopia mapy {@link #KURSY_ORIENTACYJNE}, posortowana po kodzie waluty. */
    public static Map<String, BigDecimal> kursyOrientacyjneZaJednostke() {
        return new TreeMap<>(KURSY_ORIENTACYJNE);
    }

    /** Kontrola VAT per stawka: deklarowane na fakturze PLN vs VATWaluta × kurs NBP. */
    public record RoznicaVat(String stawka, BigDecimal vat, BigDecimal vatPlnFaktury, BigDecimal vatPlnNbp) {
        /** Różnica: deklarowane na fakturze − obliczone wg NBP. */
        public BigDecimal roznica() {
            return vatPlnFaktury.subtract(vatPlnNbp);
        }
    }

    public record Wynik(FakturaDb faktura, String waluta, BigDecimal kursDokumentu,
                        int przelicznik, KursNbp nbp, List<RoznicaVat> roznice) {
        /** Brak kursu NBP do porównania. */
        public boolean bezNbp() {
            return nbp == null;
        }

        /** Kurs za jednostkę różny od NBP — poza możliwym mnożnikiem. */
        public boolean innyKurs() {
            // Compares the rate per unit, so a document rate quoted per 100 units still matches
            // NBP. compareTo ignores scale, so 0.0120 equals 0.012.
            return nbp != null && kursDokumentu != null && kursZaJednostke().compareTo(nbp.kurs()) != 0;
        }

        /** Kurs zgodny z NBP i wszystkie stawki VAT zgadzają się do grosza. */
        public boolean zgodny() {
            return nbp != null && !innyKurs() && roznice.isEmpty();
        }

        /** Kurs deklarowany przeliczony na jednostkę walutową. */
        public BigDecimal kursZaJednostke() {
            // The divide has no MathContext and throws on a non-terminating result; przelicznik is
            // 1, 100 or 10000, so the quotient always terminates.
            return kursDokumentu == null ? null : kursDokumentu.divide(BigDecimal.valueOf(przelicznik));
        }
    }

    public static Wynik porownaj(FakturaDb faktura, KursNbp nbp) {
        BigDecimal kursDokumentu = CurrencyRateResolver.resolveDeclaredRate(faktura).orElse(null);
        String waluta = CurrencyRateResolver.normalizeCurrencyCode(faktura.getKodWaluty());
        if (nbp == null) {
            return new Wynik(faktura, waluta, kursDokumentu, 1, null, List.of());
        }
        // Bez kursu dokumentu nie ma z czego stwierdzić przelicznika.
        int przelicznik = kursDokumentu == null ? 1 : przelicznik(waluta, kursDokumentu, nbp.kurs());
        List<RoznicaVat> roznice = vatWPln(faktura, nbp.kurs()).stream()
                .filter(v -> v.vatPlnFaktury() != null)
                .filter(v -> v.vatPlnFaktury().compareTo(v.vatPlnNbp()) != 0)
                .toList();
        return new Wynik(faktura, waluta, kursDokumentu, przelicznik, nbp, roznice);
    }

    /** Niezerowe stawki VAT faktury z kwotą PLN z faktury i kwotą obliczoną wg podanego kursu. */
    public static List<RoznicaVat> vatWPln(FakturaDb faktura, BigDecimal kurs) {
        List<RoznicaVat> stawki = new ArrayList<>();
        dodajStawke(stawki, "23%", faktura.getVat23(), faktura.getVat23W(), kurs);
        dodajStawke(stawki, "8%", faktura.getVat8(), faktura.getVat8W(), kurs);
        dodajStawke(stawki, "5%", faktura.getVat5(), faktura.getVat5W(), kurs);
        dodajStawke(stawki, "4%", faktura.getVatTaxi(), faktura.getVatTaxiW(), kurs);
        return List.copyOf(stawki);
    }

    public static int przelicznikNbp(String walutaTabeli) {
        return PRZELICZNIKI_NBP.getOrDefault(CurrencyRateResolver.normalizeCurrencyCode(walutaTabeli), 1);
    }

    /**
     * Stwierdza przelicznik z porównania kursu dokumentu z kursem za jednostkę NBP. Przelicznik waluty jest
     * wybierany, gdy po jego uwzględnieniu stosunek kursów jest bliższy 1 niż bez niego — inaczej przelicznik 1.
     */
    public static int przelicznik(String waluta, BigDecimal kursDokumentu, BigDecimal kursZaJednostke) {
        Integer nbp = PRZELICZNIKI_NBP.get(CurrencyRateResolver.normalizeCurrencyCode(waluta));
        if (nbp == null || kursDokumentu == null || kursZaJednostke == null
                || kursDokumentu.signum() <= 0 || kursZaJednostke.signum() <= 0) {
            return 1;
        }
        double stosunek = kursDokumentu.doubleValue() / kursZaJednostke.doubleValue();
        // The choice uses log distance from 1. Example for HUF: document 1.2076 against NBP
        // 0.012076 gives a ratio of 100, so 100/100 = 1 and przelicznik 100 is picked.
        return Math.abs(Math.log10(stosunek / nbp)) < Math.abs(Math.log10(stosunek)) ? nbp : 1;
    }

    private static void dodajStawke(List<RoznicaVat> stawki, String stawka, BigDecimal vat,
                                    BigDecimal vatPlnFaktury, BigDecimal kurs) {
        // Skips a rate with no VAT, and also a zero VAT in currency with no or zero PLN amount; a
        // zero currency VAT with a non-zero PLN amount is kept.
        if (vat == null || (vat.signum() == 0 && (vatPlnFaktury == null || vatPlnFaktury.signum() == 0))) {
            return;
        }
        // Both sides are rounded to grosz with HALF_UP so the comparison works on amounts to the
        // grosz. Example: 10.005 gives 10.01.
        BigDecimal wgNbp = vat.multiply(kurs).setScale(2, RoundingMode.HALF_UP);
        BigDecimal zFaktury = vatPlnFaktury == null ? null : vatPlnFaktury.setScale(2, RoundingMode.HALF_UP);
        stawki.add(new RoznicaVat(stawka, vat, zFaktury, wgNbp));
    }
}
