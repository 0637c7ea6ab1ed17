/*
 * Looks up a company record by NIP over HTTP and returns it as a future PodmiotGusDto. The
 * constructors fix the client, JSON mapper, base address and key, and replace blank values with
 * defaults. pobierzPodmiotGusDto appends the NIP to the base address and sends an asynchronous GET
 * with the key in the X-API-Key header. It rejects any status other than 200, then maps the body
 * to a single record, to null or to a failure. Both HTTP and parsing errors surface as exceptional
 * completion of the returned future rather than as thrown exceptions.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.gustaw;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.model.dto.gustaw.PodmiotGusDto;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.GusMultipleResultsException;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.gustaw.GustawService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Singleton
public class GustawServiceImpl implements GustawService {

    private static final String DEFAULT_API_BASE_URL = "https://api.example/api/company/";
    private static final String DEFAULT_API_KEY = "YOUR_API_KEY";
    /**
     * The public constructor builds it with HTTP/2 and a 10-second connect timeout, and every call
     * on this singleton shares it.
     */
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final String apiBaseUrl;
    private final String apiKey;


    public GustawServiceImpl() {
        // A blank or missing GUSTAW_API variable falls back to the placeholder key in the second
        // constructor; a blank or missing GUSTAW_API_URL keeps the default address.
        this(HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .connectTimeout(Duration.ofSeconds(10))
                .build(), new ObjectMapper(), apiUrl("/api/company/"), System.getenv("GUSTAW_API"));
    }

    /**
     * The API's base address (scheme, host, port, no trailing slash) from the GUSTAW_API_URL system
     * property or environment variable, followed by the call's path; null when it is not set.
     */
    static String apiUrl(String path) {
        String base = System.getProperty("GUSTAW_API_URL", System.getenv("GUSTAW_API_URL"));
        return base == null || base.isBlank() ? null : base + path;
    }

    /**
     * Lets code in the same package supply its own client, mapper, address and key. A null client
     * or mapper throws NullPointerException at once.
     */
    GustawServiceImpl(HttpClient httpClient, ObjectMapper objectMapper, String apiBaseUrl, String apiKey) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
        this.apiBaseUrl = apiBaseUrl == null || apiBaseUrl.isBlank() ? DEFAULT_API_BASE_URL : apiBaseUrl;
        this.apiKey = apiKey == null || apiKey.isBlank() ? DEFAULT_API_KEY : apiKey;
    }

    @Override
    public CompletableFuture<PodmiotGusDto> pobierzPodmiotGusDto(String nip) {
        // The NIP is appended with no separator, so the base must end with a slash. The default
        // constructor ensures this by adding /api/company/ to GUSTAW_API_URL.
        String url = apiBaseUrl + nip;
        log.info("Pobieram dane podmiotu z GUS: {}", url);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/json")
                .header("X-API-Key", apiKey)
                .GET()
                .build();

        log.info("Wysyłanie zapytania do GUS dla NIP: {}", nip);

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Throwing CompletionException here completes the returned future
                    // exceptionally with that exception unchanged, so callers see a
                    // RuntimeException carrying the status code as its cause.
                    if (response.statusCode() != 200) {
                        throw new CompletionException(new RuntimeException("Błąd HTTP: " + response.statusCode()));
                    }
                    log.info("Otrzymano odpowiedź HTTP z kodem: {}", response.statusCode());
                    return response.body();
                })
                .thenApply(jsonBody -> {
                    try {
                        log.info("Deserializacja JSON");
                        log.debug("JSON: {}", jsonBody);
                        // A null body becomes an empty string and falls through to the
                        // single-object parse.
                        String trimmed = jsonBody == null ? "" : jsonBody.trim();
                        // A JSON array is accepted as well as a single object. An empty array
                        // completes with null and exactly one element is returned. Two or more
                        // throw GusMultipleResultsException, which the catch below wraps like any
                        // parse error.
                        if (trimmed.startsWith("[")) {
                            List<PodmiotGusDto> podmioty = objectMapper.readValue(trimmed, new TypeReference<>() {
                            });
                            if (podmioty.isEmpty()) {
                                return null;
                            }
                            if (podmioty.size() > 1) {
                                throw new GusMultipleResultsException(podmioty.size());
                            }
                            return podmioty.get(0);
                        }
                        return objectMapper.readValue(trimmed, PodmiotGusDto.class);
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                });
    }
}
