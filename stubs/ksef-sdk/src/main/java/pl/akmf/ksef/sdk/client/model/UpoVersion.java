// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum UpoVersion {
    @JsonProperty("upo-v4-2")
    UPO_4_2("upo-v4-2"),
    @JsonProperty("upo-v4-3")
    UPO_4_3("upo-v4-3");

    private final String value;

    UpoVersion(String value) {
        this.value = value;
    }

    /** Value of the X-KSeF-Feature header that asks for this UPO version. */
    public String value() {
        return value;
    }
}
