package eu.ixrifen.eu.ewkadesktop.exceptions;

import java.util.List;

import lombok.Getter;

/**
 * Wysyłka faktury do KSeF nie powiodła się albo KSeF ją odrzucił. Kod 0 oznacza błąd po stronie
 * programu, bez kodu KSeF.
 */
@Getter
public class KsefSendInvoiceException extends KsefException {

    /** Kod statusu KSeF (np. 440 — duplikat); 0, gdy brak kodu. */
    private final int errorCode;

    /** Przy duplikacie: numer referencyjny sesji, w której wysłano oryginał. */
    private final String originalSessionReferenceNumber;

    /** Przy duplikacie: numer KSeF oryginału. */
    private final String originalKsefNumber;

    /** Opis statusu zwrócony przez KSeF. */
    private final String ksefDescription;

    /** Szczegóły odrzucenia z KSeF; nigdy {@code null}. */
    private final List<String> details;

    /**
     * For failures without a KSeF reply. The duplicate fields and ksefDescription stay null, and
     * details becomes an empty list.
     */
    public KsefSendInvoiceException(int errorCode, String message) {
        this(errorCode, message, null, null, null, null);
    }

    public KsefSendInvoiceException(int errorCode,
                                    String message,
                                    String originalSessionReferenceNumber,
                                    String originalKsefNumber,
                                    String ksefDescription,
                                    List<String> details) {
        // The message becomes the exception text. The description KSeF returned is kept apart in
        // ksefDescription.
        super(message);
        this.errorCode = errorCode;
        this.originalSessionReferenceNumber = originalSessionReferenceNumber;
        this.originalKsefNumber = originalKsefNumber;
        this.ksefDescription = ksefDescription;
        // Missing details become an empty list, so callers can call isEmpty() and stream() directly.
        this.details = details == null ? List.of() : details;
    }
}
