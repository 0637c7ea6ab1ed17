// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.invoice;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InvoicePackagePart {
    private int ordinalNumber;
    private String partName;
    private String method;
    private String url;
    private long partSize;
    private String partHash;
    private long encryptedPartSize;
    private String encryptedPartHash;
    private OffsetDateTime expirationDate;
}
