package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

/**
 * Korekty techniczne: które faktury offline ich wymagają i skąd brać dane
 * odrzuconej wysyłki (metadane statusu).
 */
public final class KorektaTechniczna {

    /** Skrót odrzuconej wysyłki (klucz w metadanych statusu). */
    public static final String META_SKROT = "invoiceHash";
    /** Kod statusu z odpowiedzi sesji. */
    static final String META_KOD_STATUSU = "statusCode";
    /** Opis/przyczyna odrzucenia z odpowiedzi sesji. */
    static final String META_OPIS_STATUSU = "statusDescription";

    private KorektaTechniczna() { }

    /**
     * Czy faktura czeka na korektę techniczną: faktura offline bez numeru KSeF,
     * w stanie {@code LocalStatus.ERROR} i ze znanym skrótem odrzuconej wysyłki.
     */
    public static boolean wymagana(FakturaDb faktura) {
        // All five conditions must hold; a non-blank KSeF number means the invoice was already
        // accepted and needs no technical correction.
        return faktura != null
                && faktura.isTrybOffline()
                && (faktura.getNumerKSeF() == null || faktura.getNumerKSeF().isBlank())
                && faktura.getLocalStatus() == LocalStatus.ERROR
                && skrotOdrzuconej(faktura) != null;
    }

    /**
     * Skrót odrzuconej wysyłki z metadanych albo {@code null}, gdy go brak.
     */
    public static String skrotOdrzuconej(FakturaDb faktura) {
        String skrot = metadana(faktura, META_SKROT);
        // A blank hash counts as missing, so wymagana() turns false without a usable hash.
        return (skrot == null || skrot.isBlank()) ? null : skrot;
    }

    /**
     * Czytelna przyczyna odrzucenia z kodu i opisu statusu KSeF. Bez żadnych
     * metadanych wprost mówi, że KSeF nic nie podał.
     */
    public static String przyczynaOdrzucenia(FakturaDb faktura) {
        String kod = metadana(faktura, META_KOD_STATUSU);
        String opis = metadana(faktura, META_OPIS_STATUSU);
        boolean maKod = kod != null && !kod.isBlank();
        boolean maOpis = opis != null && !opis.isBlank();
        // Order of preference: code and description, then description alone, then code alone with
        // a note, then a fixed text.
        if (maKod && maOpis) {
            return "KSeF " + kod + ": " + opis;
        }
        if (maOpis) {
            return opis;
        }
        if (maKod) {
            return "KSeF " + kod
                    + " (bez opisu — ten kod nie niesie szczegółów przyczyny)";
        }
        return "KSeF nie podał przyczyny odrzucenia";
    }

    private static String metadana(FakturaDb faktura, String klucz) {
        // Null invoice and null metadata both give null, so the public methods accept a null
        // invoice.
        if (faktura == null) {
            return null;
        }
        var metadata = faktura.getMetadata();
        return metadata == null ? null : metadata.get(klucz);
    }
}
