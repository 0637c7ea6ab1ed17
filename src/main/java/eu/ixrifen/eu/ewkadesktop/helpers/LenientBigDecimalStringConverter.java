package eu.ixrifen.eu.ewkadesktop.helpers;

import java.math.BigDecimal;

import javafx.util.StringConverter;

/**
 * Konwerter kwot dla pól formularza, wyrozumiały dla zapisu użytkownika: przecinek albo kropka
 * jako separator dziesiętny, spacje (także twarde) jako separator tysięcy. Pusty tekst oznacza
 * {@code null}; tekst, który nie jest liczbą, kończy się {@link NumberFormatException}.
 * Bezstanowy — jedną instancję mogą dzielić wszystkie pola.
 */
public class LenientBigDecimalStringConverter extends StringConverter<BigDecimal> {

    @Override
    public String toString(BigDecimal value) {
        // The plain form never uses an exponent, so the text passes the amount field filter.
        return value == null ? "" : value.toPlainString();
    }

    @Override
    public BigDecimal fromString(String text) {
        if (text == null) {
            return null;
        }
        // Java's \s does not match U+00A0 or U+202F, so they are listed separately. Example: "1
        // 234,50" becomes "1234.50". A dot is never a thousands separator: "1.234,50" becomes
        // "1.234.50" and throws.
        String cleaned = text.replaceAll("[\\s\\u00A0\\u202F]", "").replace(',', '.');
        if (cleaned.isEmpty()) {
            return null;
        }
        // Exponent forms such as "1e3" are accepted.
        return new BigDecimal(cleaned);
    }
}
