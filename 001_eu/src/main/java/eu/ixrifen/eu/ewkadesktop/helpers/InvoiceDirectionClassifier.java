package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

/** Rozstrzyga kierunek faktury względem NIP-u referencyjnego: sprzedaż, zakup albo
 *  żadna z tych ról. */
public final class InvoiceDirectionClassifier {

    private InvoiceDirectionClassifier() {
    }

    public static boolean isSales(String referenceNip, FakturaDb faktura) {
        return faktura != null && isSales(referenceNip, faktura.getSprzedawcaNip());
    }

    public static boolean isSales(String referenceNip, String sellerNip) {
        String reference = TaxIdValidator.normalize(referenceNip);
        // An empty reference never matches, so a blank reference is neither sales nor purchase.
        return !reference.isEmpty() && reference.equalsIgnoreCase(TaxIdValidator.normalize(sellerNip));
    }

    public static boolean isPurchase(String referenceNip, FakturaDb faktura) {
        return faktura != null && isPurchase(referenceNip, faktura.getSprzedawcaNip(), faktura.getNabywcaNip());
    }

    public static boolean isPurchase(String referenceNip, String sellerNip, String buyerNip) {
        String reference = TaxIdValidator.normalize(referenceNip);
        // Sales takes precedence: if the reference is both seller and buyer, the invoice is sales,
        // not purchase.
        return !reference.isEmpty()
                && !isSales(referenceNip, sellerNip)
                && reference.equalsIgnoreCase(TaxIdValidator.normalize(buyerNip));
    }

    /** Sprzedaż do eksportu: dokumenty poza rejestrami VAT (proforma) są pomijane;
     *  faktura z pustym kontekstem liczy się jako sprzedaż. */
    public static boolean isSalesForExport(FakturaDb faktura) {
        // Proformas are excluded before the context is even read.
        if (faktura == null || isOutsideVatRecords(faktura)) {
            return false;
        }
        // An empty context defaults to sales, so such invoices are exported as sales and never as
        // purchases.
        if (TaxIdValidator.normalize(faktura.getKontekstNip()).isEmpty()) {
            return true;
        }
        return isSales(faktura.getKontekstNip(), faktura);
    }

    /** Zakup do eksportu: te same wykluczenia co sprzedaż; pusty kontekst nie
     *  kwalifikuje się jako zakup. */
    public static boolean isPurchaseForExport(FakturaDb faktura) {
        if (faktura == null || isOutsideVatRecords(faktura)) {
            return false;
        }
        if (TaxIdValidator.normalize(faktura.getKontekstNip()).isEmpty()) {
            return false;
        }
        return isPurchase(faktura.getKontekstNip(), faktura);
    }

    private static boolean isOutsideVatRecords(FakturaDb faktura) {
        return InvoiceTypeHelper.isProforma(faktura.getRodzajFaktury());
    }
}
