package eu.ixrifen.eu.ewkadesktop.helpers;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class AdresyLokalne {

    private AdresyLokalne() {
        // utility
    }

    /**
     * Returns the addresses in interface order. If the interface list cannot be read, it logs at
     * debug level and returns whatever was gathered so far, which may be empty.
     */
    public static List<String> ipv4() {
        var adresy = new ArrayList<String>();
        try {
            var interfejsy = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (var interfejs : interfejsy) {
                if (!interfejs.isUp() || interfejs.isLoopback()) {
                    continue;
                }
                var adres = Collections.list(interfejs.getInetAddresses());
                for (var inet : adres) {
                    // Link-local addresses (169.254.x.x) are skipped, as are loopback addresses on
                    // interfaces not flagged as loopback.
                    if (inet instanceof Inet4Address && !inet.isLinkLocalAddress() && !inet.isLoopbackAddress()) {
                        adresy.add(inet.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            log.debug("Nie udało się odczytać adresów interfejsów sieciowych", e);
        }
        // The same address can appear on several interfaces, so duplicates are dropped. The
        // returned list is unmodifiable.
        return adresy.stream().distinct().toList();
    }
}
