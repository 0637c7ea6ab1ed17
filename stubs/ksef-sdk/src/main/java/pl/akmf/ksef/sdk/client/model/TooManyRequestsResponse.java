// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model;

import java.time.Duration;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TooManyRequestsResponse {
    private Integer code;
    private String description;
    private List<String> details;
    private Duration recommendedDelay;
    private Integer retryAfterSeconds;
}
