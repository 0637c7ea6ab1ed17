// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.system;

/** A failure outside the API answer: no connection, interruption, bad local data or cryptography. */
public class SystemKSeFSDKException extends RuntimeException {

    public SystemKSeFSDKException(String message) {
        super(message);
    }

    public SystemKSeFSDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
