package eu.ixrifen.eu.ewkadesktop.services.impl.integration;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.helpers.CurrencyRateResolver;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceDirectionClassifier;
import eu.ixrifen.eu.ewkadesktop.helpers.KursNbpPorownanie;
import eu.ixrifen.eu.ewkadesktop.model.dto.ExchangeRateDiscrepancy;
import eu.ixrifen.eu.ewkadesktop.model.dto.ExchangeRateVerificationReport;
import eu.ixrifen.eu.ewkadesktop.model.dto.KursNbp;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.CurrencyConversionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.ExchangeRateVerificationService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Domyślna weryfikacja kursów walut.
 *
 * <p>Porównuje kurs zapisany na fakturze walutowej z kursem NBP, a także VAT w PLN
 * wyliczony wg faktury i wg NBP.
 *
 * <p>Za każdym razem, gdy dokument różni się od NBP, klasa loguje na poziomie
 * <b>WARN</b> linijkę z opisem rozbieżności i dodaje wpis do raportu.
 * Kursu na fakturze nie zmienia.
 */
@Singleton
@Slf4j
public class ExchangeRateVerificationServiceImpl implements ExchangeRateVerificationService {

    private static final int MONEY_SCALE = 2;
    private static final int PCT_SCALE   = 2;

    private final CurrencyConversionService currencyConversionService;

    @Inject
    public ExchangeRateVerificationServiceImpl(CurrencyConversionService currencyConversionService) {
        this.currencyConversionService = currencyConversionService;
    }

    @Override
    public ExchangeRateVerificationReport verify(List<FakturaDb> invoices) {
        // A null or empty list gives the empty report without any logging.
        if (invoices == null || invoices.isEmpty()) return ExchangeRateVerificationReport.empty();

        List<ExchangeRateDiscrepancy> discrepancies = new ArrayList<>();
        int checked    = 0;
        int unverified = 0;

        for (FakturaDb faktura : invoices) {
            if (!CurrencyRateResolver.isForeign(faktura)) continue;

            Optional<BigDecimal> documentRate = CurrencyRateResolver.resolveStored(faktura);
            if (documentRate.isEmpty()) {
                // Faktura walutowa bez wpisanego kursu — brak czego sprawdzać
                unverified++;
                continue;
            }

            // An invoice is counted as checked only when both its stored rate and a positive NBP
            // rate exist; every other foreign invoice lands in unverified, and domestic ones are
            // counted in neither.
            Optional<KursNbp> reference = currencyConversionService.kursNbp(faktura);
            if (reference.isEmpty() || !isPositive(reference.get().kurs())) {
                // Nie jesteśmy w stanie potwierdzić — liczymy jako niesprawdzony,
                // ale nie logujemy WARN (to info, nie problem).
                unverified++;
                continue;
            }

            checked++;
            // Przeliczamy kurs faktury na jednostkę waluty (dzieląc przez przelicznik),
            // żeby porównanie dokumentu z kursem NBP nie zależało od przelicznika.
            BigDecimal perUnit = documentRate.get()
                    .divide(BigDecimal.valueOf(KursNbpPorownanie.przelicznik(
                                    faktura.getKodWaluty(), documentRate.get(), reference.get().kurs())));
            // Porównujemy nie tylko kurs, ale i VAT w PLN — to wychwytuje błąd VAT
            // nawet wtedy, gdy sam kurs zgadza się z NBP.
            java.util.List<KursNbpPorownanie.RoznicaVat> roznice =
                    KursNbpPorownanie.porownaj(faktura, reference.get()).roznice();

            // Exact compareTo, so any difference in the rate at any scale, e.g. 4.3210 vs 4.3211,
            // is a discrepancy; scale alone is not (4.32 equals 4.3200). A VAT difference is
            // enough even when the rates agree.
            if (perUnit.compareTo(reference.get().kurs()) != 0 || !roznice.isEmpty()) {
                discrepancies.add(build(faktura, perUnit, reference.get(),
                        deviationPct(perUnit, reference.get().kurs()), roznice));
            }
        }

        // One summary WARN per call, on top of the per-invoice WARN written by build.
        if (!discrepancies.isEmpty()) {
            log.warn("Weryfikacja kursów: {} z {} sprawdzonych faktur walutowych ma kurs albo VAT w PLN inny niż wg NBP.",
                    discrepancies.size(), checked);
        }

        // The report gets an unmodifiable copy, so later changes to the local list cannot reach
        // it.
        return new ExchangeRateVerificationReport(checked, unverified, List.copyOf(discrepancies));
    }

    @Override
    public List<KursNbpPorownanie.Wynik> niezgodneZNbp(Collection<FakturaDb> invoices) {
        if (invoices == null || invoices.isEmpty()) return List.of();
        List<KursNbpPorownanie.Wynik> niezgodne = new ArrayList<>();
        for (FakturaDb faktura : invoices) {
            if (!CurrencyRateResolver.isForeign(faktura)) continue;
            // Unlike verify, a missing NBP rate is passed on as null and left for porownaj to
            // judge, so such invoices may appear here as mismatched.
            KursNbpPorownanie.Wynik wynik = KursNbpPorownanie.porownaj(
                    faktura, currencyConversionService.kursNbp(faktura).orElse(null));
            if (!wynik.zgodny()) niezgodne.add(wynik);
        }
        return List.copyOf(niezgodne);
    }

    /** Składa raport odchylenia: waluta, kurs dokumentu, kurs NBP z dnia X, odchylenie %. */
    private ExchangeRateDiscrepancy build(FakturaDb faktura, BigDecimal documentRate,
                                          KursNbp reference, BigDecimal deviation,
                                          java.util.List<KursNbpPorownanie.RoznicaVat> roznice) {
        // When neither the gross nor the net amount is positive, the base is zero and both PLN
        // values come out as 0.00.
        BigDecimal base = amountBase(faktura);
        // Wartość faktury po kursie dokumentu i po kursie NBP oraz sumy VAT w PLN
        // wg faktury i wg NBP (gdy są różnice w VAT).
        ExchangeRateDiscrepancy row = new ExchangeRateDiscrepancy(
                faktura.getNumerFaktury(),
                counterparty(faktura),
                faktura.getKodWaluty(),
                documentRate,
                reference.kurs(),
                reference.zDnia() == null ? null : reference.zDnia().toString(),
                deviation,
                money(base.multiply(documentRate)),
                money(base.multiply(reference.kurs())),
                roznice.isEmpty() ? null
                        : roznice.stream().map(KursNbpPorownanie.RoznicaVat::vatPlnFaktury)
                                 .reduce(BigDecimal.ZERO, BigDecimal::add),
                roznice.isEmpty() ? null
                        : roznice.stream().map(KursNbpPorownanie.RoznicaVat::vatPlnNbp)
                                 .reduce(BigDecimal.ZERO, BigDecimal::add));

        log.warn("Faktura {} ({}): kurs z dokumentu {} vs kurs NBP {} z dnia {} — odchylenie {}%. "
                        + "Wartość {} PLN zamiast {} PLN (różnica {} PLN). Kursu nie zmieniam.",
                row.numerFaktury(), row.waluta(),
                row.kursDokumentu(), row.kursNbp(), row.kursNbpZDnia(),
                row.odchyleniePct(),
                row.wartoscWgDokumentu(), row.wartoscWgNbp(), row.roznica());
        return row;
    }

    /** Kwota bazowa: kwota ogółem, gdy jest dodatnia, inaczej suma netto, w ostateczności zero. */
    private static BigDecimal amountBase(FakturaDb faktura) {
        // A zero or negative gross amount falls back to the net sum, so corrective invoices with
        // negative totals get a base of zero.
        if (isPositive(faktura.getKwotaOgol())) return faktura.getKwotaOgol();
        if (isPositive(faktura.getSumaNetto())) return faktura.getSumaNetto();
        return BigDecimal.ZERO;
    }

    /**
     * Druga strona transakcji: przy sprzedaży na eksport nabywca,
     * w pozostałych przypadkach sprzedawca.
     */
    private static String counterparty(FakturaDb faktura) {
        // Export sales show the buyer; every other direction shows the seller.
        return InvoiceDirectionClassifier.isSalesForExport(faktura)
                ? faktura.getNabywcaNazwa() : faktura.getSprzedawcaNazwa();
    }

    /**
     * Absolute deviation relative to the NBP rate, e.g. document 4.40 vs NBP 4.00 gives |0.40| *
     * 100 / 4.00 = 10.00. The caller only reaches here with a positive NBP rate, so the division
     * cannot be by zero.
     */
    private static BigDecimal deviationPct(BigDecimal documentRate, BigDecimal referenceRate) {
        return documentRate.subtract(referenceRate).abs()
                .multiply(BigDecimal.valueOf(100L))
                .divide(referenceRate, PCT_SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal money(BigDecimal v) { return v.setScale(MONEY_SCALE, RoundingMode.HALF_UP); }

    private static boolean isPositive(BigDecimal v) { return v != null && v.signum() > 0; }
}
