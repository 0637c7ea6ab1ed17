package eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef;

import eu.ixrifen.eu.ewkadesktop.exceptions.KsefSendInvoiceException;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import jakarta.xml.bind.JAXBException;

/**
 * Issuing invoices in offline mode.
 */
public interface KsefOfflineInvoiceService {

    /**
     * @return the invoice, its XML and the QR codes.
     */
    WynikWystawienia wystawOffline(FakturaDb faktura, String kontekstId) throws JAXBException, KsefSendInvoiceException;

    /**
     * Issue a technical correction for an offline invoice.
     */
    void korektaTechniczna(FakturaDb faktura) throws Exception;

    /** Result of an offline issuance. */
    record WynikWystawienia(FakturaDb faktura, String invoiceXml, byte[] kodI, byte[] kodII) {}

    /**
     * True if the context is ready for issuing offline invoices.
     */
    boolean gotowyDoWystawianiaOffline(String kontekstId);
}
