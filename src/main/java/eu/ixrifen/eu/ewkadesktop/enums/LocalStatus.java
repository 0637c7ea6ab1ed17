package eu.ixrifen.eu.ewkadesktop.enums;

/**
 * Lokalny status faktury. W bazie ({@code faktury.local_status}) zapisywany jest kod liczbowy,
 * a nie nazwa stałej — zapytania SQL porównują kody wprost (np. {@code local_status IN (1, 4, 5)}),
 * dlatego kodów nie wolno zmieniać ani używać ponownie.
 */
public enum LocalStatus {
    /** Szkic, jeszcze niewystawiony. */
    DRAFT(0),
    /** Wystawiona w trybie offline, czeka na przesłanie do KSeF. */
    ISSUED_OFFLINE(1),
    /** Wysłana i przyjęta przez KSeF. */
    ISSUED(2),
    /** Przygotowana do wysyłki. */
    PREPARED_TO_SEND(3),
    /** Wysyłka zakończona błędem. */
    ERROR(4),
    /** Wysłana, ale KSeF nie potwierdził jeszcze jej przyjęcia. */
    SENT_UNCONFIRMED(5);

    private final int code;

    LocalStatus(int code) {
        this.code = code;
    }

    /** Kod zapisywany w kolumnie {@code local_status}. */
    public int getCode() {
        return code;
    }

    /**
     * Status o podanym kodzie z bazy; {@code null} daje {@code null}.
     *
     * @throws IllegalArgumentException gdy kod nie odpowiada żadnemu statusowi
     */
    public static LocalStatus fromCode(Integer code) {
        // A null column value maps to null rather than to an error.
        if (code == null) {
            return null;
        }
        for (LocalStatus status : values()) {
            // code is unboxed here, so the comparison is by value, not by Integer identity.
            if (status.code == code) {
                return status;
            }
        }
        // Unknown codes fail loudly instead of falling back to some status.
        throw new IllegalArgumentException("Nieznany kod statusu lokalnego: " + code);
    }
}
