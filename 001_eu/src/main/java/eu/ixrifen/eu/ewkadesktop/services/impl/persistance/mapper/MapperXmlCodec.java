/*
 * Converts FA(3) invoices between JAXB objects and XML text and checks them against the invoice
 * XSD. The constructor builds three shared, read-only pieces once: a JAXB context for Faktura, the
 * schema compiled with raised occurrence limits, and a SAX factory that carries that schema. Each
 * call then creates its own Marshaller or Unmarshaller from the context. validate marshals through
 * toXml and re-parses the bytes with a schema-aware reader. The attachment and transport fragment
 * methods write and read standalone element strings and, unlike toXml and fromXml, return null
 * instead of throwing.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.helpers.FakturaPrefixMapper;
import eu.ixrifen.eu.ewkadesktop.helpers.LocalResolver;
import eu.ixrifen.eu.ewkadesktop.helpers.PreserveWhitespaceStringAdapter;
import eu.ixrifen.eu.ewkadesktop.helpers.validation.XmlValidationErrorHandler;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import lombok.extern.slf4j.Slf4j;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Kodek XML: budowa kontekstu JAXB/schematu XSD, serializacja/deserializacja
 * obiektów {@link Faktura} i ich fragmentów oraz walidacja XSD.
 */
@Slf4j
public final class MapperXmlCodec {

    /**
     * Namespace of the invoice model; both QNames below give fragment roots this namespace.
     */
    private static final String FA3_NS = "http://crd.gov.pl/wzor/2025/06/25/13775/";
    private static final QName ZALACZNIK_QNAME = new QName(FA3_NS, "Zalacznik");
    private static final QName TRANSPORT_QNAME = new QName(FA3_NS, "Transport");

    /**
     * Built once. A JAXBContext is thread-safe, so each call creates its own Marshaller or
     * Unmarshaller from it.
     */
    private final JAXBContext jaxbContext;

    private final Schema schema;

    /**
     * Carries the compiled schema, so every parser it creates validates while parsing.
     */
    private final SAXParserFactory saxParserFactory;

    public MapperXmlCodec() {
        try {
            this.jaxbContext = JAXBContext.newInstance(Faktura.class);
            // The schema has to exist before the SAX factory is configured, since setSchema below
            // takes it.
            this.schema = loadPatchedSchema();
            log.info("Zainicjalizowano JAXBContext oraz załadowano schemat XSD (FA_3).");

            saxParserFactory = SAXParserFactory.newInstance();
            // Any DOCTYPE in the parsed input makes parsing fail.
            saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Turns off DTD validation only; schema checking still comes from setSchema.
            saxParserFactory.setValidating(false);
            saxParserFactory.setNamespaceAware(true);
            saxParserFactory.setSchema(this.schema);

            log.info("Zainicjowano fabrykę SaxParser");
        } catch (JAXBException | SAXException | IOException | ParserConfigurationException e) {
            log.error("Błąd krytyczny podczas inicjalizacji mappera XML", e);
            // Any setup failure aborts construction, so a codec never exists without its context,
            // schema and factory.
            throw new RuntimeException("Błąd inicjalizacji JAXB/XSD", e);
        }
    }

    /**
     * Konwertuje obiekt Faktura → String XML.
     */
    public String toXml(Faktura faktura) throws JAXBException {
        log.debug("Konwertowanie faktury do XML (String)");
        // A fresh Marshaller per call, since Marshaller instances are not thread-safe.
        Marshaller mar = jaxbContext.createMarshaller();
        mar.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        mar.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        // Fields bound with CollapsedStringAdapter get PreserveWhitespaceStringAdapter instead,
        // for this marshaller only.
        mar.setAdapter(CollapsedStringAdapter.class, new PreserveWhitespaceStringAdapter());

        try {
            // The property name belongs to the GlassFish JAXB runtime. If the runtime rejects it,
            // output keeps default prefixes and only a warning is logged.
            mar.setProperty("org.glassfish.jaxb.namespacePrefixMapper", new FakturaPrefixMapper());
        } catch (Exception e) {
            log.warn("Nie udało się ustawić NamespacePrefixMapper.", e);
        }

        StringWriter writer = new StringWriter();
        mar.marshal(faktura, writer);
        return writer.toString();
    }

    /**
     * Parsuje String XML → obiekt Faktura.
     */
    public Faktura fromXml(String xml) throws JAXBException {
        log.debug("Parsowanie XML do obiektu Faktura");
        // Blank input is rejected with a JAXBException rather than producing null.
        if (xml == null || xml.trim().isEmpty()) {
            throw new JAXBException("Input XML string is null or empty");
        }

        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        unmarshaller.setAdapter(CollapsedStringAdapter.class, new PreserveWhitespaceStringAdapter());

        try {
            XMLStreamReader streamReader = createTrimmingStreamReader(xml);
            // The trimming reader makes element text reach the model without leading or trailing
            // whitespace.
            return (Faktura) unmarshaller.unmarshal(streamReader);
        } catch (XMLStreamException e) {
            throw new JAXBException("Błąd parsowania strumienia XML", e);
        }
    }

    /**
     * Tworzy StreamReader opakowujący standardowy parser StAX tak, aby
     * automatycznie przycinał białe znaki z ciągów tekstowych (CHARACTERS, CDATA,
     * SPACE).
     */
    private static XMLStreamReader createTrimmingStreamReader(String xml) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // Coalescing merges adjacent text and CDATA into one event. Trimming then applies to the
        // whole text, not to separate chunks, where spaces at chunk borders inside the text would
        // be lost.
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        // DTDs and external entities are not processed.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        XMLStreamReader baseReader = factory.createXMLStreamReader(new StringReader(xml));
        return new WhitespaceTrimmingStreamReader(baseReader);
    }

    /**
     * Caches the trimmed text of the current event and serves it from every text getter, so
     * callers using getText or the char-array methods see the same value.
     */
    private static final class WhitespaceTrimmingStreamReader extends StreamReaderDelegate {

        /**
         * Null when the current event is not text, so getters fall through to the wrapped reader.
         * Whitespace-only text becomes empty, not null.
         */
        private String trimmed;

        WhitespaceTrimmingStreamReader(XMLStreamReader reader) {
            super(reader);
        }

        @Override
        public int next() throws XMLStreamException {
            int event = super.next();
            // Refreshed after every event, so trimmed text from one event never applies to a later
            // one.
            cacheTrimmed(event);
            return event;
        }

        private void cacheTrimmed(int event) {
            if ((event == javax.xml.stream.XMLStreamConstants.CHARACTERS)
                    || (event == javax.xml.stream.XMLStreamConstants.CDATA)
                    || (event == javax.xml.stream.XMLStreamConstants.SPACE)) {
                trimmed = super.getText().trim();
            } else {
                trimmed = null;
            }
        }

        @Override
        public String getText() {
            return trimmed != null ? trimmed : super.getText();
        }

        @Override
        public char[] getTextCharacters() {
            return trimmed != null ? trimmed.toCharArray() : super.getTextCharacters();
        }

        @Override
        public int getTextStart() {
            // Offsets refer to the trimmed copy, so "  ABC " reports start 0 and length 3.
            return trimmed != null ? 0 : super.getTextStart();
        }

        @Override
        public int getTextLength() {
            return trimmed != null ? trimmed.length() : super.getTextLength();
        }

        @Override
        public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length)
                throws XMLStreamException {
            if (trimmed == null) {
                return super.getTextCharacters(sourceStart, target, targetStart, length);
            }
            // sourceStart indexes the trimmed text. With "ABC", sourceStart 1 and length 10 copies
            // "BC" and returns 2; sourceStart 3 or more returns 0.
            int available = trimmed.length() - sourceStart;
            if (available <= 0) {
                return 0;
            }
            int count = Math.min(length, available);
            trimmed.getChars(sourceStart, sourceStart + count, target, targetStart);
            return count;
        }

        @Override
        public String getElementText() throws XMLStreamException {
            // getElementText reads through the wrapped reader and bypasses the cached value, so it
            // is trimmed here separately.
            return super.getElementText().trim();
        }
    }

    /**
     * Walidacja faktury względem XSD.
     */
    public List<String> validate(Faktura faktura) {
        List<String> errors = new ArrayList<>();

        try {
            // The parser comes from the schema-carrying factory, so parsing also validates.
            XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();

            XmlValidationErrorHandler errorHandler = new XmlValidationErrorHandler();
            // Schema problems are reported to this handler, and the returned list is built from
            // what it collected.
            xmlReader.setErrorHandler(errorHandler);

            // The object is validated exactly as toXml writes it, with the same adapter and prefix
            // settings. The bytes are UTF-8 to match the encoding toXml declares.
            String xml = toXml(faktura);
            byte[] xmlBytes = xml.getBytes(StandardCharsets.UTF_8);
            ByteArrayInputStream bais = new ByteArrayInputStream(xmlBytes);
            BufferedInputStream buf = new BufferedInputStream(bais);
            xmlReader.parse(new InputSource(buf));

            // An empty list means the marshalled XML passed the schema.
            errors = errorHandler.getErrors().stream()
                    .map(error -> error.toString())
                    .collect(Collectors.toList());
        } catch (JAXBException | ParserConfigurationException | SAXException | IOException e) {
            log.error("Błąd techniczny podczas walidacji", e);
            // A technical failure of any type yields a list with only this one message.
            errors.add("Błąd krytyczny JAXB: " + e.getMessage());
        }

        return errors;
    }

    // --- Fragmenty XML (obsługa XML w XML) ---

    public String marshalZalacznik(Faktura.Zalacznik zalacznik) {
        if (zalacznik == null) return null;
        try {
            Marshaller mar = jaxbContext.createMarshaller();
            mar.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            // Fragment mode leaves out the XML declaration, so the string can sit inside other
            // XML.
            mar.setProperty(Marshaller.JAXB_FRAGMENT, true);
            mar.setAdapter(CollapsedStringAdapter.class, new PreserveWhitespaceStringAdapter());

            try {
                mar.setProperty("org.glassfish.jaxb.namespacePrefixMapper", new FakturaPrefixMapper());
            } catch (Exception ignored) {
                /* mapper prefiksów jest opcjonalny */
            }

            StringWriter writer = new StringWriter();
            // The JAXBElement supplies the fragment's root element name and namespace explicitly.
            mar.marshal(new JAXBElement<>(ZALACZNIK_QNAME, Faktura.Zalacznik.class, zalacznik), writer);
            return writer.toString();
        } catch (JAXBException e) {
            log.error("Nie udało się zserializować Zalacznika do XML", e);
            // Null is returned both for null input and for a failure, so callers cannot tell the
            // two apart.
            return null;
        }
    }

    public Faktura.Zalacznik unmarshalZalacznik(String xml) {
        if (xml == null || xml.isBlank()) return null;
        try {
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            unmarshaller.setAdapter(CollapsedStringAdapter.class, new PreserveWhitespaceStringAdapter());
            StringReader reader = new StringReader(xml);
            StreamSource source = new StreamSource(reader);
            // Binding by declared type reads the content whatever the root element's name. No
            // trimming reader is used here, unlike in fromXml.
            return unmarshaller.unmarshal(source, Faktura.Zalacznik.class).getValue();
        } catch (JAXBException e) {
            log.error("Nie udało się zdeserializować Zalacznika z XML", e);
            return null;
        }
    }

    /**
     * Uses the same fragment pattern as marshalZalacznik, with Transport as the root name.
     */
    public String marshalTransport(Faktura.Fa.WarunkiTransakcji.Transport transport) {
        if (transport == null) return null;
        try {
            Marshaller mar = jaxbContext.createMarshaller();
            mar.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            mar.setProperty(Marshaller.JAXB_FRAGMENT, true);
            mar.setAdapter(CollapsedStringAdapter.class, new PreserveWhitespaceStringAdapter());

            try {
                mar.setProperty("org.glassfish.jaxb.namespacePrefixMapper", new FakturaPrefixMapper());
            } catch (Exception ignored) {
                /* mapper prefiksów jest opcjonalny */
            }

            StringWriter writer = new StringWriter();
            mar.marshal(
                    new JAXBElement<>(
                            TRANSPORT_QNAME, Faktura.Fa.WarunkiTransakcji.Transport.class, transport),
                    writer);
            return writer.toString();
        } catch (JAXBException e) {
            log.error("Nie udało się zserializować Transport do XML", e);
            return null;
        }
    }

    /**
     * Mirrors unmarshalZalacznik: blank input or a failure gives null.
     */
    public Faktura.Fa.WarunkiTransakcji.Transport unmarshalTransport(String xml) {
        if (xml == null || xml.isBlank()) return null;
        try {
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            unmarshaller.setAdapter(CollapsedStringAdapter.class, new PreserveWhitespaceStringAdapter());
            StringReader reader = new StringReader(xml);
            StreamSource source = new StreamSource(reader);
            return unmarshaller.unmarshal(source, Faktura.Fa.WarunkiTransakcji.Transport.class).getValue();
        } catch (JAXBException e) {
            log.error("Nie udało się zdeserializować Transport z XML", e);
            return null;
        }
    }

    /** Wczytuje schemat z resources i zastępuje limity maxOccurs (50000, 10000, 1000) wartością unbounded. */
    private static Schema loadPatchedSchema() throws IOException, SAXException {
        String schemaContent;
        try (InputStream rawSchemaStream = MapperXmlCodec.class.getResourceAsStream("/xsd/fa3/schemat.xsd")) {
            // A missing resource throws an unchecked exception, which passes through the
            // constructor's catch unchanged.
            if (rawSchemaStream == null) {
                throw new RuntimeException("Nie znaleziono pliku schematu: /xsd/fa3/schemat.xsd");
            }
            schemaContent = new String(rawSchemaStream.readAllBytes(), StandardCharsets.UTF_8);
        }

        // Only exact double-quoted attributes match. The pattern for 1000 does not hit "10000",
        // because the quote must follow directly, so the order of the three replacements does not
        // matter.
        schemaContent = schemaContent.replace("maxOccurs=\"50000\"", "maxOccurs=\"unbounded\"");
        schemaContent = schemaContent.replace("maxOccurs=\"10000\"", "maxOccurs=\"unbounded\"");
        schemaContent = schemaContent.replace("maxOccurs=\"1000\"", "maxOccurs=\"unbounded\"");

        StreamSource source = new StreamSource(
                new ByteArrayInputStream(schemaContent.getBytes(StandardCharsets.UTF_8)));
        // The byte stream has no location of its own, so the resource URL is set as the system id
        // for resolving relative includes and imports. Requests for referenced schemas go to
        // LocalResolver.
        source.setSystemId(MapperXmlCodec.class.getResource("/xsd/fa3/schemat.xsd").toExternalForm());

        SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        sf.setResourceResolver(new LocalResolver());

        // If the feature cannot be set, compilation still proceeds and only a warning is logged.
        try {
            sf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, false);
        } catch (Exception e) {
            log.warn("Nie udało się wyłączyć FEATURE_SECURE_PROCESSING: {}", e.getMessage());
        }

        Schema compiled = sf.newSchema(source);
        log.info("Schemat XSD FA(3) został pomyślnie skompilowany z optymalizacją maxOccurs.");
        return compiled;
    }
}
