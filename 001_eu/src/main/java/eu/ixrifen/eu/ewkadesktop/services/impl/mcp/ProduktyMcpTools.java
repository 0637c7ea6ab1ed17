/*
 * Exposes five MCP tools over the product records of one context. Search and details only read,
 * while add, update and delete write through ProduktService and then call
 * McpDataEvents.registriesChanged. Every handler first resolves the context via McpAccess.context,
 * and the by-id handlers go through find, which refuses products stored under another context. Add
 * and update share apply, which copies the given arguments, checks the price and the
 * dictionary-backed codes against SlownikService, and insists on a unit of measure. Replies are
 * the nested records, with blank texts turned into null.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import com.google.inject.Inject;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.mcp.McpToolGroup;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Produkt;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.ProduktService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.SlownikService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/** Read and write tools for the product card. */
@Slf4j
public class ProduktyMcpTools implements McpToolProvider {

    /**
     * VAT_RATES and GTU_CODES feed both the list advertised by fields and the checks in apply;
     * CURRENCIES is only checked, never advertised.
     */
    static final String VAT_RATES = "TStawkaPodatku";
    static final String GTU_CODES = "TGTU";
    static final String CURRENCIES = "TKodWaluty";

    /**
     * Sorts search results by name using Polish collation rules instead of raw char codes.
     */
    private static final java.text.Collator POLISH =
            java.text.Collator.getInstance(java.util.Locale.of("pl"));

    private final McpAccess access;
    private final ProduktService produktService;
    private final SlownikService slownikService;
    private final McpDataEvents events;

    @Inject
    public ProduktyMcpTools(McpAccess access, ProduktService produktService, SlownikService slownikService,
                            McpDataEvents events) {
        this.access = access;
        this.produktService = produktService;
        this.slownikService = slownikService;
        this.events = events;
    }

    @Override
    public List<McpTool> tools() {
        // The write tools belong to PRODUKTY_ZAPIS, so a registry asked only for PRODUKTY exposes
        // search and details alone. fields() is evaluated on every tools() call, so the
        // dictionaries are read at that moment.
        return List.of(
                McpTool.of(McpToolGroup.PRODUKTY, "produkty_szukaj",
                        "Wyszukiwanie produktów",
                        "Produkty i usługi z kartoteki kontekstu. Fraza przeszukuje nazwę, indeks, GTIN, PKWiU i CN.",
                        McpInputSchema.object()
                                .text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.").text("fraza", "Szukany tekst; bez frazy wszystkie rekordy.")
                                .integer("limit", "Najwięcej wyników (domyślnie 20).", 1, 100),
                        McpTool.readOnly(), this::search),

                McpTool.of(McpToolGroup.PRODUKTY, "produkt_szczegoly",
                        "Szczegóły produktu",
                        "Pełne dane produktu z kartoteki kontekstu.",
                        McpInputSchema.object()
                                .text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.")
                                .integer("id", "Identyfikator produktu z produkty_szukaj.").required("id"),
                        McpTool.readOnly(), this::details),

                McpTool.of(McpToolGroup.PRODUKTY_ZAPIS, "produkt_dodaj",
                        "Dodanie produktu",
                        "Dodaje produkt albo usługę do kartoteki kontekstu. Cena netto jest podpowiedzią przy wystawianiu faktury.",
                        fields().required("nazwa", "jednostka_miary"),
                        McpTool.write(false, false, false), this::add),

                McpTool.of(McpToolGroup.PRODUKTY_ZAPIS, "produkt_zmien",
                        "Zmiana produktu",
                        "Zmienia podane pola produktu; pominięte pola zostają bez zmian, pusty tekst czyści pole.",
                        fields().integer("id", "Identyfikator produktu.").required("id"),
                        McpTool.write(true, true, false), this::update),

                McpTool.of(McpToolGroup.PRODUKTY_ZAPIS, "produkt_usun",
                        "Usunięcie produktu",
                        "Usuwa produkt z kartoteki kontekstu. Wystawione faktury się nie zmieniają.",
                        McpInputSchema.object()
                                .text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.")
                                .integer("id", "Identyfikator produktu.").required("id"),
                        McpTool.write(true, true, false), this::delete));
    }

    /** Dictionary-backed values are advertised as a list only when the dictionary has them. */
    private McpInputSchema fields() {
        var schema = McpInputSchema.object()
                .text("kontekst", "NIP kontekstu (firmy). Bez parametru: kontekst wybrany w programie.")
                .text("nazwa", "Nazwa towaru albo usługi (P_7).", 512)
                .text("indeks", "Indeks wewnętrzny.", 50)
                .text("gtin", "Kod GTIN.", 20)
                .text("pkwiu", "Symbol PKWiU.", 50)
                .text("cn", "Kod CN.", 50)
                .text("pkob", "Symbol PKOB.", 50)
                .text("jednostka_miary", "Jednostka miary, np. szt., godz., usł.", 256)
                .number("cena_netto", "Cena jednostkowa netto (P_9A), co najmniej 0.")
                .text("waluta", "Kod waluty ceny (domyślnie PLN).");
        // An empty dictionary, including one whose read failed, falls back to free text. Otherwise
        // its keys plus an empty string are advertised, and the empty string is the value for
        // clearing the field.
        var stawki = keys(VAT_RATES);
        var opisStawki = "Stawka VAT (P_12), np. 23, 8, 5, zw; pusty tekst czyści pole.";
        schema = stawki.isEmpty() ? schema.text("stawka_vat", opisStawki)
                : schema.oneOf("stawka_vat", opisStawki, withEmpty(stawki));
        var gtu = keys(GTU_CODES);
        var opisGtu = "Kod GTU, np. GTU_12; pusty tekst czyści pole.";
        return gtu.isEmpty() ? schema.text("kod_gtu", opisGtu)
                : schema.oneOf("kod_gtu", opisGtu, withEmpty(gtu));
    }

    private static java.util.List<String> withEmpty(java.util.List<String> values) {
        // Copies into a new list because keys returns an unmodifiable one (Stream.toList or
        // List.of), and the caller's list stays unchanged.
        var all = new ArrayList<>(values);
        all.add("");
        return all;
    }

    Object search(McpArgs args) {
        var kontekst = access.context(args);
        // The phrase is folded here and every candidate field is folded in matches, so both sides
        // are compared in the same form; without a phrase nothing is filtered.
        var fraza = Optional.ofNullable(args.text("fraza")).map(McpTexts::fold).orElse(null);
        // Uses the default of 20 and the range 1 to 100, matching the schema.
        var limit = args.intValue("limit", 20, 1, 100);
        // Every product of the context is loaded, filtered in memory and sorted by name before the
        // limit applies, so the page holds the first matches alphabetically; a null name sorts as
        // an empty string.
        var wszystkie = produktService.getAllProdukty(kontekst.getNip()).stream()
                .filter(p -> fraza == null || matches(p, fraza))
                .sorted(java.util.Comparator.comparing(p -> java.util.Objects.toString(p.getNazwa(), ""), POLISH))
                .toList();
        // The count is of all matches, not just the page: with 35 matches and limit 20, the reply
        // reports 35 and carries 20 products.
        return new Wyniki(kontekst.getNip(), wszystkie.size(),
                wszystkie.stream().limit(limit).map(ProduktyMcpTools::dto).toList());
    }

    Object details(McpArgs args) {
        return dto(find(access.context(args), args.requiredLong("id")));
    }

    Object add(McpArgs args) {
        var kontekst = access.context(args);
        var produkt = new Produkt();
        produkt.setKontekst(kontekst.getNip());
        // Set before apply, so an explicit waluta argument overrides this default.
        produkt.setWaluta("PLN");
        apply(produkt, args);
        // The reply is built from the object save returns, not from the local one.
        var saved = produktService.save(produkt);
        // Fires only after save returns; if save or apply throws, no event is sent.
        events.registriesChanged();
        return dto(saved);
    }

    Object update(McpArgs args) {
        // find checks the context before apply changes anything, so an id from another context
        // fails without touching that record.
        var produkt = find(access.context(args), args.requiredLong("id"));
        apply(produkt, args);
        var updated = produktService.update(produkt);
        events.registriesChanged();
        return dto(updated);
    }

    Object delete(McpArgs args) {
        var produkt = find(access.context(args), args.requiredLong("id"));
        produktService.delete(produkt);
        events.registriesChanged();
        // The reply comes from the product as it was loaded, and usunieto is true whenever delete
        // returns without throwing.
        return new Usuniety(produkt.getKontekst(), produkt.getId(), produkt.getNazwa(), true);
    }

    /** Context is independent state: an id from another context is invisible here. */
    private Produkt find(Kontekst kontekst, long id) {
        var produkt = produktService.findById(id);
        // Both NIPs pass through TaxIdValidator.normalize before comparison. A missing product and
        // one from another context give the same message, so the caller can't tell them apart.
        if (produkt == null
                || !TaxIdValidator.normalize(produkt.getKontekst()).equals(TaxIdValidator.normalize(kontekst.getNip()))) {
            throw new McpToolException("Nie ma produktu o id " + id + " w kontekście " + kontekst.getNip() + ".");
        }
        return produkt;
    }

    private void apply(Produkt p, McpArgs args) {
        McpTexts.set(args, "nazwa", p::setNazwa);
        McpTexts.set(args, "indeks", p::setIndeks);
        McpTexts.set(args, "gtin", p::setGtin);
        McpTexts.set(args, "pkwiu", p::setPkwiu);
        McpTexts.set(args, "cn", p::setCn);
        McpTexts.set(args, "pkob", p::setPkob);
        McpTexts.set(args, "jednostka_miary", p::setJednostkaMiary);
        // Price and the code fields change only when their argument is present. A negative price
        // is rejected but zero is accepted, because only a signum below zero fails.
        if (args.has("cena_netto")) {
            var price = args.decimal("cena_netto");
            if (price.signum() < 0) {
                throw new McpToolException("Cena netto nie może być ujemna.");
            }
            p.setCenaNetto(price);
        }
        if (args.has("waluta")) {
            // Upper-cased with the root locale before the dictionary check, so eur is checked and
            // stored as EUR whatever the default locale.
            p.setWaluta(checked(CURRENCIES, "waluta", args.requiredText("waluta").toUpperCase(java.util.Locale.ROOT)));
        }
        if (args.has("stawka_vat")) {
            // A null value skips the dictionary check and is stored as null.
            p.setStawkaVat(checked(VAT_RATES, "stawka_vat", args.text("stawka_vat")));
        }
        if (args.has("kod_gtu")) {
            p.setKodGtu(checked(GTU_CODES, "kod_gtu", args.text("kod_gtu")));
        }
        // Checked after all setters, so it catches both a new product without jednostka_miary and
        // an update that clears it.
        if (McpTexts.isBlank(p.getJednostkaMiary())) {
            throw new McpToolException("Podaj jednostkę miary produktu.");
        }
    }

    /** Checked against the dictionary when it has values; otherwise any value is accepted. */
    private String checked(String dictionary, String parameter, String value) {
        if (value == null) {
            return null;
        }
        var allowed = keys(dictionary);
        // An empty allowed list, from an empty or unreadable dictionary, accepts any value;
        // otherwise the error names every allowed key.
        if (!allowed.isEmpty() && !allowed.contains(value)) {
            throw new McpToolException("Niedozwolona wartość parametru " + parameter + ": " + value
                    + ". Dozwolone: " + String.join(", ", allowed) + ".");
        }
        return value;
    }

    private List<String> keys(String dictionary) {
        try {
            // Null keys are dropped, so they are neither advertised nor accepted.
            return slownikService.getAllValues(dictionary).stream()
                    .map(eu.ixrifen.eu.ewkadesktop.persistance.model.WartoscSlownikowa::getKlucz)
                    .filter(Objects::nonNull)
                    .toList();
        } catch (RuntimeException e) {
            // A failed read is treated as an empty dictionary instead of failing the tool, which
            // turns the check off and makes the schema free text.
            log.warn("MCP: nie udało się odczytać słownika {}", dictionary, e);
            return List.of();
        }
    }

    private static boolean matches(Produkt p, String fraza) {
        // Only name, index, GTIN, PKWiU and CN are searched; PKOB is not, and null fields are
        // skipped before folding.
        return java.util.stream.Stream.of(
                        p.getNazwa(), p.getIndeks(), p.getGtin(), p.getPkwiu(), p.getCn())
                .filter(java.util.Objects::nonNull)
                .anyMatch(value -> McpTexts.fold(value).contains(fraza));
    }

    static ProduktInfo dto(Produkt p) {
        // Blank texts become null in the reply, while id and price pass through unchanged.
        return new ProduktInfo(McpTexts.nullIfBlank(p.getKontekst()), p.getId(),
                McpTexts.nullIfBlank(p.getNazwa()), McpTexts.nullIfBlank(p.getIndeks()),
                McpTexts.nullIfBlank(p.getGtin()), McpTexts.nullIfBlank(p.getPkwiu()),
                McpTexts.nullIfBlank(p.getCn()), McpTexts.nullIfBlank(p.getPkob()),
                McpTexts.nullIfBlank(p.getJednostkaMiary()), p.getCenaNetto(),
                McpTexts.nullIfBlank(p.getWaluta()), McpTexts.nullIfBlank(p.getStawkaVat()),
                McpTexts.nullIfBlank(p.getKodGtu()));
    }

    record ProduktInfo(String kontekst, long id, String nazwa, String indeks, String gtin,
                       String pkwiu, String cn, String pkob, String jednostkaMiary, BigDecimal cenaNetto,
                       String waluta, String stawkaVat, String kodGtu) {
    }

    record Wyniki(String kontekst, int liczbaPasujacych, List<ProduktInfo> produkty) {
    }

    record Usuniety(String kontekst, long id, String nazwa, boolean usunieto) {
    }
}
