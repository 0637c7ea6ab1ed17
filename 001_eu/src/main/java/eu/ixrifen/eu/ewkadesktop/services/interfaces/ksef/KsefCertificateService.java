package eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef;

import eu.ixrifen.eu.ewkadesktop.exceptions.KsefException;
import eu.ixrifen.eu.ewkadesktop.persistance.model.CertyfikatOfflineDb;

import java.security.PrivateKey;
import java.util.List;
import java.util.Optional;

import pl.akmf.ksef.sdk.client.model.ApiException;

/**
 * Not KontekstAware, so lookups and requests take the context id explicitly. Methods acting on a
 * given certificate take the CertyfikatOfflineDb instead.
 */
public interface KsefCertificateService {

    /** Submit a certificate request to KSeF. */
    CertyfikatOfflineDb zlozWniosek(String kontekstId) throws ApiException, KsefException;

    /** Complete a pending certificate request. */
    CertyfikatOfflineDb dokonczWniosek(String kontekstId) throws ApiException, KsefException;

    /** Active certificate for the context, if any. */
    Optional<CertyfikatOfflineDb> aktywnyCertyfikat(String kontekstId);

    /** All certificates for the context. */
    List<CertyfikatOfflineDb> certyfikaty(String kontekstId);

    /** Private key of the given certificate. */
    PrivateKey kluczPrywatny(CertyfikatOfflineDb certyfikat) throws KsefException;

    /** Revoke a certificate. */
    void uniewaznij(CertyfikatOfflineDb certyfikat) throws ApiException, KsefException;

    /**
     * Import an external certificate together with its private key.
     *
     * @param algorytm key algorithm of the imported certificate.
     */
    CertyfikatOfflineDb importuj(String kontekstId, String nazwa, byte[] certDer, byte[] kluczDer, CertyfikatOfflineDb.Algorytm algorytm) throws KsefException;
}
