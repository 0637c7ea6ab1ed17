package eu.ixrifen.eu.ewkadesktop.helpers;

import java.util.List;

/**
 * Gotowe komplety kolumn tabeli głównej. Pozwalają użytkownikowi w jednym kliknięciu
 * przestawić widok pod typową pracę (księgowość, bieżące operacje) bez ręcznego zarządzania
 * widocznością kolumny po kolumnie.
 */
public final class ColumnPresetsHelper {

    private ColumnPresetsHelper() {
    }

    /** Widok księgowy: dane rozliczeniowe faktury. */
    public static final List<String> KSIEGOWY = List.of(
            "data_wystawienia", "numer_faktury", "sprzedawca_nazwa",
            "nabywca_nazwa", "suma_netto", "suma_vat",
            "kwota_ogol", "kod_waluty", "oplacona");

    /** Widok operacyjny — ze statusem lokalnym, rodzajem faktury i numerem KSeF. */
    public static final List<String> OPERACYJNY = List.of(
            "local_status", "rodzaj_faktury", "numer_faktury", "numer_ksef",
            "data_wystawienia", "sprzedawca_nazwa", "nabywca_nazwa", "kwota_ogol");
}
