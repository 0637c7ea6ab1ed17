/*
 * Feeds four unsaved invoices to ExchangeRateVerificationServiceImpl and checks the report it
 * builds. The service is assembled by hand from CurrencyConversionServiceImpl and
 * KursyWalutServiceImpl, without a program context. The rates come from GustawApiStub, whose
 * address is published through GUSTAW_API_URL for the duration of the class.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixrifen.eu.ewkadesktop.model.dto.ExchangeRateDiscrepancy;
import eu.ixrifen.eu.ewkadesktop.model.dto.ExchangeRateVerificationReport;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.impl.gustaw.KursyWalutServiceImpl;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.gustaw.GustawApiStub;

/** The exchange-rate verification report against NBP rates served by the stand-in API. */
class ExchangeRateVerificationServiceImplTest {

    private static GustawApiStub api;

    @BeforeAll
    static void startApi() throws Exception {
        String key = System.getenv("GUSTAW_API");
        // A key from GUSTAW_API is used when set and not blank, else PLACEHOLDER_KEY; port 0 picks
        // a free port, read back through baseUrl().
        api = GustawApiStub.start(0, key == null || key.isBlank() ? GustawApiStub.PLACEHOLDER_KEY : key,
                Path.of(GustawApiStub.DEFAULT_DATA_FILE));
        System.setProperty("GUSTAW_API_URL", api.baseUrl());
    }

    @AfterAll
    static void stopApi() {
        System.clearProperty("GUSTAW_API_URL");
        api.close();
    }

    private static FakturaDb faktura(String numer, String waluta, LocalDate dzien, String kurs) {
        FakturaDb f = new FakturaDb();
        f.setNumerFaktury(numer);
        f.setKodWaluty(waluta);
        f.setDataWystawienia(dzien);
        f.setDataObowiazkuPodatkowego(dzien);
        f.setKwotaOgol(new BigDecimal("1000.00"));
        f.setSprzedawcaNazwa("Dostawca");
        // A null rate leaves kursWalutyZ null, and a foreign-currency invoice without a rate is
        // counted as unverified rather than checked.
        f.setKursWalutyZ(kurs == null ? null : new BigDecimal(kurs));
        return f;
    }

    @Test
    void findsInvoiceWithWrongRate() {
        // Built directly, so no database or context is involved.
        ExchangeRateVerificationServiceImpl service = new ExchangeRateVerificationServiceImpl(
                new CurrencyConversionServiceImpl(new KursyWalutServiceImpl()));

        ExchangeRateVerificationReport report = service.verify(List.of(
                // Rate day Sunday 2025-03-09: no quotation, the last one is Friday's 4.1839 — matches.
                faktura("FA/1", "EUR", LocalDate.of(2025, 3, 10), "4.1839"),
                // Rate day 2025-03-05 (NBP 4.1785), but the invoice carries 4.2718 — wrong.
                faktura("FA/2", "EUR", LocalDate.of(2025, 3, 6), "4.2718"),
                // No rate on the document: nothing to check.
                faktura("FA/3", "USD", LocalDate.of(2025, 3, 6), null),
                faktura("FA/4", "PLN", LocalDate.of(2025, 3, 6), null)));

        // The checked ones are FA/1 and FA/2, the foreign invoices that carry a rate. FA/4 in PLN
        // is neither checked nor unverified.
        assertEquals(2, report.checkedCount());
        // Only FA/3 is unverified: it is in USD with no rate to compare.
        assertEquals(1, report.unverifiedCount());
        assertEquals(1, report.discrepancies().size());
        ExchangeRateDiscrepancy d = report.discrepancies().get(0);
        assertEquals("FA/2", d.numerFaktury());
        assertEquals(0, new BigDecimal("4.1785").compareTo(d.kursNbp()));
        // The date of the NBP table used, as an ISO string, is the rate day, here the day before
        // the invoice date.
        assertEquals("2025-03-05", d.kursNbpZDnia());
        // (4.2718 − 4.1785) / 4.1785 × 100 = 0.0933 / 4.1785 × 100 ≈ 2.2328, expected as exactly
        // 2.23, so the deviation is relative to the NBP rate and rounded to two places.
        assertEquals(0, new BigDecimal("2.23").compareTo(d.odchyleniePct()));
    }
}
