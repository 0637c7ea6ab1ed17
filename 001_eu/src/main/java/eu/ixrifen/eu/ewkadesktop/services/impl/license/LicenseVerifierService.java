package eu.ixrifen.eu.ewkadesktop.services.impl.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.config.KeyStore;
import eu.ixrifen.eu.ewkadesktop.exceptions.LicenseException;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFileDto;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.license.LicenseVerifier;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Usługa do weryfikacji licencji w formacie JWT (RS256).
 * <p>
 * Sprawdza podpis zawartości licencji przy użyciu klucza publicznego z KeyStore
 * oraz wczytuje jej zawartość do obiektu {@link LicenseFileDto}.
 */
@Slf4j
public class LicenseVerifierService implements LicenseVerifier {

    public static final String LICENSE_TYPE_FULL = "FULL";
    public static final String LICENSE_TYPE_UNLIMITED = "UNLIMITED";
    public static final String LICENSE_TYPE_TRIAL = "TRIAL";

    private final ObjectMapper objectMapper;
    private final UstawieniaService ustawieniaService;

    @Getter
    private LicenseFileDto license;

    @Inject
    public LicenseVerifierService(UstawieniaService ustawieniaService) {
        this.ustawieniaService = ustawieniaService;
        this.objectMapper = new ObjectMapper();
        this.objectMapper.registerModule(new JavaTimeModule());
    }

    /**
     * Weryfikuje podpis JWT (RS256) przy użyciu klucza publicznego znajdującego się w KeyStore.
     *
     * @param jwtToken Token licencji w formacie JWT ({@code header.payload.signature}).
     * @return {@code true}, jeśli podpis poprawny; w przeciwnym razie {@code false}.
     */
    @Override
    public boolean verifySignature(String jwtToken) {
        // Registers BouncyCastle once per JVM, because the verifier below explicitly asks for the
        // "BC" provider.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

        try {
            // A null token throws NullPointerException here; the catch below turns it into false.
            String[] parts = jwtToken.split("\\.");
            if (parts.length != 3) {
                log.warn("Nieprawidłowy format tokenu licencji (oczekiwano 3 części).");
                return false;
            }

            // The signature covers the raw base64url header and payload joined by a dot, not the
            // decoded JSON, so the original text must be kept byte for byte.
            String signedContent = parts[0] + "." + parts[1];
            byte[] contentBytes = signedContent.getBytes(StandardCharsets.UTF_8);
            byte[] signatureBytes = Base64.getUrlDecoder().decode(parts[2]);

            PublicKey publicKey = KeyStore.getPublicKey();
            Signature verifier = Signature.getInstance("SHA256withRSA", "BC");
            verifier.initVerify(publicKey);
            verifier.update(contentBytes);

            boolean isValid = verifier.verify(signatureBytes);
            if (!isValid) {
                log.warn("Weryfikacja podpisu licencji nie powiodła się.");
            }

            return isValid;
        } catch (Exception e) {
            log.error("Błąd podczas weryfikacji licencji: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Parsuje i zwraca obiekt licencji {@link LicenseFileDto} z payloadu tokena JWT.
     *
     * @param jwtToken Token JWT.
     * @return Odczytana licencja.
     * @throws LicenseException Jeśli podpis nieprawidłowy, brak tokena lub wystąpił błąd parsowania.
     */
    @Override
    public LicenseFileDto readLicense(String jwtToken) throws LicenseException {
        // Callers get LicenseException for a bad signature. Because verification already needs
        // exactly three parts, the format checks below cannot fail after it passes.
        if (!verifySignature(jwtToken)) {
            throw new LicenseException("Niepoprawny podpis licencji");
        }

        if (jwtToken == null || !jwtToken.contains(".")) {
            throw new IllegalArgumentException("Nieprawidłowy format tokena (brak separatora).");
        }

        String[] parts = jwtToken.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Nieprawidłowy format tokena (brak sekcji payload).");
        }

        try {
            String payloadBase64Url = parts[1];
            byte[] jsonBytes = Base64.getUrlDecoder().decode(payloadBase64Url);

            // Decoded payload bytes are parsed as JSON; malformed base64 surfaces as
            // IllegalArgumentException and bad JSON as IOException, and each is wrapped in
            // LicenseException.
            LicenseFileDto license = objectMapper.readValue(jsonBytes, LicenseFileDto.class);

            validateLicense(license);

            return license;

        } catch (IllegalArgumentException e) {
            log.error("Błąd dekodowania Base64 w licencji", e);
            throw new LicenseException("Nie można zdekodować payloadu licencji.", e);
        } catch (IOException e) {
            log.error("Błąd parsowania JSON licencji", e);
            throw new LicenseException("Błąd parsowania JSON licencji", e);
        }
    }

    /**
     * Próbuje zainstalować i zapisać licencję w ustawieniach aplikacji.
     *
     * @param jwtToken Token licencji JWT.
     * @return {@code true}, jeśli instalacja się powiodła.
     * @throws LicenseException Jeśli odczyt licencji nie powiódł się.
     */
    @Override
    public boolean installLicense(String jwtToken) throws LicenseException {
        // The signature is checked here and again inside readLicense. On success the field is
        // overwritten before saving, and the token is persisted only after it passes validation.
        if (verifySignature(jwtToken)) {
            license = readLicense(jwtToken);

            if (license == null) {
                return false;
            }

            ustawieniaService.saveLicense(jwtToken);
            zalogujWczytanie(license);
            return true;
        }

        return false;
    }

    /**
     * Wczytuje licencję z ustawień aplikacji i zapisuje ją w polu {@code license}.
     *
     * @return Wczytana licencja lub null, jeśli brak zapisanej.
     * @throws LicenseException Jeśli wystąpił błąd podczas odczytu lub walidacji licencji.
     */
    @Override
    public LicenseFileDto loadLicense() throws LicenseException {
        String token = ustawieniaService.getSavedLicense();
        // With no saved token, the previously held license field is left untouched.
        if (token == null) {
            return null;
        }
        this.license = readLicense(token);
        if (this.license != null) {
            zalogujWczytanie(this.license);
        }
        return this.license;
    }

    private static void zalogujWczytanie(LicenseFileDto license) {
        log.info("Wczytano licencję {} — numer seryjny: {}",
                license.getType(),
                license.getSerialNumber() != null ? license.getSerialNumber() : "brak numeru seryjnego");
    }

    /**
     * Sprawdza, czy licencja TRIAL jest przeterminowana.
     * Null lub inny typ zwraca {@code false} — brak licencji nie oznacza wygaśnięcia.
     */
    public static boolean trialWygasla(LicenseFileDto license, Instant teraz) {
        // expiresAt is in epoch seconds, so 1700000000 means 2023-11-14T22:13:20Z. An expiry
        // exactly equal to the current instant does not count as expired.
        return license != null
                && LICENSE_TYPE_TRIAL.equalsIgnoreCase(license.getType())
                && license.getExpiresAt() != null
                && Instant.ofEpochSecond(license.getExpiresAt()).isBefore(teraz);
    }

    /**
     * Sprawdza typ licencji oraz, dla licencji TRIAL, datę wygaśnięcia.
     *
     * @param license Licencja do walidacji.
     * @throws LicenseException Jeśli licencja wygasła, ma niepoprawny typ lub nie zawiera daty ważności.
     */
    private void validateLicense(LicenseFileDto license) throws LicenseException {
        if (license == null) throw new LicenseException("Brak danych licencji");

        String licenseType = license.getType();
        if (licenseType == null || licenseType.isBlank()) {
            throw new LicenseException("Brak typu licencji");
        }
        // Type matching ignores case, so "trial" and "Full" are accepted; only FULL, UNLIMITED and
        // TRIAL pass.
        if (LICENSE_TYPE_TRIAL.equalsIgnoreCase(licenseType)) {
            Long expiresAt = license.getExpiresAt();
            if (expiresAt == null) {
                throw new LicenseException("Licencja TRIAL nie zawiera daty wygaśnięcia");
            }
            if (trialWygasla(license, Instant.now())) {
                throw new LicenseException("Licencja TRIAL wygasła");
            }
        } else if (!LICENSE_TYPE_FULL.equalsIgnoreCase(licenseType)
                && !LICENSE_TYPE_UNLIMITED.equalsIgnoreCase(licenseType)) {
            throw new LicenseException("Nieobsługiwany typ licencji: " + licenseType.toUpperCase(Locale.ROOT));
        }
    }
}
