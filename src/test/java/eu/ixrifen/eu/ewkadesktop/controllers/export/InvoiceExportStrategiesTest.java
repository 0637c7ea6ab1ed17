/*
 * database sets everything up once and keeps it in static fields that every test reads: a program
 * home, an exchange-rate server fed from a JSON file, the three invoices and the map of export
 * strategies. Each format test calls export, which runs the dialog's steps for that format over
 * March 2026 and returns the file written. The test then opens that file with the matching reader
 * (ZIP, XSD, DOM or POI) and checks invoice numbers and sums. numery holds the three numbers in
 * sorted order, and tests sort what they read before comparing, so the file's own order is not
 * assumed. The last test goes through the controller instead and expects its message for an empty
 * period.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import eu.ixrifen.eu.ewkadesktop.EwkaDesktopApplication;
import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.ProgramWindow;
import eu.ixrifen.eu.ewkadesktop.controllers.export.model.InvoiceExportModel;
import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.ExportStrategy;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaCalculator;
import eu.ixrifen.eu.ewkadesktop.controllers.managers.InvoiceActionFactory;
import eu.ixrifen.eu.ewkadesktop.enums.ExportFormat;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.ExportInvoiceSelector;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.collections.FXCollections;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.gustaw.GustawApiStub;

/**
 * Behind the licence: the program's own context on a new database holding three sales invoices
 * of March 2026 saved through FakturaService (PLN, EUR, and a correction of the PLN one), with the
 * NBP rate served by the stand-in exchange-rate API. Each format is exported through the strategy
 * the dialog gets from the context, in the dialog's order (prepare, validate, select, export).
 */
class InvoiceExportStrategiesTest {

    /**
     * The context's NIP; every invoice here is sold under it.
     */
    static final String NIP = ProgramDb.NIP;
    /**
     * March 2026, the month all three invoices fall in.
     */
    static final LocalDate OD = LocalDate.of(2026, 3, 1);
    static final LocalDate DO = LocalDate.of(2026, 3, 31);

    /**
     * Static, so one directory holds the database, the rate file and the exported files for the
     * whole class.
     */
    @TempDir
    static Path home;

    static ProgramWindow program;
    static EwkaDesktopApplication app;
    static GustawApiStub kursy;
    static Map<ExportFormat, ExportStrategy> strategies;
    static List<String> numery;

    @BeforeAll
    static void database() throws Exception {
        Path dane = home.resolve("kursy.json");
        // NBP mid rates of EUR for the days around the EUR invoice (the rate day is the working
        // day before the tax point, 2026-03-03).
        Files.writeString(dane, """
                {"podmioty": {}, "kursy": [
                  {"waluta": "EUR", "kurs": 4.2500, "kursZDnia": "2026-03-03"},
                  {"waluta": "EUR", "kurs": 4.2600, "kursZDnia": "2026-03-04"},
                  {"waluta": "EUR", "kurs": 4.2400, "kursZDnia": "2026-03-02"}]}""");
        // Uses the key from the GUSTAW_API variable when it is set and not blank, and
        // PLACEHOLDER_KEY otherwise.
        String key = System.getenv("GUSTAW_API");
        kursy = GustawApiStub.start(0, key == null || key.isBlank() ? GustawApiStub.PLACEHOLDER_KEY : key, dane);
        // Points GUSTAW_API_URL at the server just started; close clears it again so that later
        // classes in the same JVM do not inherit it.
        System.setProperty("GUSTAW_API_URL", kursy.baseUrl());
        // The application's showNotification is overridden with an empty body, so any notification
        // raised during export has no effect.
        program = new ProgramWindow(home, () -> new EwkaDesktopApplication() {
            @Override
            public void showNotification(String message, String title, String type) {
            }
        });
        app = program.app();
        program.wybierz(program.kontekst());

        FakturaService faktury = service(FakturaService.class);
        // sums as the invoice forms compute them before saving
        FakturaCalculator sumy = new FakturaCalculator();
        // 2 × 100.00 at 23%: net 200.00, VAT 46.00, gross 246.00.
        FakturaDb fv1 = faktura("FV/1/2026", LocalDate.of(2026, 3, 2), "PLN");
        fv1.setPozycje(FXCollections.observableArrayList(pozycja("Usługa", "2", "100.00")));
        sumy.recalculateTotals(fv1);
        faktury.create(fv1);

        FakturaDb fv2 = faktura("FV/2/2026", LocalDate.of(2026, 3, 4), "EUR");
        // 1 × 1000.00 EUR at 23% gives a gross of 1230.00 EUR; at 4.2500, the rate dated
        // 2026-03-03 in the file, that is net 4250.00 PLN and VAT 977.50 PLN.
        fv2.setKursWalutyZ(new BigDecimal("4.2500"));
        fv2.setPozycje(FXCollections.observableArrayList(pozycja("Licencja", "1", "1000.00")));
        sumy.recalculateTotals(fv2);
        faktury.create(fv2);

        FakturaDb kor = faktura("KOR/1/2026", LocalDate.of(2026, 3, 10), "PLN");
        // Corrects FV/1 down to 80.00 a unit: net 160.00 against 200.00 before, so −40.00 net,
        // −9.20 VAT and −49.20 gross.
        kor.setRodzajFaktury("KOR");
        kor.setPrzyczynaKorekty("Obniżka ceny");
        kor.setTypKorekty("2");
        kor.setNumerFakturyKorygowanej("FV/1/2026");
        kor.setDataFakturyKorygowanej(LocalDate.of(2026, 3, 2));
        kor.setFakturaKorygowanaPozaKsef(true);
        // the corrected invoice's stored positions are the state before the correction
        kor.setPozycjePrzedKorekta(FXCollections.observableArrayList(faktury.findById(fv1.getId()).getPozycje()));
        kor.setPozycje(FXCollections.observableArrayList(pozycja("Usługa", "2", "80.00")));
        sumy.recalculateTotals(kor);
        faktury.create(kor);

        // Already sorted; tests compare it with the sorted numbers they read from the files.
        numery = List.of("FV/1/2026", "FV/2/2026", "KOR/1/2026");
        // A generic map type cannot be named with a Class, so the key is built from a TypeLiteral.
        strategies = service(Injector.class).getInstance(Key.get(new TypeLiteral<Map<ExportFormat, ExportStrategy>>() { }));
    }

    @AfterAll
    static void close() {
        // The null checks cover a setup that failed before these fields were set.
        if (program != null) {
            program.close();
        }
        if (kursy != null) {
            kursy.close();
        }
        System.clearProperty("GUSTAW_API_URL");
    }

    /**
     * Looks the type up in the program's context.
     */
    static <T> T service(Class<T> type) {
        return program.get(type);
    }

    /**
     * Builds a VAT invoice whose sale date equals its issue date, sold by the context to
     * KONTRAHENT, with full addresses on both sides.
     */
    static FakturaDb faktura(String numer, LocalDate data, String waluta) {
        FakturaDb f = new FakturaDb();
        f.setNumerFaktury(numer);
        f.setRodzajFaktury("VAT");
        f.setKodWaluty(waluta);
        f.setDataWystawienia(data);
        f.setDataSprzedazy(data);
        f.setKontekstNip(NIP);
        f.setSprzedawcaNip(NIP);
        f.setSprzedawcaNazwa("Firma Testowa sp. z o.o.");
        f.setSprzedawcaAdresKodKraju("PL");
        f.setSprzedawcaAdresL1("ul. Prosta 1");
        f.setSprzedawcaAdresL2("00-001 Warszawa");
        f.setNabywcaNip(ProgramDb.KONTRAHENT);
        f.setNabywcaNazwa("Odbiorca S.A.");
        f.setNabywcaAdresKodKraju("PL");
        f.setNabywcaAdresL1("ul. Długa 2");
        f.setNabywcaAdresL2("00-002 Warszawa");
        // as after sending to KSeF
        f.setLocalStatus(LocalStatus.ISSUED);
        return f;
    }

    /**
     * The line number is always 1 and the rate 23; quantity and price are parsed from strings, so
     * the given scale is kept, such as the two decimals in "100.00".
     */
    static FakturaPozycja pozycja(String nazwa, String ilosc, String cenaNetto) {
        FakturaPozycja p = new FakturaPozycja();
        p.setNrWierszaFa(1);
        p.setNazwa(nazwa);
        p.setJednostkaMiary("szt");
        p.setIlosc(new BigDecimal(ilosc));
        p.setCenaNetto(new BigDecimal(cenaNetto));
        p.setStawkaVat("23");
        return p;
    }

    /**
     * Fills every field any format reads, including the JPK year, month and office code, so one
     * model serves each strategy; the dates cover March 2026.
     */
    static InvoiceExportModel model(ExportFormat format) {
        InvoiceExportModel model = new InvoiceExportModel();
        model.getFormat().set(format);
        model.getDateFrom().set(OD);
        model.getDateTo().set(DO);
        model.getJpkYear().set("2026");
        model.getJpkMonth().set(3);
        model.getKodUrzedu().set("1471");
        return model;
    }

    /** The dialog's sequence for one format: its strategy prepares and checks the model, the selector picks the period, the strategy writes the file. */
    static File export(ExportFormat format, String name) throws Exception {
        // A missing map entry fails here, with the format named, before any step runs.
        ExportStrategy strategy = strategies.get(format);
        assertNotNull(strategy, format + " has no strategy");
        assertEquals(format, strategy.format());
        InvoiceExportModel model = model(format);
        // prepareModel runs before validate and before the dates are read below, so any change it
        // makes to the model is what the selector sees.
        strategy.prepareModel(model);
        strategy.validate(model);
        // The date that decides the period comes from the strategy's capabilities, for example the
        // issue date or the tax period.
        ExportInvoiceSelector.Wybor wybor = service(ExportInvoiceSelector.class).wybierz(NIP,
                model.getDateFrom().get(), model.getDateTo().get(), strategy.capabilities().periodBasis());
        strategy.wyborSpozaOkresu(model, NIP);
        List<FakturaDb> faktury = wybor.faktury(false);
        // All three invoices fall in March on either basis, so every format must get three.
        assertEquals(3, faktury.size(), "invoices of the period for " + format);
        // Written into the shared home under the name each test passes in.
        File target = home.resolve(name).toFile();
        strategy.export(model, faktury, target);
        return target;
    }

    static List<String> zipEntries(File zip) throws Exception {
        List<String> entries = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            // ZipFile.stream returns entries in central-directory order, so callers may compare
            // this list with an expected order.
            z.stream().map(ZipEntry::getName).forEach(entries::add);
        }
        return entries;
    }

    static void assertValid(String xml, String schema) throws Exception {
        var factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        var url = InvoiceExportStrategiesTest.class.getResource(schema);
        // Validation throws at the first schema error, which fails the test with the parser's
        // message.
        factory.newSchema(url).newValidator().validate(new StreamSource(new StringReader(xml)));
    }

    @Test
    void dialogOffersEveryFormatWithItsStrategysOptions() {
        // The dialog's own builder, taken from the context, lists every ExportFormat in
        // declaration order and reports, for each one, its strategy's capabilities.
        InvoiceExportFormBuilder form = service(InvoiceExportController.class).createFormBuilder();
        assertEquals(List.of(ExportFormat.values()), form.availableFormats());
        for (ExportFormat format : ExportFormat.values()) {
            assertEquals(strategies.get(format).capabilities(), form.capabilitiesOf(format), format.name());
        }
    }

    @Test
    void pdfZipHoldsOnePdfPerInvoice() throws Exception {
        InvoiceExportController controller = service(InvoiceExportController.class);
        InvoiceActionFactory pdf = service(InvoiceActionFactory.class);
        // as the main window hands the dialog its PDF action
        controller.setPdfExportHandler((faktura, file) -> pdf.exportToPdf(faktura, NIP, file, null));
        File zip = export(ExportFormat.PDF_ZIP, "faktury.zip");
        List<String> entries = zipEntries(zip);
        // One entry per invoice.
        assertEquals(3, entries.size(), entries.toString());
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : z.stream().toList()) {
                assertTrue(e.getName().endsWith(".pdf"), e.getName());
                try (InputStream in = z.getInputStream(e)) {
                    // Each entry starts with the four-byte PDF header; ISO-8859-1 maps each byte
                    // to exactly one char.
                    assertEquals("%PDF", new String(in.readNBytes(4), StandardCharsets.ISO_8859_1), e.getName());
                }
            }
        }
    }

    @Test
    void xmlZipHoldsOneValidFa3PerInvoice() throws Exception {
        File zip = export(ExportFormat.XML_FA3_ZIP, "faktury-xml.zip");
        FakturaMapperService mapper = service(FakturaMapperService.class);
        List<String> numeryWPliku = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : z.stream().toList()) {
                String xml = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                // Each entry is parsed back into the FA(3) model and checked by the mapper's own
                // validation, which must report nothing; P2 holds the invoice number.
                var faktura = mapper.fromXml(xml);
                assertEquals(List.of(), mapper.validate(faktura), e.getName());
                numeryWPliku.add(faktura.getFa().getP2());
            }
        }
        assertEquals(numery, numeryWPliku.stream().sorted().toList());
    }

    @Test
    void jpkFa4CarriesTheInvoicesAndTheirSums() throws Exception {
        String xml = Files.readString(export(ExportFormat.JPK_FA4, "jpk_fa.xml").toPath());
        assertValid(xml, "/xsd/jpkfa4/schemat.xsd");
        for (String numer : numery) {
            // Each invoice number must appear as P_2A.
            assertTrue(xml.contains("<P_2A>" + numer + "</P_2A>"), numer + "\n" + xml);
        }
        assertTrue(xml.contains("<LiczbaFaktur>3</LiczbaFaktur>"), xml);
        // gross: 246.00 + 1230.00 (EUR, in its currency) - 49.20
        assertTrue(xml.contains("<WartoscFaktur>1426.80</WartoscFaktur>"), xml);
    }

    @Test
    void jpkV7mCarriesTheInvoicesAndTheirSums() throws Exception {
        String xml = Files.readString(export(ExportFormat.JPK_V7M3, "jpk_v7m.xml").toPath());
        assertValid(xml, "/xsd/jpkv7m3/schemat.xsd");
        assertV7Sums(xml);
    }

    @Test
    void jpkV7kCarriesTheInvoicesAndTheirSums() throws Exception {
        String xml = Files.readString(export(ExportFormat.JPK_V7K3, "jpk_v7k.xml").toPath());
        assertValid(xml, "/xsd/jpkv7k3/schemat.xsd");
        assertV7Sums(xml);
    }

    /** Net 200 + 4250 (1000 EUR at NBP 4.25) - 40, VAT 46 + 977.50 - 9.20. */
    static void assertV7Sums(String xml) {
        for (String numer : numery) {
            assertTrue(xml.contains("<DowodSprzedazy>" + numer + "</DowodSprzedazy>"), numer + "\n" + xml);
        }
        // One sales row per invoice, the correction included.
        assertTrue(xml.contains("<LiczbaWierszySprzedazy>3</LiczbaWierszySprzedazy>"), xml);
        // Output tax: 46.00 + 977.50 − 9.20 = 1014.30.
        assertTrue(xml.contains("<PodatekNalezny>1014.30</PodatekNalezny>"), xml);
        assertTrue(xml.contains("<K_19>4250.00</K_19>"), xml);
        // The correction appears as its own row with a negative net.
        assertTrue(xml.contains("<K_19>-40.00</K_19>"), xml);
        // Net 200 + 4250 − 40 = 4410 in whole units, and VAT 1014.30 appears as 1014.
        assertTrue(xml.contains("<P_19>4410</P_19>"), xml);
        assertTrue(xml.contains("<P_20>1014</P_20>"), xml);
    }

    @Test
    void optimaXmlHoldsEachInvoice() throws Exception {
        String xml = Files.readString(export(ExportFormat.OPTIMA_XML, "optima.xml").toPath());
        var doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new StringReader(xml)));
        // Counted as DOM elements: one register entry per invoice.
        var rejestry = doc.getElementsByTagName("REJESTR_ZAKUPU_VAT");
        assertEquals(3, rejestry.getLength(), xml);
        for (String numer : numery) {
            assertTrue(xml.contains("<NUMER>" + numer + "</NUMER>"), numer + "\n" + xml);
        }
    }

    @Test
    void accountingCsvZipHoldsItsFiles() throws Exception {
        File zip = export(ExportFormat.ACCOUNTING_CSV_ZIP, "ksiegowy.zip");
        // The exact order of the entries as the strategy writes them.
        assertEquals(List.of("faktury_naglowki.csv", "faktury_pozycje.csv", "faktury_platnosci.csv",
                "faktury_korekty.csv", "README_IMPORT.txt"), zipEntries(zip));
        try (ZipFile z = new ZipFile(zip)) {
            String naglowki = new String(z.getInputStream(z.getEntry("faktury_naglowki.csv")).readAllBytes(),
                    StandardCharsets.UTF_8);
            // With blank lines dropped, there is one header line plus one line per invoice, four
            // in all.
            List<String> wiersze = naglowki.lines().filter(l -> !l.isBlank()).toList();
            assertEquals(4, wiersze.size(), naglowki);
            for (String numer : numery) {
                assertTrue(naglowki.contains(numer), numer + "\n" + naglowki);
            }
            String korekty = new String(z.getInputStream(z.getEntry("faktury_korekty.csv")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(korekty.contains("KOR/1/2026"), korekty);
        }
    }

    @Test
    void accountingXlsxReadsBackOneRowPerInvoice() throws Exception {
        File xlsx = export(ExportFormat.ACCOUNTING_XLSX, "ksiegowy.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx)) {
            Sheet faktury = workbook.getSheet("Faktury");
            // getLastRowNum is zero-based, so 3 means the header in row 0 plus rows 1 to 3.
            assertEquals(3, faktury.getLastRowNum(), "rows under the header");
            List<String> numeryWPliku = new ArrayList<>();
            int kolumnaNumeru = -1;
            // The number column is the first header cell that contains "numer", ignoring case.
            for (var cell : faktury.getRow(0)) {
                if (cell.getStringCellValue().toLowerCase().contains("numer")) {
                    kolumnaNumeru = cell.getColumnIndex();
                    break;
                }
            }
            for (int r = 1; r <= 3; r++) {
                numeryWPliku.add(faktury.getRow(r).getCell(kolumnaNumeru).getStringCellValue());
            }
            assertEquals(numery, numeryWPliku.stream().sorted().toList());
        }
    }

    @Test
    void aPeriodWithoutInvoicesGivesTheDialogsMessage() throws Exception {
        InvoiceExportController controller = service(InvoiceExportController.class);
        controller.setApplication(app);
        InvoiceExportModel model = model(ExportFormat.XML_FA3_ZIP);
        model.getDateFrom().set(LocalDate.of(2026, 5, 1));
        model.getDateTo().set(LocalDate.of(2026, 5, 31));
        // May 2026 holds no invoice, so performSave throws a RuntimeException whose message is the
        // one the dialog shows.
        RuntimeException e = assertThrows(RuntimeException.class, () -> controller.performSave(model));
        assertEquals("Brak faktur spełniających kryteria w wybranym okresie.", e.getMessage());
    }
}
