/*
 * Static helpers shared by the persistence mappers that turn stored strings, byte flags, amounts
 * and dates into the invoice model's types and back. Null or unusable input mostly yields null,
 * empty, false, zero or a default rather than an exception; the two XML date builders are the
 * exceptions and rethrow a DatatypeFactory failure unchecked. Date-times cross in two parts:
 * toLocalDateTime drops the zone, extractTimezoneOffsetMinutes reads it separately, and
 * toXmlDateTime takes it back as offsetMinutes.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.model.fa3.etd.TKodKraju;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import lombok.extern.slf4j.Slf4j;

/**
 * Niestanowy zestaw metod pomocniczych przekształcających wartości (enumy,
 * flagi bajtowe, daty, symbole VAT) potrzebne wielu sub-mapperom. Wszystkie
 * metody są static; klasa nie przechowuje stanu.
 */
@Slf4j
public final class MapperCommons {

    private MapperCommons() {
        /* nie instancjonalizuj */
    }

    // --- Mapowanie ogólne enum<->String ---

    /**
     * Parsuje string do wartości enum. Zwraca empty dla null/blank lub
     * nierozpoznanego kodu (z logiem), zamiast rzucać wyjątek.
     */
    public static <E extends Enum<E>> Optional<E> parseEnum(Class<E> type, String value) {
        if (!hasText(value)) {
            return Optional.empty();
        }
        try {
            // Lookup is exact and case-sensitive, and surrounding spaces are not trimmed, so " X"
            // for a valid constant X still yields empty.
            return Optional.of(Enum.valueOf(type, value));
        } catch (IllegalArgumentException e) {
            // Logged only at debug level, so at normal log levels an unknown stored code drops the
            // field without a trace.
            log.debug("Nieznany kod {} dla {} — pole pominięte", value, type.getSimpleName());
            return Optional.empty();
        }
    }

    public static boolean hasText(String s) {
        // Whitespace-only strings count as having no text, so "  " gives false.
        return s != null && !s.trim().isEmpty();
    }

    /**
     * Usuwa wszystko poza cyframi; zwraca null, gdy nie zostanie żadna cyfra.
     */
    public static String digitsOnly(String value) {
        if (value == null) {
            return null;
        }
        // \D matches every non-digit, so "12-34 a" becomes "1234", while "abc" becomes "" and is
        // returned as null.
        String digits = value.replaceAll("\\D", "");
        return digits.isEmpty() ? null : digits;
    }

    /**
     * Czyści NIP ze znaków niebędących cyframi.
     */
    public static String cleanNip(String nip) {
        if (nip == null) {
            return null;
        }
        // Unlike digitsOnly, a value with no digits yields an empty string, not null.
        return nip.replaceAll("[^0-9]", "");
    }

    /**
     * Odtwarza zbiór identyfikatorów kubełków ze zapisanego stringa
     * (rozdzielanego przecinkami).
     */
    public static Set<String> kubelkiZrodla(FakturaDb db) {
        // A null entity or a blank stored value gives an immutable empty set.
        String zapis = db == null ? null : db.getKubelkiZrodla();
        if (zapis == null || zapis.isBlank()) {
            return Set.of();
        }
        // Items are trimmed and Set.copyOf merges duplicates, so "a, b,a" gives {a, b}. The set is
        // immutable, and an empty item as in "a,,b" becomes an empty-string element.
        return Set.copyOf(Arrays.stream(zapis.split(",")).map(String::trim).toList());
    }

    // --- Predykaty != 0 / != null ---

    public static boolean isPositive(BigDecimal bd) {
        // Strictly greater than zero, so both -1 and 0 give false.
        return bd != null && bd.compareTo(BigDecimal.ZERO) > 0;
    }

    public static boolean isNonZero(BigDecimal bd) {
        // Either sign counts, so -5 is non-zero but not positive, and signum treats 0.00 as zero.
        return bd != null && bd.signum() != 0;
    }

    public static boolean isNotNull(BigDecimal bd) {
        return bd != null;
    }

    public static BigDecimal nullIfZero(BigDecimal value) {
        // signum treats zero of any scale, 0 or 0.00, as zero.
        if (value == null || value.signum() == 0) {
            return null;
        }
        // Non-zero amounts are rounded to two decimals, so 12.345 becomes 12.35 and 7 becomes
        // 7.00.
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    // --- Flagi byte↔boolean (1=true, inne=false) ---

    public static byte toByteFlag1_2(boolean value) {
        // true is stored as 1 and false as 2. fromByteFlag1_2 reads only 1 as true, so both values
        // round-trip, and null or 0 read back as false.
        return value ? (byte) 1 : (byte) 2;
    }

    public static boolean fromByteFlag1_2(Byte b) {
        return b != null && b == 1;
    }

    public static boolean isFlag1(Byte b) {
        return b != null && b == 1;
    }

    /**
     * Mapuje kod kraju na enum TKodKraju. Jeśli kod jest pusty lub nie istnieje,
     * zwraca PL domyślnie.
     */
    public static TKodKraju parseKodKraju(String kod) {
        if (!hasText(kod)) {
            return TKodKraju.PL;
        }
        try {
            // Input is upper-cased first but not trimmed, so "de" is looked up as "DE", while "
            // pl" fails and falls back to PL in the catch.
            return TKodKraju.valueOf(kod.toUpperCase());
        } catch (IllegalArgumentException e) {
            return TKodKraju.PL;
        }
    }

    // --- Daty — konwersje LocalDate/LocalDateTime ↔ XMLGregorianCalendar ---

    public static XMLGregorianCalendar toXmlDate(java.time.LocalDate date) {
        if (date == null) {
            return null;
        }
        try {
            // LocalDate.toString gives the ISO yyyy-MM-dd form, which becomes a date-only calendar
            // without a time zone.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(date.toString());
        } catch (DatatypeConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    public static XMLGregorianCalendar toXmlDateTime(
            java.time.LocalDateTime dateTime, Integer offsetMinutes) {
        if (dateTime == null) {
            return null;
        }
        try {
            // Nanos become a fraction of a second: 500000000 gives 0.500000000, which stripping
            // turns into 0.5. Zero nanos pass null, so no fraction is written.
            BigDecimal fractionalSecond = dateTime.getNano() == 0
                    ? null
                    : BigDecimal.valueOf(dateTime.getNano(), 9).stripTrailingZeros();
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(
                    BigInteger.valueOf(dateTime.getYear()),
                    dateTime.getMonthValue(),
                    dateTime.getDayOfMonth(),
                    dateTime.getHour(),
                    dateTime.getMinute(),
                    dateTime.getSecond(),
                    fractionalSecond,
                    offsetMinutes == null
                            ? javax.xml.datatype.DatatypeConstants.FIELD_UNDEFINED
                            : offsetMinutes);
        } catch (DatatypeConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    public static java.time.LocalDate toLocalDate(XMLGregorianCalendar c) {
        if (c == null) {
            return null;
        }
        // Only year, month and day are read; any time and zone are ignored.
        return java.time.LocalDate.of(c.getYear(), c.getMonth(), c.getDay());
    }

    public static java.time.LocalDateTime toLocalDateTime(XMLGregorianCalendar c) {
        if (c == null) {
            return null;
        }
        int nanos = 0;
        if (c.getFractionalSecond() != null) {
            // The fraction is scaled to nanoseconds and truncated, so 0.1234567891 gives
            // 123456789.
            nanos = c.getFractionalSecond().movePointRight(9).setScale(0, RoundingMode.DOWN).intValueExact();
        }
        // The calendar must carry hour, minute and second, because undefined fields come back as
        // FIELD_UNDEFINED and make LocalDateTime.of throw. The zone is dropped here.
        return java.time.LocalDateTime.of(
                c.getYear(), c.getMonth(), c.getDay(), c.getHour(), c.getMinute(), c.getSecond(), nanos);
    }

    public static Integer extractTimezoneOffsetMinutes(XMLGregorianCalendar c) {
        // A calendar without a zone maps to null, so passing the result to toXmlDateTime restores
        // the same zoneless state.
        if (c == null || c.getTimezone() == javax.xml.datatype.DatatypeConstants.FIELD_UNDEFINED) {
            return null;
        }
        return c.getTimezone();
    }

    /**
     * Mapuje symbol stawki VAT (string) na mnożnik BigDecimal.
     */
    public static BigDecimal parseVatRateMultiplier(String stawkaVat) {
        if (stawkaVat == null || stawkaVat.isBlank()) {
            return BigDecimal.ZERO;
        }
        // Normalisation turns " 23% " into "23" and "7,5" into "7.5" before matching.
        String normalized = stawkaVat.trim().toLowerCase().replace("%", "").replace(",", ".");
        return switch (normalized) {
            case "23" -> new BigDecimal("0.23");
            case "8" -> new BigDecimal("0.08");
            case "5" -> new BigDecimal("0.05");
            case "4" -> new BigDecimal("0.04");
            case "0", "zw", "oo", "np", "0 wdt", "0 wdt/eksport", "0% wdt", "0% wdt/eksport" -> BigDecimal.ZERO;
            default -> {
                try {
                    // Other numbers are divided by 100 at scale 4, so "7.5" gives 0.0750 and
                    // "23.0" gives 0.2300. The latter equals the 0.23 case only by compareTo, not
                    // by equals. Unparsable text gives zero.
                    yield new BigDecimal(normalized).divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
                } catch (NumberFormatException e) {
                    yield BigDecimal.ZERO;
                }
            }
        };
    }
}
