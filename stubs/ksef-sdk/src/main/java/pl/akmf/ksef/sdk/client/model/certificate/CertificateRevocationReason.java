// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.certificate;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum CertificateRevocationReason {
    @JsonProperty("Unspecified")
    UNSPECIFIED,
    @JsonProperty("Superseded")
    SUPERSEDED,
    @JsonProperty("KeyCompromise")
    KEYCOMPROMISE;
}
