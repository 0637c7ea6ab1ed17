/*
 * Imports one sales invoice from an XML file through a fixed chain of checks. The file is read as
 * UTF-8 with its byte-order mark stripped and parsed by FakturaMapperService, then validated. The
 * seller's tax ID is compared with the current context and the database is searched for the same
 * number. Only then is the invoice mapped and stored through FakturaService together with the
 * file's text. The first failing stage ends the import with an InvoiceImportResult whose status
 * says which check stopped it.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionPreviewSupport;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceImportResult;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceXmlImportService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Import faktury sprzedaży z pliku FA(3): plik musi być zgodny ze schematem FA(3), sprzedawcą musi
 * być bieżący kontekst, a numer faktury tego sprzedawcy nie może już istnieć w kontekście. Faktura
 * zapisywana jest razem z treścią pliku.
 */
@Slf4j
public class InvoiceXmlImportServiceImpl implements InvoiceXmlImportService {

    /** Ile komunikatów walidacji XSD trafia do powodu odrzucenia. */
    private static final int MAX_XSD_MESSAGES = 3;

    /**
     * Parses, validates and maps between the XML text, the Faktura model and the stored FakturaDb.
     */
    private final FakturaMapperService fakturaMapperService;
    private final FakturaService fakturaService;

    @Inject
    public InvoiceXmlImportServiceImpl(FakturaMapperService fakturaMapperService, FakturaService fakturaService) {
        this.fakturaMapperService = fakturaMapperService;
        this.fakturaService = fakturaService;
    }

    @Override
    public InvoiceImportResult importFromFile(File file, Kontekst currentKontekst) {
        // The name is taken before reading, so a null file still yields a result with a printable
        // name; the read below then throws and ends as an error result.
        String fileName = file != null ? file.getName() : "(null)";
        log.info("Import faktury XML z pliku: {}", fileName);

        final String xml;
        try {
            // The stripped text is kept, because this same string is what gets stored with the
            // invoice at the end.
            xml = CorrectionPreviewSupport.stripBom(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.warn("Nie udało się odczytać pliku {}: {}", fileName, e.getMessage());
            return InvoiceImportResult.error(fileName, "Nie udało się odczytać pliku: " + e.getMessage());
        }

        final Faktura faktura;
        try {
            // Any parse failure counts as a schema rejection, not a read error; message(e) looks
            // through the causes for text, because wrapping exceptions may carry none.
            faktura = fakturaMapperService.fromXml(xml);
        } catch (Exception e) {
            log.warn("Plik {} nie jest fakturą FA(3): {}", fileName, e.getMessage());
            return InvoiceImportResult.rejected(InvoiceImportResult.Status.REJECTED_XSD, fileName,
                    "Plik nie jest prawidłową fakturą FA(3): " + message(e));
        }
        // A document may parse yet lack Fa, which holds the invoice number read below, so this
        // check keeps getFa() non-null from here on.
        if (faktura == null || faktura.getFa() == null) {
            return InvoiceImportResult.rejected(InvoiceImportResult.Status.REJECTED_XSD, fileName,
                    "Plik nie zawiera elementu Fa faktury FA(3).");
        }
        List<String> errors = fakturaMapperService.validate(faktura);
        // Only the first MAX_XSD_MESSAGES errors are quoted: 5 errors give three joined with "; "
        // followed by " (i 2 więcej)", while exactly 3 give no suffix.
        if (!errors.isEmpty()) {
            return InvoiceImportResult.rejected(InvoiceImportResult.Status.REJECTED_XSD, fileName,
                    "Niezgodność ze schematem FA(3): "
                            + String.join("; ", errors.subList(0, Math.min(MAX_XSD_MESSAGES, errors.size())))
                            + (errors.size() > MAX_XSD_MESSAGES ? " (i " + (errors.size() - MAX_XSD_MESSAGES) + " więcej)" : ""));
        }

        String kontekstNip = currentKontekst.getNip();
        // Null when Podmiot1 or its identification data is missing; the rejection message then
        // shows "brak" in its place.
        String sprzedawcaNip = sellerNip(faktura);
        // Only the context's own sales are imported from files; purchases come from KSeF.
        if (!TaxIdValidator.normalize(kontekstNip).equals(TaxIdValidator.normalize(sprzedawcaNip))) {
            return InvoiceImportResult.rejected(InvoiceImportResult.Status.REJECTED_PURCHASE, fileName,
                    "Sprzedawca (NIP " + (sprzedawcaNip != null ? sprzedawcaNip : "brak") + ") nie jest bieżącym kontekstem (NIP "
                            + kontekstNip + ").");
        }

        String numer = faktura.getFa().getP2();
        try {
            // The lookup uses the seller NIP as written in the file together with the context NIP,
            // so a number clashes only with the same seller's invoices in this context.
            if (fakturaService.findByNumerFakturyAndSprzedawca(numer, sprzedawcaNip, kontekstNip) != null) {
                return InvoiceImportResult.rejected(InvoiceImportResult.Status.REJECTED_DUPLICATE, fileName,
                        "Faktura o numerze " + numer + " już istnieje w kontekście.");
            }
            // The context NIP is set after mapping so the invoice is stored under the importing
            // context. Failures here, in the duplicate lookup or in create become an error result
            // rather than a rejection.
            FakturaDb fakturaDb = fakturaMapperService.mapToFakturaDb(faktura);
            fakturaDb.setKontekstNip(kontekstNip);
            fakturaService.create(fakturaDb, xml);
            log.info("Zaimportowano fakturę {} z pliku {}", numer, fileName);
            return InvoiceImportResult.success(fileName, fakturaDb);
        } catch (Exception e) {
            log.error("Błąd zapisu faktury z pliku {}", fileName, e);
            return InvoiceImportResult.error(fileName, "Błąd zapisu: " + message(e));
        }
    }

    private static String sellerNip(Faktura f) {
        if (f.getPodmiot1() != null && f.getPodmiot1().getDaneIdentyfikacyjne() != null) {
            return f.getPodmiot1().getDaneIdentyfikacyjne().getNIP();
        }
        return null;
    }

    /**
     * Walks the cause chain to the first exception that has a message; if none has one, the
     * outermost class's simple name is used, e.g. a bare NullPointerException gives
     * "NullPointerException".
     */
    private static String message(Throwable e) {
        Throwable t = e;
        while (t.getMessage() == null && t.getCause() != null) {
            t = t.getCause();
        }
        return t.getMessage() != null ? t.getMessage() : e.getClass().getSimpleName();
    }
}
