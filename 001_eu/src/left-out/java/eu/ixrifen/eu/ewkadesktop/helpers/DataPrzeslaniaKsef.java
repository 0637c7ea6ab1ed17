/*
 * Turns the time an invoice was sent to KSeF into a display string. doWizualizacji first streams
 * the stored UPO XML through dataZUpo to find the Dokument entry whose number matches the
 * invoice's KSeF number. It tries the metadata keys only when that yields no usable date. Each
 * candidate passes through sformatuj, which converts an ISO offset timestamp to Warsaw local time,
 * so both paths give one format or an empty string.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.extern.slf4j.Slf4j;

/**
 * Data przesłania do KSeF dla wizualizacji.
 *
 * <p>Najpierw brana z zapisanego UPO; gdy jej tam brak, z metadanych faktury.</p>
 */
@Slf4j
public final class DataPrzeslaniaKsef {

    private static final ZoneId CZAS_POLSKI = ZoneId.of("Europe/Warsaw");
    private static final DateTimeFormatter FORMAT
            = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Tried in list order, so the nested session key wins over the flat one when both hold a
     * parseable date.
     */
    private static final List<String> KLUCZE_METADANYCH
            = List.of("sessionStatus.invoicingDate", "invoicingDate");
    /**
     * One shared factory with DTD support and external entities switched off.
     */
    private static final XMLInputFactory XML = bezpiecznaFabrykaXml();

    private DataPrzeslaniaKsef() {
    }

    public static String doWizualizacji(FakturaDb faktura, String upoXml) {
        String numer = faktura.getNumerKSeF();
        // Without a KSeF number there is nothing to match in the UPO, and the metadata is not
        // consulted either.
        if (numer == null || numer.isBlank()) {
            return "";
        }
        String zUpo = sformatuj(dataZUpo(upoXml, numer.trim()));
        // An empty UPO result with null metadata also ends here, returning the empty string.
        if (!zUpo.isEmpty() || faktura.getMetadata() == null) {
            return zUpo;
        }
        // Keys whose value is missing or unparseable format to empty and are filtered out, so the
        // first key holding a valid timestamp wins.
        return KLUCZE_METADANYCH.stream()
                .map(faktura.getMetadata()::get)
                .map(DataPrzeslaniaKsef::sformatuj)
                .filter(data -> !data.isEmpty())
                .findFirst()
                .orElse("");
    }

    private static String dataZUpo(String upoXml, String numer) {
        if (upoXml == null || upoXml.isBlank()) {
            return null;
        }
        try {
            XMLStreamReader xml = XML.createXMLStreamReader(
                    new ByteArrayInputStream(upoXml.getBytes(StandardCharsets.UTF_8)));
            try {
                String numerDokumentu = null;
                String data = null;
                while (xml.hasNext()) {
                    int zdarzenie = xml.next();
                    if (zdarzenie == XMLStreamConstants.START_ELEMENT) {
                        switch (xml.getLocalName()) {
                            case "Dokument" -> {
                                // Resetting at each Dokument start keeps a number or date from one
                                // entry from pairing with another entry.
                                numerDokumentu = null;
                                data = null;
                            }
                            case "NumerKSeFDokumentu" -> numerDokumentu = xml.getElementText();
                            case "DataPrzeslaniaDokumentu" -> data = xml.getElementText();
                            default -> {
                            }
                        }
                    } else if (zdarzenie == XMLStreamConstants.END_ELEMENT
                            && "Dokument".equals(xml.getLocalName())
                            && numerDokumentu != null
                            && numer.equals(numerDokumentu.trim())) {
                        // Returned as raw text; it is null when the matching Dokument had no date
                        // element, which makes sformatuj yield empty and the caller fall back to
                        // metadata.
                        return data;
                    }
                }
            } finally {
                xml.close();
            }
        } catch (XMLStreamException e) {
            // Malformed XML is logged and treated like a missing UPO, so the metadata is tried
            // next.
            log.warn("Nieczytelne UPO faktury {}", numer, e);
        }
        return null;
    }

    private static String sformatuj(String data) {
        if (data == null || data.isBlank()) {
            return "";
        }
        try {
            // Example: a UTC value at 09:30 in winter becomes 10:30:00, since Warsaw is one hour
            // ahead then; text without an offset fails to parse.
            return FORMAT.format(OffsetDateTime.parse(data.trim())
                    .atZoneSameInstant(CZAS_POLSKI));
        } catch (DateTimeParseException e) {
            log.warn("Nieczytelna data przesłania do KSeF: {}", data);
            return "";
        }
    }

    private static XMLInputFactory bezpiecznaFabrykaXml() {
        XMLInputFactory fabryka = XMLInputFactory.newFactory();
        fabryka.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        fabryka.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return fabryka;
    }
}
