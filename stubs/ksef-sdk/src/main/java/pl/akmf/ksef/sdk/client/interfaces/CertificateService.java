// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.interfaces;

/** Local certificate helpers of the SDK; this program binds the service but calls none of them. */
public interface CertificateService {
}
