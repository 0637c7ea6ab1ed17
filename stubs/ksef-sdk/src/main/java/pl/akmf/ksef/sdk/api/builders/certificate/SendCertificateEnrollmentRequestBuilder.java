// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.api.builders.certificate;

import pl.akmf.ksef.sdk.client.model.certificate.CertificateType;
import pl.akmf.ksef.sdk.client.model.certificate.SendCertificateEnrollmentRequest;

public class SendCertificateEnrollmentRequestBuilder {
    private final SendCertificateEnrollmentRequest request = new SendCertificateEnrollmentRequest();

    public SendCertificateEnrollmentRequestBuilder withCertificateName(String certificateName) {
        request.setCertificateName(certificateName);
        return this;
    }

    public SendCertificateEnrollmentRequestBuilder withCertificateType(CertificateType certificateType) {
        request.setCertificateType(certificateType);
        return this;
    }

    /** PKCS#10 request, DER Base64. */
    public SendCertificateEnrollmentRequestBuilder withCsr(String csr) {
        request.setCsr(csr);
        return this;
    }

    public SendCertificateEnrollmentRequest build() {
        return request;
    }
}
