/*
 * Builds a Polish or English XHTML page from an invoice's UPO receipt and can render that page to
 * PDF. generateHtml fetches the receipt XML by invoice id and passes it to toHtml. toHtml parses
 * it with DTDs refused and reads fields by local name through getElementsByTagNameNS with a
 * wildcard namespace. exportToPdf reuses generateHtml, so both paths show the same content and
 * progress messages, and then feeds the page to the openhtmltopdf renderer with bundled Roboto
 * fonts. Fields absent from the receipt are left out row by row rather than shown empty.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import com.google.inject.Inject;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaUpoService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.UpoExporterService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Widok UPO faktury (HTML do podglądu i PDF). Treść UPO pochodzi z {@link FakturaUpoService}
 * (zapisana albo pobrana z KSeF); elementy odczytywane są po nazwach lokalnych, więc każda wersja
 * przestrzeni nazw UPO daje ten sam widok.
 */
@Slf4j
public class UpoExporterServiceImpl implements UpoExporterService {

    /**
     * Source of the receipt XML, looked up by the invoice's database id.
     */
    private final FakturaUpoService fakturaUpoService;

    @Inject
    public UpoExporterServiceImpl(FakturaUpoService fakturaUpoService) {
        this.fakturaUpoService = fakturaUpoService;
    }

    @Override
    public String generateHtml(FakturaDb faktura, Consumer<String> progress, InvoicePreviewLanguage language) throws Exception {
        // progress may be null; update then does nothing.
        update(progress, "Pobieranie UPO...");
        String upoXml = fakturaUpoService.getUpoXml(faktura.getId());
        // A blank receipt is an error, so callers never get a page without content.
        if (upoXml == null || upoXml.isBlank()) {
            throw new IllegalStateException("Brak UPO dla tej faktury lub UPO nie jest już dostępne do pobrania.");
        }
        update(progress, "Przygotowanie widoku UPO...");
        // Any language other than EN, null included, gives the Polish labels.
        return toHtml(upoXml, language == InvoicePreviewLanguage.EN);
    }

    @Override
    public void exportToPdf(FakturaDb faktura, File targetFile, Consumer<String> progress, InvoicePreviewLanguage language) throws Exception {
        // A missing UPO throws here, before the target file is opened, so no empty PDF file is
        // created in that case.
        String html = generateHtml(faktura, progress, language);
        update(progress, "Konwersja HTML do PDF...");
        try (OutputStream os = new FileOutputStream(targetFile)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            // Both faces are registered under the family name used in the page's font-family rule.
            // The second is marked weight 700 so bold headings and labels use Roboto-Bold, and its
            // final flag lets the renderer embed only the glyphs used.
            builder.useFont(() -> getClass().getResourceAsStream("/fonts/Roboto-Regular.ttf"), "Roboto");
            builder.useFont(() -> getClass().getResourceAsStream("/fonts/Roboto-Bold.ttf"), "Roboto",
                    700, BaseRendererBuilder.FontStyle.NORMAL, true);
            // The target file's URI serves as the base URI for resolving any relative references
            // in the page.
            builder.withHtmlContent(html, targetFile.toURI().toString());
            builder.useFastMode();
            builder.toStream(os);
            // run writes the PDF into os; try-with-resources closes the file afterwards, also when
            // rendering throws.
            builder.run();
        }
    }

    /** Buduje XHTML z dokumentu UPO: nagłówek potwierdzenia i tabela potwierdzonych dokumentów. */
    static String toHtml(String upoXml, boolean en) throws Exception {
        // Malformed XML or any DOCTYPE makes parsing throw, and the exception reaches the caller.
        Element root = parse(upoXml).getDocumentElement();
        StringBuilder html = new StringBuilder();
        html.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta charset=\"UTF-8\"/>")
                .append("<title>UPO</title><style>")
                .append("body{font-family:Roboto,Arial,sans-serif;font-size:11px;margin:24px;}")
                .append("h1{font-size:18px;}h2{font-size:14px;margin-top:18px;}")
                .append("table{border-collapse:collapse;width:100%;}")
                .append("td,th{border:1px solid #999;padding:4px 6px;text-align:left;vertical-align:top;}")
                .append("th{background:#eee;}td.k{width:35%;font-weight:bold;}")
                .append("</style></head><body>");
        // All label text is fixed per language in code; values taken from the XML pass through
        // row, which escapes them.
        html.append("<h1>").append(en ? "Official Receipt Confirmation (UPO)" : "Urzędowe Poświadczenie Odbioru (UPO)").append("</h1>");

        html.append("<table>");
        // These lookups search every descendant of the root, not only direct children, and take
        // the first match in document order.
        row(html, en ? "Receiving entity" : "Podmiot przyjmujący", text(root, "NazwaPodmiotuPrzyjmujacego"));
        row(html, en ? "Session reference number" : "Numer referencyjny sesji", text(root, "NumerReferencyjnySesji"));
        // A row appears only when the element exists, with its text formatted by firstChildText as
        // "name: value".
        Element kontekst = first(root, "IdKontekstu");
        if (kontekst != null) {
            row(html, en ? "Context identifier" : "Identyfikator kontekstu", firstChildText(kontekst));
        }
        row(html, en ? "Authentication document hash" : "Skrót dokumentu uwierzytelniającego", text(root, "SkrotDokumentuUwierzytelniajacego"));
        row(html, en ? "Logical structure" : "Struktura logiczna", text(root, "NazwaStrukturyLogicznej"));
        row(html, en ? "Form code" : "Kod formularza", text(root, "KodFormularza"));
        html.append("</table>");

        // Each Dokument found anywhere below the root gets its own numbered table; with none the
        // heading reads "(0)" and no tables follow.
        List<Element> dokumenty = all(root, "Dokument");
        html.append("<h2>").append(en ? "Confirmed documents" : "Potwierdzone dokumenty")
                .append(" (").append(dokumenty.size()).append(")</h2>");
        int nr = 0;
        for (Element dok : dokumenty) {
            nr++;
            html.append("<table style=\"margin-bottom:10px\">");
            html.append("<tr><th colspan=\"2\">").append(en ? "Document " : "Dokument ").append(nr).append("</th></tr>");
            row(html, en ? "KSeF number" : "Numer KSeF", text(dok, "NumerKSeFDokumentu"));
            row(html, en ? "Invoice number" : "Numer faktury", text(dok, "NumerFaktury"));
            row(html, en ? "Seller NIP" : "NIP sprzedawcy", text(dok, "NipSprzedawcy"));
            row(html, en ? "Issue date" : "Data wystawienia", text(dok, "DataWystawieniaFaktury"));
            row(html, en ? "Submission date" : "Data przesłania", text(dok, "DataPrzeslaniaDokumentu"));
            row(html, en ? "KSeF number assigned" : "Data nadania numeru KSeF", text(dok, "DataNadaniaNumeruKSeF"));
            row(html, en ? "Document hash" : "Skrót dokumentu", text(dok, "SkrotDokumentu"));
            html.append("</table>");
        }
        html.append("</body></html>");
        return html.toString();
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so the wildcard lookups match by local name and
        // getLocalName in firstChildText returns a name rather than null.
        factory.setNamespaceAware(true);
        // No DTDs or external entities: the UPO comes from outside the program.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Secure processing turns on the parser's processing limits, such as caps on entity
        // expansion.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        // strip drops leading whitespace, since the XML declaration must be the very first thing
        // in a document or the parser rejects it.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.strip())));
    }

    private static void row(StringBuilder html, String label, String value) {
        // A missing or blank value leaves no row, so a table can end up with no rows at all.
        if (value == null || value.isBlank()) {
            return;
        }
        // Label and value are escaped for XML 1.0, so "A & B" becomes "A &amp; B" and the page
        // stays well-formed XHTML for the PDF renderer.
        html.append("<tr><td class=\"k\">").append(StringEscapeUtils.escapeXml10(label)).append("</td><td>")
                .append(StringEscapeUtils.escapeXml10(value)).append("</td></tr>");
    }

    private static List<Element> all(Element parent, String localName) {
        List<Element> out = new ArrayList<>();
        // The wildcard matches any namespace, and the search covers all descendants in document
        // order.
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            out.add((Element) nodes.item(i));
        }
        return out;
    }

    private static Element first(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private static String text(Element parent, String localName) {
        Element e = first(parent, localName);
        // getTextContent joins the text of nested elements too; trim removes the surrounding
        // indentation.
        return e != null ? e.getTextContent().trim() : null;
    }

    /** IdKontekstu holds one of several identifier elements; its first one is shown. */
    private static String firstChildText(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) {
                // Text nodes and comments are skipped, so for a first child element Nip with text
                // X the result is "Nip: X".
                return child.getLocalName() + ": " + child.getTextContent().trim();
            }
        }
        return null;
    }

    private static void update(Consumer<String> progress, String message) {
        // A null consumer is allowed, so callers may run without progress reporting.
        if (progress != null) {
            progress.accept(message);
        }
    }
}
