/*
 * Builds KSeF verification URLs for invoices and offline certificates and turns them into QR
 * images with a text label, keeping no state beyond the three injected services. Invoice codes go
 * from the stored invoice's metadata hash and issue date through invoiceVerificationUrl into
 * generateOnlineQrCode. Certificate codes go through certificateVerificationUrl, which requires an
 * offline certificate and passes its serial number and private key to the link builder, and then
 * through generateCertificateQrCode. SDK ApiException failures during image generation are
 * rethrown as KsefException.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.exceptions.KsefException;
import eu.ixrifen.eu.ewkadesktop.persistance.model.CertyfikatOfflineDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefCertificateService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefQrService;

import java.time.LocalDate;

import lombok.extern.slf4j.Slf4j;

import pl.akmf.ksef.sdk.client.interfaces.QrCodeService;
import pl.akmf.ksef.sdk.client.interfaces.VerificationLinkService;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.qrcode.ContextIdentifierType;

/**
 * Implementacja {@link KsefQrService} bez przechowywania stanu — cienka
 * fasada nad serwisami SDK:
 * <ul>
 *   <li>linki weryfikacyjne buduje {@link VerificationLinkService},</li>
 *   <li>PNG z etykietą — {@link QrCodeService#generateQrCode}/{@code addLabelToQrCode},</li>
 *   <li>klucz prywatny certyfikatu offline dostarcza {@link KsefCertificateService}.</li>
 * </ul>
 */
@Slf4j
public class KsefQrServiceImpl implements KsefQrService {

    private final VerificationLinkService verificationLinkService;
    private final QrCodeService qrCodeService;
    private final KsefCertificateService certificateService;

    @Inject
    public KsefQrServiceImpl(VerificationLinkService verificationLinkService, QrCodeService qrCodeService, KsefCertificateService certificateService) {
        this.verificationLinkService = verificationLinkService;
        this.qrCodeService = qrCodeService;
        this.certificateService = certificateService;
    }

    @Override
    public String invoiceVerificationUrl(String sellerNip, LocalDate invoicingDate, String invoiceHash) {
        // The seller NIP goes through MapperCommons.cleanNip before the SDK builds the link, so
        // the URL carries whatever form cleanNip returns rather than the raw argument.
        return verificationLinkService.buildInvoiceVerificationUrl(MapperCommons.cleanNip(sellerNip), invoicingDate, invoiceHash);
    }

    @Override
    public byte[] generateOnlineQrCode(String invoiceForOnlineUrl, String numerKsef) {
        try {
            byte[] qrOnline = qrCodeService.generateQrCode(invoiceForOnlineUrl);
            // A KSeF number that is null or only whitespace falls back to the literal label
            // "OFFLINE". For example, numerKsef "  " gives the label OFFLINE.
            String etykieta = numerKsef != null && !numerKsef.isBlank() ? numerKsef : "OFFLINE";
            return qrCodeService.addLabelToQrCode(qrOnline, etykieta);
        } catch (ApiException e) {
            throw new KsefException("Nie można wygenerować kodu QR", e);
        }
    }

    @Override
    public byte[] generateInvoiceQrCode(String nip, FakturaDb faktura) {
        // An invoice gets a code only if its metadata map holds an invoiceHash entry. Otherwise
        // null is returned without logging, so callers must handle a null image.
        if (faktura.getMetadata() != null && faktura.getMetadata().containsKey("invoiceHash")) {
            LocalDate issueDate = resolveIssueDate(faktura);
            // A missing issue date is logged and returned as null instead of being thrown, which
            // matches the no-hash case.
            if (issueDate == null) {
                log.error("Nie można wygenerować kodu QR: brak daty wystawienia faktury");
                return null;
            }
            // The invoice's own seller NIP takes priority, and the nip argument is used only when
            // that field is null or blank.
            String sprzedawcaNip = faktura.getSprzedawcaNip() != null && !faktura.getSprzedawcaNip().isBlank()
                    ? faktura.getSprzedawcaNip() : nip;
            // The metadata value is cast to String, so a non-string value stored under invoiceHash
            // fails here with ClassCastException.
            String url = invoiceVerificationUrl(sprzedawcaNip, issueDate, (String) faktura.getMetadata().get("invoiceHash"));
            return generateOnlineQrCode(url, faktura.getNumerKSeF());
        }
        return null;
    }

    @Override
    public byte[] generateQrCodeZAdresu(String url, String etykieta) {
        try {
            byte[] qr = qrCodeService.generateQrCode(url);
            // Unlike generateOnlineQrCode, the label is used as given, with no fallback for a null
            // or blank value.
            return qrCodeService.addLabelToQrCode(qr, etykieta);
        } catch (ApiException e) {
            throw new KsefException("Nie można wygenerować kodu QR", e);
        }
    }

    @Override
    public String certificateVerificationUrl(String kontekstNip, String sprzedawcaNip, String invoiceHash,
                                             CertyfikatOfflineDb certyfikat) throws KsefException {
        // A null certificate is rejected before any SDK call or private key lookup takes place.
        if (certyfikat == null) {
            throw new KsefException("Kod QR II wymaga certyfikatu KSeF typu Offline — bez niego nie wolno"
                    + " wystawić faktury w trybie offline");
        }
        // The context identifier type is fixed to NIP. Unlike invoiceVerificationUrl, neither NIP
        // is passed through cleanNip here.
        return verificationLinkService.buildCertificateVerificationUrl(
                sprzedawcaNip, ContextIdentifierType.NIP, kontekstNip,
                certyfikat.getNumerSeryjny(), invoiceHash,
                certificateService.kluczPrywatny(certyfikat));
    }

    @Override
    public byte[] generateCertificateQrCode(String kontekstNip, String sprzedawcaNip, String invoiceHash,
                                            CertyfikatOfflineDb certyfikat) throws KsefException {
        // The URL is built outside the try block, so its KsefException propagates unchanged. Only
        // an ApiException from image generation gets the certificate-specific message.
        String url = certificateVerificationUrl(kontekstNip, sprzedawcaNip, invoiceHash, certyfikat);
        try {
            byte[] qr = qrCodeService.generateQrCode(url);
            return qrCodeService.addLabelToQrCode(qr, "CERTYFIKAT");
        } catch (ApiException e) {
            throw new KsefException("Nie można wygenerować kodu QR II (certyfikat)", e);
        }
    }

    /**
     * A null invoice yields a null date. Otherwise the stored issue date is returned, and it may
     * itself be null.
     */
    private LocalDate resolveIssueDate(FakturaDb faktura) {
        if (faktura == null) {
            return null;
        }
        return faktura.getDataWystawienia();
    }

}
