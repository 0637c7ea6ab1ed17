package eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef;

import eu.ixrifen.eu.ewkadesktop.exceptions.KsefException;
import eu.ixrifen.eu.ewkadesktop.persistance.model.CertyfikatOfflineDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.LocalDate;

/**
 * Only the two methods that take a CertyfikatOfflineDb declare KsefException.
 */
public interface KsefQrService {

    /** Label for offline QR codes. */
    String ETYKIETA_OFFLINE = "OFFLINE";
    /** Label for the certificate QR code. */
    String ETYKIETA_CERTYFIKAT = "CERTYFIKAT";

    /**
     * Returns the address text rather than QR bytes, and is the only method here that takes the
     * issue date.
     */
    String invoiceVerificationUrl(String nip, LocalDate dataWystawienia, String hashSha256Base64Url);

    byte[] generateOnlineQrCode(String nip, String hashSha256Base64Url);

    /**
     * Takes the whole invoice instead of a precomputed hash.
     */
    byte[] generateInvoiceQrCode(String nip, FakturaDb faktura);

    /**
     * Needs both the invoice hash and its signature, each passed as a Base64URL string, plus the
     * certificate.
     */
    byte[] generateCertificateQrCode(String nip, String hashSha256Base64Url, String invoiceSignBase64Url, CertyfikatOfflineDb certyfikat) throws KsefException;

    /**
     * Generates a QR code from the given address.
     * @param contentUrl the string to encode.
     */
    byte[] generateQrCodeZAdresu(String contentUrl, String ksefNumber);

    /**
     * Builds the address text from the same arguments that generateCertificateQrCode takes.
     */
    String certificateVerificationUrl(String nip, String hashSha256Base64Url, String invoiceSignBase64Url, CertyfikatOfflineDb certyfikat) throws KsefException;
    
}
