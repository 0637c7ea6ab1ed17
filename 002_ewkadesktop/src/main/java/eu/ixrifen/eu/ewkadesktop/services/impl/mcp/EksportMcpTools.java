/*
 * Exposes two MCP tools. One checks the arguments and starts a background invoice export to a ZIP
 * package; the other reports on a started job. zlec resolves the context and parses the period,
 * format and date rule into an McpEksportZlecenie. It then takes the context lease and passes the
 * request, the work from eksport and the lease to jobs.start. status looks the job up by id and
 * hides jobs whose context the client may not access. It returns the job state, wrapped together
 * with the file link once jobs offers one.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.DzierzawyKontekstow;

import io.modelcontextprotocol.spec.McpSchema;

import java.time.LocalDate;
import java.util.List;

/// Narzędzia [McpToolGroup#EKSPORT]: zlecenie eksportu faktur do paczki ZIP i
/// podgląd jego stanu. Sam eksport wykonuje [McpEksportFaktur], a zadania
/// prowadzi [McpEksportJobs]; tu są schematy MCP i przekazanie argumentów.
///
/// Zlecenie przejmuje dzierżawę kontekstu ([DzierzawyKontekstow]) i oddaje ją
/// zadaniu; gdy zadania nie da się uruchomić, dzierżawa jest zamykana od razu.
public class EksportMcpTools implements McpToolProvider {

    /**
     * Parameter names used both in the input schemas and when reading arguments, and quoted in the
     * tool descriptions, so renaming one changes all three at once.
     */
    static final String PARAM_OD = "od";
    static final String PARAM_DO = "do";
    static final String PARAM_FORMAT = "format";
    static final String PARAM_REGULA = "regula_daty";
    static final String PARAM_NIEWYSTAWIONE = "uwzglednij_niewystawione";
    static final String PARAM_ID = "id_zadania";

    private final McpAccess access;
    private final McpEksportFaktur eksport;
    private final McpEksportJobs jobs;

    @Inject
    public EksportMcpTools(McpAccess access, McpEksportFaktur eksport, McpEksportJobs jobs) {
        this.access = access;
        this.eksport = eksport;
        this.jobs = jobs;
    }

    @Override
    public List<McpTool> tools() {
        // Each tool pairs a schema with a method reference, so the names declared as required here
        // must match what zlec and status read.
        return List.of(
                McpTool.of(McpToolGroup.EKSPORT, "eksport_faktur",
                        "Eksport faktur do paczki ZIP",
                        "Zleca w tle eksport faktur kontekstu z okresu do paczki ZIP: pdf_zip (PDF w języku "
                                + "podglądu z ustawień programu) albo xml_fa3_zip (XML FA(3)), z tymi samymi plikami "
                                + "i nazwami co okno eksportu. Zwraca id_zadania; stan i plik podaje eksport_faktur_status. Reguła daty: wystawienia (domyślnie; każda faktura jest w jednej paczce "
                                + "miesięcznej), sprzedazy (data sprzedaży, przy okresie sprzedaży jego koniec, "
                                + "a bez daty sprzedaży data wystawienia) albo wystawienia_lub_sprzedazy (w okresie "
                                + "jest jedna z tych dat, więc faktura może trafić do paczek dwóch okresów). "
                                + "Dokumenty niewystawione (szkice i faktury wysłane do KSeF bez potwierdzenia) są "
                                + "domyślnie pominięte i policzone w wyniku; dołącza je " + PARAM_NIEWYSTAWIONE + ". "
                                + "Pro-formy nigdy nie trafiają do paczki. Naraz trwa jeden eksport.",
                        McpInputSchema.object()
                                .text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.")
                                .date(PARAM_OD, "Początek okresu.")
                                .date(PARAM_DO, "Koniec okresu (włącznie).")
                                .oneOf(PARAM_FORMAT, "Format paczki: pdf_zip albo xml_fa3_zip.",
                                        McpEksportZlecenie.Format.kody())
                                .oneOf(PARAM_REGULA, "Według której daty faktura należy do okresu (domyślnie "
                                        + "wystawienia).", McpEksportZlecenie.Regula.kody())
                                .bool(PARAM_NIEWYSTAWIONE, "Dołącz szkice i faktury wysłane do KSeF bez "
                                        + "potwierdzenia (domyślnie false).")
                                .required(PARAM_OD, PARAM_DO, PARAM_FORMAT),
                        McpTool.readOnly(), this::zlec),
                McpTool.of(McpToolGroup.EKSPORT, "eksport_faktur_status",
                        "Stan eksportu faktur",
                        "Stan zadania z eksport_faktur: trwa (z etapem i postępem: gotowe i wszystkie pliki), "
                                + "zakonczone albo blad (z komunikatem). Po zakończeniu podaje nazwę, rozmiar i "
                                + "liczbę faktur paczki oraz pominięte dokumenty, a treść wyniku zawiera resource_link "
                                + "do pliku. Plik odbiera się raz przez resources/read z URI z resource_link: po "
                                + "odbiorze znika, a bez odbioru wygasa po 30 minutach od zakończenia eksportu. "
                                + "Potem trzeba zlecić eksport ponownie.",
                        McpInputSchema.object()
                                .text(PARAM_ID, "Identyfikator z eksport_faktur.")
                                .required(PARAM_ID),
                        McpTool.readOnly(), this::status));
    }

    Object zlec(McpArgs args) {
        Kontekst kontekst = access.context(args);
        LocalDate od = wymaganaData(args, PARAM_OD);
        LocalDate dataDo = wymaganaData(args, PARAM_DO);
        // Equal dates give a one-day period because the end is inclusive; a start one day after
        // the end is rejected before the format is even read.
        if (od.isAfter(dataDo)) {
            throw new McpToolException("Data " + PARAM_OD + " nie może być późniejsza niż data " + PARAM_DO + ".");
        }
        // The format is required; an unknown code fails with the two allowed codes listed in the
        // message.
        String kodFormatu = args.requiredText(PARAM_FORMAT);
        McpEksportZlecenie.Format format = McpEksportZlecenie.Format.zKodu(kodFormatu)
                .orElseThrow(() -> new McpToolException("Nieznany format " + kodFormatu
                        + ". Dozwolone: pdf_zip, xml_fa3_zip."));
        // The date rule is optional: when it is absent, WYSTAWIENIA is used; an unknown code fails
        // with every allowed code joined by commas.
        String kodReguly = args.text(PARAM_REGULA);
        McpEksportZlecenie.Regula regula = kodReguly == null
                ? McpEksportZlecenie.Regula.WYSTAWIENIA
                : McpEksportZlecenie.Regula.zKodu(kodReguly)
                        .orElseThrow(() -> new McpToolException(
                                "Nieznana reguła daty " + kodReguly
                                        + ". Dozwolone: " + String.join(", ", McpEksportZlecenie.Regula.kody()) + "."));
        // The request is built from the context's NIP, and the flag for unissued documents is
        // false unless the client sends it.
        McpEksportZlecenie zlecenie = new McpEksportZlecenie(kontekst.getNip(), od, dataDo, regula, format,
                args.bool(PARAM_NIEWYSTAWIONE, false));
        // The lease is taken only after every argument has passed validation, so a rejected call
        // never holds one; it may be null, hence the check below.
        DzierzawyKontekstow.Dzierzawa dzierzawa = access.przejmijDzierzawe(kontekst.getNip());
        try {
            // eksport.praca runs before jobs.start, and a RuntimeException from either lands in
            // the catch; on success the job owns the lease and this method does not close it.
            return jobs.start(zlecenie, eksport.praca(zlecenie), dzierzawa);
        } catch (RuntimeException e) {
            // The lease is closed here only on failure and the same exception is rethrown, so the
            // caller still sees the original error.
            if (dzierzawa != null) {
                dzierzawa.close();
            }
            throw e;
        }
    }

    Object status(McpArgs args) {
        String id = args.requiredText(PARAM_ID);
        // A job whose context is not allowed for this client gets the same message as an unknown
        // or expired id, so the two cases look identical to the caller.
        McpEksportJobs.Zadanie zadanie = jobs.zadanie(id)
                .filter(z -> dozwolony(z.kontekst()))
                .orElseThrow(() -> new McpToolException(nieznane(id)));
        McpEksportJobs.StanZadania stan = jobs.stan(zadanie);
        McpSchema.ResourceLink plik = jobs.link(zadanie);
        // With no link the bare state is returned; otherwise the state and link are wrapped
        // together in McpWynikZPlikiem.
        return plik == null ? stan : new McpWynikZPlikiem(stan, plik);
    }

    /**
     * Shared message for a missing or hidden job, telling the client to start the export again
     * with eksport_faktur.
     */
    static String nieznane(String id) {
        return "Nie ma zadania eksportu " + id + " albo już wygasło (program pamięta ostatnie zadania do "
                + "zatrzymania serwera MCP). Zleć eksport ponownie narzędziem eksport_faktur.";
    }

    /// Zadanie jest widoczne tylko wtedy, gdy jego kontekst należy do
    /// kontekstów dozwolonych dla klienta.
    private boolean dozwolony(String nip) {
        // Both the job's NIP and each allowed context's NIP go through TaxIdValidator.normalize
        // before comparing, so values that normalize the same match even if they were stored
        // differently.
        String szukany = TaxIdValidator.normalize(nip);
        return access.allowedContexts().stream()
                .anyMatch(k -> szukany.equals(TaxIdValidator.normalize(k.getNip())));
    }

    private static LocalDate wymaganaData(McpArgs args, String nazwa) {
        // A date that is absent yields a McpToolException naming the parameter, so both od and do
        // are reported in the same way.
        LocalDate data = args.date(nazwa);
        if (data == null) {
            throw new McpToolException("Brak wymaganego parametru " + nazwa + ".");
        }
        return data;
    }
}
