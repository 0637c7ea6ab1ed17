/*
 * Turns a stored invoice record into an XML file, an HTML preview or a PDF. XML export maps the
 * record to the JAXB model and writes it out. HTML is produced by an XSLT stylesheet chosen by
 * language and by whether the invoice is a correction. The stylesheet is fed parameters for the QR
 * codes, the logo, the KSeF number, the submission date and, for corrections, the totals before
 * and after. PDF export renders that same HTML with openhtmltopdf after jsoup turns it into XHTML.
 * Compiled stylesheets sit in a static cache shared by all instances, and the shorter constructors
 * leave the optional services null, which turns off the features that depend on them.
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
import eu.ixrifen.eu.ewkadesktop.helpers.SpojnoscPodsumowania;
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

@Slf4j
public class InvoiceExporterServiceImpl implements InvoiceExporterService {

    /**
     * Classpath locations of the four stylesheets; resolveXslPath picks one by language and by
     * correction type.
     */
    private static final String XSL_SALES_PL = "/xsd/fa3/styl_pl.xsl";
    private static final String XSL_CORRECTION_PL = "/xsd/fa3/styl_korekta_pl.xsl";
    private static final String XSL_SALES_EN = "/xsd/fa3/styl_en.xsl";
    private static final String XSL_CORRECTION_EN = "/xsd/fa3/styl_korekta_en.xsl";
    /** Skompilowane arkusze stylów: kompilacja XSLT jest droga, a szablon jest bezpieczny bo
     *  stanowy jest jedynie {@link javax.xml.transform.Transformer}, który tworzymy per wywołanie. */
    private static final ConcurrentMap<String, Templates> SZABLONY = new ConcurrentHashMap<>();

    /**
     * Never null-checked: exportToXml and xmlPodgladu call it directly, so every constructor needs
     * a real instance.
     */
    private final FakturaMapperService fakturaMapperService;
    /**
     * Null when built through the one-argument constructor; resolveLogoBase64 then returns an
     * empty logo.
     */
    private final KontekstService kontekstService;
    /**
     * When null, corrections are always previewed from freshly mapped XML, and no
     * before-correction total is computed.
     */
    private final FakturaService fakturaService;
    /**
     * When null, the submission date is derived without UPO XML.
     */
    private final FakturaUpoService fakturaUpoService;

    /**
     * Konstruktor bez serwisu kontekstów — nie uwzględnia logo firmy w podglądzie HTML.
     */
    public InvoiceExporterServiceImpl(FakturaMapperService fakturaMapperService) {
        // Each shorter constructor delegates down to the four-argument one and passes null for the
        // services it lacks.
        this(fakturaMapperService, null, null);
    }

    /**
     * Konstruktor bez serwisu faktur.
     */
    public InvoiceExporterServiceImpl(FakturaMapperService fakturaMapperService, KontekstService kontekstService) {
        this(fakturaMapperService, kontekstService, null);
    }

    /**
     * Konstruktor bez serwisu UPO.
     */
    public InvoiceExporterServiceImpl(FakturaMapperService fakturaMapperService,
                                      KontekstService kontekstService,
                                      FakturaService fakturaService) {
        this(fakturaMapperService, kontekstService, fakturaService, null);
    }

    /**
     * Guice uses only this constructor, so injected instances get all four services.
     */
    @Inject
    public InvoiceExporterServiceImpl(FakturaMapperService fakturaMapperService,
                                      KontekstService kontekstService,
                                      FakturaService fakturaService,
                                      FakturaUpoService fakturaUpoService) {
        this.fakturaMapperService = fakturaMapperService;
        this.kontekstService = kontekstService;
        this.fakturaService = fakturaService;
        this.fakturaUpoService = fakturaUpoService;
    }

    @Override
    public void exportToXml(FakturaDb faktura, File destination, Consumer<String> statusCallback) throws Exception {
        updateStatus(statusCallback, "Mapowanie danych faktury...");
        // Uses the full mapping, not the preview mapping used by xmlPodgladu.
        Faktura f = fakturaMapperService.mapToFakturaJAXB(faktura);

        updateStatus(statusCallback, "Generowanie struktury XML...");
        String xml = fakturaMapperService.toXml(f);

        updateStatus(statusCallback, "Zapisywanie do pliku...");
        // With the default open options, writeString creates the file or truncates an existing
        // one.
        Files.writeString(destination.toPath(), xml, StandardCharsets.UTF_8);
    }

    @Override
    public String generateHtml(FakturaDb faktura, Consumer<String> statusCallback) throws Exception {
        // Overloads fill in no QR code, no certificate QR code and Polish as defaults before
        // reaching the five-argument version.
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

    /**
     * Picks the XML source, optionally analyses a correction to get its totals, then runs the
     * cached stylesheet with parameters. It returns the HTML as a string, and the PDF export
     * reuses that string.
     */
    @Override
    public String generateHtml(FakturaDb faktura, Consumer<String> statusCallback,
                               byte[] qrCode, byte[] qrCodeCertyfikat,
                               InvoicePreviewLanguage language) throws Exception {
        // Stays an empty string when there is no QR code, so the stylesheet parameter is always
        // set.
        String qrCodeBase64 = "";
        if (qrCode != null) {
            updateStatus(statusCallback, "Przygotowanie kodu QR ...");
            qrCodeBase64 = ImageHelper.convertPngBytesToHtmlBase64(qrCode);
        }

        String qrCode2Base64 = qrCodeCertyfikat != null
                ? ImageHelper.convertPngBytesToHtmlBase64(qrCodeCertyfikat)
                : "";

        String logoBase64 = resolveLogoBase64(faktura);

        updateStatus(statusCallback, "Przygotowanie danych (XML)...");
        boolean correction = InvoiceTypeHelper.isCorrection(faktura.getRodzajFaktury());
        String xmlContent = null;
        // Analysis is attempted only for corrections, and it is turned off again if the stored XML
        // cannot be read.
        boolean analiza = correction;

        // Only issued corrections with a database id use the XML stored at submission, so the
        // preview matches what was sent; drafts are rebuilt from the model.
        if (correction && fakturaService != null && faktura.getId() > 0 && wystawiona(faktura.getLocalStatus())) {
            try {
                xmlContent = CorrectionPreviewSupport.stripBom(fakturaService.getStoredXmlContent(faktura.getId()));
            } catch (RuntimeException ex) {
                log.warn("Nie udało się odczytać zapisanego XML korekty do podglądu, id={}", faktura.getId(), ex);
                // A read failure leaves xmlContent null, so the preview falls back to mapped XML,
                // and the stored document is not analysed.
                analiza = false;
            }
        }

        // A blank stored document counts as missing, just like a null one.
        boolean zapisanyXml = xmlContent != null && !xmlContent.isBlank();
        if (!zapisanyXml) {
            xmlContent = xmlPodgladu(faktura);
        }
        CorrectionPreviewSupport.Presentation correctionPreview = null;
        // The analysis receives the correction's own XML plus the reconstructed total from before
        // the correction, which may be null when it cannot be determined.
        if (analiza) {
            try {
                CorrectionPreviewSupport.Invoice source = CorrectionPreviewSupport.read(xmlContent);
                correctionPreview = CorrectionPreviewSupport.analyze(source, stanPrzedKorekta(source, faktura), language);
            } catch (Exception ex) {
                log.warn("Nie udało się przeanalizować korekty do podglądu, id={}", faktura.getId(), ex);
                // Stored XML that fails analysis is swapped for freshly mapped XML, while XML that
                // was already mapped is kept. correctionPreview stays null, so no before/after
                // parameters are set.
                if (zapisanyXml) {
                    xmlContent = xmlPodgladu(faktura);
                }
            }
        }

        String xslPath = resolveXslPath(faktura, language);

        updateStatus(statusCallback, "Ładowanie stylu XSLT...");
        Templates szablon = szablon(xslPath);

        updateStatus(statusCallback, "Transformacja XML do HTML...");
        // Transformer nie jest bezpieczny wątkowo, dlatego tworzymy go dla każdego dokumentu ze
        // wspólnego, niezmiennego Templates.
        Transformer transformer = szablon.newTransformer();
        transformer.setParameter("qrCodeBase64", qrCodeBase64);
        transformer.setParameter("qrCode2Base64", qrCode2Base64);
        // XSLT parameters are set to an empty string instead of null, which the stylesheets can
        // test for.
        transformer.setParameter("ksefNumber", faktura.getNumerKSeF() != null ? faktura.getNumerKSeF() : "");
        transformer.setParameter("ksefSubmissionDate", dataPrzeslaniaKsef(faktura));
        transformer.setParameter("logoBase64", logoBase64);
        // The stylesheet receives "1" for a proforma and an empty string otherwise.
        transformer.setParameter("proforma", InvoiceTypeHelper.isProforma(faktura.getRodzajFaktury()) ? "1" : "");
        // The summary-consistency warning is only computed for non-corrections; corrections get
        // correctionWarning instead.
        if (!correction) {
            SpojnoscPodsumowania.ocen(faktura)
                    .ifPresent(uwaga -> transformer.setParameter("documentWarning", uwaga.tekst(language)));
        }
        if (correctionPreview != null) {
            // Amounts are passed as plain decimal strings, and a null amount becomes an empty
            // string.
            transformer.setParameter("correctionBefore",
                    moneyParameter(correctionPreview.before()));
            transformer.setParameter("correctionAfter",
                    moneyParameter(correctionPreview.after()));
            transformer.setParameter("correctionWarning", correctionPreview.warning());
        }

        StringReader xmlReader = new StringReader(xmlContent);
        StreamSource xmlSource = new StreamSource(xmlReader);
        StringWriter htmlWriter = new StringWriter();
        StreamResult result = new StreamResult(htmlWriter);

        // Transformation errors propagate to the caller as TransformerException.
        transformer.transform(xmlSource, result);
        return htmlWriter.toString();
    }

    /**
     * toPlainString avoids exponent notation, so a value with unscaled 1 and scale -3 becomes
     * "1000" rather than "1E+3".
     */
    private static String moneyParameter(java.math.BigDecimal value) {
        return value == null ? "" : value.toPlainString();
    }

    private String xmlPodgladu(FakturaDb faktura) throws Exception {
        // Uses the preview variant of the mapping, unlike exportToXml.
        return fakturaMapperService.toXml(fakturaMapperService.mapToFakturaJAXBForPreview(faktura));
    }

    /**
     * Only ISSUED and ISSUED_OFFLINE records have stored XML that is read.
     */
    private static boolean wystawiona(eu.ixrifen.eu.ewkadesktop.enums.LocalStatus status) {
        return status == eu.ixrifen.eu.ewkadesktop.enums.LocalStatus.ISSUED
                || status == eu.ixrifen.eu.ewkadesktop.enums.LocalStatus.ISSUED_OFFLINE;
    }

    /**
     * Reconstructs the total before this correction as the original invoice's P_15 plus the P_15
     * of every earlier correction of it. For example, an original of 1000 with one earlier
     * correction of -200 gives 800. Returns null whenever any part is uncertain.
     */
    private java.math.BigDecimal stanPrzedKorekta(
            CorrectionPreviewSupport.Invoice correction,
            FakturaDb model) {
        // Corrections that reference zero invoices or several invoices are not analysed.
        if (fakturaService == null || correction.referenceCount() != 1) {
            return null;
        }
        try {
            String ksef = correction.reference("NrKSeFFaKorygowanej");
            String number = correction.reference("NrFaKorygowanej");
            FakturaDb original;
            // Lookup prefers the referenced KSeF number. Without one, it needs both the invoice
            // number and the seller NIP, and otherwise it gives up. Both lookups are limited to
            // the model's context NIP.
            if (!ksef.isBlank()) {
                original = fakturaService.findByNumerKsef(ksef, model.getKontekstNip());
            } else if (!number.isBlank() && !correction.sellerNip().isBlank()) {
                original = fakturaService.findByNumerFakturyAndSprzedawca(
                        number, correction.sellerNip(), model.getKontekstNip());
            } else {
                return null;
            }
            // A referenced document that is itself a correction cannot serve as the base total.
            if (original == null || InvoiceTypeHelper.isCorrection(original.getRodzajFaktury())) {
                return null;
            }
            java.math.BigDecimal pierwotna = wartoscPierwotna(original, correction, number);
            if (pierwotna == null) {
                return null;
            }
            java.math.BigDecimal wczesniejsze = wczesniejszeKorekty(correction, model, original);
            if (wczesniejsze == null) {
                return null;
            }
            return pierwotna.add(wczesniejsze);
        } catch (Exception ex) {
            log.warn("Nie udało się odczytać faktury korygowanej do podglądu, id={}", model.getId(), ex);
            return null;
        }
    }

    /**
     * Returns the original invoice's total, or null if the original cannot be verified as the
     * invoice this correction refers to.
     */
    private java.math.BigDecimal wartoscPierwotna(
            FakturaDb original,
            CorrectionPreviewSupport.Invoice correction,
            String number) throws Exception {
        // Stored XML is read only for issued originals that have an id.
        String originalXml = original.getId() > 0 && wystawiona(original.getLocalStatus())
                ? fakturaService.getStoredXmlContent(original.getId()) : null;
        if (originalXml == null || originalXml.isBlank()) {
            // Without stored XML, the database fields must match the seller NIP, currency, number
            // and issue date in the correction's reference before getKwotaOgol is trusted. The
            // date is compared through its toString form.
            if (correction.sellerNip().equals(original.getSprzedawcaNip())
                    && correction.value("KodWaluty").equals(original.getKodWaluty())
                    && number.equals(original.getNumerFaktury())
                    && original.getDataWystawienia() != null
                    && original.getDataWystawienia().toString().equals(correction.reference("DataWystFaKorygowanej"))) {
                return original.getKwotaOgol();
            }
            return null;
        }
        CorrectionPreviewSupport.Invoice source = CorrectionPreviewSupport.read(originalXml);
        // With stored XML, the same identity checks run against the parsed document, with P_2 as
        // the number and P_1 as the issue date, and the document must not be a correction.
        if (InvoiceTypeHelper.isCorrection(source.type())
                || !source.sellerNip().equals(correction.sellerNip())
                || !source.value("KodWaluty").equals(correction.value("KodWaluty"))
                || !source.value("P_2").equals(number)
                || !source.value("P_1").equals(correction.reference("DataWystFaKorygowanej"))) {
            return null;
        }
        return source.amount("P_15");
    }

    /**
     * A failure to read the UPO is logged and treated as missing UPO XML.
     */
    private String dataPrzeslaniaKsef(FakturaDb faktura) {
        String upoXml = null;
        if (fakturaUpoService != null && faktura.getId() > 0) {
            try {
                upoXml = fakturaUpoService.getStoredUpoXml(faktura.getId());
            } catch (RuntimeException ex) {
                log.warn("Nie udało się odczytać UPO do podglądu, id={}", faktura.getId(), ex);
            }
        }
        return DataPrzeslaniaKsef.doWizualizacji(faktura, upoXml);
    }

    /**
     * Sums P_15 over the other corrections of the same original that were issued before the
     * current one, starting from zero when there are none. Any correction that cannot be verified
     * or ordered makes the whole result null rather than a partial sum.
     */
    private java.math.BigDecimal wczesniejszeKorekty(
            CorrectionPreviewSupport.Invoice correction,
            FakturaDb model,
            FakturaDb original) throws Exception {
        String originalKsef = original.getNumerKSeF();
        String originalDate = original.getDataWystawienia() != null ? original.getDataWystawienia().toString() : "";
        java.math.BigDecimal suma = java.math.BigDecimal.ZERO;
        for (FakturaDb inna : fakturaService.findKorektyFaktury(
                model.getKontekstNip(), originalKsef, original.getNumerFaktury(), original.getDataWystawienia())) {
            // Skips the correction being previewed, matched by id, along with drafts and records
            // in error.
            if ((model.getId() > 0 && inna.getId() == model.getId())
                    || inna.getLocalStatus() == eu.ixrifen.eu.ewkadesktop.enums.LocalStatus.DRAFT
                    || inna.getLocalStatus() == eu.ixrifen.eu.ewkadesktop.enums.LocalStatus.ERROR) {
                continue;
            }
            // A correction in any other non-issued status has no stored XML read, so it makes the
            // result null.
            String xml = wystawiona(inna.getLocalStatus())
                    ? fakturaService.getStoredXmlContent(inna.getId()) : null;
            if (xml == null || xml.isBlank()) {
                return null;
            }
            CorrectionPreviewSupport.Invoice wpis = CorrectionPreviewSupport.read(xml);
            // Corrections from a different seller are ignored rather than treated as conflicting.
            if (!wpis.sellerNip().equals(correction.sellerNip())) {
                continue;
            }
            // If the original has a KSeF number, the other correction must reference that number,
            // or, when it carries no KSeF reference, the original's number and date. Without a
            // KSeF number, only the number and date are checked.
            boolean taSamaFaktura = (originalKsef != null && !originalKsef.isBlank())
                    ? (originalKsef.equals(wpis.reference("NrKSeFFaKorygowanej"))
                    || (wpis.reference("NrKSeFFaKorygowanej").isBlank()
                    && odwolanieNumerem(wpis, original, originalDate)))
                    : odwolanieNumerem(wpis, original, originalDate);
            if (wpis.referenceCount() != 1 || !taSamaFaktura
                    || !wpis.value("KodWaluty").equals(correction.value("KodWaluty"))
                    || wpis.amount("P_15") == null) {
                return null;
            }
            // Corrections issued earlier add to the sum, and later ones are ignored. An equal or
            // unknown order returns null because the order cannot be decided.
            int kolejnosc = kolejnosc(wpis, correction);
            if (kolejnosc == 0) {
                return null;
            }
            if (kolejnosc < 0) {
                suma = suma.add(wpis.amount("P_15"));
            }
        }
        return suma;
    }

    /**
     * Matches on the referenced number and on the issue date in its string form.
     */
    private static boolean odwolanieNumerem(
            CorrectionPreviewSupport.Invoice korekta,
            FakturaDb original,
            String originalDate) {
        return korekta.reference("NrFaKorygowanej").equals(original.getNumerFaktury())
                && korekta.reference("DataWystFaKorygowanej").equals(originalDate);
    }

    /**
     * Compares the P_1 values as plain strings, and returns 0 when either is blank or both are
     * equal.
     */
    private static int kolejnosc(
            CorrectionPreviewSupport.Invoice inna,
            CorrectionPreviewSupport.Invoice biezaca) {
        if (!inna.value("P_1").isBlank() && !biezaca.value("P_1").isBlank()) {
            return inna.value("P_1").compareTo(biezaca.value("P_1"));
        }
        return 0;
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

    @Override
    public void exportToPdf(FakturaDb faktura, File destination, Consumer<String> statusCallback,
                            byte[] qrCode, byte[] qrCodeCertyfikat,
                            InvoicePreviewLanguage language) throws Exception {
        // The PDF is rendered from exactly the HTML the preview produces.
        String htmlContent = generateHtml(faktura, statusCallback, qrCode, qrCodeCertyfikat, language);

        updateStatus(statusCallback, "Konwersja HTML do PDF...");
        // Rewrites the stylesheet's HTML as XML with XHTML escaping and UTF-8, because
        // openhtmltopdf expects well-formed XHTML.
        Document doc = Jsoup.parse(htmlContent);
        doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
        doc.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
        doc.outputSettings().charset("UTF-8");

        // The destination file is opened, and so created or truncated, before rendering starts.
        try (OutputStream os = new FileOutputStream(destination)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            // Both faces are registered under the family "Roboto": regular, and bold at weight
            // 700. The suppliers open the classpath streams only when the renderer needs them.
            builder.useFont(
                    () -> getClass().getResourceAsStream("/fonts/Roboto-Regular.ttf"),
                    "Roboto");
            builder.useFont(
                    () -> getClass().getResourceAsStream("/fonts/Roboto-Bold.ttf"),
                    "Roboto",
                    700,
                    BaseRendererBuilder.FontStyle.NORMAL,
                    true);

            // Relative references in the HTML resolve against the destination file's location.
            String baseUri = destination.toURI().toString();
            builder.withHtmlContent(doc.html(), baseUri);

            builder.useFastMode();
            builder.toStream(os);
            builder.run();
        }
    }

    /**
     * Returns the compiled stylesheet for a path, compiling and caching it on the first request.
     */
    private static Templates szablon(String xslPath) throws IOException, TransformerException {
        Templates gotowy = SZABLONY.get(xslPath);
        if (gotowy != null) {
            return gotowy;
        }
        // Two threads may compile the same stylesheet at once. putIfAbsent keeps the first one
        // stored, and both callers receive that instance.
        try (InputStream xslStream = InvoiceExporterServiceImpl.class.getResourceAsStream(xslPath)) {
            if (xslStream == null) {
                // A missing resource fails here, before any transformation, and nothing is cached
                // for that path.
                throw new FileNotFoundException("Nie znaleziono pliku stylu: " + xslPath);
            }
            TransformerFactory factory = TransformerFactory.newInstance();
            // Secure processing is on, and external DTD and stylesheet access are blocked, when
            // compiling the stylesheets.
            factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Templates skompilowany = factory.newTemplates(new StreamSource(xslStream));
            Templates istniejacy = SZABLONY.putIfAbsent(xslPath, skompilowany);
            return istniejacy != null ? istniejacy : skompilowany;
        }
    }

    /**
     * A null callback is allowed, so callers can skip progress messages.
     */
    private void updateStatus(Consumer<String> callback, String message) {
        if (callback != null) {
            callback.accept(message);
        }
    }

    /**
     * Pobiera logo firmy dla NIP-u sprzedawcy i koduje je do Base64.
     * Zwraca pusty ciąg, gdy serwis kontekstów niedostępny, logo nie istnieje lub NIP nie ustawiony.
     */
    private String resolveLogoBase64(FakturaDb faktura) {
        // Without the context service or a seller NIP, no logo is used, and the stylesheet gets an
        // empty string.
        if (kontekstService == null || faktura.getSprzedawcaNip() == null) {
            return "";
        }
        // The NIP is normalized before lookup so that formatting differences do not prevent a
        // match.
        Kontekst kontekst = kontekstService.findByNip(TaxIdValidator.normalize(faktura.getSprzedawcaNip()));
        if (kontekst == null || kontekst.getLogo() == null || kontekst.getLogo().length == 0) {
            return "";
        }
        return ImageHelper.convertPngBytesToHtmlBase64(kontekst.getLogo());
    }

    /**
     * Only EN selects the English stylesheets; PL and any other value, null included, fall back to
     * Polish.
     */
    private String resolveXslPath(FakturaDb faktura, InvoicePreviewLanguage language) {
        boolean correction = InvoiceTypeHelper.isCorrection(faktura.getRodzajFaktury());
        if (language == InvoicePreviewLanguage.EN) {
            return correction ? XSL_CORRECTION_EN : XSL_SALES_EN;
        }
        return correction ? XSL_CORRECTION_PL : XSL_SALES_PL;
    }
}
