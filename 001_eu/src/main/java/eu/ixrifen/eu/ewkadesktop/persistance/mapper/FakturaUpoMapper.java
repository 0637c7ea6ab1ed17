/*
 * Saves and loads the UPO content (tresc) stored for an invoice in faktury_upo, one FakturaUpoDb
 * per insert.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaUpoDb;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaUpoMapper {
    /**
     * With useGeneratedKeys, MyBatis writes the database-assigned key into the id property of the
     * passed object after the insert.
     */
    @Insert("INSERT INTO faktury_upo (faktura_id, tresc) VALUES (#{fakturaId}, #{tresc})")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    void create(FakturaUpoDb fakturaUpo);

    /**
     * Returns null when no row matches. If several rows share a faktura_id, MyBatis throws
     * TooManyResultsException, so there must be at most one row per invoice.
     */
    @Select("SELECT * FROM faktury_upo WHERE faktura_id = #{fakturaId}")
    @Results(id = "FakturaUpoResultMap", value = {
            @Result(property = "id", column = "id", id = true),
            @Result(property = "fakturaId", column = "faktura_id"),
            @Result(property = "tresc", column = "tresc")
    })
    FakturaUpoDb findByFakturaId(long fakturaId);
}
