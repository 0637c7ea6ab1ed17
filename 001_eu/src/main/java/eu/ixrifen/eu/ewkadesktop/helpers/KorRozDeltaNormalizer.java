package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Przelicza korektę rozliczeniową podaną jako {@link TrybDeltyKorekty#STANY stany}
 * (przed i po korekcie, w podziale na stawki) na deltę i przestawia ją w tryb
 * {@link TrybDeltyKorekty#ROZNICA}, żeby kolejny odczyt nie liczył drugi raz.
 */
public final class KorRozDeltaNormalizer {

    /**
     * Wynik normalizacji: czy faktycznie przeliczono oraz ostrzeżenia
     * z kalkulatora korekt.
     */
    public record Wynik(boolean znormalizowano, java.util.List<String> ostrzezenia) {
        static Wynik nic() { return new Wynik(false, java.util.List.of()); }
    }

    private KorRozDeltaNormalizer() {}

    /**
     * Returns without changes unless the invoice is a settlement correction still in STANY mode,
     * so a repeated call after success does nothing.
     */
    public static Wynik znormalizuj(FakturaDb korekta,
                                    Supplier<Map<String, AdvanceSettlementCalculator.KwotyStawki>> stanPrzed) {
        if (korekta == null || !InvoiceTypeHelper.isSettlementCorrection(korekta.getRodzajFaktury())) {
            return Wynik.nic();
        }
        if (korekta.getTrybDeltyKorekty() != TrybDeltyKorekty.STANY) {
            return Wynik.nic();
        }

        Map<String, AdvanceSettlementCalculator.KwotyStawki> po = HeaderRateBuckets.odczytaj(korekta);
        // An empty "after" state cannot be turned into a delta; the mode stays STANY and the user
        // gets the warning.
        if (po == null || po.isEmpty()) {
            return new Wynik(false, java.util.List.of(
                    "Nie wpisano stanu po korekcie, więc nie ma od czego odjąć stanu przed. "
                            + "Uzupełnij kwoty w podziale na stawki."));
        }

        // stanPrzed is evaluated only here, after the cheap checks, so the lookup of the earlier
        // state runs only when it is needed.
        CorrectionCalculator.Wynik wynik = CorrectionCalculator.zeStanow(stanPrzed.get(), po);
        // An empty delta leaves the invoice untouched and still in STANY mode, passing on the
        // calculator's warnings.
        if (wynik.delta().isEmpty()) {
            return new Wynik(false, wynik.ostrzezenia());
        }
        Map<String, AdvanceSettlementCalculator.KwotyStawki> delta = wynik.delta();

        // Delta trafia do kubełków stawek, więc kubełki źródłowe są czyszczone.
        korekta.setKubelkiZrodla(null);

        // Every bucket is written, including those missing from the delta, so old "after" amounts
        // never remain next to the delta.
        zapisz(delta, "23", korekta::setNetto23, korekta::setVat23);
        zapisz(delta, "8", korekta::setNetto8, korekta::setVat8);
        zapisz(delta, "5", korekta::setNetto5, korekta::setVat5);
        // Rates 0 and zw carry no VAT, so only their net amount is set.
        zapisz(delta, "0", korekta::setNetto0Kraj, null);
        zapisz(delta, "zw", korekta::setNettoZw, null);

        // The mode switch comes last, after all amounts are written, so the invoice is marked as a
        // difference only once it holds one.
        korekta.setTrybDeltyKorekty(TrybDeltyKorekty.ROZNICA);
        return new Wynik(true, wynik.ostrzezenia());
    }

    private static void zapisz(Map<String, AdvanceSettlementCalculator.KwotyStawki> delta, String stawka,
                               Consumer<BigDecimal> netto, Consumer<BigDecimal> vat) {
        // Brak stawki w delcie oznacza zerowe kwoty.
        AdvanceSettlementCalculator.KwotyStawki kwoty = delta.getOrDefault(stawka,
                AdvanceSettlementCalculator.KwotyStawki.zero());
        netto.accept(kwoty.netto());
        if (vat != null) {
            vat.accept(kwoty.vat());
        }
    }
}
