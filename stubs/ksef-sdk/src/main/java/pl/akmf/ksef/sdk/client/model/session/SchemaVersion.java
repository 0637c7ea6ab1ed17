// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.session;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum SchemaVersion {
    @JsonProperty("1-0E")
    VERSION_1_0E("1-0E");

    private final String value;

    SchemaVersion(String value) {
        this.value = value;
    }

    /** Name of the value in the KSeF API. */
    public String getValue() {
        return value;
    }
}
