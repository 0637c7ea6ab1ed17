// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.api;

/**
 * KSeF API 2.0 paths, relative to {@code baseUri/suffixUri} (no leading slash, so resolving keeps the
 * version segment). Placeholders in braces are replaced by the caller.
 */
public enum Url {
    AUTH_CHALLENGE("auth/challenge"),
    AUTH_KSEF_TOKEN("auth/ksef-token"),
    AUTH_XADES_SIGNATURE("auth/xades-signature"),
    AUTH_STATUS("auth/{referenceNumber}"),
    AUTH_TOKEN_REDEEM("auth/token/redeem"),
    AUTH_TOKEN_REFRESH("auth/token/refresh"),
    AUTH_SESSION_CURRENT("auth/sessions/current"),
    SESSION_ONLINE_OPEN("sessions/online"),
    SESSION_ONLINE_SEND_INVOICE("sessions/online/{referenceNumber}/invoices"),
    SESSION_ONLINE_CLOSE("sessions/online/{referenceNumber}/close"),
    SESSION_BATCH_OPEN("sessions/batch"),
    SESSION_BATCH_CLOSE("sessions/batch/{referenceNumber}/close"),
    SESSION_STATUS("sessions/{referenceNumber}"),
    SESSION_LIST("sessions"),
    SESSION_INVOICES("sessions/{referenceNumber}/invoices"),
    SESSION_FAILED_INVOICES("sessions/{referenceNumber}/invoices/failed"),
    SESSION_INVOICE_STATUS("sessions/{referenceNumber}/invoices/{invoiceReferenceNumber}"),
    SESSION_UPO("sessions/{referenceNumber}/upo/{upoReferenceNumber}"),
    SESSION_INVOICE_UPO_BY_KSEF("sessions/{referenceNumber}/invoices/ksef/{ksefNumber}/upo"),
    INVOICE_DOWNLOAD_BY_KSEF("invoices/ksef/{ksefReferenceNumber}"),
    INVOICE_QUERY_METADATA("invoices/query/metadata"),
    INVOICE_EXPORT("invoices/exports"),
    INVOICE_EXPORT_STATUS("invoices/exports/{referenceNumber}"),
    CERTIFICATE_ENROLLMENT_DATA("certificates/enrollments/data"),
    CERTIFICATE_ENROLLMENT("certificates/enrollments"),
    CERTIFICATE_ENROLLMENT_STATUS("certificates/enrollments/{referenceNumber}"),
    CERTIFICATE_QUERY("certificates/query"),
    CERTIFICATE_REVOKE("certificates/{certificateSerialNumber}/revoke"),
    SECURITY_PUBLIC_KEY_CERTIFICATES("security/public-key-certificates");

    private final String url;

    Url(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
