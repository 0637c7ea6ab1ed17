/*
 * Turns a stored invoice record into an XML file, an HTML preview or a PDF. XML export maps the
 * record to the JAXB model and writes it as UTF-8. HTML runs an XSLT stylesheet over one of two
 * sources: the stored XML of an issued correction, or preview XML built from the record. The
 * stylesheet is chosen by invoice kind and language, and receives QR images, logo, KSeF number,
 * submission date and, for analysed corrections, before/after amounts as parameters. PDF renders
 * that HTML after Jsoup normalises it to XHTML, and compiled stylesheets sit in a static cache
 * shared by every instance.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import com.google.inject.Inject;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionPreviewSupport;
import eu.ixrifen.eu.ewkadesktop.helpers.DataPrzeslaniaKsef;
import eu.ixrifen.eu.ewkadesktop.helpers.ImageHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.InvoicePreviewLanguage;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaUpoService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceExporterService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lombok.extern.slf4j.Slf4j;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

/**
 * Serwis eksportu faktur w różnych formatach.
 */
@Slf4j
public class InvoiceExporterServiceImpl implements InvoiceExporterService {

    private static final String XSL_SALES_PL = "/xsd/fa3/styl_pl.xsl";
    private static final String XSL_CORRECTION_PL = "/xsd/fa3/styl_korekta_pl.xsl";
    private static final String XSL_SALES_EN = "/xsd/fa3/styl_en.xsl";
    private static final String XSL_CORRECTION_EN = "/xsd/fa3/styl_korekta_en.xsl";
    /**
     * Keyed by classpath path of the stylesheet; shared across instances and threads, and entries
     * are never removed.
     */
    private static final ConcurrentMap<String, Templates> SZABLONY = new ConcurrentHashMap<>();

    private final FakturaMapperService fakturaMapperService;
    private final KontekstService kontekstService;
    private final FakturaService fakturaService;
    private final FakturaUpoService fakturaUpoService;

    /**
     * The shorter constructors pass null for the services they omit, which turns off the features
     * using them: logo (context service), stored-XML correction analysis (invoice service) and UPO
     * lookup (UPO service).
     */
    public InvoiceExporterServiceImpl(FakturaMapperService fakturaMapperService) {
        this(fakturaMapperService, null, null);
    }

    public InvoiceExporterServiceImpl(FakturaMapperService fakturaMapperService, KontekstService kontekstService) {
        this(fakturaMapperService, kontekstService, null);
    }

    public InvoiceExporterServiceImpl(FakturaMapperService fakturaMapperService, KontekstService kontekstService, FakturaService fakturaService) {
        this(fakturaMapperService, kontekstService, fakturaService, null);
    }

    /**
     * Constructor used by Guice; only the mapper service is used without a null check.
     */
    @Inject
    public InvoiceExporterServiceImpl(FakturaMapperService fakturaMapperService, KontekstService kontekstService, FakturaService fakturaService, FakturaUpoService fakturaUpoService) {
        this.fakturaMapperService = fakturaMapperService;
        this.kontekstService = kontekstService;
        this.fakturaService = fakturaService;
        this.fakturaUpoService = fakturaUpoService;
    }

    /**
     * Uses the full mapping, unlike the HTML path, which maps with mapToFakturaJAXBForPreview;
     * Files.writeString with no options creates or truncates the destination.
     */
    @Override
    public void exportToXml(FakturaDb faktura, File destination, Consumer<String> statusCallback) throws Exception {
        updateStatus(statusCallback, "Mapowanie danych faktury...");
        Faktura f = fakturaMapperService.mapToFakturaJAXB(faktura);

        updateStatus(statusCallback, "Generowanie struktury XML...");
        String xml = fakturaMapperService.toXml(f);

        updateStatus(statusCallback, "Zapisywanie do pliku...");
        Files.writeString(destination.toPath(), xml, StandardCharsets.UTF_8);
    }

    /**
     * Defaults to no QR codes and Polish output.
     */
    @Override
    public String generateHtml(FakturaDb faktura, Consumer<String> statusCallback) throws Exception {
        return generateHtml(faktura, statusCallback, null, InvoicePreviewLanguage.PL);
    }

    @Override
    public String generateHtml(FakturaDb faktura, Consumer<String> statusCallback, byte[] qrCode) throws Exception {
        return generateHtml(faktura, statusCallback, qrCode, InvoicePreviewLanguage.PL);
    }

    @Override
    public String generateHtml(FakturaDb faktura, Consumer<String> statusCallback, byte[] qrCode, InvoicePreviewLanguage language) throws Exception {
        return generateHtml(faktura, statusCallback, qrCode, null, language);
    }

    @Override
    public String generateHtml(FakturaDb faktura, Consumer<String> statusCallback, byte[] qrCode, byte[] qrCodeCertyfikat, InvoicePreviewLanguage language) throws Exception {
        // Missing images become empty strings, so each XSLT parameter below is always set to a
        // String.
        String qrCodeBase64 = "";
        if (qrCode != null) {
            updateStatus(statusCallback, "Przygotowanie kodu QR ...");
            qrCodeBase64 = ImageHelper.convertPngBytesToHtmlBase64(qrCode);
        }
        String qrCode2Base64 = qrCodeCertyfikat != null ? ImageHelper.convertPngBytesToHtmlBase64(qrCodeCertyfikat) : "";
        String logoBase64 = resolveLogoBase64(faktura);

        updateStatus(statusCallback, "Przygotowanie danych (XML)...");
        // Dla wystawionej korekty używamy zapisanego XML; w pozostałych przypadkach
        // budujemy XML podglądu z danych faktury.
        boolean analiza = InvoiceTypeHelper.isCorrection(faktura.getRodzajFaktury());
        String xmlContent = null;
        // Stored XML is read only for a correction with a positive id, status ISSUED or
        // ISSUED_OFFLINE and an invoice service; a read failure also turns analysis off, so the
        // preview shows no before/after amounts.
        if (analiza && fakturaService != null && faktura.getId() > 0 && wystawiona(faktura.getLocalStatus())) {
            try {
                xmlContent = CorrectionPreviewSupport.stripBom(fakturaService.getStoredXmlContent(faktura.getId()));
            } catch (RuntimeException e) {
                log.warn("Nie udało się odczytać zapisanego XML korekty do podglądu, id={}", faktura.getId(), e);
                analiza = false;
            }
        }
        // A null or blank stored XML counts as absent; zapisanyXml records which source was used
        // so a failed analysis can fall back below.
        boolean zapisanyXml = xmlContent != null && !xmlContent.isBlank();
        if (!zapisanyXml) {
            xmlContent = xmlPodgladu(faktura);
        }

        CorrectionPreviewSupport.Presentation correctionPreview = null;
        // Analysis runs on whichever XML was chosen; on failure correctionPreview stays null, so
        // no correction parameters are set, and stored XML is swapped for preview XML, which is
        // not analysed again.
        if (analiza) {
            try {
                CorrectionPreviewSupport.Invoice source = CorrectionPreviewSupport.read(xmlContent);
                correctionPreview = CorrectionPreviewSupport.analyze(source, stanPrzedKorekta(source, faktura), language);
            } catch (Exception e) {
                log.warn("Nie udało się przeanalizować korekty do podglądu, id={}", faktura.getId(), e);
                if (zapisanyXml) {
                    // Zapisany XML nie dał się przeanalizować, więc wracamy do XML podglądu.
                    xmlContent = xmlPodgladu(faktura);
                }
            }
        }

        // The stylesheet depends only on invoice kind and language, so a correction still gets the
        // correction stylesheet when analysis was turned off or failed.
        String xslPath = resolveXslPath(faktura, language);
        updateStatus(statusCallback, "Ładowanie stylu XSLT...");
        Templates szablon = szablon(xslPath);

        updateStatus(statusCallback, "Transformacja XML do HTML...");
        // A new Transformer per call, since Templates may be shared between threads while a
        // Transformer may not.
        Transformer transformer = szablon.newTransformer();
        // Przekazywanie parametrów do XSLT
        transformer.setParameter("qrCodeBase64", qrCodeBase64);
        transformer.setParameter("qrCode2Base64", qrCode2Base64);
        transformer.setParameter("ksefNumber", faktura.getNumerKSeF() != null ? faktura.getNumerKSeF() : "");
        transformer.setParameter("ksefSubmissionDate", dataPrzeslaniaKsef(faktura));
        transformer.setParameter("logoBase64", logoBase64);
        // The proforma flag is passed as "1" or an empty string.
        transformer.setParameter("proforma", InvoiceTypeHelper.isProforma(faktura.getRodzajFaktury()) ? "1" : "");
        // Set only after a successful analysis; a null before or after amount is passed as an
        // empty string.
        if (correctionPreview != null) {
            transformer.setParameter("correctionBefore", moneyParameter(correctionPreview.before()));
            transformer.setParameter("correctionAfter", moneyParameter(correctionPreview.after()));
            transformer.setParameter("correctionWarning", correctionPreview.warning());
        }

        StringReader xmlReader = new StringReader(xmlContent);
        StreamSource xmlSource = new StreamSource(xmlReader);
        StringWriter htmlWriter = new StringWriter();
        StreamResult result = new StreamResult(htmlWriter);

        transformer.transform(xmlSource, result);
        return htmlWriter.toString();
    }

    /**
     * toPlainString avoids exponent form, e.g. a value with unscaled 1 and scale -3 gives "1000",
     * not "1E+3".
     */
    private static String moneyParameter(BigDecimal value) {
        return value == null ? "" : value.toPlainString();
    }

    /**
     * XML podglądu wygenerowany z danych faktury.
     */
    private String xmlPodgladu(FakturaDb faktura) throws Exception {
        return fakturaMapperService.toXml(fakturaMapperService.mapToFakturaJAXBForPreview(faktura));
    }

    /**
     * Only these two statuses have stored XML that the preview reads; every other status is
     * treated as not issued.
     */
    private static boolean wystawiona(LocalStatus status) {
        return status == LocalStatus.ISSUED || status == LocalStatus.ISSUED_OFFLINE;
    }

    /**
     * Returns the invoice value before this correction: the original's value plus the sum of
     * corrections issued earlier, e.g. original 1000, earlier corrections -100 and +20 give 920.
     * Null means unknown. That covers no invoice service, a correction not referencing exactly one
     * invoice, no usable reference, an original not found or itself a correction, any failed
     * consistency check, or any exception. Lookup prefers the referenced KSeF number, otherwise
     * referenced number plus seller NIP, always within the record's context NIP.
     */
    private BigDecimal stanPrzedKorekta(CorrectionPreviewSupport.Invoice correction, FakturaDb model) {
        if (fakturaService == null || correction.referenceCount() != 1) {
            return null;
        }
        try {
            String ksef = correction.reference("NrKSeFFaKorygowanej");
            String number = correction.reference("NrFaKorygowanej");
            FakturaDb original;
            if (!ksef.isBlank()) {
                original = fakturaService.findByNumerKsef(ksef, model.getKontekstNip());
            } else if (!number.isBlank() && !correction.sellerNip().isBlank()) {
                original = fakturaService.findByNumerFakturyAndSprzedawca(number, correction.sellerNip(), model.getKontekstNip());
            } else {
                return null;
            }
            if (original == null || InvoiceTypeHelper.isCorrection(original.getRodzajFaktury())) {
                return null;
            }
            // Null means the found original does not match what the correction references.
            BigDecimal pierwotna = wartoscPierwotna(original, correction, number);
            if (pierwotna == null) {
                return null;
            }
            // Stan przed tą korektą to wartość faktury pierwotnej powiększona
            // o korekty wystawione wcześniej.
            BigDecimal wczesniejsze = wczesniejszeKorekty(correction, model, original);
            return wczesniejsze == null ? null : pierwotna.add(wczesniejsze);
        } catch (Exception e) {
            log.warn("Nie udało się odczytać faktury korygowanej do podglądu, id={}", model.getId(), e);
            return null;
        }
    }

    /**
     * For an issued original with stored XML, that XML must not be a correction. It must match the
     * correction on seller NIP and currency, and match the referenced number and issue date (P_2,
     * P_1); it then yields P_15. Otherwise the record's own fields are checked the same way, with
     * the issue date compared as its toString text, and kwotaOgol is returned. Any mismatch gives
     * null.
     */
    private BigDecimal wartoscPierwotna(FakturaDb original, CorrectionPreviewSupport.Invoice correction, String number)
            throws Exception {
        String originalXml = original.getId() > 0 && wystawiona(original.getLocalStatus()) ? fakturaService.getStoredXmlContent(original.getId()) : null;
        if (originalXml != null && !originalXml.isBlank()) {
            CorrectionPreviewSupport.Invoice source = CorrectionPreviewSupport.read(originalXml);
            if (InvoiceTypeHelper.isCorrection(source.type())
                    || !source.sellerNip().equals(correction.sellerNip())
                    || !source.value("KodWaluty").equals(correction.value("KodWaluty"))
                    || !source.value("P_2").equals(number)
                    || !source.value("P_1").equals(correction.reference("DataWystFaKorygowanej"))) {
                return null;
            }
            return source.amount("P_15");
        }

        if (!correction.sellerNip().equals(original.getSprzedawcaNip())
                || !correction.value("KodWaluty").equals(original.getKodWaluty())
                || !number.equals(original.getNumerFaktury())
                || original.getDataWystawienia() == null
                || !original.getDataWystawienia().toString().equals(correction.reference("DataWystFaKorygowanej"))) {
            return null;
        }
        return original.getKwotaOgol();
    }

    /**
     * A failed UPO read is logged and treated like no UPO; without the service or with id 0 or
     * less, the date is derived from the record alone by DataPrzeslaniaKsef.
     */
    private String dataPrzeslaniaKsef(FakturaDb faktura) {
        String upoXml = null;
        if (fakturaUpoService != null && faktura.getId() > 0) {
            try {
                upoXml = fakturaUpoService.getStoredUpoXml(faktura.getId());
            } catch (RuntimeException e) {
                log.warn("Nie udało się odczytać UPO do podglądu, id={}", faktura.getId(), e);
            }
        }
        return DataPrzeslaniaKsef.doWizualizacji(faktura, upoXml);
    }

    /**
     * Sums P_15 of the other corrections of the same original that were issued before the current
     * one; zero when there are none. The current record (matching positive id), drafts, error
     * entries and entries from another seller are skipped. Any remaining entry makes the whole
     * result null if it lacks stored XML (including statuses that are not issued). The same
     * happens if it references more than one invoice, points elsewhere, has another currency,
     * lacks P_15 or cannot be ordered.
     */
    private BigDecimal wczesniejszeKorekty(CorrectionPreviewSupport.Invoice correction, FakturaDb model,
            FakturaDb original) throws Exception {
        String originalKsef = original.getNumerKSeF();
        String originalDate = original.getDataWystawienia() != null ? original.getDataWystawienia().toString() : "";
        BigDecimal suma = BigDecimal.ZERO;

        for (FakturaDb inna : fakturaService.findKorektyFaktury(model.getKontekstNip(), originalKsef,
                original.getNumerFaktury(), original.getDataWystawienia())) {
            if ((model.getId() > 0 && inna.getId() == model.getId())
                    || inna.getLocalStatus() == LocalStatus.DRAFT || inna.getLocalStatus() == LocalStatus.ERROR) {
                continue;
            }
            String xml = wystawiona(inna.getLocalStatus()) ? fakturaService.getStoredXmlContent(inna.getId()) : null;
            if (xml == null || xml.isBlank()) {
                // Bez zapisanego XML którejś korekty nie da się wyliczyć stanu przed korektą.
                return null;
            }
            CorrectionPreviewSupport.Invoice wpis = CorrectionPreviewSupport.read(xml);
            if (!wpis.sellerNip().equals(correction.sellerNip())) {
                continue;
            }
            // When the original has a KSeF number, an entry matches by that number, or by number
            // and date if it carries no KSeF reference; otherwise only number and date are
            // compared.
            boolean taSamaFaktura = originalKsef != null && !originalKsef.isBlank()
                    ? originalKsef.equals(wpis.reference("NrKSeFFaKorygowanej"))
                        || (wpis.reference("NrKSeFFaKorygowanej").isBlank() && odwolanieNumerem(wpis, original, originalDate))
                    : odwolanieNumerem(wpis, original, originalDate);
            if (wpis.referenceCount() != 1 || !taSamaFaktura
                    || !wpis.value("KodWaluty").equals(correction.value("KodWaluty"))
                    || wpis.amount("P_15") == null) {
                return null;
            }
            // Only entries ordered before the current correction add to the sum; later ones are
            // ignored.
            int kolejnosc = kolejnosc(wpis, correction);
            if (kolejnosc == 0) {
                // Kolejności tej korekty względem bieżącej nie da się ustalić.
                return null;
            }
            if (kolejnosc < 0) {
                suma = suma.add(wpis.amount("P_15"));
            }
        }
        return suma;
    }

    /**
     * Both the referenced number and the referenced issue date text must equal the original's;
     * originalDate is "" when the original has no date.
     */
    private static boolean odwolanieNumerem(CorrectionPreviewSupport.Invoice korekta, FakturaDb original, String originalDate) {
        return korekta.reference("NrFaKorygowanej").equals(original.getNumerFaktury())
                && korekta.reference("DataWystFaKorygowanej").equals(originalDate);
    }

    /**
     * Compares the P_1 texts, so year-month-day strings order chronologically; callers use only
     * the sign, and equal dates give 0 like blank ones.
     */
    private static int kolejnosc(CorrectionPreviewSupport.Invoice inna, CorrectionPreviewSupport.Invoice biezaca) {
        // Data wystawienia nie rozstrzyga kolejności dokumentów wystawionych tego samego dnia
        // ani dokumentów bez daty; wtedy zwracamy 0.
        if (inna.value("P_1").isBlank() || biezaca.value("P_1").isBlank()) {
            return 0;
        }
        return inna.value("P_1").compareTo(biezaca.value("P_1"));
    }

    @Override
    public void exportToPdf(FakturaDb faktura, File destination, Consumer<String> statusCallback) throws Exception {
        exportToPdf(faktura, destination, statusCallback, null, InvoicePreviewLanguage.PL);
    }

    @Override
    public void exportToPdf(FakturaDb faktura, File destination, Consumer<String> statusCallback, byte[] qrCode) throws Exception {
        exportToPdf(faktura, destination, statusCallback, qrCode, InvoicePreviewLanguage.PL);
    }

    @Override
    public void exportToPdf(FakturaDb faktura, File destination, Consumer<String> statusCallback, byte[] qrCode, InvoicePreviewLanguage language) throws Exception {
        exportToPdf(faktura, destination, statusCallback, qrCode, null, language);
    }

    /**
     * Status messages from HTML generation reach the same callback before the PDF step.
     */
    @Override
    public void exportToPdf(FakturaDb faktura, File destination, Consumer<String> statusCallback, byte[] qrCode, byte[] qrCodeCertyfikat, InvoicePreviewLanguage language) throws Exception {
        String htmlContent = generateHtml(faktura, statusCallback, qrCode, qrCodeCertyfikat, language);

        updateStatus(statusCallback, "Konwersja HTML do PDF...");
        // Reparsed and written as XML with XHTML escaping so the renderer receives well-formed
        // XHTML rather than loose HTML from the stylesheet.
        Document doc = Jsoup.parse(htmlContent);
        doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
        doc.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
        doc.outputSettings().charset("UTF-8");
        // The destination is opened, and truncated if it exists, before rendering starts;
        // try-with-resources closes it even when rendering throws.
        try (OutputStream os = new FileOutputStream(destination)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();

            // Czcionki Roboto (zwykła i pogrubiona) z zasobów aplikacji.
            builder.useFont(() -> getClass().getResourceAsStream("/fonts/Roboto-Regular.ttf"),
                    "Roboto");
            builder.useFont(() -> getClass().getResourceAsStream("/fonts/Roboto-Bold.ttf"),
                    "Roboto", 700, BaseRendererBuilder.FontStyle.NORMAL, true);

            // Relative references in the HTML resolve against the destination file's location.
            String baseUri = destination.toURI().toString();
            builder.withHtmlContent(doc.html(), baseUri);
            builder.useFastMode();
            builder.toStream(os);
            builder.run();
        }
    }

    /**
     * Skompilowane szablony XSLT są współdzielone między instancjami eksportera;
     * każda transformacja tworzy z nich własny {@code Transformer}.
     */
    private static Templates szablon(String xslPath) throws IOException, TransformerException {
        Templates gotowy = SZABLONY.get(xslPath);
        if (gotowy != null) {
            return gotowy;
        }
        try (InputStream xslStream = InvoiceExporterServiceImpl.class.getResourceAsStream(xslPath)) {
            if (xslStream == null) {
                throw new FileNotFoundException("Nie znaleziono pliku stylu: " + xslPath);
            }
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
            Templates skompilowany = factory.newTemplates(new StreamSource(xslStream));
            Templates istniejacy = SZABLONY.putIfAbsent(xslPath, skompilowany);
            return istniejacy != null ? istniejacy : skompilowany;
        }
    }

    /**
     * A null callback is allowed and silences status messages.
     */
    private void updateStatus(Consumer<String> callback, String message) {
        if (callback != null) {
            callback.accept(message);
        }
    }

    /**
     * The logo comes from the context found by the seller's normalised NIP; an empty string is
     * returned when there is no context service, no seller NIP, no context or an empty logo.
     */
    private String resolveLogoBase64(FakturaDb faktura) {
        if (kontekstService == null || faktura.getSprzedawcaNip() == null) {
            return "";
        }

        Kontekst kontekst = kontekstService.findByNip(TaxIdValidator.normalize(faktura.getSprzedawcaNip()));
        if (kontekst == null || kontekst.getLogo() == null || kontekst.getLogo().length == 0) {
            return "";
        }

        return ImageHelper.convertPngBytesToHtmlBase64(kontekst.getLogo());
    }

    /**
     * Any language other than EN, including null, selects the Polish stylesheets.
     */
    private String resolveXslPath(FakturaDb faktura, InvoicePreviewLanguage language) {
        boolean correction = InvoiceTypeHelper.isCorrection(faktura.getRodzajFaktury());
        if (language == InvoicePreviewLanguage.EN) {
            return correction ? XSL_CORRECTION_EN : XSL_SALES_EN;
        }
        return correction ? XSL_CORRECTION_PL : XSL_SALES_PL;
    }
}
