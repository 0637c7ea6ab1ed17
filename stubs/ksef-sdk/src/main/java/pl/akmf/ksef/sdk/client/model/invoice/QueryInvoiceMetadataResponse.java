// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.invoice;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryInvoiceMetadataResponse {
    private Boolean hasMore;
    private Boolean isTruncated;
    private OffsetDateTime permanentStorageHwmDate;
    private List<InvoiceMetadata> invoices;
}
