package eu.ixrifen.eu.ewkadesktop.exceptions;

/**
 * KSeF nie zwrócił statusu wysłanej faktury w czasie oczekiwania. Faktura mogła zostać przyjęta,
 * więc nie wolno jej wysyłać ponownie.
 */
public class KsefStatusPendingException extends KsefException {

    /**
     * Both reference numbers go into the message so the invoice can be looked up in KSeF later
     * instead of being sent again.
     */
    public KsefStatusPendingException(String sessionReferenceNumber, String invoiceReferenceNumber) {
        super("KSeF nie zwrócił statusu faktury (sesja " + sessionReferenceNumber
                + ", numer referencyjny " + invoiceReferenceNumber + ")");
    }
}
