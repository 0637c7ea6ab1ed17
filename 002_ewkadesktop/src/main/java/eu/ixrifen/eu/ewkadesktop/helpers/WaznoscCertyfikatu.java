package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.CertyfikatOfflineDb;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Okres ważności certyfikatu Offline odczytany z zapisanego certyfikatu X.509 (DER w Base64).
 * Brak lub nieczytelny certyfikat oznacza, że certyfikat nie jest aktywny.
 */
public final class WaznoscCertyfikatu {

    private static final Logger log = LoggerFactory.getLogger(WaznoscCertyfikatu.class);

    private WaznoscCertyfikatu() {}

    /** Okres ważności certyfikatu z pól notBefore/notAfter X.509. */
    public record Okres(Instant notBefore, Instant notAfter) {
        /** {@code true}, gdy {@code chwila} nie jest przed początkiem i jest przed końcem okresu. */
        public boolean obejmuje(Instant chwila) {
            // The start of the period is inclusive and the end is exclusive, so the exact notAfter
            // instant is already outside the period.
            return !chwila.isBefore(notBefore) && chwila.isBefore(notAfter);
        }
    }

    /**
     * Okres ważności odczytany z {@code certyfikatDer}. Wpis bez zapisanego certyfikatu albo
     * z nieczytelnym certyfikatem → {@code empty}.
     */
    public static Optional<Okres> okres(CertyfikatOfflineDb wpis) {
        if (wpis == null) {
            return Optional.empty();
        }
        String der = wpis.getCertyfikatDer();
        // A missing or blank DER is logged and treated as an inactive certificate; no exception is
        // thrown.
        if (der == null || der.isBlank()) {
            log.warn("Certyfikat Offline {} (id {}) nie ma zapisanego X.509 — nie jest aktywny", wpis.getNumerSeryjny(), wpis.getId());
            return Optional.empty();
        }
        try {
            // Invalid Base64 throws IllegalArgumentException, which the catch below also handles.
            byte[] bajty = Base64.getDecoder().decode(der);
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(bajty));
            return Optional.of(new Okres(x509.getNotBefore().toInstant(), x509.getNotAfter().toInstant()));
        } catch (CertificateException | IllegalArgumentException e) {
            // Only the exception class name is logged, not its message.
            log.warn("Nieczytelny X.509 certyfikatu Offline {} (id {}) — nie jest aktywny: {}",
                    wpis.getNumerSeryjny(), wpis.getId(), e.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    /**
     * Czy certyfikat {@code wpis} jest ważny w {@code chwila}. Bez odczytanego okresu ważności
     * certyfikat uznawany jest za nieważny.
     */
    public static boolean waznyW(CertyfikatOfflineDb wpis, Instant chwila) {
        // A null entry, an unreadable entry or an entry without a certificate all give false.
        return okres(wpis).map(o -> o.obejmuje(chwila)).orElse(false);
    }
}
