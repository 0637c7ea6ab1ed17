/*
 * Turns one invoice line into 24 text cells whose order in values() matches HEADERS index for
 * index. AMOUNT_COLUMNS and NUMBER_COLUMNS tag cells by header name, and a null field becomes an
 * empty cell.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting;

import java.util.List;
import java.util.Set;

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

    /**
     * Both this list and values() must hold 24 entries in the same order. For example, index 12 is
     * ilosc, which pairs with values().get(12) and is listed in NUMBER_COLUMNS.
     */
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
     * Each component goes through nz because List.of throws NullPointerException on a null
     * element.
     */
    public List<String> values() {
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
     * rabat is tagged as an amount, while ilosc and the two unit prices go into NUMBER_COLUMNS
     * instead; no header appears in both sets.
     */
    public static final Set<String> AMOUNT_COLUMNS = Set.of(
        "rabat", "wartosc_netto", "wartosc_brutto", "vat_kwota_pozycji"
    );

    public static final Set<String> NUMBER_COLUMNS = Set.of("ilosc", "cena_netto", "cena_brutto");

    /**
     * Turns null into an empty string and passes any other value through as given.
     */
    private static String nz(String value) {
        return value == null ? "" : value;
    }
}
