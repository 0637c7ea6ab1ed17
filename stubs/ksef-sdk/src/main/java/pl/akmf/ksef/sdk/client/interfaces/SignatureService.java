// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.interfaces;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** XAdES-BES enveloped signing of XML documents. */
public interface SignatureService {

    /** Signs the UTF-8 XML and returns the signed document. */
    String sign(byte[] xml, X509Certificate certificate, PrivateKey privateKey);
}
