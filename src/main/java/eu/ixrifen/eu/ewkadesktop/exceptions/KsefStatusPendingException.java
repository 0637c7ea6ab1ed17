package eu.ixrifen.eu.ewkadesktop.exceptions;

import lombok.Getter;

/**
 * KSeF nie zwrócił statusu wysłanej faktury w czasie oczekiwania. Faktura mogła zostać przyjęta,
 * więc nie wolno jej wysyłać ponownie.
 */
@Getter
public class KsefStatusPendingException extends KsefException {

    private final String sessionReferenceNumber;
    private final String invoiceReferenceNumber;

    public KsefStatusPendingException(String sessionReferenceNumber, String invoiceReferenceNumber) {
        super("KSeF nie zwrócił statusu faktury (sesja " + sessionReferenceNumber
                + ", numer referencyjny " + invoiceReferenceNumber + ")");
        this.sessionReferenceNumber = sessionReferenceNumber;
        this.invoiceReferenceNumber = invoiceReferenceNumber;
    }
}
