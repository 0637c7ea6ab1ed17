/*
 * Loads cryptographic material from PEM files with Bouncy Castle. readPrivateKey decrypts a
 * password-protected PKCS#8 private key, and readCertificate turns a PEM certificate into a JCA
 * X509Certificate. Each method registers the BC provider when it is absent and parses only the
 * first PEM object in the file. Any other object type is rejected with an IOException, and the
 * reader and parser are closed on every exit.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.crypto;

import eu.ixrifen.eu.ewkadesktop.services.interfaces.crypto.CryptoReader;

import java.io.FileReader;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

public class CryptoReaderService implements CryptoReader {

    @Override
    public PrivateKey readPrivateKey(String keyPath, String password)
            throws IOException, PKCSException, OperatorCreationException {

        // The converter below looks the provider up by the name BC, so it must be registered
        // first. The check keeps repeated calls from adding it twice.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

        PrivateKey privateKey = null;

        try (var fileReader = new FileReader(keyPath);
             PEMParser pemParser = new PEMParser(fileReader)) {

            var pemObject = pemParser.readObject();

            // An empty file makes readObject return null, which also fails this test, as does an
            // unencrypted key block.
            if (!(pemObject instanceof PKCS8EncryptedPrivateKeyInfo encryptedInfo)) {
                throw new IOException("Unknown private key file format");
            }

            InputDecryptorProvider decryptorProvider = new JceOpenSSLPKCS8DecryptorProviderBuilder()
                    .build(password.toCharArray());

            // A wrong password makes this throw PKCSException, which propagates to the caller.
            PrivateKeyInfo info = encryptedInfo.decryptPrivateKeyInfo(decryptorProvider);

            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
            privateKey = converter.getPrivateKey(info);
        }

        return privateKey;
    }

    @Override
    public X509Certificate readCertificate(String certPath) throws IOException, CertificateException {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        X509Certificate certificate = null;
        try (var fileReader = new FileReader(certPath);
             PEMParser pemParser = new PEMParser(fileReader)) {

            var pemObject = pemParser.readObject();

            // Only the first PEM object counts, so in a file holding a chain the leading
            // certificate is returned.
            if (!(pemObject instanceof X509CertificateHolder certHolder)) {
                throw new IOException("Wrong certificate file format");
            }

            var converter = new JcaX509CertificateConverter();
            converter.setProvider("BC");

            certificate = converter.getCertificate(certHolder);
        }
        return certificate;
    }
}
