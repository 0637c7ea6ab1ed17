// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.qrcode;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ContextIdentifierType {
    @JsonProperty("Nip")
    NIP("Nip"),
    @JsonProperty("InternalId")
    INTERNALID("InternalId"),
    @JsonProperty("NipVatUe")
    NIPVATUE("NipVatUe"),
    @JsonProperty("PeppolId")
    PEPPOLID("PeppolId");

    private final String value;

    ContextIdentifierType(String value) {
        this.value = value;
    }

    /** Name of the value in the KSeF API. */
    public String getValue() {
        return value;
    }
}
