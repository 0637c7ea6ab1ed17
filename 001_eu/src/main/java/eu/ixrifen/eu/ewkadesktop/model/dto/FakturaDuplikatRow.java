/*
 * Describes one invoice row in a duplicate set, and the constructor turns integer flags into
 * booleans. hasNumerKsef and localEditScore let a caller compare rows: whether a row carries a
 * numerKsef, and how many locally set fields it has.
 */
package eu.ixrifen.eu.ewkadesktop.model.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Getter;

@Getter
public class FakturaDuplikatRow {
    private final long id;
    private final String kontekstNip;
    private final String numerKsef;
    private final String numerFaktury;
    private final String rodzajFaktury;
    private final String sprzedawcaNip;
    private final String sprzedawcaNazwa;
    private final String nabywcaNazwa;
    private final LocalDate dataWystawienia;
    private final boolean oplacona;
    private final boolean zaplacono;
    private final String opisDlaKsiegowej;
    private final BigDecimal kwotaZaplacona;
    private final LocalDate dataZaplaty;

    /**
     * oplacona and zaplacono arrive as ints. Only exactly 1 becomes true, so 0, 2 and -1 all give
     * false.
     */
    public FakturaDuplikatRow(long id, String kontekstNip, String numerKsef,
                              String numerFaktury, String rodzajFaktury,
                              String sprzedawcaNip,
                              String sprzedawcaNazwa, String nabywcaNazwa,
                              LocalDate dataWystawienia,
                              int oplacona, int zaplacono, String opisDlaKsiegowej,
                              BigDecimal kwotaZaplacona, LocalDate dataZaplaty) {
        this.id = id;
        this.kontekstNip = kontekstNip;
        this.numerKsef = numerKsef;
        this.numerFaktury = numerFaktury;
        this.rodzajFaktury = rodzajFaktury;
        this.sprzedawcaNip = sprzedawcaNip;
        this.sprzedawcaNazwa = sprzedawcaNazwa;
        this.nabywcaNazwa = nabywcaNazwa;
        this.dataWystawienia = dataWystawienia;
        this.oplacona = oplacona == 1;
        this.zaplacono = zaplacono == 1;
        this.opisDlaKsiegowej = opisDlaKsiegowej;
        this.kwotaZaplacona = kwotaZaplacona;
        this.dataZaplaty = dataZaplaty;
    }

    /**
     * A null, empty or whitespace-only value counts as absent.
     */
    public boolean hasNumerKsef() {
        return this.numerKsef != null && !this.numerKsef.isBlank();
    }

    /**
     * Counts the set fields, from 0 to 5: the two flags, a non-blank opisDlaKsiegowej,
     * kwotaZaplacona and dataZaplaty. For example, oplacona true, a description of "x",
     * dataZaplaty set and the rest absent gives 3.
     */
    public int localEditScore() {
        int score = 0;
        if (this.oplacona) {
            score++;
        }
        if (this.zaplacono) {
            score++;
        }
        if (this.opisDlaKsiegowej != null && !this.opisDlaKsiegowej.isBlank()) {
            score++;
        }
        // Only null is tested, so a zero amount still adds a point.
        if (this.kwotaZaplacona != null) {
            score++;
        }
        if (this.dataZaplaty != null) {
            score++;
        }
        return score;
    }
}
