// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.invoice;

import java.time.OffsetDateTime;

import pl.akmf.ksef.sdk.client.model.StatusInfo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InvoiceExportStatus {
    private StatusInfo status;
    private OffsetDateTime completedDate;
    private InvoicePackage packageParts;
}
