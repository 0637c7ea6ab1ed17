/*
 * Checks tax identifiers typed by a user and returns an Optional holding a Polish error message,
 * empty when the input passes. Each check strips whitespace and hyphens through normalize before
 * testing the format. The Polish NIP also gets a weighted mod-11 checksum. EU VAT and foreign TIN
 * checks first confirm the country code against enum constants, then look at the number.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.model.fa3.TKodyKrajowUE;
import eu.ixrifen.eu.ewkadesktop.model.fa3.etd.TKodKraju;

import java.util.Optional;

public final class TaxIdValidator {

    /**
     * Weights for the first nine digits; the tenth digit is the check digit.
     */
    private static final int[] NIP_WEIGHTS = {6, 5, 7, 2, 3, 4, 5, 6, 7};

    private TaxIdValidator() {
    }

    public static String normalize(String raw) {
        // Removes every whitespace character and hyphen, so "123-456 78 19" becomes "1234567819";
        // null becomes an empty string.
        return raw == null ? "" : raw.replaceAll("[\\s\\-]", "");
    }

    public static Optional<String> validatePolishNip(String raw) {
        String nip = normalize(raw);
        if (nip.isEmpty()) {
            return Optional.of("Pusty NIP.");
        }
        if (!nip.matches("\\d{10}")) {
            return Optional.of("NIP musi składać się z 10 cyfr.");
        }
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += (nip.charAt(i) - '0') * NIP_WEIGHTS[i];
        }
        // Example: for nine ones the sum is 6+5+7+2+3+4+5+6+7 = 45, and 45 % 11 = 1, so
        // "1111111111" passes.
        int checksum = sum % 11;
        // A remainder of 10 can never equal a single check digit, so such a NIP is always
        // rejected.
        if (checksum == 10) {
            return Optional.of("Niepoprawny NIP (suma kontrolna).");
        }
        if (checksum != nip.charAt(9) - '0') {
            return Optional.of("Niepoprawny NIP (suma kontrolna).");
        }
        return Optional.empty();
    }

    public static boolean isValidPolishNip(String raw) {
        return validatePolishNip(raw).isEmpty();
    }

    public static Optional<String> validateUePrefix(String prefiks) {
        if (isBlank(prefiks)) {
            return Optional.of("Brak prefiksu UE.");
        }
        try {
            // Only the trimmed, upper-cased code is tested; an unknown code makes valueOf throw,
            // and the catch below turns that into the message.
            TKodyKrajowUE.valueOf(prefiks.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return Optional.of("Niepoprawny prefiks UE (kod kraju): " + prefiks);
        }
        return Optional.empty();
    }

    public static Optional<String> validateVatUe(String prefiks, String numer) {
        Optional<String> prefiksError = validateUePrefix(prefiks);
        if (prefiksError.isPresent()) {
            return prefiksError;
        }
        if (isBlank(numer)) {
            return Optional.of("Brak numeru VAT UE.");
        }
        String normalized = normalize(numer);
        // Counted after normalizing, so "AB 12-34" is six characters and passes.
        if (!normalized.matches("[A-Za-z0-9]{4,15}")) {
            return Optional.of("Numer VAT UE musi mieć 4-15 znaków alfanumerycznych.");
        }
        return Optional.empty();
    }

    public static Optional<String> validateForeignTin(String kodKraju, String nrId) {
        if (isBlank(kodKraju)) {
            return Optional.of("Brak kodu kraju nadania TIN.");
        }
        try {
            TKodKraju.valueOf(kodKraju.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return Optional.of("Niepoprawny kod kraju: " + kodKraju);
        }
        if (isBlank(nrId)) {
            return Optional.of("Brak zagranicznego identyfikatora podatkowego.");
        }
        String normalized = normalize(nrId);
        // A value such as "-" passes isBlank but normalizes to an empty string, so it fails here.
        if (normalized.length() < 1 || normalized.length() > 50) {
            return Optional.of("Zagraniczny TIN musi mieć 1-50 znaków.");
        }
        return Optional.empty();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
