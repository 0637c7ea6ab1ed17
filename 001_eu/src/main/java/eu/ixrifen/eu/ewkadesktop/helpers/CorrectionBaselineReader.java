package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.Map;

/**
 * Odczytuje stan przed korektą z nagłówka faktury korygowanej.
 *
 * <p>Odczyt jest pomijany (→ {@code null}) gdy:
 * <ul>
 *   <li>korekta wskazuje dodatkowe faktury korygowane,</li>
 *   <li>faktury korygowanej nie znaleziono,</li>
 *   <li>faktura korygowana sama jest korektą,</li>
 *   <li>do faktury korygowanej wystawiono już inne korekty.</li>
 * </ul>
 */
public final class CorrectionBaselineReader {

    private CorrectionBaselineReader() {
    }

    /**
     * Kwoty per stawka VAT z nagłówka faktury korygowanej albo {@code null} — patrz opis klasy.
     */
    public static Map<String, AdvanceSettlementCalculator.KwotyStawki> stanPrzed(FakturaDb korekta,
                                                                                 FakturaLookup lookup) {
        if (korekta == null || lookup == null) return null;
        // Wiele faktur korygowanych — jeden nagłówek nie daje stanu przed.
        if (korekta.getDodatkoweFakturyKorygowane() != null && !korekta.getDodatkoweFakturyKorygowane().isEmpty()) {
            return null;
        }
        // Lookup by KSeF number comes first; the plain number is tried only when the KSeF number
        // is blank or finds nothing.
        FakturaDb korygowana = znajdzPrzywoływaną(korekta, lookup);
        if (korygowana == null) return null;
        // Faktura korygowana jest sama korektą — jej nagłówek nie jest stanem przed.
        if (InvoiceTypeHelper.isCorrection(korygowana.getRodzajFaktury())) return null;
        // Do faktury korygowanej wystawiono już inne korekty — nagłówek jest nieaktualny.
        if (lookup.maWystawioneKorekty(korygowana, korekta)) return null;
        // Reached only for a single, uncorrected, non-correction original, so its header is taken
        // as the state before.
        return HeaderRateBuckets.odczytaj(korygowana);
    }

    private static FakturaDb znajdzPrzywoływaną(FakturaDb korekta, FakturaLookup lookup) {
        String ksef = korekta.getNumerKsefFakturyKorygowanej();
        if (ksef != null && !ksef.isBlank()) {
            FakturaDb znaleziona = lookup.poNumerzeKsef(ksef);
            if (znaleziona != null) return znaleziona;
        }
        String numer = korekta.getNumerFakturyKorygowanej();
        if (numer != null && !numer.isBlank()) {
            return lookup.poNumerze(numer);
        }
        return null;
    }
}
