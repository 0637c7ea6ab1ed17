package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.controllers.export.strategy.ExportProgress;
import eu.ixrifen.eu.ewkadesktop.exceptions.PartialExportException;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.DzierzawyKontekstow;
import eu.ixrifen.eu.ewkadesktop.services.impl.util.SettingsService;

import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Asynchroniczne zlecenia eksportu faktur przez MCP.
 *
 * <p>Rejestr pamięta {@value #REMEMBERED} ostatnich zadań; po przekroczeniu tej liczby najstarsze
 * zadanie wypada z rejestru, a jego plik wygasa. Naraz może trwać co najwyżej jeden eksport —
 * {@link #start} odrzuca kolejne zlecenie, dopóki poprzednie się nie zakończy.
 *
 * <p>Potencjalnie wolna praca (wybór faktur i zapis paczki) biegnie w osobnym wątku poza blokadą,
 * więc {@code eksport_faktur_status} pozostaje responsywny podczas zlecenia.
 *
 * <p>Gotowa paczka jest odbierana przez {@code resources/read}. {@link #pobrany} ustawia
 * {@code StanPliku.POBRANY} i usuwa plik; nieodebrany plik wygasa po {@link #CZAS_ZYCIA} od
 * zakończenia. {@link StanPliku#POBIERANY} jest tymczasową rezerwacją, dzięki której sprzątanie nie
 * usuwa pliku w trakcie odczytu, a kilka jednoczesnych odczytów nie pobiera tego samego pliku.
 */
@Slf4j
@Singleton
public class McpEksportJobs {

    /** Liczba pamiętanych zleceń, tj. {@value} zadań ostatnio utworzonych. */
    static final int REMEMBERED = 20;

    /** Po tym czasie od zakończenia zadania nieodebrany plik wygasa. */
    static final Duration CZAS_ZYCIA = Duration.ofMinutes(30);

    /**
     * Maksymalny rozmiar paczki ZIP — 100 MB. Sprawdzany przy każdym postępie zapisu, więc
     * przekroczenie przerywa dalszą pracę z komunikatem, by zlecić eksport za krótszy okres.
     */
    static final long LIMIT_BAJTOW = 100L * 1024 * 1024;

    /** Katalog roboczy generowanych paczek pod katalogiem ustawień. */
    static final String KATALOG = "mcp-eksport";

    /** Prefiks URI paczki; po nim identyfikator zadania i nazwa pliku. */
    static final String URI_PREFIKS = "elfik://eksport/";

    /** Typ MIME paczki. */
    static final String MIME = "application/zip";

    /** Etap wyboru faktur. */
    static final String ETAP_WYBOR = "Wybór faktur";

    /** Etap budowy paczki z licznikiem gotowych dokumentów. */
    static final String ETAP_PACZKA = "Tworzenie paczki";

    /** Komunikat próby równoległego eksportu. */
    static final String TRWA_INNY = "Trwa już inny eksport faktur przez MCP. Poczekaj na jego zakończenie "
        + "(eksport_faktur_status) i zleć eksport ponownie.";

    /** Komunikat przerwania przez zatrzymanie serwera. */
    static final String PRZERWANY = "Eksport przerwany, bo serwer MCP został zatrzymany.";

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final DateTimeFormatter GODZINA = DateTimeFormatter.ofPattern("HH:mm");

    private final Path katalog;

    private final Clock clock;

    private final long limitBajtow;

    /** Co najwyżej REMEMBERED ostatnich zadań, w kolejności wstawiania. */
    private final Map<String, Zadanie> zadania = new LinkedHashMap<>();

    /** Liczba zadań nadal wykonujących pracę; {@link #start} odrzuca zlecenie, gdy jest dodatnia. */
    private int trwajace;

    /** Wątek porządkujący, tworzony leniwie przez {@link #wlaczSprzatanie}; null, gdy wyłączony. */
    private ScheduledExecutorService sprzatanie;

    @Inject
    public McpEksportJobs() {
        this(Paths.get(SettingsService.getSettingsPath(), KATALOG), Clock.systemDefaultZone(), LIMIT_BAJTOW);
    }

    McpEksportJobs(Path katalog, Clock clock, long limitBajtow) {
        this.katalog = katalog;
        this.clock = clock;
        this.limitBajtow = limitBajtow;
    }

    /** Praca zlecenia: wybór faktur i zapis paczki. */
    interface Praca {

        Wybrane wybierz();

        void zapisz(Wybrane wybrane, Path plik, ExportProgress postep) throws Exception;
    }

    /** Faktury wybrane do eksportu i liczby dokumentów pominiętych przy wyborze. */
    record Wybrane(List<FakturaDb> faktury, int pominieteNiewystawione, int pominieteProformy) {
        Wybrane { faktury = List.copyOf(faktury); }
    }

    /** Stan pliku paczki na dysku. */
    enum StanPliku {
        BRAK, GOTOWY, POBIERANY, POBRANY, WYGASLY
    }

    /** Uruchamia zlecenie bez dzierżawy kontekstu. */
    StanZadania start(McpEksportZlecenie zlecenie, Praca praca) {
        return start(zlecenie, praca, null);
    }

    /**
     * Rejestruje zlecenie, odrzuca je, gdy trwa inny eksport, i uruchamia wykonywanie w osobnym
     * wątku.
     *
     * @param dzierzawa kontekstu przekazywana do wykonania i zwalniana po nim, także gdy zlecenie
     *                  zostaje odrzucone; {@code null}, gdy wywołujący nie pracuje na
     *                  dzierżawionym kontekście.
     */
    synchronized StanZadania start(McpEksportZlecenie zlecenie, Praca praca,
                                   DzierzawyKontekstow.Dzierzawa dzierzawa) {
        Zadanie zadanie;
        try {
            sprzataj();
            if (trwajace > 0) {
                throw new McpToolException(TRWA_INNY);
            }
            zadanie = new Zadanie(noweId(), zlecenie, clock.instant());
            zadania.put(zadanie.id, zadanie);
            trwajace++;
            // Adding an order can push the count to REMEMBERED + 1 tasks. The oldest is removed,
            // using LinkedHashMap insertion order, and its ready file is expired.
            while (zadania.size() > REMEMBERED) {
                Zadanie najstarsze = zadania.values().iterator().next();
                zadania.remove(najstarsze.id);
                wygas(najstarsze);
            }
            // The work runs outside the monitor, so the status and link methods stay available
            // while it runs. As a daemon thread it does not keep the JVM alive.
            Thread watek = new Thread(() -> wykonaj(zadanie, praca, dzierzawa), "mcp-eksport");
            watek.setDaemon(true);
            watek.start();
        } catch (RuntimeException | Error e) {
            // Odrzucone zlecenie nie może zostawić otwartej dzierżawy.
            zamknij(dzierzawa);
            throw e;
        }
        // stan is synchronized again on the same monitor, which is reentrant, so the returned
        // state is a consistent snapshot.
        return stan(zadanie);
    }

    synchronized Optional<Zadanie> zadanie(String id) {
        sprzataj();
        return Optional.ofNullable(zadania.get(id));
    }

    synchronized StanZadania stan(Zadanie z) {
        WynikPaczki wynik = null;
        if (z.paczka != null) {
            StanPliku plik = z.stanPliku.get();
            // uri is given only while the file is GOTOWY. During a read or after collection or
            // expiry it is null, but the rest of the metadata is still reported.
            wynik = new WynikPaczki(z.paczka.nazwaPliku(), z.paczka.rozmiarBajtow(),
                z.paczka.liczbaFaktur(),
                plik == StanPliku.GOTOWY ? uri(z) : null,
                plik.name().toLowerCase(Locale.ROOT),
                czas(z.zakonczone.plus(CZAS_ZYCIA)),
                z.paczka.pominiete());
        }
        McpEksportZlecenie zl = z.zlecenie;
        return new StanZadania(z.id, z.stan, z.etap, new Postep(z.gotowe, z.wszystkie),
            zl.kontekst(), zl.format().kod(), zl.dataOd(), zl.dataDo(), zl.regula().kod(),
            zl.uwzglednijNiewystawione(),
            czas(z.rozpoczete), z.zakonczone == null ? null : czas(z.zakonczone), wynik, z.komunikat);
    }

    /** Link do gotowej paczki albo null, gdy nie ma pliku do odebrania. */
    synchronized McpSchema.ResourceLink link(Zadanie z) {
        // A link is offered only for a file that is ready and not reserved, so a package that was
        // collected or is currently being read does not get a second link.
        if (z.paczka == null || z.stanPliku.get() != StanPliku.GOTOWY) {
            return null;
        }
        return McpSchema.ResourceLink.builder()
            .name(z.paczka.nazwaPliku())
            .title("Paczka faktur " + z.zlecenie.dataOd() + " – " + z.zlecenie.dataDo())
            .uri(uri(z))
            .mimeType(MIME)
            .size(z.paczka.rozmiarBajtow())
            .description("Odbierz raz przez resources/read; bez odbioru plik wygasa o "
                + GODZINA.format(czas(z.zakonczone.plus(CZAS_ZYCIA))) + ".")
            .build();
    }

    /**
     * Zwalnia rezerwację odczytu i usuwa plik, gdy zadanie wypadło z rejestru albo minął jego czas
     * życia.
     */
    synchronized void zwolnij(Zadanie z) {
        z.zwolnij();
        boolean poCzasie = z.zakonczone != null
            && clock.instant().isAfter(z.zakonczone.plus(CZAS_ZYCIA));
        // Cleanup skips a reserved file, so once the reservation is released, a task that was
        // evicted from the register or whose lifetime has passed must be expired here, or its file
        // would stay on disk.
        if (zadania.get(z.id) != z || poCzasie) {
            wygas(z);
        }
    }

    /** Oznacza plik jako pobrany i usuwa go z dysku. */
    void pobrany(Zadanie zadanie) {
        zadanie.stanPliku.set(StanPliku.POBRANY);
        usunPlik(zadanie);
    }

    /** Usuwa gotowe pliki zadań zakończonych dawniej niż {@link #CZAS_ZYCIA} temu. */
    synchronized void sprzataj() {
        Instant teraz = clock.instant();
        // The loop removes no tasks, only files, so iterating over the map while changing state is
        // allowed.
        for (Zadanie z : zadania.values()) {
            if (z.zakonczone != null && teraz.isAfter(z.zakonczone.plus(CZAS_ZYCIA))) {
                wygas(z);
            }
        }
    }

    /**
     * Włącza okresowe porządkowanie w wątku demonicznym {@code mcp-eksport-sprzatanie}, aby
     * nieodebrany plik nie zalegał w katalogu dłużej niż czas życia. Bez niego pozostaje sprzątanie
     * przy {@link #start} i przy dostępie do zleceń.
     */
    synchronized void wlaczSprzatanie() {
        if (sprzatanie != null) {
            return;
        }
        sprzatanie = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread watek = new Thread(r, "mcp-eksport-sprzatanie");
            watek.setDaemon(true);
            return watek;
        });
        // Co minutę, więc plik wygasa najwyżej minutę po upływie czasu życia.
        sprzatanie.scheduleAtFixedRate(this::sprzatajBezBledu, 1, 1, TimeUnit.MINUTES);
    }

    /** Zatrzymuje porządkowanie, anuluje zadania i czyści katalog eksportu. */
    synchronized void zatrzymaj() {
        if (sprzatanie != null) {
            sprzatanie.shutdownNow();
            sprzatanie = null;
        }
        // Running threads read the volatile flag at the next progress step and stop with
        // PRZERWANY.
        for (Zadanie z : zadania.values()) {
            z.anulowane = true;
        }
        zadania.clear();
        // Clears everything in the directory, including .part files from threads still running.
        // The directory itself stays.
        usunZawartoscKatalogu();
    }

    static String uri(String idZadania, String nazwaPliku) {
        return URI_PREFIKS + idZadania + "/" + nazwaPliku;
    }

    private String uri(Zadanie z) {
        return uri(z.id, z.paczka.nazwaPliku());
    }

    private void wykonaj(Zadanie z, Praca praca, DzierzawyKontekstow.Dzierzawa dzierzawa) {
        try {
            wykonaj(z, praca);
        } finally {
            // Dzierżawa kontekstu trwa do końca pracy zadania.
            zamknij(dzierzawa);
        }
    }

    private static void zamknij(DzierzawyKontekstow.Dzierzawa dzierzawa) {
        if (dzierzawa != null) {
            dzierzawa.close();
        }
    }

    private void wykonaj(Zadanie z, Praca praca) {
        long start = System.nanoTime();
        Path part = katalog.resolve(z.id + ".part");
        String format = z.zlecenie.format().kod();
        Path plik = null;
        Paczka paczka = null;
        String komunikatBledu = null;
        Throwable nieoczekiwany = null;

        try {
            etap(z, ETAP_WYBOR);
            Wybrane wybrane = praca.wybierz();
            // Selection can take a long time, so cancellation is checked again before any file is
            // created.
            przerwijGdyAnulowane(z);
            if (wybrane.faktury().isEmpty()) {
                throw new BrakFaktur(wybrane);
            }
            postep(z, ETAP_PACZKA, 0, wybrane.faktury().size());
            Files.createDirectories(katalog);
            int liczbaFaktur = wybrane.faktury().size();
            List<String> bezPliku = List.of();
            try {
                // Każdy postęp zapisu sprawdza anulowanie i limit rozmiaru.
                praca.zapisz(wybrane, part, (gotowe, wszystkie, komunikat) -> {
                    przerwijGdyAnulowane(z);
                    sprawdzRozmiar(part);
                    postep(z, ETAP_PACZKA, gotowe, wszystkie);
                });
            } catch (PartialExportException e) {
                liczbaFaktur = e.getSucceeded();
                bezPliku = e.getSkipped();
            }
            // Final check after the write finishes, because the last progress callback may have
            // come before the last bytes were written.
            sprawdzRozmiar(part);
            long rozmiar = Files.size(part);
            plik = katalog.resolve(z.id).resolve(z.zlecenie.nazwaPliku());
            Files.createDirectories(plik.getParent());
            // The package appears under its final name only after the write is complete, so a
            // reader never sees a half-written ZIP.
            przenies(part, plik);
            paczka = new Paczka(z.zlecenie.nazwaPliku(), rozmiar, liczbaFaktur,
                new Pominiete(wybrane.pominieteNiewystawione(), wybrane.pominieteProformy(), bezPliku));
        } catch (PrzekroczonyLimit | BrakFaktur | Anulowane e) {
            komunikatBledu = e.getMessage();
        } catch (Exception | Error e) {
            nieoczekiwany = e;
            // Some exceptions have no message, so the user is shown the exception class name
            // instead of null.
            komunikatBledu = e.getMessage() == null
                ? "Błąd eksportu (" + e.getClass().getSimpleName() + ")."
                : e.getMessage();
        }

        // The temporary .part file is removed on every path. After a successful move it no longer
        // exists, so this does nothing, and after an error it removes the partial package.
        usunCicho(part);
        if (komunikatBledu != null) {
            // Expected errors (limit, no invoices, cancellation) are logged without a stack trace.
            // Unexpected ones pass the exception as the last argument, so SLF4J logs it.
            if (nieoczekiwany == null) {
                log.warn("MCP eksport: format={} wynik=błąd czas={} ms",
                    format,
                    ms(start));
            } else {
                log.warn("MCP eksport: format={} wynik=błąd czas={} ms",
                    format,
                    ms(start),
                    nieoczekiwany);
            }
            blad(z, komunikatBledu);
            return;
        }
        if (zakoncz(z, plik, paczka)) {
            log.info("MCP eksport: format={} faktur={} rozmiar={} B czas={} ms",
                format,
                paczka.liczbaFaktur(),
                paczka.rozmiarBajtow(),
                ms(start));
        } else {
            // The task was cancelled while it ran, and zatrzymaj may already have emptied the
            // directory. The file and its own subdirectory are removed here so nothing is left in
            // the register.
            usunCicho(plik);
            usunCicho(plik.getParent());
        }
    }

    private void przerwijGdyAnulowane(Zadanie z) {
        if (z.anulowane) {
            throw new Anulowane();
        }
    }

    /**
     * A missing file counts as 0 bytes, because the write strategy may not have created it yet.
     */
    private void sprawdzRozmiar(Path part) {
        long rozmiar;
        try {
            rozmiar = Files.exists(part) ? Files.size(part) : 0;
        } catch (IOException e) {
            // Ponowna próba nastąpi przy następnym postępie; końcowy odczyt rozmiaru zgłosi ewentualny błąd.
            return;
        }
        // Only a size strictly above the limit stops the job, so a package of exactly 100 MB is
        // accepted.
        if (rozmiar > limitBajtow) {
            throw new PrzekroczonyLimit(limitBajtow);
        }
    }

    private static void przenies(Path z, Path doPliku) throws IOException {
        try {
            Files.move(z, doPliku, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // System plików bez przenoszenia atomowego dostaje zwykły move.
            Files.move(z, doPliku);
        }
    }

    /**
     * Progress fields are written from the worker thread and read by stan under the same monitor,
     * so they must be set in synchronized methods.
     */
    private synchronized void etap(Zadanie z, String etap) {
        z.etap = etap;
    }

    /** Ustawia bieżący etap i licznik postępu. */
    private synchronized void postep(Zadanie z, String etap, int gotowe, int wszystkie) {
        z.etap = etap;
        z.gotowe = gotowe;
        z.wszystkie = wszystkie;
    }

    /**
     * The counter is decremented before the cancellation check, so a job stopped by zatrzymaj
     * still releases the slot. A false return tells the caller to delete the file itself, because
     * the task has already been cleared from the register.
     */
    private synchronized boolean zakoncz(Zadanie z, Path plik, Paczka paczka) {
        // Every job ends exactly once, in either zakoncz or blad, so trwajace returns to zero and
        // start accepts new orders again.
        trwajace--;
        if (z.anulowane) {
            return false;
        }
        z.plik = plik;
        z.paczka = paczka;
        z.stan = "zakonczone";
        z.etap = null;
        z.gotowe = paczka.liczbaFaktur();
        z.zakonczone = clock.instant();
        z.stanPliku.set(StanPliku.GOTOWY);
        return true;
    }

    private synchronized void blad(Zadanie z, String komunikat) {
        trwajace--;
        z.stan = "blad";
        z.komunikat = komunikat;
        z.zakonczone = clock.instant();
    }

    private void wygas(Zadanie z) {
        // Only a file still in GOTOWY is deleted here; one that is being read (POBIERANY) keeps
        // its file, and zwolnij deletes it later once the reservation is released and the task has
        // left the register or expired. The compare-and-set also stops two callers from deleting
        // the same file twice.
        if (z.stanPliku.compareAndSet(StanPliku.GOTOWY, StanPliku.WYGASLY)) {
            usunPlik(z);
        }
    }

    private void usunPlik(Zadanie z) {
        Path plik = z.plik;
        if (plik != null) {
            usunCicho(plik);
            usunCicho(plik.getParent());
        }
    }

    // Wyjątek wstrzymałby dalsze cykle harmonogramu, więc jest tylko logowany.
    private void sprzatajBezBledu() {
        try {
            sprzataj();
        } catch (RuntimeException e) {
            log.warn("MCP eksport: nie udało się usunąć wygasłych plików", e);
        }
    }

    private void usunZawartoscKatalogu() {
        if (!Files.isDirectory(katalog)) {
            return;
        }
        try (Stream<Path> sciezki = Files.walk(katalog)) {
            sciezki.sorted(Comparator.reverseOrder())
                .filter(sciezka -> !sciezka.equals(katalog))
                .forEach(McpEksportJobs::usunCicho);
        } catch (IOException | RuntimeException e) {
            log.warn("MCP eksport: nie udało się wyczyścić katalogu eksportu", e);
        }
    }

    private static void usunCicho(Path sciezka) {
        try {
            Files.deleteIfExists(sciezka);
        } catch (IOException e) {
            log.debug("MCP eksport: nie udało się usunąć {}", sciezka, e);
        }
    }

    private LocalDateTime czas(Instant chwila) {
        return LocalDateTime.ofInstant(chwila, clock.getZone());
    }

    private static long ms(long start) {
        return (System.nanoTime() - start) / 1_000_000;
    }

    /**
     * 16 random bytes give 22 URL-safe Base64 characters with no padding, so the id can be used
     * directly as a directory name and in a URI.
     */
    private static String noweId() {
        byte[] bajty = new byte[16];
        RANDOM.nextBytes(bajty);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bajty);
    }

    static String opisLimitu(long bajty) {
        long mb = 1024L * 1024;
        // Pełne megabajty podawane w MB, pozostałe wartości dokładnie w bajtach.
        return bajty % mb == 0 ? (bajty / mb) + " MB" : bajty + " B";
    }

    /**
     * Zadanie eksportu w rejestrze.
     */
    static final class Zadanie {

        private final String id;

        private final McpEksportZlecenie zlecenie;

        private final Instant rozpoczete;

        private final AtomicReference<StanPliku> stanPliku = new AtomicReference<>(StanPliku.BRAK);

        /**
         * Set by zatrzymaj under the monitor, and read by the worker thread without a lock.
         */
        private volatile boolean anulowane;

        /**
         * Volatile, because the file path is read by resource readers outside the monitor through
         * plik().
         */
        private volatile Path plik;

        private String stan = "trwa";

        private String etap;

        private int gotowe;

        private int wszystkie;

        private Instant zakonczone;

        private Paczka paczka;

        private String komunikat;

        private Zadanie(String id, McpEksportZlecenie zlecenie, Instant rozpoczete) {
            this.id = id;
            this.zlecenie = zlecenie;
            this.rozpoczete = rozpoczete;
        }

        String id() {
            return id;
        }

        String kontekst() {
            return zlecenie.kontekst();
        }

        String nazwaPliku() {
            return zlecenie.nazwaPliku();
        }

        Path plik() {
            return plik;
        }

        StanPliku stanPliku() {
            return stanPliku.get();
        }

        /**
         * Only one reader can win this GOTOWY to POBIERANY switch, so parallel resources/read
         * calls cannot both take the same package, and the cleanup in wygas skips a reserved file.
         */
        boolean zarezerwuj() {
            return stanPliku.compareAndSet(StanPliku.GOTOWY, StanPliku.POBIERANY);
        }

        /**
         * This only undoes a reservation; it has no effect once the file is already POBRANY or
         * WYGASLY, so a file that was taken or expired is never marked ready again.
         */
        void zwolnij() {
            stanPliku.compareAndSet(StanPliku.POBIERANY, StanPliku.GOTOWY);
        }
    }

    /**
     * Metadane gotowej paczki.
     */
    private record Paczka(String nazwaPliku,
                          long rozmiarBajtow,
                          int liczbaFaktur,
                          Pominiete pominiete) { }

    /** Dokumenty pominięte w paczce. */
    record Pominiete(int niewystawione, int proformy, List<String> bezPliku) {
        /** Niezmienna kopia listy. */
        Pominiete { bezPliku = List.copyOf(bezPliku); }
    }

    /** Stan zadania zwracany przez {@code eksport_faktur_status}. */
    record StanZadania(String idZadania,
                       String stan,
                       String etap,
                       Postep postep,
                       String kontekst,
                       String format,
                       LocalDate okresOd,
                       LocalDate okresDo,
                       String regulaDaty,
                       boolean uwzglednijNiewystawione,
                       LocalDateTime rozpoczeto,
                       LocalDateTime zakonczono,
                       WynikPaczki wynik,
                       String komunikat) {
    }

    /** Licznik postępu. */
    record Postep(int gotowe, int wszystkie) {
    }

    /** Metadane paczki; uri jest podane tylko, gdy plik czeka na odbiór. */
    record WynikPaczki(String nazwaPliku,
                       long rozmiarBajtow,
                       int liczbaFaktur,
                       String uri,
                       String stanPliku,
                       LocalDateTime plikWygasa,
                       Pominiete pominiete) {
    }

    /** Paczka nie mieści się w limicie. Komunikat wskazuje najprostszą korektę zlecenia. */
    private static final class PrzekroczonyLimit extends RuntimeException {
        private PrzekroczonyLimit(long limit) {
            super("Paczka przekroczyła limit " + opisLimitu(limit)
                + ". Zleć eksport za krótszy okres, np. tydzień "
                + "albo pół miesiąca.");
        }
    }

    /**
     * Żadna faktura nie spełnia kryteriów zlecenia.
     */
    private static final class BrakFaktur extends RuntimeException {
        private BrakFaktur(Wybrane wybrane) {
            super(McpEksportJobs.opisBrakuFaktur(wybrane));
        }
    }

    /** Opis braku faktur z liczbą dokumentów pominiętych przy wyborze. */
    static String opisBrakuFaktur(Wybrane wybrane) {
        StringBuilder opis = new StringBuilder("Brak faktur spełniających kryteria w wybranym okresie.");
        if (wybrane.pominieteNiewystawione() > 0) {
            opis.append(" Pominięto dokumenty niewystawione: ")
                .append(wybrane.pominieteNiewystawione())
                .append("; dołącza je parametr uwzglednij_niewystawione.");
        }
        if (wybrane.pominieteProformy() > 0) {
            opis.append(" Pro-formy (")
                .append(wybrane.pominieteProformy())
                .append(") nie trafiają do paczki.");
        }
        return opis.toString();
    }

    private static final class Anulowane extends RuntimeException {
        private Anulowane() {
            super(PRZERWANY);
        }
    }
}
