/*
 * Decides whether a KSeF SDK token is usable: it must be non-blank and expire after now, or after
 * now plus a buffer in the overload.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import java.time.OffsetDateTime;

import pl.akmf.ksef.sdk.client.model.auth.TokenInfo;

public class TokenValidator {

    public static boolean isTokenValid(TokenInfo tokenInfo) {
        if (tokenInfo == null || tokenInfo.getToken() == null || tokenInfo.getToken().isBlank()) {
            return false;
        }
        if (tokenInfo.getValidUntil() == null) {
            return false;
        }
        // isAfter is strict, so an expiry exactly equal to now counts as expired.
        return tokenInfo.getValidUntil().isAfter(OffsetDateTime.now());
    }

    /**
     * Zwraca true jeśli token jest ważny też za X sekund (z marginesem bezpieczeństwa).
     */
    public static boolean isTokenValid(TokenInfo tokenInfo, long safetyBufferSeconds) {
        if (tokenInfo == null || tokenInfo.getToken() == null || tokenInfo.getToken().isBlank()) {
            return false;
        }
        if (tokenInfo.getValidUntil() == null) {
            return false;
        }
        // With a 60-second buffer, a token expiring in 30 seconds is rejected.
        OffsetDateTime safeTime = OffsetDateTime.now().plusSeconds(safetyBufferSeconds);
        return tokenInfo.getValidUntil().isAfter(safeTime);
    }
}
