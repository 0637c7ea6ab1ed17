// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.api;

/** HTTP status codes the client looks at. */
public enum HttpStatus {
    OK(200);

    private final int code;

    HttpStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** True for any 2xx status. */
    public static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }
}
