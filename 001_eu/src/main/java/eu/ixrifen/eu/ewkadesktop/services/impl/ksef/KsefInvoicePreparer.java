/*
 * Turns a stored invoice into the XML sent to KSeF and returns it with the reloaded record.
 * Without ponowneMapowanie, a rejected offline invoice is refused and an offline invoice with
 * saved XML is returned with that XML as is. Otherwise the creation date is set, the corrected
 * invoice's KSeF number and advance references are refreshed, and the invoice is mapped to a JAXB
 * object, checked against the XSD, serialized and checked by KsefPreSendValidator. A failed check
 * throws KsefSendInvoiceException with the error lines joined.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.exceptions.KsefSendInvoiceException;
import eu.ixrifen.eu.ewkadesktop.helpers.AdvanceBreakdownReader;
import eu.ixrifen.eu.ewkadesktop.helpers.AdvanceInvoiceKsefRefresher;
import eu.ixrifen.eu.ewkadesktop.helpers.CorrectedInvoiceKsefRefresher;
import eu.ixrifen.eu.ewkadesktop.helpers.DataWytworzeniaFaktury;
import eu.ixrifen.eu.ewkadesktop.helpers.KorektaTechniczna;
import eu.ixrifen.eu.ewkadesktop.helpers.KsefPreSendValidator;
import eu.ixrifen.eu.ewkadesktop.helpers.RozSettlementCheck;
import eu.ixrifen.eu.ewkadesktop.helpers.ZaliczkiKontekstu;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import jakarta.xml.bind.JAXBException;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Przygotowuje fakturę z bazy do wysyłki do KSeF: mapuje ją na XML i sprawdza
 * przed wysyłką.
 *
 * <p>Fakturę wystawioną offline wysyłamy w postaci zapisanej przy wystawieniu.
 */
@Singleton
@Slf4j
public class KsefInvoicePreparer {

    private final FakturaService fakturaService;
    private final FakturaMapperService fakturaMapperService;

    @Inject
    public KsefInvoicePreparer(
            FakturaService fakturaService,
            FakturaMapperService fakturaMapperService) {
        this.fakturaService = fakturaService;
        this.fakturaMapperService = fakturaMapperService;
    }

    /**
     * @param faktura faktura z bazy
     * @param xml     dokument gotowy do wyslania
     */
    public record Przygotowana(FakturaDb faktura, String xml) {
    }

    /** Przygotowanie bez ponownego mapowania dokumentu offline. */
    public Przygotowana przygotuj(FakturaDb fakturaDb) throws JAXBException, KsefSendInvoiceException {
        // The one-argument form keeps both offline guards active: the rejected-offline refusal and
        // reuse of saved XML.
        return przygotuj(fakturaDb, false);
    }

    public Przygotowana przygotuj(FakturaDb fakturaDb, boolean ponowneMapowanie)
            throws JAXBException, KsefSendInvoiceException {
        // Every later step works on this loaded copy, and it, not the argument, is what
        // Przygotowana returns.
        FakturaDb loaded = fakturaService.loadForOutput(fakturaDb);

        // Odrzucona faktura offline wymaga korekty technicznej, nie ponownej wysyłki.
        if (!ponowneMapowanie && KorektaTechniczna.wymagana(loaded)) {
            throw new KsefSendInvoiceException(0,
                    "Faktura " + loaded.getNumerFaktury()
                            + " została wystawiona offline i odrzucona przez KSeF ("
                            + KorektaTechniczna.przyczynaOdrzucenia(loaded)
                            + "). Ponowna wysyłka tego samego dokumentu skończy się kolejnym "
                            + "odrzuceniem — popraw fakturę i użyj akcji „Wyślij korektę techniczną”.");
        }

        // The saved XML is looked up by ID, so the ID must be above zero; without one, or with
        // missing or blank saved XML, the invoice is mapped afresh.
        if (!ponowneMapowanie && loaded.isTrybOffline() && loaded.getId() > 0) {
            String zapisany = fakturaService.getXmlContent(loaded.getId());
            if (zapisany != null && !zapisany.isBlank()) {
                log.debug("Faktura {} wystawiona offline — wysyłam dokument zapisany przy wystawieniu",
                        loaded.getNumerFaktury());
                return new Przygotowana(loaded, zapisany);
            }
            // Brak zapisanego XML: dokument trzeba zmapować od nowa.
            log.warn("Faktura offline {} nie ma zapisanego XML — dokument zostanie odtworzony, "
                    + "więc jego skrót nie będzie zgodny z kodem QR na wydruku", loaded.getNumerFaktury());
        }

        log.debug("Przygotowywanie faktury (ID: {}) do wysyłki...", loaded.getId());
        // Data wytworzenia faktury ustawiana na chwilę przygotowania.
        DataWytworzeniaFaktury.ustawTeraz(loaded);
        // Runs before mapping so a number filled in here ends up in the XML; a true result is only
        // logged.
        if (CorrectedInvoiceKsefRefresher.odswiez(
                loaded, fakturaService::findByNumerFakturyAndSprzedawca)) {
            log.info("Korekta {}: uzupełniono numer KSeF faktury korygowanej przed wysyłką",
                    loaded.getNumerFaktury());
        }
        // Also before mapping, since it can rewrite advance references and throws when a
        // settlement invoice fails its check.
        przygotujRozliczenieZaliczek(loaded, ponowneMapowanie);
        Faktura invoiceObj = fakturaMapperService.mapToFakturaJAXB(loaded);

        // Runs on the JAXB object before serialization; a null error list counts as no errors.
        List<String> xsdErrors = fakturaMapperService.validate(invoiceObj);
        if (xsdErrors != null && !xsdErrors.isEmpty()) {
            throw new KsefSendInvoiceException(0,
                    "Faktura nie przeszła walidacji XSD przed wysyłką do KSeF:\n"
                            + String.join("\n", xsdErrors));
        }

        String invoiceXml = fakturaMapperService.toXml(invoiceObj);

        // Runs after serialization because it also gets the final XML string.
        List<String> preSendErrors = KsefPreSendValidator.validate(invoiceObj, invoiceXml);
        if (!preSendErrors.isEmpty()) {
            throw new KsefSendInvoiceException(0,
                    "Faktura nie przeszła kontroli wymaganych przez KSeF:\n"
                            + String.join("\n", preSendErrors));
        }

        return new Przygotowana(loaded, invoiceXml);
    }

    private void przygotujRozliczenieZaliczek(FakturaDb loaded, boolean ponowneMapowanie)
            throws KsefSendInvoiceException {
        // Only an offline invoice without usable saved XML gets here; without ponowneMapowanie its
        // advance references are left as issued.
        if (loaded.isTrybOffline() && !ponowneMapowanie) {
            return;
        }
        // Only the exact code ROZ marks a settlement invoice; a null kind just gives false.
        boolean rozliczeniowa = "ROZ".equals(loaded.getRodzajFaktury());
        boolean zaliczkiPoNumerze = loaded.getFakturyZaliczkowe() != null
                && !loaded.getFakturyZaliczkowe().isEmpty();
        if (!rozliczeniowa && !zaliczkiPoNumerze) {
            return;
        }

        // Zaliczek szukamy w kontekście faktury, a gdy go brak — po NIP-ie sprzedawcy.
        String kontekstNip = loaded.getKontekstNip() != null && !loaded.getKontekstNip().isBlank()
                ? loaded.getKontekstNip()
                : loaded.getSprzedawcaNip();
        if (rozliczeniowa) {
            // The settlement check runs before advance references are refreshed; any reason it
            // returns becomes the exception message.
            Optional<String> powod = RozSettlementCheck.przedWysylka(loaded, zaliczkaLookup(kontekstNip));
            if (powod.isPresent()) {
                throw new KsefSendInvoiceException(0, powod.get());
            }
        }
        // Each listed advance number is looked up in the same NIP the settlement check used.
        if (zaliczkiPoNumerze && AdvanceInvoiceKsefRefresher.odswiez(
                loaded,
                numer -> fakturaService.findAdvanceInvoiceByNumber(numer, kontekstNip))) {
            log.info("Faktura {}: referencja zaliczki przeniesiona na numer KSeF przed wysyłką",
                    loaded.getNumerFaktury());
        }
    }

    private AdvanceBreakdownReader.ZaliczkaLookup zaliczkaLookup(String kontekstNip) {
        return ZaliczkiKontekstu.lookup(fakturaService, kontekstNip);
    }
}
