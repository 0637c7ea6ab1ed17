// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model;

import java.net.http.HttpHeaders;

/**
 * An error answer of the KSeF API: the HTTP status (0 when there was none), the response headers and
 * the parsed error body, when the server sent one.
 */
public class ApiException extends Exception {
    private final int code;
    private final transient HttpHeaders responseHeaders;
    private final ExceptionResponse exceptionResponse;

    public ApiException(String message) {
        this(0, message, null, null);
    }

    public ApiException(int code, String message, HttpHeaders responseHeaders, ExceptionResponse exceptionResponse) {
        super(message);
        this.code = code;
        this.responseHeaders = responseHeaders;
        this.exceptionResponse = exceptionResponse;
    }

    public int getCode() {
        return code;
    }

    public HttpHeaders getResponseHeaders() {
        return responseHeaders;
    }

    public ExceptionResponse getExceptionResponse() {
        return exceptionResponse;
    }
}
