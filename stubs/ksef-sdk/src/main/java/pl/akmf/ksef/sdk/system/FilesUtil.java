// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.system;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.invoice.InvoicePackagePart;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;

/** File helpers for export packages. */
public final class FilesUtil {

    private FilesUtil() {
    }

    @FunctionalInterface
    public interface PartDownloader {
        byte[] download(InvoicePackagePart part) throws ApiException;
    }

    @FunctionalInterface
    public interface PartDecryptor {
        byte[] decrypt(byte[] encryptedPart, byte[] key, byte[] iv);
    }

    /**
     * Downloads the parts in ordinal order, decrypts each with the export's key and IV and joins them
     * into one ZIP. A download refused by KSeF surfaces as SystemKSeFSDKException with the ApiException
     * as its cause.
     */
    public static byte[] mergeZipParts(EncryptionData encryptionData, List<InvoicePackagePart> parts,
                                       PartDownloader downloader, PartDecryptor decryptor) {
        List<InvoicePackagePart> ordered = new ArrayList<>(parts == null ? List.of() : parts);
        ordered.sort(Comparator.comparingInt(InvoicePackagePart::getOrdinalNumber));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        for (InvoicePackagePart part : ordered) {
            byte[] encrypted;
            try {
                encrypted = downloader.download(part);
            } catch (ApiException e) {
                throw new SystemKSeFSDKException("Nie udało się pobrać części " + part.getOrdinalNumber()
                        + " paczki: " + e.getMessage(), e);
            }
            zip.writeBytes(decryptor.decrypt(encrypted, encryptionData.cipherKey(), encryptionData.cipherIv()));
        }
        return zip.toByteArray();
    }
}
