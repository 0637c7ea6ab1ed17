/*
 * Builds KSeF verification links and labelled QR code images, returned as byte arrays, through the
 * KSeF SDK link and QR services. The invoice code takes the invoice hash from the metadata or an
 * argument, and the issue date and seller NIP from the invoice. The seller NIP falls back to the
 * context NIP. It labels the image with the KSeF number or "OFFLINE". The certificate code ("QR
 * II") requires an offline certificate, whose serial number and private key go into the link. SDK
 * ApiException is rethrown as KsefException, while a missing hash or issue date yields null
 * instead of an exception.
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

@Slf4j
public class KsefQrServiceImpl implements KsefQrService {

    private final VerificationLinkService verificationLinkService;
    private final QrCodeService qrCodeService;
    private final KsefCertificateService certificateService;

    @Inject
    public KsefQrServiceImpl(VerificationLinkService verificationLinkService, QrCodeService qrCodeService,
                             KsefCertificateService certificateService) {
        this.verificationLinkService = verificationLinkService;
        this.qrCodeService = qrCodeService;
        this.certificateService = certificateService;
    }

    @Override
    public String invoiceVerificationUrl(String sellerNip, LocalDate invoicingDate, String invoiceHash) {
        // The seller NIP passes through MapperCommons.cleanNip before it goes into the link.
        return verificationLinkService.buildInvoiceVerificationUrl(MapperCommons.cleanNip(sellerNip), invoicingDate,
            invoiceHash);
    }

    @Override
    public byte[] generateOnlineQrCode(String invoiceForOnlineUrl, String numerKsef) {
        try {
            var qrOnline = qrCodeService.generateQrCode(invoiceForOnlineUrl);
            // A null or blank KSeF number, for example " ", gives the label "OFFLINE".
            var etykieta = numerKsef != null && !numerKsef.isBlank() ? numerKsef : "OFFLINE";
            return qrCodeService.addLabelToQrCode(qrOnline, etykieta);
        } catch (ApiException e) {
            throw new KsefException("Nie można wygenerować kodu QR", e);
        }
    }

    @Override
    public byte[] generateInvoiceQrCode(String nip, FakturaDb faktura) {
        // Only an "invoiceHash" entry in the metadata leads to a code. Without metadata or the
        // key, the result is null, and a key mapped to null also ends as null in the overload.
        if (faktura.getMetadata() != null && faktura.getMetadata().containsKey("invoiceHash")) {
            return generateInvoiceQrCode(nip, faktura, faktura.getMetadata().get("invoiceHash"));
        }
        return null;
    }

    @Override
    public byte[] generateInvoiceQrCode(String nip, FakturaDb faktura, String skrot) {
        // A missing hash gives null without logging, so callers must handle a null image.
        if (skrot == null) {
            return null;
        }
        var issueDate = resolveIssueDate(faktura);
        // A missing issue date is logged and gives null rather than throwing.
        if (issueDate == null) {
            log.error("Nie można wygenerować kodu QR: brak daty wystawienia faktury");
            return null;
        }

        // The invoice's own seller NIP wins unless it is null or blank; only then is the context
        // NIP used.
        var sprzedawcaNip = faktura.getSprzedawcaNip() != null && !faktura.getSprzedawcaNip().isBlank() ?
            faktura.getSprzedawcaNip() : nip;
        var url = invoiceVerificationUrl(sprzedawcaNip, issueDate, skrot);
        return generateOnlineQrCode(url, faktura.getNumerKSeF());
    }

    /**
     * Unlike generateOnlineQrCode, the caller's label is used as is, with no "OFFLINE" default.
     */
    @Override
    public byte[] generateQrCodeZAdresu(String url, String etykieta) {
        try {
            var qr = qrCodeService.generateQrCode(url);
            return qrCodeService.addLabelToQrCode(qr, etykieta);
        } catch (ApiException e) {
            throw new KsefException("Nie można wygenerować kodu QR", e);
        }
    }

    @Override
    public String certificateVerificationUrl(String kontekstNip, String sprzedawcaNip, String invoiceHash,
                                             CertyfikatOfflineDb certyfikat) throws KsefException {
        // Without a certificate this throws KsefException before any SDK call is made.
        if (certyfikat == null) {
            throw new KsefException("Kod QR II wymaga certyfikatu KSeF typu Offline — bez niego nie wolno wystawić " +
                                    "faktury w trybie offline");
        }
        // The context is identified by type NIP, and the private key for the link is obtained from
        // KsefCertificateService for this certificate.
        return verificationLinkService.buildCertificateVerificationUrl(sprzedawcaNip, ContextIdentifierType.NIP,
            kontekstNip, certyfikat.getNumerSeryjny(), invoiceHash, certificateService.kluczPrywatny(certyfikat));
    }

    @Override
    public byte[] generateCertificateQrCode(String kontekstNip, String sprzedawcaNip, String invoiceHash,
                                            CertyfikatOfflineDb certyfikat) throws KsefException {
        // The link is built outside the try, so a KsefException for a missing certificate
        // propagates unchanged; only QR generation errors are wrapped.
        var url = certificateVerificationUrl(kontekstNip, sprzedawcaNip, invoiceHash, certyfikat);
        try {
            var qr = qrCodeService.generateQrCode(url);
            return qrCodeService.addLabelToQrCode(qr, "CERTYFIKAT");
        } catch (ApiException e) {
            throw new KsefException("Nie można wygenerować kodu QR II (certyfikat)", e);
        }
    }

    /**
     * A null invoice maps to a null date, which the caller then logs and turns into a null result.
     */
    private LocalDate resolveIssueDate(FakturaDb faktura) {
        if (faktura == null) {
            return null;
        }
        return faktura.getDataWystawienia();
    }

}
