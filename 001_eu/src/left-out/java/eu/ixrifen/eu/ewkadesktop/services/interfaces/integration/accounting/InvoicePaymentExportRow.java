package eu.ixrifen.eu.ewkadesktop.services.interfaces.integration.accounting;

import java.util.List;

/**
 * Spłaszczony wiersz eksportu płatności wynikających z faktury.
 * Kolejność kolumn: {@link #HEADERS}.
 *
 * @param numerFaktury    numer faktury
 * @param dataWystawienia data wystawienia
 * @param nabywcaNip      NIP nabywcy
 * @param nabywcaNazwa    nazwa nabywcy
 * @param terminPlatnosci termin płatności
 * @param formaPlatnosci  forma płatności
 * @param kwotaDoZaplaty  kwota do zapłaty
 * @param kwotaZaplacona  kwota zapłacona
 * @param waluta          kod waluty kwot
 * @param rachunekBankowy rachunek bankowy
 * @param statusPlatnosci status płatności
 */
public record  InvoicePaymentExportRow(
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
        String     statusPlatnosci
) {

    /** Nagłówki kolumn arkusza płatności. */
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
     * Zwraca wartości w kolejności zgodnej z {@link #HEADERS} (wartości null zastępowane
     * pustym ciągiem, aby uniknąć literałów "null" w eksportach).
     *
     * @return niemodyfikowalna lista kolejnych wartości wiersza
     */
    public List<String> values() {
        // Order must match HEADERS exactly, with 11 entries on each side. A field added to the
        // record needs its header at the same index. Every value passes through nz because List.of
        // throws NullPointerException on nulls. An unpaid invoice with a null kwotaZaplacona would
        // otherwise fail here instead of exporting an empty cell.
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

    /**
     * Null becomes an empty string. Blank values are left as they are, so an empty cell can mean
     * either a missing value or a blank one.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
