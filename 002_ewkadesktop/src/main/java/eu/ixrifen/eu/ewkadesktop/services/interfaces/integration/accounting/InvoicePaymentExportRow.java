/*
 * Turns one payment entry into 11 text cells in HEADERS order, tags its two amount columns by
 * header name, and writes null fields as empty cells.
 */
package eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting;

import java.util.List;
import java.util.Set;

public record InvoicePaymentExportRow(
    String numerFaktury,
    String dataWystawienia,
    String nabywcaNip,
    String nabywcaNazwa,
    String terminPlatnosci,
    String formaPlatnosci,
    String kwotaDoZaplaty,
    String kwotaZaplacona,
    String waluta,
    String rachunekBankowy,
    String statusPlatnosci
) {

    public static final List<String> HEADERS = List.of(
        "numer_faktury",
        "data_wystawienia",
        "nabywca_nip",
        "nabywca_nazwa",
        "termin_platnosci",
        "forma_platnosci",
        "kwota_do_zaplaty",
        "kwota_zaplacona",
        "waluta",
        "rachunek_bankowy",
        "status_platnosci"
    );

    /**
     * Each field goes through nz because List.of rejects nulls. For example, index 6 holds
     * kwotaDoZaplaty, under the header kwota_do_zaplaty.
     */
    public List<String> values() {
        return List.of(
            nz(numerFaktury),
            nz(dataWystawienia),
            nz(nabywcaNip),
            nz(nabywcaNazwa),
            nz(terminPlatnosci),
            nz(formaPlatnosci),
            nz(kwotaDoZaplaty),
            nz(kwotaZaplacona),
            nz(waluta),
            nz(rachunekBankowy),
            nz(statusPlatnosci)
        );
    }

    public static final Set<String> AMOUNT_COLUMNS = Set.of("kwota_do_zaplaty", "kwota_zaplacona");

    /**
     * Empty, so no cell in this row is tagged as a plain number.
     */
    public static final Set<String> NUMBER_COLUMNS = Set.of();

    /**
     * Returns the empty string for null and the value itself otherwise.
     */
    private static String nz(String value) {
        return value == null ? "" : value;
    }
}
