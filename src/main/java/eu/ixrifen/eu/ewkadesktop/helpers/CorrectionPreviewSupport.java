package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Dane do podglądu faktury korygującej: odczyt potrzebnych pól z XML FA(3) i wyliczenie wartości
 * faktury przed korektą i po niej. W korekcie P_15 jest różnicą, więc wartość po korekcie to
 * wartość przed korektą powiększona o P_15 korekty.
 */
public final class CorrectionPreviewSupport {

    private static final String DANE_FA_KORYGOWANEJ = "DaneFaKorygowanej";

    private CorrectionPreviewSupport() {
    }

    /** Usuwa znak BOM z początku tekstu; {@code null} zostaje {@code null}. */
    public static String stripBom(String xml) {
        // Only a single leading U+FEFF is removed.
        return xml != null && xml.startsWith("\uFEFF") ? xml.substring(1) : xml;
    }

    /**
     * Odczytuje fakturę FA(3). Elementy szukane są po nazwach lokalnych, bez względu na przestrzeń
     * nazw.
     *
     * @throws IllegalArgumentException gdy tekst nie jest poprawnym XML faktury
     */
    public static Invoice read(String xml) {
        if (xml == null || xml.isBlank()) {
            throw new IllegalArgumentException("Brak XML faktury");
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Needed for getLocalName(). Without namespace awareness it returns null, and no
            // element would match any name here.
            factory.setNamespaceAware(true);
            // Any document containing a DOCTYPE is refused. The parser throws SAXException, which
            // is reported as IllegalArgumentException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Document document = factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(stripBom(xml))));
            Element root = document.getDocumentElement();
            // Only the local name is compared, so Faktura in any namespace is accepted.
            if (!"Faktura".equals(root.getLocalName())) {
                throw new IllegalArgumentException("Korzeń XML nie jest elementem Faktura: " + root.getLocalName());
            }
            return new Invoice(root);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Niepoprawny XML faktury: " + e.getMessage(), e);
        }
    }

    /**
     * Wartości do podglądu korekty.
     *
     * @param correction        korekta odczytana przez {@link #read(String)}
     * @param beforeCorrection  wartość faktury przed tą korektą (P_15 faktury pierwotnej wraz
     *                          z wcześniejszymi korektami) albo {@code null}, gdy nieznana
     */
    public static Presentation analyze(Invoice correction, BigDecimal beforeCorrection,
                                       InvoicePreviewLanguage language) {
        boolean en = language == InvoicePreviewLanguage.EN;
        BigDecimal difference = correction.amount("P_15");
        // This check comes first: when the value before is unknown, a missing P_15 is not reported
        // and both values are null.
        if (beforeCorrection == null) {
            return new Presentation(null, null, en
                    ? "The invoice value before this correction could not be determined; P_15 shows the difference only."
                    : "Nie udało się ustalić wartości faktury przed tą korektą; P_15 pokazuje tylko różnicę.");
        }
        if (difference == null) {
            return new Presentation(beforeCorrection, null, en
                    ? "The correction has no P_15 amount, so the value after the correction is unknown."
                    : "Korekta nie ma kwoty P_15, więc wartość po korekcie jest nieznana.");
        }
        // Example: before 1000.00 and P_15 -200.00 give after 800.00. An empty warning means both
        // values are known.
        return new Presentation(beforeCorrection, beforeCorrection.add(difference), "");
    }

    /** Wartość przed korektą, po korekcie (każda może być {@code null}) i ostrzeżenie (puste, gdy brak). */
    public record Presentation(BigDecimal before, BigDecimal after, String warning) {
    }

    /** Pola faktury potrzebne do podglądu korekty. */
    public static final class Invoice {

        private final Element fa;
        private final Element podmiot1;
        private final int referenceCount;
        private final Element reference;

        private Invoice(Element root) {
            // Only the first Fa and the first Podmiot1 child are used. Later ones are ignored.
            this.fa = child(root, "Fa");
            this.podmiot1 = child(root, "Podmiot1");
            int count = 0;
            Element first = null;
            if (fa != null) {
                // Counts every DaneFaKorygowanej directly under Fa but keeps only the first, which
                // reference() reads.
                for (Node n = fa.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element e && DANE_FA_KORYGOWANEJ.equals(e.getLocalName())) {
                        count++;
                        if (first == null) {
                            first = e;
                        }
                    }
                }
            }
            this.referenceCount = count;
            this.reference = first;
        }

        /** Rodzaj faktury (RodzajFaktury), np. {@code KOR}; pusty tekst, gdy brak. */
        public String type() {
            return value("RodzajFaktury");
        }

        /** NIP sprzedawcy (Podmiot1/DaneIdentyfikacyjne/NIP); pusty tekst, gdy brak. */
        public String sellerNip() {
            return text(child(child(podmiot1, "DaneIdentyfikacyjne"), "NIP"));
        }

        /** Tekst elementu bezpośrednio pod {@code Fa}, np. {@code P_1}; pusty, gdy brak. */
        public String value(String name) {
            return text(child(fa, name));
        }

        /** Kwota elementu pod {@code Fa}; {@code null}, gdy brak albo nie jest liczbą. */
        public BigDecimal amount(String name) {
            String text = value(name);
            if (text.isEmpty()) {
                return null;
            }
            try {
                // BigDecimal accepts forms like 1E3 but not a comma separator such as "12,50".
                // Unparsable text reads as null instead of failing.
                return new BigDecimal(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** Liczba bloków DaneFaKorygowanej. */
        public int referenceCount() {
            return referenceCount;
        }

        /**
         * Tekst elementu w pierwszym bloku DaneFaKorygowanej, np. {@code NrFaKorygowanej}; pusty,
         * gdy brak.
         */
        public String reference(String name) {
            // With no DaneFaKorygowanej block, reference is null and every name reads as "".
            return text(child(reference, name));
        }

        /**
         * Returns the first direct child with that local name. A null parent gives null, so
         * lookups can be chained, as in sellerNip.
         */
        private static Element child(Element parent, String localName) {
            if (parent == null) {
                return null;
            }
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element e && localName.equals(e.getLocalName())) {
                    return e;
                }
            }
            return null;
        }

        private static String text(Element element) {
            // getTextContent joins the text of all descendants. The result is trimmed.
            return element == null ? "" : element.getTextContent().trim();
        }
    }
}
