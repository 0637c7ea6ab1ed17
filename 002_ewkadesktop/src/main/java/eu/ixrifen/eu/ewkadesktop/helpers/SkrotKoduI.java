package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Wybór skrótu dla kodu QR I.
 *
 * <p>Faktura może mieć zapisane dwa skróty: {@code invoiceHash} oraz
 * {@code ksefInvoiceHash}. Dla faktury objętej regułą wybierany jest ten,
 * który odpowiada bieżącemu zapisanemu XML; gdy żaden nie pasuje, kod QR I
 * nie jest pokazywany.
 */
public final class SkrotKoduI {

    /**
     * Klucz metadanych ze skrótem zwróconym przy pobraniu faktury po numerze KSeF.
     */
    public static final String ZNACZNIK_POBRANIA_PO_NUMERZE = "pobraniePoNumerze.skrot";

    public static final String BRAK_ZGODNEGO_SKROTU =
        "Żaden zapisany skrót nie odpowiada bieżącemu XML tej faktury, więc kod QR I nie jest pokazywany. "
            + "Pobierz fakturę ponownie po numerze KSeF.";

    public static final String BRAK_ZGODNEGO_SKROTU_WIZUALIZACJA =
        "Nie przygotowano wizualizacji: żaden zapisany skrót nie odpowiada bieżącemu XML tej faktury, więc kod QR I byłby błędny. "
            + "Pobierz fakturę ponownie po numerze KSeF.";

    /**
     * The fallback hash used for invoices that the rule does not cover.
     */
    private static final String H1 = "invoiceHash";
    private static final String H2 = "ksefInvoiceHash";

    private SkrotKoduI() {
    }

    /**
     * @param skrot       skrót, który trafia do kodu QR; {@code null} ma dwa powody:
     *                    brak zapisanego skrótu ({@code brakZgodnego == false}) albo
     *                    świadomy brak kodu po niezgodności ({@code brakZgodnego == true})
     * @param brakZgodnego {@code true} wtedy i tylko wtedy, gdy kod został pominięty, bo
     *                    żaden skrót nie odpowiada zapisanemu XML
     */
    public record Wybor(String skrot, boolean brakZgodnego) {
    }

    /**
     * @param faktura     faktura, dla której wybierany jest skrót
     * @param zapisanyXml dostawca bieżącego zapisanego XML — wołany tylko przy
     *                    fakturze objętej regułą
     */
    public static Wybor wybierz(FakturaDb faktura, Supplier<String> zapisanyXml) {
        // Without metadata there is nothing to choose, and this is not treated as a mismatch.
        if (faktura == null || faktura.getMetadata() == null) {
            return new Wybor(null, false);
        }
        Map<String, String> metadane = faktura.getMetadata();
        if (!objetaRegula(faktura)) {
            return new Wybor(metadane.get(H1), false);
        }
        // The XML supplier is called only here, once the rule applies.
        String xml = zapisanyXml.get();
        if (xml == null || xml.isEmpty()) {
            return new Wybor(null, true);
        }
        String biezacy = SkrotKsef.zTekstu(xml);
        // The KSeF hash is tried before invoiceHash.
        if (SkrotKsef.zgodne(metadane.get(H2), biezacy)) {
            return new Wybor(metadane.get(H2), false);
        }
        if (SkrotKsef.zgodne(metadane.get(H1), biezacy)) {
            return new Wybor(metadane.get(H1), false);
        }
        return new Wybor(null, true);
    }

    /**
     * Objęta regułą: faktura nie jest w trybie offline, skrót zapisany przy
     * pobraniu po numerze odpowiada {@code ksefInvoiceHash}, a {@code invoiceHash}
     * jest poprawnym skrótem różnym od niego.
     */
    public static boolean objetaRegula(FakturaDb faktura) {
        if (faktura == null) {
            return false;
        }
        Map<String, String> metadane = faktura.getMetadata();
        // Offline invoices, marked by either the flag or a stored kodIUrl, are never covered.
        if (metadane == null || faktura.isTrybOffline() || metadane.containsKey("offline.kodIUrl")) {
            return false;
        }
        String h1 = metadane.get(H1);
        String h2 = metadane.get(H2);
        // The rule applies only when the hash recorded at download by number equals
        // ksefInvoiceHash. A missing or invalid value on either side means the invoice is not
        // covered.
        if (!SkrotKsef.zgodne(metadane.get(ZNACZNIK_POBRANIA_PO_NUMERZE), h2)) {
            return false;
        }
        return SkrotKsef.zdekoduj(h1).isPresent() && !SkrotKsef.zgodne(h1, h2);
    }
}
