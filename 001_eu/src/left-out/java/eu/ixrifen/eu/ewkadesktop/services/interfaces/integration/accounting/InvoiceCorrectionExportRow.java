package eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting;

import java.util.List;

/**
 * Spłaszczony wiersz eksportu korekty w formacie księgowym.
 * Kolejność kolumn eksportu: {@link #HEADERS}.
 */
public record InvoiceCorrectionExportRow(
        String numerFaktury,
        String dataWystawienia,
        String korygowanyNumerFaktury,
        String korygowanyNumerKsef,
        String korygowanaDataWystawienia,
        String przyczynaKorekty,
        String typKorekty,
        String korektaNettoRazem,
        String korektaVatRazem,
        String korektaBruttoRazem,
        String korektaDotyczyPozycji,
        String korektaDotyczyNabywcy,
        String poprawnyNumerFakturyKorygowanej
) {

    /** Nagłówki kolumn arkusza korekt. */
    public static final List<String> HEADERS = List.of(
            "numer_faktury",
            "data_wystawienia",
            "korygowany_numer_faktury",
            "korygowany_numer_ksef",
            "korygowana_data_wystawienia",
            "przyczyna_korekty",
            "typ_korekty",
            "korekta_netto_razem",
            "korekta_vat_razem",
            "korekta_brutto_razem",
            "korekta_dotyczy_pozycji",
            "korekta_dotyczy_nabywcy",
            "poprawny_numer_faktury_korygowanej"
    );

    /**
     * Zwraca wartości w kolejności zgodnej z {@link #HEADERS} (wartości null zastępowane
     * pustym ciągiem, aby uniknąć literałów "null" w eksportach).
     *
     * @return niemodyfikowalna lista kolejnych wartości wiersza
     */
    public List<String> values() {
        // List.of rejects nulls, so every field must pass through nz. A field added without nz
        // would throw NullPointerException here instead of exporting an empty cell. The order and
        // count must match HEADERS exactly, with 13 entries on each side. A new field needs a
        // header in the same position, or every later column shifts under the wrong name.
        return List.of(
                nz(numerFaktury),
                nz(dataWystawienia),
                nz(korygowanyNumerFaktury),
                nz(korygowanyNumerKsef),
                nz(korygowanaDataWystawienia),
                nz(przyczynaKorekty),
                nz(typKorekty),
                nz(korektaNettoRazem),
                nz(korektaVatRazem),
                nz(korektaBruttoRazem),
                nz(korektaDotyczyPozycji),
                nz(korektaDotyczyNabywcy),
                nz(poprawnyNumerFakturyKorygowanej)
        );
    }

    /**
     * Only null becomes an empty string. Blank or whitespace values pass through unchanged.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
