package eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting;

import java.util.List;

/**
 * Zestaw danych eksportowych wygenerowany z listy faktur.
 *
 * @param invoices    wiersze nagłówków faktur
 * @param lines       wiersze pozycji faktur
 * @param payments    wiersze płatności
 * @param corrections wiersze korekt
 * @param skipped     pominięte pozycje (kopia niemodyfikowalna)
 */
public record AccountingExportContent(
        List<InvoiceExportRow> invoices,
        List<InvoiceLineExportRow> lines,
        List<InvoicePaymentExportRow> payments,
        List<InvoiceCorrectionExportRow> corrections,
        List<String> skipped) {

    public AccountingExportContent {
        // Copies skipped so later changes to the caller's list cannot alter the record.
        // List.copyOf throws NullPointerException on a null list or a null element. The other four
        // lists are kept as passed.
        skipped = List.copyOf(skipped);
    }

    public AccountingExportContent(List<InvoiceExportRow> invoices,
                                   List<InvoiceLineExportRow> lines,
                                   List<InvoicePaymentExportRow> payments,
                                   List<InvoiceCorrectionExportRow> corrections) {
        // Convenience constructor for exports with nothing skipped; it passes an empty immutable
        // list.
        this(invoices, lines, payments, corrections, List.of());
    }
}
