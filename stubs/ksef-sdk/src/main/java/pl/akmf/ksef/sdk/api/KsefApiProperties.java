// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.api;

import java.time.Duration;
import java.util.Map;

/** Where the KSeF API is (base address plus version suffix), the QR service address, timeout and extra headers. */
public interface KsefApiProperties {

    String getBaseUri();

    String getSuffixUri();

    String getQrUri();

    Duration getRequestTimeout();

    Map<String, String> getDefaultHeaders();
}
