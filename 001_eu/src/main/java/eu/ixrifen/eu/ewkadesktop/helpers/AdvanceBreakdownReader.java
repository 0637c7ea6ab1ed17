package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the VAT breakdown of the advance invoices linked to a settlement invoice.
 *
 * <p>The result holds one entry per linked advance, in the order of
 * {@code fakturyZaliczkoweKsef} followed by {@code fakturyZaliczkowe}: an advance that
 * cannot be broken down is a {@code null} at its index. Rows of {@code zaliczkiCzesciowe}
 * beyond the linked advances are padded with {@code null} entries.</p>
 */
public final class AdvanceBreakdownReader {

    public static final String JAK_WSKAZAC_ZALICZKI =
            "Wskaż fakturę zaliczkową z listy \u201eWybierz wystawioną fakturę zaliczkową\u201d"
                    + " (przycisk \u201eDodaj z listy\u201d). Fakturę zaliczkową wystawioną w"
                    + " KSeF w innym programie najpierw pobierz przez \u201ePobierz z KSeF\u201d."
                    + " Zaliczek wystawionych poza KSeF i poza programem, w innej walucie niż"
                    + " faktura rozliczeniowa albo w stawkach innych niż 23%, 8%, 5%, 0% kraj i zw"
                    + " program na razie nie rozlicza.";

    public interface ZaliczkaLookup extends FakturaLookup {
    }

    /**
     * The reference of one advance and its resolution.
     *
     * @param opis description of the reference for messages (e.g. {@code "faktura zaliczkowa FV/1/2024"})
     * @param klucz identity key of the reference — two references with the same key point at the same advance
     * @param zaliczka the resolved advance, {@code null} when it is not in the program
     * @param powodBraku why no breakdown could be taken, {@code null} when the breakdown is usable
     */
    private record Powiazanie(String opis, String klucz, FakturaDb zaliczka, String powodBraku) {
    }

    /**
     * @param podzialy per linked advance, index-aligned with {@code fakturyZaliczkoweKsef}
     *                 followed by {@code fakturyZaliczkowe}; a {@code null} entry is an
     *                 advance that could not be broken down (see {@code bezPodzialu})
     * @param bezPodzialu human-readable reasons, one per advance without a breakdown
     * @param zdublowane advances attached more than once
     */
    public record Odczyt(
            List<Map<String, AdvanceSettlementCalculator.KwotyStawki>> podzialy,
            List<String> bezPodzialu,
            List<String> zdublowane
    ) {
    }

    private AdvanceBreakdownReader() {
        // utility
    }

    /**
     * Reads the breakdowns of all linked advances together with the reasons for missing
     * breakdowns and the list of advances attached more than once.
     */
    public static Odczyt przeczytaj(FakturaDb rozliczajaca, ZaliczkaLookup lookup) {
        if (rozliczajaca == null) {
            return new Odczyt(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }
        List<Powiazanie> powiazania = powiazania(rozliczajaca, lookup);
        return new Odczyt(podzialy(rozliczajaca, powiazania), bezPodzialu(rozliczajaca, powiazania),
                zdublowane(powiazania));
    }

    /**
     * List-only view for callers that only need the breakdowns themselves.
     *
     * @param rozliczajaca settlement invoice whose advance references are read, may be {@code null}
     * @param lookup resolver of advance invoices, may be {@code null}
     * @return one entry per advance of the settlement invoice (index-aligned with its advance
     *     references, {@code fakturyZaliczkoweKsef} followed by {@code fakturyZaliczkowe});
     *     an entry is {@code null} when its advance could not be broken down
     */
    public static List<Map<String, AdvanceSettlementCalculator.KwotyStawki>> odczytaj(
            FakturaDb rozliczajaca, ZaliczkaLookup lookup) {
        return przeczytaj(rozliczajaca, lookup).podzialy();
    }

    private static List<Map<String, AdvanceSettlementCalculator.KwotyStawki>> podzialy(
            FakturaDb rozliczajaca, List<Powiazanie> powiazania) {
        var wynik = new ArrayList<Map<String, AdvanceSettlementCalculator.KwotyStawki>>();
        for (Powiazanie powiazanie : powiazania) {
            // Only advances with no reason for a missing breakdown are read; the rest stay null so
            // indexes keep matching the references.
            wynik.add(powiazanie.powodBraku() == null
                    ? HeaderRateBuckets.odczytaj(powiazanie.zaliczka()) : null);
        }
        // zaliczkiCzesciowe rows without a linked advance get null entries
        int zBazy = wynik.size();
        // Pads up to the number of zaliczkiCzesciowe rows; when there are fewer rows than
        // references nothing is removed.
        for (int i = zBazy; i < wierszeZaliczek(rozliczajaca); i++) {
            wynik.add(null);
        }
        return wynik;
    }

    /**
     * Why each attached advance was left out of the VAT breakdown, and how many settlement
     * rows have no advance linked.
     */
    public static List<String> bezPodzialu(FakturaDb rozliczajaca, ZaliczkaLookup lookup) {
        return przeczytaj(rozliczajaca, lookup).bezPodzialu();
    }

    private static List<String> bezPodzialu(FakturaDb rozliczajaca, List<Powiazanie> powiazania) {
        var brak = new ArrayList<String>();
        for (Powiazanie powiazanie : powiazania) {
            if (powiazanie.powodBraku() != null) {
                brak.add(powiazanie.opis() + " \u2014 " + powiazanie.powodBraku());
            }
        }
        int wDokumencie = wierszeZaliczek(rozliczajaca);
        // Reports only the surplus rows, e.g. 5 rows and 3 references give "...: 2".
        if (wDokumencie > powiazania.size()) {
            brak.add("zaliczki wpisane bez wskazania faktury zaliczkowej: "
                    + (wDokumencie - powiazania.size()));
        }
        return brak;
    }

    /**
     * Advances attached more than once, each with the number of its occurrences.
     */
    public static List<String> zdublowane(FakturaDb rozliczajaca, ZaliczkaLookup lookup) {
        return przeczytaj(rozliczajaca, lookup).zdublowane();
    }

    /**
     * Counts references per key in first-seen order; only keys with more than one reference are
     * reported, using the description of the first one.
     */
    private static List<String> zdublowane(List<Powiazanie> powiazania) {
        var zdublowane = new ArrayList<String>();
        var wskazania = new LinkedHashMap<String, Integer>();
        var opisy = new LinkedHashMap<String, String>();
        for (Powiazanie powiazanie : powiazania) {
            // references resolved to the same stored invoice share its id as the key
            String klucz = powiazanie.zaliczka() != null && powiazanie.zaliczka().getId() > 0
                    ? "id:" + powiazanie.zaliczka().getId() : powiazanie.klucz();
            wskazania.merge(klucz, 1, Integer::sum);
            opisy.putIfAbsent(klucz, powiazanie.opis());
        }
        wskazania.forEach((klucz, ile) -> {
            if (ile > 1) {
                zdublowane.add(opisy.get(klucz) + " (" + ile + "\u00d7)");
            }
        });
        return zdublowane;
    }

    /**
     * Order matters: KSeF references first, then document numbers, matching the index alignment
     * promised by Odczyt.
     */
    private static List<Powiazanie> powiazania(FakturaDb rozliczajaca, ZaliczkaLookup lookup) {
        var powiazania = new ArrayList<Powiazanie>();
        if (rozliczajaca.getFakturyZaliczkoweKsef() != null) {
            for (String numerKsef : rozliczajaca.getFakturyZaliczkoweKsef()) {
                // KSeF numbers are compared case-insensitively
                FakturaDb zaliczka = lookup == null ? null : lookup.poNumerzeKsef(numerKsef);
                powiazania.add(new Powiazanie(
                        "faktura zaliczkowa o numerze KSeF " + numerKsef,
                        "ksef:" + przyciety(numerKsef).toUpperCase(Locale.ROOT),
                        zaliczka, powodBraku(rozliczajaca, zaliczka)));
            }
        }
        if (rozliczajaca.getFakturyZaliczkowe() != null) {
            for (String numer : rozliczajaca.getFakturyZaliczkowe()) {
                FakturaDb zaliczka = lookup == null ? null : lookup.poNumerze(numer);
                powiazania.add(new Powiazanie(
                        "faktura zaliczkowa " + numer,
                        "nr:" + przyciety(numer),
                        zaliczka, powodBraku(rozliczajaca, zaliczka)));
            }
        }
        return powiazania;
    }

    /**
     * Reason why the advance's breakdown cannot be used in the settlement, {@code null} when it can.
     */
    private static String powodBraku(FakturaDb rozliczajaca, FakturaDb zaliczka) {
        if (zaliczka == null) {
            return "nie ma jej w programie";
        }
        if (!"ZAL".equals(zaliczka.getRodzajFaktury())) {
            return "to nie jest faktura zaliczkowa";
        }
        String sprzedawcaZaliczki = cyfry(zaliczka.getSprzedawcaNip());
        String sprzedawcaRozliczajacej = cyfry(rozliczajaca.getSprzedawcaNip());
        // Sellers are compared by digits only, and only when both NIPs have digits; a missing NIP
        // on either side does not block the breakdown.
        if (!sprzedawcaZaliczki.isEmpty() && !sprzedawcaRozliczajacej.isEmpty()
                && !sprzedawcaZaliczki.equals(sprzedawcaRozliczajacej)) {
            return "wystawił ją inny sprzedawca";
        }
        // Amounts in unsupported rates reject the whole advance instead of settling it partially.
        List<String> inneStawki = HeaderRateBuckets.pozaOdczytem(zaliczka);
        if (!inneStawki.isEmpty()) {
            return "ma kwoty w stawkach, których program nie rozlicza z zaliczkami ("
                    + String.join(", ", inneStawki) + ")";
        }
        if (HeaderRateBuckets.odczytaj(zaliczka).isEmpty()) {
            return "nie ma kwot w stawkach VAT";
        }
        String walutaRozliczajacej = waluta(rozliczajaca);
        String walutaZaliczki = waluta(zaliczka);
        if (!walutaRozliczajacej.equals(walutaZaliczki)) {
            return "jest w walucie " + walutaZaliczki + ", a faktura rozliczeniowa w "
                    + walutaRozliczajacej;
        }
        return null;
    }

    private static int wierszeZaliczek(FakturaDb rozliczajaca) {
        return rozliczajaca.getZaliczkiCzesciowe() == null ? 0 : rozliczajaca.getZaliczkiCzesciowe().size();
    }

    /** Currency code of the invoice, PLN for domestic ones. */
    private static String waluta(FakturaDb faktura) {
        // A domestic invoice counts as PLN, so a domestic advance matches a foreign settlement in
        // PLN but not in another currency.
        return CurrencyRateResolver.isForeign(faktura)
                ? CurrencyRateResolver.normalizeCurrencyCode(faktura.getKodWaluty()) : "PLN";
    }

    private static String cyfry(String nip) {
        return nip == null ? "" : nip.replaceAll("[^0-9]", "");
    }

    private static String przyciety(String value) {
        return value == null ? "" : value.trim();
    }
}
