package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

/**
 * Treść XML FA(3) faktury do eksportu: zapisany dokument, gdy faktura go ma (szkic zawsze
 * generowany z bieżących danych), w przeciwnym razie XML wygenerowany z danych faktury.
 */
public class InvoiceXmlContentResolver {

    private final FakturaService fakturaService;
    private final FakturaMapperService fakturaMapperService;

    @Inject
    public InvoiceXmlContentResolver(FakturaService fakturaService, FakturaMapperService fakturaMapperService) {
        this.fakturaService = fakturaService;
        this.fakturaMapperService = fakturaMapperService;
    }

    /** XML faktury; blank stored content counts as absent. */
    public String resolve(FakturaDb faktura) throws Exception {
        // An id of 0 or less means the invoice has no saved row, so there is no stored XML to look
        // up.
        if (faktura.getId() > 0) {
            String stored = fakturaService.getXmlContent(faktura.getId());
            if (stored != null && !stored.isBlank()) {
                return stored;
            }
        }
        // XML is generated from loadForOutput's result rather than from the argument. Mapping or
        // serialization failures propagate to the caller.
        FakturaDb doWydruku = fakturaService.loadForOutput(faktura);
        return fakturaMapperService.toXml(fakturaMapperService.mapToFakturaJAXB(doWydruku));
    }
}
