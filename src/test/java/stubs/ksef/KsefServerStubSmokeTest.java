package stubs.ksef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.akmf.ksef.sdk.api.DefaultKsefClient;
import pl.akmf.ksef.sdk.api.KsefApiProperties;
import pl.akmf.ksef.sdk.api.services.DefaultCryptographyService;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.auth.AuthKsefTokenRequest;
import pl.akmf.ksef.sdk.client.model.auth.AuthOperationStatusResponse;
import pl.akmf.ksef.sdk.client.model.auth.AuthenticationChallengeResponse;
import pl.akmf.ksef.sdk.client.model.auth.ContextIdentifier;
import pl.akmf.ksef.sdk.client.model.auth.SignatureResponse;

/** Smoke test of the stand-in KSeF server through the SDK replacement: token login, and a refused token. */
class KsefServerStubSmokeTest {

    private static final String NIP = "1112223332";
    private static KsefServerStub server;
    private static DefaultKsefClient client;
    private static DefaultCryptographyService crypto;

    @BeforeAll
    static void start() throws Exception {
        server = KsefServerStub.start(0, "TOKEN-OK", NIP);
        String base = server.baseUri();
        client = new DefaultKsefClient(HttpClient.newHttpClient(), new KsefApiProperties() {
            public String getBaseUri() { return base; }
            public String getSuffixUri() { return "v2"; }
            public String getQrUri() { return base + "/qr"; }
            public Duration getRequestTimeout() { return Duration.ofSeconds(10); }
            public Map<String, String> getDefaultHeaders() { return Map.of(); }
        }, new ObjectMapper());
        crypto = new DefaultCryptographyService(client);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static SignatureResponse login(String token) throws ApiException {
        AuthenticationChallengeResponse challenge = client.getAuthChallenge();
        byte[] encrypted = crypto.encryptKsefTokenUsingPublicKey(token, challenge.getTimestamp());
        return client.authenticateByKSeFToken(new AuthKsefTokenRequest(challenge.getChallenge(),
                new ContextIdentifier(ContextIdentifier.IdentifierType.NIP, NIP),
                Base64.getEncoder().encodeToString(encrypted)));
    }

    @Test
    void tokenLoginAndRefusedToken() throws Exception {
        SignatureResponse ok = login("TOKEN-OK");
        String authToken = ok.getAuthenticationToken().getToken();
        assertEquals(200, client.getAuthStatus(ok.getReferenceNumber(), authToken).getStatus().getCode());
        AuthOperationStatusResponse tokens = client.redeemToken(authToken);
        assertNotNull(tokens.getAccessToken().getToken());
        assertNotNull(client.refreshAccessToken(tokens.getRefreshToken().getToken()).getAccessToken().getToken());

        SignatureResponse wrong = login("TOKEN-WRONG");
        String wrongAuth = wrong.getAuthenticationToken().getToken();
        assertEquals(450, client.getAuthStatus(wrong.getReferenceNumber(), wrongAuth).getStatus().getCode());
        assertThrows(ApiException.class, () -> client.redeemToken(wrongAuth));
    }
}
