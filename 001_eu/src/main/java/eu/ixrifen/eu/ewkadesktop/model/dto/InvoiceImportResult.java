/*
 * Reports how the import of one file ended; only a success carries the imported FakturaDb.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

public record InvoiceImportResult(
        Status status,
        String fileName,
        String reason,
        FakturaDb importedInvoice
) {
    /**
     * Among the factories, only success() attaches an invoice. rejected() accepts any status,
     * SUCCESS included.
     */
    public enum Status {
        SUCCESS,
        REJECTED_PURCHASE,
        REJECTED_XSD,
        REJECTED_DUPLICATE,
        ERROR
    }

    /**
     * The reason is an empty string, not null.
     */
    public static InvoiceImportResult success(String fileName, FakturaDb invoice) {
        return new InvoiceImportResult(Status.SUCCESS, fileName, "", invoice);
    }

    /**
     * The caller picks the status, and importedInvoice is null.
     */
    public static InvoiceImportResult rejected(Status status, String fileName, String reason) {
        return new InvoiceImportResult(status, fileName, reason, null);
    }

    public static InvoiceImportResult error(String fileName, String reason) {
        return new InvoiceImportResult(Status.ERROR, fileName, reason, null);
    }
}
