// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model;

import java.net.http.HttpHeaders;

/** An ApiException raised by the client itself or built from a KSeF HTTP error answer. */
public class KsefApiException extends ApiException {

    public KsefApiException(String message) {
        super(message);
    }

    public KsefApiException(int code, String message, HttpHeaders responseHeaders, ExceptionResponse exceptionResponse) {
        super(code, message, responseHeaders, exceptionResponse);
    }
}
