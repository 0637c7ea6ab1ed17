/*
 * Sends invoices to KSeF in batch sessions. The list is cut into groups of at most
 * maxFakturWPaczce, and each group goes through its own session: it is prepared, zipped, split
 * into encrypted parts, uploaded, closed with retries, polled until processed, and matched invoice
 * by invoice against the session's status pages. Every outcome lands in an array indexed like the
 * input list, and most outcomes are also written to the database through FakturaService. A failed
 * group stops the loop, while earlier groups keep their results. Waiting goes through a
 * replaceable clock, and the split thresholds can be overridden by package-level setters.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.ksef;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefSendInvoiceException;
import eu.ixrifen.eu.ewkadesktop.helpers.KsefRateLimiter;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefBatchSendItemResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefBatchSendResult;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefAuthService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefBatchSessionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.ksef.KsefSessionService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import pl.akmf.ksef.sdk.api.builders.batch.OpenBatchSessionRequestBuilder;
import pl.akmf.ksef.sdk.client.interfaces.CryptographyService;
import pl.akmf.ksef.sdk.client.model.ApiException;
import pl.akmf.ksef.sdk.client.model.session.EncryptionData;
import pl.akmf.ksef.sdk.client.model.session.FileMetadata;
import pl.akmf.ksef.sdk.client.model.session.SchemaVersion;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoiceStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionInvoicesResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionStatusResponse;
import pl.akmf.ksef.sdk.client.model.session.SessionValue;
import pl.akmf.ksef.sdk.client.model.session.SystemCode;
import pl.akmf.ksef.sdk.client.model.session.batch.BatchPartSendingInfo;
import pl.akmf.ksef.sdk.client.model.session.batch.CompressionType;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionRequest;
import pl.akmf.ksef.sdk.client.model.session.batch.OpenBatchSessionResponse;

/**
 * Guice keeps one instance, so the mutable fields (kontekst, zegar and the two thresholds) are
 * shared by every caller; only kontekst is volatile.
 */
@Singleton
@Slf4j
public class KsefBatchSessionServiceImpl implements KsefBatchSessionService {

    /** Domyślny limit bajtów jednej części paczki. */
    private static final long BAJTOW_NA_CZESC_DOMYSLNIE = 50_000_000L;

    /** Paczka dzielona jest na co najwyżej 50 części. */
    private static final int MAX_CZESCI = 50;

    /**
     * Total polling budget for one session. With the 10-second interval this allows roughly 120
     * status queries, ignoring the time the calls themselves take.
     */
    private static final Duration CZAS_NA_PRZETWORZENIE = Duration.ofMinutes(20);
    /**
     * Used both between session status polls and between close retries.
     */
    private static final Duration ODSTEP_ODPYTYWANIA = Duration.ofSeconds(10);
    /**
     * Page size requested from getSessionInvoices. Together with MAX_STRON_STATUSOW, at most 64 ×
     * 1000 = 64,000 statuses are read per session.
     */
    private static final int STRONA_STATUSOW = 1000;
    private static final int MAX_STRON_STATUSOW = 64;
    /**
     * Three attempts means at most two pauses, about 20 seconds of waiting in total.
     */
    private static final int PROB_ZAMKNIECIA = 3;

    @Inject
    private CryptographyService cryptographyService;

    @Inject
    private KsefSessionService sessionService;

    @Inject
    private KsefAuthService authService;

    @Inject
    private FakturaService fakturaService;

    @Inject
    private KsefInvoicePreparer invoicePreparer;

    /** Kontekst bieżącej wysyłki. */
    @Getter
    private volatile Kontekst kontekst;

    /**
     * Both the elapsed-time checks and the sleeps go through this clock. Replacing it lets waiting
     * loops run without real delays.
     */
    private KsefRateLimiter.Zegar zegar = KsefRateLimiter.ZEGAR_SYSTEMOWY;

    private long bajtowNaCzesc = BAJTOW_NA_CZESC_DOMYSLNIE;
    /**
     * Default comes from the service interface; setProgiPodzialu can replace it.
     */
    private int maxFakturWPaczce = KsefBatchSessionService.MAX_FAKTUR_W_PACZCE;

    /**
     * Only stores the volatile field. The sending path validates and uses its own kontekstWysylki
     * argument instead.
     */
    @Override
    public void setKontekst(Kontekst kontekst) {
        this.kontekst = kontekst;
    }

    /** Zastępuje zegar systemowy pętli oczekiwania (odpytywanie statusu, powtórki zamknięcia). */
    void setZegar(KsefRateLimiter.Zegar zegar) {
        this.zegar = zegar;
    }

    /** Nadpisuje progi dzielenia paczki. */
    void setProgiPodzialu(long bajtowNaCzesc, int maxFakturWPaczce) {
        // Both values must be positive. granicePaczek advances by maxFakturWPaczce, so zero would
        // never advance, and podzielIZaszyfruj divides by bajtowNaCzesc.
        this.bajtowNaCzesc = bajtowNaCzesc;
        this.maxFakturWPaczce = maxFakturWPaczce;
    }

    /**
     * Authenticates once, then sends the groups in order, collecting results into an array aligned
     * with the input. The session number returned is the first non-null one; a group whose
     * invoices all failed preparation returns null and does not set it. InterruptedException is
     * not caught here and leaves the method without returning the collected results.
     */
    @Override
    public KsefBatchSendResult sendInvoicesInBatchSession(List<FakturaDb> faktury,
                                                          Kontekst kontekstWysylki,
                                                          Consumer<String> postep)
            throws ApiException, JAXBException, IOException, InterruptedException, KsefSendInvoiceException {

        if (faktury == null || faktury.isEmpty()) {
            // An empty list returns an empty result without authenticating or opening a session.
            return new KsefBatchSendResult(null, KsefBatchSendResult.Tryb.SESJA_WSADOWA, List.of());
        }
        // Only the argument is checked here, not the kontekst field; a blank NIP counts as
        // missing.
        if (kontekstWysylki == null || kontekstWysylki.getNip() == null || kontekstWysylki.getNip().isBlank()) {
            throw new KsefSendInvoiceException(0, "Brak ustawionego kontekstu — nie ma w czyim imieniu wysłać faktur");
        }

        // Uwierzytelnienie raz, przed pierwszą paczką.
        authService.ensureAuthenticated();

        // Slot i always belongs to faktury.get(i). Later steps fill slots by the index stored in
        // each Pozycja, so results never shift when invoices drop out of a group.
        KsefBatchSendItemResult[] wyniki = new KsefBatchSendItemResult[faktury.size()];
        String pierwszaSesja = null;

        // With 2500 invoices and a limit of 1000, the groups are [0,1000), [1000,2000) and
        // [2000,2500).
        for (int[] granica : granicePaczek(faktury.size(), maxFakturWPaczce)) {
            try {
                String sesja = wyslijPaczke(faktury, granica[0], granica[1], wyniki, postep);
                if (pierwszaSesja == null) {
                    pierwszaSesja = sesja;
                }
            } catch (ApiException | IOException | JAXBException | RuntimeException awaria) {
                // Wcześniejsze paczki zostają; pozostałe faktury oznaczamy jako niewysłane.
                log.error("Paczka faktur {}..{} nie została wysłana: {}", granica[0] + 1, granica[1], awaria.getMessage(), awaria);
                // Every slot from this group's start to the list end that is still null gets a
                // not-sent entry, so later groups are covered too. Slots already holding a
                // preparation failure keep their own message.
                oznaczNiewyslane(faktury, wyniki, granica[0], awaria.getMessage());
                // No further group is attempted after a failure.
                break;
            }
        }

        List<KsefBatchSendItemResult> lista = new ArrayList<>(wyniki.length);
        for (int i = 0; i < wyniki.length; i++) {
            // Any slot still null becomes a generic not-sent entry. The returned list therefore
            // has the input's length and order.
            lista.add(wyniki[i] != null
                    ? wyniki[i]
                    : KsefBatchSendItemResult.notSent(idFaktury(faktury.get(i)),
                            numerFaktury(faktury.get(i)), "brak informacji z KSeF"));
        }
        return new KsefBatchSendResult(pierwszaSesja, KsefBatchSendResult.Tryb.SESJA_WSADOWA, lista);
    }

    /** Pozycje od {@code od} jeszcze bez wyniku oznacza jako niewysłane. */
    private void oznaczNiewyslane(List<FakturaDb> faktury, KsefBatchSendItemResult[] wyniki,
                                  int od, String powod) {
        // Skips slots that already have a result, so an earlier, more specific outcome is never
        // overwritten.
        for (int i = od; i < faktury.size(); i++) {
            if (wyniki[i] == null) {
                wyniki[i] = KsefBatchSendItemResult.notSent(idFaktury(faktury.get(i)),
                        numerFaktury(faktury.get(i)), powod);
            }
        }
    }

    /** Dzieli rozmiar listy na przedziały co najwyżej {@code maks} pozycji — fakturę nigdy nie rozrywa w poprzek paczek. */
    static List<int[]> granicePaczek(int rozmiar, int maks) {
        // Ranges are start-inclusive and end-exclusive; for example, rozmiar 5 with maks 2 gives
        // [0,2), [2,4), [4,5). A rozmiar of zero gives an empty list.
        List<int[]> granice = new ArrayList<>();
        for (int poczatek = 0; poczatek < rozmiar; poczatek += maks) {
            granice.add(new int[] {poczatek, Math.min(poczatek + maks, rozmiar)});
        }
        return granice;
    }

    /**
     * Wysyła jedną paczkę i zapisuje wyniki w bazie.
     *
     * @return numer referencyjny otwartej sesji, albo {@code null}, gdy żadna faktura paczki
     *         nie przeszła kontroli wstępnej i sesji nie otwierano
     */
    private String wyslijPaczke(List<FakturaDb> faktury, int poczatek, int koniec,
                                KsefBatchSendItemResult[] wyniki, Consumer<String> postep)
            throws ApiException, JAXBException, IOException, InterruptedException {

        // Sends one group. Its steps must run in order: open, upload, close, poll, read statuses.
        // Skipping the close would leave the session unprocessed, and the status reading only
        // happens after a successful close.
        int wPaczce = koniec - poczatek;
        raportuj(postep, "Przygotowywanie paczki (" + wPaczce + " faktur)...");

        // 1. Przygotowanie i kontrola wstępna po stronie klienta.
        List<Pozycja> pozycje = new ArrayList<>(wPaczce);
        // Uses absolute indexes into the full list, so Pozycja.indeks points straight into wyniki.
        for (int i = poczatek; i < koniec; i++) {
            FakturaDb faktura = faktury.get(i);
            try {
                // When przygotuj rejects an invoice, it stays out of the ZIP and its slot gets a
                // failure with a null code. The rest of the group continues.
                KsefInvoicePreparer.Przygotowana przygotowana = invoicePreparer.przygotuj(faktura);
                // Dalej operujemy na encji zwróconej przez przygotuj().
                FakturaDb encja = przygotowana.faktura();
                // The XML is encoded to UTF-8 once. The same bytes are zipped, hashed for
                // matching, and decoded again for database updates, so all three see identical
                // content.
                pozycje.add(new Pozycja(i, encja, przygotowana.xml().getBytes(StandardCharsets.UTF_8),
                        nazwaPliku(encja)));
            } catch (KsefSendInvoiceException e) {
                log.warn("Faktura {} nie weszła do paczki: {}", numerFaktury(faktura), e.getMessage());
                wyniki[i] = KsefBatchSendItemResult.failure(idFaktury(faktura), numerFaktury(faktura),
                        null, e.getMessage());
            }
        }
        // If every invoice failed preparation, no session is opened and null tells the caller
        // there is no session number.
        if (pozycje.isEmpty()) {
            log.warn("Żadna faktura z paczki nie przeszła kontroli — sesji nie otwieramy");
            return null;
        }

        // Tryb offline deklaruje się raz na całą sesję wsadową, więc paczka nie może
        // mieszać faktur online i offline.
        boolean trybOffline = pozycje.getFirst().faktura().isTrybOffline();
        // The first prepared invoice sets the mode. Any invoice differing from it makes the whole
        // group fail.
        boolean mieszane = pozycje.stream().anyMatch(poz -> poz.faktura().isTrybOffline() != trybOffline);
        if (mieszane) {
            // The caller catches this as a RuntimeException, which marks this group and all later
            // ones as not sent.
            throw new IllegalArgumentException("Jedna paczka nie może zawierać faktur wystawionych offline i online "
                    + "— tryb deklaruje się dla całej sesji wsadowej");
        }

        // 2. Transport paczki: ZIP → podział na części → szyfrowanie AES-256 każdej części
        //    (metadane części liczone po zaszyfrowanych bajtach).
        EncryptionData encryptionData = cryptographyService.getEncryptionData();
        byte[] zip = zip(pozycje);
        // The batch-file metadata describes the unencrypted ZIP, while each part's metadata
        // describes its encrypted bytes.
        FileMetadata metadataZip = cryptographyService.getMetaData(zip);
        // Uses the same EncryptionData that zadanie declares in the opening request, so the server
        // can decrypt the parts with the key announced there.
        List<BatchPartSendingInfo> czesci = podzielIZaszyfruj(zip, encryptionData);

        // 3. Otwarcie sesji wsadowej.
        raportuj(postep, "Otwieranie sesji wsadowej...");
        // A failure while opening propagates to the caller, because there is no session yet to
        // close or report.
        OpenBatchSessionResponse otwarta = sessionService.openBatchSession(
                zadanie(metadataZip, czesci, encryptionData, trybOffline));
        String sesjaRef = otwarta.getReferenceNumber();

        boolean czesciWyslane = false;
        String bladWysylkiCzesci = null;
        try {
            raportuj(postep, "Wysyłanie paczki (" + czesci.size() + " część/części)...");
            // An upload failure is only recorded. The session is still closed below, because it
            // already exists.
            sessionService.sendBatchParts(otwarta, czesci);
            czesciWyslane = true;
        } catch (ApiException | RuntimeException e) {
            bladWysylkiCzesci = e.getMessage();
            log.warn("Błąd wysyłania części paczki {}: {}", sesjaRef, bladWysylkiCzesci, e);
        }

        // 4. Zamknięcie sesji — ponawiane kilkukrotnie.
        if (!zamknijZPonowieniami(sesjaRef, postep)) {
            // After every close attempt has failed, the group is reported as not sent and no
            // session number is written to the database. The message still names the session so
            // the user can inspect it.
            String powod = "nie udało się zamknąć paczki w KSeF"
                    + (bladWysylkiCzesci != null ? " (wcześniej: " + bladWysylkiCzesci + ")" : "")
                    + ". Sprawdź Narzędzia → Sesje KSeF (typ: wsadowa, sesja " + sesjaRef
                    + ") przed ponowną wysyłką.";
            oznaczPaczke(pozycje, wyniki, KsefBatchSendItemResult.Stan.NIEWYSLANA, powod, sesjaRef);
            // The session number is returned even here, so the caller may report it as the first
            // session.
            return sesjaRef;
        }

        // 5. Oczekiwanie na przetworzenie paczki (kod sesji >= 200).
        raportuj(postep, "KSeF przetwarza paczkę — czekam na wynik...");
        SessionStatusResponse status;
        try {
            // Returns once the session code reaches 200 or more, or when the time budget runs out.
            status = czekajNaPrzetworzenie(sesjaRef);
        } catch (InterruptedException przerwano) {
            // Before the interrupt propagates, every invoice in the group is stored as unconfirmed
            // with the session number. The interrupt flag is then restored for callers further up.
            zapiszNumerSesji(pozycje, sesjaRef);
            Thread.currentThread().interrupt();
            throw przerwano;
        } catch (ApiException | RuntimeException awaria) {
            // Sesja jest zamknięta, więc faktury są w KSeF — brak odpowiedzi o statusie
            // nie oznacza, że trzeba je wysłać ponownie.
            log.warn("Nie udało się odczytać stanu sesji wsadowej {} — faktury są w KSeF, oznaczam je jako w przetwarzaniu: {}",
                    sesjaRef, awaria.getMessage());
            // The whole group becomes pending with the session number saved, not not-sent, because
            // the session was closed.
            oznaczPaczke(pozycje, wyniki, KsefBatchSendItemResult.Stan.W_PRZETWARZANIU,
                    "nie udało się odczytać stanu sesji: " + awaria.getMessage(), sesjaRef);
            return sesjaRef;
        }
        log.info("Sesja wsadowa {} zakończona: kod {} ({}), faktur {}, poprawnych {}, błędnych {}",
                sesjaRef,
                status.getStatus() != null ? status.getStatus().getCode() : null,
                status.getStatus() != null ? status.getStatus().getDescription() : null,
                status.getInvoiceCount(), status.getSuccessfulInvoiceCount(), status.getFailedInvoiceCount());

        // With a code below 200, this condition holds only after polling timed out, since a code
        // of 200 or more ends the wait. If the upload failed but the session finished processing,
        // statuses are still read below.
        if (!czesciWyslane && kodSesji(status) != null && kodSesji(status) < 200) {
            // Wysyłka części się nie powiodła, a sesja i tak się zamknęła — część dokumentów mogła
            // dojść. Nie wysyłamy ich jeszcze raz w ciemno.
            oznaczPaczke(pozycje, wyniki, KsefBatchSendItemResult.Stan.W_PRZETWARZANIU,
                    "błąd wysyłania paczki: " + bladWysylkiCzesci
                            + ". Sesja została zamknięta, więc część dokumentów mogła dojść "
                            + "— sprawdź status faktur zamiast wysyłać je ponownie.",
                    sesjaRef);
            return sesjaRef;
        }

        // 6. Statusy faktur z kolejnych stron listy sesji.
        try {
            // Reads per-invoice statuses and writes each matched one to the database.
            zapiszWyniki(sesjaRef, pozycje, wyniki, status);
        } catch (InterruptedException przerwano) {
            // Only invoices without a result yet get the fallback session number. Ones already
            // saved with their KSeF outcome are left alone.
            zapiszNumerSesji(pozycjeBezWyniku(pozycje, wyniki), sesjaRef);
            Thread.currentThread().interrupt();
            throw przerwano;
        }
        return sesjaRef;
    }

    /** Ściąga wszystkie strony statusów sesji i zapisuje wynik przy każdej dopasowanej fakturze. */
    private void zapiszWyniki(String sesjaRef, List<Pozycja> pozycje,
                              KsefBatchSendItemResult[] wyniki, SessionStatusResponse statusSesji)
            throws InterruptedException {

        // Two lookups for matching, by ZIP entry name and by SHA hash of the plain XML. If two
        // positions share a key, the later one replaces the earlier.
        Map<String, Pozycja> poNazwiePliku = new LinkedHashMap<>();
        Map<String, Pozycja> poSkrocie = new LinkedHashMap<>();
        for (Pozycja pozycja : pozycje) {
            poNazwiePliku.put(pozycja.nazwaPliku(), pozycja);
            poSkrocie.put(cryptographyService.getMetaData(pozycja.xml()).getHashSHA(), pozycja);
        }

        String tokenKontynuacji = null;
        int strona = 0;
        // Błąd na którejkolwiek stronie nie cofa wyników już zapisanych.
        try {
            do {
                // Each request passes the previous page's continuation token; null means the first
                // page.
                SessionInvoicesResponse odpowiedz = sessionService.getSessionInvoices(
                        sesjaRef, tokenKontynuacji, STRONA_STATUSOW, false);
                // A missing or empty page ends the paging.
                if (odpowiedz == null || odpowiedz.getInvoices() == null || odpowiedz.getInvoices().isEmpty()) {
                    break;
                }
                for (SessionInvoiceStatusResponse status : odpowiedz.getInvoices()) {
                    // A status matching no position is logged and skipped; it never creates a
                    // result.
                    Pozycja pozycja = dopasuj(status, poNazwiePliku, poSkrocie);
                    if (pozycja == null) {
                        log.warn("Status z sesji {} bez dopasowania (plik {}, numer KSeF {})",
                                sesjaRef, status.getInvoiceFileName(), status.getKsefNumber());
                        continue;
                    }
                    // A later status for the same invoice replaces the earlier result, and the
                    // database is updated once per received status.
                    wyniki[pozycja.indeks()] = zapiszFakture(pozycja, status, sesjaRef);
                }
                String nowyToken = odpowiedz.getContinuationToken();
                // A token identical to the previous one would repeat the same page forever, so
                // paging stops.
                if (nowyToken != null && nowyToken.equals(tokenKontynuacji)) {
                    log.warn("Token kontynuacji sesji {} się nie zmienia — przerywam", sesjaRef);
                    break;
                }
                tokenKontynuacji = nowyToken;
                // The loop continues only while a non-blank token exists and fewer than 64 pages
                // have been read.
                strona++;
            } while (tokenKontynuacji != null && !tokenKontynuacji.isBlank() && strona < MAX_STRON_STATUSOW);
        } catch (ApiException | RuntimeException e) {
            // Also catches runtime failures of database updates inside zapiszFakture. Such a
            // failure stops paging, and the remaining positions fall through to the pending branch
            // below.
            log.warn("Nie udało się odczytać wszystkich statusów sesji {} — faktury bez statusu zostają jako „w przetwarzaniu”. Powód: {}",
                    sesjaRef, e.getMessage());
        }

        // Pozycje, dla których KSeF nie zwrócił statusu, zostają w przetwarzaniu z numerem sesji.
        for (Pozycja pozycja : pozycje) {
            // Positions KSeF returned no status for are saved as unconfirmed with the session
            // number, one at a time. Their result is pending, carrying the session code and
            // description.
            if (wyniki[pozycja.indeks()] == null) {
                zapiszNumerSesji(List.of(pozycja), sesjaRef);
                wyniki[pozycja.indeks()] = KsefBatchSendItemResult.pending(
                        pozycja.faktura().getId(), numerFaktury(pozycja.faktura()),
                        kodSesji(statusSesji), opisBrakuStatusu(statusSesji, sesjaRef));
            }
        }
    }

    /** Pozycje paczki jeszcze niezapisane w tablicy wyników — do ratunkowego zapisu numeru sesji. */
    private static List<Pozycja> pozycjeBezWyniku(List<Pozycja> pozycje,
                                                  KsefBatchSendItemResult[] wyniki) {
        // Filters by result slot: a position counts as without a result while wyniki at its index
        // is still null.
        List<Pozycja> bezWyniku = new ArrayList<>();
        for (Pozycja pozycja : pozycje) {
            if (wyniki[pozycja.indeks()] == null) {
                bezWyniku.add(pozycja);
            }
        }
        return bezWyniku;
    }

    /**
     * Dopasowuje status zwrócony przez sesję do faktury z paczki. Pierwszy klucz to nazwa
     * pliku faktury w paczce ({@code faktura_<id>.xml}); zapasowo skrót SHA pliku XML.
     */
    private Pozycja dopasuj(SessionInvoiceStatusResponse status,
                            Map<String, Pozycja> poNazwiePliku, Map<String, Pozycja> poSkrocie) {
        // A file name that is present but unknown falls back to hash matching rather than failing
        // straight away.
        if (status.getInvoiceFileName() != null) {
            Pozycja pozycja = poNazwiePliku.get(status.getInvoiceFileName());
            if (pozycja != null) {
                return pozycja;
            }
        }
        // Without a hash, or with an unknown hash, the status stays unmatched.
        return status.getInvoiceHash() != null ? poSkrocie.get(status.getInvoiceHash()) : null;
    }

    /** Zapisuje w bazie wynik KSeF dla faktury i zwraca wynik pozycji. */
    private KsefBatchSendItemResult zapiszFakture(Pozycja pozycja, SessionInvoiceStatusResponse status,
                                                  String sesjaRef) {
        FakturaDb faktura = pozycja.faktura();
        // The code is null when the status carries no status object. That case falls through to
        // the pending branch.
        Integer kod = status.getStatus() != null ? status.getStatus().getCode() : null;
        String ksefNumber = status.getKsefNumber();
        boolean maNumer = ksefNumber != null && !ksefNumber.isBlank();

        // Success requires code 200 and a non-blank KSeF number. The send time is taken from the
        // local clock when the status is processed.
        if (kod != null && kod == 200 && maNumer) {
            faktura.setNumerKSeF(ksefNumber);
            faktura.setDataWysylkiKsef(LocalDateTime.now());
            faktura.setLocalStatus(LocalStatus.ISSUED);
            KsefStatusMetadata.zapisz(faktura, status, sesjaRef, status.getReferenceNumber());
            fakturaService.update(faktura, pozycja.xmlJakoTekst());
            return KsefBatchSendItemResult.success(faktura.getId(), numerFaktury(faktura), ksefNumber);
        }
        // Code 200 without a number is excluded here and treated as still pending. Any other code
        // of 200 or more, such as 440 or 450, counts as a rejection.
        if (kod != null && kod >= 200 && (maNumer || kod != 200)) {
            // KSeF zakończył przetwarzanie faktury z błędem.
            String opis = status.getStatus() != null && status.getStatus().getDescription() != null
                    ? status.getStatus().getDescription() : "Faktura nie została przyjęta przez KSeF";
            List<String> szczegoly = status.getStatus() != null && status.getStatus().getDetails() != null
                    ? status.getStatus().getDetails() : List.of();
            // With details "a" and "b", the message becomes "description: a; b". Without details,
            // only the description is used.
            String komunikat = szczegoly.isEmpty() ? opis : opis + ": " + String.join("; ", szczegoly);

            String numerOryginalu = status.getStatus() != null && status.getStatus().getExtensions() != null
                    ? (String) status.getStatus().getExtensions().get("originalKsefNumber") : null;
            // For a duplicate that carries the original number, that number is stored locally and
            // the status set to ISSUED. The item result is still a failure with code 440.
            if (kod == 440 && numerOryginalu != null && !numerOryginalu.isBlank()) {
                // Duplikat (440) — zapisujemy lokalnie numer KSeF oryginału.
                faktura.setNumerKSeF(numerOryginalu);
                faktura.setLocalStatus(LocalStatus.ISSUED);
                KsefStatusMetadata.zapisz(faktura, status, sesjaRef, status.getReferenceNumber());
                try {
                    // A runtime failure of this update is only logged. The failure result with
                    // code 440 is still returned.
                    fakturaService.update(faktura, pozycja.xmlJakoTekst());
                } catch (RuntimeException e) {
                    log.warn("Nie udało się przypisać numeru KSeF {} (duplikat w bazie?) — {}",
                            numerOryginalu, e.getMessage());
                }
                return KsefBatchSendItemResult.failure(faktura.getId(), numerFaktury(faktura), kod, komunikat);
            }

            // Every other rejection is stored as ERROR, together with the status metadata.
            faktura.setLocalStatus(LocalStatus.ERROR);
            KsefStatusMetadata.zapisz(faktura, status, sesjaRef, status.getReferenceNumber());
            fakturaService.update(faktura, pozycja.xmlJakoTekst());
            return KsefBatchSendItemResult.failure(faktura.getId(), numerFaktury(faktura), kod, komunikat);
        }
        // KSeF jeszcze nie zakończył przetwarzania faktury.
        faktura.setLocalStatus(LocalStatus.SENT_UNCONFIRMED);
        KsefStatusMetadata.zapisz(faktura, status, sesjaRef, status.getReferenceNumber());
        fakturaService.update(faktura, pozycja.xmlJakoTekst());
        return KsefBatchSendItemResult.pending(faktura.getId(), numerFaktury(faktura), kod,
                "KSeF jeszcze przetwarza tę fakturę"
                        + (kod != null ? " (status " + kod + ")" : "")
                        + ". NIE wysyłaj jej ponownie — wynik sprawdzisz w Narzędzia → Sesje KSeF"
                        + " (typ: wsadowa, sesja " + sesjaRef + ").");
    }

    /** Oznacza całą paczkę jednym stanem z wyjaśnieniem; poza stanem niewysłanym zapisuje
     *  też w bazie numer sesji. */
    private void oznaczPaczke(List<Pozycja> pozycje, KsefBatchSendItemResult[] wyniki,
                              KsefBatchSendItemResult.Stan stan, String powod, String sesjaRef) {
        // A not-sent group gets no database write, because nothing reached KSeF. Other states save
        // the session number first, then fill results.
        if (stan != KsefBatchSendItemResult.Stan.NIEWYSLANA) {
            zapiszNumerSesji(pozycje, sesjaRef);
        }
        for (Pozycja pozycja : pozycje) {
            long id = pozycja.faktura().getId();
            String numer = numerFaktury(pozycja.faktura());
            wyniki[pozycja.indeks()] = stan == KsefBatchSendItemResult.Stan.NIEWYSLANA
                    ? KsefBatchSendItemResult.notSent(id, numer, powod)
                    : KsefBatchSendItemResult.pending(id, numer, null, powod);
        }
    }

    /** Zapisuje przy fakturach numer sesji wsadowej i stan {@code SENT_UNCONFIRMED}. */
    private void zapiszNumerSesji(List<Pozycja> pozycje, String sesjaRef) {
        for (Pozycja pozycja : pozycje) {
            try {
                // Each invoice is saved independently. A runtime failure is logged, and the loop
                // moves on to the next invoice.
                pozycja.faktura().setLocalStatus(LocalStatus.SENT_UNCONFIRMED);
                KsefStatusMetadata.zapisz(pozycja.faktura(), null, sesjaRef, null);
                fakturaService.update(pozycja.faktura(), pozycja.xmlJakoTekst());
            } catch (RuntimeException e) {
                // Ratunkowy zapis nigdy nie może zastąpić rzeczywistego błędu wysyłki.
                log.warn("Nie udało się zapisać numeru sesji {} przy fakturze {}: {}",
                        sesjaRef, numerFaktury(pozycja.faktura()), e.getMessage());
            }
        }
    }

    /** Odpytuje status sesji aż do kodu &gt;= 200 albo przekroczenia {@link #CZAS_NA_PRZETWORZENIE}. */
    private SessionStatusResponse czekajNaPrzetworzenie(String sesjaRef)
            throws ApiException, InterruptedException {
        // Elapsed time is checked before each poll, so the first query happens at once and the
        // last can start just before the budget ends.
        long poczatekMs = zegar.terazMs();
        SessionStatusResponse ostatni = null;
        while (zegar.terazMs() - poczatekMs < CZAS_NA_PRZETWORZENIE.toMillis()) {
            // An API failure here propagates. The caller then marks the group as pending, since
            // the session is already closed.
            ostatni = sessionService.getSessionStatus(sesjaRef);
            Integer kod = kodSesji(ostatni);
            if (kod != null && kod >= 200) {
                return ostatni;
            }
            zegar.spij(ODSTEP_ODPYTYWANIA);
        }
        log.warn("Sesja wsadowa {} nie zdążyła się przetworzyć w ciągu {} min — "
                + "faktury zostaną oznaczone jako w przetwarzaniu", sesjaRef, CZAS_NA_PRZETWORZENIE.toMinutes());
        // After a timeout, the last response is returned with its code below 200 or missing. A new
        // empty response is returned only if no poll ran.
        return ostatni != null ? ostatni : new SessionStatusResponse();
    }

    /** Tekst dla faktury, której statusu KSeF jeszcze nie zwrócił, z kodem i opisem sesji, jeśli są. */
    private String opisBrakuStatusu(SessionStatusResponse statusSesji, String sesjaRef) {
        Integer kod = kodSesji(statusSesji);
        String opis = statusSesji != null && statusSesji.getStatus() != null
                ? statusSesji.getStatus().getDescription() : null;
        // With session code 150 and description X, the text includes "(status sesji: 150, X)".
        // Without a code, the parenthesis is left out entirely.
        return "KSeF nie zwrócił jeszcze statusu tej faktury"
                + (kod != null ? " (status sesji: " + kod
                + (opis != null ? ", " + opis : "") + ")" : "")
                + ". NIE wysyłaj jej ponownie — wynik sprawdzisz w Narzędzia → Sesje KSeF"
                + " (typ: wsadowa, sesja " + sesjaRef + ").";
    }

    /** Kod statusu sesji albo {@code null}, gdy go brak. */
    private static Integer kodSesji(SessionStatusResponse status) {
        // Null-tolerant at both levels, so callers can compare the result without checking the
        // response first.
        return status != null && status.getStatus() != null ? status.getStatus().getCode() : null;
    }

    /**
     * Zamyka sesję wsadową, ponawiając próbę po błędzie.
     *
     * @return czy zamknięcie się udało (po którejkolwiek próbie)
     */
    private boolean zamknijZPonowieniami(String sesjaRef, Consumer<String> postep)
            throws InterruptedException {
        // Any exception counts as a failed attempt. The method returns true on the first success,
        // and false only after all three attempts have failed.
        for (int proba = 1; proba <= PROB_ZAMKNIECIA; proba++) {
            try {
                sessionService.closeBatchSession(sesjaRef);
                return true;
            } catch (Exception e) {
                log.warn("Nie udało się zamknąć sesji wsadowej {} (próba {}/{}): {}",
                        sesjaRef, proba, PROB_ZAMKNIECIA, e.getMessage());
                // There is no pause after the last attempt, because nothing follows it.
                if (proba < PROB_ZAMKNIECIA) {
                    raportuj(postep, "Ponawiam zamknięcie paczki...");
                    zegar.spij(ODSTEP_ODPYTYWANIA);
                }
            }
        }
        return false;
    }

    /**
     * Dzieli ZIP na części (najwyżej {@link #MAX_CZESCI}) i szyfruje każdą z nich AES-256;
     * metadane części liczone są po zaszyfrowanych bajtach.
     */
    private List<BatchPartSendingInfo> podzielIZaszyfruj(byte[] zip, EncryptionData encryptionData) {
        // Example: a 120,000,000-byte ZIP with the 50,000,000 limit gives ceil(2.4) = 3 parts of
        // 40,000,000 bytes. When more than 50 parts would be needed, the count is capped and each
        // part grows beyond the byte limit.
        int liczbaCzesci = (int) Math.max(1, Math.ceil((double) zip.length / bajtowNaCzesc));
        if (liczbaCzesci > MAX_CZESCI) {
            liczbaCzesci = MAX_CZESCI;
        }
        // Rounding up can make fewer parts than planned. For example, 101 bytes capped at 50 parts
        // gives a size of 3, so 34 parts cover the data, and the loop stops at the 35th.
        int rozmiarCzesci = (int) Math.ceil((double) zip.length / liczbaCzesci);

        List<BatchPartSendingInfo> czesci = new ArrayList<>(liczbaCzesci);
        for (int i = 0; i < liczbaCzesci; i++) {
            int od = i * rozmiarCzesci;
            // The final part takes whatever is left, so it may be shorter than the others.
            int ile = Math.min(rozmiarCzesci, zip.length - od);
            if (ile <= 0) {
                break;
            }
            byte[] fragment = new byte[ile];
            System.arraycopy(zip, od, fragment, 0, ile);

            // Every part is encrypted with the same key and IV from the single EncryptionData.
            byte[] zaszyfrowany = cryptographyService.encryptBytesWithAES256(
                    fragment, encryptionData.cipherKey(), encryptionData.cipherIv());
            // Parts are numbered from 1, matching the ordinal numbers zadanie declares for them.
            czesci.add(new BatchPartSendingInfo(zaszyfrowany,
                    cryptographyService.getMetaData(zaszyfrowany), i + 1));
        }
        return czesci;
    }

    /** Buduje żądanie otwarcia sesji wsadowej z metadanymi paczki i jej części. */
    private OpenBatchSessionRequest zadanie(FileMetadata metadataZip,
                                            List<BatchPartSendingInfo> czesci,
                                            EncryptionData encryptionData,
                                            boolean trybOffline) throws IOException {
        // The batch file is declared by the size and hash of the unencrypted ZIP, with the group's
        // single offline flag.
        OpenBatchSessionRequestBuilder builder = OpenBatchSessionRequestBuilder.create()
                .withFormCode(SystemCode.FA_3, SchemaVersion.VERSION_1_0E, SessionValue.FA)
                .withOfflineMode(trybOffline)
                .withBatchFile(metadataZip.getFileSize(), metadataZip.getHashSHA(), CompressionType.Zip);

        for (int i = 0; i < czesci.size(); i++) {
            BatchPartSendingInfo czesc = czesci.get(i);
            // Declares parts in list order with numbers starting at 1, using the encrypted sizes
            // and hashes.
            builder = builder.addBatchFilePart(i + 1, czesc.getMetadata().getFileSize(),
                    czesc.getMetadata().getHashSHA());
        }

        // The encrypted key, IV and public key id come from the same EncryptionData that encrypted
        // the parts.
        return builder.endBatchFile()
                .withEncryption(encryptionData.encryptionInfo().getEncryptedSymmetricKey(),
                        encryptionData.encryptionInfo().getInitializationVector(),
                        encryptionData.encryptionInfo().getPublicKeyId())
                .build();
    }

    /** ZIP w pamięci: wejścia {@code faktura_<id>.xml}, kodowanie UTF-8. */
    private static byte[] zip(List<Pozycja> pozycje) throws IOException {
        // Two invoices with the same id would produce the same entry name, which ZipOutputStream
        // rejects with an IOException; the caller then marks the group as not sent.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            for (Pozycja pozycja : pozycje) {
                zip.putNextEntry(new ZipEntry(pozycja.nazwaPliku()));
                zip.write(pozycja.xml());
                zip.closeEntry();
            }
        }
        // Read only after try-with-resources has closed the stream, so the ZIP's central directory
        // is included in the bytes.
        return out.toByteArray();
    }

    /** Nazwa wpisu w ZIP po id faktury — służy do dopasowania statusów z sesji. */
    static String nazwaPliku(FakturaDb faktura) {
        // An invoice with id 42 becomes faktura_42.xml. The same name is both the ZIP entry and
        // the first key for matching statuses.
        return "faktura_" + faktura.getId() + ".xml";
    }

    private void raportuj(Consumer<String> postep, String komunikat) {
        log.debug(komunikat);
        // A null consumer is allowed; the message is then only logged.
        if (postep != null) {
            postep.accept(komunikat);
        }
    }

    private static long idFaktury(FakturaDb faktura) {
        // A null invoice maps to id 0, so results can be built for it without a
        // NullPointerException.
        return faktura != null ? faktura.getId() : 0L;
    }

    private static String numerFaktury(FakturaDb faktura) {
        // A null invoice gives a null number instead of failing.
        return faktura != null ? faktura.getNumerFaktury() : null;
    }

    /** Jedna faktura po przejściu kontroli wstępnej — zapamiętuje od razu wygenerowany XML. */
    private record Pozycja(int indeks, FakturaDb faktura, byte[] xml, String nazwaPliku) {
        String xmlJakoTekst() {
            // Decodes the stored bytes, so the text written to the database is exactly what was
            // sent in the ZIP.
            return new String(xml, StandardCharsets.UTF_8);
        }
    }
}
