package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Argumenty jednego wywołania narzędzia MCP (obiekt {@code arguments} z {@code tools/call}).
 *
 * <p>Brak argumentu i {@code null} znaczą to samo. Tekst jest przycinany, a pusty tekst czytany
 * jako {@code null}. Wartość złego typu albo postaci kończy się {@link McpToolException}
 * z nazwą parametru; w obiektach zagnieżdżonych nazwa ma ścieżkę, np. {@code pozycje[2].ilosc}
 * (pozycje tablic liczone od 1).
 */
public final class McpArgs {

    /**
     * Holds parsed JSON values: String, Number, Boolean, List or Map.
     */
    private final Map<String, Object> values;
    /** Ścieżka obiektu w argumentach wywołania, z kropką na końcu; pusta na najwyższym poziomie. */
    private final String prefix;

    public McpArgs(Map<String, Object> arguments) {
        this(arguments, "");
    }

    private McpArgs(Map<String, Object> values, String prefix) {
        // A null argument map behaves like a call with no arguments.
        this.values = values == null ? Map.of() : values;
        this.prefix = prefix;
    }

    /** Czy argument jest podany (także pusty tekst, który czyści pole). */
    public boolean has(String name) {
        // A key whose value is null counts as absent. An empty string counts as present, even
        // though text() returns null for it.
        return values.get(name) != null;
    }

    /** Nazwa parametru do komunikatu, ze ścieżką obiektu zagnieżdżonego. */
    public String path(String name) {
        return prefix + name;
    }

    /** Tekst przycięty; {@code null}, gdy brak albo pusty. Liczba i wartość logiczna jako tekst. */
    public String text(String name) {
        Object value = values.get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof String s) {
            return McpTexts.nullIfBlank(s);
        }
        if (value instanceof Number || value instanceof Boolean) {
            // toPlainString avoids exponent notation: a BigDecimal of 1E+3 becomes "1000".
            return value instanceof BigDecimal d ? d.toPlainString() : value.toString();
        }
        // Lists and objects cannot be read as text.
        throw badValue(name);
    }

    public String requiredText(String name) {
        String value = text(name);
        if (value == null) {
            throw missing(name);
        }
        return value;
    }

    public boolean bool(String name, boolean defaultValue) {
        Object value = values.get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof String s) {
            // Only true and false are accepted, in any letter case and after trimming. "1" or
            // "yes" is a bad value.
            switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "true":
                    return true;
                case "false":
                    return false;
                default:
                    break;
            }
        }
        throw badValue(name);
    }

    /** Liczba całkowita; {@code null}, gdy brak. */
    public Long longValue(String name) {
        BigDecimal value = decimal(name);
        if (value == null) {
            return null;
        }
        try {
            // Fails for a fractional part or for a value outside the long range. For example 2.5
            // is rejected, while 2.0 gives 2.
            return value.longValueExact();
        } catch (ArithmeticException e) {
            throw badValue(name);
        }
    }

    public long requiredLong(String name) {
        Long value = longValue(name);
        if (value == null) {
            throw missing(name);
        }
        return value;
    }

    /**
     * Liczba całkowita z domyślną wartością, gdy brak; wartość spoza zakresu jest sprowadzana
     * do najbliższej granicy.
     */
    public int intValue(String name, int defaultValue, int min, int max) {
        Long value = longValue(name);
        if (value == null) {
            return defaultValue;
        }
        // Clamped while still a long, so the int cast cannot overflow. For example, with min 1 and
        // max 100, a value of 500 gives 100 and -3 gives 1.
        return (int) Math.max(min, Math.min(max, value));
    }

    /** Liczba dziesiętna; {@code null}, gdy brak. */
    public BigDecimal decimal(String name) {
        Object value = values.get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal d) {
            return d;
        }
        try {
            // Through the text form, so a double such as 0.1 keeps its shortest decimal form.
            if (value instanceof Number n) {
                // NaN and Infinity have no decimal form, so they end up in badValue.
                return new BigDecimal(n.toString());
            }
            if (value instanceof String s) {
                // A blank string throws NumberFormatException here and is a bad value, unlike in
                // text(), where it counts as absent.
                return new BigDecimal(s.trim());
            }
        } catch (NumberFormatException e) {
            throw badValue(name);
        }
        // Booleans, lists and objects are not numbers.
        throw badValue(name);
    }

    /** Data w formacie RRRR-MM-DD; {@code null}, gdy brak. */
    public LocalDate date(String name) {
        String value = text(name);
        if (value == null) {
            return null;
        }
        try {
            // Only the ISO form is accepted, so a month or day without a leading zero is rejected.
            return LocalDate.parse(value);
        } catch (DateTimeParseException e) {
            throw new McpToolException("Parametr " + path(name) + " ma złą wartość " + value
                    + ": podaj datę w formacie RRRR-MM-DD.");
        }
    }

    /** Obiekt zagnieżdżony; {@code null}, gdy brak. */
    public McpArgs object(String name) {
        Object value = values.get(name);
        if (value == null) {
            return null;
        }
        // The nested object's prefix becomes this name, so its errors read, for example,
        // klient.nip.
        return nested(value, path(name), name);
    }

    /** Tablica obiektów; pusta lista, gdy brak. */
    public List<McpArgs> objects(String name) {
        Object value = values.get(name);
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof List<?> list)) {
            throw badValue(name);
        }
        List<McpArgs> result = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            // Indexes in paths start at 1. An element that is not an object is reported under the
            // array's name, without its index.
            result.add(nested(list.get(i), path(name) + "[" + (i + 1) + "]", name));
        }
        return result;
    }

    /**
     * String keys are assumed. The cast does not check them.
     */
    @SuppressWarnings("unchecked")
    private McpArgs nested(Object value, String path, String name) {
        if (!(value instanceof Map<?, ?> map)) {
            throw badValue(name);
        }
        // The trailing dot lets path(name) simply append the field name.
        return new McpArgs((Map<String, Object>) map, path + ".");
    }

    private McpToolException missing(String name) {
        return new McpToolException("Brak wymaganego parametru " + path(name) + ".");
    }

    private McpToolException badValue(String name) {
        return new McpToolException("Parametr " + path(name) + " ma złą wartość.");
    }
}
