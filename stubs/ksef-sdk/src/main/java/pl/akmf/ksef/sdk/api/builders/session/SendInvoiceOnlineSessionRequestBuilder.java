// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.api.builders.session;

import pl.akmf.ksef.sdk.client.model.session.online.SendInvoiceOnlineSessionRequest;

public class SendInvoiceOnlineSessionRequestBuilder {
    private final SendInvoiceOnlineSessionRequest request = new SendInvoiceOnlineSessionRequest();

    /** SHA-256 of the plain invoice, Base64. */
    public SendInvoiceOnlineSessionRequestBuilder withInvoiceHash(String invoiceHash) {
        request.setInvoiceHash(invoiceHash);
        return this;
    }

    public SendInvoiceOnlineSessionRequestBuilder withInvoiceSize(long invoiceSize) {
        request.setInvoiceSize(invoiceSize);
        return this;
    }

    /** SHA-256 of the encrypted invoice, Base64. */
    public SendInvoiceOnlineSessionRequestBuilder withEncryptedInvoiceHash(String encryptedInvoiceHash) {
        request.setEncryptedInvoiceHash(encryptedInvoiceHash);
        return this;
    }

    public SendInvoiceOnlineSessionRequestBuilder withEncryptedInvoiceSize(long encryptedInvoiceSize) {
        request.setEncryptedInvoiceSize(encryptedInvoiceSize);
        return this;
    }

    /** The encrypted invoice, Base64. */
    public SendInvoiceOnlineSessionRequestBuilder withEncryptedInvoiceContent(String encryptedInvoiceContent) {
        request.setEncryptedInvoiceContent(encryptedInvoiceContent);
        return this;
    }

    public SendInvoiceOnlineSessionRequestBuilder withOfflineMode(boolean offlineMode) {
        request.setOfflineMode(offlineMode);
        return this;
    }

    /** Hash of the rejected invoice a technical correction replaces; null otherwise. */
    public SendInvoiceOnlineSessionRequestBuilder withHashOfCorrectedInvoice(String hashOfCorrectedInvoice) {
        request.setHashOfCorrectedInvoice(hashOfCorrectedInvoice);
        return this;
    }

    public SendInvoiceOnlineSessionRequest build() {
        return request;
    }
}
