/*
 * Exposes two MCP tools that share one job runner. The first validates the period, format, date
 * rule and draft flag into an export order, then hands it to the background jobs together with the
 * work prepared for it, returning what jobs.start gives back. The second finds a job by its id and
 * answers only if the job's context is still among the allowed contexts. It returns the job's
 * state, wrapped with a file link when one exists. The second tool only makes sense after the
 * first has produced an id, and both tools are marked read-only.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;

import java.time.LocalDate;
import java.util.List;

/// Eksport faktur do paczki ZIP przez MCP. Pracę przygotowuje {@link McpEksportFaktur},
/// a {@link McpEksportJobs} prowadzi ją w tle: zlecenie od razu dostaje id,
/// a stan i plik podaje narzędzie eksport_faktur_status.
public class EksportMcpTools implements McpToolProvider {

    /**
     * Parameter names are used both by the input schemas in tools() and when reading arguments, so
     * renaming one here changes both sides together.
     */
    static final String PARAM_OD = "od";
    static final String PARAM_DO = "do";
    static final String PARAM_FORMAT = "format";
    static final String PARAM_REGULA = "regula_daty";
    static final String PARAM_NIEWYSTAWIONE = "uwzglednij_niewystawione";
    static final String PARAM_ID = "id_zadania";

    /**
     * Resolves the calling context and lists the allowed contexts, which the status tool checks
     * against.
     */
    private final McpAccess access;
    private final McpEksportFaktur eksport;
    /**
     * Shared between the two tools: zlec registers jobs here and status reads them back by id.
     */
    private final McpEksportJobs jobs;

    @Inject
    public EksportMcpTools(McpAccess access, McpEksportFaktur eksport, McpEksportJobs jobs) {
        this.access = access;
        this.eksport = eksport;
        this.jobs = jobs;
    }

    @Override
    public List<McpTool> tools() {
        return List.of(
                McpTool.of(McpToolGroup.EKSPORT, "eksport_faktur",
                        "Eksport faktur do paczki ZIP",
                        "Zleca w tle eksport faktur kontekstu z okresu do paczki ZIP: pdf_zip (PDF w języku "
                                + "podglądu z ustawień programu) albo xml_fa3_zip (XML FA(3)), z tymi samymi "
                                + "plikami i nazwami co okno eksportu. Zwraca id_zadania; stan i plik podaje "
                                + "eksport_faktur_status. Reguła daty: wystawienia (domyślnie; każda faktura jest "
                                + "w jednej paczce miesięcznej), sprzedazy (data sprzedaży, przy okresie "
                                + "sprzedaży jego koniec, a bez daty sprzedaży data wystawienia) albo "
                                + "wystawienia_lub_sprzedazy (w okresie jest jedna z tych dat, więc faktura może "
                                + "trafić do paczek dwóch okresów). Dokumenty niewystawione (szkice i faktury "
                                + "wysłane do KSeF bez potwierdzenia) są domyślnie pominięte i policzone w wyniku; "
                                + "dołącza je uwzglednij_niewystawione. Pro-formy nigdy nie trafiają do paczki. "
                                + "Naraz trwa jeden eksport.",
                        McpInputSchema.object()
                                .text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst wybrany "
                                        + "w programie.")
                                .date(PARAM_OD, "Początek okresu.")
                                .date(PARAM_DO, "Koniec okresu (włącznie).")
                                .oneOf(PARAM_FORMAT, "Format paczki: pdf_zip albo xml_fa3_zip.",
                                        McpEksportZlecenie.Format.kody())
                                .oneOf(PARAM_REGULA, "Według której daty faktura należy do okresu (domyślnie "
                                                + "wystawienia).",
                                        McpEksportZlecenie.Regula.kody())
                                .bool(PARAM_NIEWYSTAWIONE, "Dołącz szkice i faktury wysłane do KSeF bez "
                                        + "potwierdzenia (domyślnie false).")
                                .required(PARAM_OD, PARAM_DO, PARAM_FORMAT),
                        McpTool.readOnly(),
                        this::zlec),
                McpTool.of(McpToolGroup.EKSPORT, "eksport_faktur_status",
                        "Stan eksportu faktur",
                        "Stan zadania z eksport_faktur: trwa (z etapem i postępem: gotowe i wszystkie pliki), "
                                + "zakonczone albo blad (z komunikatem). Po zakończeniu podaje nazwę, rozmiar "
                                + "i liczbę faktur paczki oraz pominięte dokumenty, a treść wyniku zawiera "
                                + "resource_link do pliku. Plik odbiera się raz przez resources/read z URI z "
                                + "resource_link: po odbiorze znika, a bez odbioru wygasa po 30 minutach od "
                                + "zakończenia eksportu. Potem trzeba zlecić eksport ponownie.",
                        McpInputSchema.object()
                                .text(PARAM_ID, "Identyfikator z eksport_faktur.")
                                .required(PARAM_ID),
                        McpTool.readOnly(),
                        this::status)
        );
    }

    Object zlec(McpArgs args) {
        // The context is resolved before any other argument is validated.
        var kontekst = access.context(args);
        var od = wymaganaData(args, PARAM_OD);
        var dataDo = wymaganaData(args, PARAM_DO);
        // Equal dates pass, so od = do = 2024-03-01 is a one-day period, while 2024-03-02 to
        // 2024-03-01 is rejected.
        if (od.isAfter(dataDo)) {
            throw new McpToolException("Data od nie może być późniejsza niż data do.");
        }
        var kodFormatu = args.requiredText(PARAM_FORMAT);
        // An unrecognised format code fails with the fixed list of allowed codes in the message.
        var format = McpEksportZlecenie.Format.zKodu(kodFormatu).orElseThrow(() -> new McpToolException(
                "Nieznany format " + kodFormatu + ". Dozwolone: pdf_zip, xml_fa3_zip."));
        var kodReguly = args.text(PARAM_REGULA);
        // A missing rule defaults to WYSTAWIENIA, but a rule given with an unknown code is an
        // error listing Regula.kody().
        var regula = kodReguly == null ? McpEksportZlecenie.Regula.WYSTAWIENIA
                : McpEksportZlecenie.Regula.zKodu(kodReguly).orElseThrow(() -> new McpToolException(
                        "Nieznana reguła daty " + kodReguly + ". Dozwolone: "
                                + String.join(", ", McpEksportZlecenie.Regula.kody()) + "."));
        // The order carries the NIP of the resolved context, not the raw argument, and the draft
        // flag is false when absent.
        var zlecenie = new McpEksportZlecenie(kontekst.getNip(), od, dataDo, regula, format,
                args.bool(PARAM_NIEWYSTAWIONE, false));
        // The work is built from the same order before the job starts, so both describe one
        // request.
        return jobs.start(zlecenie, eksport.praca(zlecenie));
    }

    Object status(McpArgs args) {
        var id = args.requiredText(PARAM_ID);
        // A job whose context is no longer allowed gets the same error as an unknown id, so the
        // caller cannot tell a foreign job from a missing one.
        var zadanie = jobs.zadanie(id)
                .filter(z -> dozwolony(z.kontekst()))
                .orElseThrow(() -> new McpToolException(nieznane(id)));
        var stan = jobs.stan(zadanie);
        var plik = jobs.link(zadanie);
        // When jobs.link returns null only the state goes back; otherwise state and link travel
        // together as a result with a file.
        return plik == null ? stan : new McpWynikZPlikiem(stan, plik);
    }

    /**
     * Used for both unknown ids and jobs filtered out by context, so the two cases read
     * identically.
     */
    static String nieznane(String id) {
        return "Nie ma zadania eksportu " + id + " albo już wygasło (program pamięta ostatnie zadania "
                + "do zatrzymania serwera MCP). Zleć eksport ponownie narzędziem eksport_faktur.";
    }

    private boolean dozwolony(String nip) {
        // Both sides pass through TaxIdValidator.normalize, so the match is on normalized NIPs
        // rather than raw strings.
        var szukany = TaxIdValidator.normalize(nip);
        return access.allowedContexts().stream()
                .anyMatch(k -> szukany.equals(TaxIdValidator.normalize(k.getNip())));
    }

    private static LocalDate wymaganaData(McpArgs args, String nazwa) {
        var data = args.date(nazwa);
        // A missing date stops the call with a message naming the parameter, before any range
        // check.
        if (data == null) {
            throw new McpToolException("Brak wymaganego parametru " + nazwa + ".");
        }
        return data;
    }
}
