// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.session;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SessionsQueryRequest {
    private SessionType sessionType;
    private String referenceNumber;
    private OffsetDateTime dateCreatedFrom;
    private OffsetDateTime dateCreatedTo;
    private OffsetDateTime dateClosedFrom;
    private OffsetDateTime dateClosedTo;
    private List<CommonSessionStatus> statuses;
}
