/*
 * Gathers counterparty filter parameter values in two flat lists, one for sales and one for
 * purchases, where each record adds a fixed number of values. The bezNazwy flag is set at
 * construction and lowers both widths by one. The record counts divide the list sizes by these
 * widths.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Wartości parametrów filtra kontrahenta, osobno dla sprzedaży i zakupu. Każdy zapis zajmuje
 * stałą liczbę kolumn; bez nazwy o jedną mniej.
 */
public final class KontrahentWarunek {

    public static final int KOLUMNY_SPRZEDAZY = 6;
    public static final int KOLUMNY_ZAKUPU = 2;

    private final boolean bezNazwy;
    private final List<String> wartosciSprzedazy = new ArrayList<>();
    private final List<String> wartosciZakupu = new ArrayList<>();

    public KontrahentWarunek(boolean bezNazwy) {
        this.bezNazwy = bezNazwy;
    }

    public boolean bezNazwy() {
        return bezNazwy;
    }

    public int kolumnySprzedazy() {
        return bezNazwy ? KOLUMNY_SPRZEDAZY - 1 : KOLUMNY_SPRZEDAZY;
    }

    public int kolumnyZakupu() {
        return bezNazwy ? KOLUMNY_ZAKUPU - 1 : KOLUMNY_ZAKUPU;
    }

    /**
     * Appends without checking length, so each call must pass exactly kolumnySprzedazy values or
     * later records shift.
     */
    public void dodajSprzedaz(List<String> zapis) {
        wartosciSprzedazy.addAll(zapis);
    }

    public void dodajZakup(List<String> zapis) {
        wartosciZakupu.addAll(zapis);
    }

    public List<String> getWartosciSprzedazy() {
        return wartosciSprzedazy;
    }

    public List<String> getWartosciZakupu() {
        return wartosciZakupu;
    }

    /**
     * With bezNazwy, 10 values give 10 / 5 = 2 records, and integer division leaves a partial
     * record uncounted.
     */
    public int liczbaZapisowSprzedazy() {
        return wartosciSprzedazy.size() / kolumnySprzedazy();
    }

    public int liczbaZapisowZakupu() {
        return wartosciZakupu.size() / kolumnyZakupu();
    }
}
