/*
 * MyBatis mapper for purchase rows (jpk_zakup_wiersze) of one JPK record, keyed by jpk_id. It
 * follows the same insert, read-all and delete-all pattern as the sales rows and has no update
 * statement.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.JpkZakupWierszDb;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface JpkZakupWierszMapper {

    /**
     * Inserts one purchase row and writes the generated id back into the object. Column and value
     * lists pair by position.
     */
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    @Insert("INSERT INTO jpk_zakup_wiersze (jpk_id, lp_zakupu, kod_kraju_nadania_tin, nr_dostawcy, nazwa_dostawcy, "
            + "dowod_zakupu, data_zakupu, data_wplywu, dokument_zakupu, "
            + "imp, k_40, k_41, k_42, k_43, k_44, k_45, k_46, k_47, zakup_vat_marza) "
            + "VALUES (#{jpkId}, #{lpZakupu}, #{kodKrajuNadaniaTin}, #{nrDostawcy}, #{nazwaDostawcy}, "
            + "#{dowodZakupu}, #{dataZakupu}, #{dataWplywu}, #{dokumentZakupu}, "
            + "#{imp}, #{k40}, #{k41}, #{k42}, #{k43}, #{k44}, #{k45}, #{k46}, #{k47}, #{zakupVatMarza})")
    void create(JpkZakupWierszDb wiersz);

    /**
     * Ordered by lp_zakupu. An unknown jpkId gives an empty list.
     */
    @Select("SELECT * FROM jpk_zakup_wiersze WHERE jpk_id = #{jpkId} ORDER BY lp_zakupu")
    List<JpkZakupWierszDb> findAllByJpkId(long jpkId);

    @Delete("DELETE FROM jpk_zakup_wiersze WHERE jpk_id = #{jpkId}")
    void deleteAllByJpkId(long jpkId);
}
