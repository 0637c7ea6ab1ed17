// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.util;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum SortOrder {
    @JsonProperty("Asc")
    ASC("Asc"),
    @JsonProperty("Desc")
    DESC("Desc");

    private final String value;

    SortOrder(String value) {
        this.value = value;
    }

    /** Name of the value in the KSeF API. */
    public String getValue() {
        return value;
    }
}
