// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.client.model.invoice;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InvoiceMetadata {
    private String ksefNumber;
    private String invoiceNumber;
    private LocalDate issueDate;
    private OffsetDateTime invoicingDate;
    private OffsetDateTime acquisitionDate;
    private OffsetDateTime permanentStorageDate;
    private String sellerNip;
    private String sellerName;
    private String buyerIdentifier;
    private String buyerName;
    private BigDecimal netAmount;
    private BigDecimal grossAmount;
    private BigDecimal vatAmount;
    private String currency;
    private InvoicingMode invoicingMode;
    private String invoiceType;
    private String invoiceHash;
}
