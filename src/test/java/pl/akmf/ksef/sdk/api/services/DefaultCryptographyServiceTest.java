package pl.akmf.ksef.sdk.api.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.akmf.ksef.sdk.client.interfaces.KSeFClient;
import pl.akmf.ksef.sdk.client.model.PublicKeyCertificate;
import pl.akmf.ksef.sdk.client.model.PublicKeyCertificateUsage;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
import pl.akmf.ksef.sdk.client.model.session.FileMetadata;

/** The encryption rules KSeF sending and import rest on, checked the way the KSeF side reads them. */
class DefaultCryptographyServiceTest {

    private static KeyPair ksefKeys;
    private static DefaultCryptographyService crypto;

    @BeforeAll
    static void ksefPublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        ksefKeys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=KSeF test");
        byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L),
                name, ksefKeys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ksefKeys.getPrivate())).getEncoded();
        PublicKeyCertificate certificate = new PublicKeyCertificate(Base64.getEncoder().encodeToString(der),
                OffsetDateTime.now().minusDays(1), OffsetDateTime.now().plusDays(1),
                List.of(PublicKeyCertificateUsage.KSEFTOKENENCRYPTION, PublicKeyCertificateUsage.SYMMETRICKEYENCRYPTION));
        KSeFClient client = (KSeFClient) Proxy.newProxyInstance(KSeFClient.class.getClassLoader(),
                new Class<?>[]{KSeFClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("retrievePublicKeyCertificate")) {
                        return List.of(certificate);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        crypto = new DefaultCryptographyService(client);
    }

    @Test
    void sessionKeyUnwrapsWithKsefKeyAndInvoiceRoundTripsWithItsMetadata() throws Exception {
        EncryptionData data = crypto.getEncryptionData();
        assertEquals(32, data.cipherKey().length);
        assertEquals(16, data.cipherIv().length);
        byte[] unwrapped = rsaOaepDecrypt(Base64.getDecoder().decode(data.encryptionInfo().getEncryptedSymmetricKey()));
        assertArrayEquals(data.cipherKey(), unwrapped);
        assertArrayEquals(data.cipherIv(), Base64.getDecoder().decode(data.encryptionInfo().getInitializationVector()));

        byte[] invoice = "<Faktura>zażółć gęślą jaźń</Faktura>".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = crypto.encryptBytesWithAES256(invoice, data.cipherKey(), data.cipherIv());
        assertEquals(0, encrypted.length % 16);
        assertNotEquals(invoice.length, encrypted.length);
        assertArrayEquals(invoice, crypto.decryptBytesWithAes256(encrypted, unwrapped, data.cipherIv()));

        FileMetadata plain = crypto.getMetaData(invoice);
        assertEquals(invoice.length, plain.getFileSize());
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(invoice)), plain.getHashSHA());
        FileMetadata sealed = crypto.getMetaData(encrypted);
        assertEquals(encrypted.length, sealed.getFileSize());
        assertNotEquals(plain.getHashSHA(), sealed.getHashSHA());
    }

    @Test
    void ksefTokenIsBoundToTheChallengeTime() throws Exception {
        Instant challenge = Instant.parse("2025-10-01T10:15:30.123Z");
        byte[] encrypted = crypto.encryptKsefTokenUsingPublicKey("token-123", challenge);
        assertEquals("token-123|" + challenge.toEpochMilli(), new String(rsaOaepDecrypt(encrypted), StandardCharsets.UTF_8));
    }

    private static byte[] rsaOaepDecrypt(byte[] data) throws Exception {
        PrivateKey key = ksefKeys.getPrivate();
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.DECRYPT_MODE, key,
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return cipher.doFinal(data);
    }
}
