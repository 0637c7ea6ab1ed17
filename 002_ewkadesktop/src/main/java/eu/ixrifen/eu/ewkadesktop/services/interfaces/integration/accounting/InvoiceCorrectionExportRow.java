/*
 * Holds one exported correction row as text cells and returns them in a fixed column order, so
 * values() and HEADERS can be paired by index. AMOUNT_COLUMNS and NUMBER_COLUMNS tag some of those
 * columns by header name, and a null field is written as an empty cell.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting;

import java.util.List;
import java.util.Set;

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

    /**
     * Must stay in the same order and count as values(), 13 entries each; a new component needs
     * its header added at the same position in both lists.
     */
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

    public List<String> values() {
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
     * Entries are matched to HEADERS by exact string, so renaming a header means renaming it here
     * too.
     */
    public static final Set<String> AMOUNT_COLUMNS = Set.of(
        "korekta_netto_razem",
        "korekta_vat_razem",
        "korekta_brutto_razem"
    );

    /**
     * Empty here, so no column in this row is tagged as a plain number.
     */
    public static final Set<String> NUMBER_COLUMNS = Set.of();

    /**
     * Needed because List.of throws NullPointerException on a null element, so a single unset
     * field would otherwise make the whole values() call fail.
     */
    private static String nz(String value) {
        return value == null ? "" : value;
    }
}
