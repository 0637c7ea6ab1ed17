package eu.ixrifen.eu.ewkadesktop.services.interfaces.mcp;

import eu.ixrifen.eu.ewkadesktop.model.mcp.McpCertificateInfo;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpServerStatus;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpSettings;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/**
 * Zarządzanie serwerem MCP aplikacji desktopowej: zapisywanie/wczytywanie ustawień oraz
 * uruchamianie i zatrzymywanie serwera.
 */
public interface McpServerService {

    /**
     * Wczytuje zapisane ustawienia serwera MCP.
     *
     * @return ustawienia
     */
    McpSettings loadSettings();

    /**
     * Zapisuje ustawienia i uruchamia/restartuje serwer.
     *
     * @param settings ustawienia do zapisania
     * @return bieżący status
     */
    McpServerStatus saveSettings(McpSettings settings);

    /**
     * Uruchamia lub restartuje serwer z bieżącymi ustawieniami.
     *
     * @return bieżący status
     */
    McpServerStatus refresh();

    /**
     * Zatrzymuje serwer.
     */
    void stop();

    /**
     * @return bieżący status serwera
     */
    McpServerStatus status();

    /**
     * @return true, jeśli licencja upoważnia do uruchamiania serwera MCP
     */
    boolean isLicensed();

    /**
     * @return true, jeśli okres próbny licencji już upłynął
     */
    boolean isTrialExpired();

    /**
     * Generuje token Bearer i zapisuje go w ustawieniach.
     *
     * @return wygenerowany token
     */
    String generateToken();

    /**
     * Zapisuje własny token Bearer.
     *
     * @param token token do zapisania
     * @return bieżący status
     */
    McpServerStatus saveToken(String token);

    /**
     * @return informacje o aktywnym certyfikacie TLS serwera, lub {@code null}, jeśli nie ma certyfikatu
     */
    McpCertificateInfo certificate();

    /**
     * Ścieżka do pliku PEM z certyfikatem serwera.
     *
     * @return ścieżka pliku PEM lub {@code null}, jeśli certyfikat nie istnieje
     */
    Path certificatePemPath();

    /**
     * @return adresy interfejsów sieciowych w sieci lokalnej
     */
    List<String> lanAddresses();

    /**
     * Generuje nowy certyfikat TLS dla serwera i ustawia go jako aktywny.
     *
     * @param cn nazwa pospolita (Common Name)
     * @return bieżący status
     */
    McpServerStatus generateCertificate(String cn);

    /**
     * Importuje certyfikat TLS z pliku PKCS12 jako aktywny certyfikat serwera.
     *
     * @param p12      plik PKCS12
     * @param password hasło
     * @return bieżący status
     */
    McpServerStatus importPkcs12(Path p12, char[] password);

    /**
     * Importuje certyfikat TLS z pliku certyfikatu PEM i pliku klucza prywatnego PEM
     * jako aktywny certyfikat serwera.
     *
     * @param certPem plik certyfikatu PEM
     * @param keyPem  plik klucza prywatnego PEM
     * @param keyPass hasło do klucza
     * @return bieżący status
     */
    McpServerStatus importPem(Path certPem, Path keyPem, char[] keyPass);

    /**
     * Eksportuje certyfikat serwera do podanego pliku.
     *
     * @param target plik docelowy
     */
    void exportCertificate(Path target);

    /**
     * Rejestruje listenera powiadamianego o zmianie statusu serwera.
     */
    void addStatusListener(Consumer<McpServerStatus> listener);

    /**
     * Counterpart of addStatusListener; pass the same Consumer instance that was registered, since
     * a new lambda is a different object.
     */
    void removeStatusListener(Consumer<McpServerStatus> listener);

    /**
     * Rejestruje listenera wywoływanego po zmianie faktur.
     */
    void addInvoicesChangedListener(Runnable listener);

    /**
     * Rejestruje listenera wywoływanego po zmianie rejestrów.
     */
    void addRegistriesChangedListener(Runnable listener);

    /**
     * Counterpart of addRegistriesChangedListener; needs the same Runnable instance that was
     * registered. The interface offers no way to remove an invoices-changed listener.
     */
    void removeRegistriesChangedListener(Runnable listener);
}
