/*
 * Provides two MCP tools for downloading invoices from KSeF: one validates the request and starts
 * a background job, the other reports the state of such jobs. start reserves the importer before
 * anything else. zlec then resolves the context selected in the program, the date range and the
 * invoice kinds, and checks the export budget before handing run to jobs.start. run calls
 * importujZarezerwowane and maps its outcome into Wynik, which keeps every skipped document.
 * status cuts that list into pages of 100 through zeStrona and shows only jobs whose context is
 * among the allowed contexts.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.controllers.ksef.KsefImportRequest;
import eu.ixrifen.eu.ewkadesktop.exceptions.KsefImportIncompleteException;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.KsefImportWynik;
import eu.ixrifen.eu.ewkadesktop.model.dto.ksef.KsefPominietyDokument;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefEksportBudzet;
import eu.ixrifen.eu.ewkadesktop.services.impl.ksef.KsefImporter;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.UstawieniaService;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Narzędzia MCP do pobierania faktur z KSeF: pobieranie biegnie jako zadanie w tle
 * ({@link McpKsefJobs}), a jego stan podaje osobne narzędzie.
 */
public class KsefPobieranieMcpTools implements McpToolProvider {

    /**
     * Tags jobs created here, so status can ask recent(KIND) for download jobs only.
     */
    static final String KIND = "pobieranie";
    /**
     * Compared with ChronoUnit.DAYS.between, which counts the gap between the two dates: from = to
     * minus 90 days passes, while to minus 91 days is rejected.
     */
    static final int MAX_DAYS = 90;
    /**
     * When both dates are omitted, the range starts 30 days before today. When only data_do is
     * given, it starts 30 days before data_do.
     */
    static final int DEFAULT_DAYS = 30;

    /** Liczba pominiętych dokumentów na jednej stronie wyniku. */
    static final int ROZMIAR_STRONY_POMINIETYCH = 100;

    /**
     * One constant names the parameter in the schema, in the lookup and in the error messages, so
     * they cannot drift apart.
     */
    static final String PARAM_STRONA_POMINIETYCH = "strona_pominietych";

    private final McpAccess access;
    private final KsefImporter importer;
    private final KsefEksportBudzet eksportBudzet;
    private final McpKsefJobs jobs;
    private final UstawieniaService ustawieniaService;
    private final McpDataEvents events;

    @Inject
    public KsefPobieranieMcpTools(McpAccess access, KsefImporter importer, KsefEksportBudzet eksportBudzet,
                                  McpKsefJobs jobs, UstawieniaService ustawieniaService, McpDataEvents events) {
        this.access = access;
        this.importer = importer;
        this.eksportBudzet = eksportBudzet;
        this.jobs = jobs;
        this.ustawieniaService = ustawieniaService;
        this.events = events;
    }

    @Override
    public List<McpTool> tools() {
        return List.of(
                McpTool.of(McpToolGroup.KSEF_POBIERANIE,
                        "ksef_pobierz_faktury", "Pobranie faktur z KSeF",
                        "Zleca pobranie faktur z KSeF do programu dla kontekstu wybranego w programie "
                                + "i zwraca identyfikator zadania. Pobieranie trwa do kilku minut; stan podaje "
                                + "ksef_pobieranie_status. Zakres to daty trwałego zapisu w KSeF, najwyżej 90 dni "
                                + "(domyślnie ostatnie 30). API KSeF pozwala na 20 eksportów na godzinę; każdy rodzaj "
                                + "faktur to co najmniej jeden eksport, a przy wyczerpanym limicie odmowa podaje godzinę. "
                                + "Wynik zadania podaje też dokumenty, których program nie zapisał (np. FA_RR, PEF): "
                                + "liczba_pominietych i pominiete z numerem KSeF, rodzajem i przyczyną.",
                        McpInputSchema.object()
                                .text("kontekst", "NIP kontekstu; musi być kontekstem wybranym w programie.")
                                .date("data_od", "Początek zakresu.")
                                .date("data_do", "Koniec zakresu (domyślnie dziś).")
                                .bool("sprzedaz", "Faktury sprzedaży (domyślnie true).")
                                .bool("zakup", "Faktury zakupu (domyślnie true).")
                                .bool("podmiot_trzeci", "Faktury, na których kontekst jest podmiotem trzecim "
                                        + "(domyślnie false)."),
                        McpTool.write(false, false, true), this::start),
                McpTool.of(McpToolGroup.KSEF_POBIERANIE,
                        "ksef_pobieranie_status", "Stan pobierania z KSeF",
                        "Stan zadania pobierania z KSeF: trwa, zakonczone, niekompletne albo blad, "
                                + "z liczbą pobranych faktur i dokumentami pominiętymi. Lista pominiete ma najwyżej 100 "
                                + "pozycji; kolejne strony daje strona_pominietych razem z id_zadania (liczba_stron_pominietych "
                                + "mówi, ile ich jest). Bez identyfikatora zwraca ostatnie zadania z pierwszą stroną.",
                        McpInputSchema.object()
                                .text("id_zadania", "Identyfikator z ksef_pobierz_faktury.")
                                .integer(PARAM_STRONA_POMINIETYCH, "Strona listy pominiętych dokumentów, "
                                        + "od 1 (domyślnie 1); tylko z id_zadania."),
                        McpTool.readOnly(), this::status)
        );
    }

    Object start(McpArgs args) {
        // The reservation is taken before any validation, so two concurrent calls cannot both
        // reach jobs.start. A false result means another import or a licence change holds the
        // importer.
        if (!importer.zarezerwuj()) {
            throw new McpToolException("Trwa już pobieranie faktur z KSeF albo zmiana licencji w programie. "
                    + "Sprawdź ksef_pobieranie_status.");
        }
        // Gdy zlecenie się nie uda, rezerwacja musi zostać zwolniona.
        boolean wystartowalo = false;
        // wystartowalo turns true only after zlec returns. Any exception from validation, the
        // budget check or jobs.start therefore releases the reservation in finally. On success the
        // reservation stays held for the background job, which then uses importujZarezerwowane.
        try {
            Object zadanie = zlec(args);
            wystartowalo = true;
            return zadanie;
        } finally {
            if (!wystartowalo) {
                importer.zwolnijRezerwacje();
            }
        }
    }

    private Object zlec(McpArgs args) {
        Kontekst kontekst = access.activeContext(args);
        // A context with neither a token nor a certificate is refused before the date range or the
        // export budget is examined.
        if ("brak".equals(KontekstyMcpTools.ksefAuthentication(kontekst))) {
            throw new McpToolException("Kontekst " + kontekst.getNip()
                    + " nie ma tokenu ani certyfikatu KSeF. Uzupełnij je w programie.");
        }
        // Today comes from the jobs clock, so the default end date and the no-future-dates check
        // use the same moment as the job timestamps.
        LocalDate today = jobs.now().toLocalDate();
        LocalDate to = args.date("data_do") == null ? today : args.date("data_do");
        LocalDate from = args.date("data_od") == null ? to.minusDays(DEFAULT_DAYS) : args.date("data_od");
        validateRange(from, to, today);
        boolean sales = args.bool("sprzedaz", true);
        boolean purchases = args.bool("zakup", true);
        boolean thirdParty = args.bool("podmiot_trzeci", false);
        if (!sales && !purchases && !thirdParty) {
            throw new McpToolException("Wybierz co najmniej jeden rodzaj faktur do pobrania.");
        }
        // Each selected kind counts as one export. For example, sales plus purchases asks the
        // budget for 2. A present result from wolneDopieroOd is the moment the budget frees up,
        // and it becomes a refusal naming that hour.
        int eksporty = (sales ? 1 : 0) + (purchases ? 1 : 0) + (thirdParty ? 1 : 0);
        eksportBudzet.wolneDopieroOd(kontekst.getNip(), eksporty).ifPresent(chwila -> {
            throw new McpToolException("Kolejne pobieranie przez MCP będzie możliwe o "
                    + KsefEksportBudzet.godzina(chwila) + " (limit 20 eksportów na godzinę w API KSeF).");
        });
        // A missing setting counts as "true". Any stored value other than "true", ignoring case,
        // disables rate verification.
        boolean verifyRates = Boolean.parseBoolean(ustawieniaService.getGlobalSetting(
                "import.verifyExchangeRates", "true"));
        KsefImportRequest request = new KsefImportRequest(from, to, sales, purchases, thirdParty, verifyRates);
        // The lambda runs later on the job, and stage lets the importer report its current step to
        // status.
        return jobs.start(KIND, kontekst.getNip(), stage -> run(request, stage));
    }

    private Object run(KsefImportRequest request, Consumer<String> stage) {
        try {
            KsefImportWynik wynik = importer.importujZarezerwowane(request, stage);
            // A null discrepancy list is reported as 0 discrepancies.
            return new Wynik(request.from(), request.to(), wynik.liczbaPobranych(),
                    wynik.doDecyzjiOkresuJpk(),
                    wynik.raportKursow().discrepancies() == null ? 0 : wynik.raportKursow().discrepancies().size(),
                    Pominiety.z(wynik.pominiete()));
        } catch (KsefImportIncompleteException e) {
            // Niekompletny import kończy zadanie z częściowym wynikiem.
            throw new McpKsefJobs.McpJobIncompleteException(e.getMessage(),
                    new Wynik(request.from(), request.to(), e.getImportedCount(), null, null,
                            Pominiety.z(e.getPominiete())));
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged, so only checked ones reach the wrapper
            // below.
            throw e;
        } catch (Exception e) {
            // Checked exceptions become IllegalStateException and keep their message and cause,
            // because the job lambda cannot throw them.
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            // Runs after success, incomplete import and error alike, so listeners are told to
            // refresh whatever the outcome.
            events.invoicesChanged();
        }
    }

    Object status(McpArgs args) {
        // NIPs are normalized on both sides of every membership test, so differences in formatting
        // do not hide a job.
        Set<String> allowed = access.allowedContexts().stream()
                .map(k -> TaxIdValidator.normalize(k.getNip())).collect(Collectors.toSet());
        String id = args.text("id_zadania");
        // The page is resolved first, so passing strona_pominietych without id_zadania fails even
        // when no job would match.
        int strona = stronaPominietych(args, id != null);
        if (id != null) {
            McpKsefJobs.JobInfo job = jobs.find(id);
            // A job belonging to a context outside the allowed set is reported as absent, not as
            // forbidden.
            if (!allowed.contains(TaxIdValidator.normalize(job.kontekst()))) {
                throw new McpToolException("Nie ma zadania " + id + ".");
            }
            return zeStrona(job, strona);
        }
        // Without an id, at most 5 jobs from recent are returned after filtering by context, each
        // one showing only the first page of skipped documents.
        return new Ostatnie(jobs.recent(KIND).stream()
                .filter(j -> allowed.contains(TaxIdValidator.normalize(j.kontekst())))
                .limit(5)
                .map(j -> zeStrona(j, 1))
                .toList());
    }

    /** Domyślnie pierwsza strona; inną stronę można wskazać tylko razem z identyfikatorem zadania. */
    static int stronaPominietych(McpArgs args, boolean zIdZadania) {
        if (!args.has(PARAM_STRONA_POMINIETYCH)) {
            return 1;
        }
        if (!zIdZadania) {
            throw new McpToolException("Parametr " + PARAM_STRONA_POMINIETYCH + " wymaga id_zadania.");
        }
        Long strona = args.longValue(PARAM_STRONA_POMINIETYCH);
        // The value is read as a long, so numbers above the int range are rejected instead of
        // wrapping around. Zero, negative and null values are also rejected.
        if (strona == null || strona < 1 || strona > Integer.MAX_VALUE) {
            throw new McpToolException("Parametr " + PARAM_STRONA_POMINIETYCH + " musi być liczbą od 1.");
        }
        return strona.intValue();
    }

    private static McpKsefJobs.JobInfo zeStrona(McpKsefJobs.JobInfo job, int strona) {
        // Only a Wynik result is paged. Any other result, such as one from a job still running, is
        // returned as it stands.
        return job.wynik() instanceof Wynik wynik
                ? new McpKsefJobs.JobInfo(job.idZadania(), job.rodzaj(), job.kontekst(), job.stan(),
                job.etap(), job.rozpoczeto(), job.zakonczono(), wynik.strona(strona), job.komunikat())
                : job;
    }

    /**
     * Checks run in this order: reversed range, then a future end date, then the length limit.
     */
    static void validateRange(LocalDate from, LocalDate to, LocalDate today) {
        if (from.isAfter(to)) {
            throw new McpToolException("data_od nie może być późniejsza niż data_do.");
        }
        if (to.isAfter(today)) {
            throw new McpToolException("data_do nie może być z przyszłości.");
        }
        if (ChronoUnit.DAYS.between(from, to) > MAX_DAYS) {
            throw new McpToolException("Zakres dat nie może być dłuższy niż " + MAX_DAYS + " dni.");
        }
    }

    /** Wynik trzyma całą listę pominiętych; strona wycina z niej fragment przy odpowiedzi. */
    record Wynik(LocalDate dataOd, LocalDate dataDo, int liczbaPobranych, Integer doWeryfikacjiOkresuJpk,
                 Integer rozbieznosciKursow, List<Pominiety> wszystkiePominiete) {

        Wynik {
            // List.copyOf stores an unmodifiable copy, so later changes to the source list do not
            // reach the job result. A null list throws NullPointerException.
            wszystkiePominiete = List.copyOf(wszystkiePominiete);
        }

        WynikStrona strona(int strona) {
            int liczba = wszystkiePominiete.size();
            // Ceiling division: 250 skipped documents give (250 + 99) / 100 = 3 pages, and none
            // give 0 pages.
            int liczbaStron = (liczba + ROZMIAR_STRONY_POMINIETYCH - 1) / ROZMIAR_STRONY_POMINIETYCH;
            // The offset is computed as a long, so a very large page number cannot overflow. With
            // 250 documents, page 3 covers items 200 to 249, and page 4 starts at 300 and so
            // yields an empty list.
            long od = (long) (strona - 1) * ROZMIAR_STRONY_POMINIETYCH;
            List<Pominiety> pozycje = od >= liczba ? List.of()
                    : wszystkiePominiete.subList((int) od,
                            (int) Math.min(od + ROZMIAR_STRONY_POMINIETYCH, (long) liczba));
            return new WynikStrona(dataOd, dataDo, liczbaPobranych, doWeryfikacjiOkresuJpk,
                    rozbieznosciKursow, liczba, strona, liczbaStron, List.copyOf(pozycje));
        }
    }

    /**
     * This is the shape the client sees. liczbaPominietych is the full count, while pominiete
     * holds only the requested page.
     */
    record WynikStrona(LocalDate dataOd, LocalDate dataDo, int liczbaPobranych,
                       Integer doWeryfikacjiOkresuJpk, Integer rozbieznosciKursow,
                       int liczbaPominietych, int stronaPominietych, int liczbaStronPominietych,
                       List<Pominiety> pominiete) {}

    record Pominiety(String numerKsef, String rodzaj, String przyczyna) {

        /**
         * Each document's przyczyna is reduced to its text, so the response carries plain strings.
         */
        static List<Pominiety> z(List<KsefPominietyDokument> dokumenty) {
            return dokumenty.stream().map(d -> new Pominiety(
                    d.numerKsef(), d.rodzaj(), d.przyczyna().tekst())).toList();
        }
    }

    /**
     * Wraps the list of recent jobs returned by status when no id is given.
     */
    record Ostatnie(List<McpKsefJobs.JobInfo> zadania) {}
}
