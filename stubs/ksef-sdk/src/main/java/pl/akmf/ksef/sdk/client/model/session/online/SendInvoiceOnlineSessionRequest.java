// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.session.online;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SendInvoiceOnlineSessionRequest {
    private String invoiceHash;
    private long invoiceSize;
    private String encryptedInvoiceHash;
    private long encryptedInvoiceSize;
    private String encryptedInvoiceContent;
    private boolean offlineMode;
    private String hashOfCorrectedInvoice;
}
