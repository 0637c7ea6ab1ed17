package eu.ixrifen.eu.ewkadesktop.helpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import pl.akmf.ksef.sdk.system.KSeFNumberValidator;

/**
 * Walidacja i rozbiór numeru KSeF.
 */
public final class NumerKsef {

    /** Komunikat dla niepoprawnego numeru KSeF. */
    public static final String KOMUNIKAT_BLEDU = "Wpisz poprawny numer KSeF.";

    /**
     * Struktura numeru KSeF.
     *
     * <ul>
     *   <li>NIP wystawcy 10 cyfr,</li>
     *   <li>rok, miesiąc i dzień 8 cyfr,</li>
     *   <li>identyfikator wewnętrzny 12 znaków heksadecymalnych,</li>
     *   <li>suma kontrolna 2 znaki heksadecymalne.</li>
     * </ul>
     */
    private static final Pattern WZORZEC = Pattern.compile("^[0-9]{10}-[0-9]{8}-[0-9A-F]{12}-[0-9A-F]{2}$");

    private static final DateTimeFormatter DATA = DateTimeFormatter.BASIC_ISO_DATE;

    private NumerKsef() {
        // klasa narzędziowa
    }

    /**
     * Numer przycięty i zamieniony na wielkie litery, jeśli ma poprawny format
     * i sumę kontrolną; w przeciwnym razie pusty.
     */
    public static Optional<String> normalizuj(String wpisany) {
        if (wpisany == null) {
            return Optional.empty();
        }
        // Locale.ROOT keeps upper-casing independent of the system locale.
        String numer = wpisany.strip().toUpperCase(Locale.ROOT);
        if (!WZORZEC.matcher(numer).matches()) {
            return Optional.empty();
        }

        // suma kontrolna sprawdzana przez SDK
        if (!KSeFNumberValidator.isValid(numer).isValid()) {
            return Optional.empty();
        }
        return Optional.of(numer);
    }

    /** Data zapisana wewnątrz numeru. */
    public static Optional<LocalDate> data(String numer) {
        try {
            // Characters 11–18 hold the date, e.g. "1234567890-20240115-..." gives 2024-01-15;
            // null numer is not handled.
            return Optional.of(LocalDate.parse(numer.substring(11, 19), DATA));
        } catch (DateTimeParseException | IndexOutOfBoundsException e) {
            // numer za krótki albo z niepoprawną datą
            return Optional.empty();
        }
    }
}
