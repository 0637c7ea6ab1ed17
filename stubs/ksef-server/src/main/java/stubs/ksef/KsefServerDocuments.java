/*
 * Part of the stand-in KSeF API server (stubs.ksef.KsefServerStub), which stands in for the KSeF
 * API 2.0 government server on localhost. This class reads what the server needs from a sent FA
 * invoice XML (seller, buyer, number, dates, amounts), makes KSeF numbers
 * (NIP-YYYYMMDD-XXXXXXXXXXXX-XX, the last two characters the SDK's KSeFNumberValidator checksum) and writes UPO XML
 * (namespace http://upo.schematy.mf.gov.pl/KSeF/v4-2 or v4-3).
 */
package stubs.ksef;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.akmf.ksef.sdk.system.KSeFNumberValidator;

final class KsefServerDocuments {

    static final ZoneId WARSAW = ZoneId.of("Europe/Warsaw");

    private KsefServerDocuments() {
    }

    /** What the server keeps about an invoice from its XML. */
    record InvoiceData(String invoiceNumber, LocalDate issueDate, String sellerNip, String sellerName,
                       String buyerIdentifier, String buyerName, BigDecimal netAmount, BigDecimal vatAmount,
                       BigDecimal grossAmount, String currency, String invoiceType, String formCode) {
    }

    /**
     * Parses an FA invoice; throws IllegalArgumentException with the reason when it is not a
     * well-formed Faktura with a seller NIP, a number (P_2) and an issue date (P_1).
     */
    static InvoiceData parse(byte[] xml) {
        Document doc;
        try {
            doc = xml(xml);
        } catch (Exception e) {
            throw new IllegalArgumentException("Dokument nie jest poprawnym XML: " + e.getMessage());
        }
        Element root = doc.getDocumentElement();
        // Only the root name and the seller NIP, P_2 and P_1 are checked here. KSeF validates the
        // whole invoice against the FA schema and rejects one that does not conform.
        if (!"Faktura".equals(root.getLocalName())) {
            throw new IllegalArgumentException("Element główny to " + root.getLocalName() + ", a nie Faktura");
        }
        Element podmiot1 = first(root, "Podmiot1");
        Element podmiot2 = first(root, "Podmiot2");
        Element fa = first(root, "Fa");
        String sellerNip = text(podmiot1, "NIP");
        String number = text(fa, "P_2");
        String issue = text(fa, "P_1");
        if (sellerNip == null || number == null || issue == null) {
            throw new IllegalArgumentException("Brak wymaganego elementu: "
                    + (sellerNip == null ? "Podmiot1/DaneIdentyfikacyjne/NIP" : number == null ? "Fa/P_2" : "Fa/P_1"));
        }
        LocalDate issueDate;
        try {
            issueDate = LocalDate.parse(issue);
        } catch (Exception e) {
            throw new IllegalArgumentException("Nieprawidłowa data P_1: " + issue);
        }
        String buyerId = text(podmiot2, "NIP");
        if (buyerId == null) {
            String nrVatUe = text(podmiot2, "NrVatUE");
            buyerId = nrVatUe != null ? (orEmpty(text(podmiot2, "KodUE")) + nrVatUe) : text(podmiot2, "NrID");
        }
        BigDecimal net = BigDecimal.ZERO;
        BigDecimal vat = BigDecimal.ZERO;
        if (fa != null) {
            for (Node n = fa.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element e && e.getLocalName() != null) {
                    String name = e.getLocalName();
                    // P_13_x: net per rate; P_14_x: VAT per rate (P_14_xW is the PLN copy, skipped).
                    if (name.startsWith("P_13_")) {
                        net = net.add(decimal(e.getTextContent()));
                    } else if (name.startsWith("P_14_") && !name.endsWith("W")) {
                        vat = vat.add(decimal(e.getTextContent()));
                    }
                }
            }
        }
        String gross = text(fa, "P_15");
        Element formCode = first(first(root, "Naglowek"), "KodFormularza");
        return new InvoiceData(number, issueDate, sellerNip, text(podmiot1, "Nazwa"), buyerId, text(podmiot2, "Nazwa"),
                net, vat, gross == null ? net.add(vat) : decimal(gross), text(fa, "KodWaluty"),
                text(fa, "RodzajFaktury"), formCode == null ? null : formCode.getTextContent().trim());
    }

    /** Parses XML namespace-aware, refusing a DOCTYPE. */
    static Document xml(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * An amount that does not parse counts as zero here and the invoice is still accepted, whereas
     * KSeF's schema validation would reject it.
     */
    private static BigDecimal decimal(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /** The first descendant element with this local name, or null. */
    private static Element first(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /** The trimmed text of the first descendant element with this local name, or null when missing or blank. */
    static String text(Element parent, String localName) {
        Element e = first(parent, localName);
        if (e == null) {
            return null;
        }
        String t = e.getTextContent().trim();
        return t.isEmpty() ? null : t;
    }

    /** A new KSeF number for an invoice of this seller accepted on this day. */
    static String ksefNumber(String sellerNip, LocalDate day) {
        String body = sellerNip + "-" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + KsefServerCrypto.hex(6);
        return body + "-" + KSeFNumberValidator.checksum(body);
    }

    /** One accepted document listed in a UPO. */
    record UpoDocument(String sellerNip, String ksefNumber, String invoiceNumber, LocalDate issueDate,
                       OffsetDateTime sentAt, OffsetDateTime numberedAt, String hash) {
    }

    /** A UPO of the session (or of one invoice, with one document) in the requested version. */
    static byte[] upo(String upoVersion, String sessionRef, String contextNip, String authHash, String formCode,
                      List<UpoDocument> documents) {
        String version = "upo-v4-3".equals(upoVersion) ? "v4-3" : "v4-2";
        StringBuilder xml = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<Potwierdzenie xmlns=\"http://upo.schematy.mf.gov.pl/KSeF/").append(version)
                .append("\" wersjaSchemy=\"").append(version.substring(1)).append("\">\n")
                .append("  <NazwaPodmiotuPrzyjmujacego>Ministerstwo Finansów (KSeF stand-in)</NazwaPodmiotuPrzyjmujacego>\n")
                .append("  <NumerReferencyjnySesji>").append(esc(sessionRef)).append("</NumerReferencyjnySesji>\n")
                .append("  <Uwierzytelnienie>\n")
                .append("    <IdKontekstu><Nip>").append(esc(contextNip)).append("</Nip></IdKontekstu>\n")
                .append("    <SkrotDokumentuUwierzytelniajacego>").append(esc(authHash))
                .append("</SkrotDokumentuUwierzytelniajacego>\n")
                .append("  </Uwierzytelnienie>\n")
                .append("  <OpisPotwierdzenia>\n")
                .append("    <Strona>1</Strona>\n    <LiczbaStron>1</LiczbaStron>\n")
                .append("    <ZakresDokumentowOd>1</ZakresDokumentowOd>\n")
                .append("    <ZakresDokumentowDo>").append(documents.size()).append("</ZakresDokumentowDo>\n")
                .append("    <CalkowitaLiczbaDokumentow>").append(documents.size()).append("</CalkowitaLiczbaDokumentow>\n")
                .append("  </OpisPotwierdzenia>\n")
                .append("  <NazwaStrukturyLogicznej>schemat_FA(3)_v1-0E.xsd</NazwaStrukturyLogicznej>\n")
                .append("  <KodFormularza>").append(esc(formCode == null ? "FA (3)" : formCode)).append("</KodFormularza>\n");
        for (UpoDocument d : documents) {
            xml.append("  <Dokument>\n")
                    .append("    <NipSprzedawcy>").append(esc(d.sellerNip())).append("</NipSprzedawcy>\n")
                    .append("    <NumerKSeFDokumentu>").append(esc(d.ksefNumber())).append("</NumerKSeFDokumentu>\n")
                    .append("    <NumerFaktury>").append(esc(d.invoiceNumber())).append("</NumerFaktury>\n")
                    .append("    <DataWystawieniaFaktury>").append(d.issueDate()).append("</DataWystawieniaFaktury>\n")
                    .append("    <DataPrzeslaniaDokumentu>").append(d.sentAt()).append("</DataPrzeslaniaDokumentu>\n")
                    .append("    <DataNadaniaNumeruKSeF>").append(d.numberedAt()).append("</DataNadaniaNumeruKSeF>\n")
                    .append("    <SkrotDokumentu>").append(esc(d.hash())).append("</SkrotDokumentu>\n")
                    .append("  </Dokument>\n");
        }
        return xml.append("</Potwierdzenie>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
