/*
 * Identifies the KSeF environment by an exact match on the lower-cased host of the API address. A
 * blank, unparsable or unmatched address gives NIEZNANE, whose label is "?".
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import java.net.URI;
import java.util.Locale;

/**
 * Środowisko KSeF rozpoznane po hoście adresu API.
 */
public enum SrodowiskoKsef {

    PROD("api.ksef.mf.gov.pl", "PROD"),
    TEST("api-demo.ksef.mf.gov.pl", "TEST"),
    DEV("api-test.ksef.mf.gov.pl", "DEV"),
    /**
     * The null host means the loop can never match this constant, because it only compares hosts
     * that are not null.
     */
    NIEZNANE(null, "?");

    private final String hostApi;
    private final String etykieta;

    SrodowiskoKsef(String hostApi, String etykieta) {
        this.hostApi = hostApi;
        this.etykieta = etykieta;
    }

    /**
     * Krótka etykieta środowiska.
     */
    public String etykieta() {
        return etykieta;
    }

    /**
     * Rozpoznanie z adresu; pusty, błędny lub nieznany adres daje {@link #NIEZNANE}.
     */
    public static SrodowiskoKsef rozpoznaj(String adresApi) {
        String host = host(adresApi);
        if (host == null) {
            return NIEZNANE;
        }
        for (SrodowiskoKsef srodowisko : values()) {
            if (host.equals(srodowisko.hostApi)) {
                return srodowisko;
            }
        }
        return NIEZNANE;
    }

    private static String host(String adresApi) {
        if (adresApi == null || adresApi.isBlank()) {
            return null;
        }
        try {
            // The address is trimmed first. A relative URI or one with no parsable host yields a
            // null host, and bad syntax throws; both cases end as null.
            String host = URI.create(adresApi.trim()).getHost();
            return host == null ? null : host.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
