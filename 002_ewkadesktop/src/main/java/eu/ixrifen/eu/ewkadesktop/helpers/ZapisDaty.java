package eu.ixrifen.eu.ewkadesktop.helpers;

import java.time.LocalDate;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.time.format.ResolverStyle;
import java.util.List;
import java.util.Locale;

import javafx.util.StringConverter;

/**
 * Konwerter tekstu pola formularza na datę i z powrotem. Zapis używa krótkiego wzorca
 * daty dla danego locale (z rokiem czterocyfrowym); odczyt przyjmuje ten wzorzec,
 * {@code d.M.uuuu} oraz {@code uuuu-M-d}, także bez zer wiodących ({@code 4.08.2026}).
 */
public final class ZapisDaty extends StringConverter<LocalDate> {

    /** Komunikat dla użytkownika przy nieprawidłowej dacie. */
    public static final String KOMUNIKAT = "Nieprawidłowa data. Wpisz np. 4.08.2026 albo 2026-08-04.";

    private final DateTimeFormatter zapis;
    private final List<DateTimeFormatter> odczyt;

    public ZapisDaty() {
        // The default FORMAT locale is read once, when the converter is created.
        this(Locale.getDefault(Locale.Category.FORMAT));
    }

    /**
     * Jawny locale formatu czyni zachowanie niezależnym od domyślnego środowiska. Pole roku
     * wzorca {@code SHORT} zamieniamy na {@code uuuu}, żeby rok nie był dwucyfrowy.
     */
    public ZapisDaty(Locale locale) {
        String wzorzec = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                FormatStyle.SHORT, null, IsoChronology.INSTANCE, locale)
                .replaceAll("y+", "uuuu");
        this.zapis = DateTimeFormatter.ofPattern(wzorzec, locale)
                .withResolverStyle(ResolverStyle.STRICT);
        // The locale pattern is tried first, then d.M.uuuu, then uuuu-M-d; the first one that
        // parses the text wins.
        this.odczyt = List.of(
                zapis,
                DateTimeFormatter.ofPattern("d.M.uuuu").withResolverStyle(ResolverStyle.STRICT),
                DateTimeFormatter.ofPattern("uuuu-M-d").withResolverStyle(ResolverStyle.STRICT));
    }

    @Override
    public String toString(LocalDate data) {
        return data == null ? "" : zapis.format(data);
    }

    @Override
    public LocalDate fromString(String tekst) {
        if (tekst == null || tekst.isBlank()) {
            // Empty or blank text means no date rather than an error.
            return null;
        }
        String wpis = tekst.strip();
        for (DateTimeFormatter wzorzec : odczyt) {
            try {
                return LocalDate.parse(wpis, wzorzec);
            } catch (DateTimeParseException ignorowany) {
                // kolejny wzorzec
            }
        }
        // The exception message is KOMUNIKAT, so it can be shown to the user directly.
        throw new DateTimeParseException(KOMUNIKAT, wpis, 0);
    }

    /**
     * {@code true}, gdy tekst da się sparsować ({@code fromString(tekst)} nie rzuci wyjątku).
     */
    public boolean przyjmuje(String tekst) {
        try {
            fromString(tekst);
            return true;
        } catch (DateTimeParseException ignorowany) {
            return false;
        }
    }
}
