// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.session;

import java.time.OffsetDateTime;

import pl.akmf.ksef.sdk.client.model.StatusInfo;
import pl.akmf.ksef.sdk.client.model.invoice.InvoicingMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SessionInvoiceStatusResponse {
    private Integer ordinalNumber;
    private String invoiceNumber;
    private String ksefNumber;
    private String referenceNumber;
    private String invoiceHash;
    private String invoiceFileName;
    private OffsetDateTime acquisitionDate;
    private OffsetDateTime invoicingDate;
    private OffsetDateTime permanentStorageDate;
    private String upoDownloadUrl;
    private OffsetDateTime upoDownloadUrlExpirationDate;
    private InvoicingMode invoicingMode;
    private StatusInfo status;
}
