/*
 * Sends invoices to KSeF through interactive online sessions and records each outcome on its
 * FakturaDb. A single send gets encryption data, authenticates and opens a session with that key.
 * It then encrypts and sends the XML in sendStep, polls the invoice status in awaitAndPersist, and
 * closes the session in a finally block. sendOnlineInvoices handles a list in two phases: every
 * send first, in input order, with 429 waits and session takeovers counted in one BudzetPaczki;
 * then one status poll per sent invoice. Lists over 50 go to the batch session service.
 * resolveUnconfirmedStatus later re-queries an invoice whose outcome stayed unknown, using
 * references kept in its metadata.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.google.inject.Inject;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;

import eu.ixrifen.eu.ewkadesktop.biz.interfaces.ksef.ExtendedKsefClient;
import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefSendInvoiceException;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefStatusPendingException;
import eu.ixrifen.eu.ewkadesktop.helpers.KsefApiErrorInspector;
import eu.ixrifen.eu.ewkadesktop.helpers.KsefRateLimiter;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefBatchSendItemResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefBatchSendResult;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.crypto.CryptoReader;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefAuthService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefBatchSessionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSendInvoiceService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSessionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaUpoService;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCSException;

import pl.akmf.ksef.sdk.api.builders.session.SendInvoiceOnlineSessionRequestBuilder;
import pl.akmf.ksef.sdk.client.interfaces.CryptographyService;
import pl.akmf.ksef.sdk.client.interfaces.SignatureService;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
import pl.akmf.ksef.sdk.client.model.session.FileMetadata;
import pl.akmf.ksef.sdk.client.model.session.SchemaVersion;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoiceStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoicesResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionValue;
import pl.akmf.ksef.sdk.client.model.session.SystemCode;
import pl.akmf.ksef.sdk.client.model.session.online.SendInvoiceOnlineSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.online.SendInvoiceResponse;

/**
 * Holds per-instance settings (poll delay and retries, four limiters) and a settable kontekst.
 * Every public send reads the kontekst through requireContextSnapshot before doing any network
 * work, except the empty-list shortcut in sendOnlineInvoices.
 */
@Slf4j
public class KsefSendInvoiceServiceImpl implements KsefSendInvoiceService {

    /** Ile odmów z powodu limitu zapytań (429) zniesiemy w jednej paczce, zanim ją przerwiemy. */
    private static final int MAX_ODMOW_LIMITU_NA_PACZKE = 3;
    /** Ile razy w paczce otwieramy nową sesję po niedostępności bieżącej, zanim dajemy za wygraną. */
    private static final int MAX_PRZEJEC_SESJI_NA_PACZKE = 2;
    /** Jednorazowe czekanie po 429 dłuższe niż to przerywa paczkę. */
    private static final java.time.Duration MAKS_JEDNORAZOWE_CZEKANIE =
            java.time.Duration.ofMinutes(2);
    /** Gdy KSeF zwraca 429, ale nie podaje czasu czekania. */
    private static final java.time.Duration DOMYSLNE_CZEKANIE_PO_429 =
            java.time.Duration.ofSeconds(60);

    /**
     * Pause between status polls. With 24 retries the poller makes at most 25 calls and waits 24 ×
     * 5 s = 120 s in total, plus the time of the calls themselves, before it treats the invoice as
     * still pending.
     */
    private java.time.Duration statusPollDelay = java.time.Duration.ofSeconds(5);

    // Limity zapytań KSeF
    private KsefRateLimiter limiterWysylki = KsefRateLimiter.dlaWysylkiFaktur();
    /**
     * Each limiter's przepustka is called just before its own kind of request. This one gates
     * status reads: once per invoice in phase two of a list send, and once per single-reference
     * check in resolveUnconfirmedStatus.
     */
    private KsefRateLimiter limiterStatusu = KsefRateLimiter.dlaStatusuFaktur();
    /**
     * Gates only the extra sessions opened after KSeF reports the current session unavailable. The
     * first session of each send is opened without it.
     */
    private KsefRateLimiter limiterSesji = KsefRateLimiter.dlaOtwieraniaSesji();
    /**
     * Gates each page request made while searching a session's invoice list.
     */
    private KsefRateLimiter limiterListySesji = KsefRateLimiter.dlaListyFakturSesji();

    /**
     * Page size sent with every session-invoice list request.
     */
    private static final int STRONA_LISTY_SESJI = 1000;

    /**
     * Caps the list search at 16 pages. With 1000 entries per page, at most 16 000 entries are
     * scanned before the invoice counts as not found.
     */
    private static final int MAX_STRON_LISTY_SESJI = 16;

    /**
     * Number of retries after the first status read, not the total number of calls.
     */
    private int statusPollMaxRetries = 24;

    @Inject
    private ExtendedKsefClient kSeFClient;
    @Inject
    private SignatureService signatureService;
    @Inject
    private CryptographyService cryptographyService;
    @Inject
    private CryptoReader cryptoReader;
    @Inject
    private FakturaMapperService fakturaMapperService;
    @Inject
    private FakturaService fakturaService;
    @Inject
    private FakturaUpoService fakturaUpoService;
    /**
     * Opens and closes online sessions, reads session status and pages through a session's
     * invoices.
     */
    @Inject
    private KsefSessionService sessionService;
    @Inject
    private KsefAuthService authService;
    /**
     * Turns the caller's FakturaDb into the entity and XML that are actually sent.
     */
    @Inject
    private KsefInvoicePreparer invoicePreparer;
    /**
     * Used only by sendInvoices, for lists of more than 50 invoices.
     */
    @Inject
    private KsefBatchSessionService batchSessionService;

    /**
     * Must carry a non-blank NIP before any send; requireContextSnapshot throws with code 0
     * otherwise.
     */
    @Getter
    @Setter
    private Kontekst kontekst;

    /**
     * Single-invoice send. The encryption data is fetched before authentication, and the same key
     * opens the session and encrypts the invoice. The session is closed in finally, so rejections,
     * polling timeouts and I/O errors reach the caller only after the close attempt.
     */
    @Override
    public void sendOnlineInvoice(FakturaDb fakturaDb) throws ApiException, JAXBException, CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, OperatorCreationException, PKCSException, InterruptedException, KsefSendInvoiceException {
        // The NIP is only logged here, but the call throws before any key, token or session is
        // requested if the context is missing.
        log.debug("Wysyłka pojedyncza w kontekście NIP {}", requireContextSnapshot().getNip());

        log.debug("Przygotowywanie danych kryptograficznych...");
        // A new key and IV are obtained on each call. They must be the ones the session was opened
        // with, or KSeF cannot decrypt the invoice.
        EncryptionData encryptionData = cryptographyService.getEncryptionData();

        log.debug("Weryfikacja autoryzacji...");
        authService.ensureAuthenticated();

        // The session is opened after authentication. If opening fails, the try block is never
        // entered and there is nothing to close.
        String sessionRef = openOnlineSessionForFa(encryptionData);
        try {
            // A null correction hash marks an ordinary send, so offline mode then depends only on
            // the invoice's own flag.
            SentInvoice sent = sendStep(fakturaDb, sessionRef, encryptionData, null);
            awaitAndPersist(sent, sessionRef);
        } finally {
            // Runs on success and on failure alike. A failed close is only logged, so it never
            // replaces the exception that is already propagating.
            closeSessionBestEffort(sessionRef);
        }
    }

    /** Wysyła korektę techniczną odrzuconej faktury offline. */
    @Override
    public void sendOfflineTechnicalCorrection(FakturaDb fakturaDb, String skrotOdrzuconej) throws ApiException, JAXBException, CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, OperatorCreationException, PKCSException, InterruptedException, KsefSendInvoiceException {
        // Checked before the context and before any network call, so a missing hash costs no
        // session.
        if (skrotOdrzuconej == null || skrotOdrzuconej.isBlank()) {
            // Code 0 marks errors detected locally, the same convention requireContextSnapshot
            // uses.
            throw new KsefSendInvoiceException(0,
                    "Korekta techniczna wymaga skrótu odrzuconego dokumentu — bez niego KSeF nie powiąże jej z fakturą, którą ma u siebie kontrahent.");
        }
        log.info("Korekta techniczna faktury {} w kontekście NIP {}", fakturaDb.getNumerFaktury(), requireContextSnapshot().getNip());

        EncryptionData encryptionData = cryptographyService.getEncryptionData();
        authService.ensureAuthenticated();
        String sessionRef = openOnlineSessionForFa(encryptionData);
        try {
            // Passing the hash sets the correction flag in the preparer, forces offline mode and
            // fills the corrected-invoice hash in the request.
            SentInvoice sent = sendStep(fakturaDb, sessionRef, encryptionData, skrotOdrzuconej);
            awaitAndPersist(sent, sessionRef);
        } finally {
            closeSessionBestEffort(sessionRef);
        }
    }

    /**
     * Chooses the sending mode by list size: 51 or more invoices go to a batch ZIP session, 0 to
     * 50 go to one interactive session. A null list counts as 0, ends up in sendOnlineInvoices and
     * yields an empty result.
     */
    @Override
    public KsefBatchSendResult sendInvoices(List<FakturaDb> faktury, java.util.function.Consumer<String> postep) throws ApiException, JAXBException, CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, OperatorCreationException, PKCSException, InterruptedException, KsefSendInvoiceException {
        int ile = faktury == null ? 0 : faktury.size();
        if (ile > 50) {
            log.info("Wysyłka {} faktur — tryb: sesja wsadowa (paczka ZIP)", ile);
            // The batch path checks the context before delegating and hands the progress callback
            // on unchanged.
            return batchSessionService.sendInvoicesInBatchSession(faktury, requireContextSnapshot(), postep);
        }
        log.info("Wysyłka {} faktur — tryb: sesja interaktywna", ile);
        // The interactive path reports progress once, before sending; there are no per-invoice
        // callbacks.
        if (postep != null) {
            postep.accept("Wysyłanie " + ile + " faktur w jednej sesji KSeF...");
        }
        return sendOnlineInvoices(faktury);
    }

    @Override
    public KsefBatchSendResult sendOnlineInvoices(List<FakturaDb> faktury) throws ApiException, JAXBException, CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, OperatorCreationException, PKCSException, InterruptedException, KsefSendInvoiceException {
        // An empty or null list returns at once with no session reference. No context check, key
        // or authentication takes place.
        if (faktury == null || faktury.isEmpty()) {
            return new KsefBatchSendResult(null, List.of());
        }

        log.debug("Wysyłka wsadowa ({} faktur) w kontekście NIP {}", faktury.size(), requireContextSnapshot().getNip());

        log.debug("Przygotowywanie danych kryptograficznych (wsadowo, {} faktur)...", faktury.size());
        EncryptionData encryptionData = cryptographyService.getEncryptionData();

        log.debug("Weryfikacja autoryzacji...");
        authService.ensureAuthenticated();

        // Kolejne sesje dochodzą, gdy KSeF zgłosi niedostępność bieżącej; klucz jest wspólny.
        List<String> sesje = new java.util.ArrayList<>();
        // All invoices share one key. Sessions opened after an unavailability report are appended,
        // so the last element is always the session currently receiving invoices.
        String sessionRef = openOnlineSessionForFa(encryptionData);
        sesje.add(sessionRef);

        int total = faktury.size();
        // Indexed by input position, so the results keep the caller's order even though phase two
        // fills them in a different order. List.of at the end rejects null elements, so every slot
        // must be filled by one of the branches below.
        KsefBatchSendItemResult[] results = new KsefBatchSendItemResult[total];
        // Faktury wysłane, ale jeszcze bez ostatecznego wyniku — czekamy na nie po wysłaniu wszystkich.
        List<PendingInvoice> pending = new java.util.ArrayList<>(total);
        // One budget per call, so limits count across the whole list. A fourth 429 on any invoice,
        // or a third session takeover, stops the list.
        BudzetPaczki budzet = new BudzetPaczki();
        try {
            // ---- Faza 1: wysyłka do KSeF, w porządku wejściowym ----
            for (int i = 0; i < total; i++) {
                FakturaDb faktura = faktury.get(i);
                // A null entry is reported with ID 0 and no number.
                long id = faktura != null ? faktura.getId() : 0L;
                String numer = faktura != null ? faktura.getNumerFaktury() : null;
                log.debug("Wysyłka wsadowa (faza wysyłki): {}/{} (ID: {})", i + 1, total, id);

                try {
                    // Returns only after a successful send; waiting and session takeovers happen
                    // inside.
                    SentInvoice sent = wyslijZOdpornosciaNaLimity(faktura, sesje, encryptionData, budzet);
                    // The session is read right after the send. A takeover appends its new session
                    // before resending, so this is the session the invoice actually went into and
                    // must be polled in.
                    pending.add(new PendingInvoice(i, sent, sesje.getLast()));
                } catch (java.lang.InterruptedException przerwano) {
                    // Przerwanie to nie awaria faktury — ustawiamy flagę i wychodzimy PO domknięciu sesji.
                    Thread.currentThread().interrupt();
                    log.warn("Wysyłka przerwana na fakturze {} — pozostałe nie były próbowane", id);
                    // The invoice being sent at the moment of the interruption did not reach KSeF,
                    // so it is reported as a failure with no error code.
                    results[i] = KsefBatchSendItemResult.failure(id, numer, null,
                            "Wysyłka przerwana — faktura nie była wysłana");
                    // Every later index is given a "not sent" result so that no slot stays null.
                    oznaczNiepodjete(faktury, results, i + 1);
                    break;
                } catch (KsefLimitPaczkiException limit) {
                    // Blokada limitu — dalsze wysyłki w tej paczce są bez sensu.
                    log.warn("Przerwanie paczki: {}", limit.getMessage());
                    // The message explains the limit that stopped the list, for example a 429 wait
                    // longer than two minutes.
                    results[i] = KsefBatchSendItemResult.failure(id, numer, null, limit.getMessage());
                    oznaczNiepodjete(faktury, results, i + 1);
                    break;
                } catch (Exception e) {
                    log.error("Błąd wysyłki faktury {} do sesji {}", id, sesje.getLast(), e);
                    // Any other error fails only this invoice. The loop then continues with the
                    // next one in the current session.
                    results[i] = KsefBatchSendItemResult.failure(id, numer, null, e.getMessage());
                }
            }

            // ---- Faza 2: odpytywanie o status — sesje zawsze domykane ----
            for (PendingInvoice p : pending) {
                FakturaDb faktura = p.sent().faktura();
                long id = faktura.getId();
                String numer = faktura.getNumerFaktury();
                log.debug("Wysyłka wsadowa (faza statusu): faktura ID {}", id);
                try {
                    // One limiter pass per invoice; the retries inside awaitAndPersist are not
                    // gated individually.
                    limiterStatusu.przepustka();
                    // On success awaitAndPersist has already saved the number, status and XML.
                    String ksefNumber = awaitAndPersist(p.sent(), p.sessionRef());
                    results[p.index()] = KsefBatchSendItemResult.success(id, numer, ksefNumber);
                }
                catch (KsefSendInvoiceException e) {
                    // awaitAndPersist has already saved the entity before throwing. Depending on
                    // the rejection, it is ERROR or, for a duplicate with an original number,
                    // ISSUED.
                    log.warn("Faktura {} odrzucona przez KSeF (kod {}): {}{}", id, e.getErrorCode(), e.getMessage(),
                            e.getDetails().isEmpty() ? "" : " | szczegoly: " + e.getDetails());
                    results[p.index()] = KsefBatchSendItemResult.failure(id, numer, e.getErrorCode(), e.getMessage());
                } catch (Exception e) {
                    // Faktura jest w KSeF, ale status nieznany — oznaczamy ją jako wysłaną bez potwierdzenia.
                    log.warn("Nie udało się odczytać statusu faktury {} w sesji {} — faktura jest w KSeF, status nieznany",
                            id, p.sessionRef(), e);
                    // A failed status read must not leave the invoice looking unsent; this marks
                    // it SENT_UNCONFIRMED with its session and reference.
                    oznaczBezPotwierdzenia(p);
                    if (e instanceof java.lang.InterruptedException) {
                        // The flag is set again, but the loop keeps polling the remaining invoices
                        // so that each of them gets a result.
                        Thread.currentThread().interrupt();
                    }
                    // Pending means the invoice reached KSeF with an unknown outcome. It is told
                    // apart from failure so that the user does not resend it.
                    results[p.index()] = KsefBatchSendItemResult.pending(id, numer, null,
                            "Faktura została wysłana, ale nie udało się odczytać statusu. " +
                                    "NIE wysyłaj jej ponownie — użyj akcji „Sprawdź status w KSeF” " +
                                    "albo sprawdź w: Narzędzia → Sesje KSeF.");
                }
            }
        } finally {
            // Closes every session opened during the call, including ones abandoned after a
            // takeover.
            sesje.forEach(this::closeSessionBestEffort);
        }

        // Only the first session is reported; the per-invoice results do not carry session
        // references.
        return new KsefBatchSendResult(sesje.getFirst(), List.of(results));
    }

    /** Faktura poszła do KSeF, ale odczyt statusu padł — żeby nie wróciła na listę „do wysłania" i nie dało się jej usunąć. */
    private void oznaczBezPotwierdzenia(PendingInvoice p) {
        FakturaDb faktura = p.sent().faktura();
        // Sets the status, records the metadata and saves the exact XML that was sent, in that
        // order.
        try {
            faktura.setLocalStatus(LocalStatus.SENT_UNCONFIRMED);
            KsefStatusMetadata.zapisz(faktura, null, p.sessionRef(), p.sent().invoiceReferenceNumber());
            fakturaService.update(faktura, p.sent().invoiceXml());
        } catch (RuntimeException zapis) {
            // Nie zagłuszam pierwotnego błędu — pomocniczy zapis nie ma prawa go przykryć.
            log.warn("Nie udało się zapisać stanu „wysłana bez potwierdzenia” dla faktury {}: {}",
                    faktura.getId(), zapis.getMessage());
        }
    }

    private Kontekst requireContextSnapshot() throws KsefSendInvoiceException {
        // The field is read once into a local, so the checked value is the one returned even if
        // setKontekst runs in between.
        Kontekst snapshot = kontekst;
        if (snapshot == null || snapshot.getNip() == null || snapshot.getNip().isBlank()) {
            throw new KsefSendInvoiceException(0,
                    "Brak ustawionego kontekstu — wysyłki do KSeF nie da się wykonać.");
        }
        return snapshot;
    }

    /** Otwiera sesję online dla FA(3). */
    private String openOnlineSessionForFa(EncryptionData encryptionData) throws ApiException {
        log.debug("Otwieranie sesji online dla faktury...");
        // Every session here uses the same system code, schema version and value, including the
        // extra sessions opened after unavailability.
        return sessionService.openOnlineSession(encryptionData, SystemCode.FA_3,
                SchemaVersion.VERSION_1_0E, SessionValue.FA);
    }

    /**
     * Zamyka sesję; błąd zamknięcia tylko logujemy, żeby nie przykrył wcześniejszego wyjątku
     * ani nie załamał wysyłki.
     */
    void closeSessionBestEffort(String sessionRef) {
        // Guards against a session service that returned no reference; there is nothing to close
        // then.
        if (sessionRef == null) {
            log.warn("sessionRef był null po openOnlineSession — brak sesji do zamknięcia.");
            return;
        }
        try {
            // Any exception is caught, checked or not, so closing never aborts the finally blocks
            // that call this method.
            sessionService.closeOnlineSession(sessionRef);
        } catch (Exception closeEx) {
            log.warn("Nie udało się zamknąć sesji KSeF (sessionRef={}) — sesja może wisieć, " +
                    "sprawdź panel KSeF.", sessionRef, closeEx);
        }
    }

    /** Wynik fazy wysyłki: faktura, numer referencyjny wysyłki i wysłany XML. */
    private record SentInvoice(FakturaDb faktura, String invoiceReferenceNumber, String invoiceXml) {}

    /** Faktura wysłana w sesji, której ostateczny wynik (numer KSeF / odrzucenie) nie jest jeszcze znany. */
    private record PendingInvoice(int index, SentInvoice sent, String sessionRef) {}

    /** Stan odporności jednej paczki na limity KSeF. */
    private static final class BudzetPaczki {
        /** Liczba odmów z powodu limitu zapytań w tej paczce. */
        private int odmowyLimitu;
        /** Ile razy w tej paczce otwarto nową sesję po niedostępności poprzedniej. */
        private int przejeciaSesji;
    }

    /** Sygnał przerwania paczki z powodu limitów KSeF. */
    private static final class KsefLimitPaczkiException extends Exception {
        /**
         * A checked exception private to this class, caught only by the list loop in
         * sendOnlineInvoices.
         */
        KsefLimitPaczkiException(String message) {
            super(message);
        }
    }

    /**
     * Jedna faktura: szyfrowanie + wysyłka do sesji, <em>bez</em> czekania na status —
     * status odczytuje {@link #awaitAndPersist}.
     */
    private SentInvoice sendStep(FakturaDb fakturaDb, String sessionRef, EncryptionData encryptionData,
                                 String skrotKorygowanej) throws ApiException, JAXBException, CertificateException,
            NoSuchAlgorithmException, InvalidKeySpecException, IOException, OperatorCreationException,
            PKCSException, KsefSendInvoiceException {
        // The flag tells the preparer whether this is a technical correction. The returned entity,
        // not the argument, is used from here on, including in the saved result.
        KsefInvoicePreparer.Przygotowana przygotowana = invoicePreparer.przygotuj(fakturaDb,
                skrotKorygowanej != null);
        FakturaDb loaded = przygotowana.faktura();
        String invoiceXml = przygotowana.xml();
        log.debug("Rozpoczynanie wysyłki faktury (ID: {}) do KSeF...", loaded.getId());

        // Metadane oryginału liczy metoda crypto z surowych bajtów faktury przed szyfrowaniem.
        byte[] invoice = invoiceXml.getBytes(StandardCharsets.UTF_8);

        // Encrypts with the key and IV of the same EncryptionData the session was opened with.
        log.debug("Szyfrowanie treści faktury (AES256)...");
        byte[] encryptedInvoice = cryptographyService.encryptBytesWithAES256(
                invoice, encryptionData.cipherKey(), encryptionData.cipherIv());

        // Hash and size are computed for both the plain and the encrypted bytes, and all four
        // values go into the request.
        FileMetadata invoiceMetadata = cryptographyService.getMetaData(invoice);
        FileMetadata encryptedInvoiceMetadata = cryptographyService.getMetaData(encryptedInvoice);

        log.debug("Budowanie żądania wysyłki (rozmiar: {} b, hash: {})...",
                invoiceMetadata.getFileSize(), invoiceMetadata.getHashSHA());
        // The encrypted bytes travel as Base64 text. A non-null correction hash turns on offline
        // mode whatever the invoice's own offline flag says.
        SendInvoiceOnlineSessionRequest sendInvoiceOnlineSessionRequest = new SendInvoiceOnlineSessionRequestBuilder()
                .withInvoiceHash(invoiceMetadata.getHashSHA())
                .withInvoiceSize(invoiceMetadata.getFileSize())
                .withEncryptedInvoiceHash(encryptedInvoiceMetadata.getHashSHA())
                .withEncryptedInvoiceSize(encryptedInvoiceMetadata.getFileSize())
                .withEncryptedInvoiceContent(Base64.getEncoder().encodeToString(encryptedInvoice))
                // Korekta techniczna idzie zawsze w trybie offline.
                .withOfflineMode(loaded.isTrybOffline() || skrotKorygowanej != null)
                .withHashOfCorrectedInvoice(skrotKorygowanej)
                .build();

        log.debug("Wysyłanie faktury w sesji online...");
        // Sends into the given session. This returns only a reference; whether KSeF accepts the
        // invoice is learned later from the status.
        SendInvoiceResponse sendInvoiceResponse = kSeFClient.onlineSessionSendInvoice(
                sessionRef,
                sendInvoiceOnlineSessionRequest,
                authService.getToken()
        );
        log.debug("Faktura wysłana. Nr referencyjny wysyłki: {}", sendInvoiceResponse.getReferenceNumber());
        // The reference is the key for status polling. The XML is kept so that the exact sent
        // document is saved, not a re-mapped one.
        return new SentInvoice(loaded, sendInvoiceResponse.getReferenceNumber(), invoiceXml);
    }

    /**
     * Polling statusu przetwarzania faktury co statusPollDelay, maksymalnie statusPollMaxRetries ponowień.
     * Wynik null oznacza „jeszcze w toku” i wyzwala kolejną próbę; wyjątek przerywa polling.
     */
    private RetryPolicy<SessionInvoiceStatusResponse> invoiceStatusRetryPolicy() {
        // A null result means "still processing" and triggers another attempt after the delay. Any
        // exception, such as a rejection thrown by checkInvoiceStatus, stops the polling at once.
        return RetryPolicy.<SessionInvoiceStatusResponse>builder()
                .handleResult(null)
                .abortOn(Exception.class)
                .withDelay(statusPollDelay)
                .withMaxRetries(statusPollMaxRetries)
                .build();
    }

    /**
     * Szuka w łańcuchu przyczyn błędu odrzucenia KSeF — wyjątek może być owinięty w kilka warstw.
     */
    private static KsefSendInvoiceException odrzucenieKsef(Throwable error) {
        // Walks from the outermost exception inward and returns the first match. It stops where a
        // cause points to itself, which is how the JDK marks a missing cause.
        for (Throwable t = error; t != null && t != t.getCause(); t = t.getCause()) {
            if (t instanceof KsefSendInvoiceException ksef) {
                return ksef;
            }
        }
        return null;
    }

    /** Analogicznie do {@link #odrzucenieKsef}, ale dla przekroczenia czasu oczekiwania na status. */
    private static KsefStatusPendingException asPending(Throwable error) {
        // Same walk as odrzucenieKsef, looking for the polling-timeout exception.
        for (Throwable t = error; t != null && t != t.getCause(); t = t.getCause()) {
            if (t instanceof KsefStatusPendingException pending) {
                return pending;
            }
        }
        return null;
    }

    /** Czeka na status przetworzenia wysłanej faktury i zapisuje wynik. Zwraca numer KSeF. */
    private String awaitAndPersist(SentInvoice sent, String sessionRef) throws ApiException, JAXBException, CertificateException,
            NoSuchAlgorithmException, InvalidKeySpecException, IOException, OperatorCreationException,
            PKCSException, InterruptedException, KsefSendInvoiceException {
        FakturaDb fakturaDb = sent.faktura();
        // A mutable holder lets the polling lambda keep the last status it saw. That status is
        // then written into the metadata even when polling fails or times out.
        java.util.concurrent.atomic.AtomicReference<SessionInvoiceStatusResponse> ostatniStatus =
                new java.util.concurrent.atomic.AtomicReference<>();
        try {
            log.debug("Oczekiwanie na status przetworzenia faktury (ID {})...", fakturaDb.getId());
            SessionInvoiceStatusResponse status = Failsafe
                    .with(invoiceStatusRetryPolicy())
                    .onFailure(event -> {
                        throw event.getException();
                    })
                    .get(() -> {
                        // Each attempt fetches a fresh token from authService before asking for
                        // the status of this reference in this session.
                        SessionInvoiceStatusResponse s = kSeFClient.getSessionInvoiceStatus(sessionRef,
                                sent.invoiceReferenceNumber(),
                                authService.getToken());
                        ostatniStatus.set(s);
                        // checkInvoiceStatus returns true for code 200 and false for 100, 150 or
                        // an empty reply. It throws for every other code, which ends the polling.
                        if (checkInvoiceStatus(s)) {
                            return s;
                        }
                        return null;
                    });

            // A null result here means the retries ran out while the invoice was still processing,
            // which is handled as a timeout.
            if (status == null) {
                throw new KsefStatusPendingException(sessionRef, sent.invoiceReferenceNumber());
            }

            String ksefNumber = status.getKsefNumber();
            log.debug("Faktura przetworzona pomyślnie. Nadano numer KSeF: {}", ksefNumber);

            // The send date is the local time of confirmation, unlike resolveUnconfirmedStatus,
            // which derives it from the KSeF number.
            fakturaDb.setNumerKSeF(ksefNumber);
            fakturaDb.setDataWysylkiKsef(java.time.LocalDateTime.now());
            fakturaDb.setLocalStatus(LocalStatus.ISSUED);
            KsefStatusMetadata.zapisz(fakturaDb, status, sessionRef, sent.invoiceReferenceNumber());

            // Zachować oryginalne wygenerowane xml, nie to po przejsciu przez mapper
            fakturaService.update(fakturaDb, sent.invoiceXml());

            // Auto-pobranie UPO — best effort: błąd nie może wywrócić wysyłki, która już się udała.
            try {
                // The result is only logged. Neither a null result nor an exception changes the
                // outcome, because the invoice is already ISSUED and saved.
                String upoXml = fakturaUpoService.getUpoXml(fakturaDb.getId());
                if (upoXml != null) {
                    log.info("UPO pobrane automatycznie dla faktury {}", ksefNumber);
                } else {
                    log.warn("UPO niedostępne dla faktury {} (brak URL, wygasł albo odmowa endpointu) — można pobrać ręcznie później.", ksefNumber);
                }
            } catch (Exception upoEx) {
                log.warn("Auto-pobranie UPO nie powiodło się dla faktury {} — można pobrać ręcznie. Powód: {}", ksefNumber, upoEx.getMessage());
            }

            return ksefNumber;
        } catch (Exception e) {
            // Checked first: a timeout means KSeF may still accept the invoice, so it is marked
            // SENT_UNCONFIRMED rather than ERROR, saved, and the timeout is rethrown.
            KsefStatusPendingException pending = asPending(e);
            if (pending != null) {
                // Przekroczony czas oczekiwania: KSeF może dalej przetwarzać fakturę.
                log.warn("Timeout pollingu statusu faktury (ref {}, sesja {}) — przetwarzanie po stronie KSeF może trwać; status w Narzędzia → Sesje KSeF.",
                        sent.invoiceReferenceNumber(), sessionRef);
                fakturaDb.setLocalStatus(LocalStatus.SENT_UNCONFIRMED);
                KsefStatusMetadata.zapisz(fakturaDb, ostatniStatus.get(), sessionRef, sent.invoiceReferenceNumber());
                fakturaService.update(fakturaDb, sent.invoiceXml());
                throw pending;
            } else {
                log.error("Błąd przetwarzania faktury w KSeF", e);
                // A rejection may be wrapped by Failsafe, so the cause chain is searched.
                KsefSendInvoiceException ke = odrzucenieKsef(e);
                // A duplicate whose original number is known is reconciled to ISSUED with that
                // number. It is still rethrown, so batch callers report the duplicate. This branch
                // saves no status metadata.
                if (ke != null && ke.getOriginalKsefNumber() != null && !ke.getOriginalKsefNumber().isBlank()) {
                    reconcileDuplicate440(fakturaDb, ke.getOriginalKsefNumber());
                    throw ke;  // Caller wie o duplikacie.
                } else if (ke != null) {
                    // Any other KSeF rejection marks the invoice ERROR.
                    fakturaDb.setLocalStatus(LocalStatus.ERROR);
                } else {
                    // Status po stronie KSeF nieznany: faktura mogła zostać przyjęta.
                    log.warn("Nie udało się odczytać statusu faktury {} (sesja {}) — faktura JEST w KSeF; oznaczam ją jako wysłaną bez potwierdzenia, żeby nie wróciła na listę do wysłania i nie dała się usunąć.",
                            fakturaDb.getId(), sessionRef);
                    // Neither a rejection nor a timeout was found, for example after a network
                    // failure, so the outcome is unknown.
                    fakturaDb.setLocalStatus(LocalStatus.SENT_UNCONFIRMED);
                }
                // Shared save for the ERROR and SENT_UNCONFIRMED cases, with the last status seen,
                // which may be null.
                KsefStatusMetadata.zapisz(fakturaDb, ostatniStatus.get(), sessionRef, sent.invoiceReferenceNumber());
                fakturaService.update(fakturaDb, sent.invoiceXml());
                if (ke != null) {
                    throw ke;
                }
                // A found rejection is thrown unwrapped; anything else is rethrown as it was
                // caught.
                throw e;
            }
        }
    }

    /**
     * Re-queries KSeF for an invoice left unconfirmed. The session reference is required; the
     * invoice reference is optional, and without it the session's invoice list is searched. The
     * invoice ends as ISSUED, ERROR, DRAFT (not in a finished session) or unchanged, and the
     * reloaded entity is returned.
     */
    @Override
    public FakturaDb resolveUnconfirmedStatus(FakturaDb fakturaDb)
            throws ApiException, KsefSendInvoiceException, InterruptedException {
        // Metadata is read from the passed instance, while the status change is applied to the
        // freshly loaded one.
        String sessionRef = metadana(fakturaDb, "sessionReferenceNumber");
        if (sessionRef == null) {
            throw new KsefSendInvoiceException(0,
                    "Przy tej fakturze nie ma zapisanego numeru sesji, więc nie ma czego odpytać. "
                            + "Sprawdź ją w Narzędzia → Sesje KSeF albo pobierz faktury z KSeF "
                            + "(import nada numer po numerze faktury i sprzedawcy).");
        }

        // Świeży odczyt — encja z menu może siedzieć w widoku od dawna.
        FakturaDb pelna = fakturaService.findById(fakturaDb.getId());
        // A missing row is reported with code 0 before any KSeF call is made.
        if (pelna == null) {
            throw new KsefSendInvoiceException(0,
                    "Nie znaleziono faktury " + fakturaDb.getId() + " w bazie.");
        }

        authService.ensureAuthenticated();

        // Bez referencji faktury szukamy jej na liście faktur sesji.
        String invoiceRef = metadana(fakturaDb, "invoiceReferenceNumber");
        SessionInvoiceStatusResponse status;
        try {
            // A saved invoice reference allows one direct status read; otherwise the session list
            // is searched by file name or hash.
            status = invoiceRef != null
                    ? statusPojedynczejFaktury(sessionRef, invoiceRef)
                    : statusZListySesji(sessionRef, pelna);
        } catch (ApiException e) {
            // A retry delay on the error is taken as a rate-limit refusal and turned into code 429
            // with the wait in seconds, for example "za 30 s". Other API errors are rethrown
            // unchanged.
            Optional<java.time.Duration> przerwa = KsefApiErrorInspector.retryDelay(e);
            if (przerwa.isPresent()) {
                // Limit zapytań: faktura najpewniej jest w KSeF, więc ostrzegamy przed ponowną wysyłką.
                throw new KsefSendInvoiceException(429,
                        "KSeF chwilowo ogranicza liczbę żądań. Spróbuj ponownie za "
                                + przerwa.get().toSeconds() + " s — faktura najprawdopodobniej "
                                + "jest w KSeF, więc nie wysyłaj jej ponownie.");
            }
            throw e;
        }

        if (status == null) {
            // Faktury nie ma w sesji: jeśli sesja się zakończyła, dokument nie trafił do KSeF.
            if (sesjaZakonczona(sessionRef)) {
                log.warn("Sesja {} zakończona, a faktury {} w niej nie ma — dokument NIE doszedł "
                                + "do KSeF, wraca do wysyłki",
                        sessionRef, pelna.getId());
                // The session finished without this invoice, so it is returned to DRAFT and can be
                // sent again.
                pelna.setLocalStatus(LocalStatus.DRAFT);
                fakturaService.update(pelna);
                return pelna;
            }
            log.info("KSeF nie zna jeszcze statusu faktury {} w sesji {}",
                    pelna.getId(), sessionRef);
            // The session is still running or its state could not be read, so nothing is saved and
            // the invoice stays as it was.
            return pelna;
        }

        // Wiemy już, że ta faktura jest w tej sesji — zapamiętujemy referencję, żeby następne
        // sprawdzenie trafiło w pojedynczy strzał zamiast przeszukiwać listę.
        if (invoiceRef == null && status.getReferenceNumber() != null) {
            // Keeps the reference found in the list, so the metadata saved below makes the next
            // check a direct read.
            invoiceRef = status.getReferenceNumber();
        }

        // The code is null when the response has no status field.
        Integer kod = status.getStatus() != null ? status.getStatus().getCode() : null;
        String ksefNumber = status.getKsefNumber();
        boolean maNumer = ksefNumber != null && !ksefNumber.isBlank();

        // A KSeF number counts as confirmation when the code is 200 or missing. A number paired
        // with any other code falls through to the checks below.
        if (maNumer && (kod == null || kod == 200)) {
            pelna.setNumerKSeF(ksefNumber);
            // The acceptance date comes from the KSeF number itself, so a late check does not
            // record the date of checking.
            pelna.setDataWysylkiKsef(dataPrzyjecia(ksefNumber));
            pelna.setLocalStatus(LocalStatus.ISSUED);
            KsefStatusMetadata.zapisz(pelna, status, sessionRef, invoiceRef);
            fakturaService.update(pelna);
            log.info("Faktura {} potwierdzona: numer KSeF {}", pelna.getId(), ksefNumber);
            try {
                // The returned UPO is not used here; a failure is only logged, because the invoice
                // is already confirmed.
                fakturaUpoService.getUpoXml(pelna.getId());
            } catch (Exception e) {
                log.warn("Nie udało się pobrać UPO dla potwierdzonej faktury {}: {}",
                        pelna.getId(), e.getMessage());
            }
            return pelna;
        }

        // Matches any code above 200. Codes 100 and 150, or a missing code, fall through to the
        // in-progress case.
        if (kod != null && kod >= 200 && kod != 200) {
            String numerOryginalu = status.getStatus() != null
                    && status.getStatus().getExtensions() != null
                    ? status.getStatus().getExtensions().get("originalKsefNumber") : null;
            // A duplicate with an original number means the invoice is already in KSeF;
            // reconcileDuplicate440 saves it as ISSUED under that number, or as ERROR if that save
            // fails.
            if (kod == 440 && numerOryginalu != null && !numerOryginalu.isBlank()) {
                // 440 z numerem oryginału oznacza, że faktura już jest w KSeF.
                KsefStatusMetadata.zapisz(pelna, status, sessionRef, invoiceRef);
                reconcileDuplicate440(pelna, numerOryginalu);
                return pelna;
            }
            // Any other final code is a rejection, saved as ERROR with the status in the metadata.
            pelna.setLocalStatus(LocalStatus.ERROR);
            KsefStatusMetadata.zapisz(pelna, status, sessionRef, invoiceRef);
            fakturaService.update(pelna);
            log.info("Faktura {} odrzucona przez KSeF (status {})", pelna.getId(), kod);
            return pelna;
        }

        // Wciąż w toku — zapisujemy metadane, w tym referencję.
        KsefStatusMetadata.zapisz(pelna, status, sessionRef, invoiceRef);
        fakturaService.update(pelna);
        log.debug("Faktura {} nadal bez numeru KSeF (status {})", pelna.getId(), kod);
        return pelna;
    }

    /** Pojedynczy strzał do sesji po referencji faktury. */
    private SessionInvoiceStatusResponse statusPojedynczejFaktury(String sessionRef, String invoiceRef)
            throws ApiException, InterruptedException {
        // Costs one limiter pass and one request, with no polling.
        limiterStatusu.przepustka();
        return kSeFClient.getSessionInvoiceStatus(sessionRef, invoiceRef, authService.getToken());
    }

    /**
     * Szuka faktury na liście faktur sesji po nazwie pliku albo skrócie, strona po stronie.
     */
    private SessionInvoiceStatusResponse statusZListySesji(String sessionRef, FakturaDb faktura)
            throws ApiException, InterruptedException {
        // Uses the batch service's file-name rule, so an invoice is matched by the same name it
        // would have had in a batch session.
        String nazwaPliku = KsefBatchSessionServiceImpl.nazwaPliku(faktura);
        // Skrót faktury to zapasowe dopasowanie, gdy nazwa pliku się nie zgadza.
        String skrot = metadana(faktura, "invoiceHash");
        // A null continuation token asks for the first page.
        String token = null;
        for (int strona = 0; strona < MAX_STRON_LISTY_SESJI; strona++) {
            limiterListySesji.przepustka();
            SessionInvoicesResponse odpowiedz = sessionService.getSessionInvoices(
                    sessionRef, token, STRONA_LISTY_SESJI, false);
            // A missing page or invoice list ends the search as "not found".
            if (odpowiedz == null || odpowiedz.getInvoices() == null) {
                return null;
            }
            for (SessionInvoiceStatusResponse pozycja : odpowiedz.getInvoices()) {
                // The first match wins: either the file name matches, or the saved hash matches
                // when one exists.
                if (nazwaPliku.equals(pozycja.getInvoiceFileName())
                        || (skrot != null && skrot.equals(pozycja.getInvoiceHash()))) {
                    return pozycja;
                }
            }
            // A blank or missing token means the last page has been read.
            token = odpowiedz.getContinuationToken();
            if (token == null || token.isBlank()) {
                return null;
            }
        }
        // Reached only when all 16 pages had continuation tokens; the invoice is then treated as
        // not found.
        log.warn("Nie znalazłem faktury {} w pierwszych {} stronach sesji {}",
                faktura.getId(), MAX_STRON_LISTY_SESJI, sessionRef);
        return null;
    }

    /** Czy sesja skończyła się swoim wynikiem. Niedostępna = „nie wiem", więc tak, jakby trwała. */
    private boolean sesjaZakonczona(String sessionRef) {
        try {
            // Any code of 200 or more counts as finished, for example 200 or a failure code; 100
            // means the session is still open.
            SessionStatusResponse status = sessionService.getSessionStatus(sessionRef);
            Integer kod = status != null && status.getStatus() != null
                    ? status.getStatus().getCode() : null;
            return kod != null && kod >= 200;
        } catch (ApiException e) {
            log.warn("Nie udało się odczytać stanu sesji {}: {}", sessionRef, e.getMessage());
            // A failed read returns false, so an invoice is never put back into DRAFT on an
            // unknown session state.
            return false;
        }
    }

    /**
     * Data przyjęcia wyciągnięta z daty zapisanej w numerze KSeF; gdy jej tam nie ma, bieżąca chwila.
     */
    static java.time.LocalDateTime dataPrzyjecia(String numerKsef) {
        // The number is split on "-" and an eight-character second segment is parsed as yyyyMMdd,
        // giving midnight of that day. A segment such as 12345678 has month 56, fails to parse and
        // falls back to now.
        if (numerKsef != null) {
            String[] czesci = numerKsef.split("-");
            if (czesci.length > 1 && czesci[1].length() == 8) {
                try {
                    return java.time.LocalDate.parse(czesci[1],
                            java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
                            .atStartOfDay();
                } catch (java.time.format.DateTimeParseException e) {
                    log.debug("Numer KSeF {} nie niesie czytelnej daty przyjęcia", numerKsef);
                }
            }
        }
        // Also used when the number is null or has no eight-character second segment.
        return java.time.LocalDateTime.now();
    }

    /**
     * Returns null for a missing entity, missing metadata, a missing key or a blank value, so
     * callers test only for null.
     */
    private static String metadana(FakturaDb fakturaDb, String klucz) {
        if (fakturaDb == null || fakturaDb.getMetadata() == null) {
            return null;
        }
        String wartosc = fakturaDb.getMetadata().get(klucz);
        return wartosc == null || wartosc.isBlank() ? null : wartosc;
    }

    /**
     * Faktura jest już w KSeF (440, duplikat): przypisujemy numer oryginału i status ISSUED,
     * żeby nie wysyłać duplikatu. Jeśli zapis się nie uda (prawdopodobnie numer jest już w bazie),
     * faktura wraca do ERROR bez numeru KSeF.
     */
    private void reconcileDuplicate440(FakturaDb fakturaDb, String originalKsefNumber) {
        // The number and ISSUED are set and saved together. If the save throws at runtime, both
        // are undone and ERROR is saved; an exception from that second save propagates.
        try {
            fakturaDb.setNumerKSeF(originalKsefNumber);
            fakturaDb.setLocalStatus(LocalStatus.ISSUED);
            fakturaService.update(fakturaDb);
            log.info("Faktura już w KSeF (440 duplikat) — przypisano numer {} i status ISSUED",
                    originalKsefNumber);
        } catch (RuntimeException dupEx) {
            log.warn("Nie udało się przypisać numeru KSeF {} (prawdopodobnie istniejący duplikat w bazie) — " +
                            "rekord pozostaje ERROR. Powód: {}",
                    originalKsefNumber, dupEx.getMessage());
            fakturaDb.setNumerKSeF(null);
            fakturaDb.setLocalStatus(LocalStatus.ERROR);
            fakturaService.update(fakturaDb);
        }
    }

    /** Faktury od indeksu {@code odIndeksu} nie poszły do KSeF — każda musi dostać ostateczny wynik. */
    private void oznaczNiepodjete(List<FakturaDb> faktury, KsefBatchSendItemResult[] results, int odIndeksu) {
        // Fills every index from odIndeksu to the end, null entries included, so that List.of
        // receives no null element.
        for (int j = odIndeksu; j < faktury.size(); j++) {
            FakturaDb pominieta = faktury.get(j);
            results[j] = KsefBatchSendItemResult.failure(
                    pominieta != null ? pominieta.getId() : 0L,
                    pominieta != null ? pominieta.getNumerFaktury() : null, null,
                    "Nie wysłano — wysyłka przerwana wcześniej. Spróbuj ponownie później.");
        }
    }

    /**
     * Wysyłka jednej faktury z odpornością na limity KSeF: po 429 czeka i ponawia,
     * po niedostępności sesji otwiera nową, a po przekroczeniu budżetu przerywa paczkę.
     */
    private SentInvoice wyslijZOdpornosciaNaLimity(FakturaDb faktura, List<String> sesje, EncryptionData encryptionData, BudzetPaczki budzet) throws ApiException, JAXBException, CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, IOException, OperatorCreationException, PKCSException, KsefSendInvoiceException, KsefLimitPaczkiException, java.lang.InterruptedException {
        // Repeats until the send succeeds or an exception leaves the loop. Waits and takeovers
        // each lead to a new attempt on the current last session.
        while (true) {
            try {
                 // Each attempt, including retries, takes a send-limiter pass first.
                 limiterWysylki.przepustka();
                 return sendStep(faktura, sesje.getLast(), encryptionData, null);
            } catch (java.lang.InterruptedException przerwano) {
                // Przerwanie przekazujemy wołającemu.
                throw przerwano;
            } catch (Exception e) {
                if (KsefApiErrorInspector.isTooManyRequests(e)) {
                    // Counted for the whole list, so the fourth 429 anywhere in it throws instead
                    // of waiting.
                    budzet.odmowyLimitu++;
                    if (budzet.odmowyLimitu > MAX_ODMOW_LIMITU_NA_PACZKE) {
                        throw new KsefLimitPaczkiException(
                                "KSeF odrzucił żądania z powodu limitu zapytań. Wysyłka "
                                        + "przerwana, żeby nie przedłużać blokady — spróbuj ponownie za godzinę.");
                    }
                    // Uses the wait KSeF gives, or 60 s if it gives none. A wait over two minutes
                    // aborts: 90 s is waited out, 180 s stops the list.
                    java.time.Duration czekanie = KsefApiErrorInspector.retryDelay(e)
                            .orElse(DOMYSLNE_CZEKANIE_PO_429);
                    if (czekanie.compareTo(MAKS_JEDNORAZOWE_CZEKANIE) > 0) {
                        throw new KsefLimitPaczkiException(
                                "KSeF nakazał czekać " + czekanie.toMinutes()
                                        + " min — wysyłka przerwana. Spróbuj ponownie później.");
                    }
                    log.warn("Limit zapytań KSeF (429) — czekam {} s i ponawiam (odmowa {}/{})",
                            czekanie.toSeconds(), budzet.odmowyLimitu, MAX_ODMOW_LIMITU_NA_PACZKE);
                    // Blocks the thread; an interruption here leaves through the throws clause as
                    // InterruptedException and stops the list.
                    java.lang.Thread.sleep(czekanie.toMillis());
                } else if (KsefApiErrorInspector.isSessionUnavailable(e)) {
                    // The third unavailability in one list exceeds the limit of two and stops the
                    // list.
                    budzet.przejeciaSesji++;
                    if (budzet.przejeciaSesji > MAX_PRZEJEC_SESJI_NA_PACZKE) {
                        throw new KsefLimitPaczkiException(
                                "KSeF wielokrotnie zgłosił niedostępność sesji — wysyłka "
                                        + "przerwana. Spróbuj ponownie później.");
                    }
                    log.warn("Sesja tymczasowo niedostępna (kod {}) — otwieram nową ({}/{})",
                            KsefApiErrorInspector.KOD_SESJA_NIEDOSTEPNA,
                            budzet.przejeciaSesji, MAX_PRZEJEC_SESJI_NA_PACZKE);
                    try {
                        limiterSesji.przepustka();
                        // The new session is appended, which makes it the target of the retry and
                        // of the pending entry recorded by the caller.
                        sesje.add(openOnlineSessionForFa(encryptionData));
                    } catch (java.lang.InterruptedException przerwano) {
                        throw przerwano;
                    } catch (Exception otwarcie) {
                        // If opening a new session fails, the unavailability error is attached as
                        // suppressed so the cause of the takeover is not lost.
                        otwarcie.addSuppressed(e);
                        throw otwarcie;
                    }
                } else if (KsefApiErrorInspector.isEncryptionKeyRejected(e)) {
                    // Nowy klucz publiczny KSeF wymaga ponownego uruchomienia programu.
                    throw new KsefSendInvoiceException(
                            KsefApiErrorInspector.KOD_KLUCZ_WYCOFANY,
                            "KSeF wymienił klucz publiczny używany do szyfrowania faktur. "
                                    + "Uruchom program ponownie, aby pobrać aktualny klucz, i powtórz wysyłkę.");
                } else {
                    // Errors that are neither 429, unavailability nor a rejected key are rethrown;
                    // the caller fails only this invoice.
                    throw e;
                }
            }
        }
    }

    /**
     * Sprawdza status przetwarzania faktury wysłanej w sesji.
     * Zwracamy true dla statusu 200 (Sukces).
     * Zwracamy false dla braku odpowiedzi lub pola status oraz dla kodów 100 (W trakcie)
     * i 150 (Weryfikacja techniczna).
     * Pozostałe kody kończą się wyjątkiem odrzucenia.
     */
    public Boolean checkInvoiceStatus(SessionInvoiceStatusResponse status) throws KsefSendInvoiceException {
        // A null reply is treated as "not yet", which the retry policy turns into another poll.
        if (status == null) {
            log.debug("Sprawdzanie statusu przetwarzania faktury. Odpowiedź z KSeF jest pusta.");
            return false;
        }
        if (status.getStatus() == null) {
            log.warn("KSeF zwrócił odpowiedź statusową bez pola status dla faktury.");
            return false;
        }

        // The code is read as an int, so a status with a missing code object would fail here.
        int code = status.getStatus().getCode();
        log.debug("Sprawdzanie statusu przetwarzania faktury. Kod: {}", code);
        Map<String, String> extensions = status.getStatus().getExtensions();
        String ksefDescription = status.getStatus().getDescription();
        // Szczegóły odrzucenia z KSeF zapisujemy w logu — same kody bywają tylko etykietami.
        List<String> details = status.getStatus().getDetails();
        // Details are logged for any status that has them, including in-progress ones, even though
        // the message speaks of a rejection.
        if (details != null && !details.isEmpty()) {
            log.warn("KSeF odrzucił fakturę (kod {}). Szczegóły: {}", code, details);
        }

        switch (code) {
            case 100:
            case 150:
                // 100: W trakcie
                // 150: Weryfikacja techniczna
                return false;
            case 200:
                return true;
            // The original references are passed on so that awaitAndPersist can reconcile the
            // duplicate instead of marking it ERROR.
            case 440:
                // 440: Duplikat faktury — przekazujemy numer oryginału i jego sesji.
                String sessionRef = extensions != null
                        ? extensions.get("originalSessionReferenceNumber")
                        : null;
                String ksefRef = extensions != null
                        ? extensions.get("originalKsefNumber")
                        : null;

                throw new KsefSendInvoiceException(code, "Duplikat faktury", sessionRef, ksefRef, ksefDescription, details);
            // Kody wskazujące na błąd wysyłki
            case 405:
                // 405 Przetwarzanie anulowane
                throw bladWysylki(code, "Przetwarzanie anulowane z powodu błędu sesji", ksefDescription, details);
            case 410:
                // 410 Nieprawidłowy zakres uprawnień
                throw bladWysylki(code, "Nieprawidłowy zakres uprawnień", ksefDescription, details);
            case 415:
                // 415 Brak możliwości wysyłania faktury z załącznikiem
                throw bladWysylki(code, "Brak możliwości wysyłania faktury z załącznikiem", ksefDescription, details);
            case 430:
                // 430 Błąd weryfikacji pliku faktury
                throw bladWysylki(code, "Błąd weryfikacji pliku faktury", ksefDescription, details);
            case 435:
                // 435 Błąd odszyfrowania pliku
                throw bladWysylki(code, "Błąd odszyfrowania pliku", ksefDescription, details);
            case 450:
                // 450 Błąd weryfikacji semantyki dokumentu faktury
                throw bladWysylki(code, "Błąd weryfikacji semantyki dokumentu faktury", ksefDescription, details);
            case 500:
                // 500 Nieznany błąd (5xx)
                throw bladWysylki(code, "Nieznany błąd (" + code + ")", ksefDescription, details);
            case 550:
                // 550 Operacja anulowana
                throw bladWysylki(code, "Operacja została anulowana przez system", ksefDescription, details);
            // Any unknown code, even one below 200 other than 100 and 150, ends polling as a
            // rejection.
            default:
                // Inne kody błędów (np. 4xx, 5xx, które nie są 440, 405, 410, 415, 430, 435, 450, 500, 550)
                // traktujemy jako ogólny błąd wysyłki
                throw bladWysylki(code, "Nierozpoznany błąd wysyłki", ksefDescription, details);
        }
    }

    /** Odrzucenie KSeF z kodem, opisem ze statusu i szczegółami. */
    private KsefSendInvoiceException bladWysylki(int code, String fallbackMessage,
                                                  String ksefDescription, List<String> details) {
        // KSeF's own description is preferred; the fixed Polish text is used only when the
        // description is missing or blank.
        String message = (ksefDescription != null && !ksefDescription.isBlank())
                ? ksefDescription : fallbackMessage;

        // The two reference positions that the 440 case fills stay null here, so awaitAndPersist
        // never treats these rejections as duplicates.
        return new KsefSendInvoiceException(
                code, message,
                null, null,
                ksefDescription, details);
    }
}
