/*
 * Flattens one invoice line into 24 string columns, paired by position with HEADERS through
 * values(). Besides the line's own fields, each row carries the invoice number, issue date and
 * buyer NIP and name, so a line row can be read without the header row.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting;

import java.util.List;

/**
 * Spłaszczony wiersz eksportu pozycji faktury w formacie księgowym.
 * Kolejność kolumn eksportu: {@link #HEADERS}.
 */
public record InvoiceLineExportRow(
        String numerFaktury,
        String dataWystawienia,
        String nabywcaNip,
        String nabywcaNazwa,
        String nrWiersza,
        String uuidWiersza,
        String nazwaTowaruUslugi,
        String indeks,
        String gtin,
        String pkwiu,
        String cn,
        String jednostka,
        String ilosc,
        String cenaNetto,
        String cenaBrutto,
        String rabat,
        String wartoscNetto,
        String wartoscBrutto,
        String vatKwotaPozycji,
        String stawkaVat,
        String gtu,
        String procedura,
        String mppZalacznik15,
        String stanPrzed
) {

    /** Nagłówki kolumn arkusza pozycji faktur. */
    public static final List<String> HEADERS = List.of(
            "numer_faktury",
            "data_wystawienia",
            "nabywca_nip",
            "nabywca_nazwa",
            "nr_wiersza",
            "uuid_wiersza",
            "nazwa_towaru_uslugi",
            "indeks",
            "gtin",
            "pkwiu",
            "cn",
            "jednostka",
            "ilosc",
            "cena_netto",
            "cena_brutto",
            "rabat",
            "wartosc_netto",
            "wartosc_brutto",
            "vat_kwota_pozycji",
            "stawka_vat",
            "gtu",
            "procedura",
            "mpp_zalacznik_15",
            "stan_przed"
    );

    /**
     * Zwraca wartości w kolejności zgodnej z {@link #HEADERS} (wartości null zastępowane
     * pustym ciągiem, aby uniknąć literałów "null" w eksportach).
     *
     * @return niemodyfikowalna lista kolejnych wartości wiersza
     */
    public List<String> values() {
        // Each component is wrapped in nz because List.of rejects null elements. Index i must
        // match HEADERS index i. For example, stawkaVat is element 19 and sits under "stawka_vat",
        // and mppZalacznik15 is element 22 under "mpp_zalacznik_15".
        return List.of(
                nz(numerFaktury),
                nz(dataWystawienia),
                nz(nabywcaNip),
                nz(nabywcaNazwa),
                nz(nrWiersza),
                nz(uuidWiersza),
                nz(nazwaTowaruUslugi),
                nz(indeks),
                nz(gtin),
                nz(pkwiu),
                nz(cn),
                nz(jednostka),
                nz(ilosc),
                nz(cenaNetto),
                nz(cenaBrutto),
                nz(rabat),
                nz(wartoscNetto),
                nz(wartoscBrutto),
                nz(vatKwotaPozycji),
                nz(stawkaVat),
                nz(gtu),
                nz(procedura),
                nz(mppZalacznik15),
                nz(stanPrzed)
        );
    }

    /**
     * Returns "" for null and the same string otherwise, so empty and missing values export
     * identically.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
