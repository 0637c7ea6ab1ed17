/*
 * Imports a UPO confirmation XML file and attaches its bytes to each stored invoice it confirms.
 * importFromFile reads the file as UTF-8 and hands the text to parse. parse canonicalizes
 * namespaces, validates against the schema when allowed, and unmarshals through a StAX reader from
 * a DTD-disabled factory. Each resulting Dokument then goes to attachToInvoice, which looks up the
 * invoice by KSeF number within the context NIP. Failures become result entries rather than
 * exceptions. The JAXBContext and Schema are built once per instance; an Unmarshaller is created
 * per parse because JAXB unmarshallers are not thread-safe.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.helpers.LocalResolver;
import eu.ixrifen.eu.ewkadesktop.helpers.UpoNamespaceNormalizer;
import eu.ixrifen.eu.ewkadesktop.model.dto.UpoImportResult;
import eu.ixrifen.eu.ewkadesktop.model.upo42.Potwierdzenie;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaUpoMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaUpoDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.UpoImportService;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Singleton
public class UpoImportServiceImpl implements UpoImportService {

    /** Shared secure XML input factory - DTD disabled */
    private static final XMLInputFactory XML_INPUT_FACTORY = createSecureXmlInputFactory();

    /**
     * Used to find the invoice for a confirmed document by KSeF number and context NIP.
     */
    private final FakturaService fakturaService;
    /**
     * Checks for an existing UPO row and inserts new ones; one row per invoice id is kept.
     */
    private final FakturaUpoMapper fakturaUpoMapper;
    /**
     * Built once for Potwierdzenie; parse creates unmarshallers from it.
     */
    private final JAXBContext jaxbContext;
    /** Schemat MF UPO (kompilacja - kosztowna, raz). {@code null} jeśli zasób niedostępny lub kompilacja nieudana. */
    private final Schema schema;

    /**
     * Compiles the schema via loadUpoSchema on every construction, so the cost is paid once per
     * injected singleton.
     */
    @Inject
    public UpoImportServiceImpl(FakturaService fakturaService, FakturaUpoMapper fakturaUpoMapper) {
        this(fakturaService, fakturaUpoMapper, loadUpoSchema());
    }

    /** Konstruktor umożliwiający wstrzyknięcie (lub wyłączenie) schematu. */
    UpoImportServiceImpl(FakturaService fakturaService, FakturaUpoMapper fakturaUpoMapper, Schema schema) {
        this.fakturaService = fakturaService;
        this.fakturaUpoMapper = fakturaUpoMapper;
        try {
            // A JAXB setup failure is rethrown unchecked, so the object is never built without a
            // working context.
            this.jaxbContext = JAXBContext.newInstance(Potwierdzenie.class);
        } catch (JAXBException e) {
            throw new IllegalStateException("Błąd inicjalizacji JAXB dla UPO", e);
        }
        // A null schema, whether passed in or from a failed load, makes parse skip validation.
        this.schema = schema;
    }

    /**
     * {@inheritDoc}.
     * <p>Dopasowanie po numerze KSeF ({@code NumerKSeFDokumentu} → {@code numer_ksef})
     * nigdy po numerze faktury. UPO jest walidowane względem oficjalnego schematu MF;
     * błędna struktura/przestrzeń nazw zgłaszana jest jako {@link UpoImportResult.Status#REJECTED_XSD}.
     * Klasyfikacja evt. błędu zapisu odbywa się wewnątrz {@link #attachToInvoice}, co ujednolica
     * obsługę wszystkich dokumentów.</p>
     */
    @Override
    public List<UpoImportResult> importFromFile(File file, Kontekst kontekst) {
        // A null file gets the name "(null)"; file.toPath() then throws, and the catch below turns
        // that into an error result.
        String fileName = file != null ? file.getName() : "(null)";
        log.info("Import UPO z pliku: {}", fileName);

        final String xml;
        try {
            // Malformed UTF-8 makes readString throw, which ends up as a read-error result as
            // well.
            xml = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warn("Nie udało się odczytać pliku UPO {}: {}", fileName, e.getMessage());
            return List.of(UpoImportResult.error(fileName, "Nie udało się odczytać pliku: " + e.getMessage()));
        }

        final Potwierdzenie potwierdzenie;
        try {
            // Any parse failure becomes REJECTED_XSD: blank input, a schema violation, a JAXB
            // error or a stream error.
            potwierdzenie = parse(xml);
        } catch (Exception e) {
            log.warn("Plik UPO {} nie jest prawidłowy: {}", fileName, e.getMessage());
            return List.of(UpoImportResult.rejectedXsd(fileName, "Plik nie jest prawidłowym UPO v4-2: " + e.getMessage()));
        }

        List<Potwierdzenie.Dokument> dokumenty = potwierdzenie.getDokuments();
        // A valid UPO with no documents still yields exactly one REJECTED_XSD entry, so the caller
        // always gets at least one result.
        if (dokumenty == null || dokumenty.isEmpty()) {
            return List.of(UpoImportResult.rejectedXsd(fileName, "UPO nie zawiera żadnego dokumentu."));
        }

        // Encodes the text as read from the file, not the canonicalized form, so the stored UPO is
        // the original content; the same array is shared by every document.
        byte[] upoBytes = xml.getBytes(StandardCharsets.UTF_8);
        String kontekstNip = kontekst.getNip();
        List<UpoImportResult> results = new ArrayList<>(dokumenty.size());
        // Produces one result per document, in document order, and a failing document does not
        // stop the rest.
        for (Potwierdzenie.Dokument dok : dokumenty) {
            results.add(attachToInvoice(dok, fileName, kontekstNip, upoBytes));
        }
        return results;
    }

    /**
     * Dopisuje plik UPO do faktury powiązanej z danym {@code NumerKSeFDokumentu}.
     * Klasyfikuje wynik ({@link eu.ixrifen.eu.ewkadesktop.model.dto.UpoImportResult}):
     * {@code NO_MATCH} (brak faktury), {@code ALREADY_HAS_UPO}, {@code ATTACHED},
     * {@code ERROR} (wyjątek zapisu).
     */
    private UpoImportResult attachToInvoice(Potwierdzenie.Dokument dok, String fileName,
                                            String kontekstNip, byte[] upoBytes) {
        String numerKsef = dok.getNumerKSeFDokumentu();
        String numerFaktury = dok.getNumerFaktury();
        try {
            // The lookup is limited to the context NIP, so an invoice from another context never
            // matches.
            FakturaDb faktura = fakturaService.findByNumerKsef(numerKsef, kontekstNip);
            if (faktura == null) {
                return UpoImportResult.noMatch(fileName, numerKsef, numerFaktury);
            }
            // An existing UPO is left in place and is not overwritten.
            if (fakturaUpoMapper.findByFakturaId(faktura.getId()) != null) {
                return UpoImportResult.alreadyHasUpo(fileName, numerKsef, numerFaktury);
            }
            fakturaUpoMapper.create(new FakturaUpoDb(faktura.getId(), upoBytes));
            log.info("Dopisano UPO z {} do faktury {} (KSeF {})", fileName, numerFaktury, numerKsef);
            return UpoImportResult.attached(fileName, numerKsef, numerFaktury);
        } catch (Exception e) {
            log.error("Błąd dopisania UPO dla numeru KSeF {}", numerKsef, e);
            // Any exception from lookup or insert is reported as ERROR for this document only.
            return new UpoImportResult(UpoImportResult.Status.ERROR, fileName, numerKsef, numerFaktury,
                    "Błąd zapisu: " + e.getMessage());
        }
    }

    /**
     * Walidacja (XSD MF) + parsowanie UPO. Brak schematu traktowany jest
     * jako pominięcie walidacji (nie blokuje importu).
     */
    private Potwierdzenie parse(String xml) throws JAXBException {
        // Null or blank input throws here, and importFromFile reports it as REJECTED_XSD.
        if (xml == null || xml.isBlank()) {
            throw new JAXBException("Pusty XML UPO");
        }
        // kanonikalizacja przestrzeni nazw dokumentu UPO
        String canonicalXml = UpoNamespaceNormalizer.canonicalize(xml);
        // Any change made by the canonicalizer flips this flag, and that turns schema validation
        // off for this document.
        boolean wasNormalized = !canonicalXml.equals(xml);
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        // Po normalizacji walidacja XSD jest pomijana, parsowanie zostaje.
        if (schema != null && !wasNormalized) {
            unmarshaller.setSchema(schema);
        }
        // The canonical text is re-encoded as UTF-8 so the reader sees the normalized namespaces.
        try (InputStream in = new ByteArrayInputStream(canonicalXml.getBytes(StandardCharsets.UTF_8))) {
            // Reading through the shared DTD-disabled factory keeps entity and DTD handling off
            // during unmarshalling.
            XMLStreamReader reader = XML_INPUT_FACTORY.createXMLStreamReader(in);
            try {
                return (Potwierdzenie) unmarshaller.unmarshal(reader);
            } finally {
                // XMLStreamReader.close does not close the underlying stream; the
                // try-with-resources closes that.
                reader.close();
            }
        } catch (IOException | XMLStreamException e) {
            // I/O and StAX errors are wrapped so callers handle a single exception type.
            throw new JAXBException("Błąd odczytu strumienia UPO", e);
        }
    }

    /** Secure XMLInputFactory - DTD and external entities disabled (XXE protection). */
    private static XMLInputFactory createSecureXmlInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // With DTD support off, documents that declare a DTD are not processed with it.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        // The standard StAX property that stops external entity resolution.
        factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
        return factory;
    }

    /** Ładuje oficjalny schemat UPO z classpath. Zwraca {@code null} przy niepowodzeniu (defensywnie). */
    private static Schema loadUpoSchema() {
        // A missing resource returns null, which disables validation instead of failing
        // construction.
        try (InputStream xsd = UpoImportServiceImpl.class.getResourceAsStream("/xsd/upo42/UPO-v4_2.xsd")) {
            if (xsd == null) {
                log.warn("Nie znaleziono /xsd/upo42/UPO-v4_2.xsd — walidacja UPO wyłączona.");
                return null;
            }
            SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // References from this schema to other schema documents are resolved through
            // LocalResolver.
            sf.setResourceResolver(new LocalResolver());
            StreamSource source = new StreamSource(xsd);
            // The system id lets relative schema references resolve against the resource's own
            // URL.
            source.setSystemId(UpoImportServiceImpl.class.getResource("/xsd/upo42/UPO-v4_2.xsd").toExternalForm());
            return sf.newSchema(source);
        } catch (Exception e) {
            log.warn("Nie udało się skompilować schematu UPO — walidacja wyłączona: {}", e.getMessage());
            return null;
        }
    }
}
