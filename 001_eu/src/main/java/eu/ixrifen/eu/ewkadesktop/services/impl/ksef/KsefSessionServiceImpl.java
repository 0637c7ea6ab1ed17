/*
 * Wraps the KSeF client's session calls for one context at a time. Every remote call except
 * sending batch parts passes the token from the auth service. All calls except opening and closing
 * an online session first call ensureAuthenticated. Opening an online session stores its reference
 * number; closing that same reference clears it, and so does switching to a context with a
 * different NIP. Opening a batch session and listing session invoices each wait on their own rate
 * limiter, so these calls can block and may throw InterruptedException.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.biz.interfaces.ksef.ExtendedKsefClient;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefException;
import eu.ixrifen.eu.ewkadesktop.helpers.KsefRateLimiter;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefAuthService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSessionService;

import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import pl.akmf.ksef.sdk.api.builders.session.OpenOnlineSessionRequestBuilder;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.UpoVersion;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
import pl.akmf.ksef.sdk.client.model.session.FormCode;
import pl.akmf.ksef.sdk.client.model.session.SchemaVersion;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoicesResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionValue;
import pl.akmf.ksef.sdk.client.model.session.SessionsQueryRequest;
import pl.akmf.ksef.sdk.client.model.session.SessionsQueryResponse;
import pl.akmf.ksef.sdk.client.model.session.SystemCode;
import pl.akmf.ksef.sdk.client.model.session.batch.BatchPartSendingInfo;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionResponse;
import pl.akmf.ksef.sdk.client.model.session.online.OpenOnlineSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.online.OpenOnlineSessionResponse;

/**
 * Zarządza cyklem życia sesji wysyłki faktur do KSeF: sesje online
 * i wsadowe, a także operacje na sesjach (listowanie, status, faktury, UPO).
 */
@Slf4j
public class KsefSessionServiceImpl implements KsefSessionService {

    /**
     * Client that makes the remote calls; most methods here add the current token to each call.
     */
    @Inject
    private ExtendedKsefClient kSeFClient;

    /** Limiter otwierania sesji wsadowych. */
    private final KsefRateLimiter limiterSesjiWsadowej = KsefRateLimiter.dlaOtwieraniaSesjiWsadowej();

    /** Limiter listowania faktur sesji. */
    private final KsefRateLimiter limiterListyFaktur = KsefRateLimiter.dlaListyFakturSesji();

    /**
     * Supplies the token passed to the client and, in most methods, is asked to authenticate
     * before the token is read.
     */
    @Inject
    private KsefAuthService authService;

    /** Bieżący kontekst — wyznacza, czyją sesję obsługuje ten serwis. */
    @Getter
    private Kontekst kontekst;

    /** Numer referencyjny ostatnio otwartej sesji online. */
    @Getter
    private volatile String activeSessionReference;

    @Override
    public void setKontekst(final Kontekst kontekst) {
        // Compares NIPs, not Kontekst objects. A new Kontekst with the same NIP keeps the stored
        // reference, while null counts as a NIP of its own. Example: old 123, new 123 keeps the
        // reference; old null, new 123 clears it.
        final String oldNip = this.kontekst != null ? this.kontekst.getNip() : null;
        final String newNip = kontekst != null ? kontekst.getNip() : null;
        this.kontekst = kontekst;
        if (!Objects.equals(oldNip, newNip)) {
            // Sesja dotyczy NIP-u — po zmianie kontekstu stara referencja
            // nie ma sensu.
            activeSessionReference = null;
        }
    }

    @Override
    public String openOnlineSession(final EncryptionData encryptionData,
                                    final SystemCode systemCode,
                                    final SchemaVersion schemaVersion,
                                    final SessionValue value) throws ApiException {
        log.debug("Otwieranie sesji online. SystemCode: {}, SchemaVersion: {}", systemCode, schemaVersion);
        // The form code joins system code, schema version and value. Encryption info is read from
        // the caller's EncryptionData, so that argument must not be null.
        final OpenOnlineSessionRequest request = new OpenOnlineSessionRequestBuilder()
                .withFormCode(new FormCode(systemCode, schemaVersion, value))
                .withEncryptionInfo(encryptionData.encryptionInfo())
                .build();
        // Asks for UPO in version 4.3. Unlike most methods here, the token is read without a prior
        // ensureAuthenticated call.
        final OpenOnlineSessionResponse openOnlineSessionResponse = kSeFClient.openOnlineSession(request, authService.getToken(),
                UpoVersion.UPO_4_3.value());
        // A null response or a missing reference number becomes a KsefException. On success the
        // caller always gets a non-null reference, and activeSessionReference is overwritten only
        // in that case.
        if (openOnlineSessionResponse != null && openOnlineSessionResponse.getReferenceNumber() != null) {
            log.debug("Sesja online otwarta. Nr referencyjny sesji: {}", openOnlineSessionResponse.getReferenceNumber());
            activeSessionReference = openOnlineSessionResponse.getReferenceNumber();
            return openOnlineSessionResponse.getReferenceNumber();
        } else {
            throw new KsefException("Nie można utworzyć sesji online");
        }
    }

    @Override
    public void closeOnlineSession(final String referenceNumber) throws ApiException {
        log.debug("Zamykanie sesji online: {}", referenceNumber);
        kSeFClient.closeOnlineSession(referenceNumber, authService.getToken());
        // Clears the stored reference only when this exact session is closed; closing another
        // reference, or null, leaves it unchanged. The clear runs after the remote close returns,
        // so if the client throws, the reference stays set.
        if (referenceNumber != null && referenceNumber.equals(activeSessionReference)) {
            activeSessionReference = null;
        }
        log.debug("Wysyłka zakończona.");
    }

    @Override
    public SessionsQueryResponse getSessions(final SessionsQueryRequest request, final Integer pageSize,
                                             final String continuationToken) throws ApiException {
        log.debug("Listowanie sesji KSeF. pageSize={}, continuation={}", pageSize, continuationToken);
        // The request, pageSize and continuationToken are passed to the client unchanged,
        // including null values.
        authService.ensureAuthenticated();
        return kSeFClient.getSessions(request, pageSize, continuationToken, authService.getToken());
    }

    @Override
    public SessionStatusResponse getSessionStatus(final String referenceNumber) throws ApiException {
        log.debug("Pobieranie statusu sesji: {}", referenceNumber);
        authService.ensureAuthenticated();
        return kSeFClient.getSessionStatus(referenceNumber, authService.getToken());
    }

    @Override
    public SessionInvoicesResponse getSessionInvoices(final String referenceNumber, final String continuationToken,
                                                      final Integer pageSize, final boolean failedOnly)
            throws ApiException, InterruptedException {
        log.debug("Listowanie faktur sesji {} (failedOnly={}, pageSize={})", referenceNumber, failedOnly, pageSize);
        authService.ensureAuthenticated();
        // Waits on the invoice-list limiter after authentication but before the token is read, so
        // a long wait does not delay reading the token.
        limiterListyFaktur.przepustka();
        final String token = authService.getToken();
        // failedOnly picks the endpoint that lists only the invoices that failed in the session.
        // Both endpoints take the same paging arguments.
        return failedOnly
                ? kSeFClient.getSessionFailedInvoices(referenceNumber, continuationToken, pageSize, token)
                : kSeFClient.getSessionInvoices(referenceNumber, continuationToken, pageSize, token);
    }

    @Override
    public byte[] getSessionUpo(final String referenceNumber, final String upoReferenceNumber) throws ApiException {
        log.debug("Pobieranie UPO sesji {} (upoRef={})", referenceNumber, upoReferenceNumber);
        authService.ensureAuthenticated();
        // upoReferenceNumber selects which UPO of the session is downloaded; the bytes come back
        // as the client returns them.
        return kSeFClient.getSessionUpo(referenceNumber, upoReferenceNumber, authService.getToken());
    }

    @Override
    public byte[] getSessionInvoiceUpoByKsefNumber(final String referenceNumber, final String ksefNumber)
            throws ApiException {
        log.debug("Pobieranie UPO faktury {} z sesji {}", ksefNumber, referenceNumber);
        authService.ensureAuthenticated();
        // Downloads the UPO of a single invoice, found by its KSeF number within the given
        // session.
        return kSeFClient.getSessionInvoiceUpoByKsefNumber(referenceNumber, ksefNumber, authService.getToken());
    }

    @Override
    public OpenBatchSessionResponse openBatchSession(final OpenBatchSessionRequest request)
            throws ApiException, InterruptedException {
        log.debug("Otwieranie sesji wsadowej KSeF...");
        authService.ensureAuthenticated();
        // Czeka, jeżeli wyczerpano limit otwierania sesji wsadowych.
        limiterSesjiWsadowej.przepustka();
        final OpenBatchSessionResponse response =
                kSeFClient.openBatchSession(request, authService.getToken(), UpoVersion.UPO_4_3.value());
        // As with online sessions, a missing response or reference becomes a KsefException. The
        // batch reference is not stored in activeSessionReference, so the caller keeps track of it
        // through the returned response.
        if (response != null && response.getReferenceNumber() != null) {
            log.debug("Sesja wsadowa otwarta. Nr referencyjny: {}", response.getReferenceNumber());
            return response;
        }
        throw new KsefException("Nie można utworzyć sesji wsadowej");
    }

    @Override
    public void sendBatchParts(final OpenBatchSessionResponse response,
                               final List<BatchPartSendingInfo> parts) throws ApiException {
        // A null parts list is logged as zero parts and is then passed to the client as is.
        log.debug("Wysyłanie {} części paczki do sesji {}", parts == null ? 0 : parts.size(),
                response.getReferenceNumber());
        authService.ensureAuthenticated();
        // Takes the response from openBatchSession whole and passes no token, unlike the other
        // calls here.
        kSeFClient.sendBatchParts(response, parts);
    }

    @Override
    public void closeBatchSession(final String referenceNumber) throws ApiException {
        log.debug("Zamykanie sesji wsadowej: {}", referenceNumber);
        authService.ensureAuthenticated();
        // According to the log line below, KSeF starts processing the package after this call. The
        // outcome can then be read with getSessionStatus and getSessionInvoices.
        kSeFClient.closeBatchSession(referenceNumber, authService.getToken());
        log.debug("Sesja wsadowa {} zamknięta — KSeF rozpoczyna przetwarzanie paczki.", referenceNumber);
    }
}
