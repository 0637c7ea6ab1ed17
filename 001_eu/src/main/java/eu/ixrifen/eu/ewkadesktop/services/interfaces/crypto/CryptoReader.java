/*
 * Declares reading a password-protected private key and an X.509 certificate from file paths, with
 * failures reported as checked I/O, PKCS and certificate exceptions.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.crypto;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCSException;

public interface CryptoReader {
    PrivateKey readPrivateKey(String keyPath, String password)
            throws IOException, PKCSException, OperatorCreationException;

    X509Certificate readCertificate(String certificatePath)
            throws IOException, CertificateException;
}
