package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.enums.ExportPeriodBasis;
import eu.ixrifen.eu.ewkadesktop.helpers.ExportIssueStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceDirectionClassifier;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.JpkPeriodResolver;
import eu.ixrifen.eu.ewkadesktop.helpers.OkresSprzedazy;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.ExportInvoiceSelector;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Domyślna implementacja {@link ExportInvoiceSelector}.
 */
@Slf4j
public class ExportInvoiceSelectorImpl implements ExportInvoiceSelector {

    private final FakturaService fakturaService;

    @Inject
    public ExportInvoiceSelectorImpl(FakturaService fakturaService) {
        this.fakturaService = fakturaService;
    }

    @Override
    public ExportInvoiceSelector.Wybor wybierz(String nip, LocalDate from, LocalDate to, ExportPeriodBasis basis) {
        // All invoices for the NIP are loaded, because the KSeF status check below needs the whole
        // set, not only the period.
        List<FakturaDb> kontekst = fakturaService.findAllByNip(nip);

        // Proformy nie trafiają do wyniku — są jedynie liczone, gdy wpadają w okres.
        int proformy = 0;
        List<FakturaDb> zOkresu = new ArrayList<>();
        for (FakturaDb f : kontekst) {
            if (InvoiceTypeHelper.isProforma(f.getRodzajFaktury())) {
                // Proformas are checked without JPK warnings so they do not log anything for
                // documents never exported.
                if (wOkresie(f, from, to, basis, false)) proformy++;
                continue;
            }
            if (wOkresie(f, from, to, basis, true)) zOkresu.add(f);
        }

        // Computed from the full context rather than the period list, so references from invoices
        // outside the period still count.
        Set<String> wskazanePozaKsef = ExportIssueStatus.wskazanePozaKsef(kontekst);
        List<FakturaDb> szkice = new ArrayList<>();
        List<FakturaDb> bezPotwierdzenia = new ArrayList<>();
        for (FakturaDb faktura : zOkresu) {
            ExportIssueStatus.Stan stan = ExportIssueStatus.stan(faktura, wskazanePozaKsef);
            switch (stan) {
                case WYSTAWIONA -> {
                }
                case SZKIC -> szkice.add(faktura);
                case WYSLANA_BEZ_POTWIERDZENIA -> bezPotwierdzenia.add(faktura);
                // Reached only if the status enum gains a value that has no branch here; this
                // fails loudly instead of dropping the invoice silently.
                default -> throw new IllegalStateException("Nieobsłużony stan wystawienia: " + stan);
            }
        }
        return new ExportInvoiceSelector.Wybor(zOkresu, szkice, bezPotwierdzenia, proformy);
    }

    /** Czy data dokumentu wpada w okres; w trybie {@code TAX_PERIOD} loguje ostrzeżenia JPK. */
    static boolean wOkresie(FakturaDb f, LocalDate from, LocalDate to, ExportPeriodBasis basis) {
        return wOkresie(f, from, to, basis, true);
    }

    /**
     * @param ostrzegaj czy w trybie {@code TAX_PERIOD} zalogować WARN, gdy okres JPK wymaga
     *                  weryfikacji — {@code false} dla proform
     */
    private static boolean wOkresie(FakturaDb f, LocalDate from, LocalDate to, ExportPeriodBasis basis,
                                    boolean ostrzegaj) {
        // In this mode an invoice qualifies when either its issue date or its sale date is in
        // range, so an invoice can match through either.
        if (basis == ExportPeriodBasis.ISSUE_OR_SALE_DATE) {
            return wZakresie(f.getDataWystawienia(), from, to)
                    || wZakresie(dataSprzedazy(f), from, to);
        }

        LocalDate d = qualifyingDate(f, basis, ostrzegaj);
        return wZakresie(d, from, to);
    }

    private static boolean wZakresie(LocalDate date, LocalDate from, LocalDate to) {
        // Both bounds are inclusive; a null date never matches.
        return date != null && !date.isBefore(from) && !date.isAfter(to);
    }

    /**
     * Data sprzedaży faktury: koniec kompletnego okresu sprzedaży, w przeciwnym razie
     * emitowana data sprzedaży, a w jej braku data wystawienia.
     */
    static LocalDate dataSprzedazy(FakturaDb f) {
        // Przy kompletnym okresie sprzedaży brany jest jego koniec.
        if (OkresSprzedazy.kompletny(f)) {
            return f.getOkresSprzedazyDo();
        }
        // Bez kompletnego okresu używamy pojedynczej daty sprzedaży, a w jej braku daty wystawienia.
        if (f.isEmitDataSprzedazy() && f.getDataSprzedazy() != null) {
            return f.getDataSprzedazy();
        }
        return f.getDataWystawienia();
    }

    /** Data kwalifikująca fakturę do okresu według podanej podstawy {@link ExportPeriodBasis}. */
    static LocalDate qualifyingDate(FakturaDb f, ExportPeriodBasis basis) {
        return qualifyingDate(f, basis, true);
    }

    private static LocalDate qualifyingDate(FakturaDb f, ExportPeriodBasis basis, boolean ostrzegaj) {
        if (basis == ExportPeriodBasis.SALE_DATE) {
            return dataSprzedazy(f);
        }
        // Any basis other than sale date or tax period falls back to the issue date.
        if (basis != ExportPeriodBasis.TAX_PERIOD) {
            return f.getDataWystawienia();
        }

        // Sales and purchases use different JPK period rules, so direction decides which resolver
        // is used.
        var kwalifikacja = InvoiceDirectionClassifier.isSalesForExport(f)
                ? JpkPeriodResolver.dlaSprzedazy(f)
                : JpkPeriodResolver.dlaZakupu(f);

        if (ostrzegaj && kwalifikacja.wymagaWeryfikacji()) {
            log.warn("Faktura {}: okres JPK wymaga weryfikacji — {}", f.getNumerFaktury(), kwalifikacja.ostrzezenie());
        }
        return kwalifikacja.data();
    }
}
