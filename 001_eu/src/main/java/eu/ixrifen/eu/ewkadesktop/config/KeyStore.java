/*
 * Rebuilds an RSA public key by XOR-ing a masked byte array with the UTF-8 bytes of a salt string
 * and parsing the result as an X.509 DER key spec.
 */
package eu.ixrifen.eu.ewkadesktop.config;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class KeyStore {

    // Klucz publiczny RSA (DER, X.509) zamaskowany XOR-em z kolejnymi bajtami SECRET_SALT
    private static final byte[] OBFUSCATED_KEY = new byte[] {
        (byte)0x00
    };
    private static final String SECRET_SALT = "SECRET_SALT_PLACEHOLDER";

    public static PublicKey getPublicKey() throws Exception {
        byte[] mask = SECRET_SALT.getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = new byte[OBFUSCATED_KEY.length];

        for (int i = 0; i < OBFUSCATED_KEY.length; i++) {
            // The salt repeats cyclically: with a salt of n bytes, key byte n is masked again by
            // salt byte 0.
            keyBytes[i] = (byte) (OBFUSCATED_KEY[i] ^ mask[i % mask.length]);
        }

        // Bytes that are not a valid X.509 encoding make generatePublic throw, and the exception
        // reaches the caller.
        return KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(keyBytes));
    }
}
