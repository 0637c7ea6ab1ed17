/*
 * Declares the operations that build verification URLs and byte-array QR codes for invoices,
 * either from the seller NIP and invoice hash alone or together with offline certificate data.
 * Only the two certificate-based methods declare the checked KsefException.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef;

import eu.ixrifen.eu.ewkadesktop.exceptions.KsefException;
import eu.ixrifen.eu.ewkadesktop.persistance.model.CertyfikatOfflineDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.LocalDate;

public interface KsefQrService {

    String ETYKIETA_OFFLINE = "OFFLINE";
    String ETYKIETA_CERTYFIKAT = "CERTYFIKAT";

    String invoiceVerificationUrl(String nipSprzedawcy, LocalDate dataWystawienia, String skrotFaktury);

    byte[] generateOnlineQrCode(String nipSprzedawcy, String skrotFaktury);

    byte[] generateInvoiceQrCode(String nipSprzedawcy, FakturaDb faktura);

    /**
     * Takes the same inputs as the two-argument overload plus an etykietaOffline label string.
     */
    byte[] generateInvoiceQrCode(String nipSprzedawcy, FakturaDb faktura, String etykietaOffline);

    byte[] generateCertificateQrCode(
            String nipSprzedawcy,
            String numerSeryjnyCertyfikatu,
            String skrotFaktury,
            CertyfikatOfflineDb certyfikat) throws KsefException;

    /**
     * Takes a ready page address and a certificate signature string instead of invoice fields.
     */
    byte[] generateQrCodeZAdresu(String adresStrony, String podpisCertyfikatu);

    String certificateVerificationUrl(
            String nipSprzedawcy,
            String numerSeryjnyCertyfikatu,
            String skrotFaktury,
            CertyfikatOfflineDb certyfikat) throws KsefException;
}
