/*
 * Manages KSeF certificates of the Offline type: it submits an enrollment, finishes it, picks the
 * certificate to use, reads its private key, revokes it and imports one from outside. An
 * enrollment is two calls. zlozWniosek saves a pending row holding the private key under the KSeF
 * reference number. A later dokonczWniosek finds that row by the same number, asks KSeF for the
 * status and, once a serial number appears, downloads and stores the certificate. Both issued and
 * imported rows then feed aktywnyCertyfikat and kluczPrywatny. Every KSeF call is preceded by
 * ensureAuthenticated and then getToken, and the injected clock supplies both the creation times
 * and the "now" used for validity checks.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.biz.interfaces.ksef.ExtendedKsefClient;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefException;
import eu.ixrifen.eu.ewkadesktop.helpers.WaznoscCertyfikatu;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.CertyfikatOfflineMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.CertyfikatOfflineDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefAuthService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefCertificateService;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import pl.akmf.ksef.sdk.api.builders.certificate.SendCertificateEnrollmentRequestBuilder;
import pl.akmf.ksef.sdk.client.interfaces.CryptographyService;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateEnrollmentStatusResponse;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateEnrollmentsInfoResponse;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateListRequest;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateListResponse;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateRevocationReason;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateRevokeRequest;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateType;
import pl.akmf.ksef.sdk.client.model.certificate.CsrResult;
import pl.akmf.ksef.sdk.client.model.certificate.RetrieveCertificatesListItem;
import pl.akmf.ksef.sdk.client.model.certificate.SendCertificateEnrollmentRequest;

/**
 * Obsługa certyfikatów KSeF typu Offline.
 *
 * <p><b>Wniosek:</b> SDK (CryptographyService) generuje parę kluczy ECDSA i CSR
 * na podstawie danych pobranych z KSeF. Numer referencyjny wniosku zapisujemy
 * razem z kluczem prywatnym (DER, Base64).
 *
 * <p><b>Dokończenie:</b> {@code dokonczWniosek} przeprowadza wpis {@code OCZEKUJE}
 * do {@code WYSTAWIONY} (pobierając certyfikat) lub {@code ODRZUCONY}
 * (z opisem przyczyny). NIP kontekstu bierzemy z bieżącej sesji.
 *
 * <p><b>Wybór certyfikatu:</b> najnowszy ważny certyfikat z kluczem prywatnym.
 */
@Slf4j
@Singleton
public class KsefCertificateServiceImpl implements KsefCertificateService {

    /**
     * Validity dates from the certificate are converted to wall-clock time in this zone before
     * storing, so waznyOd and waznyDo do not depend on the machine's zone.
     */
    private static final ZoneId STREFA = ZoneId.of("Europe/Warsaw");

    private final ExtendedKsefClient kSeFClient;
    private final CryptographyService cryptographyService;
    private final CertyfikatOfflineMapper certyfikatMapper;
    private final KsefAuthService authService;
    private final Clock clock;

    @Inject
    public KsefCertificateServiceImpl(ExtendedKsefClient kSeFClient,
                                      CryptographyService cryptographyService,
                                      CertyfikatOfflineMapper certyfikatMapper,
                                      KsefAuthService authService) {
        // The production clock uses the system default zone, so dataUtworzenia follows the
        // machine's local time.
        this(kSeFClient, cryptographyService, certyfikatMapper, authService, Clock.systemDefaultZone());
    }

    /** Wariant z wstrzykiwanym zegarem — zapisywany stan zależy od "teraz". */
    KsefCertificateServiceImpl(ExtendedKsefClient kSeFClient,
                               CryptographyService cryptographyService,
                               CertyfikatOfflineMapper certyfikatMapper,
                               KsefAuthService authService,
                               Clock clock) {
        this.kSeFClient = kSeFClient;
        this.cryptographyService = cryptographyService;
        this.certyfikatMapper = certyfikatMapper;
        this.authService = authService;
        this.clock = clock;
    }

    @Override
    public CertyfikatOfflineDb zlozWniosek(String nazwa) throws ApiException, KsefException {
        // The context is read before authenticating, so a missing NIP fails with KsefException
        // before any network call.
        String kontekstNip = kontekstNip();
        authService.ensureAuthenticated();
        String token = authService.getToken();

        // KSeF supplies the enrollment data the CSR must carry; the SDK returns both the CSR and
        // the bytes of the new private key.
        CertificateEnrollmentsInfoResponse daneWniosku = kSeFClient.getCertificateEnrollmentInfo(token);
        CsrResult csr = cryptographyService.generateCsrWithEcdsa(daneWniosku);

        SendCertificateEnrollmentRequest zadanie = new SendCertificateEnrollmentRequestBuilder()
                .withCertificateName(nazwa)
                .withCertificateType(CertificateType.OFFLINE)
                .withCsr(csr.csr())
                .build();
        // The reference number is the only link between this local row and the KSeF request;
        // dokonczWniosek looks the row up by it.
        String nrRef = kSeFClient.sendCertificateEnrollment(zadanie, token).getReferenceNumber();
        log.info("Złożono wniosek o certyfikat Offline dla NIP {} (ref {})", kontekstNip, nrRef);

        CertyfikatOfflineDb wpis = new CertyfikatOfflineDb();
        wpis.setKontekstNip(kontekstNip);
        // Wpis jeszcze bez prawdziwego numeru seryjnego certyfikatu — tymczasowy
        // znacznik do czasu wystawienia certyfikatu.
        wpis.setNumerSeryjny("WNIOSEK:" + nrRef);
        wpis.setNazwa(nazwa);
        wpis.setAlgorytm(CertyfikatOfflineDb.Algorytm.ECDSA);
        // The key is stored Base64-encoded exactly as the SDK returned it; because the algorithm
        // is set to ECDSA, kluczPrywatny later reads it with the ECDSA parser.
        wpis.setKluczPrywatnyDer(Base64.getEncoder().encodeToString(csr.privateKey()));
        wpis.setNrRefWniosku(nrRef);
        wpis.setStatusWniosku(CertyfikatOfflineDb.StatusWniosku.OCZEKUJE);
        // The creation time decides which certificate aktywnyCertyfikat picks when several are
        // valid.
        wpis.setDataUtworzenia(LocalDateTime.now(clock));
        certyfikatMapper.create(wpis);
        return wpis;
    }

    @Override
    public CertyfikatOfflineDb dokonczWniosek(String nrRefWniosku) throws ApiException, KsefException {
        // A null result means there is no local row for this reference, so KSeF is not queried at
        // all.
        CertyfikatOfflineDb wpis = certyfikatMapper.findByNrRefWniosku(nrRefWniosku);
        if (wpis == null) {
            throw new KsefException("Nie znaleziono lokalnego wniosku o certyfikat o numerze " + nrRefWniosku);
        }

        authService.ensureAuthenticated();
        String token = authService.getToken();

        CertificateEnrollmentStatusResponse status =
                kSeFClient.getCertificateEnrollmentStatus(nrRefWniosku, token);
        // The status object or its code may be absent; a null code can never count as a rejection.
        Integer kod = status.getStatus() != null ? status.getStatus().getCode() : null;
        String numerSeryjny = status.getCertificateSerialNumber();

        // Readiness depends on the serial number, not on the code. A non-blank serial downloads
        // the certificate; a blank serial with code 450 rejects it; a blank serial with code 100
        // or a null code leaves the row untouched.
        boolean gotowoDoPobrania = numerSeryjny != null && !numerSeryjny.isBlank();
        if (gotowoDoPobrania) {
            // Only the one serial number is requested, and only the first returned item is used.
            CertificateListResponse lista = kSeFClient.getCertificateList(
                    new CertificateListRequest(List.of(numerSeryjny)), token);
            RetrieveCertificatesListItem pobrany = lista != null && lista.getCertificates() != null
                    && !lista.getCertificates().isEmpty()
                    ? lista.getCertificates().getFirst()
                    : null;
            // Throwing here leaves the stored row in OCZEKUJE, so a later call can retry the
            // download.
            if (pobrany == null || pobrany.getCertificate() == null) {
                throw new KsefException(
                        "KSeF wystawił certyfikat " + numerSeryjny + ", ale nie zwrócił jego treści");
            }
            // Replaces the temporary "WNIOSEK:" marker with the real serial number; if parsing in
            // wypelnijWaznosc fails, the update never runs and the stored row stays as it was.
            wpis.setNumerSeryjny(numerSeryjny);
            wpis.setCertyfikatDer(Base64.getEncoder().encodeToString(pobrany.getCertificate()));
            wpis.setStatusWniosku(CertyfikatOfflineDb.StatusWniosku.WYSTAWIONY);
            wypelnijWaznosc(wpis, pobrany.getCertificate());
            certyfikatMapper.update(wpis);
            log.info("Certyfikat Offline {} dla NIP {} pobrany i zapisany (ważny do {})",
                    numerSeryjny, wpis.getKontekstNip(), wpis.getWaznyDo());
        } else if (kod != null && kod >= 400) {
            // Any code of 400 or above, with no serial number, is treated as a final rejection.
            log.warn("KSeF odrzucił wniosek o certyfikat {} (kod {}, {})",
                    nrRefWniosku, kod, status.getStatus() != null ? status.getStatus().getDescription() : null);
            wpis.setStatusWniosku(CertyfikatOfflineDb.StatusWniosku.ODRZUCONY);
            wpis.setPrzyczynaOdrzucenia(opisOdrzucenia(kod, status));
            certyfikatMapper.update(wpis);
        } else {
            // Nothing is saved in this branch; the caller has to call again later.
            log.debug("Wniosek o certyfikat {} wciąż w przetwarzaniu (kod {})", nrRefWniosku, kod);
        }
        return wpis;
    }

    @Override
    public Optional<CertyfikatOfflineDb> aktywnyCertyfikat(String kontekstNip) {
        // One instant is used for the whole stream, so every row is judged against the same
        // moment.
        Instant teraz = clock.instant();
        // Keeps issued rows for the NIP that have a non-blank stored key and are valid now, then
        // takes the one with the latest dataUtworzenia; if none is left, the Optional is empty.
        return certyfikatMapper.findWystawione(kontekstNip).stream()
                .filter(c -> c.getKluczPrywatnyDer() != null && !c.getKluczPrywatnyDer().isBlank())
                .filter(c -> WaznoscCertyfikatu.waznyW(c, teraz))
                .max(Comparator.comparing(CertyfikatOfflineDb::getDataUtworzenia));
    }

    @Override
    public List<CertyfikatOfflineDb> certyfikaty(String kontekstNip) {
        return certyfikatMapper.findByKontekstNip(kontekstNip);
    }

    @Override
    public PrivateKey kluczPrywatny(CertyfikatOfflineDb certyfikat) throws KsefException {
        // Fails before decoding if there is no row or no stored key.
        if (certyfikat == null || certyfikat.getKluczPrywatnyDer() == null) {
            throw new KsefException("Certyfikat nie ma zapisanego klucza prywatnego");
        }
        byte[] der = Base64.getDecoder().decode(certyfikat.getKluczPrywatnyDer());
        try {
            // Only RSA selects the RSA parser; ECDSA and any other value, including null, go to
            // the ECDSA parser.
            return certyfikat.getAlgorytm() == CertyfikatOfflineDb.Algorytm.RSA
                    ? cryptographyService.parseRsaPrivateKeyFromPem(der)
                    : cryptographyService.parseEcdsaPrivateKeyFromPem(der);
        } catch (RuntimeException e) {
            // Runtime errors from the parser are wrapped, with the serial number and algorithm
            // added to the message.
            throw new KsefException("Nie udało się odczytać klucza prywatnego certyfikatu "
                    + certyfikat.getNumerSeryjny() + " (algorytm " + certyfikat.getAlgorytm() + ")", e);
        }
    }

    @Override
    public void uniewaznij(CertyfikatOfflineDb certyfikat) throws ApiException, KsefException {
        // KSeF is asked to revoke first; the local flag is set only after that call returns, so a
        // failed API call leaves the row not revoked.
        authService.ensureAuthenticated();
        kSeFClient.revokeCertificate(
                new CertificateRevokeRequest(CertificateRevocationReason.UNSPECIFIED),
                certyfikat.getNumerSeryjny(),
                authService.getToken());
        // The database row is marked by id, and the passed object is updated too, so the caller
        // sees the change without reloading.
        certyfikatMapper.oznaczUniewazniony(certyfikat.getId());
        certyfikat.setUniewazniony(true);
        log.info("Unieważniono certyfikat Offline {}", certyfikat.getNumerSeryjny());
    }

    @Override
    public CertyfikatOfflineDb importuj(String kontekstNip, String nazwa, byte[] certyfikatDer,
                                        byte[] kluczPrywatnyDer, CertyfikatOfflineDb.Algorytm algorytm)
            throws KsefException {
        // Needs a non-empty certificate and a non-null key; whether the key can be read is checked
        // later through kluczPrywatny.
        if (certyfikatDer == null || certyfikatDer.length == 0 || kluczPrywatnyDer == null) {
            throw new KsefException("Import certyfikatu wymaga zarówno certyfikatu, jak i klucza");
        }

        CertyfikatOfflineDb wpis = new CertyfikatOfflineDb();
        wpis.setKontekstNip(kontekstNip);
        wpis.setNazwa(nazwa);
        wpis.setAlgorytm(algorytm);
        wpis.setCertyfikatDer(Base64.getEncoder().encodeToString(certyfikatDer));
        wpis.setKluczPrywatnyDer(Base64.getEncoder().encodeToString(kluczPrywatnyDer));
        // An imported certificate goes straight to WYSTAWIONY with no enrollment reference, so
        // aktywnyCertyfikat can pick it at once.
        wpis.setStatusWniosku(CertyfikatOfflineDb.StatusWniosku.WYSTAWIONY);
        wpis.setDataUtworzenia(LocalDateTime.now(clock));

        // Parses the DER and fills in the validity dates; bytes that are not X.509 end in
        // KsefException.
        X509Certificate x509 = wypelnijWaznosc(wpis, certyfikatDer);
        // Certyfikat uwierzytelniający odrzucamy już przy imporcie.
        wymagajTypuOffline(x509);
        // The type check, algorithm check, serial conversion and key read all run before create,
        // so any failure leaves nothing saved.
        wymagajZgodnegoAlgorytmu(x509, algorytm);
        wpis.setNumerSeryjny(numerSeryjnyHex(x509));
        // Sprawdzenie, czy klucz prywatny da się odczytać.
        kluczPrywatny(wpis);

        // Saved only after every check above has passed.
        certyfikatMapper.create(wpis);
        log.info("Zaimportowano certyfikat Offline {} dla NIP {} (ważny do {})",
                wpis.getNumerSeryjny(), kontekstNip, wpis.getWaznyDo());
        return wpis;
    }

    // --- pomocnicze ---------------------------------------------------------

    /**
     * Opis odrzucenia wniosku: kod statusu, gdy jest, oraz opis, gdy nie jest pusty.
     */
    static String opisOdrzucenia(Integer kod, CertificateEnrollmentStatusResponse status) {
        // Tolerates a null response and a null nested status.
        String opis = status != null && status.getStatus() != null ? status.getStatus().getDescription() : null;
        boolean maOpis = opis != null && !opis.isBlank();
        // Worked cases: code 450 with "Bad CSR" gives "KSeF 450: Bad CSR"; a null code with "Bad
        // CSR" gives just "Bad CSR"; code 450 with a blank description gives "KSeF 450 (bez
        // opisu)"; with neither, it gives "KSeF nie podał przyczyny".
        if (kod != null && maOpis) {
            return "KSeF " + kod + ": " + opis;
        }
        if (maOpis) {
            return opis;
        }
        return kod != null ? "KSeF " + kod + " (bez opisu)" : "KSeF nie podał przyczyny";
    }

    /**
     * Zgodność algorytmu zadeklarowanego przy imporcie z kluczem publicznym certyfikatu.
     *
     * <p>Porównujemy rodzinę algorytmu (RSA vs reszta), nie dokładny
     * identyfikator krzywej.
     *
     * @throws KsefException gdy algorytm nie zgadza się z kluczem publicznym
     */
    static void wymagajZgodnegoAlgorytmu(X509Certificate x509, CertyfikatOfflineDb.Algorytm algorytm)
            throws KsefException {
        String algorytmKlucza = x509.getPublicKey() != null ? x509.getPublicKey().getAlgorithm() : null;
        if (algorytmKlucza == null) {
            // Brak klucza publicznego w certyfikacie — nic do porównania.
            return;
        }
        // Any key algorithm name containing RSA, in any case, counts as RSA; Locale.ROOT keeps
        // upper-casing independent of the user's locale. For example, "EC" with RSA declared
        // throws, and "RSA" with ECDSA declared also throws.
        boolean certyfikatRsa = algorytmKlucza.toUpperCase(Locale.ROOT).contains("RSA");
        boolean zadeklarowanoRsa = algorytm == CertyfikatOfflineDb.Algorytm.RSA;
        if (certyfikatRsa != zadeklarowanoRsa) {
            throw new KsefException("Wybrany algorytm (" + algorytm + ") nie zgadza się z certyfikatem, "
                    + "którego klucz publiczny jest typu " + algorytmKlucza + ". Wybierz właściwy algorytm — "
                    + "inaczej klucza prywatnego nie da się odczytać przy wystawianiu faktury offline.");
        }
    }

    /**
     * Numer seryjny certyfikatu X.509 w zapisie szesnastkowym (wielkie litery),
     * bez wiodącego bajtu zerowego dodanego przez kodowanie znaku liczby.
     */
    static String numerSeryjnyHex(X509Certificate x509) {
        // BigInteger.toByteArray uses two's complement, so a serial with the top bit set gets a
        // leading 00. Serial 0x80 becomes bytes 00 80 and yields "80"; serial 0x05 yields "05";
        // zero is the single byte 00 and is kept as "00".
        byte[] bajty = x509.getSerialNumber().toByteArray();
        StringBuilder hex = new StringBuilder(bajty.length * 2);
        boolean pierwszy = true;
        for (byte b : bajty) {
            if (pierwszy && b == 0 && bajty.length > 1) {
                pierwszy = false;
                continue;
            }
            pierwszy = false;
            // Every byte gives two uppercase digits with the leading zero kept, so 0x0A gives
            // "0A".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Sprawdza, czy certyfikat nadaje się na ścieżkę offline.
     *
     * <p>Certyfikat z digitalSignature, ale bez nonRepudiation, traktujemy jako
     * uwierzytelniający i odrzucamy. Certyfikat bez deklarowanych bitów keyUsage
     * przepuszczamy z ostrzeżeniem — nie da się potwierdzić jego typu.
     */
    static void wymagajTypuOffline(X509Certificate x509) throws KsefException {
        // getKeyUsage returns null when the extension is absent; index 0 is digitalSignature and
        // index 1 is nonRepudiation.
        boolean[] keyUsage = x509.getKeyUsage();
        if (keyUsage == null || keyUsage.length < 2) {
            log.warn("Importowany certyfikat nie deklaruje keyUsage — nie mogę potwierdzić, że jest typu Offline");
            return;
        }
        // Worked cases: digitalSignature without nonRepudiation is rejected; both set, or
        // nonRepudiation alone, is accepted; neither set is also accepted.
        boolean nonRepudiation = keyUsage[1];
        // digitalSignature bez nonRepudiation = certyfikat uwierzytelniający.
        if (!nonRepudiation && keyUsage[0]) {
            throw new KsefException(
                    "To certyfikat KSeF typu Authentication (uwierzytelniający) — do kodu QR II wymagany jest "
                            + "certyfikat typu Offline. Certyfikat uwierzytelniający nie może być używany do "
                            + "wystawiania faktur offline.");
        }
    }

    private X509Certificate wypelnijWaznosc(CertyfikatOfflineDb wpis, byte[] certyfikatDer)
            throws KsefException {
        try {
            // Parses the bytes with the standard X.509 factory; a CertificateException is rethrown
            // as KsefException.
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certyfikatDer));
            // Adds the Warsaw offset to the instant, one or two hours depending on daylight
            // saving, before dropping it.
            wpis.setWaznyOd(OffsetDateTime.ofInstant(x509.getNotBefore().toInstant(), STREFA)
                    .toLocalDateTime());
            wpis.setWaznyDo(OffsetDateTime.ofInstant(x509.getNotAfter().toInstant(), STREFA)
                    .toLocalDateTime());
            // Returned so importuj can run its further checks without parsing again.
            return x509;
        } catch (CertificateException e) {
            throw new KsefException("Nie udało się odczytać certyfikatu (format X.509)", e);
        }
    }

    private String kontekstNip() throws KsefException {
        // A null context, a null NIP and a blank NIP are all rejected.
        Kontekst kontekst = authService.getKontekst();
        if (kontekst == null || kontekst.getNip() == null || kontekst.getNip().isBlank()) {
            throw new KsefException("Brak ustawionego kontekstu — nie wiadomo, dla kogo certyfikat");
        }
        return kontekst.getNip();
    }
}
