// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.api.services;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import pl.akmf.ksef.sdk.client.interfaces.VerificationLinkService;
import pl.akmf.ksef.sdk.client.model.qrcode.ContextIdentifierType;
import pl.akmf.ksef.sdk.system.SystemKSeFSDKException;

/**
 * Links of the KSeF QR codes under the configured QR address. Hashes are taken in Base64 or Base64URL and
 * written as Base64URL without padding. The QR II signature covers the link without its scheme:
 * RSASSA-PSS (SHA-256, MGF1-SHA-256, 32-byte salt) for RSA keys, ECDSA P-256 SHA-256 in IEEE P1363 form for EC.
 */
public class DefaultVerificationLinkService implements VerificationLinkService {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private final String qrUri;

    public DefaultVerificationLinkService(String qrUri) {
        this.qrUri = qrUri == null ? "" : qrUri.trim().replaceAll("/+$", "");
    }

    @Override
    public String buildInvoiceVerificationUrl(String nip, LocalDate issueDate, String invoiceHash) {
        return qrUri + "/invoice/" + nip + "/" + DATE.format(issueDate) + "/" + base64Url(invoiceHash);
    }

    @Override
    public String buildCertificateVerificationUrl(String sellerNip, ContextIdentifierType contextIdentifierType,
                                                  String contextIdentifierValue, String certificateSerial,
                                                  String invoiceHash, PrivateKey privateKey) {
        String url = qrUri + "/certificate/" + contextIdentifierType.getValue() + "/" + contextIdentifierValue + "/"
                + sellerNip + "/" + certificateSerial + "/" + base64Url(invoiceHash);
        String signed = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
        return url + "/" + Base64.getUrlEncoder().withoutPadding().encodeToString(sign(signed, privateKey));
    }

    private static byte[] sign(String data, PrivateKey key) {
        try {
            Signature signature;
            if ("RSA".equals(key.getAlgorithm())) {
                signature = Signature.getInstance("RSASSA-PSS");
                signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
            } else {
                signature = Signature.getInstance("SHA256withECDSAinP1363Format");
            }
            signature.initSign(key);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new SystemKSeFSDKException("Nie udało się podpisać linku weryfikacyjnego: " + e.getMessage(), e);
        }
    }

    /** Base64 or Base64URL (with or without padding) to Base64URL without padding. */
    private static String base64Url(String hash) {
        return hash.trim().replace('+', '-').replace('/', '_').replaceAll("=+$", "");
    }
}
