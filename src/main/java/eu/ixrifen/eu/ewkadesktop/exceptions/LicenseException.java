package eu.ixrifen.eu.ewkadesktop.exceptions;

/**
 * Licencja nie została odczytana, jest nieważna albo jej instalację przerwano.
 */
public class LicenseException extends Exception {

    /**
     * Checked, unlike the KSeF exceptions, so every caller has to handle a license failure.
     */
    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
