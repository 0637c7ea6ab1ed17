/*
 * Stores the seller's and buyer's further contacts of an invoice in one table, marked by a numeric
 * podmiot code. One query returns both parties' rows, and podmiotu splits them into per-party
 * FakturaKontakt lists.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontakt;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Dalsze kontakty podmiotu faktury — {@code faktura_dalsze_kontakty}.
 */
@Mapper
public interface FakturaDalszyKontaktMapper {

    /**
     * Values stored in the podmiot column. Code reading rows compares against them, so changing a
     * value breaks rows already saved.
     */
    int SPRZEDAWCA = 1;
    int NABYWCA = 2;

    /** Wiersz tabeli {@code faktura_dalsze_kontakty} wraz z numerem podmiotu. */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    class Wiersz {
        /** {@link #SPRZEDAWCA} lub {@link #NABYWCA} */
        private int podmiot;
        private String email;
        private String telefon;

        /**
         * Drops the party code and keeps only email and phone.
         */
        public FakturaKontakt kontakt() {
            return new FakturaKontakt(email, telefon);
        }
    }

    /** @param kolejnosc kolejność w ramach (faktury, podmiotu) */
    @Insert("INSERT INTO faktura_dalsze_kontakty (faktura_id, podmiot, kolejnosc, email, telefon) "
            + "VALUES (#{fakturaId}, #{podmiot}, #{kolejnosc}, #{kontakt.email}, #{kontakt.telefon})")
    void create(@Param("fakturaId") long fakturaId,
                @Param("podmiot") int podmiot,
                @Param("kolejnosc") int kolejnosc,
                @Param("kontakt") FakturaKontakt kontakt);

    /**
     * Sorted by party first, then position, so each party's contacts stay contiguous and in saved
     * order.
     */
    @Select("SELECT podmiot, email, telefon FROM faktura_dalsze_kontakty WHERE faktura_id = #{fakturaId} "
            + "ORDER BY podmiot ASC, kolejnosc ASC, id ASC")
    List<Wiersz> findAllByFakturaId(long fakturaId);

    @Delete("DELETE FROM faktura_dalsze_kontakty WHERE faktura_id = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);

    /** Kontakty jednego podmiotu wybrane z wierszy. */
    static List<FakturaKontakt> podmiotu(List<Wiersz> wiersze, int podmiot) {
        // For rows (1,a), (2,b), (1,c) and podmiot 1 this returns [a, c] in their original order.
        // The list is unmodifiable, and it is empty when no row matches.
        return wiersze.stream().filter(w -> w.getPodmiot() == podmiot).map(Wiersz::kontakt).toList();
    }
}
