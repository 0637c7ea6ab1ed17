package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.model.dto.KursNbp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.format.DateTimeFormatter;

/**
 * Teksty pomocnicze widoku kursu NBP.
 */
public final class KursNbpTekst {

    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private KursNbpTekst() {
    }

    /** Kurs NBP za jednostkę z datą tabeli. */
    public static String kursNbp(KursNbp kurs) {
        return liczba(kurs.kurs()) + " z " + DATA.format(kurs.zDnia());
    }

    /** Kurs z faktury; przy przeliczniku różnym od 1 z liczbą jednostek i walutą. */
    public static String kursDokumentu(KursNbpPorownanie.Wynik wynik) {
        String kurs = liczba(wynik.kursDokumentu());
        return wynik.przelicznik() == 1
                ? kurs
                : kurs + " za " + wynik.przelicznik() + " " + wynik.waluta();
    }

    public static String liczba(BigDecimal wartosc) {
        // stripTrailingZeros plus toPlainString gives 0.0120 as "0,012" without an exponent; a
        // null value throws.
        return wartosc.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /** Kwota zaokrąglona do groszy, z przecinkiem dziesiętnym. */
    public static String kwota(BigDecimal wartosc) {
        // Unlike liczba, this always keeps two decimal places, so 5 is shown as "5,00".
        return wartosc.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }
}
