package eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.List;

/**
 * Mapper modelu {@link FakturaDb} na wiersze eksportu księgowego.
 */
public interface InvoiceAccountingMapper {

    /**
     * Mapuje listę faktur na spłaszczony {@link AccountingExportContent}.
     *
     * @param invoices faktury źródłowe
     * @return zestaw wierszy eksportu
     */
    AccountingExportContent map(List<FakturaDb> invoices);
}
