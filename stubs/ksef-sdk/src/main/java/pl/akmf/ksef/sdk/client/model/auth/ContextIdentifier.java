// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Who the session acts for: the identifier type and its value, e.g. a NIP. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContextIdentifier {
    private IdentifierType type;
    private String value;

    public enum IdentifierType {
        @JsonProperty("Nip")
        NIP,
        @JsonProperty("InternalId")
        INTERNALID,
        @JsonProperty("NipVatUe")
        NIPVATUE
    }
}
