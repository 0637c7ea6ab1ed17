// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.interfaces;

import pl.akmf.ksef.sdk.client.model.ApiException;

/** QR codes as PNG images. */
public interface QrCodeService {

    byte[] generateQrCode(String content) throws ApiException;

    /** The PNG with the label written centred under it. */
    byte[] addLabelToQrCode(byte[] qrPng, String label) throws ApiException;
}
