package eu.ixrifen.eu.ewkadesktop.model.dto.ksef;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Faktura KSeF: numer KSeF, skrót faktury i jej treść XML.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class KsefInvoiceDto implements Serializable {

    private String ksefNumber;
    private String invoiceHash;
    private String invoiceXml;
}
