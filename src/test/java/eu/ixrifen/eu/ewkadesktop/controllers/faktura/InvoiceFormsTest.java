/*
 * Drives the program's invoice forms against a fresh database in a temporary home. The setup
 * builds a ProgramWindow whose application records every notification and alert in a shared list,
 * then selects a numbering scheme for the context. issue() loads a form on the FX thread and lets
 * its controller prepare it. It then waits for an invoice number, fills the model, presses save,
 * and waits until the count of stored invoices for the NIP grows. assertSums and assertValidXml
 * check what was stored. The expected numbers assume the @Order(1) test issues the first invoices;
 * tests without @Order run after it and see the invoices it left behind.
 */
package eu.ixrifen.eu.ewkadesktop.controllers.faktura;

import static eu.ixrifen.eu.ewkadesktop.ProgramWindow.onFx;
import static eu.ixrifen.eu.ewkadesktop.ProgramWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.EwkaDesktopApplication;
import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.ProgramWindow;
import eu.ixrifen.eu.ewkadesktop.controllers.managers.InvoiceActionFactory;
import eu.ixrifen.eu.ewkadesktop.helpers.HeaderRateBuckets;
import eu.ixrifen.eu.ewkadesktop.helpers.ViewHelper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienieWiersz;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SchematNumeracjiService;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Behind the licence: the program's own context on a new database and its invoice forms, opened
 * as the main window opens them; each kind of invoice is entered, saved through the form's save
 * button, read back, and its FA(3) XML checked against the schema.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InvoiceFormsTest {

    /**
     * Every lookup below filters stored invoices by this NIP, so counts and lists cover only this
     * context.
     */
    static final String NIP = ProgramDb.NIP;

    /**
     * Static, so JUnit creates one directory for the whole class; it is the home the program
     * window and its database use.
     */
    @TempDir
    static Path home;

    static ProgramWindow program;
    static EwkaDesktopApplication app;
    /**
     * Written by the application's overrides and polled by waitFor from the test thread, so it is
     * synchronized. Tests clear it just before a save so they only see that save's outcome.
     */
    static final List<String> notifications = Collections.synchronizedList(new ArrayList<>());

    /**
     * Must run before any test: every helper reaches services and the application through the
     * program built here.
     */
    @BeforeAll
    static void startProgramContext() throws Exception {
        // The supplier returns an application whose notifications are stored as "type: message"
        // and whose alerts as "alert: title: content", instead of showing them. Tests then read
        // the prefixes "info:", "error:" and "alert:".
        program = new ProgramWindow(home, () -> new EwkaDesktopApplication() {
            @Override
            public void showNotification(String message, String title, String type) {
                notifications.add(type + ": " + message);
            }

            @Override
            public void showAlert(String title, String content, javafx.scene.control.Alert.AlertType alertType) {
                notifications.add("alert: " + title + ": " + content);
            }
        });
        app = program.app();
        // The scheme is found by its display name and orElseThrow fails setup if it is missing.
        // The expected numbers such as "00001/" plus the year follow from this scheme.
        Kontekst zapisany = program.kontekst();
        zapisany.setIdSchematNumeracji(service(SchematNumeracjiService.class).pobierzSchematy()
                .stream().filter(s -> "Numer/Rok (00004/2026)".equals(s.getNazwa())).findFirst().orElseThrow().getId());
        // The context is stored with the new scheme first and only then selected, so the forms
        // read the updated context.
        service(KontekstService.class).update(zapisany);
        program.wybierz(zapisany);
    }

    @AfterAll
    static void stopProgramContext() {
        // Null when setup failed before the window was built.
        if (program != null) {
            program.close();
        }
    }

    /**
     * Looks a service up by type through the program window; every test and helper reaches
     * persistence this way.
     */
    static <T> T service(Class<T> type) {
        return program.get(type);
    }

    @Test
    @Order(1)
    void eachKindIsIssuedThroughItsForm() throws Exception {
        // Suffix of every expected number, e.g. "/2026" in that year, built from the current date
        // as the forms do.
        String rok = "/" + LocalDate.now().getYear();

        // 2 × 100.00 at 23% gives net 200.00, VAT 46.00 and gross 246.00. As the first VAT invoice
        // in the new database it gets number 00001.
        FakturaDb vat = issue("fxml/faktura/faktura-form.fxml",
                c -> ((FakturaFormController) c).prepareNewInvoice(), m -> {
                    buyer(m);
                    m.getPozycje().add(position("Usługa", "2", "100.00", "23"));
                });
        assertEquals("00001" + rok, vat.getNumerFaktury());
        assertEquals("VAT", vat.getRodzajFaktury());
        assertSums(vat, "200.00", "46.00", "246.00");
        assertValidXml(vat);

        // 3 × 10.00 at 8% gives 30.00, 2.40 and 32.40. Pro-formas have their own "PRO/" series, so
        // this is also 00001.
        FakturaDb proforma = issue("fxml/faktura/faktura-form.fxml",
                c -> ((FakturaFormController) c).prepareNewProformaInvoice(), m -> {
                    buyer(m);
                    m.getPozycje().add(position("Towar", "3", "10.00", "8"));
                });
        assertEquals("PRO/00001" + rok, proforma.getNumerFaktury());
        assertSums(proforma, "30.00", "2.40", "32.40");
        // a pro-forma is a commercial document: no FA(3) XML is made for it

        // the VAT invoice for the pro-forma, entered in the full form
        FakturaDb zProformy = issue("fxml/faktura/faktura-form.fxml",
                c -> ((FakturaFormController) c).prepareInvoiceFromProforma(tableRow(proforma)), m -> { },
                root -> nodes(root).stream().filter(n -> n instanceof atlantafx.base.controls.ToggleSwitch)
                        .map(atlantafx.base.controls.ToggleSwitch.class::cast).findFirst().orElseThrow()
                        .setSelected(false));
        // The ui step switches off the first ToggleSwitch found before save. The result is a VAT
        // invoice that takes the next VAT number, 00002, after the first one.
        assertEquals("VAT", zProformy.getRodzajFaktury());
        assertEquals("00002" + rok, zProformy.getNumerFaktury());
        // The link to the pro-forma is stored on the invoice, and the service can find the VAT
        // invoice again by the pro-forma's number.
        assertEquals(proforma.getNumerFaktury(), zProformy.getProformaZrodlowaNumer());
        assertEquals(zProformy.getNumerFaktury(),
                service(FakturaService.class).findNumerFakturyWystawionejZProformy(NIP, proforma.getNumerFaktury()));
        assertSums(zProformy, "30.00", "2.40", "32.40");
        assertValidXml(zProformy);

        // advanceForMachine adds 1000.00 net at 23%, giving 1000.00, 230.00 and 1230.00. The ZAL
        // shares the VAT series, hence 00003.
        FakturaDb zal = issue("fxml/faktura/zal-faktura-form.fxml",
                c -> ((ZalFakturaFormController) c).prepareNewZalInvoice(), InvoiceFormsTest::advanceForMachine);
        assertEquals("ZAL", zal.getRodzajFaktury());
        assertEquals("00003" + rok, zal.getNumerFaktury());
        assertSums(zal, "1000.00", "230.00", "1230.00");
        // The order is one machine at 5000.00 net plus 1150.00 VAT, so 6150.00. setScale(2) is
        // needed because BigDecimal.equals compares scale as well as value.
        assertEquals(new BigDecimal("6150.00"), zal.getZamowienie().getWartoscZamowienia().setScale(2));
        assertValidXml(zal);

        // The settlement repeats the machine from the order, and pickAdvance links it to the
        // advance invoice just issued before save is pressed.
        FakturaDb roz = issue("fxml/faktura/roz-faktura-form.fxml",
                c -> ((RozFakturaFormController) c).prepareNewRozInvoice(), m -> {
                    buyer(m);
                    m.getPozycje().add(position("Maszyna", "1", "5000.00", "23"));
                }, root -> pickAdvance(root, zal.getNumerFaktury()));
        assertEquals("ROZ", roz.getRodzajFaktury());
        assertEquals(List.of(zal.getNumerFaktury()), List.copyOf(roz.getFakturyZaliczkowe()));
        // the settlement shows what is left after the advance: 6150.00 - 1230.00
        assertEquals(new BigDecimal("4920.00"), roz.getKwotaOgol().setScale(2), "ROZ P_15");
        // 5000.00 ordered net minus the 1000.00 already invoiced as an advance.
        assertEquals(new BigDecimal("4000.00"), roz.getNetto23().setScale(2), "ROZ P_13_1");
        // 1150.00 VAT on the order minus the 230.00 in the advance.
        assertEquals(new BigDecimal("920.00"), roz.getVat23().setScale(2), "ROZ P_14_1");
        String rozXml = assertValidXml(roz);
        // The amount left to pay, not the full order value, ends up in the XML's P_15 element.
        assertTrue(rozXml.contains("<P_15>4920"), rozXml);

        // the VAT invoice is issued: KSeF has given it a number
        String numerKsef = NIP + "-" + LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
                + "-0100A0B1C2D3-4E";
        // Marks the first VAT invoice as issued. It is re-read with its stored XML, given a KSeF
        // number built from the NIP, today's date as yyyyMMdd and a fixed suffix, and written back
        // with that XML. The correction below copies these values.
        FakturaDb wyslana = service(FakturaService.class).findById(vat.getId());
        String xmlWyslanej = service(FakturaService.class).getXmlContent(vat.getId());
        wyslana.setNumerKSeF(numerKsef);
        wyslana.setLocalStatus(eu.ixrifen.eu.ewkadesktop.enums.LocalStatus.ISSUED);
        service(FakturaService.class).update(wyslana, xmlWyslanej);

        // The correction starts from the issued invoice's table row and lowers its first position
        // from 2 to 1. The difference, −1 × 100.00 at 23%, gives −100.00, −23.00 and −123.00.
        // Corrections have their own "KOR/" series.
        FakturaDb kor = issue("fxml/faktura/correction-faktura-form.fxml",
                c -> ((CorrectionFakturaFormController) c).prepareCorrectionFromInvoice(tableRow(vat)), m -> {
                    m.setPrzyczynaKorekty("Zwrot jednej sztuki");
                    m.getPozycje().get(0).setIlosc(BigDecimal.ONE);
                });
        assertEquals("KOR", kor.getRodzajFaktury());
        assertEquals("KOR/00001" + rok, kor.getNumerFaktury());
        // The correction carries the corrected invoice's number, KSeF number and issue date, all
        // taken from the row it was prepared from.
        assertEquals(vat.getNumerFaktury(), kor.getNumerFakturyKorygowanej());
        assertEquals(numerKsef, kor.getNumerKsefFakturyKorygowanej());
        assertEquals(vat.getDataWystawienia(), kor.getDataFakturyKorygowanej());
        assertSums(kor, "-100.00", "-23.00", "-123.00");
        String korXml = assertValidXml(kor);
        assertTrue(korXml.contains("<NrKSeFFaKorygowanej>" + numerKsef + "</NrKSeFFaKorygowanej>"), korXml);
        // The XML also holds the position as it was before the correction, marked by StanPrzed.
        assertTrue(korXml.contains("<StanPrzed>1</StanPrzed>"), "state before in the correction's XML: " + korXml);

        // each kind opened for editing and saved again keeps its amounts
        FakturaDb zal2 = resave("fxml/faktura/zal-faktura-form.fxml",
                c -> ((ZalFakturaFormController) c).prepareEditInvoice(tableRow(zal)), zal);
        // resave also checks that the invoice count did not grow, so each edit updated the stored
        // row.
        assertSums(zal2, "1000.00", "230.00", "1230.00");
        FakturaDb roz2 = resave("fxml/faktura/roz-faktura-form.fxml",
                c -> ((RozFakturaFormController) c).prepareEditInvoice(tableRow(roz)), roz);
        // The settlement keeps the remaining 4920.00 after a reload; the advance is not subtracted
        // a second time.
        assertEquals(new BigDecimal("4920.00"), roz2.getKwotaOgol().setScale(2), "ROZ P_15 after edit");
        assertEquals(roz.getSumaNetto(), roz2.getSumaNetto());
        FakturaDb kor2 = resave("fxml/faktura/correction-faktura-form.fxml",
                c -> ((CorrectionFakturaFormController) c).prepareEditInvoice(tableRow(kor)), kor);
        assertSums(kor2, "-100.00", "-23.00", "-123.00");
        assertValidXml(kor2);
    }

    @Test
    void anAdvanceInvoiceIsSavedWithNoContextSelected() throws Exception {
        // Kept so the finally block can select it again; later tests expect a context to be
        // selected.
        Kontekst wybrany = app.getKontekst();
        FakturaDb zal;
        try {
            // the form opens in the context; the context is cleared just before save is pressed
            zal = issue("fxml/faktura/zal-faktura-form.fxml",
                    c -> ((ZalFakturaFormController) c).prepareNewZalInvoice(), InvoiceFormsTest::advanceForMachine,
                    root -> app.setKontekst(null));
        } finally {
            // Runs even when issue fails, so a failed save does not leave the program without a
            // context.
            program.wybierz(wybrany);
        }
        assertEquals("ZAL", zal.getRodzajFaktury());
        // The NIP comes from the context as it was when the form opened, not from the cleared one
        // at save time.
        assertEquals(NIP, zal.getKontekstNip(), "the NIP the form set when it opened");
    }

    /** Opens a stored invoice for editing, saves it unchanged and reads it back. */
    static FakturaDb resave(String fxml, Prepare prepare, FakturaDb f) throws Exception {
        // Taken before the form opens; compared after save to prove nothing was added.
        FakturaService faktury = service(FakturaService.class);
        int count = faktury.findAllByNip(NIP).size();
        // Loading, preparing and showing must happen on the FX thread. onFx returns the view so
        // the test thread can keep using it.
        ViewHelper vh = onFx(() -> {
            ViewHelper v = app.loadStage(fxml);
            prepare.accept(v.getController());
            v.getStage().show();
            return v;
        });
        // Every form's controller is treated through the shared form base, which offers save.
        var controller = (eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormController<FakturaDb, ?>) vh.getController();
        // Cleared after the form is prepared, so messages from opening the form do not count as
        // the save's outcome.
        notifications.clear();
        onFx(() -> {
            // Called with no event, as the button handler would be called without the button.
            controller.save(null);
            return null;
        });
        // The save reports its outcome only through a notification or an alert, so the wait ends
        // on the first one of any kind.
        waitFor(() -> notifications.stream().anyMatch(n -> n.startsWith("info:") || n.startsWith("error:") || n.startsWith("alert:")),
                "save of " + f.getNumerFaktury());
        // Gives later notifications time to arrive, so an error that follows an info message still
        // fails the check below.
        Thread.sleep(300);
        assertTrue(notifications.stream().noneMatch(n -> n.startsWith("error:") || n.startsWith("alert:")), notifications.toString());
        onFx(() -> {
            vh.getStage().close();
            return null;
        });
        // An unchanged count shows the save updated the existing invoice instead of creating one.
        assertEquals(count, faktury.findAllByNip(NIP).size(), "edit adds no invoice");
        // Re-read from the service so the caller sees what was stored, not the form's model.
        return faktury.findById(f.getId());
    }

    @Test
    void anInvoiceIsEditedAndDeleted() throws Exception {
        FakturaService faktury = service(FakturaService.class);
        // One position of 1 × 50.00 at 23%.
        FakturaDb vat = issue("fxml/faktura/faktura-form.fxml",
                c -> ((FakturaFormController) c).prepareNewInvoice(), m -> {
                    buyer(m);
                    m.getPozycje().add(position("Doradztwo", "1", "50.00", "23"));
                });
        // Counted after the invoice is issued, so the edit and the delete are measured against it.
        int count = faktury.findAllByNip(NIP).size();

        // edited the way the main window's edit action opens it
        ViewHelper vh = onFx(() -> {
            ViewHelper v = app.loadStage("fxml/faktura/faktura-form.fxml");
            ((FakturaFormController) v.getController()).prepareEditInvoice(tableRow(vat));
            v.getStage().show();
            return v;
        });
        // The cast is safe for this FXML because it is the VAT form used throughout the class.
        FakturaFormController controller = (FakturaFormController) vh.getController();
        // Reading and changing the form's model happen on the FX thread. Raising the quantity to 4
        // gives 4 × 50.00 = 200.00 net, 46.00 VAT and 246.00 gross.
        onFx(() -> {
            FakturaDb model = controller.getFormBuilder().getModel();
            assertEquals(vat.getNumerFaktury(), model.getNumerFaktury());
            model.getPozycje().get(0).setIlosc(new BigDecimal("4"));
            controller.save(null);
            return null;
        });
        // Waits on the stored gross instead of notifications; compareTo ignores scale, so 246 and
        // 246.00 both match.
        waitFor(() -> new BigDecimal("246.00").compareTo(faktury.findById(vat.getId()).getKwotaOgol()) == 0,
                "edited invoice; notifications: " + notifications);
        FakturaDb edited = faktury.findById(vat.getId());
        assertSums(edited, "200.00", "46.00", "246.00");
        // Still one position, so the save replaced the edited position rather than appending a
        // copy.
        assertEquals(1, edited.getPozycje().size());
        assertEquals(count, faktury.findAllByNip(NIP).size(), "edit adds no invoice");
        assertValidXml(edited);
        onFx(() -> {
            vh.getStage().close();
            return null;
        });

        // Deleted through the service, then checked both by id and by the per-NIP count.
        faktury.delete(edited);
        assertEquals(null, faktury.findById(vat.getId()));
        assertEquals(count - 1, faktury.findAllByNip(NIP).size());
        // Queries the position table directly with the program's DataSource, because once the
        // invoice is gone the service cannot list its positions. try-with-resources closes the
        // statement, result set and connection.
        try (var c = service(javax.sql.DataSource.class).getConnection();
             var st = c.prepareStatement("SELECT COUNT(*) FROM faktura_pozycje WHERE faktura_id = ?")) {
            st.setLong(1, vat.getId());
            try (var rs = st.executeQuery()) {
                rs.next();
                assertEquals(0, rs.getInt(1), "positions go with the invoice");
            }
        }
    }

    @Test
    void aFormWithAnEmptyRequiredFieldShowsItsMessageAndSavesNothing() throws Exception {
        FakturaService faktury = service(FakturaService.class);
        int count = faktury.findAllByNip(NIP).size();
        ViewHelper vh = onFx(() -> {
            ViewHelper v = app.loadStage("fxml/faktura/faktura-form.fxml");
            ((FakturaFormController) v.getController()).prepareNewInvoice();
            v.getStage().show();
            return v;
        });
        FakturaFormController controller = (FakturaFormController) vh.getController();
        // Lets the VAT form fill in its suggested number first, as in issue, so the blank set
        // below is not overwritten afterwards.
        Thread.sleep(700);
        notifications.clear();
        // Fill, blanking the number, save and the UI checks run in one FX call. That way the
        // form's state is read right after save, before anything else changes it.
        List<String> messages = onFx(() -> {
            FakturaDb model = controller.getFormBuilder().getModel();
            buyer(model);
            model.getPozycje().add(position("Usługa", "1", "10.00", "23"));
            model.setNumerFaktury("");
            controller.save(null);
            assertTrue(controller.getFormBuilder().getValidationFeedbackVisible().get(), "summary shown");
            assertTrue(nodes(formWindow(controller)).stream().anyMatch(n -> n instanceof javafx.scene.control.Label l
                    && l.isVisible() && l.getText() != null && l.getText().contains("- Numer faktury jest wymagany")),
                    "the form's summary names the empty field");
            return controller.getFormBuilder().getValidator().getValidationResult().getMessages().stream()
                    .map(net.synedra.validatorfx.ValidationMessage::getText).toList();
        });
        // The validator's own message text, without the "- " prefix the summary label adds.
        assertTrue(messages.contains("Numer faktury jest wymagany"), messages.toString());
        // Besides the per-field summary, a general error notification is sent.
        assertTrue(notifications.contains("error: Formularz zawiera błędy."), notifications.toString());
        onFx(() -> {
            vh.getStage().close();
            return null;
        });

        // a settlement invoice names at least one advance invoice
        ViewHelper roz = onFx(() -> {
            ViewHelper v = app.loadStage("fxml/faktura/roz-faktura-form.fxml");
            ((RozFakturaFormController) v.getController()).prepareNewRozInvoice();
            v.getStage().show();
            return v;
        });
        // This settlement has a number, a buyer and a position but no advance invoice. The only
        // failing rule checked is the resource-bundle message about a missing advance reference.
        RozFakturaFormController rozController = (RozFakturaFormController) roz.getController();
        notifications.clear();
        List<String> rozMessages = onFx(() -> {
            FakturaDb model = rozController.getFormBuilder().getModel();
            buyer(model);
            model.setNumerFaktury("R/1");
            model.getPozycje().add(position("Usługa", "1", "10.00", "23"));
            rozController.save(null);
            return rozController.getFormBuilder().getValidator().getValidationResult().getMessages().stream()
                    .map(net.synedra.validatorfx.ValidationMessage::getText).toList();
        });
        assertTrue(rozMessages.contains(app.getResourceBundle().getString("validation.rozRequiresAdvanceReference")),
                rozMessages.toString());
        assertTrue(notifications.contains("error: Formularz zawiera błędy."), notifications.toString());
        // Gives a save that should not happen time to land before the count is compared.
        Thread.sleep(500);
        assertEquals(count, faktury.findAllByNip(NIP).size(), "nothing saved");
        onFx(() -> {
            roz.getStage().close();
            return null;
        });
    }

    @Test
    void validationListsWhatIsWrongInTheResultsWindow() throws Exception {
        FakturaService faktury = service(FakturaService.class);
        // Supplies the validation tasks, the same ones the main window runs.
        InvoiceActionFactory akcje = service(InvoiceActionFactory.class);

        // an XSD fault: no invoice number (P_2)
        FakturaDb zla = new FakturaDb();
        // No invoice number is set, so the schema check must report the missing P_2 element.
        zla.setKontekstNip(NIP);
        zla.setSprzedawcaNip(NIP);
        zla.setSprzedawcaNazwa("Firma Testowa sp. z o.o.");
        zla.setSprzedawcaAdresKodKraju("PL");
        zla.setSprzedawcaAdresL1("ul. Prosta 1");
        zla.setDataWystawienia(LocalDate.now());
        buyer(zla);
        zla.getPozycje().add(position("Usługa", "1", "10.00", "23"));
        // Stored first, as the validation tasks are run here on stored invoices.
        faktury.create(zla);
        // run executes the task on the test thread and returns its result directly.
        var xsd = run(akcje.createValidationTask(zla));
        assertTrue(xsd.hasXsdErrors(), "XSD errors");
        assertTrue(xsd.getXsdErrors().stream().anyMatch(e -> e.contains("P_2")), xsd.getXsdErrors().toString());

        // valid against the schema, but with no buyer address: an extended-rule warning
        FakturaDb bezAdresu = new FakturaDb();
        // Everything the schema needs is set, but the buyer has no country or address lines. Only
        // the extended rule EXT-BUY-001 should flag it.
        bezAdresu.setKontekstNip(NIP);
        bezAdresu.setSprzedawcaNip(NIP);
        bezAdresu.setSprzedawcaNazwa("Firma Testowa sp. z o.o.");
        bezAdresu.setSprzedawcaAdresKodKraju("PL");
        bezAdresu.setSprzedawcaAdresL1("ul. Prosta 1");
        bezAdresu.setNumerFaktury("BEZ/1");
        bezAdresu.setDataWystawienia(LocalDate.now());
        bezAdresu.setNabywcaNip(ProgramDb.KONTRAHENT);
        bezAdresu.setNabywcaNazwa("Odbiorca S.A.");
        bezAdresu.getPozycje().add(position("Usługa", "1", "10.00", "23"));
        faktury.create(bezAdresu);
        var rozszerzona = run(akcje.createValidationTask(bezAdresu));
        assertEquals(List.of(), rozszerzona.getXsdErrors());
        assertTrue(rozszerzona.getExtendedIssues().stream().anyMatch(m -> "EXT-BUY-001".equals(m.getRuleId())),
                rozszerzona.getExtendedIssues().toString());

        // every kind issued through its form passes both checks with no warning
        for (FakturaDb f : faktury.findAllByNip(NIP)) {
            // Skips the two deliberately faulty invoices above and pro-formas, which have no FA(3)
            // XML. Every other invoice stored for the NIP by the earlier tests is checked.
            if (f.getNumerFaktury() == null || f.getNumerFaktury().startsWith("BEZ") || "PROFORMA".equals(f.getRodzajFaktury())) {
                continue;
            }
            var wynik = run(akcje.createValidationTask(f));
            assertEquals(List.of(), wynik.getXsdErrors(), f.getNumerFaktury());
            // Suggestions are allowed; any extended issue of a higher level fails with its rule id
            // and message.
            assertEquals(List.of(), wynik.getExtendedIssues().stream()
                    .filter(m -> m.getLevel() != eu.ixrifen.eu.ewkadesktop.model.validation.ExtendedValidationLevel.SUGGESTION)
                    .map(m -> m.getRuleId() + " " + m.getMessage()).toList(), f.getNumerFaktury() + " " + f.getRodzajFaktury());
        }

        // the results window lists them
        int[] wiersze = onFx(() -> {
            // Loaded and filled on the FX thread; the first TableView in the window is taken as
            // the results table.
            ViewHelper v = app.loadStage("fxml/validation-results.fxml");
            var ctrl = (eu.ixrifen.eu.ewkadesktop.controllers.ValidationResultsController) v.getController();
            javafx.scene.control.TableView<?> table = nodes(v.getStage().getScene().getRoot()).stream()
                    .filter(n -> n instanceof javafx.scene.control.TableView<?>)
                    .map(n -> (javafx.scene.control.TableView<?>) n).findFirst().orElseThrow();
            // Column 2 holds the message text, so row 0 must name P_2.
            ctrl.displayXsd(zla, xsd.getXsdErrors());
            int a = table.getItems().size();
            assertTrue(String.valueOf(table.getColumns().get(2).getCellObservableValue(0).getValue()).contains("P_2"));
            // The row count after this call is asserted to equal the number of extended issues
            // alone, so displayExtended replaces the XSD rows.
            ctrl.displayExtended(bezAdresu, rozszerzona.getExtendedIssues());
            int b = table.getItems().size();
            List<String> opisy = new ArrayList<>();
            // Pairs column 1 with column 2 for each row; one of them must mention the missing
            // address.
            for (int i = 0; i < b; i++) {
                opisy.add(table.getColumns().get(1).getCellObservableValue(i).getValue() + " | "
                        + table.getColumns().get(2).getCellObservableValue(i).getValue());
            }
            assertTrue(opisy.stream().anyMatch(o -> o.contains("adresu")), opisy.toString());
            v.getStage().show();
            v.getStage().close();
            // The row counts leave the FX call in an array and are compared on the test thread
            // with the task results.
            return new int[] {a, b};
        });
        assertEquals(xsd.getXsdErrors().size(), wiersze[0]);
        assertEquals(rozszerzona.getExtendedIssues().size(), wiersze[1]);
    }

    static <T> T run(javafx.concurrent.Task<T> task) throws Exception {
        // Task.run executes the task on the calling thread. get then returns its value, or throws
        // ExecutionException if the task failed.
        task.run();
        return task.get();
    }

    // --- helpers ---

    static javafx.scene.Parent formWindow(FakturaFormController controller) {
        // The form's scene root, searched for the label of the validation summary.
        return controller.getCurrentStage().getScene().getRoot();
    }

    /** The invoice as the main window's table holds it (the row its actions are given). */
    static FakturaDb tableRow(FakturaDb f) {
        // Searches by NIP alone and picks the row with the same id; orElseThrow fails if the
        // search does not return it.
        var criteria = new eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria();
        criteria.setKontekstNip(NIP);
        return service(FakturaService.class).findByCriteria(criteria).getItems().stream()
                .filter(r -> r.getId() == f.getId()).findFirst().orElseThrow();
    }

    static void buyer(FakturaDb m) {
        // The same buyer for every invoice; its NIP comes from ProgramDb.
        m.setNabywcaNip(ProgramDb.KONTRAHENT);
        m.setNabywcaNazwa("Odbiorca S.A.");
        m.setNabywcaAdresKodKraju("PL");
        m.setNabywcaAdresL1("ul. Długa 2, 00-002 Warszawa");
    }

    /** The advance invoice's fill: a buyer, an advance of 1000.00 net and the ordered machine of 5000.00 net. */
    private static void advanceForMachine(FakturaDb m) {
        buyer(m);
        m.getPozycje().add(position("Zaliczka na dostawę", "1", "1000.00", "23"));
        // The ordered item is one machine at 5000.00 net with VAT 1150.00, which is 23% of
        // 5000.00. Its value and VAT are set directly rather than computed.
        FakturaZamowienieWiersz w = new FakturaZamowienieWiersz();
        w.setNazwa("Maszyna");
        w.setJednostkaMiary("szt");
        w.setIlosc(BigDecimal.ONE);
        w.setCenaNetto(new BigDecimal("5000.00"));
        w.setWartoscNetto(new BigDecimal("5000.00"));
        w.setKwotaVat(new BigDecimal("1150.00"));
        w.setStawkaVat("23");
        m.getZamowienie().getWiersze().add(w);
    }

    /**
     * Quantity and price are parsed from strings, so their scale follows the literal. Position
     * value and VAT are not set here; assertValidXml reads the stored value after save.
     */
    static FakturaPozycja position(String nazwa, String ilosc, String cenaNetto, String stawka) {
        FakturaPozycja p = new FakturaPozycja();
        p.setNazwa(nazwa);
        p.setJednostkaMiary("szt");
        p.setIlosc(new BigDecimal(ilosc));
        p.setCenaNetto(new BigDecimal(cenaNetto));
        p.setStawkaVat(stawka);
        return p;
    }

    /**
     * The controller arrives as Object and each caller casts it to its own form's controller.
     * Allowing checked exceptions lets the prepare methods be passed as lambdas.
     */
    interface Prepare {
        void accept(Object controller) throws Exception;
    }

    /**
     * Applied to the form's model on the FX thread, after the number is known and before save.
     */
    interface Fill {
        void accept(FakturaDb model) throws Exception;
    }

    /** Opens the form, lets the controller prepare it, fills the model, presses save, and waits for the stored invoice. */
    static FakturaDb issue(String fxml, Prepare prepare, Fill fill) throws Exception {
        // Uses a no-op ui step for forms that need no control pressed.
        return issue(fxml, prepare, fill, root -> { });
    }

    /**
     * Gets the form's scene root after fill, to work controls that the model alone does not set.
     */
    interface Ui {
        void accept(javafx.scene.Parent root) throws Exception;
    }

    /** Chooses the advance invoice in the settlement form's list and presses "add from list". */
    @SuppressWarnings("unchecked")
    static void pickAdvance(javafx.scene.Parent root, String numer) {
        // The advance list is the first ComboBox whose items are invoices. orElseThrow fails when
        // that list is empty, e.g. when no advance invoice is stored.
        javafx.scene.control.ComboBox<FakturaDb> combo = (javafx.scene.control.ComboBox<FakturaDb>) nodes(root).stream()
                .filter(n -> n instanceof javafx.scene.control.ComboBox<?> c && !c.getItems().isEmpty()
                        && c.getItems().get(0) instanceof FakturaDb)
                .findFirst().orElseThrow();
        // Selecting alone does not link the advance; the add button below must also be fired.
        combo.setValue(combo.getItems().stream().filter(f -> numer.equals(f.getNumerFaktury())).findFirst().orElseThrow());
        // The button is found by its localized label from the resource bundle, so the search
        // follows the bundle's text.
        String label = app.getResourceBundle().getString("button.addAdvanceFromList");
        nodes(root).stream().filter(n -> n instanceof javafx.scene.control.Button b && label.equals(b.getText()))
                .map(javafx.scene.control.Button.class::cast).findFirst().orElseThrow().fire();
    }

    /**
     * Iterative depth-first walk with a stack over the whole scene graph. Results are used with
     * findFirst or anyMatch.
     */
    static List<javafx.scene.Node> nodes(javafx.scene.Parent root) {
        List<javafx.scene.Node> all = new ArrayList<>();
        java.util.ArrayDeque<javafx.scene.Node> todo = new java.util.ArrayDeque<>(List.of(root));
        while (!todo.isEmpty()) {
            javafx.scene.Node n = todo.pop();
            all.add(n);
            // A TitledPane's or ScrollPane's content is pushed explicitly besides the children, so
            // nodes inside them are also reached.
            if (n instanceof javafx.scene.control.TitledPane t && t.getContent() != null) {
                todo.push(t.getContent());
            }
            if (n instanceof javafx.scene.control.ScrollPane sp && sp.getContent() != null) {
                todo.push(sp.getContent());
            }
            if (n instanceof javafx.scene.Parent p) {
                p.getChildrenUnmodifiable().forEach(todo::push);
            }
        }
        return all;
    }

    /**
     * Works for every form kind. The number may come from the form itself or from the auto-number
     * button, and the new invoice is found by count and id.
     */
    static FakturaDb issue(String fxml, Prepare prepare, Fill fill, Ui ui) throws Exception {
        FakturaService faktury = service(FakturaService.class);
        // A rise in this count is the only sign here that save stored the invoice.
        int before = faktury.findAllByNip(NIP).size();
        ViewHelper vh = onFx(() -> {
            ViewHelper v = app.loadStage(fxml);
            prepare.accept(v.getController());
            v.getStage().show();
            return v;
        });
        var controller = (eu.ixrifen.eu.ewkadesktop.controllers.abstracts.AbstractFormController<FakturaDb, ?>) vh.getController();
        // the VAT form suggests a number by itself; the others number on the auto-number button
        Thread.sleep(700);
        // Fires the auto-number button only when the form left the number blank; forms that
        // suggested one keep it.
        onFx(() -> {
            String n = controller.getFormBuilder().getModel().getNumerFaktury();
            if (n == null || n.isBlank()) {
                ((javafx.scene.control.Button) vh.getStage().getScene().lookup("#btnAutoNumberFaktury")).fire();
            }
            return null;
        });
        // Polls the number on the FX thread; onFxQuiet turns a failure into false so the wait
        // keeps polling.
        waitFor(() -> onFxQuiet(() -> {
            String n = controller.getFormBuilder().getModel().getNumerFaktury();
            return n != null && !n.isBlank();
        }), "suggested number");
        // Fill and ui run in one FX call, so the ui step sees the filled model, e.g. the
        // settlement's position before an advance is added.
        onFx(() -> {
            fill.accept(controller.getFormBuilder().getModel());
            ui.accept(vh.getStage().getScene().getRoot());
            return null;
        });
        // as a user would: the rebuilt form is laid out before save is pressed
        Thread.sleep(300);
        onFx(() -> {
            controller.save(null);
            return null;
        });
        // Read only for the failure message below, so a timed-out wait shows why the form refused
        // to save.
        List<String> formErrors = onFx(() -> controller.getFormBuilder().getValidator().getValidationResult()
                .getMessages().stream().map(net.synedra.validatorfx.ValidationMessage::getText).toList());
        waitFor(() -> faktury.findAllByNip(NIP).size() > before, "saved invoice; notifications: " + notifications + ", form: " + formErrors);
        // The newest invoice is the one with the highest id, so this relies on ids growing with
        // each insert.
        FakturaDb zapisana = faktury.findAllByNip(NIP).stream()
                .max(java.util.Comparator.comparingLong(FakturaDb::getId)).orElseThrow();
        onFx(() -> {
            vh.getStage().close();
            return null;
        });
        // Re-read by id so the result reflects the stored state.
        return faktury.findById(zapisana.getId());
    }

    /**
     * setScale(2) brings stored values to two decimals before equals, which compares scale too. It
     * throws ArithmeticException if a value has nonzero digits beyond the second decimal.
     */
    static void assertSums(FakturaDb f, String netto, String vat, String brutto) {
        assertEquals(new BigDecimal(netto), f.getSumaNetto().setScale(2), "netto " + f.getNumerFaktury());
        assertEquals(new BigDecimal(vat), f.getSumaVat().setScale(2), "VAT " + f.getNumerFaktury());
        assertEquals(new BigDecimal(brutto), f.getKwotaOgol().setScale(2), "brutto " + f.getNumerFaktury());
    }

    /**
     * Reads the XML stored with the invoice. It checks that the XML passes the mapper's
     * validation, maps it back to an invoice and compares the fields that the stored invoice and
     * the XML both carry.
     */
    static String assertValidXml(FakturaDb f) throws Exception {
        FakturaMapperService mapper = service(FakturaMapperService.class);
        String xml = service(FakturaService.class).getXmlContent(f.getId());
        assertNotNull(xml);
        assertEquals(List.of(), mapper.validate(mapper.fromXml(xml)), xml);
        // and the XML reads back into the same invoice
        FakturaDb back = mapper.mapToFakturaDb(mapper.fromXml(xml));
        assertEquals(f.getNumerFaktury(), back.getNumerFaktury());
        assertEquals(f.getRodzajFaktury(), back.getRodzajFaktury());
        assertEquals(f.getNabywcaNip(), back.getNabywcaNip());
        assertEquals(f.getDataWystawienia(), back.getDataWystawienia());
        assertEquals(f.getKwotaOgol().setScale(2), back.getKwotaOgol().setScale(2), "P_15 " + xml);
        // HeaderRateBuckets sums the header's per-rate net and VAT amounts, so both sides are
        // compared as totals over all rates.
        assertEquals(HeaderRateBuckets.sumaNetto(f).setScale(2), HeaderRateBuckets.sumaNetto(back).setScale(2), "P_13 " + xml);
        assertEquals(HeaderRateBuckets.sumaVat(f).setScale(2), HeaderRateBuckets.sumaVat(back).setScale(2), "P_14 " + xml);
        assertEquals(f.getPozycje().size(), back.getPozycje().size(), xml);
        assertEquals(List.copyOf(f.getFakturyZaliczkowe()), List.copyOf(back.getFakturyZaliczkowe()));
        assertEquals(f.getNumerFakturyKorygowanej(), back.getNumerFakturyKorygowanej());
        assertEquals(f.getNumerKsefFakturyKorygowanej(), back.getNumerKsefFakturyKorygowanej());
        assertEquals(f.getPrzyczynaKorekty(), back.getPrzyczynaKorekty());
        for (int i = 0; i < f.getPozycje().size(); i++) {
            FakturaPozycja a = f.getPozycje().get(i);
            FakturaPozycja b = back.getPozycje().get(i);
            assertEquals(a.getNazwa(), b.getNazwa());
            // compareTo ignores scale, so 2 and 2.000 from the XML count as equal.
            assertEquals(0, a.getIlosc().compareTo(b.getIlosc()), "P_8B " + xml);
            assertEquals(0, a.getWartoscNetto().compareTo(b.getWartoscNetto()), "P_11 " + xml);
            assertEquals(a.getStawkaVat(), b.getStawkaVat());
        }
        // Returned so callers can look for single elements in the XML.
        return xml;
    }

    /**
     * Lets waitFor poll a check that must run on the FX thread. Any exception counts as "not yet"
     * rather than ending the wait.
     */
    static Boolean onFxQuiet(Callable<Boolean> action) {
        try {
            return onFx(action);
        } catch (Exception e) {
            return false;
        }
    }
}
