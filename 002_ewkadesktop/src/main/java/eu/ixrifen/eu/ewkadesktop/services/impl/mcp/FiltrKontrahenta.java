package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontrahentRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;
import eu.ixrifen.eu.ewkadesktop.persistance.model.KontrahentWarunek;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/// Zamiana klucza kontrahenta ([KluczKontrahenta]) na warunek filtra: listę
/// zapisów danych kontrahenta, osobno dla sprzedaży i zakupu.
final class FiltrKontrahenta {

    /// Najwięcej różnych zapisów danych (łącznie dla obu ról), które obsługuje filtr.
    static final int MAX_ZAPISOW = 10_000;

    private FiltrKontrahenta() {
    }

    /// @param wzor dostawca kryteriów wyszukiwania; każde wywołanie daje nową kopię
    /// @param klucz klucz kontrahenta z rankingu
    /// @throws McpToolException gdy zapisów jest więcej niż [#MAX_ZAPISOW]
    static KontrahentWarunek warunek(FakturaService fakturaService, Supplier<FakturaSearchCriteria> wzor,
            String klucz) {
        // Computed from the key alone, so it is the same for both roles and must match the flag
        // used in zapisy.
        boolean bezNazwy = KluczKontrahenta.zIdentyfikatorem(klucz);
        KontrahentWarunek warunek = new KontrahentWarunek(bezNazwy);
        // A fresh copy from the supplier is read here only for its type; zapisy takes its own
        // copies, so setting the role never leaks between calls.
        String typ = wzor.get().getTyp();
        // Zapisy zbierane są tylko dla ról dopuszczonych przez kryteria.
        List<List<String>> sprzedaz = List.of();
        List<List<String>> zakup = List.of();
        // A null type means no role filter, so both sales and purchase records are collected.
        if (typ == null || "Sprzedaż".equals(typ)) {
            sprzedaz = zapisy(fakturaService, wzor, "Sprzedaż", klucz);
        }
        if (typ == null || "Zakup".equals(typ)) {
            zakup = zapisy(fakturaService, wzor, "Zakup", klucz);
        }
        // The sum is taken in long before comparing, and the limit is checked before anything is
        // added to the condition, so an oversized request leaves no partial filter.
        long liczba = (long) sprzedaz.size() + zakup.size();
        if (liczba > MAX_ZAPISOW) {
            throw new McpToolException("Kontrahent " + klucz + " ma w dokumentach pasujących do filtrów " + liczba
                    + " różnych zapisów danych, a filtr obsługuje najwyżej " + MAX_ZAPISOW
                    + ". Zawęź zakres dat albo inne filtry.");
        }
        sprzedaz.forEach(warunek::dodajSprzedaz);
        zakup.forEach(warunek::dodajZakup);
        return warunek;
    }

    private static List<List<String>> zapisy(FakturaService fakturaService, Supplier<FakturaSearchCriteria> wzor,
            String rola, String klucz) {
        // Each role gets its own criteria copy because setTyp changes it.
        FakturaSearchCriteria criteria = wzor.get();
        criteria.setTyp(rola);
        // Przy kluczu z identyfikatorem nazwa nie wchodzi do zapisu.
        boolean bezNazwy = KluczKontrahenta.zIdentyfikatorem(klucz);
        boolean sprzedaz = "Sprzedaż".equals(rola);
        // Te same zapisy z wielu dokumentów liczą się raz, w kolejności pojawienia się.
        Set<List<String>> zapisy = new LinkedHashSet<>();
        for (FakturaKontrahentRow t : fakturaService.tozsamosciKontrahentow(criteria)) {
            // The service returns identities of every counterparty; only rows whose computed key
            // equals the requested one are kept.
            if (!klucz.equals(KluczKontrahenta.klucz(t))) {
                continue;
            }
            List<String> zapis = new ArrayList<>();
            zapis.add(t.nip());
            // Sales records carry the EU prefix, EU VAT number, country code and id number in this
            // fixed order; purchase records hold only the NIP (and name), so the list shape
            // differs by role.
            if (sprzedaz) {
                zapis.add(t.prefiksUe());
                zapis.add(t.nrVatUe());
                zapis.add(t.kodKraju());
                zapis.add(t.nrId());
            }
            if (!bezNazwy) {
                zapis.add(t.nazwa());
            }
            // Lists compare by content, so identical records from many invoices collapse into one
            // entry.
            zapisy.add(zapis);
        }
        return new ArrayList<>(zapisy);
    }
}
