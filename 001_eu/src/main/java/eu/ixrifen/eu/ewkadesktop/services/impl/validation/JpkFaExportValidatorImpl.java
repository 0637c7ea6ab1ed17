/*
 * Checks the sales invoices chosen for JPK_FA export and returns blocking errors and advisory
 * warnings. A missing or malformed buyer identifier is an error; a buyer name or first address
 * line equal to a known placeholder is a warning. Null lists, null elements and invoices not
 * classified as sales for export are skipped.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.validation;

import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceDirectionClassifier;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.validation.JpkFaExportValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Default {@link JpkFaExportValidator}.
 */
public class JpkFaExportValidatorImpl implements JpkFaExportValidator {

    // Heurystyka na placeholder'owe wartości
    private static final Set<String> NAME_PLACEHOLDERS = Set.of(
            "nabywca", "nazwa", "nazwa / opis", "kontrahent", "placeholder"
    );
    /**
     * Compared after trimming and lowercasing, by exact match only.
     */
    private static final Set<String> ADDRESS_PLACEHOLDERS = Set.of(
            "brak adresu", "adres", "placeholder"
    );

    @Override
    public JpkFaValidationResult validate(List<FakturaDb> invoices) {
        List<String> errors   = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // A null list yields an empty result, not an exception.
        if (invoices == null) {
            return new JpkFaValidationResult(errors, warnings);
        }

        for (FakturaDb f : invoices) {
            if (f == null || !InvoiceDirectionClassifier.isSalesForExport(f)) {
                continue;
            }
            // Invoices with a blank number are reported as "(brak nr)".
            String numer = nullSafe(f.getNumerFaktury(), "(brak nr)");

            // 1) NIP nabywcy; bez NIP wymagany inny identyfikator albo oznaczenie osoby fizycznej
            String nip = sanitizeNip(f.getNabywcaNip());
            // A NIP with no digits at all counts as missing. In that case any alternative
            // identifier or a natural-person flag avoids the error.
            if (nip == null) {
                boolean hasAlternativeId = f.isOsobaFizyczna()
                        || f.isNabywcaBrakId()
                        || trimToNull(f.getNabywcaNrVatUe()) != null
                        || trimToNull(f.getNabywcaNrId()) != null;
                if (!hasAlternativeId) {
                    errors.add("Faktura " + numer + ": brak NIP, numeru VAT-UE i identyfikatora nabywcy, a nabywca nie jest oznaczony jako osoba fizyczna. "
                            + "Uzupełnij identyfikator nabywcy albo w formularzu faktury wybierz wariant nabywcy „Osoba fizyczna”.");
                }
            } else if (nip.length() != 10 || nip.matches("0+")) {
                // After stripping non-digits, "PL 000-000-00-00" becomes "0000000000" and is
                // rejected; "123-456-32-18" gives ten digits and passes.
                errors.add("Faktura " + numer + ": niepoprawny NIP nabywcy (placeholder/długość): " + nip);
            }

            // 2) Placeholder nazwy
            String name = lowerTrim(f.getNabywcaNazwa());
            // "  Nabywca " becomes "nabywca" and matches, but "Nabywca Sp." does not.
            if (name != null && NAME_PLACEHOLDERS.contains(name)) {
                warnings.add("Faktura " + numer + ": placeholder w nazwie nabywcy ('"
                        + f.getNabywcaNazwa() + "').");
            }

            // 3) Placeholder adresu
            String addr = lowerTrim(f.getNabywcaAdresL1());
            // Only the first address line is checked.
            if (addr != null && ADDRESS_PLACEHOLDERS.contains(addr)) {
                warnings.add("Faktura " + numer + ": placeholder w adresie nabywcy ('"
                        + f.getNabywcaAdresL1() + "').");
            }
        }
        // The result contains errors and warnings for all checked invoices together, in input
        // order.
        return new JpkFaValidationResult(errors, warnings);
    }

    private static String sanitizeNip(String value) {
        if (value == null) return null;
        // Removes every non-digit, so country prefixes, spaces and dashes disappear.
        String digits = value.replaceAll("[^0-9]", "");
        return digits.isBlank() ? null : digits;
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String t = value.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the user's locale.
     */
    private static String lowerTrim(String value) {
        if (value == null) return null;
        String t = value.trim().toLowerCase(Locale.ROOT);
        return t.isEmpty() ? null : t;
    }

    /**
     * Blank values are treated the same as null.
     */
    private static String nullSafe(String value, String fallback) {
        return value != null && !value.isBlank() ? value : fallback;
    }
}
