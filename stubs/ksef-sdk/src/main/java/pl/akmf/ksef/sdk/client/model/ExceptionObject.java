// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model;

import java.time.OffsetDateTime;
import java.util.List;

import pl.akmf.ksef.sdk.client.ExceptionDetails;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExceptionObject {
    private String serviceCode;
    private String serviceCtx;
    private String serviceName;
    private String referenceNumber;
    private OffsetDateTime timestamp;
    private List<ExceptionDetails> exceptionDetailList;
}
