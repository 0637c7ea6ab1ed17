/*
 * Identifies an XML document's kind from the local name and namespace of its first element,
 * reading only up to that element with a StAX reader whose DTD and external-entity support are
 * off. sniff(File) opens the file and hands the stream to sniff(InputStream), which maps the root
 * to the XmlDocType enum via classify. kodSystemowy maps the root of an XML string to a schema
 * code string via kodFaktury. Both paths share elementGlowny and one factory, and read or parse
 * failures end as UNKNOWN or NIEZNANY rather than an exception.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XmlRootSniffer {

    private static final Logger log = LoggerFactory.getLogger(XmlRootSniffer.class);

    public static final String FA3_NAMESPACE = "http://crd.gov.pl/wzor/2025/06/25/13775/";
    public static final String UPO_NAMESPACE = "http://upo.schematy.mf.gov.pl/KSeF/v4-2";

    static final String FA2_NAMESPACE = "http://crd.gov.pl/wzor/2023/06/29/12648/";
    static final String FA_RR_NAMESPACE = "http://crd.gov.pl/wzor/2026/03/06/14189/";
    static final String PEF_INVOICE_NAMESPACE = "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2";
    static final String PEF_CREDIT_NOTE_NAMESPACE = "urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2";

    public enum XmlDocType { FA3, UPO, UNKNOWN }

    public static final String FA3 = "FA (3)";
    public static final String FA2 = "FA (2)";
    public static final String FA_RR = "FA_RR (1)";
    public static final String PEF = "PEF (3)";
    public static final String PEF_KOR = "PEF_KOR (3)";
    public static final String NIEZNANY = "nieznany";

    /**
     * Built once at class load and shared by every call, so its settings apply to both sniff and
     * kodSystemowy.
     */
    private static final XMLInputFactory INPUT_FACTORY = createSecureFactory();

    private XmlRootSniffer() {}

    private static XMLInputFactory createSecureFactory() {
        XMLInputFactory f = XMLInputFactory.newFactory();
        // With DTD support and external entities off, DTDs and external entities are not processed
        // while the root element is read.
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return f;
    }

    public static XmlDocType sniff(File file) {
        // A null file, missing path or directory gives UNKNOWN without opening anything.
        if (file == null || !file.isFile()) {
            return XmlDocType.UNKNOWN;
        }
        try (InputStream in = new FileInputStream(file)) {
            return sniff(in);
        } catch (Exception e) {
            log.debug("Nie udało się rozpoznać typu XML dla {}: {}", file.getName(), e.getMessage());
            return XmlDocType.UNKNOWN;
        }
    }

    static XmlDocType sniff(InputStream in) {
        QName root = elementGlowny(in);
        return root == null ? XmlDocType.UNKNOWN : classify(root.getLocalPart(), root.getNamespaceURI());
    }

    /**
     * Wykrywa schemat XML z nazwy i namespace elementu głównego.
     *
     * @param xml treść dokumentu XML
     * @return {@code FA (3)}, {@code FA (2)}, {@code FA_RR (1)}, {@code PEF (3)},
     *         {@code PEF_KOR (3)} lub {@code nieznany}
     */
    public static String kodSystemowy(String xml) {
        if (xml == null || xml.isBlank()) {
            return NIEZNANY;
        }
        QName root = elementGlowny(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        if (root == null) {
            return NIEZNANY;
        }
        String namespace = root.getNamespaceURI();
        // The switch picks by local name, then each case checks the namespace: for example,
        // Invoice in the UBL Invoice-2 namespace gives PEF, and Invoice in any other namespace
        // gives nieznany.
        return switch (root.getLocalPart()) {
            case "Faktura" -> kodFaktury(namespace);
            case "Invoice" -> PEF_INVOICE_NAMESPACE.equals(namespace) ? PEF : NIEZNANY;
            case "CreditNote" -> PEF_CREDIT_NOTE_NAMESPACE.equals(namespace) ? PEF_KOR : NIEZNANY;
            default -> NIEZNANY;
        };
    }

    private static String kodFaktury(String namespace) {
        // A Faktura root with no namespace counts as FA3, the same rule classify uses.
        if (namespace == null || namespace.isEmpty() || FA3_NAMESPACE.equals(namespace)) {
            return FA3;                                       // brak namespace: default
        }
        if (FA2_NAMESPACE.equals(namespace)) {
            return FA2;
        }
        if (FA_RR_NAMESPACE.equals(namespace)) {
            return FA_RR;
        }
        return NIEZNANY;
    }

    /** Pierwszy element dokumentu albo {@code null}, gdy go brak lub XML jest nieczytelny. */
    private static QName elementGlowny(InputStream in) {
        XMLStreamReader reader = null;
        try {
            reader = INPUT_FACTORY.createXMLStreamReader(in);
            while (reader.hasNext()) {
                // Prolog events such as comments or processing instructions are skipped; if the
                // stream ends before any element, the method returns null.
                if (reader.next() == XMLStreamReader.START_ELEMENT) {
                    // A null namespace becomes an empty string, so callers compare against an
                    // empty string, never null.
                    return new QName(reader.getNamespaceURI() == null ? "" : reader.getNamespaceURI(),
                            reader.getLocalName());
                }
            }
        } catch (Exception e) {
            log.debug("Błąd peek root elementu XML: {}", e.getMessage());
        } finally {
            if (reader != null) {
                // A close failure is ignored because the result is already decided.
                try { reader.close(); } catch (Exception ignored) { /* best-effort */ }
            }
        }
        return null;
    }

    /**
     * Klasyfikuje element główny po parze (localName, namespaceURI). Dla FA3 i UPO
     * akceptowany jest również element bez namespace.
     */
    private static XmlDocType classify(String localName, String namespaceUri) {
        // An empty namespace becomes null, so one null test covers both an absent and an empty
        // namespace.
        String ns = (namespaceUri == null || namespaceUri.isEmpty()) ? null : namespaceUri;
        if ("Faktura".equals(localName) && (ns == null || FA3_NAMESPACE.equals(ns))) {
            return XmlDocType.FA3;
        }
        // Which namespaces count as UPO is decided by UpoNamespaceNormalizer.isUpoNamespace, not
        // by the UPO_NAMESPACE constant.
        if ("Potwierdzenie".equals(localName) && (ns == null || UpoNamespaceNormalizer.isUpoNamespace(ns))) {
            return XmlDocType.UPO;
        }
        // FA2, FA_RR and PEF roots end here as UNKNOWN; only kodSystemowy tells them apart.
        return XmlDocType.UNKNOWN;
    }
}
