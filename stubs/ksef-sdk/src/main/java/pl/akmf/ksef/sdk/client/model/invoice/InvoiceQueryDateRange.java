// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.invoice;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Date range of an invoice query; restrictToPermanentStorageHwmDate keeps it below the storage high-water mark. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InvoiceQueryDateRange {
    private InvoiceQueryDateType dateType;
    private OffsetDateTime from;
    private OffsetDateTime to;
    private Boolean restrictToPermanentStorageHwmDate;

    public InvoiceQueryDateRange(InvoiceQueryDateType dateType, OffsetDateTime from, OffsetDateTime to) {
        this(dateType, from, to, null);
    }
}
