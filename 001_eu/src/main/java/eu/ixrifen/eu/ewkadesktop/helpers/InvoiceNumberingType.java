package eu.ixrifen.eu.ewkadesktop.helpers;

/**
 * Rodzaj dokumentu w cyklu numeracji: faktury zwykłe (dyskryminator {@code MAIN}), ich
 * korekty ({@code KOR}) oraz proformy ({@code PRO}).
 *
 * {@code MAIN} nie rozszerza wzorca numeru; korekta i proforma dostają swój prefiks.
 */
public enum InvoiceNumberingType {

    /** Faktura zwykła — wzorzec nie jest rozszerzany. */
    MAIN("MAIN", null),
    /** Korekta faktury — wzorzec dostaje prefiks KOR. */
    KOREKTA("KOR", "KOR"),
    /** Proforma — wzorzec dostaje prefiks PRO. */
    PROFORMA("PRO", "PRO");

    /** Separatory oddzielające początek wzorca od reszty. */
    private static final String SEPARATORS = "/-._";
    /** Separator wstawiany po prefiksie, gdy wzorzec nie zawiera żadnego separatora. */
    private static final char DEFAULT_SEPARATOR = '/';
    /** Początek wzorca zastępowany prefiksem zamiast doklejania go przed nim. */
    private static final String REPLACEABLE_HEAD = "FV";

    private final String discriminator;
    private final String prefix; // null = nie rozszerzamy wzorca

    InvoiceNumberingType(String discriminator, String prefix) {
        this.discriminator = discriminator;
        this.prefix = prefix;
    }

    /** Wartość dyskryminatora (`MAIN` / `KOR` / `PRO`). */
    public String discriminator() {
        return discriminator;
    }

    /**
     * Zwraca rodzaj o danym dyskryminatorze (bez rozróżniania wielkości liter); pusty lub
     * nieznany → {@link #MAIN}.
     */
    public static InvoiceNumberingType fromDiscriminator(String discriminator) {
        if (discriminator == null || discriminator.isBlank()) {
            return MAIN;
        }
        for (InvoiceNumberingType t : values()) {
            // Input is trimmed and compared ignoring case, so " kor " resolves to KOREKTA.
            if (t.discriminator.equalsIgnoreCase(discriminator.trim())) {
                return t;
            }
        }
        return MAIN; // nieznany dyskryminator traktuj bezpiecznie jak fakturę zwykłą
    }

    public static InvoiceNumberingType forInvoiceType(String rodzajFaktury) {
        // Proforma is checked before correction, so a type matching both is numbered as a
        // proforma.
        if (InvoiceTypeHelper.isProforma(rodzajFaktury)) {
            return PROFORMA;
        }
        if (InvoiceTypeHelper.isCorrection(rodzajFaktury)) {
            return KOREKTA;
        }
        return MAIN;
    }

    /**
     * Czy ten rodzaj pasuje do danego rodzaju faktury. Korzysta z {@link #forInvoiceType}, więc faktury o nieznanym rodzaju klasyfikują się jako MAIN.
     */
    public boolean matches(String rodzajFaktury) {
        return forInvoiceType(rodzajFaktury) == this;
    }

    /**
     * Dokleja prefiks rodzaju do wzorca numeru. Jeśli wzorzec zaczyna się od „FV" przed
     * pierwszym separatorem, ten początek jest zastępowany prefiksem; w przeciwnym razie
     * prefiks i separator (pierwszy z wzorca albo domyślny) są dodawane na początku.
     */
    public String resolvePattern(String wzor) {
        if (prefix == null || wzor == null || wzor.isBlank()) {
            return wzor;
        }
        int separatorIndex = indexOfSeparator(wzor);
        // Example: "FV/[numer]/[rok]" for KOREKTA becomes "KOR/[numer]/[rok]"; a pattern starting
        // with a separator is not treated as having an FV head.
        if (separatorIndex > 0 && REPLACEABLE_HEAD.equalsIgnoreCase(wzor.substring(0, separatorIndex))) {
            return prefix + wzor.substring(separatorIndex);
        }
        char separator = separatorIndex >= 0 ? wzor.charAt(separatorIndex) : DEFAULT_SEPARATOR;
        // Example: "[numer]-[rok]" becomes "PRO-[numer]-[rok]"; with no separator at all "[numer]"
        // becomes "PRO/[numer]".
        return prefix + separator + wzor;
    }

    /**
     * Indeks pierwszego separatora poza nawiasami kwadratowymi zmiennych wzorca, albo -1.
     */
    private static int indexOfSeparator(String wzor) {
        int depth = 0;
        for (int i = 0; i < wzor.length(); i++) {
            char c = wzor.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                // Brackets are counted so that separators inside variable names such as [rok_kr]
                // are ignored; a stray ']' cannot drive the depth below zero.
                depth = Math.max(0, depth - 1);
            } else if (depth == 0 && SEPARATORS.indexOf(c) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
