/*
 * Classifies an XML file as FA3, UPO or UNKNOWN from its root element alone, using a StAX stream
 * reader so the rest of the document is never parsed. The File overload checks the path, opens a
 * stream and delegates to the stream overload. That overload advances to the first START_ELEMENT
 * and passes its local name and namespace to classify. Failures such as a missing file or
 * malformed XML are logged at debug level and become UNKNOWN instead of propagating.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import lombok.extern.slf4j.Slf4j;

/**
 * Identyfikuje typ dokumentu XML (FA(3) lub UPO) po nazwie i przestrzeni nazw
 * root elementu. Czyta strumieniowo — nie ładuje całego drzewa DOM.
 */
@Slf4j
public final class XmlRootSniffer {

  public static final String FA3_NAMESPACE = "http://crd.gov.pl/wzor/2025/06/25/13775/";

  public static final String UPO_NAMESPACE = "http://upo.schematy.mf.gov.pl/KSeF/v4-2";

  private XmlRootSniffer() {
  }

  public enum XmlDocType {
    FA3, UPO, UNKNOWN
  }

  /**
   * Built once at class load and shared by every call, with DTD support and external entity
   * resolution both switched off.
   */
  private static final XMLInputFactory INPUT_FACTORY = createSecureFactory();

  private static XMLInputFactory createSecureFactory() {
    XMLInputFactory factory = XMLInputFactory.newFactory();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    return factory;
  }

  /**
   * Czyta tylko pierwszy element i zamyka strumień — nie kontynuuje parsowania.
   */
  public static XmlDocType sniff(File file) {
    // A null, a directory or a nonexistent path yields UNKNOWN without opening anything.
    if (file == null || !file.isFile()) {
      return XmlDocType.UNKNOWN;
    }
    // The catch covers a failure to open the file as well as a failure when the stream is closed.
    try (InputStream in = new FileInputStream(file)) {
      return sniff(in);
    } catch (Exception e) {
      log.debug("Nie udało się rozpoznać typu XML dla {}: {}", file.getName(), e.getMessage());
      return XmlDocType.UNKNOWN;
    }
  }

  /**
   * The caller keeps ownership of the stream; only the reader created here is closed.
   */
  static XmlDocType sniff(InputStream in) {
    XMLStreamReader reader = null;
    try {
      reader = INPUT_FACTORY.createXMLStreamReader(in);
      // Prolog events such as the XML declaration, comments and processing instructions are
      // skipped, and the first START_ELEMENT is the root, so the loop returns at the first element
      // it meets.
      while (reader.hasNext()) {
        if (reader.next() == XMLStreamConstants.START_ELEMENT) {
          return classify(reader.getLocalName(), reader.getNamespaceURI());
        }
      }
    } catch (Exception e) {
      log.debug("Błąd peek root elementu XML: {}", e.getMessage());
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception ignored) {
        }
      }
    }
    // Reached when the input ends before any element or when parsing failed.
    return XmlDocType.UNKNOWN;
  }

  private static XmlDocType classify(String localName, String namespace) {
    // A null namespace counts as a match, so a root with no namespace is classified by local name
    // alone; a Faktura root in any other namespace gives UNKNOWN.
    if ("Faktura".equals(localName)
        && (namespace == null || FA3_NAMESPACE.equals(namespace))) {
      return XmlDocType.FA3;
    }
    if ("Potwierdzenie".equals(localName)
        && (namespace == null || UpoNamespaceNormalizer.isUpoNamespace(namespace))) {
      return XmlDocType.UPO;
    }
    return XmlDocType.UNKNOWN;
  }
}
