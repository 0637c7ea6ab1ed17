// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.invoice;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum InvoiceQueryDateType {
    @JsonProperty("Issue")
    ISSUE,
    @JsonProperty("Invoicing")
    INVOICING,
    @JsonProperty("PermanentStorage")
    PERMANENTSTORAGE;
}
