package eu.ixrifen.eu.ewkadesktop.helpers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Podaje schematy importowane przez XSD programu (np. typy dziedzinowe MF, które schemat FA(3)
 * wskazuje adresem internetowym) z zasobów programu zamiast pobierać je z sieci. Plik szukany jest
 * po nazwie: najpierw w katalogu zasobów schematu, który go importuje, potem w
 * {@code /xsd/common/} i w {@code /xsd/}. Gdy go tam nie ma, zwraca {@code null}, co zostawia
 * zwykłe rozwiązywanie adresu.
 */
@Slf4j
public class LocalResolver implements LSResourceResolver {

    private static final String KATALOG_XSD = "/xsd/";

    @Override
    public LSInput resolveResource(String type, String namespaceURI, String publicId,
                                   String systemId, String baseURI) {
        // Without a system id there is no file name to look up.
        if (systemId == null || systemId.isBlank()) {
            return null;
        }
        // Only the part after the last '/' is used, so a remote address and a relative path with
        // the same file name resolve alike. With no '/', the whole id is the name.
        String nazwaPliku = systemId.substring(systemId.lastIndexOf('/') + 1);
        for (String sciezka : kandydaci(nazwaPliku, baseURI)) {
            // A leading '/' makes the path absolute from the classpath root.
            URL zasob = LocalResolver.class.getResource(sciezka);
            if (zasob != null) {
                return wejscie(zasob, publicId, baseURI);
            }
        }
        log.debug("Brak lokalnej kopii schematu {} (importowany z {})", systemId, baseURI);
        return null;
    }

    /** Ścieżki zasobów, w kolejności sprawdzania. */
    static List<String> kandydaci(String nazwaPliku, String baseURI) {
        List<String> sciezki = new ArrayList<>();
        if (baseURI != null) {
            // Example: a base ending in "/xsd/fa3/schemat.xsd" gives "/xsd/fa3/" plus the name.
            // The last "/xsd/" in the base is the one used.
            int xsd = baseURI.lastIndexOf(KATALOG_XSD);
            int koniecKatalogu = baseURI.lastIndexOf('/');
            if (xsd >= 0 && koniecKatalogu >= xsd) {
                sciezki.add(baseURI.substring(xsd, koniecKatalogu + 1) + nazwaPliku);
            }
        }
        sciezki.add(KATALOG_XSD + "common/" + nazwaPliku);
        sciezki.add(KATALOG_XSD + nazwaPliku);
        return sciezki;
    }

    private static LSInput wejscie(URL zasob, String publicId, String baseURI) {
        try {
            DOMImplementationLS ls = (DOMImplementationLS) DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().getDOMImplementation().getFeature("LS", "3.0");
            LSInput input = ls.createLSInput();
            // The stream is not closed here. It is handed over with the LSInput.
            InputStream strumien = zasob.openStream();
            input.setByteStream(strumien);
            input.setPublicId(publicId);
            // The local URL becomes the system id, so schemas imported by this one resolve
            // relative to the local copy.
            input.setSystemId(zasob.toExternalForm());
            // The importing schema's base is kept for the parser.
            input.setBaseURI(baseURI);
            return input;
        } catch (ParserConfigurationException | java.io.IOException e) {
            log.warn("Nie udało się otworzyć lokalnego schematu {}", zasob, e);
            // Null falls back to ordinary resolution of the address, as when no local copy exists.
            return null;
        }
    }
}
