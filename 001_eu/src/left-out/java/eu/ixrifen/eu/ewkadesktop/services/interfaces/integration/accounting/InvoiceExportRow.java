/*
 * Flattens one invoice header into 50 string columns for an accounting export. HEADERS holds the
 * column names and values() returns the components in the same positional order, so element i of
 * values() belongs under HEADERS.get(i). The record only carries strings that callers have already
 * formatted; it does no parsing, rounding or validation of amounts, dates or flags. Amounts appear
 * twice: per VAT rate and as totals in the invoice currency, and again as totals converted to PLN
 * in the last three columns.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting;

import java.util.List;

/**
 * Spłaszczony wiersz nagłówka eksportu faktury w formacie księgowym.
 * Kolejność kolumn eksportu: {@link #HEADERS}.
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

    /** Nagłówki kolumn arkusza faktur. */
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
     * Zwraca wartości w kolejności zgodnej z {@link #HEADERS} (wartości null zastępowane
     * pustym ciągiem, aby uniknąć literałów "null" w eksportach).
     *
     * @return niemodyfikowalna lista kolejnych wartości wiersza
     */
    public List<String> values() {
        // List.of throws NullPointerException on any null element, so every component goes through
        // nullToEmpty first. The order here must stay index-for-index with HEADERS. Adding a
        // component means adding its header at the same position and a wrapped entry here;
        // otherwise every later column shifts under the wrong name. For example, a row whose
        // waluta is null yields "" at index 6, under "waluta", and kursWaluty stays at index 7.
        // The returned list cannot be modified.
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
     * Maps null to "" and returns any other string unchanged, blank or not. For example, null
     * becomes "", while " " and "0,00" pass through as they are. That way an empty cell in the
     * export cannot be told apart from a missing value.
     */
    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
