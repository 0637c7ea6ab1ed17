/*
 * Logs in to KSeF with either a KSeF token or a certificate, then keeps the resulting access and
 * refresh tokens for the current context. Both login paths follow the same sequence: fetch a
 * challenge, submit a request built from it, poll the authorization status under a shared Failsafe
 * retry policy, then redeem the temporary token for a token pair. ensureAuthenticated and getToken
 * decide each time whether to reuse the stored access token, refresh it, or log in again from the
 * Kontekst. The token fields and the context are shared state, guarded by the instance lock in the
 * synchronized methods.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.google.inject.Inject;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;

import eu.ixrifen.eu.ewkadesktop.biz.interfaces.ksef.ExtendedKsefClient;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefAuthorizationException;
import eu.ixrifen.eu.ewkadesktop.helpers.TokenValidator;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.crypto.CryptoReader;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefAuthService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.time.Duration;
import java.util.Base64;
import java.util.Objects;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCSException;

import pl.akmf.ksef.sdk.api.builders.auth.AuthKsefTokenRequestBuilder;
import pl.akmf.ksef.sdk.api.builders.auth.AuthTokenRequestBuilder;
import pl.akmf.ksef.sdk.api.builders.auth.AuthTokenRequestSerializer;
import pl.akmf.ksef.sdk.client.interfaces.CryptographyService;
import pl.akmf.ksef.sdk.client.interfaces.SignatureService;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.KsefApiException;
import pl.akmf.ksef.sdk.client.model.auth.AuthKsefTokenRequest;
import pl.akmf.ksef.sdk.client.model.auth.AuthOperationStatusResponse;
import pl.akmf.ksef.sdk.client.model.auth.AuthStatus;
import pl.akmf.ksef.sdk.client.model.auth.AuthenticationChallengeResponse;
import pl.akmf.ksef.sdk.client.model.auth.AuthenticationTokenRefreshResponse;
import pl.akmf.ksef.sdk.client.model.auth.ContextIdentifier;
import pl.akmf.ksef.sdk.client.model.auth.SignatureResponse;
import pl.akmf.ksef.sdk.client.model.auth.TokenInfo;
import pl.akmf.ksef.sdk.client.model.xml.AuthTokenRequest;
import pl.akmf.ksef.sdk.client.model.xml.SubjectIdentifierTypeEnum;

@Slf4j
public class KsefAuthServiceImpl implements KsefAuthService {

    /**
     * Shared by both login paths: a false result from isAuthStatusReady triggers another poll
     * after two seconds, up to 15 retries (16 polls in all, about 30 seconds of waiting), while an
     * ApiException stops the polling immediately.
     */
    private final RetryPolicy<Boolean> authStatusRetryPolicy = RetryPolicy.<Boolean>builder()
            .handleResult(false)
            .abortOn(ApiException.class)
            .withDelay(Duration.ofSeconds(2))
            .withMaxRetries(15)
            .onRetriesExceeded(event -> {
                throw new KsefApiException("Przekroczono czas oczekiwania na potwierdzenie autoryzacji (Timeout).");
            })
            .build();

    @Inject
    private ExtendedKsefClient kSeFClient;
    @Inject
    private SignatureService signatureService;
    @Inject
    private CryptographyService cryptographyService;
    @Inject
    private CryptoReader cryptoReader;
    @Inject
    private FakturaMapperService fakturaMapperService;
    @Inject
    private FakturaService fakturaService;

    /**
     * Null until a login succeeds; replaced as a pair by zapamietaj, nulled by clearSessionTokens
     * or by a rejected refresh, and only the access half is replaced by refreshToken.
     */
    @Getter
    private TokenInfo authToken = null;
    @Getter
    private TokenInfo refreshToken = null;

    /**
     * Source of the credentials (KSeF token or certificate paths plus password) and the NIP that
     * authorize uses for a full login.
     */
    @Getter
    private Kontekst kontekst;

    /**
     * Tokens are dropped only when the NIP differs, so changing only the token or certificate
     * under the same NIP keeps the old session. Objects.equals also treats null to "123" as a
     * change.
     */
    @Override
    public synchronized void setKontekst(Kontekst nowy) {
        String oldNip = kontekst != null ? kontekst.getNip() : null;
        String newNip = nowy != null ? nowy.getNip() : null;

        boolean nipChanged = !Objects.equals(oldNip, newNip);
        // The new context is assigned before the clean-up, so the old NIP has to be captured first
        // to reach the revoke log.
        this.kontekst = nowy;

        if (nipChanged) {
            // Token był wystawiony dla starego NIP — unieważnij go po stronie KSeF zanim zgubimy referencję.
            clearSessionTokens(oldNip);
        }
    }

    /**
     * The local fields are nulled before the remote revoke, so the service holds no stale token
     * even when the revoke throws. Revoke errors are only logged, and the method returns early
     * when there is no access token. The call from setKontekst re-enters the same lock.
     */
    private synchronized void clearSessionTokens(String previousNip) {
        TokenInfo toRevoke = this.authToken;
        this.authToken = null;
        this.refreshToken = null;
        if (toRevoke == null || toRevoke.getToken() == null) {
            return;
        }
        try {
            kSeFClient.revokeCurrentSession(toRevoke.getToken());
            log.debug("Token sesji KSeF dla NIP {} został unieważniony.", previousNip);
        } catch (Exception e) {
            // Best-effort: błąd unieważnienia nie blokuje przełączenia kontekstu.
            log.warn("Nie udało się unieważnić tokenu sesji KSeF dla NIP {} — lokalne pola tokenów już wyzerowane. Powód: {}", previousNip, e.getMessage());
        }
    }

    @Override
    public AuthenticationTokenRefreshResponse refreshToken(String refreshToken) throws ApiException {
        log.debug("Odświeżanie tokenu autoryzacyjnego...");
        AuthenticationTokenRefreshResponse response = kSeFClient.refreshAccessToken(refreshToken);
        this.authToken = response.getAccessToken();
        log.debug("Token odświeżony pomyślnie.");
        return response;
    }

    @Override
    public void revokeToken(String authToken) throws ApiException {
        log.debug("Unieważnianie tokenu...");
        kSeFClient.revokeCurrentSession(authToken);
        log.debug("Token unieważniony.");
    }

    /**
     * Returns true in every case that completes; any failure to read the files, sign or log in
     * arrives as one of the declared exceptions instead.
     */
    public boolean authWithKsefCert(String certFilePath, String privateKeyFilepath, String privateKeyPassword, String contextIdentifier)
            throws CertificateException, ApiException, JAXBException, IOException, OperatorCreationException, PKCSException {
        zapamietaj(zalogujCertyfikatem(certFilePath, privateKeyFilepath, privateKeyPassword, contextIdentifier));
        return true;
    }

    public boolean authWithKsefCert(X509Certificate cert, PrivateKey privateKey, String contextIdentifier)
            throws ApiException, JAXBException, IOException {
        zapamietaj(zalogujCertyfikatem(cert, privateKey, contextIdentifier));
        return true;
    }

    /**
     * Returns true or throws. An ApiException inside zalogujTokenem reaches the caller wrapped in
     * a RuntimeException, not as a checked exception.
     */
    public boolean authWithKsefToken(String authToken, String nip) {
        zapamietaj(zalogujTokenem(authToken, nip));
        return true;
    }

    /** {@inheritDoc} — Sesja zostaje otwarta tylko do weryfikacji, po czym jest zamykana. */
    @Override
    public boolean testujToken(String authToken, String nip) {
        // Logs in with the given credentials and then revokes that session at once. The stored
        // tokens of the running session are never replaced, and the refresh token of the test
        // session is discarded.
        zamknijSesjeTestowa(zalogujTokenem(authToken, nip));
        return true;
    }

    /** {@inheritDoc} — Certyfikat zostaje zweryfikowany, a sesja natychmiast zamknięta. */
    @Override
    public boolean testujCertyfikat(String certFilePath, String privateKeyFilepath, String privateKeyPassword, String nip)
            throws CertificateException, ApiException, JAXBException, IOException, OperatorCreationException, PKCSException {
        zamknijSesjeTestowa(zalogujCertyfikatem(certFilePath, privateKeyFilepath, privateKeyPassword, nip));
        return true;
    }

    /**
     * Para tokenów wystawionych przy logowaniu — access token + refresh token.
     */
    private record Tokeny(TokenInfo dostepowy, TokenInfo odswiezajacy) {
    }

    /**
     * Assigns both fields under the lock, so another synchronized reader never sees a new access
     * token paired with an old refresh token.
     */
    private synchronized void zapamietaj(Tokeny tokeny) {
        this.authToken = tokeny.dostepowy();
        this.refreshToken = tokeny.odswiezajacy();
    }

    /**
     * A failed revoke is only logged at debug level, so a test login that succeeded still counts
     * as success.
     */
    private void zamknijSesjeTestowa(Tokeny tokeny) {
        try {
            kSeFClient.revokeCurrentSession(tokeny.dostepowy().getToken());
        } catch (Exception e) {
            log.debug("Nie udało się unieważnić sesji testowej KSeF: {}", e.getMessage());
        }
    }

    /** Logowanie certyfikatem: wczytuje cert i klucz z plików, po czym deleguje do zalogujCertyfikatem. */
    private Tokeny zalogujCertyfikatem(String certFilePath, String privateKeyFilepath, String privateKeyPassword,
            String contextIdentifier)
            throws CertificateException, ApiException, JAXBException, IOException, OperatorCreationException, PKCSException {
        log.debug("Rozpoczynanie autoryzacji certyfikatem z pliku: {}", certFilePath);

        // Both the certificate and the key are read before any network call, so a wrong path or
        // password fails without contacting KSeF.
        X509Certificate cert = cryptoReader.readCertificate(certFilePath);
        PrivateKey privateKey = cryptoReader.readPrivateKey(privateKeyFilepath, privateKeyPassword);

        return zalogujCertyfikatem(cert, privateKey, contextIdentifier);
    }

    /** Logowanie certyfikatem: podpisuje challenge przekazanym certem/kluczem i wymienia na token. Nie zapamiętuje stanu. */
    private Tokeny zalogujCertyfikatem(X509Certificate cert, PrivateKey privateKey, String contextIdentifier)
            throws ApiException, JAXBException, IOException {
        log.debug("Pobieranie wyzwania autoryzacyjnego (Challenge) dla certyfikatu...");
        AuthenticationChallengeResponse challengeResponse = kSeFClient.getAuthChallenge();
        String challenge = challengeResponse.getChallenge();
        log.debug("Otrzymano wyzwanie: {}", challenge);

        // The request names the context NIP and marks the subject as identified by the
        // certificate. It is then serialized to XML and signed over its UTF-8 bytes.
        AuthTokenRequest authTokenRequest = new AuthTokenRequestBuilder()
                .withChallenge(challenge)
                .withContextNip(contextIdentifier)
                .withSubjectType(SubjectIdentifierTypeEnum.CERTIFICATE_SUBJECT)
                .build();

        String unsignedXml = AuthTokenRequestSerializer.authTokenRequestSerializer(authTokenRequest);

        log.debug("Podpisywanie żądania autoryzacji...");
        String signedXml = signatureService.sign(unsignedXml.getBytes(StandardCharsets.UTF_8), cert, privateKey);

        log.debug("Wysyłanie podpisanego żądania autoryzacji...");
        SignatureResponse submitAuthTokenResponse = kSeFClient.submitAuthTokenRequest(signedXml, false);
        // The reference number identifies the operation for status polling. The temporary
        // authentication token authorizes the status calls and is later exchanged in redeemToken.
        String refNr = submitAuthTokenResponse.getReferenceNumber();
        String tmpToken = submitAuthTokenResponse.getAuthenticationToken().getToken();
        log.debug("Żądanie wysłane. Nr referencyjny: {}", refNr);

        log.debug("Oczekiwanie na potwierdzenie statusu autoryzacji...");
        // Blocks the calling thread (and the instance lock, when reached from ensureAuthenticated)
        // while the status is polled every two seconds.
        Failsafe.with(authStatusRetryPolicy)
                .get(() -> isAuthStatusReady(refNr, tmpToken));

        log.debug("Pobieranie tokenu sesyjnego...");
        // Redeeming happens only after the polling step, since the token pair is issued for a
        // finished authorization.
        AuthOperationStatusResponse authResponse = kSeFClient.redeemToken(tmpToken);

        log.debug("Autoryzacja certyfikatem zakończona sukcesem.");
        return new Tokeny(authResponse.getAccessToken(), authResponse.getRefreshToken());
    }

    /** Główna metoda autoryzacji za pomocą tokena KSeF. Nie zapamiętuje stanu — wynik zwraca do wywołującego. */
    private Tokeny zalogujTokenem(String authToken, String nip) {
        log.debug("Rozpoczynanie autoryzacji tokenem KSeF dla NIP: {}", nip);

        try {
            // 1. Pobierz wyzwanie (challenge) z serwera
            log.debug("Pobieranie wyzwania autoryzacyjnego (Challenge)...");
            AuthenticationChallengeResponse challenge = kSeFClient.getAuthChallenge();

            // 2. Zaszyfruj token używając pomocników i kluczy KSeF
            log.debug("Otrzymano wyzwanie. Szyfrowanie tokenu...");
            // The token is combined with the challenge timestamp by
            // KsefTokenSzyfrowanie.zaszyfruj, and the resulting bytes go into the request
            // Base64-encoded.
            byte[] encryptedToken = KsefTokenSzyfrowanie.zaszyfruj(cryptographyService, authToken, challenge.getTimestamp());

            // 3. Zbuduj żądanie za pomocą KSeF SDK builder
            AuthKsefTokenRequest authTokenRequest = new AuthKsefTokenRequestBuilder()
                    .withChallenge(challenge.getChallenge())
                    .withContextIdentifier(new ContextIdentifier(ContextIdentifier.IdentifierType.NIP, nip))
                    .withEncryptedToken(Base64.getEncoder().encodeToString(encryptedToken))
                    .build();

            // 4. Wyślij żądanie autoryzacji
            log.debug("Wysyłanie żądania autoryzacji tokenem...");
            // Unlike the certificate path, no XML signature is built here. The request carries the
            // challenge, the NIP context and the encrypted token.
            SignatureResponse sr = kSeFClient.authenticateByKSeFToken(authTokenRequest);
            log.debug("Żądanie wysłane. Nr referencyjny: {}", sr.getReferenceNumber());

            // Czekaj na zakończenie przetwarzania autoryzacji
            log.debug("Oczekiwanie na potwierdzenie statusu autoryzacji...");
            Failsafe.with(authStatusRetryPolicy)
                    .get(() -> isAuthStatusReady(sr.getReferenceNumber(), sr.getAuthenticationToken().getToken()));

            // 5. Pobierz token sesyjny w celu uzyskania dostępu do API
            log.debug("Pobieranie tokenu sesyjnego...");
            AuthOperationStatusResponse tokenResponse = kSeFClient.redeemToken(sr.getAuthenticationToken().getToken());

            log.debug("Autoryzacja tokenem KSeF zakończona sukcesem.");
            return new Tokeny(tokenResponse.getAccessToken(), tokenResponse.getRefreshToken());
        } catch (ApiException e) {
            log.error("Authentication failed", e);
            // Converts the checked ApiException into a RuntimeException. The catch list in
            // ensureAuthenticated does not include it, so it passes through that method unwrapped.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized boolean ensureAuthenticated() throws KsefAuthorizationException {
        try {
            log.debug("Weryfikacja stanu autoryzacji...");

            if (TokenValidator.isTokenValid(authToken, 30L)) {
                log.debug("Token autoryzacyjny jest ważny.");
                return true;
            }

            TokenInfo odswiezajacy = refreshToken;
            if (TokenValidator.isTokenValid(odswiezajacy, 30L)) {
                log.debug("Token autoryzacyjny wygasł, ale refresh token jest ważny. Odświeżanie...");
                try {
                    // The refresh itself can succeed and still leave an access token that fails
                    // validation; in that case control falls through to a full login.
                    refreshToken(odswiezajacy.getToken());
                    // Weryfikuj faktyczny stan po odświeżeniu.
                    if (TokenValidator.isTokenValid(authToken, 30L)) {
                        return true;
                    }
                } catch (ApiException e) {
                    // Refresh token odrzucony przez KSeF — czyścimy pola i idziemy w pełne uwierzytelnienie.
                    log.warn("Odświeżenie tokenu odrzucone przez KSeF ({}) — przechodzę do pełnego uwierzytelnienia", e.getMessage());
                    // Both tokens are cleared so that later calls do not retry the rejected
                    // refresh token.
                    this.authToken = null;
                    this.refreshToken = null;
                }
            }

            log.debug("Brak ważnych tokenów. Wymagana pełna autoryzacja.");
            return authorize();

        } catch (ApiException | JAXBException | CertificateException | NoSuchAlgorithmException | InvalidKeySpecException | IOException |
                 OperatorCreationException | PKCSException | InterruptedException e) {
            // The checked failures listed above are wrapped in a single
            // KsefAuthorizationException, while runtime exceptions propagate as they are.
            throw new KsefAuthorizationException("Błąd autoryzacji KSeF", e);
        }
    }

    @Override
    public boolean authorize() throws JAXBException, CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, OperatorCreationException, PKCSException, InterruptedException, ApiException{
        log.debug("Próba autoryzacji na podstawie kontekstu...");
        if (kontekst == null) {
            log.warn("Brak ustawionego kontekstu.");
            return false;
        }

        if (hasText(kontekst.getToken())) {
            log.debug("Wykryto token w kontekście. Użycie autoryzacji tokenem.");
            return authWithKsefToken(kontekst.getToken(), kontekst.getNip());
        }

        if (hasText(kontekst.getSciezkaKluczaPublicznego()) &&
                hasText(kontekst.getSciezkaKluczaPrywatnego()) &&
                hasText(kontekst.getHasloKluczaPrywatnego())) {
            log.debug("Wykryto certyfikat w kontekście. Użycie autoryzacji certyfikatem.");
            return authWithKsefCert(
                    kontekst.getSciezkaKluczaPublicznego(),
                    kontekst.getSciezkaKluczaPrywatnego(),
                    kontekst.getHasloKluczaPrywatnego(),
                    kontekst.getNip()
            );
        }

        log.warn("Brak danych autoryzacyjnych w kontekście.");
        return false;
    }

    /**
     * Rejects null, empty and whitespace-only values alike, so "  " does not count as a configured
     * credential.
     */
    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Zwraca aktualnie ważny token dostępu KSeF, doautoryzowując w razie potrzeby.
     */
    @Override
    public synchronized String getToken() throws KsefAuthorizationException {
        boolean uwierzytelniony = this.ensureAuthenticated();
        TokenInfo biezacy = this.authToken;
        if (uwierzytelniony && biezacy != null && biezacy.getToken() != null) {
            return biezacy.getToken();
        }
        throw new KsefAuthorizationException("Brak ważnej autoryzacji KSeF — skonfiguruj token lub certyfikat w kontekście.");
    }

    /**
     * A status code of 200 ends the polling with true. Each listed error code throws with its
     * description, and any other code (still processing) returns false, which makes the retry
     * policy poll again. A missing status object or code throws straight away.
     */
    private Boolean isAuthStatusReady(String referenceNumber, String tempToken) throws ApiException {
        log.debug("Sprawdzanie statusu autoryzacji dla ref: {}", referenceNumber);

        AuthStatus authStatus = kSeFClient.getAuthStatus(referenceNumber, tempToken);
        if (authStatus == null || authStatus.getStatus() == null) {
            String msg = "Nie udało się pobrać statusu autoryzacji (pusta odpowiedź).";
            throw new KsefApiException(msg);
        }

        int statusCode = authStatus.getStatus().getCode();
        log.debug("Otrzymano kod statusu autoryzacji: {}", statusCode);
        return switch (statusCode) {
            case 200 -> true;
            case 415 -> throw new KsefApiException("Brak przypisanych uprawnień");
            case 425 -> throw new KsefApiException("Uwierzytelnienie i powiązane refresh tokeny zostały unieważnione przez użytkownika");
            case 450 -> throw new KsefApiException("Uwierzytelnianie zakończone niepowodzeniem z powodu błędnego tokenu");
            case 460 -> throw new KsefApiException("Uwierzytelnianie zakończone niepowodzeniem z powodu błędu certyfikatu");
            case 470 -> throw new KsefApiException("Próba wykorzystania metod autoryzacyjnych osoby zmarłej");
            case 480 -> throw new KsefApiException("Podejrzenie incydentu bezpieczeństwa. Skontaktuj się z Ministerstwem Finansów przez formularz zgłoszeniowy");
            case 500 -> throw new KsefApiException("Nieznany błąd");
            case 550 -> throw new KsefApiException("Przetwarzanie zostało przerwane z przyczyn wewnętrznych systemu. Spróbuj ponownie");
            default -> false;
        };
    }

}
