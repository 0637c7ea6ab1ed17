// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.api.builders.auth;

import pl.akmf.ksef.sdk.client.model.xml.AuthTokenRequest;
import pl.akmf.ksef.sdk.client.model.xml.SubjectIdentifierTypeEnum;

public class AuthTokenRequestBuilder {
    private String challenge;
    private AuthTokenRequest.ContextIdentifier contextIdentifier;
    private SubjectIdentifierTypeEnum subjectType;

    public AuthTokenRequestBuilder withChallenge(String challenge) {
        this.challenge = challenge;
        return this;
    }

    public AuthTokenRequestBuilder withContextNip(String nip) {
        this.contextIdentifier = new AuthTokenRequest.ContextIdentifier(nip, null, null);
        return this;
    }

    public AuthTokenRequestBuilder withSubjectType(SubjectIdentifierTypeEnum subjectType) {
        this.subjectType = subjectType;
        return this;
    }

    public AuthTokenRequest build() {
        return new AuthTokenRequest(challenge, contextIdentifier, subjectType);
    }
}
