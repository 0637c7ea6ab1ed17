// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.api.services;

import pl.akmf.ksef.sdk.client.interfaces.CertificateService;

/** Bound by the program's KSeF module; it calls none of the SDK's certificate helpers. */
public class DefaultCertificateService implements CertificateService {
}
