/*
 * Exposes the counterparty registry of one context (a company NIP) as five MCP tools: search,
 * details, add, update and delete. Each handler first resolves the context through
 * access.context(args), then reads or writes Podmiot records through PodmiotService, and every
 * successful write ends with events.registriesChanged(). Add and update hold the shared zapis lock
 * around the duplicate check and the save, so a matching identifier cannot slip in between them
 * from another add or update on this object. Results leave as records in which blank strings
 * become null.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.helpers.Zdanie;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.PodmiotService;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public class KontrahenciMcpTools implements McpToolProvider {
    /**
     * Orders search results by name using Polish collation rules; a null name sorts as an empty
     * string.
     */
    private static final Collator POLISH = Collator.getInstance(Locale.of("pl"));
    /**
     * Arguments that change the tax identifier; update re-runs the country fill-in and identifier
     * validation only when at least one of them is present.
     */
    private static final List<String> IDENTIFIER_FIELDS = List.of("nip", "prefiks_ue", "nr_vat_ue", "kod_kraju_tin", "nr_id", "brak_id");

    private final McpAccess access;
    private final PodmiotService podmiotService;
    private final McpDataEvents events;
    /**
     * Jeden zamek na sprawdzenie duplikatu i zapis.
     */
    private final Object zapis = new Object();

    @Inject
    public KontrahenciMcpTools(McpAccess access, PodmiotService podmiotService, McpDataEvents events) {
        this.access = access;
        this.podmiotService = podmiotService;
        this.events = events;
    }

    @Override
    public List<McpTool> tools() {
        // The search schema bounds limit to 1..100, the same range search passes to intValue. Add
        // and update both reuse fields(): add additionally requires nazwa, and update adds a
        // required id.
        return List.of(
                McpTool.of(McpToolGroup.KONTRAHENCI, "kontrahenci_szukaj", "Wyszukiwanie kontrahentów",
                        "Kontrahenci z kartoteki kontekstu. Fraza przeszukuje nazwę, NIP, numer VAT UE, numer identyfikacyjny, e-mail, telefon i numer klienta.",
                        McpInputSchema.object()
                                .text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.")
                                .text("fraza", "Szukany tekst; bez frazy wszystkie rekordy.")
                                .integer("limit", "Najwięcej wyników (domyślnie 20).",
                                        1, 100),
                        McpTool.readOnly(), this::search),

                McpTool.of(McpToolGroup.KONTRAHENCI, "kontrahent_szczegoly", "Szczegóły kontrahenta",
                        "Pełne dane kontrahenta z kartoteki kontekstu.",
                        McpInputSchema.object()
                                .text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.")
                                .integer("id", "Identyfikator kontrahenta z kontrahenci_szukaj.")
                                .required("id"),
                        McpTool.readOnly(), this::details),

                McpTool.of(McpToolGroup.KONTRAHENCI_ZAPIS, "kontrahent_dodaj", "Dodanie kontrahenta",
                        "Dodaje kontrahenta do kartoteki kontekstu. Podaj dokładnie jeden "
                                + "identyfikator: nip (polski), prefiks_ue z nr_vat_ue, kod_kraju_tin z nr_id "
                                + "albo brak_id = true. Kontrahenta z tym samym identyfikatorem program nie doda drugi raz.",
                        fields().required("nazwa"), McpTool.write(false, false, false), this::add),

                McpTool.of(McpToolGroup.KONTRAHENCI_ZAPIS, "kontrahent_zmien", "Zmiana danych kontrahenta",
                        "Zmienia podane pola kontrahenta; pominięte pola zostają bez zmian, pusty tekst "
                                + "czyści pole. Zmiana typu identyfikatora wymaga wyczyszczenia poprzedniego.",
                        fields().integer("id", "Identyfikator kontrahenta.").required("id"),
                        McpTool.write(true, true, false), this::update),

                McpTool.of(McpToolGroup.KONTRAHENCI_ZAPIS, "kontrahent_usun", "Usunięcie kontrahenta",
                        "Usuwa kontrahenta z kartoteki kontekstu. Wystawione faktury się nie zmieniają, "
                                + "bo mają własną kopię danych stron.",
                        McpInputSchema.object()
                                .text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.")
                                .integer("id", "Identyfikator kontrahenta.").required("id"),
                        McpTool.write(true, true, false), this::delete));
    }

    /**
     * Pola dodawania i zmiany kontrahenta.
     */
    private static McpInputSchema fields() {
        // Includes kontekst so the write tools accept the same context argument as the read tools.
        return McpInputSchema.object()
                .text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.")
                .text("nazwa", "Pełna nazwa albo imię i nazwisko.", 512)
                .text("nip", "Polski NIP (10 cyfr).")
                .text("prefiks_ue", "Kod kraju UE numeru VAT, np. DE.")
                .text("nr_vat_ue", "Numer VAT UE bez prefiksu kraju.")
                .text("kod_kraju_tin", "Kod kraju nadania numeru identyfikacyjnego spoza UE.")
                .text("nr_id", "Numer identyfikacyjny podatnika spoza UE.", 50)
                .bool("brak_id", "Kontrahent bez identyfikatora podatkowego, np. konsument.")
                .text("adres_kod_kraju", "Kod kraju adresu (domyślnie z prefiksu VAT UE albo "
                        + "kraju numeru spoza UE, inaczej PL).")
                .text("adres_linia1", "Ulica i numer.", 512)
                .text("adres_linia2", "Kod pocztowy i miejscowość.", 512)
                .text("email", "Adres e-mail.", 255)
                .text("telefon", "Numer telefonu.", 16)
                .text("nr_klienta", "Numer klienta nadany przez sprzedawcę.", 256)
                .bool("jst", "Jednostka podrzędna JST.")
                .bool("gv", "Członek grupy VAT.");
    }

    Object search(McpArgs args) {
        var kontekst = access.context(args);
        // An absent fraza leaves phrase null, which disables filtering. The phrase is folded once
        // here, and matches() then compares it against folded field values.
        String phrase = Optional.ofNullable(args.text("fraza")).map(McpTexts::fold).orElse(null);
        int limit = args.intValue("limit", 20, 1, 100);
        // Loads every counterparty of the context and filters in memory. Sorting happens before
        // the limit, so the first N by name are returned, not the first N loaded.
        var matching = podmiotService.getAllPodmioty(kontekst.getNip()).stream()
                .filter(p -> phrase == null || matches(p, phrase))
                .sorted(Comparator.comparing(p -> Objects.toString(p.getNazwa(), ""), POLISH))
                .toList();
        // The count comes from the full filtered list. For example, 45 matches with limit 20 give
        // liczbaPasujacych 45 and 20 summaries.
        return new Wyniki(kontekst.getNip(), matching.size(),
                matching.stream().limit(limit).map(KontrahenciMcpTools::summary).toList());
    }

    Object details(McpArgs args) {
        var kontekst = access.context(args);
        // find looks only inside the resolved context, so an id belonging to another context is
        // reported as not found.
        return full(find(kontekst, args.requiredLong("id")));
    }

    Object add(McpArgs args) {
        var kontekst = access.context(args);
        var podmiot = new Podmiot();
        podmiot.setKontekst(kontekst.getNip());
        // Order matters: arguments are applied first, then normalized, then the missing country is
        // filled in, and only then are the identifier and country validated.
        apply(podmiot, args);
        McpPodmioty.normalizuj(podmiot);
        McpPodmioty.uzupelnijKraj(podmiot);
        McpPodmioty.sprawdzIdentyfikator(podmiot, "kontrahenta");
        McpPodmioty.sprawdzKraj(podmiot);
        final Podmiot created;
        // The duplicate check and create share one critical section; otherwise two concurrent adds
        // with the same identifier could both pass rejectDuplicate.
        synchronized (zapis) {
            rejectDuplicate(kontekst, podmiot);
            created = podmiotService.create(podmiot);
        }
        // Fired after the lock is released and only once create has returned.
        events.registriesChanged();
        return full(created);
    }

    Object update(McpArgs args) {
        var kontekst = access.context(args);
        final Podmiot updated;
        synchronized (zapis) {
            // The record is loaded inside the lock, so the duplicate check and the save see the
            // same state.
            var podmiot = find(kontekst, args.requiredLong("id"));
            // The key is captured before changes so that an edit not touching the identifier skips
            // the duplicate scan.
            String before = McpPodmioty.klucz(podmiot);
            apply(podmiot, args);
            McpPodmioty.normalizuj(podmiot);
            // Partial updates that touch no identifier field skip identifier validation. For
            // example, changing only email never fails on an identifier that was already stored.
            if (IDENTIFIER_FIELDS.stream().anyMatch(args::has)) {
                McpPodmioty.uzupelnijKraj(podmiot);
                McpPodmioty.sprawdzIdentyfikator(podmiot, "kontrahenta");
            }
            // The country check runs only when the caller sends a new address country.
            if (args.has("adres_kod_kraju"))
                McpPodmioty.sprawdzKraj(podmiot);
            // The duplicate check runs only when the identifier key actually changed.
            if (!Objects.equals(before, McpPodmioty.klucz(podmiot)))
                rejectDuplicate(kontekst, podmiot);
            updated = podmiotService.update(podmiot);
        }
        events.registriesChanged();
        return full(updated);
    }

    Object delete(McpArgs args) {
        var kontekst = access.context(args);
        // Unlike add and update, this runs without the zapis lock.
        var podmiot = find(kontekst, args.requiredLong("id"));
        podmiotService.delete(podmiot);
        events.registriesChanged();
        // Built from the object loaded before deletion, so the name is still available; usunieto
        // is always true because any failure throws before this point.
        return new Usuniety(podmiot.getKontekst(), podmiot.getId(), podmiot.getNazwa(), true);
    }

    private Podmiot find(Kontekst kontekst, long id) {
        // Linear scan over the context's whole list; an absent id raises McpToolException naming
        // both the id and the context NIP.
        return podmiotService.getAllPodmioty(kontekst.getNip()).stream()
                .filter(p -> p.getId() == id)
                .findFirst()
                .orElseThrow(() -> new McpToolException("Nie ma kontrahenta o id " + id
                        + " w kontekście " + kontekst.getNip() + "."));
    }

    private void rejectDuplicate(Kontekst kontekst, Podmiot podmiot) {
        String key = McpPodmioty.klucz(podmiot);
        // A record whose klucz is null is never rejected as a duplicate.
        if (key == null)
            return;
        podmiotService.getAllPodmioty(kontekst.getNip()).stream()
                .filter(p -> p.getId() != podmiot.getId() && key.equals(McpPodmioty.klucz(p)))
                .findFirst()
                .ifPresent(p -> {
                    // Throwing from ifPresent aborts the caller before create or update is
                    // reached.
                    throw new McpToolException(komunikatDuplikatu(p));
                });
    }

    private static String komunikatDuplikatu(Podmiot p) {
        return Zdanie.zKropka("Kontrahent z tym identyfikatorem już jest w kartotece: id "
                + p.getId() + ", " + p.getNazwa());
    }

    /**
     * Nakłada tylko podane argumenty.
     */
    private static void apply(Podmiot p, McpArgs args) {
        // McpTexts.set is given each argument name with its setter; the three booleans below are
        // assigned only when their key is present, so omitting one in an update keeps the stored
        // value.
        McpTexts.set(args, "nazwa", p::setNazwa);
        McpTexts.set(args, "nip", p::setNip);
        McpTexts.set(args, "prefiks_ue", p::setPrefiksUE);
        McpTexts.set(args, "nr_vat_ue", p::setNrVatUE);
        McpTexts.set(args, "kod_kraju_tin", p::setKodKrajuNadaniaTIN);
        McpTexts.set(args, "nr_id", p::setNrID);
        McpTexts.set(args, "adres_kod_kraju", p::setAdresKodKraju);
        McpTexts.set(args, "adres_linia1", p::setAdresL1);
        McpTexts.set(args, "adres_linia2", p::setAdresL2);
        McpTexts.set(args, "email", p::setEmail);
        McpTexts.set(args, "telefon", p::setTelefon);
        McpTexts.set(args, "nr_klienta", p::setNrKlienta);
        if (args.has("brak_id"))
            p.setBrakID(args.bool("brak_id", false));
        if (args.has("jst"))
            p.setJst(args.bool("jst", false));
        if (args.has("gv"))
            p.setGv(args.bool("gv", false));
    }

    private static boolean matches(Podmiot p, String phrase) {
        // Computed once per record. When normalizing leaves nothing, the NIP branch is skipped
        // entirely.
        String nipPhrase = TaxIdValidator.normalize(phrase);
        // Null fields are dropped before folding. Prefix and VAT number are concatenated, so a
        // phrase such as "de123" can match prefix DE plus number 123 once folded.
        return Stream.of(p.getNazwa(), p.getEmail(), p.getTelefon(), p.getNrKlienta(),
                        Objects.toString(p.getPrefiksUE(), "") + Objects.toString(p.getNrVatUE(), ""),
                        p.getNrID())
                .filter(Objects::nonNull)
                .anyMatch(value -> McpTexts.fold(value).contains(phrase))
                || (!nipPhrase.isEmpty() && TaxIdValidator.normalize(p.getNip()).contains(nipPhrase));
    }

    static KontrahentSkrot summary(Podmiot p) {
        return new KontrahentSkrot(p.getId(), McpTexts.nullIfBlank(p.getNazwa()),
                McpTexts.nullIfBlank(p.getNip()),
                McpTexts.isBlank(p.getNrVatUE()) ? null : McpTexts.nullIfBlank(p.getPrefiksUE()),
                McpTexts.nullIfBlank(p.getNrVatUE()),
                McpTexts.nullIfBlank(p.getNrID()),
                McpTexts.join(", ", p.getAdresL1(), p.getAdresL2()),
                McpTexts.nullIfBlank(p.getEmail()),
                McpTexts.nullIfBlank(p.getTelefon()));
    }

    static Kontrahent full(Podmiot p) {
        // Every text field goes through nullIfBlank, so callers never receive empty strings. Both
        // the main and the correspondence address go through Adres.of and may be null.
        return new Kontrahent(McpTexts.nullIfBlank(p.getKontekst()), p.getId(),
                McpTexts.nullIfBlank(p.getNazwa()),
                McpTexts.nullIfBlank(p.getNip()),
                McpTexts.nullIfBlank(p.getPrefiksUE()),
                McpTexts.nullIfBlank(p.getNrVatUE()),
                McpTexts.nullIfBlank(p.getKodKrajuNadaniaTIN()),
                McpTexts.nullIfBlank(p.getNrID()),
                p.isBrakID(),
                McpTexts.nullIfBlank(p.getNrEori()),
                p.isJst(), p.isGv(),
                Adres.of(p.getAdresKodKraju(), p.getAdresL1(), p.getAdresL2(), p.getAdresGln()),
                Adres.of(p.getAdresKorespKodKraju(), p.getAdresKorespL1(), p.getAdresKorespL2(),
                        p.getAdresKorespGln()),
                McpTexts.nullIfBlank(p.getEmail()),
                McpTexts.nullIfBlank(p.getTelefon()),
                McpTexts.nullIfBlank(p.getNrKlienta()),
                McpTexts.nullIfBlank(p.getIdNabywcy()));
    }

    /**
     * liczbaPasujacych counts all matches, which can exceed the size of kontrahenci.
     */
    record Wyniki(String kontekst, int liczbaPasujacych, List<KontrahentSkrot> kontrahenci) {
    }

    record KontrahentSkrot(long id, String nazwa, String nip, String prefiksUe,
                           String nrVatUe, String nrId, String adres, String email, String telefon) {
    }

    record Adres(String kodKraju, String linia1, String linia2, String gln) {
        static Adres of(String kodKraju, String linia1, String linia2, String gln) {
            // Returns null when both lines and the GLN are blank, even if a country code is set.
            if (Stream.of(linia1, linia2, gln).allMatch(McpTexts::isBlank))
                return null;
            return new Adres(McpTexts.nullIfBlank(kodKraju), McpTexts.nullIfBlank(linia1),
                    McpTexts.nullIfBlank(linia2), McpTexts.nullIfBlank(gln));
        }
    }

    record Kontrahent(String kontekst, long id, String nazwa, String nip,
                      String prefiksUe, String nrVatUe, String kodKrajuTin, String nrId,
                      boolean brakId, String nrEori, boolean jst, boolean gv,
                      Adres adres, Adres adresKorespondencyjny,
                      String email, String telefon, String nrKlienta, String idNabywcy) {
    }

    /**
     * The response to a delete, echoing the context, id and name of the removed record.
     */
    record Usuniety(String kontekst, long id, String nazwa, boolean usunieto) {
    }
}
