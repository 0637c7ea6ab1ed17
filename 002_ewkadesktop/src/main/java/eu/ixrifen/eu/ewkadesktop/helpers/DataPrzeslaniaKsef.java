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
 * Data <b>przesłania faktury do KSeF</b> do wizualizacji — z UPO, a gdy jej tam
 * brak, z metadanych faktury.
 *
 * <p>To <b>nie jest data wystawienia faktury</b>.
 */
@Slf4j
public final class DataPrzeslaniaKsef {

    private DataPrzeslaniaKsef() {
        // narzędzie bez stanu — nie podlega tworzeniu instancji
    }

    /** Strefa czasowa, w której pokazywana jest data. */
    private static final ZoneId CZAS_POLSKI = ZoneId.of("Europe/Warsaw");

    /**
     * Formats in the Warsaw zone after conversion, with seconds and no offset, e.g.
     * 2024-03-01T09:15:00Z becomes "2024-03-01 10:15:00".
     */
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Klucze metadanych z datą przesłania. Kolejność ma znaczenie — bierzemy
     * pierwszą czytelną datę.
     */
    private static final List<String> KLUCZE_METADANYCH =
            List.of("sessionStatus.invoicingDate", "invoicingDate");

    /** Fabryka bez DTD i encji zewnętrznych. */
    private static final XMLInputFactory XML = bezpiecznaFabrykaXml();

    /**
     * Data przesłania sformatowana do wizualizacji. Pusty łańcuch, gdy faktura nie ma
     * numeru KSeF albo daty nie da się ustalić.
     */
    public static String doWizualizacji(FakturaDb faktura, String upoXml) {
        // Throws NullPointerException when faktura is null; only upoXml may be missing.
        String numer = faktura.getNumerKSeF();
        if (numer == null || numer.isBlank()) {
            // bez numeru KSeF nie ma daty przesłania
            return "";
        }
        // The number is trimmed here because dataZUpo compares it against trimmed entries from the
        // UPO.
        String zUpo = sformatuj(dataZUpo(upoXml, numer.trim()));
        // A non-empty UPO date wins; without metadata the empty UPO result is the final answer.
        if (!zUpo.isEmpty() || faktura.getMetadata() == null) {
            return zUpo;
        }
        // brak daty w UPO — zapasowo z metadanych faktury
        return KLUCZE_METADANYCH.stream()
                .map(faktura.getMetadata()::get)
                .map(DataPrzeslaniaKsef::sformatuj)
                .filter(data -> !data.isEmpty())
                .findFirst()
                .orElse("");
    }

    /**
     * Wyłuskuje z UPO datę przesłania <b>tego właśnie</b> dokumentu.
     *
     * <p>Nie pierwsza, tylko z wpisu, w którym numer KSeF się zgadza.
     */
    private static String dataZUpo(String upoXml, String numer) {
        // No UPO means falling back to metadata in the caller.
        if (upoXml == null || upoXml.isBlank()) {
            return null;
        }
        try {
            // Parsed from UTF-8 bytes so the XML declaration's encoding is read by the stream
            // reader.
            XMLStreamReader xml = XML.createXMLStreamReader(
                    new ByteArrayInputStream(upoXml.getBytes(StandardCharsets.UTF_8)));
            try {
                String numerDokumentu = null;
                String data = null;
                while (xml.hasNext()) {
                    int zdarzenie = xml.next();
                    if (zdarzenie == XMLStreamConstants.START_ELEMENT) {
                        switch (xml.getLocalName()) {
                            // Each Dokument entry starts fresh, so a number or date from an
                            // earlier entry never carries over to the next.
                            case "Dokument" -> {
                                numerDokumentu = null;
                                data = null;
                            }
                            // getElementText moves the reader to the element's end tag, so the
                            // loop continues after it.
                            case "NumerKSeFDokumentu" -> numerDokumentu = xml.getElementText();
                            case "DataPrzeslaniaDokumentu" -> data = xml.getElementText();
                            default -> {}
                        }
                    } else if (zdarzenie == XMLStreamConstants.END_ELEMENT
                            && "Dokument".equals(xml.getLocalName())
                            && numerDokumentu != null && numer.equals(numerDokumentu.trim())) {
                        // Returns the date only when the closing Dokument entry has the matching
                        // number; the date may still be null if that entry lacked it.
                        return data;
                    }
                }
            } finally {
                // Closing the reader does not close the byte stream, which holds no external
                // resource anyway.
                xml.close();
            }
        } catch (XMLStreamException e) {
            // Unreadable UPO is logged and treated as a missing date, not rethrown.
            log.warn("Nieczytelne UPO faktury {}", numer, e);
        }
        return null;
    }

    private static String sformatuj(String data) {
        if (data == null || data.isBlank()) {
            return "";
        }
        try {
            // Only ISO offset timestamps parse; a local time without an offset ends in the catch
            // below.
            return FORMAT.format(OffsetDateTime.parse(data.trim()).atZoneSameInstant(CZAS_POLSKI));
        } catch (DateTimeParseException e) {
            // nieczytelna data — puste pole zamiast wyjątku
            log.warn("Nieczytelna data przesłania do KSeF: {}", data);
            return "";
        }
    }

    /**
     * DTD support and external entities are disabled for parsing UPO XML.
     */
    private static XMLInputFactory bezpiecznaFabrykaXml() {
        XMLInputFactory fabryka = XMLInputFactory.newFactory();
        fabryka.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        fabryka.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return fabryka;
    }
}
