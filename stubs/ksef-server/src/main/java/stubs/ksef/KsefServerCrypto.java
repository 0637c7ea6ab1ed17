/*
 * Part of the stand-in KSeF API server (stubs.ksef.KsefServerStub), which stands in for the KSeF
 * API 2.0 government server on localhost. This class holds the server's own keys: an RSA key pair
 * for KSeF token encryption and one for symmetric-key encryption, each with a self-signed
 * certificate handed out at security/public-key-certificates, and a CA key that signs the
 * certificates issued on enrolment. It decrypts what clients encrypted with those public keys.
 */
package stubs.ksef;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import pl.akmf.ksef.sdk.client.model.certificate.CertificateType;

final class KsefServerCrypto {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final OAEPParameterSpec OAEP_SHA256 = new OAEPParameterSpec(
            "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    final KeyPair tokenKeys;
    final KeyPair symmetricKeys;
    final KeyPair caKeys;
    final X509Certificate tokenCertificate;
    final X509Certificate symmetricCertificate;
    final X509Certificate caCertificate;

    /**
     * Each construction makes three new 2048-bit RSA pairs and self-signed certificates, so in
     * this stub the keys change with every server instance and a client must fetch the
     * certificates again after each start, unlike KSeF, whose published certificates stay the same
     * between requests.
     */
    KsefServerCrypto() throws GeneralSecurityException {
        try {
            tokenKeys = rsa();
            symmetricKeys = rsa();
            caKeys = rsa();
            tokenCertificate = selfSigned(tokenKeys, "KSeF stand-in - KsefTokenEncryption");
            symmetricCertificate = selfSigned(symmetricKeys, "KSeF stand-in - SymmetricKeyEncryption");
            caCertificate = selfSigned(caKeys, "KSeF stand-in CA");
        } catch (GeneralSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new GeneralSecurityException("Cannot create the server's keys", e);
        }
    }

    private static KeyPair rsa() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, RANDOM);
        return generator.generateKeyPair();
    }

    private static X509Certificate selfSigned(KeyPair keys, String cn) throws Exception {
        OffsetDateTime now = OffsetDateTime.now();
        X500Name name = new X500Name("CN=" + cn + ", O=KSeF stand-in, C=PL");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, RANDOM).abs(),
                Date.from(now.minusDays(1).toInstant()), Date.from(now.plusYears(2).toInstant()), name, keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    /** RSA-OAEP (SHA-256, MGF1 SHA-256) decryption with the given private key. */
    static byte[] rsaDecrypt(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, OAEP_SHA256);
        return cipher.doFinal(data);
    }

    /** AES-256-CBC with PKCS#7 padding. */
    static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** Base64 of the SHA-256 of the bytes, the hash form KSeF uses. */
    static String sha256(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().withUpperCase().formatHex(b);
    }

    static String token() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Checks the PKCS#10 request's own signature and issues a certificate for its subject and key,
     * signed by the server's CA key.
     */
    X509Certificate issue(byte[] csrDer, CertificateType type, OffsetDateTime validFrom, BigInteger serial)
            throws Exception {
        // This stub only checks the request's own signature and copies its subject as sent, while
        // KSeF also requires the subject to match the enrolment data it handed out.
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(csrDer);
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            throw new GeneralSecurityException("The CSR signature is not valid");
        }
        OffsetDateTime from = validFrom == null ? OffsetDateTime.now() : validFrom;
        PublicKey publicKey = new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter()
                .getPublicKey(csr.getSubjectPublicKeyInfo());
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                X500Name.getInstance(new X509CertificateHolder(caCertificate.getEncoded()).getSubject()),
                serial, Date.from(from.toInstant()), Date.from(from.plusYears(2).toInstant()),
                csr.getSubject(), publicKey);
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(type == CertificateType.OFFLINE
                ? KeyUsage.nonRepudiation : KeyUsage.digitalSignature));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    static byte[] concat(Iterable<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parts.forEach(out::writeBytes);
        return out.toByteArray();
    }
}
