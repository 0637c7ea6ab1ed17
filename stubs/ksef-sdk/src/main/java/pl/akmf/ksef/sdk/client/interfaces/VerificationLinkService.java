// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.interfaces;

import java.security.PrivateKey;
import java.time.LocalDate;

import pl.akmf.ksef.sdk.client.model.qrcode.ContextIdentifierType;

/** Verification links of KSeF QR codes. */
public interface VerificationLinkService {

    /** QR code I: {qrUri}/invoice/{nip}/{dd-MM-yyyy}/{sha256 base64url}. */
    String buildInvoiceVerificationUrl(String nip, LocalDate issueDate, String invoiceHash);

    /**
     * QR code II: {qrUri}/certificate/{contextType}/{contextId}/{sellerNip}/{certSerial}/{sha256 base64url}/{signature
     * base64url}, the signature made with the offline certificate's key over the address without "https://".
     */
    String buildCertificateVerificationUrl(String sellerNip, ContextIdentifierType contextIdentifierType,
                                           String contextIdentifierValue, String certificateSerial,
                                           String invoiceHash, PrivateKey privateKey);
}
