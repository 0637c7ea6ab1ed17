// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.certificate;

/** A PKCS#10 request (DER, Base64) and its private key (PKCS#8 DER). */
public record CsrResult(String csr, byte[] privateKey) {
}
