package eu.ixrifen.eu.ewkadesktop.model.mcp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Ustawienia serwera MCP. Niezmienialne.
 *
 * <p>Domyslnie serwer jest wylaczony, slucha na {@code 127.0.0.1} i udostepnia
 * tylko grupy odczytowe. Wystawienie w sieci, wlaczenie zapisu oraz {@link #https HTTPS}
 * to swiadome wybory uzytkownika.
 */
public record McpSettings(boolean enabled, String host, int port, Set<McpToolGroup> groups, String token,
                          boolean https) {
    public McpSettings {
        // A blank or null host falls back to loopback, so an empty form field never exposes the
        // server on the network.
        host = (host == null || host.isBlank()) ? DEFAULT_HOST : host.trim();
        // EnumSet.copyOf throws on an empty non-EnumSet collection, hence the explicit empty
        // branch; an empty or null set means no tool groups, not the defaults.
        groups = Collections.unmodifiableSet(groups == null || groups.isEmpty()
                ? EnumSet.noneOf(McpToolGroup.class) : EnumSet.copyOf(groups));
        // A blank token is stored as null, so "no token" has a single representation.
        token = (token == null || token.isBlank()) ? null : token.trim();
    }

    /** Wariant bez HTTPS. */
    public McpSettings(boolean enabled, String host, int port, Set<McpToolGroup> groups, String token) {
        this(enabled, host, port, groups, token, false);
    }

    /**
     * These constants are not enforced in the constructor; port is stored as given.
     */
    public static final int DEFAULT_PORT = 7464;
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int MIN_PORT = 1024;
    public static final int MAX_PORT = 65535;
    public static final String ENDPOINT = "/mcp";

    /** Domyslne ustawienia: wylaczony serwer, loopback, domyslny port, domyslne grupy i bez tokenu. */
    public static McpSettings defaults() {
        return new McpSettings(false, DEFAULT_HOST, DEFAULT_PORT, McpToolGroup.defaults(), null);
    }

    public McpSettings withToken(String newToken) {
        return new McpSettings(enabled, host, port, groups, newToken, https);
    }

    public McpSettings withEnabled(boolean newEnabled) {
        return new McpSettings(newEnabled, host, port, groups, token, https);
    }

    public McpSettings withHttps(boolean newHttps) {
        return new McpSettings(enabled, host, port, groups, token, newHttps);
    }

    /** Prawda, gdy serwer sluchalby tylko na loopbacku. */
    public boolean loopback() {
        return isLoopback(host);
    }

    /** Czy host wskazuje loopback: {@code localhost} albo literal adresu loopback (takze {@code [::1]}). */
    public static boolean isLoopback(String host) {
        String h = hostLiteral(host);
        // "localhost" sprawdzany wprost, bo nie jest literalem adresu
        if ("localhost".equalsIgnoreCase(h)) {
            return true;
        }
        InetAddress address = literalAddress(h);
        return address != null && address.isLoopbackAddress();
    }

    /** Adres URL punktu koncowego dla podanego portu, protokol zgodny z {@link #https} (literal IPv6
     *  ujety w nawiasy {@code []}; adres wszystkich interfejsow zastapiony {@code 127.0.0.1}). */
    public String url(int actualPort) {
        String literal = hostLiteral(host);
        String hostInUrl;
        if (isAnyAddress(literal)) {
            hostInUrl = DEFAULT_HOST;
        } else if (literal.contains(":")) {
            hostInUrl = "[" + literal + "]";
        } else {
            hostInUrl = literal;
        }
        return (https ? "https://" : "http://") + hostInUrl + ":" + actualPort + ENDPOINT;
    }

    /** URL dla skonfigurowanego {@link #port}. */
    public String url() {
        return url(port);
    }

    /** Host bez ewentualnych nawiasow {@code []} wokol literalu IPv6; dla {@code null} pusty napis. */
    public static String hostLiteral(String host) {
        if (host == null) {
            return "";
        }
        String h = host.trim();
        // Brackets are stripped only when both are present; a lone "[" is kept as part of the
        // host.
        return h.startsWith("[") && h.endsWith("]") ? h.substring(1, h.length() - 1) : h;
    }

    /** Prawda, gdy adres oznacza wszystkie interfejsy. */
    public static boolean isAnyAddress(String host) {
        InetAddress address = literalAddress(hostLiteral(host));
        return address != null && address.isAnyLocalAddress();
    }

    /** Parsuje wylacznie literaly adresowe, nigdy nie uruchamia rozwiazywania nazw. */
    private static InetAddress literalAddress(String h) {
        if (!h.contains(":") && !h.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return null;
        }
        try {
            return InetAddress.getByName(h);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // The token value is never printed, only whether it is set.
        return "McpSettings[enabled=" + enabled + ", host=" + host + ", port=" + port + ", groups=" + groups
                + ", token=" + (token == null ? "brak" : "ustawiony") + ", https=" + https + "]";
    }
}
