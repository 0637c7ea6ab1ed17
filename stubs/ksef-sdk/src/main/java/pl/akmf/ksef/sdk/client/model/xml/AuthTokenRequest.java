// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The XML document signed (XAdES) for certificate authentication. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement(name = "AuthTokenRequest", namespace = AuthTokenRequest.NAMESPACE)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"challenge", "contextIdentifier", "subjectIdentifierType"})
public class AuthTokenRequest {
    public static final String NAMESPACE = "http://ksef.mf.gov.pl/auth/token/2.0";

    @XmlElement(name = "Challenge", namespace = NAMESPACE, required = true)
    private String challenge;
    @XmlElement(name = "ContextIdentifier", namespace = NAMESPACE, required = true)
    private ContextIdentifier contextIdentifier;
    @XmlElement(name = "SubjectIdentifierType", namespace = NAMESPACE, required = true)
    private SubjectIdentifierTypeEnum subjectIdentifierType;

    /** One of: Nip, InternalId, NipVatUe. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ContextIdentifier {
        @XmlElement(name = "Nip", namespace = NAMESPACE)
        private String nip;
        @XmlElement(name = "InternalId", namespace = NAMESPACE)
        private String internalId;
        @XmlElement(name = "NipVatUe", namespace = NAMESPACE)
        private String nipVatUe;
    }
}
