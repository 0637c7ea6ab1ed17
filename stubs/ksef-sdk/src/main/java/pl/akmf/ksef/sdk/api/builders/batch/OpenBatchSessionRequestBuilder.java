// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.api.builders.batch;

import java.util.ArrayList;

import pl.akmf.ksef.sdk.client.model.session.EncryptionInfo;
import pl.akmf.ksef.sdk.client.model.session.FormCode;
import pl.akmf.ksef.sdk.client.model.session.SchemaVersion;
import pl.akmf.ksef.sdk.client.model.session.SessionValue;
import pl.akmf.ksef.sdk.client.model.session.SystemCode;
import pl.akmf.ksef.sdk.client.model.session.batch.BatchFileInfo;
import pl.akmf.ksef.sdk.client.model.session.batch.BatchFilePartInfo;
import pl.akmf.ksef.sdk.client.model.session.batch.CompressionType;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionRequest;

/** Form code, then the package (size, hash, parts), then the encryption; {@link #build()} gives the request. */
public class OpenBatchSessionRequestBuilder {
    private final OpenBatchSessionRequest request = new OpenBatchSessionRequest();

    private OpenBatchSessionRequestBuilder() {
    }

    public static OpenBatchSessionRequestBuilder create() {
        return new OpenBatchSessionRequestBuilder();
    }

    public OpenBatchSessionRequestBuilder withFormCode(SystemCode systemCode, SchemaVersion schemaVersion, SessionValue value) {
        request.setFormCode(new FormCode(systemCode, schemaVersion, value));
        return this;
    }

    public OpenBatchSessionRequestBuilder withOfflineMode(boolean offlineMode) {
        request.setOfflineMode(offlineMode);
        return this;
    }

    /** The whole (unencrypted) package: size in bytes, SHA-256 Base64 and compression. */
    public OpenBatchSessionRequestBuilder withBatchFile(long fileSize, String fileHash, CompressionType compressionType) {
        request.setBatchFile(new BatchFileInfo(fileSize, fileHash, compressionType, new ArrayList<>()));
        return this;
    }

    /** One encrypted part: ordinal number from 1, size and SHA-256 Base64 of its encrypted bytes. */
    public OpenBatchSessionRequestBuilder addBatchFilePart(int ordinalNumber, long fileSize, String fileHash) {
        if (request.getBatchFile() == null) {
            throw new IllegalStateException("withBatchFile must come before addBatchFilePart");
        }
        request.getBatchFile().getFileParts().add(new BatchFilePartInfo(ordinalNumber, fileSize, fileHash));
        return this;
    }

    public OpenBatchSessionRequestBuilder endBatchFile() {
        return this;
    }

    /** The wrapped AES key and IV (Base64) and the id of the public key that wrapped it. */
    public OpenBatchSessionRequestBuilder withEncryption(String encryptedSymmetricKey, String initializationVector,
                                                         String publicKeyId) {
        request.setEncryption(new EncryptionInfo(encryptedSymmetricKey, initializationVector, publicKeyId));
        return this;
    }

    public OpenBatchSessionRequest build() {
        return request;
    }
}
