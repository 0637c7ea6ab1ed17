// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.session;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum SessionType {
    @JsonProperty("Online")
    ONLINE("Online"),
    @JsonProperty("Batch")
    BATCH("Batch");

    private final String value;

    SessionType(String value) {
        this.value = value;
    }

    /** Name of the value in the KSeF API. */
    public String getValue() {
        return value;
    }
}
