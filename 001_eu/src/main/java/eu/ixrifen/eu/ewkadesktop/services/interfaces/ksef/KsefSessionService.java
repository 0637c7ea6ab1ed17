/*
 * Declares the KSeF session calls for the current context. These open and close online sessions,
 * open a batch session, upload its encrypted parts and close it, query sessions, status and
 * invoices, and download UPO documents as raw bytes. sendBatchParts takes the
 * OpenBatchSessionResponse from openBatchSession, so parts can only be sent after opening. Closing
 * a session takes its reference number.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef;

import eu.ixrifen.eu.ewkadesktop.helpers.KontekstAware;

import java.util.List;

import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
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

public interface KsefSessionService extends KontekstAware {

    /**
     * Returns the session reference number used by the close, status, invoice and UPO calls.
     */
    String openOnlineSession(EncryptionData encryptionData, SystemCode systemCode, SchemaVersion schemaVersion, SessionValue sessionValue) throws ApiException;

    void closeOnlineSession(String referenceNumber) throws ApiException;

    /**
     * Pages through results using pageSize and a continuation token from the previous page.
     */
    SessionsQueryResponse getSessions(SessionsQueryRequest sessionRequest, Integer pageSize, String continuationToken) throws ApiException;

    SessionStatusResponse getSessionStatus(String referenceNumber) throws ApiException;

    /**
     * With getAllPages set, one call can cover every page. It may block, so it declares
     * InterruptedException.
     */
    SessionInvoicesResponse getSessionInvoices(String referenceNumber, String continuationToken, Integer pageSize, boolean getAllPages) throws ApiException, InterruptedException;

    OpenBatchSessionResponse openBatchSession(OpenBatchSessionRequest batchSessionRequest) throws ApiException, InterruptedException;

    public void sendBatchParts(OpenBatchSessionResponse openBatchSessionResponse, List<BatchPartSendingInfo> encryptedBatchParts) throws ApiException;

    void closeBatchSession(String referenceNumber) throws ApiException;

    /**
     * Both UPO calls take the session reference. One selects the UPO by its own reference, the
     * other by the invoice's KSeF number.
     */
    byte[] getSessionUpo(String sessionRef, String upoRef) throws ApiException;

    byte[] getSessionInvoiceUpoByKsefNumber(String sessionRef, String ksefNumber) throws ApiException;

    /**
     * Zwraca referencję aktywnej sesji bieżącego kontekstu.
     */
    public String getActiveSessionReference();

}
