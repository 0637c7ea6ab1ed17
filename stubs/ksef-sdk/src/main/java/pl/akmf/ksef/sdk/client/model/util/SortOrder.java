// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.util;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum SortOrder {
    @JsonProperty("Asc")
    ASC,
    @JsonProperty("Desc")
    DESC;
}
