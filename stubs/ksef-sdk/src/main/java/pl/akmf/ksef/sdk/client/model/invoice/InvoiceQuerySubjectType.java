// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.invoice;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum InvoiceQuerySubjectType {
    @JsonProperty("Subject1")
    SUBJECT1,
    @JsonProperty("Subject2")
    SUBJECT2,
    @JsonProperty("Subject3")
    SUBJECT3,
    @JsonProperty("SubjectAuthorized")
    SUBJECTAUTHORIZED;
}
