// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum PublicKeyCertificateUsage {
    @JsonProperty("KsefTokenEncryption")
    KSEFTOKENENCRYPTION("KsefTokenEncryption"),
    @JsonProperty("SymmetricKeyEncryption")
    SYMMETRICKEYENCRYPTION("SymmetricKeyEncryption");

    private final String value;

    PublicKeyCertificateUsage(String value) {
        this.value = value;
    }

    /** Name of the value in the KSeF API. */
    public String getValue() {
        return value;
    }
}
