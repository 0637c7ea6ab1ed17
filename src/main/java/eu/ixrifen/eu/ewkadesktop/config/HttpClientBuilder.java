/*
 * Turns an HttpClientConfig into an HttpClient.Builder with its connect timeout, redirect policy
 * and protocol version applied.
 */
package eu.ixrifen.eu.ewkadesktop.config;

import java.net.http.HttpClient;

/**
 * Tworzy {@link HttpClient.Builder} z ustawień {@link HttpClientConfig}.
 */
public final class HttpClientBuilder {

    private HttpClientBuilder() {
    }

    public static HttpClient.Builder createHttpBuilder(HttpClientConfig config) {
        // Returns the builder, not a client, so callers can add settings before build().
        return HttpClient.newBuilder()
                .connectTimeout(config.getConnectTimeout())
                .followRedirects(config.getFollowRedirects())
                .version(config.getVersion());
    }
}
