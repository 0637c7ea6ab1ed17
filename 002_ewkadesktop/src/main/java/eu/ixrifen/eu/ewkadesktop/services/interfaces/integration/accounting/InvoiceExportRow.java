/*
 * Flattens one invoice header into 50 text cells for an accounting export. values() lists the
 * fields in exactly the order of HEADERS, so index i of one always labels index i of the other.
 * AMOUNT_COLUMNS and NUMBER_COLUMNS then mark, by header name, which of those cells hold money
 * totals and which hold other numbers. Every field is already a string, and the record does no
 * parsing or formatting of its own.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting;

import java.util.List;
import java.util.Set;

/**
 * The order of the entries in values() decides where a value lands, not the order of these
 * components; keeping both in HEADERS order makes a mismatch easier to spot.
 */
public record InvoiceExportRow(
    String typDokumentu,
    String numerFaktury,
    String numerKsef,
    String dataWystawienia,
    String dataSprzedazy,
    String miejsceWystawienia,
    String waluta,
    String kursWaluty,
    String sprzedawcaNip,
    String sprzedawcaNazwa,
    String sprzedawcaAdres,
    String nabywcaNip,
    String nabywcaNazwa,
    String nabywcaAdres,
    String nabywcaKraj,
    String nabywcaBrakId,
    String netto23,
    String vat23,
    String netto8,
    String vat8,
    String netto5,
    String vat5,
    String netto0,
    String nettoZw,
    String nettoNp,
    String nettoOo,
    String nettoRazem,
    String vatRazem,
    String bruttoRazem,
    String metodaKasowa,
    String samofakturowanie,
    String odwrotneObciazenie,
    String mpp,
    String proceduraMarzy,
    String gtu,
    String proceduryJpk,
    String terminPlatnosci,
    String formaPlatnosci,
    String rachunekBankowy,
    String statusWysylkiKsef,
    String dataWysylkiKsef,
    String uwagi,
    String korygowanyNumerFaktury,
    String korygowanyNumerKsef,
    String przyczynaKorekty,
    String oplacona,
    String opisDlaKsiegowej,
    String nettoRazemPln,
    String vatRazemPln,
    String bruttoRazemPln
) {

    /**
     * Column names in the order values() returns the cells. For example, entry 7 is kurs_waluty,
     * and values().get(7) is kursWaluty; it is also the only member of NUMBER_COLUMNS.
     */
    public static final List<String> HEADERS = List.of(
        "typ_dokumentu",
        "numer_faktury",
        "numer_ksef",
        "data_wystawienia",
        "data_sprzedazy",
        "miejsce_wystawienia",
        "waluta",
        "kurs_waluty",
        "sprzedawca_nip",
        "sprzedawca_nazwa",
        "sprzedawca_adres",
        "nabywca_nip",
        "nabywca_nazwa",
        "nabywca_adres",
        "nabywca_kraj",
        "nabywca_brak_id",
        "netto_23",
        "vat_23",
        "netto_8",
        "vat_8",
        "netto_5",
        "vat_5",
        "netto_0",
        "netto_zw",
        "netto_np",
        "netto_oo",
        "netto_razem",
        "vat_razem",
        "brutto_razem",
        "metoda_kasowa",
        "samofakturowanie",
        "odwrotne_obciazenie",
        "mpp",
        "procedura_marzy",
        "gtu",
        "procedury_jpk",
        "termin_platnosci",
        "forma_platnosci",
        "rachunek_bankowy",
        "status_wysylki_ksef",
        "data_wysylki_ksef",
        "uwagi",
        "korygowany_numer_faktury",
        "korygowany_numer_ksef",
        "przyczyna_korekty",
        "oplacona",
        "opis_dla_ksiegowej",
        "netto_razem_pln",
        "vat_razem_pln",
        "brutto_razem_pln"
    );

    /**
     * Builds an immutable list of 50 strings, passing each field through nullToEmpty first because
     * List.of rejects null elements. A row whose nabywcaNip is null therefore yields "" at index
     * 11 instead of throwing.
     */
    public List<String> values() {
        return List.of(
            nullToEmpty(typDokumentu),
            nullToEmpty(numerFaktury),
            nullToEmpty(numerKsef),
            nullToEmpty(dataWystawienia),
            nullToEmpty(dataSprzedazy),
            nullToEmpty(miejsceWystawienia),
            nullToEmpty(waluta),
            nullToEmpty(kursWaluty),
            nullToEmpty(sprzedawcaNip),
            nullToEmpty(sprzedawcaNazwa),
            nullToEmpty(sprzedawcaAdres),
            nullToEmpty(nabywcaNip),
            nullToEmpty(nabywcaNazwa),
            nullToEmpty(nabywcaAdres),
            nullToEmpty(nabywcaKraj),
            nullToEmpty(nabywcaBrakId),
            nullToEmpty(netto23),
            nullToEmpty(vat23),
            nullToEmpty(netto8),
            nullToEmpty(vat8),
            nullToEmpty(netto5),
            nullToEmpty(vat5),
            nullToEmpty(netto0),
            nullToEmpty(nettoZw),
            nullToEmpty(nettoNp),
            nullToEmpty(nettoOo),
            nullToEmpty(nettoRazem),
            nullToEmpty(vatRazem),
            nullToEmpty(bruttoRazem),
            nullToEmpty(metodaKasowa),
            nullToEmpty(samofakturowanie),
            nullToEmpty(odwrotneObciazenie),
            nullToEmpty(mpp),
            nullToEmpty(proceduraMarzy),
            nullToEmpty(gtu),
            nullToEmpty(proceduryJpk),
            nullToEmpty(terminPlatnosci),
            nullToEmpty(formaPlatnosci),
            nullToEmpty(rachunekBankowy),
            nullToEmpty(statusWysylkiKsef),
            nullToEmpty(dataWysylkiKsef),
            nullToEmpty(uwagi),
            nullToEmpty(korygowanyNumerFaktury),
            nullToEmpty(korygowanyNumerKsef),
            nullToEmpty(przyczynaKorekty),
            nullToEmpty(oplacona),
            nullToEmpty(opisDlaKsiegowej),
            nullToEmpty(nettoRazemPln),
            nullToEmpty(vatRazemPln),
            nullToEmpty(bruttoRazemPln)
        );
    }

    /**
     * Names the 16 money columns: seven per-rate amounts from netto_23 to netto_0, then six
     * totals, then the three _pln totals. They are matched against HEADERS by exact string, so a
     * header renamed there must also be renamed here, or that column drops out of this set.
     */
    public static final Set<String> AMOUNT_COLUMNS = Set.of(
        "netto_23", "vat_23", "netto_8", "vat_8", "netto_5", "vat_5", "netto_0",
        "netto_zw", "netto_np", "netto_oo", "netto_razem", "vat_razem", "brutto_razem",
        "netto_razem_pln", "vat_razem_pln", "brutto_razem_pln"
    );

    /**
     * kurs_waluty is the only numeric column in this row that is not also listed as an amount.
     */
    public static final Set<String> NUMBER_COLUMNS = Set.of("kurs_waluty");

    /**
     * Maps null to the empty string and returns any other value unchanged, blank strings included.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
