// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.api.builders.auth;

import pl.akmf.ksef.sdk.client.model.auth.AuthKsefTokenRequest;
import pl.akmf.ksef.sdk.client.model.auth.ContextIdentifier;

public class AuthKsefTokenRequestBuilder {
    private String challenge;
    private ContextIdentifier contextIdentifier;
    private String encryptedToken;

    public AuthKsefTokenRequestBuilder withChallenge(String challenge) {
        this.challenge = challenge;
        return this;
    }

    public AuthKsefTokenRequestBuilder withContextIdentifier(ContextIdentifier contextIdentifier) {
        this.contextIdentifier = contextIdentifier;
        return this;
    }

    /** The KSeF token encrypted with the KSeF public key, Base64. */
    public AuthKsefTokenRequestBuilder withEncryptedToken(String encryptedToken) {
        this.encryptedToken = encryptedToken;
        return this;
    }

    public AuthKsefTokenRequest build() {
        return new AuthKsefTokenRequest(challenge, contextIdentifier, encryptedToken);
    }
}
