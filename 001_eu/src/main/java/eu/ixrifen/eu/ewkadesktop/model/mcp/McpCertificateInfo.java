package eu.ixrifen.eu.ewkadesktop.model.mcp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Metadane certyfikatu TLS serwera MCP. {@link #dnsNames} i {@link #ipAddresses}
 * to nazwy z rozszerzenia Subject Alternative Name (SAN), trzymane osobno.
 */
public record McpCertificateInfo(Source source, String subject, String sha256, Instant notBefore, Instant notAfter,
                                 List<String> dnsNames, List<String> ipAddresses) {
    /**
     * Zrodlo certyfikatu; kod jest stabilnym identyfikatorem zrodla.
     */
    public enum Source {
        PROGRAM("program"),
        OWN("wlasny");

        private final String code;

        Source(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }

        /**
         * Matching is exact and case-sensitive, unlike McpToolGroup.fromCode, so a code with other
         * casing or surrounding spaces yields empty; a null code also yields empty.
         */
        public static Optional<Source> fromCode(String code) {
            return Arrays.stream(values())
                    .filter(source -> source.code.equals(code))
                    .findFirst();
        }
    }

    /** Okres przed wygasnieciem, w ktorym {@link #expiresSoon(java.time.Instant)} zglasza ostrzezenie. */
    public static final Duration EXPIRY_WARNING = Duration.ofDays(30);

    /**
     * Copying makes both lists unmodifiable, and List.copyOf throws on a null list or a null
     * element, so callers must pass empty lists rather than null.
     */
    public McpCertificateInfo {
        dnsNames = List.copyOf(dnsNames);
        ipAddresses = List.copyOf(ipAddresses);
    }

    public boolean expired(Instant now) {
        return now.isAfter(notAfter);
    }

    public boolean notYetValid(Instant now) {
        return now.isBefore(notBefore);
    }

    /** Prawda, gdy certyfikat wygasa w ciagu {@link #EXPIRY_WARNING} i jeszcze nie wygasl. */
    public boolean expiresSoon(Instant now) {
        // Strict comparisons: at exactly notAfter the certificate is neither expired nor past the
        // window; e.g. with notAfter 30 days away to the instant, expiresSoon is false.
        return !expired(now) && now.plus(EXPIRY_WARNING).isAfter(notAfter);
    }

    /** Wszystkie nazwy z SAN, DNS i IP lacznie. */
    public List<String> names() {
        // A fresh mutable list on each call; changes to it do not reach the record.
        List<String> all = new ArrayList<>(dnsNames);
        all.addAll(ipAddresses);
        return all;
    }

    /**
     * Adresy, ktorych nie pokrywa ten certyfikat: adres IP porownywany jako adres
     * (przez {@link InetAddress#equals(Object)}, wiec {@code ::1} i {@code 0:0:0:0:0:0:0:1}
     * sa tym samym), nazwa DNS dopasowywana do nazw DNS z SAN.
     */
    public List<String> uncovered(Collection<String> addresses) {
        List<String> missing = new ArrayList<>();
        for (String address : addresses) {
            String literal = McpSettings.hostLiteral(address);
            InetAddress ip = ipLiteral(literal);
            // Address literals are compared only to SAN IP entries and host names only to SAN DNS
            // entries, so an IP written as a DNS name in SAN never covers it.
            boolean covered = ip != null
                    ? ipAddresses.stream().map(McpCertificateInfo::ipLiteral).anyMatch(ip::equals)
                    : dnsNames.stream().anyMatch(name -> dnsMatches(name, literal));
            if (!covered) {
                // The bracket-free literal is reported, so "[::1]" comes back as "::1".
                missing.add(literal);
            }
        }
        return missing;
    }

    /**
     * Adresy, pod ktorymi klient moze laczyc sie z serwerem: sam adres zwiazania,
     * gdy jest konkretny, a przy zwiazaniu do wszystkich interfejsow {@code 127.0.0.1}
     * oraz kazdy adres z {@code lanAddresses} (bez powtorzen).
     */
    public static List<String> clientAddresses(String host, Collection<String> lanAddresses) {
        // A concrete host is returned as its single literal even when it is not among
        // lanAddresses.
        if (!McpSettings.isAnyAddress(host)) {
            return List.of(McpSettings.hostLiteral(host));
        }
        List<String> addresses = new ArrayList<>(List.of("127.0.0.1"));
        lanAddresses.stream()
                .filter(address -> !addresses.contains(address))
                .forEach(addresses::add);
        return addresses;
    }

    /** Dopasowanie nazwy DNS do wzorca z SAN: dokladne lub {@code *.domena}. */
    private static boolean dnsMatches(String pattern, String host) {
        String p = pattern.toLowerCase(Locale.ROOT);
        String h = host.toLowerCase(Locale.ROOT);
        // A wildcard covers exactly one label: "*.example.org" matches "a.example.org" but neither
        // "example.org" nor "a.b.example.org"; dot > 0 rejects hosts starting with a dot.
        if (p.startsWith("*.")) {
            int dot = h.indexOf('.');
            return dot > 0 && h.substring(dot).equals(p.substring(1));
        }
        return p.equals(h);
    }

    private static InetAddress ipLiteral(String value) {
        // Only colon-containing or dotted-quad strings reach getByName, so host names are never
        // resolved through DNS here.
        if (value == null || !(value.contains(":") || value.matches("\\d{1,3}(\\.\\d{1,3}){3}"))) {
            return null;
        }
        try {
            return InetAddress.getByName(value);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
