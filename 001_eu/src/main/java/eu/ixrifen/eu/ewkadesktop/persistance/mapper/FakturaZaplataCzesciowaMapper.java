/*
 * Stores the ordered FakturaZaplataCzesciowa entries of an invoice in faktura_zaplaty_czesciowe,
 * each holding kwota, data, platnosc_inna, opis_platnosci and forma_platnosci. Entries are
 * inserted one at a time with a kolejnosc chosen by the caller, read back sorted by it, and
 * deleted all at once.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZaplataCzesciowa;

import java.time.LocalDate;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaZaplataCzesciowaMapper {
    /**
     * The zaplata.* placeholders read properties of the object bound under the name zaplata.
     * kolejnosc sets the read order, and rows with equal positions keep id order.
     */
    @Insert("INSERT INTO faktura_zaplaty_czesciowe (faktura_id, kolejnosc, kwota, data, platnosc_inna, opis_platnosci, forma_platnosci) " +
            "VALUES (#{fakturaId}, #{kolejnosc}, #{zaplata.kwota}, #{zaplata.data}, #{zaplata.platnoscInna}, #{zaplata.opisPlatnosci}, #{zaplata.formaPlatnosci})")
    void create(@Param("fakturaId") long fakturaId, @Param("kolejnosc") int kolejnosc, @Param("zaplata") FakturaZaplataCzesciowa zaplata);

    /**
     * javaType LocalDate makes MyBatis convert the data column with its LocalDate type handler, so
     * the stored value must be something that handler can read. Rows are sorted by kolejnosc and
     * then id. An invoice without entries gives an empty list.
     */
    @Results(id = "FakturaZaplataCzesciowaResultMap", value = {
            @Result(property = "kwota", column = "kwota"),
            @Result(property = "data", column = "data", javaType = LocalDate.class),
            @Result(property = "platnoscInna", column = "platnosc_inna"),
            @Result(property = "opisPlatnosci", column = "opis_platnosci"),
            @Result(property = "formaPlatnosci", column = "forma_platnosci")
    })
    @Select("SELECT kwota, data, platnosc_inna, opis_platnosci, forma_platnosci FROM faktura_zaplaty_czesciowe WHERE faktura_id = #{fakturaId} ORDER BY kolejnosc ASC, id ASC")
    List<FakturaZaplataCzesciowa> findAllByFakturaId(long fakturaId);

    /**
     * Clears all entries of the invoice. Since no update exists, replacing the list means deleting
     * and then creating each entry again with its position.
     */
    @Delete("DELETE FROM faktura_zaplaty_czesciowe WHERE faktura_id = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
