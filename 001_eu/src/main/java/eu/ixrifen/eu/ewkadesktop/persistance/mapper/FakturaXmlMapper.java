/*
 * Holds the XML content of an invoice in faktury_xml, expected as a single row per faktura_id
 * because findByFakturaId returns one object. create inserts tresc and update overwrites it.
 * archiwizujTrescOffline writes the passed content into the separate tresc_offline column, and
 * only the first such call for an invoice takes effect. existsByFakturaId lets a caller choose
 * between create and update.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaXmlDb;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface FakturaXmlMapper {
    @Insert("INSERT INTO faktury_xml (faktura_id, tresc) VALUES (#{fakturaId}, #{tresc})")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    void create(FakturaXmlDb fakturaXml);

    /**
     * Returns null when the invoice has no row. create does not set tresc_offline, so a new row
     * starts with that column's default.
     */
    @Select("SELECT * FROM faktury_xml WHERE faktura_id = #{fakturaId}")
    @Results(id = "FakturaXmlResultMap", value = {
            @Result(property = "id", column = "id", id = true),
            @Result(property = "fakturaId", column = "faktura_id"),
            @Result(property = "tresc", column = "tresc"),
            @Result(property = "trescOffline", column = "tresc_offline")
    })
    FakturaXmlDb findByFakturaId(long fakturaId);

    /**
     * Copies the passed tresc into tresc_offline only while that column is still NULL, so later
     * calls change nothing. The returned row count is 0 once archived or when no row exists, which
     * lets the caller tell whether archiving happened.
     */
    @Update("UPDATE faktury_xml SET tresc_offline = #{tresc} WHERE faktura_id = #{fakturaId} AND tresc_offline IS NULL")
    int archiwizujTrescOffline(FakturaXmlDb fakturaXml);

    /**
     * Overwrites tresc on every row with this faktura_id and leaves tresc_offline untouched. Only
     * fakturaId and tresc of the passed object are used.
     */
    @Update("UPDATE faktury_xml SET tresc = #{tresc} WHERE faktura_id = #{fakturaId}")
    void update(FakturaXmlDb fakturaXml);

    @Delete("DELETE FROM faktury_xml WHERE faktura_id = #{fakturaId}")
    void deleteByFakturaId(long fakturaId);

    /**
     * In SQLite, count(*) > 0 evaluates to 1 or 0, which MyBatis maps to true or false.
     */
    @Select("SELECT count(*) > 0 FROM faktury_xml WHERE faktura_id = #{fakturaId}")
    boolean existsByFakturaId(long fakturaId);
}
