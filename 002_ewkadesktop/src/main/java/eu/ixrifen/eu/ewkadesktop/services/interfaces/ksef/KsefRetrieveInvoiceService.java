/*
 * Declares how invoices are retrieved from KSeF, either by subject type within a date range or by
 * a single KSeF number.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef;

import eu.ixrifen.eu.ewkadesktop.exceptions.KsefException;
import eu.ixrifen.eu.ewkadesktop.helpers.KontekstAware;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefPobranieFaktury;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefWynikPobrania;

import java.time.LocalDate;

import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQuerySubjectType;

public interface KsefRetrieveInvoiceService extends KontekstAware{

     /**
      * Declares KsefException, whereas pobierzPoNumerze below declares no checked exception.
      */
     KsefWynikPobrania getInvoices(
            InvoiceQuerySubjectType typPodmiotu,
            LocalDate dataOd,
            LocalDate dataDo) throws KsefException;

    KsefPobranieFaktury pobierzPoNumerze(String numerKsef);
}
