package eu.ixrifen.eu.ewkadesktop.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * Bieżące adresy KSeF odczytane z {@code ksef-env.properties} w classpath.
 * Bez pliku obowiązują domyślne adresy środowiska testowego (demo), aby nie trafić
 * przypadkiem na produkcję.
 */
@Slf4j
public final class KsefEnvironment {

    /** Domyślna bramka API KSeF (host bez sufiksu wersji). */
    public static final String DOMYSLNY_ADRES_API = "https://api-demo.ksef.mf.gov.pl";
    /** Sufiks segmentu wersji API (np. {@code v2}). */
    public static final String DOMYSLNY_SUFIKS_API = "v2";
    /** Domyślny adres usługi QR. */
    public static final String DOMYSLNY_ADRES_QR = "https://qr-demo.ksef.mf.gov.pl";

    private static final String PLIK = "/ksef-env.properties";
    /**
     * Read once when the class loads; changes to the file need a restart.
     */
    private static final Properties USTAWIENIA = wczytaj();

    private KsefEnvironment() {
        // klasa narzędziowa
    }

    /** Bieżący bazowy adres API bez sufiksu wersji (klucz {@code ksef.baseUri}). */
    public static String adresApi() {
        // A missing file or key falls back to the demo addresses, never to production.
        return adresApi(USTAWIENIA);
    }

    /** Bieżący sufiks segmentu wersji API (klucz {@code ksef.suffixUri}, np. {@code v2}). */
    public static String sufiksApi() {
        return USTAWIENIA.getProperty("ksef.suffixUri", DOMYSLNY_SUFIKS_API);
    }

    /** Bieżący bazowy adres usługi QR (klucz {@code ksef.qrUri}). */
    public static String adresQr() {
        return USTAWIENIA.getProperty("ksef.qrUri", DOMYSLNY_ADRES_QR);
    }

    /** Pełny adres API (baseUri + sufiks wersji). */
    public static String pelnyAdresApi() {
        return polacz(adresApi(), sufiksApi());
    }

    /** Wersja programu ({@code elfik.version}) albo {@code null}, gdy jej brak. */
    public static String wersjaProgramu() {
        String v = USTAWIENIA.getProperty("elfik.version");
        // A blank version counts as missing; a present one is trimmed.
        return (v == null || v.isBlank()) ? null : v.trim();
    }

    /** Środowisko KSeF rozpoznane po adresie API. */
    public static SrodowiskoKsef srodowisko() {
        // The environment is recognised from the API address alone, so a custom baseUri decides
        // whether production rules apply.
        return SrodowiskoKsef.rozpoznaj(adresApi());
    }

    /** Czy adres API wskazuje produkcję KSeF. */
    public static boolean produkcja() {
        return srodowisko() == SrodowiskoKsef.PROD;
    }

    /** Bazowy adres API z podanych ustawień. */
    static String adresApi(Properties ustawienia) {
        return ustawienia.getProperty("ksef.baseUri", DOMYSLNY_ADRES_API);
    }

    /** Łączy bazę z segmentem wersji bez dublowania/utraty ukośników. */
    static String polacz(String adres, String sufiks) {
        String baza = adres == null ? "" : adres.trim().replaceAll("/+$", "");
        String reszta = sufiks == null ? "" : sufiks.trim().replaceAll("^/+", "");
        // An empty base or suffix gives the base alone, with no trailing slash.
        if (baza.isEmpty() || reszta.isEmpty()) {
            return baza;
        }
        return baza + "/" + reszta;
    }

    private static Properties wczytaj() {
        Properties ustawienia = new Properties();
        try (InputStream in = KsefEnvironment.class.getResourceAsStream(PLIK)) {
            if (in == null) {
                log.debug("Brak {} — adresy KSeF domyślne ({})", PLIK, DOMYSLNY_ADRES_API);
            } else {
                ustawienia.load(in);
            }
        } catch (IOException e) {
            log.warn("Nie udało się odczytać {} — adresy KSeF domyślne", PLIK, e);
        }
        return ustawienia;
    }
}
