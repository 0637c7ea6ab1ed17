/*
 * Declares retrieval of invoices from KSeF for the current context: a list query by subject type
 * and date range, and a lookup by KSeF number.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef;

import eu.ixrifen.eu.ewkadesktop.exceptions.KsefException;
import eu.ixrifen.eu.ewkadesktop.helpers.KontekstAware;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.LocalDate;
import java.util.List;

import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;

public interface KsefRetrieveInvoiceService extends KontekstAware {

    public List<FakturaDb> getInvoices(InvoiceQuerySubjectType type, LocalDate dateFrom, LocalDate dateTo) throws KsefException;

    /**
     * Returns nothing, so the caller gets no invoice back from this call.
     */
    public void getInvoiceByKsefNumber(String ksefNumber) throws KsefException;

}
