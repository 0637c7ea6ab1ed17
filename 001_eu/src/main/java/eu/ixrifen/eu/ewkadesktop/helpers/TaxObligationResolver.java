package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.LocalDate;

/**
 * Rozstrzyga datę obowiązku podatkowego na podstawie zadeklarowanego rodzaju obowiązku.
 */
public final class TaxObligationResolver {

    /** Skąd wzięto datę obowiązku. */
    public enum Podstawa {
        WYKONANIE_USLUGI,
        KONIEC_OKRESU_ROZLICZENIOWEGO,
        WYSTAWIENIE_FAKTURY,
        OTRZYMANIE_ZAPLATY,
        BRAK_DANYCH
    }

    /**
     * @param data data obowiązku podatkowego albo {@code null}, gdy brak danych.
     * @param podstawa skąd wzięto tę datę.
     * @param ostrzezenie tekst dla użytkownika, gdy datę trzeba sprawdzić;
     *                   {@code null} gdy data jest oczywista.
     */
    public record Obowiazek(LocalDate data, Podstawa podstawa, String ostrzezenie) {

        /** @return {@code true}, gdy wynik niesie ostrzeżenie. */
        public boolean wymagaWeryfikacji() {
            return ostrzezenie != null;
        }
    }

    private TaxObligationResolver() {
    }

    /**
     * Ustala obowiązek podatkowy dla faktury przy zadeklarowanym rodzaju.
     *
     * <p>Gdy rodzaj nie jest wskazany, stosowane są zasady ogólne z ostrzeżeniem, jeśli
     * rodzaj obowiązku jest niejednoznaczny.</p>
     */
    public static Obowiazek ustal(FakturaDb faktura, RodzajObowiazkuPodatkowego rodzaj) {
        if (faktura == null) {
            return new Obowiazek(null, Podstawa.BRAK_DANYCH, "Brak faktury do rozstrzygnięcia.");
        }
        // A missing type is treated as general rules, but the flag passed below stays true only in
        // that case so that an ambiguity warning can be added.
        RodzajObowiazkuPodatkowego zasada = rodzaj == null ? RodzajObowiazkuPodatkowego.ZASADY_OGOLNE : rodzaj;
        return switch (zasada) {
            case WYSTAWIENIE_FAKTURY -> zDatyWystawienia(faktura);
            case OKRESY_ROZLICZENIOWE -> zKoncaOkresu(faktura);
            case ODBIORY_CZESCIOWE -> zOdbioruCzesciowego(faktura);
            case OTRZYMANIE_ZAPLATY -> zZaplaty(faktura);
            case ZASADY_OGOLNE -> zWykonania(faktura, rodzaj == null);
        };
    }

    /** Obowiązek z chwilą wystawienia faktury. */
    private static Obowiazek zDatyWystawienia(FakturaDb faktura) {
        LocalDate wystawienie = faktura.getDataWystawienia();
        if (wystawienie == null) {
            return new Obowiazek(null, Podstawa.BRAK_DANYCH,
                    "Dla tego rodzaju świadczenia obowiązek powstaje z chwilą wystawienia faktury, "
                            + "a faktura nie ma daty wystawienia.");
        }
        return new Obowiazek(wystawienie, Podstawa.WYSTAWIENIE_FAKTURY, null);
    }

    /**
     * Okresy rozliczeniowe: obowiązek z końcem okresu sprzedaży. Bez okresu sprzedaży data
     * z zasad ogólnych, z ostrzeżeniem.
     */
    private static Obowiazek zKoncaOkresu(FakturaDb faktura) {
        LocalDate koniec = faktura.getOkresSprzedazyDo();
        if (koniec != null) {
            return new Obowiazek(koniec, Podstawa.KONIEC_OKRESU_ROZLICZENIOWEGO, null);
        }
        // The fallback keeps the date and basis from general rules and replaces any warning with
        // one about the missing period.
        Obowiazek zapasowy = zWykonania(faktura, false);
        return new Obowiazek(zapasowy.data(), zapasowy.podstawa(),
                "Zadeklarowano okresy rozliczeniowe, ale faktura nie ma okresu sprzedaży (P_6_Do). "
                        + "Sprawdź, do którego okresu należy ta sprzedaż.");
    }

    /**
     * Odbiory częściowe: data jak przy zasadach ogólnych, zawsze z ostrzeżeniem do potwierdzenia.
     */
    private static Obowiazek zOdbioruCzesciowego(FakturaDb faktura) {
        // The date always comes with a warning, so wymagaWeryfikacji() is always true for this
        // type.
        Obowiazek podstawowy = zWykonania(faktura, false);
        return new Obowiazek(podstawowy.data(), podstawowy.podstawa(),
                "Świadczenie z odbiorami częściowymi: potwierdź, że data dotyczy odbioru tej części, "
                        + "za którą określono zapłatę (art. 19a ust. 2).");
    }

    /**
     * Otrzymanie zapłaty: data sprzedaży, a bez niej data wystawienia.
     */
    private static Obowiazek zZaplaty(FakturaDb faktura) {
        // The sale date is used as the payment date. Without it the issue date is used, and no
        // warning is given.
        LocalDate zaplata = faktura.getDataSprzedazy() != null
                ? faktura.getDataSprzedazy()
                : faktura.getDataWystawienia();
        if (zaplata == null) {
            return new Obowiazek(null, Podstawa.BRAK_DANYCH,
                    "Brak daty otrzymania zapłaty i daty wystawienia.");
        }
        return new Obowiazek(zaplata, Podstawa.OTRZYMANIE_ZAPLATY, null);
    }

    /**
     * Zasady ogólne: data sprzedaży, potem koniec okresu sprzedaży; bez nich data wystawienia
     * z ostrzeżeniem.
     */
    private static Obowiazek zWykonania(FakturaDb faktura, boolean bezWskazanegoRezimu) {
        if (faktura.getDataSprzedazy() != null) {
            // The ambiguity warning applies only when no type was declared. A declared
            // general-rules type gets no warning.
            return new Obowiazek(faktura.getDataSprzedazy(), Podstawa.WYKONANIE_USLUGI,
                    bezWskazanegoRezimu ? niejednoznacznyRezim(faktura) : null);
        }
        if (faktura.getOkresSprzedazyDo() != null) {
            return new Obowiazek(faktura.getOkresSprzedazyDo(), Podstawa.WYKONANIE_USLUGI,
                    bezWskazanegoRezimu ? niejednoznacznyRezim(faktura) : null);
        }
        LocalDate wystawienie = faktura.getDataWystawienia();
        // The date may be null here when the issue date is also missing. The basis is then
        // BRAK_DANYCH, but a date may still be present.
        return new Obowiazek(wystawienie, Podstawa.BRAK_DANYCH,
                "Faktura nie ma daty sprzedaży ani okresu sprzedaży — okres JPK wyliczono zastępczo z daty wystawienia. "
                        + "Sprawdź, kiedy usługa została wykonana.");
    }

    /**
     * Zwraca ostrzeżenie, gdy faktura ma okres sprzedaży, a data sprzedaży nie różni się od daty
     * wystawienia (albo którejś brak); w przeciwnym razie {@code null}.
     */
    private static String niejednoznacznyRezim(FakturaDb faktura) {
        if (faktura.getOkresSprzedazyDo() == null) {
            return null;
        }
        LocalDate sprzedaz = faktura.getDataSprzedazy();
        LocalDate wystawienie = faktura.getDataWystawienia();
        // A sale date different from the issue date is taken as a clear sign, so no warning is
        // given. Equal or missing dates leave the case ambiguous.
        if (sprzedaz != null && wystawienie != null && !sprzedaz.equals(wystawienie)) {
            return null;
        }
        return ("Faktura dotyczy okresu sprzedaży, ale nie ma wskazanego rodzaju obowiązku podatkowego. "
                + "Dla usług rozliczanych okresowo obowiązek powstaje z upływem okresu (%s), "
                + "a dla najmu, mediów i telekomunikacji — z chwilą wystawienia faktury (%s). "
                + "Wskaż rodzaj obowiązku, żeby okres JPK był rozstrzygnięty.")
                .formatted(faktura.getOkresSprzedazyDo(), wystawienie);
    }
}
