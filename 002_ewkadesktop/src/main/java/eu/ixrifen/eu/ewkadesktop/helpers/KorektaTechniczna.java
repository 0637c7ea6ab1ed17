package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.Map;

/**
 * Rozpoznanie faktury offline odrzuconej przez KSeF, która wymaga korekty
 * technicznej, oraz opis przyczyny odrzucenia.
 */
public final class KorektaTechniczna {

    /** Klucz metadanych ze skrótem odrzuconej faktury. */
    public static final String META_SKROT = "invoiceHash";
    /** Klucz metadanych z kodem statusu KSeF. */
    static final String META_KOD_STATUSU = "statusCode";
    /** Klucz metadanych z opisem statusu KSeF. */
    static final String META_OPIS_STATUSU = "statusDescription";

    private KorektaTechniczna() {
        // klasa narzędziowa
    }

    /**
     * Czy faktura wymaga korekty technicznej: offline, bez numeru KSeF,
     * ze statusem {@code ERROR} i zapisanym skrótem odrzuconej wysyłki.
     */
    public static boolean wymagana(FakturaDb faktura) {
        // All conditions must hold; an invoice that already has a KSeF number never needs
        // correction, even with status ERROR.
        return faktura != null
                && faktura.isTrybOffline()
                && (faktura.getNumerKSeF() == null || faktura.getNumerKSeF().isBlank())
                && faktura.getLocalStatus() == LocalStatus.ERROR
                && skrotOdrzuconej(faktura) != null;
    }

    /** Skrót odrzuconej wysyłki albo {@code null}, gdy go brak. */
    public static String skrotOdrzuconej(FakturaDb faktura) {
        // A blank hash counts as absent, so wymagana and callers see only null or a real value.
        String skrot = metadana(faktura, META_SKROT);
        return skrot != null && !skrot.isBlank() ? skrot : null;
    }

    /**
     * Przyczyna odrzucenia złożona z kodu i opisu statusu KSeF zapisanych
     * w metadanych faktury.
     */
    public static String przyczynaOdrzucenia(FakturaDb faktura) {
        // Missing invoice or metadata yield null here, ending in the generic "no reason" text.
        String kod = metadana(faktura, META_KOD_STATUSU);
        String opis = metadana(faktura, META_OPIS_STATUSU);
        boolean maKod = kod != null && !kod.isBlank();
        boolean maOpis = opis != null && !opis.isBlank();
        if (maKod && maOpis) {
            return "KSeF " + kod + ": " + opis;
        }
        // A description alone is returned without the KSeF prefix.
        if (maOpis) {
            return opis;
        }
        if (maKod) {
            return "KSeF " + kod + " (bez opisu — ten kod nie niesie szczegółów przyczyny)";
        }
        return "KSeF nie podał przyczyny odrzucenia";
    }

    private static String metadana(FakturaDb faktura, String klucz) {
        if (faktura == null) {
            return null;
        }
        Map<String, String> metadane = faktura.getMetadata();
        return metadane == null ? null : metadane.get(klucz);
    }
}
