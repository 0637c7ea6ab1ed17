/*
 * Translates English XSD validation messages carrying cvc-* codes into Polish sentences. translate
 * strips an optional type-and-number prefix, and translateBody then tries each pattern in turn,
 * building the sentence from its captured groups. simplifyName reduces names to their local part
 * and quote wraps values in apostrophes. A null or blank input, or a message no pattern
 * recognises, comes back unchanged.
 */
package eu.ixrifen.eu.ewkadesktop.helpers.validation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class XsdValidationMessageTranslator {

  /**
   * Matches a single capital letter, a bracketed number and a colon, then captures the rest.
   * Example: 'E [12]: cvc-...' yields the body 'cvc-...'.
   */
  private static final Pattern PREFIX_PATTERN =
      Pattern.compile("^[A-Z] \\[\\d+]:\\s*(.+)$");
  /**
   * translateBody uses matches(), so each pattern has to cover the whole body, and any change in
   * the validator's wording or punctuation makes that pattern miss.
   */
  private static final Pattern INVALID_CONTENT_PATTERN =
      Pattern.compile(
          "cvc-complex-type\\.2\\.4\\.a: Invalid content was found starting with element "
              + "'([^']+)'. One of '([^']+)' is expected\\.");
  private static final Pattern INCOMPLETE_CONTENT_PATTERN =
      Pattern.compile(
          "cvc-complex-type\\.2\\.4\\.b: The content of element '([^']+)' is not complete\\."
              + " One of '([^']+)' is expected\\.");
  private static final Pattern INVALID_DATATYPE_PATTERN =
      Pattern.compile("cvc-datatype-valid\\.1\\.2\\.1: '([^']*)' is not a valid value for '([^']+)'\\.");
  private static final Pattern INVALID_PATTERN_PATTERN =
      Pattern.compile(
          "cvc-pattern-valid: Value '([^']*)' is not facet-valid with respect to pattern '([^']+)'"
              + " for type '([^']+)'\\.");
  /**
   * The trailing .* allows extra text after the period in the enumeration message; the
   * type-mismatch pattern does the same.
   */
  private static final Pattern INVALID_ENUM_PATTERN =
      Pattern.compile(
          "cvc-enumeration-valid: Value '([^']*)' is not facet-valid with respect to enumeration"
              + " '([^']+)'\\..*");
  /**
   * The groups are the value, the actual length, the limit and the type, and only the value and
   * the limit reach the output.
   */
  private static final Pattern MAX_LENGTH_PATTERN =
      Pattern.compile(
          "cvc-maxLength-valid: Value '([^']*)' with length = '(\\d+)' is not facet-valid with respect"
              + " to maxLength '(\\d+)' for type '([^']+)'\\.");
  private static final Pattern MIN_LENGTH_PATTERN =
      Pattern.compile(
          "cvc-minLength-valid: Value '([^']*)' with length = '(\\d+)' is not facet-valid with respect"
              + " to minLength '(\\d+)' for type '([^']+)'\\.");
  private static final Pattern ATTRIBUTE_NOT_ALLOWED_PATTERN =
      Pattern.compile(
          "cvc-complex-type\\.3\\.2\\.2: Attribute '([^']+)' is not allowed to appear in element"
              + " '([^']+)'\\.");
  private static final Pattern ATTRIBUTE_REQUIRED_PATTERN =
      Pattern.compile(
          "cvc-complex-type\\.4: Attribute '([^']+)' must appear on element '([^']+)'\\.");
  private static final Pattern TYPE_MISMATCH_PATTERN =
      Pattern.compile("cvc-type\\.3\\.1\\.3: The value '([^']*)' of element '([^']+)' is not valid\\..*");

  private XsdValidationMessageTranslator() {
  }

  /**
   * Null or blank input is returned as given, so a null input also gives null.
   */
  public static String translate(String rawMessage) {
    if (rawMessage == null || rawMessage.isBlank()) {
      return rawMessage;
    }
    String messageBody = extractMessageBody(rawMessage);
    String translated = translateBody(messageBody);
    // When nothing matched, the full raw message is returned with its prefix included.
    return translated != null ? translated : rawMessage;
  }

  private static String extractMessageBody(String rawMessage) {
    Matcher matcher = PREFIX_PATTERN.matcher(rawMessage);
    // Without the prefix, the whole message is treated as the body.
    return matcher.matches() ? matcher.group(1) : rawMessage;
  }

  /**
   * Patterns are tried in declaration order and the first match wins; a null result means that
   * none matched.
   */
  private static String translateBody(String messageBody) {
    Matcher invalidContentMatcher = INVALID_CONTENT_PATTERN.matcher(messageBody);
    if (invalidContentMatcher.matches()) {
      return "Nieprawidłowa struktura XML. W tym miejscu pojawił się element "
          + quote(simplifyName(invalidContentMatcher.group(1)))
          + ", ale oczekiwano "
          + simplifyExpected(invalidContentMatcher.group(2))
          + ".";
    }

    Matcher incompleteContentMatcher = INCOMPLETE_CONTENT_PATTERN.matcher(messageBody);
    if (incompleteContentMatcher.matches()) {
      return "Brakuje wymaganych danych w elemencie "
          + quote(simplifyName(incompleteContentMatcher.group(1)))
          + ". Oczekiwano "
          + simplifyExpected(incompleteContentMatcher.group(2))
          + ".";
    }

    Matcher invalidDatatypeMatcher = INVALID_DATATYPE_PATTERN.matcher(messageBody);
    if (invalidDatatypeMatcher.matches()) {
      return "Wartość "
          + quote(invalidDatatypeMatcher.group(1))
          + " ma nieprawidłowy format dla typu "
          + quote(simplifyName(invalidDatatypeMatcher.group(2)))
          + ".";
    }

    // The regular expression and type captured in groups 2 and 3 are left out of the Polish text.
    Matcher invalidPatternMatcher = INVALID_PATTERN_PATTERN.matcher(messageBody);
    if (invalidPatternMatcher.matches()) {
      return "Wartość "
          + quote(invalidPatternMatcher.group(1))
          + " nie pasuje do wymaganego formatu pola.";
    }

    Matcher invalidEnumMatcher = INVALID_ENUM_PATTERN.matcher(messageBody);
    if (invalidEnumMatcher.matches()) {
      return "Wartość "
          + quote(invalidEnumMatcher.group(1))
          + " nie należy do dozwolonej listy wartości.";
    }

    Matcher maxLengthMatcher = MAX_LENGTH_PATTERN.matcher(messageBody);
    if (maxLengthMatcher.matches()) {
      return "Wartość "
          + quote(maxLengthMatcher.group(1))
          + " jest zbyt długa. Maksymalna długość to "
          + maxLengthMatcher.group(3)
          + " znaków.";
    }

    Matcher minLengthMatcher = MIN_LENGTH_PATTERN.matcher(messageBody);
    if (minLengthMatcher.matches()) {
      return "Wartość "
          + quote(minLengthMatcher.group(1))
          + " jest zbyt krótka. Minimalna długość to "
          + minLengthMatcher.group(3)
          + " znaków.";
    }

    Matcher attributeNotAllowedMatcher = ATTRIBUTE_NOT_ALLOWED_PATTERN.matcher(messageBody);
    if (attributeNotAllowedMatcher.matches()) {
      return "Atrybut "
          + quote(simplifyName(attributeNotAllowedMatcher.group(1)))
          + " nie jest dozwolony w elemencie "
          + quote(simplifyName(attributeNotAllowedMatcher.group(2)))
          + ".";
    }

    Matcher attributeRequiredMatcher = ATTRIBUTE_REQUIRED_PATTERN.matcher(messageBody);
    if (attributeRequiredMatcher.matches()) {
      return "Brakuje wymaganego atrybutu "
          + quote(simplifyName(attributeRequiredMatcher.group(1)))
          + " w elemencie "
          + quote(simplifyName(attributeRequiredMatcher.group(2)))
          + ".";
    }

    Matcher typeMismatchMatcher = TYPE_MISMATCH_PATTERN.matcher(messageBody);
    if (typeMismatchMatcher.matches()) {
      return "Wartość "
          + quote(typeMismatchMatcher.group(1))
          + " w elemencie "
          + quote(simplifyName(typeMismatchMatcher.group(2)))
          + " jest niezgodna z oczekiwanym typem danych.";
    }

    return null;
  }

  /**
   * Braces become spaces, then the text is trimmed and runs of whitespace are collapsed to one
   * space. Example: {P_1, P_2} becomes 'P_1, P_2'. Namespace qualifiers inside the list are kept.
   */
  private static String simplifyExpected(String expected) {
    String normalized = expected.replace('{', ' ')
        .replace('}', ' ')
        .trim()
        .replaceAll("\\s+", " ");
    return quote(normalized);
  }

  private static String simplifyName(String name) {
    // The name is cut after the last '}' or ':', whichever comes later, so both {ns}Name and
    // prefix:Name reduce to Name. Example: in 'tns:Faktura' the colon is at index 3, which gives
    // 'Faktura'. A name containing neither character is only trimmed.
    int namespaceEnd = Math.max(name.lastIndexOf('}'), name.lastIndexOf(':'));
    String simplified = namespaceEnd >= 0 ? name.substring(namespaceEnd + 1) : name;
    return simplified.trim();
  }

  private static String quote(String value) {
    return "'" + value + "'";
  }
}
