// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.interfaces;

import java.util.List;

import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.PublicKeyCertificate;
import pl.akmf.ksef.sdk.client.model.auth.AuthKsefTokenRequest;
import pl.akmf.ksef.sdk.client.model.auth.AuthOperationStatusResponse;
import pl.akmf.ksef.sdk.client.model.auth.AuthStatus;
import pl.akmf.ksef.sdk.client.model.auth.AuthenticationChallengeResponse;
import pl.akmf.ksef.sdk.client.model.auth.AuthenticationTokenRefreshResponse;
import pl.akmf.ksef.sdk.client.model.auth.SignatureResponse;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateEnrollmentResponse;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateEnrollmentStatusResponse;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateEnrollmentsInfoResponse;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateListRequest;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateListResponse;
import pl.akmf.ksef.sdk.client.model.certificate.CertificateRevokeRequest;
import pl.akmf.ksef.sdk.client.model.certificate.SendCertificateEnrollmentRequest;
import pl.akmf.ksef.sdk.client.model.invoice.InitAsyncInvoicesQueryResponse;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportRequest;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceExportStatus;
import pl.akmf.ksef.sdk.client.model.invoice.InvoicePackagePart;
import pl.akmf.ksef.sdk.client.model.invoice.InvoiceQueryFilters;
import pl.akmf.ksef.sdk.client.model.invoice.QueryInvoiceMetadataResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoiceStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoicesResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionsQueryRequest;
import pl.akmf.ksef.sdk.client.model.session.SessionsQueryResponse;
import pl.akmf.ksef.sdk.client.model.session.batch.BatchPartSendingInfo;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionResponse;
import pl.akmf.ksef.sdk.client.model.session.online.OpenOnlineSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.online.OpenOnlineSessionResponse;
import pl.akmf.ksef.sdk.client.model.session.online.SendInvoiceOnlineSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.online.SendInvoiceResponse;
import pl.akmf.ksef.sdk.client.model.util.SortOrder;

/** The KSeF API 2.0 operations this program uses. Tokens are passed as plain strings (sent as Bearer). */
public interface KSeFClient {

    // --- authentication ---
    AuthenticationChallengeResponse getAuthChallenge() throws ApiException;

    SignatureResponse authenticateByKSeFToken(AuthKsefTokenRequest request) throws ApiException;

    SignatureResponse submitAuthTokenRequest(String signedXml, boolean verifyCertificateChain) throws ApiException;

    AuthStatus getAuthStatus(String referenceNumber, String authenticationToken) throws ApiException;

    AuthOperationStatusResponse redeemToken(String authenticationToken) throws ApiException;

    AuthenticationTokenRefreshResponse refreshAccessToken(String refreshToken) throws ApiException;

    void revokeCurrentSession(String accessToken) throws ApiException;

    // --- online session ---
    OpenOnlineSessionResponse openOnlineSession(OpenOnlineSessionRequest request, String accessToken, String upoVersion) throws ApiException;

    SendInvoiceResponse onlineSessionSendInvoice(String sessionReferenceNumber, SendInvoiceOnlineSessionRequest request, String accessToken) throws ApiException;

    void closeOnlineSession(String sessionReferenceNumber, String accessToken) throws ApiException;

    // --- batch session ---
    OpenBatchSessionResponse openBatchSession(OpenBatchSessionRequest request, String accessToken, String upoVersion) throws ApiException;

    void sendBatchParts(OpenBatchSessionResponse openBatchSessionResponse, List<BatchPartSendingInfo> parts) throws ApiException;

    void closeBatchSession(String sessionReferenceNumber, String accessToken) throws ApiException;

    // --- sessions ---
    SessionStatusResponse getSessionStatus(String sessionReferenceNumber, String accessToken) throws ApiException;

    SessionsQueryResponse getSessions(SessionsQueryRequest request, Integer pageSize, String continuationToken, String accessToken) throws ApiException;

    SessionInvoicesResponse getSessionInvoices(String sessionReferenceNumber, String continuationToken, Integer pageSize, String accessToken) throws ApiException;

    SessionInvoicesResponse getSessionFailedInvoices(String sessionReferenceNumber, String continuationToken, Integer pageSize, String accessToken) throws ApiException;

    SessionInvoiceStatusResponse getSessionInvoiceStatus(String sessionReferenceNumber, String invoiceReferenceNumber, String accessToken) throws ApiException;

    byte[] getSessionUpo(String sessionReferenceNumber, String upoReferenceNumber, String accessToken) throws ApiException;

    byte[] getSessionInvoiceUpoByKsefNumber(String sessionReferenceNumber, String ksefNumber, String accessToken) throws ApiException;

    // --- invoices ---
    QueryInvoiceMetadataResponse queryInvoiceMetadata(Integer pageOffset, Integer pageSize, SortOrder sortOrder, InvoiceQueryFilters filters, String accessToken) throws ApiException;

    InitAsyncInvoicesQueryResponse initAsyncQueryInvoice(InvoiceExportRequest request, String accessToken) throws ApiException;

    InvoiceExportStatus checkStatusAsyncQueryInvoice(String referenceNumber, String accessToken) throws ApiException;

    byte[] downloadPackagePart(InvoicePackagePart part) throws ApiException;

    // --- certificates ---
    CertificateEnrollmentsInfoResponse getCertificateEnrollmentInfo(String accessToken) throws ApiException;

    CertificateEnrollmentResponse sendCertificateEnrollment(SendCertificateEnrollmentRequest request, String accessToken) throws ApiException;

    CertificateEnrollmentStatusResponse getCertificateEnrollmentStatus(String referenceNumber, String accessToken) throws ApiException;

    CertificateListResponse getCertificateList(CertificateListRequest request, String accessToken) throws ApiException;

    void revokeCertificate(CertificateRevokeRequest request, String certificateSerialNumber, String accessToken) throws ApiException;

    // --- security ---
    List<PublicKeyCertificate> retrievePublicKeyCertificate() throws ApiException;
}
