// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.interfaces;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Instant;

import pl.akmf.ksef.sdk.client.model.certificate.CertificateEnrollmentsInfoResponse;
import pl.akmf.ksef.sdk.client.model.certificate.CsrResult;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
import pl.akmf.ksef.sdk.client.model.session.FileMetadata;

/** Encryption of invoices and tokens for KSeF, file hashes, CSRs and key parsing. */
public interface CryptographyService {

    /** A fresh AES-256 key and IV, the key wrapped (RSA-OAEP SHA-256) with the KSeF symmetric-key certificate. */
    EncryptionData getEncryptionData();

    /** AES-256-CBC with PKCS#7 padding. */
    byte[] encryptBytesWithAES256(byte[] content, byte[] key, byte[] iv);

    byte[] decryptBytesWithAes256(byte[] content, byte[] key, byte[] iv);

    /** SHA-256 (Base64) and size of the bytes. */
    FileMetadata getMetaData(byte[] content);

    /** An EC P-256 key pair and a PKCS#10 request for the subject data KSeF gave. */
    CsrResult generateCsrWithEcdsa(CertificateEnrollmentsInfoResponse info);

    /** An RSA private key from PKCS#8 DER or PEM. */
    PrivateKey parseRsaPrivateKeyFromPem(byte[] key);

    /** An EC private key from PKCS#8 DER or PEM. */
    PrivateKey parseEcdsaPrivateKeyFromPem(byte[] key);

    PublicKey parsePublicKeyFromCertificatePem(String certificatePem);

    /** PEM of the KSeF certificate used to encrypt KSeF tokens. */
    String getKsefTokenPem();

    /** "token|timestampMillis" encrypted with RSA-OAEP SHA-256 under the KSeF token certificate. */
    byte[] encryptKsefTokenUsingPublicKey(String ksefToken, Instant challengeTimestamp);

    /** "token|timestampMillis" encrypted with ECDH (ephemeral key) + AES-256-GCM under the KSeF token certificate. */
    byte[] encryptKsefTokenWithECDsaUsingPublicKey(String ksefToken, Instant challengeTimestamp);
}
