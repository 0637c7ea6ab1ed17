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
public class SessionsQueryResponseItem {
    private String referenceNumber;
    private StatusInfo status;
    private OffsetDateTime dateCreated;
    private OffsetDateTime dateUpdated;
    private OffsetDateTime validUntil;
    private Integer totalInvoiceCount;
    private Integer successfulInvoiceCount;
    private Integer failedInvoiceCount;
}
