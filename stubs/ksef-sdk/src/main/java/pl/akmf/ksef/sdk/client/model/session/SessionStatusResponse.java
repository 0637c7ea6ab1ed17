// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.session;

import java.time.OffsetDateTime;

import pl.akmf.ksef.sdk.client.model.StatusInfo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SessionStatusResponse {
    private StatusInfo status;
    private OffsetDateTime dateCreated;
    private OffsetDateTime dateUpdated;
    private OffsetDateTime validUntil;
    private UpoResponse upo;
    private Integer invoiceCount;
    private Integer successfulInvoiceCount;
    private Integer failedInvoiceCount;
}
