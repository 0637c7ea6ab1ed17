package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import jakarta.xml.bind.JAXBException;

import java.util.List;

/**
 * Converts between database invoices and the Fa3 JAXB model, handles XML serialization and runs
 * validation. toXml and fromXml throw a checked JAXBException, which callers must handle.
 */
public interface FakturaMapperService {

    /**
     * Konwersja encji bazodanowej na model Fa3 DTO.
     *
     * @param faktura encja bazodanowa.
     * @return model Fa3 DTO.
     */
    Faktura mapToFakturaJAXB(FakturaDb faktura);

    /**
     * Konwersja encji bazodanowej na model Fa3 DTO używany do podglądu i wydruku.
     *
     * @param faktura encja bazodanowa.
     * @return model Fa3 DTO gotowy do mapowania na DTO podglądu.
     */
    Faktura mapToFakturaJAXBForPreview(FakturaDb faktura);

    /**
     * Konwersja modelu Fa3 DTO (reprezentującego fakturę) na encję bazodanową.
     *
     * @param faktura model Fa3 DTO reprezentującego fakturę.
     * @param target  encja bazodanowa - obiekt docelowy mapowania.
     * @return encję bazodanową reprezentującą fakturę.
     */
    FakturaDb mapToFakturaDb(Faktura faktura, FakturaDb target);

    /**
     * Konwersja modelu Fa3 DTO na nową encję bazodanową.
     *
     * @param faktura model Fa3.
     * @return encja bazodanowa.
     */
    FakturaDb mapToFakturaDb(Faktura faktura);

    /**
     * Zwraca stan modelu Fa3 DTO aplikacji serializowanego do dokumentu XML.
     *
     * @param faktura model Fa3 DTO.
     * @return stan modelu Fa3 DTO aplikacji serializowanego do dokumentu XML.
     */
    String toXml(Faktura faktura) throws JAXBException;

    /**
     * Zwraca model Fa3 DTO aplikacji zmapowanego ze stringa XML.
     *
     * @param content String XML ze stanem modelu Fa3 DTO aplikacji.
     * @return model Fa3 DTO aplikacji.
     */
    Faktura fromXml(String content) throws JAXBException;

    /**
     * Walidacja faktury. Zwraca listę komunikatów błędów walidacji.
     *
     * @param faktura model Fa3.
     * @return lista komunikatów błędów.
     */
    List<String> validate(Faktura faktura);
}
