// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.invoice;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum InvoicingMode {
    @JsonProperty("Online")
    ONLINE("Online"),
    @JsonProperty("Offline")
    OFFLINE("Offline");

    private final String value;

    InvoicingMode(String value) {
        this.value = value;
    }

    /** Name of the value in the KSeF API. */
    public String getValue() {
        return value;
    }
}
