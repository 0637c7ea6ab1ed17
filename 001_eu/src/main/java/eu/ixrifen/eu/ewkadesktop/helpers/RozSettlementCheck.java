package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Kontrola przed wysyłką faktury rozliczeniowej (ROZ): sprawdza, czy zapisana
 * kwota do zapłaty (KWOTA_OGOL) uwzględnia wskazane faktury zaliczkowe.
 * Odejmowanie liczy {@link RozHeaderNormalizer}, tym samym silnikiem co zapis.
 */
public final class RozSettlementCheck {

    static final String BEZ_WSKAZANYCH_ZALICZEK =
            "faktura nie wskazuje faktur zaliczkowych, więc program nie może sprawdzić, czy zaliczki są odjęte";

    /** Powód dla faktury, której kwoty przepisano z dokumentu wystawcy. */
    public static final String NAGLOWEK_Z_INNEGO_PROGRAMU =
            "nagłówek z innego programu: kwoty przepisano z dokumentu wystawcy, więc program nie może sprawdzić, czy zaliczki są odjęte";

    static final String NIEROZPOZNANA_STAWKA =
            "stawka pozycji nierozpoznana przez kontrolę rozliczenia, więc program nie może porównać zapisanej kwoty z pełną wartością pozycji";

    private RozSettlementCheck() {}

    /**
     * Wynik kontroli faktury rozliczeniowej.
     */
    public enum Stan {
        /** Nie ma nad czym się zatrzymywać. */
        SPRAWDZONA,

        /** Kwota wymaga sprawdzenia przed wysyłką; powód opisuje, co poprawić. */
        DO_SPRAWDZENIA,

        /** Program nie może ocenić, czy zaliczki są odjęte. */
        NIEUSTALONA
    }

    public record Ocena(Stan stan, String powod) {

        static final Ocena SPRAWDZONA = new Ocena(Stan.SPRAWDZONA, null);

        static Ocena doSprawdzenia(String powod) {
            return new Ocena(Stan.DO_SPRAWDZENIA, powod);
        }

        static Ocena nieustalona(String powod) {
            return new Ocena(Stan.NIEUSTALONA, powod);
        }
    }

    /**
     * @return {@code Optional} z powodem, albo pusty
     * {@code Optional}, gdy wysyłka może ruszyć bez monitu.
     */
    public static Optional<String> przedWysylka(FakturaDb rozliczajaca,
                                                AdvanceBreakdownReader.ZaliczkaLookup lookup) {
        Ocena ocena = ocen(rozliczajaca, lookup);
        // Only DO_SPRAWDZENIA produces a prompt; NIEUSTALONA is deliberately folded into "no
        // prompt", so an undeterminable invoice never blocks sending.
        return ocena.stan() == Stan.DO_SPRAWDZENIA ? Optional.of(ocena.powod()) : Optional.empty();
    }

    public static Ocena ocen(FakturaDb rozliczajaca,
                             AdvanceBreakdownReader.ZaliczkaLookup lookup) {
        // Only ROZ invoices are checked; null or any other kind counts as checked so callers need
        // no pre-filter.
        if (rozliczajaca == null || !"ROZ".equals(rozliczajaca.getRodzajFaktury())) {
            return Ocena.SPRAWDZONA;
        }

        // Checked before reading advances: when source buckets exist the header amounts came from
        // the issuer and cannot be recomputed here.
        if (rozliczajaca.getKubelkiZrodla() != null) {
            // Nagłówek przepisano z kwot wystawcy — program nie zna zaliczek.
            return Ocena.nieustalona(NAGLOWEK_Z_INNEGO_PROGRAMU);
        }

        AdvanceBreakdownReader.Odczyt odczyt = AdvanceBreakdownReader.przeczytaj(rozliczajaca, lookup);
        List<Map<String, AdvanceSettlementCalculator.KwotyStawki>> zaliczki = odczyt.podzialy();
        // No referenced advances means nothing can be subtracted, so the result is undeterminable
        // rather than wrong.
        if (zaliczki.isEmpty()) {
            return Ocena.nieustalona(BEZ_WSKAZANYCH_ZALICZEK);
        }

        String faktura = rozliczajaca.getNumerFaktury() != null && !rozliczajaca.getNumerFaktury().isBlank()
                ? "Faktura rozliczeniowa " + rozliczajaca.getNumerFaktury()
                : "Faktura rozliczeniowa";

        // Ta sama zaliczka wskazana kilka razy zostałaby odjęta wielokrotnie.
        List<String> zdublowane = odczyt.zdublowane();
        // Duplicates are reported before any amount comparison, because a duplicated advance would
        // distort the computed subtraction.
        if (!zdublowane.isEmpty()) {
            return Ocena.doSprawdzenia(faktura + " wskazuje tę samą fakturę zaliczkową więcej niż raz ("
                    + String.join("; ", zdublowane) + "), więc zaliczka zostałaby odjęta kilka razy. "
                    + "Otwórz fakturę, usuń powtórzony wiersz w sekcji „Faktury zaliczkowe” i zapisz fakturę ponownie.");
        }

        RozHeaderNormalizer.Calosc calosc;
        // An unknown rate makes the full line total unknowable, so the check gives up instead of
        // comparing against a partial sum.
        try {
            calosc = RozHeaderNormalizer.Calosc.zPozycji(rozliczajaca);
        } catch (IllegalArgumentException nieznanaStawka) {
            // Bez pełnej wartości pozycji nie ma z czym porównać zapisanej kwoty.
            return Ocena.nieustalona(NIEROZPOZNANA_STAWKA + " ("
                            + nieznanaStawka.getMessage() + ")");
        }
        BigDecimal zapisana = zeroGdyBrak(rozliczajaca.getKwotaOgol());
        // A stored amount differing from the full gross by more than one grosz is taken as proof
        // advances were already subtracted; the exact amount is not verified.
        if (!rowne(zapisana, calosc.brutto())) {
            // Zapisana kwota różni się od pełnej wartości pozycji — zaliczki są już odjęte.
            return Ocena.SPRAWDZONA;
        }

        String waluta = rozliczajaca.getKodWaluty() == null ? "" : " " + rozliczajaca.getKodWaluty();
        String doZaplaty = "kwota do zapłaty (" + InvoicePriceHelper.formatMoneyPl(zapisana) + waluta + ")";

        // A null breakdown means an advance was found but its per-rate split is unreadable, so the
        // amount cannot be reduced.
        if (zaliczki.stream().anyMatch(z -> z == null)) {
            return Ocena.doSprawdzenia(faktura + ": " + doZaplaty + " nie uwzględnia zaliczek, bo program nie może "
                    + "ich odjąć: " + String.join("; ", odczyt.bezPodzialu()) + ". "
                    + "Otwórz fakturę i zapisz ją ponownie po wskazaniu zaliczek. "
                    + "Wskaż fakturę zaliczkową z listy „Wybierz wystawioną fakturę zaliczkową” (przycisk „Dodaj z listy”). "
                    + "Fakturę zaliczkową wystawioną w KSeF w innym programie najpierw pobierz przez „Pobierz z KSeF”. "
                    + "Zaliczek wystawionych poza KSeF i poza programem, w innej walucie niż faktura rozliczeniowa "
                    + "albo w stawkach innych niż 23%, 8%, 5%, 0% kraj i zw program na razie nie rozlicza.");
        }

        RozHeaderNormalizer.Plan plan = RozHeaderNormalizer.policz(calosc, zaliczki,
                rozliczajaca.getZaliczkiCzesciowe(), rozliczajaca.getKodWaluty());
        if (!plan.wykonalne()) {
            // Silnik nie ma w czym odjąć — kwota niezmieniona, ale zaliczek też nie odjął.
            return Ocena.doSprawdzenia(faktura + ": " + doZaplaty + " nie uwzględnia zaliczek, bo faktura nie ma kwot "
                    + "w stawkach, które program rozlicza z zaliczkami (23%, 8%, 5%, 0% kraj, zw).");
        }
        // Advances totalling zero (within one grosz) leave the full gross as the correct amount to
        // pay.
        if (rowne(plan.odjeto(), BigDecimal.ZERO)) {
            // Nic do odjęcia — zapisana kwota jest prawidłowa.
            return Ocena.SPRAWDZONA;
        }

        // Reached only when the stored amount equals the full gross and a non-zero subtraction is
        // possible.
        return Ocena.doSprawdzenia(faktura + ": zapisana " + doZaplaty + " nie uwzględnia zaliczek — "
                + "po ich odjęciu wychodzi " + InvoicePriceHelper.formatMoneyPl(plan.doZaplaty()) + waluta + ". "
                + "Otwórz fakturę i zapisz ją ponownie — program odejmie zaliczki przy zapisie — a potem wyślij.");
    }

    /** Tolerancja groszowa przy porównywaniu kwot. */
    private static final BigDecimal TOLERANCJA = new BigDecimal("0.01");

    /**
     * Equal within one grosz either way, e.g. 100.00 and 100.01 are equal, 100.00 and 100.02 are
     * not.
     */
    private static boolean rowne(BigDecimal a, BigDecimal b) {
        return a.subtract(b).abs().compareTo(TOLERANCJA) <= 0;
    }

    private static BigDecimal zeroGdyBrak(BigDecimal value) {
        // Missing stored amount is treated as zero, so it matches only a zero gross total.
        return value == null ? BigDecimal.ZERO : value;
    }
}
