package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.time.LocalDate;

/**
 * Reguły okresu sprzedaży faktury i wynikającej z niego daty sprzedaży w formularzu.
 */
public final class OkresSprzedazy {

    private OkresSprzedazy() {
    }

    /**
     * Czy faktura ma wskazany okres sprzedaży (choć jeden z końców „od” albo „do”).
     */
    public static boolean wskazany(FakturaDb f) {
        // A null invoice has no period. Either end alone is enough to count as a period.
        return f != null && (f.getOkresSprzedazyOd() != null || f.getOkresSprzedazyDo() != null);
    }

    /**
     * Czy okres sprzedaży jest <b>kompletny</b> — ma oba końce „od” i „do”.
     */
    public static boolean kompletny(FakturaDb f) {
        return f != null && f.getOkresSprzedazyOd() != null && f.getOkresSprzedazyDo() != null;
    }

    /**
     * Data sprzedaży do formularza: bez okresu — data sprzedaży faktury albo {@code domyslna}, gdy jej
     * brak; przy wskazanym okresie — data sprzedaży tylko wtedy, gdy ma być emitowana, w przeciwnym
     * razie {@code null}.
     */
    public static LocalDate dataSprzedazyFormularza(FakturaDb f, LocalDate domyslna) {
        // Without a period, f must not be null; the stored sale date is kept and domyslna only
        // fills a gap.
        if (!wskazany(f)) {
            return f.getDataSprzedazy() != null ? f.getDataSprzedazy() : domyslna;
        }
        // With a period, the stored sale date is returned only when it is emitted; otherwise null
        // clears it.
        return f.isEmitDataSprzedazy() ? f.getDataSprzedazy() : null;
    }

    /**
     * Zapisuje w fakturze datę sprzedaży wyliczoną przez {@link #dataSprzedazyFormularza}. Gdy okres
     * jest wskazany, a data sprzedaży nie była emitowana, ustawia też flagę emisji daty sprzedaży.
     */
    public static void ustawDateSprzedazyFormularza(FakturaDb f, LocalDate domyslna) {
        // stan flagi trzeba odczytać przed zmianą daty sprzedaży
        boolean zastepczaPrzyOkresie = wskazany(f) && !f.isEmitDataSprzedazy();
        // With a period and no emission, this writes null. The flag is then set to true, so the
        // next call returns null and the state stays stable.
        f.setDataSprzedazy(dataSprzedazyFormularza(f, domyslna));
        if (zastepczaPrzyOkresie) {
            f.setEmitDataSprzedazy(true);
        }
    }
}
