/*
 * Fetches currency exchange rates as a list of KursWalutyDto, optionally for one date and a set of
 * currency codes. Setup mirrors the company lookup service, with a blank address or key falling
 * back to defaults. pobierzKursy builds the query string through buildUrl and sends an
 * asynchronous GET with a 15-second request timeout. It treats HTTP 404 as an empty list, rejects
 * every other status except 200 and parses the body as a JSON array.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.gustaw;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.KursWalutyDto;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.KursyWalutService;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Singleton
public class KursyWalutServiceImpl implements KursyWalutService {

    private static final String DEFAULT_API_BASE_URL = "https://api.example/api/exchange-rates";
    private static final String DEFAULT_API_KEY = "YOUR_API_KEY";

    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final String apiBaseUrl;
    private final String apiKey;

    /**
     * Uses the same GUSTAW_API key variable and GUSTAW_API_URL address as the company lookup service.
     */
    public KursyWalutServiceImpl() {
        this(HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .connectTimeout(Duration.ofSeconds(10))
                .build(), new ObjectMapper(), GustawServiceImpl.apiUrl("/api/exchange-rates"), System.getenv("GUSTAW_API"));
    }

    /**
     * Package-private entry for a custom client, mapper, address and key. A null client or mapper
     * fails immediately, while a blank address or key uses the defaults.
     */
    KursyWalutServiceImpl(HttpClient httpClient, ObjectMapper objectMapper, String apiBaseUrl, String apiKey) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
        this.apiBaseUrl = apiBaseUrl == null || apiBaseUrl.isBlank() ? DEFAULT_API_BASE_URL : apiBaseUrl;
        this.apiKey = apiKey == null || apiKey.isBlank() ? DEFAULT_API_KEY : apiKey;
    }

    @Override
    public CompletableFuture<List<KursWalutyDto>> pobierzKursy(LocalDate date, List<String> codes) {
        String url = buildUrl(date, codes);
        log.info("Pobieram kursy walut z GUStaw: {}", url);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .header("X-API-Key", apiKey)
                .GET()
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() == 404) {
                        // Brak notowania - traktujemy jako pusty wynik
                        log.info("Brak notowania w GUStaw (HTTP 404) dla: {}", url);
                        // Returning an empty JSON array lets the parse step below produce an empty
                        // list instead of a failure.
                        return "[]";
                    }
                    if (response.statusCode() != 200) {
                        throw new CompletionException(new RuntimeException("Błąd HTTP: " + response.statusCode()));
                    }
                    log.info("Otrzymano odpowiedź HTTP z kodem: {}", response.statusCode());
                    return response.body();
                })
                .thenApply(jsonBody -> {
                    try {
                        log.debug("JSON kursów walut: {}", jsonBody);
                        // Any body that is not a JSON array of rate objects, including a single
                        // object, fails here and is wrapped in CompletionException.
                        return objectMapper.readValue(jsonBody, new TypeReference<List<KursWalutyDto>>() {
                        });
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                });
    }

    /**
     * Joins the optional query parameters: the date in ISO form yyyy-MM-dd, then the codes
     * comma-joined and URL-encoded, so EUR and USD give codes=EUR%2CUSD. With neither parameter
     * the bare base address is used, and with both they are separated by &.
     */
    private String buildUrl(LocalDate date, List<String> codes) {
        List<String> params = new ArrayList<>();
        if (date != null) {
            params.add("date=" + date);
        }
        if (codes != null && !codes.isEmpty()) {
            String joined = String.join(",", codes);
            params.add("codes=" + URLEncoder.encode(joined, StandardCharsets.UTF_8));
        }
        if (params.isEmpty()) {
            return apiBaseUrl;
        }
        return apiBaseUrl + "?" + String.join("&", params);
    }
}
