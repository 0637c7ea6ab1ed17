package eu.ixrifen.eu.ewkadesktop.services.interfaces.license;

import eu.ixrifen.eu.ewkadesktop.exceptions.LicenseException;
import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFileDto;

/**
 * Contract for loading, installing and checking a license file; getLicense returns null until a
 * license has been read or loaded, so callers must check before use.
 */
public interface LicenseVerifier {

    /**
     * Zwraca wczytaną wcześniej licencję.
     *
     * @return obiekt LicenseFileDto lub null jeśli nie wczytano
     */
    LicenseFileDto getLicense();

    /**
     * Weryfikuje podpis cyfrowy dla załadowanego pliku licencji za pomocą certyfikatu publicznego.
     *
     * @param certPath ścieżka do pliku certyfikatu
     * @return true jeśli podpis jest poprawny, w przeciwnym razie false
     */
    boolean verifySignature(String certPath);

    /**
     * Odczytuje licencję z pliku i deserializuje ją.
     *
     * @param filePath ścieżka do pliku licencji
     * @return obiekt LicenseFileDto
     */
    LicenseFileDto readLicense(String filePath) throws LicenseException;

    /**
     * Instaluje licencję z podanego pliku.
     */
    boolean installLicense(String filePath) throws LicenseException;

    /**
     * Ładuje wcześniej zainstalowaną licencję.
     */
    LicenseFileDto loadLicense() throws LicenseException;
}
