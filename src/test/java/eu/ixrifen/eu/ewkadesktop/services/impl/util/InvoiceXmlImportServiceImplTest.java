/*
 * Drives InvoiceXmlImportServiceImpl against proxy implementations of the mapper and invoice
 * services that work from two in-memory stores. The parsed map decides what each file's text
 * parses to, and the saved list records each create call. Each import's outcome is read from its
 * returned status and from saved. Files are written to a temporary directory and imported one by
 * one against a single context.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceImportResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.InvoiceImportResult.Status;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TPodmiot1;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import jakarta.xml.bind.JAXBException;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XML import keeps only the context's own sales invoices that match FA(3) and are not there yet;
 * each accepted file is saved with its XML.
 */
class InvoiceXmlImportServiceImplTest {

    @TempDir
    Path dir;

    /** Parsed invoices by file content; content "zly" fails to parse, "xsd" fails validation. */
    private final Map<String, Faktura> parsed = new HashMap<>();
    /** Saved invoices with their XML. */
    private final List<Object[]> saved = new ArrayList<>();

    /**
     * Builds a minimal parsed invoice holding only the seller NIP and the number, the two values
     * that the mapToFakturaDb proxy copies.
     */
    private static Faktura faktura(String nipSprzedawcy, String numer) {
        Faktura f = new Faktura();
        Faktura.Podmiot1 p1 = new Faktura.Podmiot1();
        TPodmiot1 dane = new TPodmiot1();
        dane.setNIP(nipSprzedawcy);
        p1.setDaneIdentyfikacyjne(dane);
        f.setPodmiot1(p1);
        Faktura.Fa fa = new Faktura.Fa();
        fa.setP2(numer);
        f.setFa(fa);
        return f;
    }

    private InvoiceXmlImportServiceImpl service() {
        FakturaMapperService mapper = (FakturaMapperService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FakturaMapperService.class}, (p, m, a) -> switch (m.getName()) {
                    // Keyed by the file's text; text with no entry throws JAXBException, as a
                    // parse failure would.
                    case "fromXml" -> {
                        Faktura f = parsed.get((String) a[0]);
                        if (f == null) {
                            throw new JAXBException("unexpected element");
                        }
                        yield f;
                    }
                    // Reports an error only for the very object stored under xsd.
                    case "validate" -> a[0] == parsed.get("xsd") ? List.of("cvc-complex-type: P_1 missing") : List.of();
                    case "mapToFakturaDb" -> {
                        FakturaDb db = new FakturaDb();
                        db.setNumerFaktury(((Faktura) a[0]).getFa().getP2());
                        db.setSprzedawcaNip(((Faktura) a[0]).getPodmiot1().getDaneIdentyfikacyjne().getNIP());
                        yield db;
                    }
                    default -> throw new UnsupportedOperationException(m.getName());
                });
        FakturaService faktury = (FakturaService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FakturaService.class}, (p, m, a) -> switch (m.getName()) {
                    // A duplicate is found only when the number, the seller NIP and the context
                    // NIP all match a saved invoice.
                    case "findByNumerFakturyAndSprzedawca" -> saved.stream()
                            .map(s -> (FakturaDb) s[0])
                            .filter(f -> f.getNumerFaktury().equals(a[0]) && f.getSprzedawcaNip().equals(a[1])
                                    && f.getKontekstNip().equals(a[2]))
                            .findFirst().orElse(null);
                    case "create" -> {
                        // Keeps the whole argument array: [0] is the invoice and [1] the XML text
                        // saved with it.
                        saved.add(a);
                        yield a[0];
                    }
                    default -> throw new UnsupportedOperationException(m.getName());
                });
        return new InvoiceXmlImportServiceImpl(mapper, faktury);
    }

    private java.io.File file(String name, String content) throws Exception {
        Path p = dir.resolve(name);
        Files.writeString(p, content, StandardCharsets.UTF_8);
        return p.toFile();
    }

    @Test
    void importsOwnSalesOnceAndRejectsTheRest() throws Exception {
        // The first seller NIP is written with dashes, yet the import must treat that invoice as
        // the context's own sale.
        parsed.put("sprzedaz", faktura("123-456-78-90", "FV/1/2026"));
        parsed.put("zakup", faktura("5555555555", "Z/7"));
        parsed.put("xsd", faktura("1234567890", "FV/2/2026"));
        Kontekst kontekst = new Kontekst();
        kontekst.setNip("1234567890");
        InvoiceXmlImportServiceImpl service = service();

        // The file starts with a byte order mark, but the parsed map holds the key without it and
        // the saved XML is expected without it, so the mark must be dropped before parsing.
        InvoiceImportResult ok = service.importFromFile(file("a.xml", "\uFEFFsprzedaz"), kontekst);
        assertEquals(Status.SUCCESS, ok.status(), ok.reason());
        assertEquals(1, saved.size());
        assertSame(ok.importedInvoice(), saved.get(0)[0]);
        // The imported invoice takes its context NIP from the context passed in.
        assertEquals("1234567890", ok.importedInvoice().getKontekstNip());
        assertEquals("sprzedaz", saved.get(0)[1]);

        assertEquals(Status.REJECTED_DUPLICATE, service.importFromFile(file("b.xml", "sprzedaz"), kontekst).status());
        assertEquals(Status.REJECTED_PURCHASE, service.importFromFile(file("c.xml", "zakup"), kontekst).status());
        // A parse failure and a schema error both come back as REJECTED_XSD; a file that does not
        // exist gives ERROR.
        assertEquals(Status.REJECTED_XSD, service.importFromFile(file("d.xml", "zly"), kontekst).status());
        InvoiceImportResult xsd = service.importFromFile(file("e.xml", "xsd"), kontekst);
        assertEquals(Status.REJECTED_XSD, xsd.status());
        assertEquals(Status.ERROR, service.importFromFile(dir.resolve("brak.xml").toFile(), kontekst).status());
        // None of the rejected or failed imports reached create.
        assertEquals(1, saved.size());
        assertEquals("e.xml", xsd.fileName());
    }
}
