/*
 * Drives the program's KSeF services end to end against a KsefServerStub that holds a random
 * token, on a ProgramDb kept in a temporary home. start creates two contexts, the company and a
 * supplier, both storing that token, and selects the company. Services are looked up from db on
 * each use. All tests share one server and one database and rely on no order, so each creates
 * drafts with distinct numbers. The single online send that several tests need is made lazily by
 * wyslana() and cached. odDostawcy selects the supplier only for its own send and always selects
 * the company again afterwards.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.ProgramDb;
import eu.ixrifen.eu.ewkadesktop.controllers.faktura.sections.FakturaCalculator;
import eu.ixrifen.eu.ewkadesktop.controllers.ksef.KsefImportRequest;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.helpers.KontekstSellerApplier;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefBatchSendResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefImportWynik;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefPobraniePoNumerzeWynik;
import eu.ixrifen.eu.ewkadesktop.persistance.model.CertyfikatOfflineDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefAuthService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefBatchSessionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefCertificateService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefDeferredSendService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefOfflineInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefQrService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSendInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSessionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaUpoService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.akmf.ksef.sdk.client.model.session.SessionType;
import pl.akmf.ksef.sdk.client.model.session.SessionsQueryRequest;
import pl.akmf.ksef.sdk.client.model.session.SessionsQueryResponseItem;

import stubs.ksef.KsefServerStub;

/**
 * The KSeF jobs through the program's own services, as its Guice context joins them, against the
 * stand-in KSeF server on the port that src/test/resources/ksef-env.properties names. The company
 * (context) holds its KSeF token as the program stores it; a second context, a supplier, sends the
 * purchase invoices the company then imports.
 */
class KsefJobsTest {

    /**
     * NIP is the company, NIP_DOSTAWCY the supplier whose invoices the company imports, and
     * NIP_NABYWCY a buyer that has no context of its own.
     */
    static final String NIP = "1234563218";
    static final String NIP_DOSTAWCY = "5260250274";
    static final String NIP_NABYWCY = "7740001454";
    /** Port of the stand-in KSeF server, as src/test/resources/ksef-env.properties names it. */
    static final int KSEF_PORT = 18734;
    /**
     * A fresh token for each run: the server starts with it and every context stores it, so any
     * other value given to testujToken is refused.
     */
    static final String KSEF_TOKEN = "ksef-token-" + UUID.randomUUID();
    /**
     * These are the leading bytes that png() requires at the start of an image.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    @TempDir
    static Path home;

    static KsefServerStub ksef;
    static ProgramDb db;
    static Kontekst firma;
    static Kontekst dostawca;
    /** The invoice sent online once, shared by the jobs that need a sent invoice. */
    static FakturaDb wyslana;

    @BeforeAll
    static void start() throws Exception {
        ksef = KsefServerStub.start(KSEF_PORT, KSEF_TOKEN);
        db = ProgramDb.bezKontekstu(home);
        firma = kontekst(NIP, "Firma Testowa sp. z o.o.", "ul. Prosta 1");
        dostawca = kontekst(NIP_DOSTAWCY, "Dostawca S.A.", "ul. Krzywa 2");
        // The company stays selected between tests, and odDostawcy restores it after switching
        // away.
        db.wybierz(firma);
    }

    @AfterAll
    static void stop() {
        // The null checks cover a start that failed part way through.
        if (db != null) {
            db.close();
        }
        if (ksef != null) {
            ksef.close();
        }
    }

    static <T> T get(Class<T> type) {
        return db.get(type);
    }

    static Kontekst kontekst(String nip, String nazwa, String ulica) {
        Kontekst k = new Kontekst();
        k.setNip(nip);
        k.setNazwa(nazwa);
        k.setAdresKodKraju("PL");
        k.setAdresL1(ulica);
        k.setAdresL2("00-001 Warszawa");
        k.setToken(KSEF_TOKEN);
        get(KontekstService.class).create(k);
        // The context is read back by NIP after create, so the caller gets the stored record
        // rather than the object it passed in.
        return get(KontekstService.class).findByNip(nip);
    }

    /** A draft VAT invoice of the context, sums as the invoice form computes them, saved through FakturaService. */
    static FakturaDb szkic(Kontekst sprzedawca, String nabywcaNip, String numer, LocalDate data, String netto) {
        FakturaDb f = new FakturaDb();
        f.setKontekstNip(sprzedawca.getNip());
        f.setRodzajFaktury("VAT");
        f.setKodWaluty("PLN");
        f.setVatCalculationMode(VatCalculationMode.FROM_NET);
        // Copies the seller's data from the context onto the invoice.
        KontekstSellerApplier.applyTo(f, sprzedawca);
        f.setNabywcaNip(nabywcaNip);
        f.setNabywcaNazwa("Nabywca " + nabywcaNip);
        f.setNabywcaAdresKodKraju("PL");
        f.setNabywcaAdresL1("ul. Długa 3");
        f.setNabywcaAdresL2("00-002 Warszawa");
        f.setNumerFaktury(numer);
        f.setDataWystawienia(data);
        f.setDataSprzedazy(data);
        f.setLocalStatus(LocalStatus.DRAFT);
        FakturaPozycja p = new FakturaPozycja();
        // Each item gets its own random UUID.
        p.setUuId(UUID.randomUUID().toString());
        p.setNazwa("Usługa");
        p.setJednostkaMiary("szt");
        p.setIlosc(BigDecimal.ONE);
        p.setCenaNetto(new BigDecimal(netto));
        p.setStawkaVat("23");
        p.setWaluta("PLN");
        p.setDataDostawy(data);
        f.getPozycje().add(p);
        // Totals are computed before saving, so the stored invoice agrees with its single item.
        new FakturaCalculator().recalculateTotals(f);
        return get(FakturaService.class).create(f);
    }

    static FakturaDb zBazy(FakturaDb f) {
        return get(FakturaService.class).findById(f.getId());
    }

    /** The company's invoice sent online once through KsefSendInvoiceService. */
    static synchronized FakturaDb wyslana() throws Exception {
        // Only the first caller sends. Every later test gets the same cached invoice, and KSeF
        // holds one copy of it; synchronized keeps this true if tests run in parallel.
        if (wyslana == null) {
            FakturaDb szkic = szkic(firma, NIP_NABYWCY, "FV/1/2026", LocalDate.now().minusDays(1), "100.00");
            get(KsefSendInvoiceService.class).sendOnlineInvoice(szkic);
            // The invoice is reloaded, so the KSeF number, status and metadata are taken from the
            // database.
            wyslana = zBazy(szkic);
        }
        return wyslana;
    }

    /** An offline certificate enrolled in KSeF and completed, as the certificates window does it. */
    static CertyfikatOfflineDb certyfikat(String nazwa) throws Exception {
        KsefCertificateService certyfikaty = get(KsefCertificateService.class);
        // zlozWniosek only files the request, which starts out waiting; dokonczWniosek completes
        // it by its reference number and returns the resulting record.
        CertyfikatOfflineDb wniosek = certyfikaty.zlozWniosek(nazwa);
        assertEquals(CertyfikatOfflineDb.StatusWniosku.OCZEKUJE, wniosek.getStatusWniosku());
        return certyfikaty.dokonczWniosek(wniosek.getNrRefWniosku());
    }

    static String sha256Base64Url(String xml) throws Exception {
        // Applies the same encoding as the end of the verification URL: SHA-256 over the UTF-8
        // XML, in the URL-safe Base64 alphabet without padding, so a 32-byte digest gives 43
        // characters.
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static boolean png(byte[] obraz) {
        // True only for a non-null array longer than the prefix whose leading bytes equal PNG, so
        // null or a bare prefix fails.
        return obraz != null && obraz.length > PNG.length && Arrays.equals(PNG, Arrays.copyOf(obraz, PNG.length));
    }

    // --- the jobs -----------------------------------------------------------------------------

    @Test
    void tokenAuthenticationGivesAccessToken() throws Exception {
        KsefAuthService auth = get(KsefAuthService.class);
        // Authentication must leave both an access token and a refresh token behind, and both are
        // read back below.
        assertTrue(auth.ensureAuthenticated());
        String token = auth.getToken();
        assertNotNull(token);
        assertNotNull(auth.getRefreshToken().getToken());
        // the context form's "test the token" button
        assertTrue(auth.testujToken(KSEF_TOKEN, NIP));
    }

    @Test
    void refusedTokenEndsAuthentication() {
        // Any exception type is accepted, because the check is made on the messages.
        Exception e = assertThrows(Exception.class, () -> get(KsefAuthService.class).testujToken("zly-token", NIP));
        StringBuilder komunikaty = new StringBuilder();
        // The expected text may sit on any cause, so the messages of the whole chain are joined,
        // one per line.
        for (Throwable t = e; t != null; t = t.getCause()) {
            komunikaty.append(t.getMessage()).append('\n');
        }
        assertTrue(komunikaty.toString().contains("błędnego tokenu"), komunikaty::toString);
    }

    @Test
    void sendOneInvoiceGivesKsefNumberAndUpo() throws Exception {
        FakturaDb f = wyslana();
        assertEquals(LocalStatus.ISSUED, f.getLocalStatus());
        assertNotNull(f.getNumerKSeF());
        // A KSeF number begins with the seller's NIP and a dash.
        assertTrue(f.getNumerKSeF().startsWith(NIP + "-"), f.getNumerKSeF());
        String upo = get(FakturaUpoService.class).getStoredUpoXml(f.getId());
        assertNotNull(upo, "UPO");
        // The stored UPO must name the invoice's KSeF number.
        assertTrue(upo.contains(f.getNumerKSeF()), upo);
    }

    @Test
    void batchSessionSendsEveryInvoice() throws Exception {
        LocalDate data = LocalDate.now().minusDays(2);
        List<FakturaDb> faktury = List.of(szkic(firma, NIP_NABYWCY, "FV/10/2026", data, "200.00"),
                szkic(firma, NIP_NABYWCY, "FV/11/2026", data, "300.00"));
        // The progress callback is ignored.
        KsefBatchSendResult wynik = get(KsefBatchSessionService.class).sendInvoicesInBatchSession(faktury, firma, m -> { });
        assertEquals(KsefBatchSendResult.Tryb.SESJA_WSADOWA, wynik.tryb());
        assertEquals(2, wynik.successCount(), wynik::toString);
        for (FakturaDb f : faktury) {
            // Status and number are read from the database for each invoice.
            FakturaDb zapisana = zBazy(f);
            assertEquals(LocalStatus.ISSUED, zapisana.getLocalStatus(), f.getNumerFaktury());
            assertTrue(zapisana.getNumerKSeF() != null && zapisana.getNumerKSeF().startsWith(NIP + "-"),
                    zapisana.getNumerKSeF());
        }
    }

    @Test
    void sessionsListHoldsTheSendSession() throws Exception {
        // The online send stores its session reference in the invoice metadata.
        String sesja = wyslana().getMetadata().get("sessionReferenceNumber");
        assertNotNull(sesja);
        SessionsQueryRequest zapytanie = new SessionsQueryRequest();
        zapytanie.setSessionType(SessionType.ONLINE);
        List<SessionsQueryResponseItem> sesje = get(KsefSessionService.class).getSessions(zapytanie, 10, null).getSessions();
        // The session must appear in the list of online sessions and must hold exactly one
        // invoice, the one that wyslana() sent.
        assertTrue(sesje.stream().anyMatch(s -> sesja.equals(s.getReferenceNumber())), sesje::toString);
        assertEquals(1, get(KsefSessionService.class).getSessionInvoices(sesja, null, 10, false).getInvoices().size());
    }

    @Test
    void importByDateRangeAndByKsefNumber() throws Exception {
        // The supplier, another context of the program, sends the company an invoice; the company
        // imports its purchases of the last days (KSeF finds them by the date it stored them).
        LocalDate wczoraj = LocalDate.now().minusDays(1);
        // Sent before the import and dated yesterday, so it falls in the range from yesterday to
        // today.
        String numerPierwszej = odDostawcy("Z/1/2026", "50.00");
        KsefImporter importer = get(KsefImporter.class);
        KsefImportWynik wynik = importer.importuj(new KsefImportRequest(wczoraj, LocalDate.now(), false, true, false, false),
                m -> { });
        // Exactly one invoice is fetched, because the second supplier invoice is sent only after
        // this import.
        assertEquals(1, wynik.liczbaPobranych(), wynik::toString);
        FakturaDb zakup = get(FakturaService.class).findByNumerKsef(numerPierwszej, NIP);
        assertNotNull(zakup);
        assertEquals("Z/1/2026", zakup.getNumerFaktury());
        assertEquals(NIP_DOSTAWCY, zakup.getSprzedawcaNip());

        // A later invoice, fetched by its KSeF number as the "by number" window does.
        String numerDrugiej = odDostawcy("Z/2/2026", "70.00");
        // A reservation must be taken before fetching by number, and trwa() must be false once the
        // fetch has ended.
        assertTrue(importer.zarezerwuj());
        KsefPobraniePoNumerzeWynik poNumerze = importer.pobierzPoNumerzeZarezerwowane(numerDrugiej, false, m -> { });
        // nowa() is true because this invoice had not been imported before.
        assertTrue(poNumerze.pobranie().nowa());
        assertEquals("Z/2/2026", poNumerze.pobranie().faktura().getNumerFaktury());
        assertEquals(numerDrugiej, get(FakturaService.class).findByNumerKsef(numerDrugiej, NIP).getNumerKSeF());
        assertFalse(importer.trwa());
    }

    /** The supplier's invoice to the company, sent by the program in the supplier's context; its KSeF number. */
    static String odDostawcy(String numer, String netto) throws Exception {
        // The draft is saved while the company is still selected. The supplier is selected only
        // for the send, and finally selects the company again even if the send fails.
        FakturaDb f = szkic(dostawca, NIP, numer, LocalDate.now().minusDays(1), netto);
        db.wybierz(dostawca);
        try {
            get(KsefSendInvoiceService.class).sendOnlineInvoice(f);
        } finally {
            db.wybierz(firma);
        }
        // The KSeF number is read from the database after the send.
        String numerKsef = zBazy(f).getNumerKSeF();
        assertNotNull(numerKsef);
        return numerKsef;
    }

    @Test
    void offlineInvoiceAndItsDeferredSend() throws Exception {
        CertyfikatOfflineDb certyfikat = certyfikat("Offline do faktur");
        // Once an issued certificate exists, the company must report that it is ready to issue
        // offline.
        assertTrue(get(KsefOfflineInvoiceService.class).gotowyDoWystawianiaOffline(NIP));

        FakturaDb szkic = szkic(firma, NIP_NABYWCY, "FV/OFF/1/2026", LocalDate.now(), "400.00");
        // Issuing offline returns both QR images and the issued XML, which are compared below.
        KsefOfflineInvoiceService.WynikWystawienia offline = get(KsefOfflineInvoiceService.class).wystawOffline(szkic, NIP);
        assertTrue(png(offline.kodI()), "QR I");
        assertTrue(png(offline.kodII()), "QR II");
        FakturaDb wystawiona = zBazy(szkic);
        assertEquals(LocalStatus.ISSUED_OFFLINE, wystawiona.getLocalStatus());
        // The invoice records the serial number of the certificate issued just above.
        assertEquals(certyfikat.getNumerSeryjny(), wystawiona.getCertyfikatOfflineNumer());

        KsefDeferredSendService zalegle = get(KsefDeferredSendService.class);
        // Only this invoice waits for the deferred send, so the list holds its id alone.
        assertEquals(List.of(szkic.getId()), zalegle.doWyslania(NIP).stream().map(FakturaDb::getId).toList());
        KsefBatchSendResult wynik = zalegle.wyslijZalegle(NIP, m -> { });
        assertEquals(1, wynik.successCount(), wynik::toString);
        FakturaDb wyslanaOffline = zBazy(szkic);
        assertEquals(LocalStatus.ISSUED, wyslanaOffline.getLocalStatus());
        assertNotNull(wyslanaOffline.getNumerKSeF());
        // the document KSeF holds is the one issued offline, whose hash the printed QR code carries
        assertEquals(offline.invoiceXml(), get(FakturaService.class).getStoredXmlContent(szkic.getId()));
        // After the deferred send, nothing remains waiting.
        assertEquals(0, zalegle.liczbaDoWyslania(NIP));
    }

    @Test
    void qrCodeOfSentInvoiceCarriesItsHash() throws Exception {
        FakturaDb f = wyslana();
        KsefQrService qr = get(KsefQrService.class);
        assertTrue(png(qr.generateInvoiceQrCode(NIP, f)));
        // The invoiceHash stored in the metadata feeds the URL, and the URL must end with a hash
        // recomputed from the stored XML, so the metadata and the stored document must agree.
        String skrot = f.getMetadata().get("invoiceHash");
        String url = qr.invoiceVerificationUrl(NIP, f.getDataWystawienia(), skrot);
        // The URL points at the local server on KSEF_PORT, under /qr/.
        assertTrue(url.startsWith("http://localhost:" + KSEF_PORT + "/qr/"), url);
        assertTrue(url.contains(NIP), url);
        assertTrue(url.endsWith(sha256Base64Url(get(FakturaService.class).getStoredXmlContent(f.getId()))), url);
    }

    @Test
    void certificateEnrolmentListAndRevoke() throws Exception {
        CertyfikatOfflineDb wydany = certyfikat("Certyfikat testowy");
        assertEquals(CertyfikatOfflineDb.StatusWniosku.WYSTAWIONY, wydany.getStatusWniosku());
        // A completed enrolment carries a serial number that does not begin with WNIOSEK:.
        assertFalse(wydany.getNumerSeryjny().startsWith("WNIOSEK:"), wydany.getNumerSeryjny());
        assertNotNull(wydany.getCertyfikatDer());
        KsefCertificateService certyfikaty = get(KsefCertificateService.class);
        assertTrue(certyfikaty.certyfikaty(NIP).stream().anyMatch(c -> wydany.getNumerSeryjny().equals(c.getNumerSeryjny())));
        // kluczPrywatny must return a key for the issued certificate.
        assertNotNull(certyfikaty.kluczPrywatny(wydany));

        certyfikaty.uniewaznij(wydany);
        // After the revoke, every local record with this serial number is marked as revoked.
        assertTrue(certyfikaty.certyfikaty(NIP).stream()
                .filter(c -> wydany.getNumerSeryjny().equals(c.getNumerSeryjny()))
                .allMatch(CertyfikatOfflineDb::isUniewazniony));
        // KSeF no longer holds it as active: a second revoke is refused
        assertThrows(Exception.class, () -> certyfikaty.uniewaznij(wydany));
    }
}
