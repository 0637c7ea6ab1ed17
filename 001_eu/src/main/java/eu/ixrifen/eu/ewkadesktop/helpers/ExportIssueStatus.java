/*
 * Classifies a sales invoice for export as issued, draft or sent without confirmation. stan first
 * treats anything that is not an export sale, has a KSeF number or is offline as issued, and
 * otherwise reads the local status. wskazanePozaKsef collects the numbers that other issued
 * invoices point to, and that set is passed into the two-argument stan so referenced invoices
 * count as issued. Numbers are compared after stripping surrounding whitespace.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKorygowanaRef;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Stan faktury sprzedażowej w decyzjach eksportu. Sprzedaż bez numeru KSeF i poza trybem offline
 * jest wystawiona tylko przy statusie ISSUED/ISSUED_OFFLINE albo gdy wskazuje ją inna, wystawiona
 * faktura.
 */
public final class ExportIssueStatus {

    public enum Stan {
        WYSTAWIONA,
        SZKIC,
        WYSLANA_BEZ_POTWIERDZENIA
    }

    private ExportIssueStatus() {
    }

    public static Stan stan(FakturaDb faktura) {
        // With an empty set, only the local status can confirm an invoice.
        return stan(faktura, Set.of());
    }

    public static Stan stan(FakturaDb faktura, Set<String> wskazanePozaKsef) {
        // Null and non-sales invoices come out as issued, so this classification never marks them
        // as drafts.
        if (faktura == null || !InvoiceDirectionClassifier.isSalesForExport(faktura)
                || maTekst(faktura.getNumerKSeF()) || faktura.isTrybOffline()) {
            return Stan.WYSTAWIONA;
        }
        LocalStatus status = faktura.getLocalStatus();
        // Checked before the reference set, so a sent but unconfirmed invoice keeps that state
        // even when another invoice points to it.
        if (status == LocalStatus.SENT_UNCONFIRMED) {
            return Stan.WYSLANA_BEZ_POTWIERDZENIA;
        }
        boolean jednoznaczniePotwierdzona = status == LocalStatus.ISSUED
                || status == LocalStatus.ISSUED_OFFLINE
                || wskazanePozaKsef.contains(numer(faktura.getNumerFaktury()));
        return jednoznaczniePotwierdzona ? Stan.WYSTAWIONA : Stan.SZKIC;
    }

    /**
     * Numery faktur wskazanych przez wystawione faktury sprzedażowe jako faktury zaliczkowe albo jako
     * korygowane poza KSeF, z pominięciem numerów, które same należą do wystawionych faktur.
     */
    public static Set<String> wskazanePozaKsef(Collection<FakturaDb> faktury) {
        Set<String> wystawione = new HashSet<>();
        Set<String> wskazane = new HashSet<>();
        for (FakturaDb faktura : faktury) {
            // Uses the one-argument stan, so an invoice that would count as issued only through
            // references adds no references of its own here.
            if (faktura == null || !InvoiceDirectionClassifier.isSalesForExport(faktura)
                    || stan(faktura) != Stan.WYSTAWIONA) {
                continue;
            }
            dodaj(wystawione, faktura.getNumerFaktury());
            if (faktura.getFakturyZaliczkowe() != null) {
                for (String zaliczka : faktura.getFakturyZaliczkowe()) {
                    dodaj(wskazane, zaliczka);
                }
            }
            if (faktura.isFakturaKorygowanaPozaKsef()) {
                dodaj(wskazane, faktura.getNumerFakturyKorygowanej());
            }
            if (faktura.getDodatkoweFakturyKorygowane() != null) {
                for (FakturaKorygowanaRef korygowana : faktura.getDodatkoweFakturyKorygowane()) {
                    if (korygowana != null && korygowana.isKorygowanaPozaKsef()) {
                        dodaj(wskazane, korygowana.getNumerFaktury());
                    }
                }
            }
        }
        // Example: if issued A names B and B is itself issued, B is removed, leaving only numbers
        // that are not issued on their own.
        wskazane.removeAll(wystawione);
        // Returned as an immutable copy.
        return Set.copyOf(wskazane);
    }

    private static void dodaj(Set<String> numery, String numer) {
        if (maTekst(numer)) {
            numery.add(numer(numer));
        }
    }

    private static String numer(String numer) {
        return numer == null ? "" : numer.strip();
    }

    private static boolean maTekst(String tekst) {
        return tekst != null && !tekst.isBlank();
    }
}
