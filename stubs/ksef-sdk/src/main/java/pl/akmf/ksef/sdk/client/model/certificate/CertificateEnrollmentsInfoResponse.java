// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.certificate;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Subject data KSeF wants in the CSR of a certificate enrolment. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CertificateEnrollmentsInfoResponse {
    private String commonName;
    private String givenName;
    private String surname;
    private String serialNumber;
    private String uniqueIdentifier;
    private String organizationName;
    private String organizationIdentifier;
    private String countryName;
    private List<String> givenNames;
}
