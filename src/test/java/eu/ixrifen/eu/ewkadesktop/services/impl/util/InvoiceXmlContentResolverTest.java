/*
 * Checks which XML the resolver returns for an invoice, with dynamic proxies implementing the
 * invoice and mapper services. Each proxy answers only the methods named in its switch and throws
 * UnsupportedOperationException for any other, so the test also fails if the resolver calls
 * anything more.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Export XML: the stored document when there is one, otherwise XML generated from the invoice. */
class InvoiceXmlContentResolverTest {

    @Test
    void storedXmlWinsOverGeneratedXml() throws Exception {
        // Id 1 has stored XML; id 2 holds only blanks, which must count as no stored XML.
        Map<Long, String> stored = Map.of(1L, "<Faktura>zapisana</Faktura>", 2L, "  ");
        Faktura model = new Faktura();
        FakturaService faktury = (FakturaService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FakturaService.class}, (p, m, a) -> switch (m.getName()) {
                    case "getXmlContent" -> stored.get((Long) a[0]);
                    case "loadForOutput" -> a[0];
                    default -> throw new UnsupportedOperationException(m.getName());
                });
        FakturaMapperService mapper = (FakturaMapperService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FakturaMapperService.class}, (p, m, a) -> switch (m.getName()) {
                    case "mapToFakturaJAXB" -> model;
                    // Generated XML is returned only for the very model that mapToFakturaJAXB
                    // gave, so the resolver must pass that model to toXml.
                    case "toXml" -> a[0] == model ? "<Faktura>wygenerowana</Faktura>" : null;
                    default -> throw new UnsupportedOperationException(m.getName());
                });
        InvoiceXmlContentResolver resolver = new InvoiceXmlContentResolver(faktury, mapper);

        FakturaDb zapisana = new FakturaDb();
        zapisana.setId(1);
        FakturaDb pusta = new FakturaDb();
        pusta.setId(2);
        // An invoice with no id set, which must also get generated XML.
        FakturaDb nowa = new FakturaDb();

        assertEquals("<Faktura>zapisana</Faktura>", resolver.resolve(zapisana));
        assertEquals("<Faktura>wygenerowana</Faktura>", resolver.resolve(pusta));
        assertEquals("<Faktura>wygenerowana</Faktura>", resolver.resolve(nowa));
    }
}
