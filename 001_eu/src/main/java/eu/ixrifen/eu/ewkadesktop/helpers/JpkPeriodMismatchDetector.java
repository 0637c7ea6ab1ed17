/*
 * Scans a context's invoices and reports the sales invoices whose JPK period differs from their
 * issue month, or whose period qualification carries a warning. Each invoice passes filters for
 * null data, drafts and sales direction, then JpkPeriodResolver.dlaSprzedazy picks the period.
 * TaxObligationResolver is consulted again only to label the basis of reported items. The result
 * keeps the input order and is empty, never null, for null input.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

/**
 * Wykrywa faktury z rejestru sprzedaży, których okres ewidencji
 * różni się od miesiąca wystawienia albo których kwalifikacja niesie ostrzeżenie.
 */
public final class JpkPeriodMismatchDetector {

    public record Rozbieznosc(
            FakturaDb faktura,
            YearMonth okresWystawienia,
            YearMonth okresEwidencji,
            String podstawa,
            String ostrzezenie) {}

    private JpkPeriodMismatchDetector() {}

    /**
     * @param faktury   faktury kontekstu
     * @param kontekstNip NIP kontekstu — wyznacza rejestr sprzedaży
     */
    public static List<Rozbieznosc> wykryj(List<FakturaDb> faktury, String kontekstNip) {
        List<Rozbieznosc> rozbieznosci = new ArrayList<>();
        if (faktury == null) return rozbieznosci;

        for (FakturaDb faktura : faktury) {
            // The issue month is needed for the comparison, so invoices without an issue date are
            // skipped.
            if (faktura == null || faktura.getDataWystawienia() == null) continue;
            // Szkice są pomijane
            if (faktura.getLocalStatus() == LocalStatus.DRAFT) continue;
            // Direction is judged against the context NIP; purchases are never reported.
            if (!InvoiceDirectionClassifier.isSales(kontekstNip, faktura)) continue;

            JpkPeriodResolver.Kwalifikacja kwalifikacja = JpkPeriodResolver.dlaSprzedazy(faktura);
            YearMonth okresEwidencji = kwalifikacja.okres();
            YearMonth okresWystawienia = YearMonth.from(faktura.getDataWystawienia());
            // With no resolvable period there is nothing to compare, so the invoice is skipped
            // even if a warning exists.
            if (okresEwidencji == null) continue;

            // Rozbieżność = okres ewidencji ≠ miesiąc wystawienia
            // albo ostrzeżenie kwalifikacji
            boolean rozniSie = !okresEwidencji.equals(okresWystawienia);
            // For example, an invoice issued in March with its obligation in April is reported.
            // Issue and obligation in the same month with no warning is skipped.
            if (!rozniSie && kwalifikacja.ostrzezenie() == null) continue;

            TaxObligationResolver.Obowiazek obowiazek =
                    TaxObligationResolver.ustal(faktura, faktura.getRodzajObowiazkuPodatkowego());
            // A manually entered obligation date overrides the resolver's basis in the label,
            // matching the priority used by dlaSprzedazy.
            String podstawa = faktura.getDataObowiazkuPodatkowego() != null
                    ? "data obowiązku podatkowego wskazana ręcznie"
                    : opis(obowiazek.podstawa());

            rozbieznosci.add(new Rozbieznosc(
                    faktura,
                    okresWystawienia,
                    okresEwidencji,
                    podstawa,
                    kwalifikacja.ostrzezenie()));
        }
        return rozbieznosci;
    }

    private static String opis(TaxObligationResolver.Podstawa podstawa) {
        // The switch has no default, so every Podstawa constant must have a description here.
        return switch (podstawa) {
            case WYKONANIE_USLUGI -> "wykonanie usługi / dostawa towaru";
            case KONIEC_OKRESU_ROZLICZENIOWEGO -> "upływ okresu rozliczeniowego";
            case WYSTAWIENIE_FAKTURY -> "wystawienie faktury";
            case OTRZYMANIE_ZAPLATY -> "otrzymanie zapłaty";
            case BRAK_DANYCH -> "brak danych — wymaga weryfikacji";
        };
    }
}
