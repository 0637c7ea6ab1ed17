/*
 * Builds the KSeF SDK service objects once, inside the module constructor, and binds each one with
 * toInstance. Every injection therefore receives those same objects. The verification link service
 * takes the QR URI, and the cryptography service wraps the client. The client combines a Java
 * HttpClient from HttpClientBuilder with a Jackson mapper. Endpoint addresses come from
 * KsefEnvironment through an anonymous KsefApiProperties.
 */
package eu.ixrifen.eu.ewkadesktop.modules;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.inject.AbstractModule;

import eu.ixrifen.eu.ewkadesktop.biz.implementations.ksef.ExtendedKsefClientImpl;
import eu.ixrifen.eu.ewkadesktop.biz.interfaces.ksef.ExtendedKsefClient;
import eu.ixrifen.eu.ewkadesktop.config.HttpClientBuilder;
import eu.ixrifen.eu.ewkadesktop.config.HttpClientConfig;
import eu.ixrifen.eu.ewkadesktop.helpers.KsefEnvironment;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import pl.akmf.ksef.sdk.api.KsefApiProperties;
import pl.akmf.ksef.sdk.api.services.DefaultCertificateService;
import pl.akmf.ksef.sdk.api.services.DefaultCryptographyService;
import pl.akmf.ksef.sdk.api.services.DefaultQrCodeService;
import pl.akmf.ksef.sdk.api.services.DefaultSignatureService;
import pl.akmf.ksef.sdk.api.services.DefaultVerificationLinkService;
import pl.akmf.ksef.sdk.client.interfaces.CertificateService;
import pl.akmf.ksef.sdk.client.interfaces.CryptographyService;
import pl.akmf.ksef.sdk.client.interfaces.QrCodeService;
import pl.akmf.ksef.sdk.client.interfaces.SignatureService;
import pl.akmf.ksef.sdk.client.interfaces.VerificationLinkService;

public class KsefIntegrationModule extends AbstractModule {

    private final CertificateService certificateService = new DefaultCertificateService();
    private final SignatureService signatureService = new DefaultSignatureService();
    private final VerificationLinkService verificationLinkService;
    private final QrCodeService qrCodeService = new DefaultQrCodeService();
    private final ExtendedKsefClient ksefClient;
    private final CryptographyService cryptographyService;

    /**
     * Order matters here: cryptographyService receives ksefClient, so the client must be built
     * first. These final fields can only be assigned in this constructor.
     */
    public KsefIntegrationModule() {
        verificationLinkService = new DefaultVerificationLinkService(getKsefApiProperties().getQrUri());
        ksefClient = initializeKsefClient();
        cryptographyService = new DefaultCryptographyService(ksefClient);
    }

    /**
     * The instances already exist before this runs, so toInstance makes each one effectively a
     * singleton for the injector.
     */
    @Override
    protected void configure() {
        bind(CertificateService.class).toInstance(certificateService);
        bind(SignatureService.class).toInstance(signatureService);
        bind(VerificationLinkService.class).toInstance(verificationLinkService);
        bind(QrCodeService.class).toInstance(qrCodeService);
        bind(ExtendedKsefClient.class).toInstance(ksefClient);
        bind(CryptographyService.class).toInstance(cryptographyService);
    }

    private ExtendedKsefClient initializeKsefClient() {
        // JavaTimeModule handles java.time types. With unknown-property failures turned off, extra
        // JSON fields in responses are ignored instead of throwing. Dates are written as ISO-8601
        // strings rather than numeric timestamps.
        ObjectMapper objectMapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

        HttpClientConfig httpClientConfig = new HttpClientConfig();
        HttpClient.Builder builder = HttpClientBuilder.createHttpBuilder(httpClientConfig);
        HttpClient apiClient = builder.build();

        return new ExtendedKsefClientImpl(apiClient, getKsefApiProperties(), objectMapper);
    }

    /**
     * Returns a new anonymous object on every call; the constructor calls it twice, once for the
     * QR URI and once for the client. Its getters query KsefEnvironment on each call instead of
     * storing values.
     */
    private KsefApiProperties getKsefApiProperties() {
        return new KsefApiProperties() {
            @Override
            public String getBaseUri() {
                return KsefEnvironment.adresApi();
            }
            @Override
            public String getSuffixUri() {
                return KsefEnvironment.sufiksApi();
            }
            @Override
            public String getQrUri() {
                return KsefEnvironment.adresQr();
            }
            @Override
            public Duration getRequestTimeout() {
                // Every request uses a fixed timeout of 100 seconds.
                return Duration.ofSeconds(100);
            }
            @Override
            public Map<String, String> getDefaultHeaders() {
                // Returns a new empty map on each call, so no extra headers are added.
                return new HashMap<>();
            }
        };
    }
}
