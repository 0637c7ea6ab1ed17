// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.invoice;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum InvoiceQuerySubjectType {
    @JsonProperty("Subject1")
    SUBJECT1("Subject1"),
    @JsonProperty("Subject2")
    SUBJECT2("Subject2"),
    @JsonProperty("Subject3")
    SUBJECT3("Subject3"),
    @JsonProperty("SubjectAuthorized")
    SUBJECTAUTHORIZED("SubjectAuthorized");

    private final String value;

    InvoiceQuerySubjectType(String value) {
        this.value = value;
    }

    /** Name of the value in the KSeF API. */
    public String getValue() {
        return value;
    }
}
