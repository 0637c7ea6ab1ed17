/*
 * Downloads one invoice from the KSeF API by its reference number and returns its reference, the
 * first value of the hash response header, the body decoded as UTF-8 XML, and SkrotKsef.zBajtow
 * applied to the raw body bytes. The class extends the SDK's default client, so every inherited
 * call stays available, and it reads the same base URI, suffix, timeout and default headers from
 * the properties. A non-200 response becomes a KsefApiException whose details come from
 * parseException.
 */
package eu.ixrifen.eu.ewkadesktop.biz.implementations.ksef;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.ixrifen.eu.ewkadesktop.biz.interfaces.ksef.ExtendedKsefClient;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefInvoiceDto;
import eu.ixrifen.eu.ewkadesktop.helpers.SkrotKsef;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import pl.akmf.ksef.sdk.api.DefaultKsefClient;
import pl.akmf.ksef.sdk.api.HttpStatus;
import pl.akmf.ksef.sdk.api.KsefApiProperties;
import pl.akmf.ksef.sdk.api.Url;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.ExceptionResponse;
import pl.akmf.ksef.sdk.client.model.KsefApiException;

public class ExtendedKsefClientImpl extends DefaultKsefClient implements ExtendedKsefClient {
    private static final String HASH_HEADER = "x-ms-meta-hash";
    private final ObjectMapper objectMapper;
    private final String baseUrl;
    private final String suffixUrl;
    private final Duration timeout;
    private final Map<String, String> defaultHeaders;

    public ExtendedKsefClientImpl(HttpClient apiClient, KsefApiProperties ksefApiProperties, ObjectMapper objectMapper) {
        super(apiClient, ksefApiProperties, objectMapper);
        this.objectMapper = objectMapper;
        this.baseUrl = ksefApiProperties.getBaseUri();
        this.suffixUrl = ksefApiProperties.getSuffixUri();
        this.timeout = ksefApiProperties.getRequestTimeout();
        this.defaultHeaders = ksefApiProperties.getDefaultHeaders();
    }

    @Override
    public KsefInvoiceDto getInvoiceWithMetadata(String ksefReferenceNumber, String accessToken) throws ApiException {
        // The reference number is put into the path template as given, with no URL encoding.
        var path = Url.INVOICE_DOWNLOAD_BY_KSEF.getUrl().replace("{ksefReferenceNumber}", ksefReferenceNumber);
        var uri = buildUri(baseUrl, suffixUrl, path);

        var builder = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(timeout)
                .header("Authorization", "Bearer " + accessToken)
                .GET();
        // Default headers are added after Authorization; builder.header appends, so a default
        // Authorization entry would be sent as a second value rather than replace the token.
        defaultHeaders.forEach(builder::header);

        // sendHttpRequest is inherited. The body is read as bytes so the same bytes feed both the
        // XML string and the SkrotKsef call.
        var response = sendHttpRequest(builder.build(), HttpResponse.BodyHandlers.ofByteArray());

        if (response.statusCode() != HttpStatus.OK.getCode()) {
            throw new KsefApiException(response.statusCode(),
                    "GET " + uri + " zwróciło status " + response.statusCode(),
                    response.headers(),
                    parseException(response));
        }

        List<String> hashHeader = response.headers().map().get(HASH_HEADER);
        // Only the first header value is used; a missing or empty header gives a null hash rather
        // than an error.
        String invoiceHash = (hashHeader != null && !hashHeader.isEmpty()) ? hashHeader.get(0) : null;
        String invoiceXml = new String(response.body(), StandardCharsets.UTF_8);

        return new KsefInvoiceDto(ksefReferenceNumber, invoiceHash, invoiceXml, SkrotKsef.zBajtow(response.body()));
    }

    /**
     * Returns the SDK error model only when Content-Type contains application/json and the body
     * parses; in every other case the exception carries null details.
     */
    private ExceptionResponse parseException(HttpResponse<byte[]> response) {
        String contentType = response.headers().firstValue("Content-Type").orElse("").toLowerCase();
        if (contentType.contains("application/json") && response.body() != null) {
            try {
                return objectMapper.readValue(response.body(), ExceptionResponse.class);
            } catch (IOException ignored) {
                return null;
            }
        }

        return null;
    }

    private static URI buildUri(String baseUrl, String suffix, String path) {
        URI urlWithSuffix = URI.create(baseUrl + "/").resolve(suffix);
        return URI.create(urlWithSuffix + "/").resolve(path);
    }
}
