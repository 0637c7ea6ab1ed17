package eu.ixrifen.eu.ewkadesktop.model.dto.ksef;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString, and a constructor taking
 * all four fields.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class KsefInvoiceDto implements Serializable {
    /**
     * Numer KSeF faktury.
     */
    private String ksefNumber;

    /**
     * Skrót faktury.
     */
    private String invoiceHash;

    /**
     * XML faktury.
     */
    private String invoiceXml;

    /**
     * Skrót obliczony przez program; {@code null}, gdy go nie obliczono.
     */
    private String obliczonySkrot;

    /**
     * For the three-argument form, obliczonySkrot is left null, meaning no hash was computed.
     */
    public KsefInvoiceDto(String ksefNumber, String invoiceHash, String invoiceXml) {
        this(ksefNumber, invoiceHash, invoiceXml, null);
    }
}
