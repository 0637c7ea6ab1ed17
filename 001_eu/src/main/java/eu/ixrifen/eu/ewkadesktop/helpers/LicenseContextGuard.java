/*
 * Decides whether a license covers a NIP. A null license denies it, and a type equal to UNLIMITED
 * in any letter case allows every NIP.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.model.security.LicenseFileDto;

import java.util.Arrays;
import java.util.Objects;

/**
 * Sprawdza, czy licencja obejmuje kontekst o podanym NIP; licencja typu {@code UNLIMITED} obejmuje każdy.
 */
public final class LicenseContextGuard {

    private LicenseContextGuard() {}

    public static boolean isContextAllowed(LicenseFileDto license, String nip) {
        if (license == null) {
            return false;
        }
        if ("UNLIMITED".equalsIgnoreCase(license.getType())) {
            return true;
        }
        String[] contexts = license.getContexts();
        if (contexts == null) {
            return false;
        }
        // The NIP must equal a listed context exactly, with no normalization, and a null NIP
        // matches only a null entry.
        return Arrays.stream(contexts).anyMatch(context -> Objects.equals(context, nip));
    }
}
