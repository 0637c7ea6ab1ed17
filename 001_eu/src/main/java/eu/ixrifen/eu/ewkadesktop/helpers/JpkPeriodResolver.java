/*
 * Chooses the JPK record month for an invoice and returns it with the underlying date and an
 * optional warning. For sales, a manual obligation date wins outright; otherwise
 * TaxObligationResolver decides, and its warning is passed through. For purchases, the issue month
 * is used.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.LocalDate;
import java.time.YearMonth;

/**
 * Wybór miesiąca ewidencji JPK dla faktury.
 *
 * <p>Dla sprzedaży: ręcznie wskazana data obowiązku podatkowego, a bez niej
 * data ustalona przez {@link TaxObligationResolver}.
 *
 * <p>Dla zakupu: miesiąc wystawienia faktury.
 */
public final class JpkPeriodResolver {

    public record Kwalifikacja(
            LocalDate data,
            YearMonth okres,
            /** Null = dane wystarczające. Inaczej powód/ostrzeżenie. */
            String ostrzezenie) {

        public boolean wymagaWeryfikacji() {
            return ostrzezenie != null;
        }
    }

    private JpkPeriodResolver() {}

    public static Kwalifikacja dlaSprzedazy(FakturaDb faktura) {
        if (faktura == null) {
            // A null invoice yields null date and period with a warning, rather than an exception.
            return new Kwalifikacja(null, null, "Brak faktury.");
        }
        LocalDate jawna = faktura.getDataObowiazkuPodatkowego();
        if (jawna != null) {
            // A manual date is taken as sufficient, so no warning is attached even if other data
            // is missing.
            return new Kwalifikacja(jawna, YearMonth.from(jawna), null);
        }
        TaxObligationResolver.Obowiazek obowiazek =
                TaxObligationResolver.ustal(faktura, faktura.getRodzajObowiazkuPodatkowego());
        LocalDate data = obowiazek.data();
        // The resolver may give no date; the period is then null too, and the warning explains
        // why.
        return new Kwalifikacja(data, data == null ? null : YearMonth.from(data), obowiazek.ostrzezenie());
    }

    public static Kwalifikacja dlaZakupu(FakturaDb faktura) {
        if (faktura == null || faktura.getDataWystawienia() == null) {
            // A missing issue date gives null date and period with a warning.
            return new Kwalifikacja(null, null, "Faktura zakupu bez daty wystawienia.");
        }
        LocalDate data = faktura.getDataWystawienia();
        return new Kwalifikacja(data, YearMonth.from(data), null);
    }
}
