/*
 * Stores the ordered FakturaZaliczkaCzesciowa entries of an invoice in faktura_zaliczka_czesciowa,
 * each holding the p6Z, p15Z and kursWalutyZW values. Entries are inserted one at a time with a
 * kolejnosc chosen by the caller and read back sorted by it. No row is ever updated in place, so
 * replacing the list means deleting all rows and then creating each entry again.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZaliczkaCzesciowa;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaZaliczkaCzesciowaMapper {
    /**
     * The zaliczka.* placeholders read properties of the object bound under the name zaliczka.
     * kolejnosc decides the order in which the entries are read back.
     */
    @Insert("INSERT INTO faktura_zaliczka_czesciowa (id_faktury, kolejnosc, p_6z, p_15z, kurs_waluty_zw) " +
            "VALUES (#{fakturaId}, #{kolejnosc}, #{zaliczka.p6Z}, #{zaliczka.p15Z}, #{zaliczka.kursWalutyZW})")
    void create(@Param("fakturaId") long fakturaId, @Param("kolejnosc") int kolejnosc, @Param("zaliczka") FakturaZaliczkaCzesciowa zaliczka);

    /**
     * Results are sorted by kolejnosc, with ties falling back to rowid, which typically follows
     * insertion order. An invoice without entries yields an empty list rather than null.
     */
    @Results(id = "FakturaZaliczkaCzesciowaResultMap", value = {
            @Result(property = "p6Z", column = "p_6z"),
            @Result(property = "p15Z", column = "p_15z"),
            @Result(property = "kursWalutyZW", column = "kurs_waluty_zw")
    })
    @Select("SELECT p_6z, p_15z, kurs_waluty_zw FROM faktura_zaliczka_czesciowa WHERE id_faktury = #{fakturaId} ORDER BY kolejnosc ASC, rowid ASC")
    List<FakturaZaliczkaCzesciowa> findAllByFakturaId(long fakturaId);

    @Delete("DELETE FROM faktura_zaliczka_czesciowa WHERE id_faktury = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
