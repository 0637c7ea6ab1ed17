// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.xml;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;

/** How KSeF finds the signer in the signing certificate. */
@XmlEnum
public enum SubjectIdentifierTypeEnum {
    @XmlEnumValue("certificateSubject")
    CERTIFICATE_SUBJECT,
    @XmlEnumValue("certificateFingerprint")
    CERTIFICATE_FINGERPRINT
}
