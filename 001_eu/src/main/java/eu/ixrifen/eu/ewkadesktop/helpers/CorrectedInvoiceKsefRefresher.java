package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

/**
 * Uzupełnia w korekcie numer KSeF faktury korygowanej, oznaczonej jako spoza KSeF, gdy faktura
 * korygowana z numerem KSeF znajduje się już w bazie.
 */
public final class CorrectedInvoiceKsefRefresher {

    private CorrectedInvoiceKsefRefresher() {
    }

    /** Wyszukiwanie faktury po numerze, NIP sprzedawcy i NIP kontekstu. */
    public interface Lookup {
        FakturaDb poNumerzeISprzedawcy(String numerFaktury, String sprzedawcaNip, String kontekstNip);
    }

    /**
     * Próbuje uzupełnić numer KSeF faktury korygowanej w korekcie.
     *
     * @return {@code true} gdy korekta została zmieniona (i należy ją zapisać).
     */
    public static boolean odswiez(FakturaDb korekta, Lookup lookup) {
        // Returns true only when the correction was changed; every early exit leaves it untouched.
        if (korekta == null || lookup == null) return false;
        if (!korekta.isFakturaKorygowanaPozaKsef()) return false; // faktura korygowana nie jest oznaczona jako spoza KSeF
        // An existing KSeF number is never overwritten, even if the lookup would find a different
        // one.
        if (isNotBlank(korekta.getNumerKsefFakturyKorygowanej())) return false; // numer KSeF już ustawiony -- nie nadpisujemy
        if (!isNotBlank(korekta.getNumerFakturyKorygowanej()) || !isNotBlank(korekta.getSprzedawcaNip()) || !isNotBlank(korekta.getKontekstNip())) {
            return false; // za mało danych, by zidentyfikować fakturę korygowaną
        }
        // Only the invoice number is trimmed; both NIPs are passed as stored.
        FakturaDb korygowana = lookup.poNumerzeISprzedawcy(korekta.getNumerFakturyKorygowanej().trim(), korekta.getSprzedawcaNip(), korekta.getKontekstNip());
        if (korygowana == null || !isNotBlank(korygowana.getNumerKSeF())) {
            return false; // faktura nieznana lub bez numeru KSeF -- nic do uzupełnienia
        }
        korekta.setNumerKsefFakturyKorygowanej(korygowana.getNumerKSeF());
        // The outside-KSeF flag is cleared together with setting the number, so a later call
        // returns false at the first check.
        korekta.setFakturaKorygowanaPozaKsef(false);
        return true;
    }

    private static boolean isNotBlank(String value) {
        return value != null && !value.isBlank();
    }
}
