package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefException;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefSendInvoiceException;
import eu.ixrifen.eu.ewkadesktop.helpers.DniRobocze;
import eu.ixrifen.eu.ewkadesktop.helpers.KorektaTechniczna;
import eu.ixrifen.eu.ewkadesktop.persistance.model.CertyfikatOfflineDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefCertificateService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefOfflineInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefQrService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSendInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import jakarta.xml.bind.JAXBException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Base64;

import javafx.collections.FXCollections;

import lombok.extern.slf4j.Slf4j;

/**
 * Wystawianie faktur w trybie offline.
 *
 * <p>Faktura nie jest wysyłana — generowane są lokalnie kody QR (I/II),
 * a faktura zostaje zapisana z terminem wysyłki do KSeF.</p>
 *
 * <p>Dla faktury offline odrzuconej przez KSeF wysyłana jest
 * <b>korekta techniczna</b> ze skrótem pierwotnego dokumentu.</p>
 */
@Slf4j
@Singleton
public class KsefOfflineInvoiceServiceImpl implements KsefOfflineInvoiceService {

    /** Klucz metadanych: Base64(SHA-256(XML)) — skrót pierwotnego dokumentu. */
    static final String META_HASH = "invoiceHash";

    /** Metadane offline: adres URL kodu QR typu I. */
    static final String META_KOD_I_URL = "offline.kodIUrl";
    /** Metadane offline: adres URL kodu QR typu II (weryfikacja certyfikatu). */
    static final String META_KOD_II_URL = "offline.kodIIUrl";
    /** Metadane offline: numer seryjny certyfikatu offline użytego do kodu QR II. */
    static final String META_CERTYFIKAT = "offline.certyfikatSeryjny";

    @Inject
    private KsefInvoicePreparer invoicePreparer;

    @Inject
    private KsefCertificateService certificateService;

    @Inject
    private KsefQrService qrService;

    @Inject
    private FakturaService fakturaService;

    /** Wysyłka korekty technicznej do KSeF. */
    @Inject
    private KsefSendInvoiceService sendInvoiceService;

    /**
     * Zegar używany przy wystawianiu offline (domyślnie
     * {@link Clock#systemDefaultZone()}).
     */
    private Clock clock = Clock.systemDefaultZone();

    /** Podmiana zegara. */
    void setClock(final Clock clock) {
        this.clock = clock;
    }

    /**
     * Checks run in this order: context, not already offline, active certificate. This method
     * writes nothing to the database before fakturaService.update, so any exception up to that
     * point leaves the stored record as it was.
     */
    @Override
    public WynikWystawienia wystawOffline(final FakturaDb fakturaDb, final String kontekstNip)
            throws JAXBException, KsefSendInvoiceException {
        if (kontekstNip == null || kontekstNip.isBlank()) {
            throw new KsefSendInvoiceException(0,
                    "Brak ustawionego kontekstu — nie ma w czyim imieniu wystawić faktury");
        }
        // Faktura raz wystawiona w trybie offline nie jest wystawiana po raz drugi.
        if (fakturaDb.isTrybOffline()) {
            throw new KsefSendInvoiceException(0, "Faktura " + fakturaDb.getNumerFaktury()
                    + " została już wystawiona w trybie offline. Prześlij ją do KSeF "
                    + "(Narzędzia → Wyślij zaległe faktury offline) albo wystaw korektę.");
        }

        // Bez certyfikatu offline nie da się wygenerować kodu QR certyfikatu.
        final CertyfikatOfflineDb certyfikat = certificateService.aktywnyCertyfikat(kontekstNip)
                .orElseThrow(() -> new KsefSendInvoiceException(0,
                        "Brak ważnego certyfikatu KSeF typu Offline dla NIP " + kontekstNip
                        + ". Bez niego nie da się wygenerować kodu QR certyfikatu, a faktura "
                        + "offline bez tego kodu jest niezgodna z wymaganiami KSeF."));

        // Przygotowanie faktury i jej docelowego XML.
        final KsefInvoicePreparer.Przygotowana przygotowana = invoicePreparer.przygotuj(fakturaDb);
        final FakturaDb faktura = przygotowana.faktura();
        final String invoiceXml = przygotowana.xml();

        // Skrót pierwotnego dokumentu — do kodów QR.
        final String skrot = skrotBase64(invoiceXml);
        // The seller NIP falls back to the context NIP. The certificate URL always gets the
        // context NIP as its first argument.
        final String sprzedawcaNip = faktura.getSprzedawcaNip() != null
                ? faktura.getSprzedawcaNip() : kontekstNip;

        // Kod QR I — generowany lokalnie (nie ma jeszcze numeru KSeF).
        final String kodIUrl = qrService.invoiceVerificationUrl(sprzedawcaNip, faktura.getDataWystawienia(), skrot);
        final byte[] kodI = qrService.generateOnlineQrCode(kodIUrl, "OFFLINE");

        // Kod QR II — weryfikacja certyfikatu offline.
        final String kodIIUrl;
        final byte[] kodII;
        try {
            kodIIUrl = qrService.certificateVerificationUrl(kontekstNip, sprzedawcaNip, skrot, certyfikat);
            kodII = qrService.generateQrCodeZAdresu(kodIIUrl, "CERTYFIKAT");
        } catch (KsefException e) {
            throw new KsefSendInvoiceException(0, "Nie udało się wygenerować kodu QR certyfikatu: "
                    + e.getMessage());
        }

        // Termin wysyłki liczony od daty wystawienia, a gdy jej brak — od chwili zapisu.
        final LocalDateTime teraz = LocalDateTime.now(clock);
        faktura.setTrybOffline(true);
        faktura.setDataWystawieniaOffline(teraz);
        final LocalDate dataWystawienia =
                faktura.getDataWystawienia() != null ? faktura.getDataWystawienia() : teraz.toLocalDate();
        faktura.setTerminWysylki(DniRobocze.terminWysylkiOffline(dataWystawienia));
        faktura.setCertyfikatOfflineNumer(certyfikat.getNumerSeryjny());
        faktura.setLocalStatus(LocalStatus.ISSUED_OFFLINE);
        // Metadata goes into the same object before the single update call, so the offline flags,
        // deadline and QR data are saved together.
        zapiszMetadane(faktura, skrot, kodIUrl, kodIIUrl, certyfikat);

        fakturaService.update(faktura, invoiceXml);
        log.info("Faktura {} wystawiona offline (certyfikat {}), termin wysyłki do KSeF: {}",
                faktura.getNumerFaktury(), certyfikat.getNumerSeryjny(), faktura.getTerminWysylki());
        return new WynikWystawienia(faktura, invoiceXml, kodI, kodII);
    }

    @Override
    public void korektaTechniczna(final FakturaDb fakturaDb) throws Exception {
        // Eligibility is checked before archiving and sending, so a refused request never archives
        // the XML.
        sprawdzDopuszczalnoscKorekty(fakturaDb);
        final String skrot = KorektaTechniczna.skrotOdrzuconej(fakturaDb);
        log.info("Korekta techniczna faktury {} (odrzucenie: {})",
                fakturaDb.getNumerFaktury(), KorektaTechniczna.przyczynaOdrzucenia(fakturaDb));
        // Archiwizacja oryginalnego XML przed wysłaniem korekty.
        fakturaService.archiwizujXmlOffline(fakturaDb.getId());
        sendInvoiceService.sendOfflineTechnicalCorrection(fakturaDb, skrot);
    }

    /** Faktura musi być offline, odrzucona przez KSeF i mieć skrót pierwotnego dokumentu. */
    private static void sprawdzDopuszczalnoscKorekty(final FakturaDb fakturaDb) throws KsefSendInvoiceException {
        if (fakturaDb == null || !fakturaDb.isTrybOffline()) {
            throw new KsefSendInvoiceException(0,
                    "Korekta techniczna dotyczy wyłącznie faktur wystawionych w trybie offline.");
        }
        if (fakturaDb.getNumerKSeF() != null && !fakturaDb.getNumerKSeF().isBlank()) {
            throw new KsefSendInvoiceException(0,
                    "Faktura ma już numer KSeF " + fakturaDb.getNumerKSeF()
                    + " — jest w systemie, więc poprawia się ją zwykłą fakturą korygującą, "
                    + "nie korektą techniczną.");
        }
        // Only ERROR counts as a rejection here; every other status is refused.
        if (fakturaDb.getLocalStatus() != LocalStatus.ERROR) {
            throw new KsefSendInvoiceException(0,
                    "Korekta techniczna jest przewidziana tylko dla faktury offline ODRZUCONEJ przez KSeF. "
                    + "Tę fakturę wyślij zwykłą drogą: Narzędzia → Wyślij zaległe faktury offline.");
        }
        if (KorektaTechniczna.skrotOdrzuconej(fakturaDb) == null) {
            throw new KsefSendInvoiceException(0,
                    "Faktura nie ma zapisanego skrótu dokumentu wystawionego offline, "
                    + "a bez niego KSeF nie powiąże korekty technicznej z fakturą, którą ma kontrahent.");
        }
        if (!KorektaTechniczna.wymagana(fakturaDb)) {
            throw new KsefSendInvoiceException(0, "Faktura " + fakturaDb.getNumerFaktury()
                    + " nie kwalifikuje się do korekty technicznej.");
        }
    }

    /**
     * The map is created on first use. Each put overwrites any earlier value under the same key.
     */
    private void zapiszMetadane(final FakturaDb faktura, final String skrot, final String kodIUrl,
            final String kodIIUrl, final CertyfikatOfflineDb certyfikat) {
        if (faktura.getMetadata() == null) {
            faktura.setMetadata(FXCollections.observableHashMap());
        }
        faktura.getMetadata().put(META_HASH, skrot);
        faktura.getMetadata().put(META_KOD_I_URL, kodIUrl);
        faktura.getMetadata().put(META_KOD_II_URL, kodIIUrl);
        faktura.getMetadata().put(META_CERTYFIKAT, certyfikat.getNumerSeryjny());
    }

    /**
     * Oblicza Base64(SHA-256(XML)) — skrót używany w adresach weryfikacyjnych
     * kodów QR.
     */
    static String skrotBase64(final String invoiceXml) {
        try {
            final byte[] skrot = MessageDigest.getInstance("SHA-256")
                    .digest(invoiceXml.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(skrot);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 jest obowiązkowy dla każdej implementacji JVM.
            throw new IllegalStateException("Brak SHA-256 w środowisku JVM", e);
        }
    }
    
    @Override
    public boolean gotowyDoWystawianiaOffline(final String kontekstNip) {
        // This only checks that an active certificate exists for the given NIP; the NIP itself is
        // not validated first.
        final var certyfikat = certificateService.aktywnyCertyfikat(kontekstNip);
        return certyfikat.isPresent();
    }
}
