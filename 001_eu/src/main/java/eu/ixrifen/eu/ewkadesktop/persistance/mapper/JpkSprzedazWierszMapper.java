/*
 * MyBatis mapper for sales rows (jpk_sprzedaz_wiersze) that belong to one JPK record, linked by
 * jpk_id. Rows are inserted one at a time, read back as a whole set for a jpk_id, and removed as a
 * whole set. This mapper has no update, so changing a set means deleting it and inserting it
 * again.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.JpkSprzedazWierszDb;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface JpkSprzedazWierszMapper {

    /**
     * Inserts one row and writes the database-generated id back into the passed object's id
     * property. Columns and #{...} values pair by position, so a new field must go at the same
     * place in both lists, for example between k_36 and sprzedaz_vat_marza in each.
     */
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    @Insert("INSERT INTO jpk_sprzedaz_wiersze (jpk_id, lp_sprzedazy, kod_kraju_nadania_tin, nr_kontrahenta, nazwa_kontrahenta, "
            + "dowod_sprzedazy, data_wystawienia, data_sprzedazy, typ_dokumentu, "
            + "gtu_01, gtu_02, gtu_03, gtu_04, gtu_05, gtu_06, gtu_07, gtu_08, gtu_09, gtu_10, gtu_11, gtu_12, gtu_13, "
            + "wstoee, ied, tp, ttwnt, ttd, mrt, mruz, "
            + "i_42, i_63, bspv, bspv_dostawa, bmpv_prowizja, korekta_podstawy_opodt, "
            + "data_zaplaty, termin_platnosci, "
            + "k_10, k_11, k_12, k_13, k_14, k_15, k_16, k_17, k_18, k_19, k_20, k_21, k_22, k_23, "
            + "k_24, k_25, k_26, k_27, k_28, k_29, k_30, k_31, k_32, k_33, k_34, k_35, k_36, "
            + "sprzedaz_vat_marza) "
            + "VALUES (#{jpkId}, #{lpSprzedazy}, #{kodKrajuNadaniaTin}, #{nrKontrahenta}, #{nazwaKontrahenta}, "
            + "#{dowodSprzedazy}, #{dataWystawienia}, #{dataSprzedazy}, #{typDokumentu}, "
            + "#{gtu01}, #{gtu02}, #{gtu03}, #{gtu04}, #{gtu05}, #{gtu06}, #{gtu07}, #{gtu08}, #{gtu09}, #{gtu10}, #{gtu11}, #{gtu12}, #{gtu13}, "
            + "#{wstoee}, #{ied}, #{tp}, #{ttwnt}, #{ttd}, #{mrt}, #{mruz}, "
            + "#{i42}, #{i63}, #{bspv}, #{bspvDostawa}, #{bmpvProwizja}, #{korektaPodstawyOpodt}, "
            + "#{dataZaplaty}, #{terminPlatnosci}, "
            + "#{k10}, #{k11}, #{k12}, #{k13}, #{k14}, #{k15}, #{k16}, #{k17}, #{k18}, #{k19}, #{k20}, #{k21}, #{k22}, #{k23}, "
            + "#{k24}, #{k25}, #{k26}, #{k27}, #{k28}, #{k29}, #{k30}, #{k31}, #{k32}, #{k33}, #{k34}, #{k35}, #{k36}, "
            + "#{sprzedazVatMarza})")
    void create(JpkSprzedazWierszDb wiersz);

    /**
     * Rows come back ordered by lp_sprzedazy, not by insertion order. An unknown jpkId yields an
     * empty list. No explicit result map is declared.
     */
    @Select("SELECT * FROM jpk_sprzedaz_wiersze WHERE jpk_id = #{jpkId} ORDER BY lp_sprzedazy")
    List<JpkSprzedazWierszDb> findAllByJpkId(long jpkId);

    /**
     * Removes every sales row of the given jpkId but leaves the parent record in place.
     */
    @Delete("DELETE FROM jpk_sprzedaz_wiersze WHERE jpk_id = #{jpkId}")
    void deleteAllByJpkId(long jpkId);
}
