package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

/**
 * Czy numer VAT UE SPRZEDAWCY ma obowiązkowy prefiks {@code PL}: faktura WDT
 * albo pozycja ze stawką {@code np II}.
 */
public final class SellerVatUePrefixPolicy {

    private SellerVatUePrefixPolicy() {
    }

    /**
     * A null invoice gives false from hasArt100Service; how WdtDetector handles null is decided by
     * WdtDetector.
     */
    public static boolean requiresPlPrefix(FakturaDb invoice) {
        return WdtDetector.isWdtInvoice(invoice) || hasArt100Service(invoice);
    }

    private static boolean hasArt100Service(FakturaDb invoice) {
        if (invoice == null || invoice.getPozycje() == null) return false;
        return invoice.getPozycje().stream().anyMatch(SellerVatUePrefixPolicy::isNpII);
    }

    // Stawka `np II`; normalizeVatRateCode sprowadza kod stawki do stałej postaci.
    private static boolean isNpII(FakturaPozycja pozycja) {
        // The rate is compared after normalisation to the lowercase "np ii", so the comparison
        // only works if normalizeVatRateCode maps every spelling of the rate onto that form.
        return pozycja != null && "np ii".equals(InvoicePriceHelper.normalizeVatRateCode(pozycja.getStawkaVat()));
    }
}
