package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import java.security.PublicKey;
import java.time.Instant;

import pl.akmf.ksef.sdk.client.interfaces.CryptographyService;

/**
 * Szyfruje token KSeF kluczem publicznym z certyfikatu.
 *
 * Metoda szyfrowania zależy od algorytmu klucza certyfikatu:
 * dla klucza EC używane jest szyfrowanie ECDsa, dla pozostałych domyślne.
 */
final class KsefTokenSzyfrowanie {

    private KsefTokenSzyfrowanie() {
    }

    /**
     * The key type decides the scheme, so an EC certificate gets ECDsa-based encryption and any
     * other algorithm, such as RSA, gets the default one.
     */
    static byte[] zaszyfruj(CryptographyService kryptografia, String token, Instant chwila) {
        // The public key comes from the service's KSeF token certificate; the same service then
        // encrypts, so its key must agree with the parsed one.
        PublicKey klucz = kryptografia.parsePublicKeyFromCertificatePem(kryptografia.getKsefTokenPem());
        return "EC".equals(klucz.getAlgorithm())
                ? kryptografia.encryptKsefTokenWithECDsaUsingPublicKey(token, chwila)
                : kryptografia.encryptKsefTokenUsingPublicKey(token, chwila);
    }
}
