/*
 * Holds two QR codes as byte arrays, with their URLs, a label and a certificate number.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

public record InvoiceQrCodes(byte[] kodI, String kodIUrl, String etykietaKodI,
                             byte[] kodII, String kodIIUrl, String numerCertyfikatu) {

    /**
     * True only when both byte arrays are null.
     */
    public boolean puste() {
        return kodI == null && kodII == null;
    }
}
