/*
 * Declares authentication against KSeF for the current context. It covers testing a token or a
 * keystore certificate, full authorization, and keeping access alive through refresh and revoke
 * calls that take a refresh token string. The accessors expose the auth and refresh TokenInfo
 * values.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef;

import eu.ixrifen.eu.ewkadesktop.exceptions.KsefAuthorizationException;
import eu.ixrifen.eu.ewkadesktop.helpers.KontekstAware;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCSException;

import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.auth.AuthenticationTokenRefreshResponse;
import pl.akmf.ksef.sdk.client.model.auth.TokenInfo;

public interface KsefAuthService extends KontekstAware {

    AuthenticationTokenRefreshResponse refreshToken(String refreshToken) throws ApiException;

    void revokeToken(String refreshToken) throws ApiException;

    boolean testujToken(String contextIdentifier, String token);

    /**
     * Reads the certificate from a keystore file given by path, password and alias. The exception
     * list covers certificate, XML and BouncyCastle failures.
     */
    boolean testujCertyfikat(String contextIdentifier, String certKeystorePath, String certKeystorePassword, String certAlias)
            throws CertificateException, ApiException, JAXBException, IOException, OperatorCreationException, PKCSException;

    /**
     * Callers must handle both a false result and KsefAuthorizationException.
     */
    boolean ensureAuthenticated() throws KsefAuthorizationException;

    boolean authorize() throws JAXBException, CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, OperatorCreationException, PKCSException, InterruptedException, ApiException;

    /**
     * Unlike getAuthToken, this returns a plain String and can throw KsefAuthorizationException.
     */
    String getToken() throws KsefAuthorizationException;

    TokenInfo getAuthToken();

    TokenInfo getRefreshToken();

}
