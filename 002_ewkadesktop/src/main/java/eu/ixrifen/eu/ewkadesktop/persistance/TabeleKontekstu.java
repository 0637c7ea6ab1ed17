package eu.ixrifen.eu.ewkadesktop.persistance;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Opis tabel należących do kontekstu firmy: tabele z NIP-em, tabele podrzędne, odwołania do tabel
 * globalnych i kolumny z sekretami.
 */
public final class TabeleKontekstu {

    /** Tabela z kolumną przechowującą NIP kontekstu. */
    public record ZNipem(String tabela, String kolumnaNip) {
    }

    /** Tabela podrzędna powiązana kolumną {@code kolumna} z identyfikatorem tabeli {@code nadrzedna}. */
    public record Podrzedna(String tabela, String kolumna, String nadrzedna) {
    }

    /** Kolumna tabeli kontekstu wskazująca na wiersz tabeli {@code docelowa}. */
    public record Odwolanie(String tabela, String kolumna, String docelowa) {
    }

    /** Zestaw tabel kontekstu: tabele z NIP-em oraz tabele podrzędne faktur i JPK. */
    public record Opis(List<ZNipem> zNipem, List<Podrzedna> podrzedne, List<Podrzedna> podrzedneJpk) {

        /** Nazwy wszystkich tabel z opisu. */
        public Set<String> tabele() {
            // Collecting into a set removes duplicates, so a table listed both with a NIP and as a
            // subordinate table appears once; the result cannot be modified.
            return Stream.of(
                            zNipem.stream().map(ZNipem::tabela),
                            podrzedne.stream().map(Podrzedna::tabela),
                            podrzedneJpk.stream().map(Podrzedna::tabela))
                    .flatMap(s -> s)
                    .collect(Collectors.toUnmodifiableSet());
        }

        /** Kopia opisu z dołączoną tabelą z NIP-em. */
        public Opis zTabela(ZNipem tabela) {
            // The record's list is immutable, so a mutable copy is needed to append; the original
            // description is left unchanged.
            List<ZNipem> nowe = new ArrayList<>(zNipem);
            nowe.add(tabela);
            // List.copyOf makes the new description immutable again, matching the constant lists
            // it was built from.
            return new Opis(List.copyOf(nowe), podrzedne, podrzedneJpk);
        }
    }

    /** Tabele z bezpośrednią kolumną NIP kontekstu. */
    public static final List<ZNipem> Z_NIPEM = List.of(
            new ZNipem("kontekst", "nip"),
            new ZNipem("kontekst_konta_bankowe", "kontekst_nip"),
            new ZNipem("podmioty", "kontekst"),
            new ZNipem("produkty", "kontekst"),
            new ZNipem("liczniki_numeracji", "nip"),
            new ZNipem("faktury", "kontekst_nip"),
            new ZNipem("certyfikat_offline", "kontekst_nip"),
            new ZNipem("rozliczenia_kontrahentow", "kontekst_nip"),
            new ZNipem("jpk_dokumenty", "podmiot_nip"),
            new ZNipem("ustawienia", "nip_kontekstu"));

    /** Tabele podrzędne faktury, powiązane kolumną {@code faktura_id} albo {@code id_faktury}. */
    public static final List<Podrzedna> PODRZEDNE = Stream.concat(
            Stream.of("faktura_dalsze_kontakty", "faktura_dalsze_rachunki", "faktura_dalsze_stopki",
                            "faktura_dodatkowe_faktury_korygowane", "faktura_dodatkowe_terminy_platnosci",
                            "faktura_faktury_zaliczkowe_ksef", "faktura_pozycje", "faktura_pozycje_korekta_przed",
                            "faktura_terminy_platnosci_opisy", "faktura_umowy", "faktura_zamowienie",
                            "faktura_zamowienie_ref", "faktura_zamowienie_wiersze", "faktura_zaplaty_czesciowe",
                            "faktury_upo", "faktury_xml")
                    .map(t -> new Podrzedna(t, "faktura_id", "faktury")),
            Stream.of("faktura_dodatkowe_opisy", "faktura_nry_partii_towaru", "faktura_podmioty_trzecie",
                            "faktura_rachunki_faktora", "faktura_rejestry", "faktura_rozliczenie_obciazenia",
                            "faktura_rozliczenie_odliczenia", "faktura_transporty", "faktura_wz",
                            "faktura_zaliczka_czesciowa", "faktura_zaliczkowe", "faktury_meta")
                    .map(t -> new Podrzedna(t, "id_faktury", "faktury")))
            .toList();

    /** Wiersze JPK — tabele podrzędne względem {@code jpk_dokumenty}. */
    public static final List<Podrzedna> PODRZEDNE_JPK = List.of(
            new Podrzedna("jpk_sprzedaz_wiersze", "jpk_id", "jpk_dokumenty"),
            new Podrzedna("jpk_zakup_wiersze", "jpk_id", "jpk_dokumenty"));

    /** Odwołania tabel kontekstu do globalnej tabeli schematów numeracji. */
    public static final List<Odwolanie> ODWOLANIA_DO_SCHEMATOW = List.of(
            new Odwolanie("kontekst", "id_schematu_numeracji", "schematy_numeracji"),
            new Odwolanie("liczniki_numeracji", "id_schematu", "schematy_numeracji"));

    /** Kolumny z sekretami, według tabeli. */
    public static final Map<String, Set<String>> KOLUMNY_SEKRETOW =
            Map.of("kontekst", Set.of("token", "haslo_klucza_prywatnego",
                    "sciezka_klucza_prywatnego", "sciezka_klucza_publicznego"));

    /** Tabele, których wiersze w całości są sekretami. */
    public static final Set<String> TABELE_SEKRETOW = Set.of("certyfikat_offline");

    /** Kolumny ({@code tabela.kolumna}) o nazwie identyfikatora, które przechowują dane. */
    public static final Set<String> KOLUMNY_ID_Z_DANYMI = Set.of(
            "faktury.nabywca_nr_id", "faktury.nabywca_brak_id",
            "faktury.podmiot2k_nr_id", "faktury.podmiot2k_brak_id",
            "podmioty.nr_id", "podmioty.id_wew", "podmioty.brak_id", "podmioty.id_nabywcy",
            "faktura_podmioty_trzecie.nr_id", "faktura_podmioty_trzecie.id_wew",
            "faktura_podmioty_trzecie.brak_id", "faktura_podmioty_trzecie.id_nabywcy",
            "faktura_pozycje.uu_id", "faktura_pozycje_korekta_przed.uu_id", "faktura_zamowienie_wiersze.uu_id");

    /** Tabele wspólne dla wszystkich firm. */
    public static final Set<String> GLOBALNE = Set.of(
            "kursy_nbp",
            "schematy_numeracji",
            "slownik",
            "wartosc_slownikowa",
            "extended_validation_rule_catalog",
            "flyway_schema_history");

    /** Opis tabel kontekstu programu. */
    public static final Opis PROGRAMU = new Opis(Z_NIPEM, PODRZEDNE, PODRZEDNE_JPK);

    /** Początek i koniec wyrażenia SQL usuwającego z NIP-u kreski, spacje i znaki sterujące 9–13. */
    public static final String NIP_SQL_OD =
            "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(";
    /**
     * The opening holds seven REPLACE calls and this ending closes seven, one for each removed
     * character; adding a character means changing both strings together.
     */
    public static final String NIP_SQL_DO =
            ", '-', ''), ' ', ''), char(9), ''), char(10), ''), char(11), ''), char(12), ''), char(13), '')";

    /** Wyrażenie SQL z NIP-em z podanej kolumny bez kresek i białych znaków. */
    public static String nipSql(String kolumna) {
        // The column name goes into SQL unescaped, so only fixed column names from this code
        // should be passed, never user input.
        return NIP_SQL_OD + kolumna + NIP_SQL_DO;
    }

    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private TabeleKontekstu() {
    }

    /** Nazwy wszystkich tabel kontekstu programu. */
    public static Set<String> tabeleKontekstu() {
        // Covers only the program's default description; tables added through zTabela on another
        // description are not included.
        return PROGRAMU.tabele();
    }

    /** Klucz globalnego ustawienia z datą początku śledzenia zapłat dla firmy. */
    public static String kluczDatySledzeniaZaplat(String nip) {
        // The NIP is normalized before building the key, so differently formatted inputs for the
        // same firm give the same key.
        return "cashflow.trackingStart." + TaxIdValidator.normalize(nip);
    }

    /** Klucze ustawień globalnych należących do firmy. */
    public static List<String> kluczeUstawienGlobalnych(String nip) {
        // Currently a single key; every global setting owned by a firm must be added here to be
        // handled together with it.
        return List.of(kluczDatySledzeniaZaplat(nip));
    }
}
