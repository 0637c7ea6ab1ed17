// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.api.services;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import pl.akmf.ksef.sdk.client.interfaces.CryptographyService;
import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.PublicKeyCertificate;
import pl.akmf.ksef.sdk.client.model.PublicKeyCertificateUsage;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateEnrollmentsInfoResponse;
import pl.akmf.ksef.sdk.client.model.certificate.CsrResult;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
import pl.akmf.ksef.sdk.client.model.session.EncryptionInfo;
import pl.akmf.ksef.sdk.client.model.session.FileMetadata;
import pl.akmf.ksef.sdk.system.SystemKSeFSDKException;

/**
 * Cryptography of the KSeF exchange. The KSeF public-key certificates are fetched from the API on first
 * use (not when the service is built) and kept for the life of the service.
 *
 * <ul>
 *   <li>documents: AES-256-CBC, PKCS#7 padding, 32-byte key and 16-byte IV per session;</li>
 *   <li>the AES key: RSA-OAEP with SHA-256 and MGF1-SHA-256 under the SymmetricKeyEncryption certificate;</li>
 *   <li>KSeF token: UTF-8 "token|epochMillisOfChallenge" under the KsefTokenEncryption certificate, RSA-OAEP
 *   SHA-256 for an RSA key; for an EC key: ephemeral EC key on the same curve, ECDH, AES-256-GCM with
 *   key = SHA-256(shared secret) and a 12-byte nonce, output = ephemeral public key (X.509 DER) || nonce ||
 *   ciphertext with tag.</li>
 * </ul>
 */
public class DefaultCryptographyService implements CryptographyService {

    private static final String AES_CBC = "AES/CBC/PKCS5Padding";
    private static final String RSA_OAEP = "RSA/ECB/OAEPPadding";
    private static final OAEPParameterSpec OAEP_SHA256 = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    private final KSeFClient ksefClient;
    private final SecureRandom random = new SecureRandom();
    private List<PublicKeyCertificate> publicKeyCertificates;

    public DefaultCryptographyService(KSeFClient ksefClient) {
        this.ksefClient = ksefClient;
    }

    // ---------------------------------------------------------------- documents

    @Override
    public EncryptionData getEncryptionData() {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        PublicKeyCertificate certificate = certificate(PublicKeyCertificateUsage.SYMMETRICKEYENCRYPTION);
        byte[] wrappedKey = rsaOaep(x509(certificate).getPublicKey(), key);
        EncryptionInfo info = new EncryptionInfo(Base64.getEncoder().encodeToString(wrappedKey),
                Base64.getEncoder().encodeToString(iv), keyId(certificate));
        return new EncryptionData(key, iv, wrappedKey, info);
    }

    @Override
    public byte[] encryptBytesWithAES256(byte[] content, byte[] key, byte[] iv) {
        return aes(Cipher.ENCRYPT_MODE, content, key, iv);
    }

    @Override
    public byte[] decryptBytesWithAes256(byte[] content, byte[] key, byte[] iv) {
        return aes(Cipher.DECRYPT_MODE, content, key, iv);
    }

    private static byte[] aes(int mode, byte[] content, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(content);
        } catch (GeneralSecurityException e) {
            throw new SystemKSeFSDKException("Błąd " + (mode == Cipher.ENCRYPT_MODE ? "szyfrowania" : "odszyfrowania")
                    + " AES-256: " + e.getMessage(), e);
        }
    }

    @Override
    public FileMetadata getMetaData(byte[] content) {
        return new FileMetadata(Base64.getEncoder().encodeToString(sha256(content)), content.length);
    }

    // ---------------------------------------------------------------- KSeF token

    @Override
    public String getKsefTokenPem() {
        byte[] der = Base64.getDecoder().decode(certificate(PublicKeyCertificateUsage.KSEFTOKENENCRYPTION).getCertificate());
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END CERTIFICATE-----\n";
    }

    @Override
    public PublicKey parsePublicKeyFromCertificatePem(String certificatePem) {
        String body = certificatePem.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
        return x509(Base64.getDecoder().decode(body)).getPublicKey();
    }

    @Override
    public byte[] encryptKsefTokenUsingPublicKey(String ksefToken, Instant challengeTimestamp) {
        return rsaOaep(tokenKey(), tokenPlaintext(ksefToken, challengeTimestamp));
    }

    @Override
    public byte[] encryptKsefTokenWithECDsaUsingPublicKey(String ksefToken, Instant challengeTimestamp) {
        PublicKey recipient = tokenKey();
        if (!(recipient instanceof ECPublicKey ecKey)) {
            throw new SystemKSeFSDKException("Certyfikat KSeF do szyfrowania tokenu nie ma klucza EC");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(ecKey.getParams(), random);
            KeyPair ephemeral = generator.generateKeyPair();
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(ephemeral.getPrivate());
            agreement.doPhase(ecKey, true);
            byte[] aesKey = sha256(agreement.generateSecret());
            byte[] nonce = new byte[12];
            random.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(tokenPlaintext(ksefToken, challengeTimestamp));
            byte[] ephemeralKey = ephemeral.getPublic().getEncoded();
            return ByteBuffer.allocate(ephemeralKey.length + nonce.length + sealed.length)
                    .put(ephemeralKey).put(nonce).put(sealed).array();
        } catch (GeneralSecurityException e) {
            throw new SystemKSeFSDKException("Błąd szyfrowania tokenu KSeF (ECDH): " + e.getMessage(), e);
        }
    }

    private PublicKey tokenKey() {
        return parsePublicKeyFromCertificatePem(getKsefTokenPem());
    }

    private static byte[] tokenPlaintext(String ksefToken, Instant challengeTimestamp) {
        return (ksefToken + "|" + challengeTimestamp.toEpochMilli()).getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- certificates and keys

    @Override
    public CsrResult generateCsrWithEcdsa(CertificateEnrollmentsInfoResponse info) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), random);
            KeyPair keyPair = generator.generateKeyPair();
            X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
            addRdn(subject, BCStyle.CN, info.getCommonName());
            addRdn(subject, BCStyle.GIVENNAME, info.getGivenName());
            addRdn(subject, BCStyle.SURNAME, info.getSurname());
            addRdn(subject, BCStyle.SERIALNUMBER, info.getSerialNumber());
            addRdn(subject, BCStyle.O, info.getOrganizationName());
            addRdn(subject, BCStyle.ORGANIZATION_IDENTIFIER, info.getOrganizationIdentifier());
            addRdn(subject, BCStyle.C, info.getCountryName());
            PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(subject.build(), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate()));
            return new CsrResult(Base64.getEncoder().encodeToString(csr.getEncoded()), keyPair.getPrivate().getEncoded());
        } catch (GeneralSecurityException | OperatorCreationException | IOException e) {
            throw new SystemKSeFSDKException("Nie udało się utworzyć wniosku CSR: " + e.getMessage(), e);
        }
    }

    private static void addRdn(X500NameBuilder builder, ASN1ObjectIdentifier oid, String value) {
        if (value != null && !value.isBlank()) {
            builder.addRDN(oid, value);
        }
    }

    @Override
    public PrivateKey parseRsaPrivateKeyFromPem(byte[] key) {
        return privateKey(key, "RSA");
    }

    @Override
    public PrivateKey parseEcdsaPrivateKeyFromPem(byte[] key) {
        return privateKey(key, "EC");
    }

    private static PrivateKey privateKey(byte[] key, String algorithm) {
        try {
            String text = new String(key, StandardCharsets.US_ASCII);
            if (text.stripLeading().startsWith("-----BEGIN")) {
                try (PEMParser parser = new PEMParser(new StringReader(text))) {
                    Object object = parser.readObject();
                    JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
                    if (object instanceof PEMKeyPair pair) {
                        return converter.getKeyPair(pair).getPrivate();
                    }
                    if (object instanceof org.bouncycastle.asn1.pkcs.PrivateKeyInfo info) {
                        return converter.getPrivateKey(info);
                    }
                    throw new SystemKSeFSDKException("PEM nie zawiera niezaszyfrowanego klucza prywatnego");
                }
            }
            return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(key));
        } catch (GeneralSecurityException | IOException e) {
            throw new SystemKSeFSDKException("Nieczytelny klucz prywatny " + algorithm + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- KSeF public keys

    private synchronized PublicKeyCertificate certificate(PublicKeyCertificateUsage usage) {
        if (publicKeyCertificates == null) {
            try {
                publicKeyCertificates = ksefClient.retrievePublicKeyCertificate();
            } catch (ApiException e) {
                throw new SystemKSeFSDKException("Nie udało się pobrać kluczy publicznych KSeF: " + e.getMessage(), e);
            }
        }
        Instant now = Instant.now();
        return publicKeyCertificates.stream()
                .filter(c -> c.getUsage() != null && c.getUsage().contains(usage))
                .filter(c -> c.getValidTo() == null || c.getValidTo().toInstant().isAfter(now))
                .findFirst()
                .orElseThrow(() -> new SystemKSeFSDKException("KSeF nie udostępnia ważnego certyfikatu " + usage.getValue()));
    }

    private static X509Certificate x509(PublicKeyCertificate certificate) {
        return x509(Base64.getDecoder().decode(certificate.getCertificate()));
    }

    private static X509Certificate x509(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (GeneralSecurityException e) {
            throw new SystemKSeFSDKException("Nieczytelny certyfikat KSeF: " + e.getMessage(), e);
        }
    }

    /** Id of a KSeF public key: SHA-256 of its certificate (DER), Base64. */
    private static String keyId(PublicKeyCertificate certificate) {
        return Base64.getEncoder().encodeToString(sha256(Base64.getDecoder().decode(certificate.getCertificate())));
    }

    private static byte[] rsaOaep(PublicKey key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(RSA_OAEP);
            cipher.init(Cipher.ENCRYPT_MODE, key, OAEP_SHA256);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SystemKSeFSDKException("Błąd szyfrowania RSA-OAEP: " + e.getMessage(), e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new SystemKSeFSDKException("Brak SHA-256", e);
        }
    }
}
