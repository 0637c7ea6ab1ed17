package eu.ixrifen.eu.ewkadesktop.config;

import java.net.http.HttpClient;
import java.time.Duration;

import lombok.Getter;
import lombok.Setter;

/**
 * Ustawienia klienta HTTP, którym program łączy się z API KSeF.
 */
@Getter
@Setter
public class HttpClientConfig {

    /** Czas na nawiązanie połączenia; limit czasu całego żądania ustawia się osobno, per żądanie. */
    private Duration connectTimeout = Duration.ofSeconds(10);

    /**
     * NORMAL follows redirects, except from HTTPS to HTTP.
     */
    private HttpClient.Redirect followRedirects = HttpClient.Redirect.NORMAL;

    /** HTTP/1.1, żeby połączenia bez TLS nie próbowały przejścia na HTTP/2. */
    private HttpClient.Version version = HttpClient.Version.HTTP_1_1;
}
