// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.system;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * KSeF number: {NIP 10 digits}-{yyyyMMdd}-{12 hex}-{2 hex checksum}; the checksum is CRC-8 (polynomial 0x07,
 * initial value 0x00) of the first 32 characters, written as two upper-case hex digits.
 */
public final class KSeFNumberValidator {

    private static final Pattern FORMAT = Pattern.compile("^[0-9]{10}-[0-9]{8}-[0-9A-F]{12}-[0-9A-F]{2}$");
    private static final int DATA_LENGTH = 32;

    private KSeFNumberValidator() {
    }

    public record ValidationResult(boolean isValid, String message) {
    }

    public static ValidationResult isValid(String ksefNumber) {
        if (ksefNumber == null || ksefNumber.isBlank()) {
            return new ValidationResult(false, "Numer KSeF jest pusty");
        }
        if (!FORMAT.matcher(ksefNumber).matches()) {
            return new ValidationResult(false, "Numer KSeF ma niepoprawny format");
        }
        String expected = checksum(ksefNumber.substring(0, DATA_LENGTH));
        String given = ksefNumber.substring(DATA_LENGTH + 1);
        return expected.equals(given)
                ? new ValidationResult(true, null)
                : new ValidationResult(false, "Niepoprawna suma kontrolna numeru KSeF");
    }

    /** The two-hex-digit checksum of the first 32 characters of a KSeF number. */
    public static String checksum(String first32Characters) {
        int crc = 0;
        for (byte b : first32Characters.getBytes(StandardCharsets.UTF_8)) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return String.format("%02X", crc);
    }
}
