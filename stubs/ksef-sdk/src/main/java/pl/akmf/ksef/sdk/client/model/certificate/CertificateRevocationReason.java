// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.certificate;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum CertificateRevocationReason {
    @JsonProperty("Unspecified")
    UNSPECIFIED("Unspecified"),
    @JsonProperty("Superseded")
    SUPERSEDED("Superseded"),
    @JsonProperty("KeyCompromise")
    KEYCOMPROMISE("KeyCompromise");

    private final String value;

    CertificateRevocationReason(String value) {
        this.value = value;
    }

    /** Name of the value in the KSeF API. */
    public String getValue() {
        return value;
    }
}
