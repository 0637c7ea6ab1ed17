// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.invoice;

import java.time.OffsetDateTime;
import java.util.List;

import pl.akmf.ksef.sdk.client.model.session.batch.CompressionType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InvoicePackage {
    private int invoiceCount;
    private long size;
    private CompressionType compressionType;
    private List<InvoicePackagePart> parts;
    private Boolean isTruncated;
    private OffsetDateTime lastIssueDate;
    private OffsetDateTime lastInvoicingDate;
    private OffsetDateTime lastPermanentStorageDate;
}
