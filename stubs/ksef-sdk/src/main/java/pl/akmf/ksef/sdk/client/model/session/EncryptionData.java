// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.session;

/**
 * The symmetric key and IV of one send (AES-256-CBC), the key wrapped with the KSeF public key and
 * what goes to KSeF about it.
 */
public record EncryptionData(byte[] cipherKey, byte[] cipherIv, byte[] encryptedCipherKey, EncryptionInfo encryptionInfo) {
}
