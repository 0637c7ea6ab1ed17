/*
 * Treats faktury_meta as a key/value store per invoice, where id_faktury plus klucz name one
 * value. The first query's @Results declares a named map that the batch and single-key queries
 * reuse. Callers can write with a plain insert or update, or with either upsert, which creates the
 * row or replaces its value in one statement.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaMetaDb;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface FakturaMetaMapper {

    @Results(id = "findAllByFakturaId-Map", value = {
        @Result(property = "idFaktury", column = "id_faktury"),
        @Result(property = "wartosc", column = "wartosc"),
        @Result(property = "klucz", column = "klucz")
    })
    @Select("SELECT id_faktury, klucz, wartosc FROM faktury_meta WHERE id_faktury = #{idFaktury}")
    List<FakturaMetaDb> findAllByFakturaId(@Param("idFaktury") long idFaktury);

    /**
     * Builds an IN list with one bound parameter per element of ids. For ids [3, 8] the SQL reads
     * "WHERE id_faktury IN (?,?)", and the rows of all the listed invoices come back in one
     * unordered list.
     */
    @ResultMap(value="findAllByFakturaId-Map")
    @Select({ "<script>",
        "SELECT id_faktury, klucz, wartosc FROM faktury_meta WHERE id_faktury IN",
        "<foreach item='id' collection='ids' open='(' separator=',' close=')'>#{id}</foreach>",
        "</script>" })
    List<FakturaMetaDb> findAllByFakturaIds(@Param("ids") Collection<Long> ids);

    /**
     * Returns a single object, so MyBatis yields null when no row matches and throws when more
     * than one does.
     */
    @Select("SELECT id_faktury, klucz, wartosc FROM faktury_meta WHERE id_faktury = #{idFaktury} AND klucz = #{klucz}")
    @ResultMap(value="findAllByFakturaId-Map")
    FakturaMetaDb findByFakturaIdAndKey(@Param("idFaktury") int idFaktury, @Param("klucz") String klucz);

    @Insert("INSERT INTO faktury_meta (id_faktury, klucz, wartosc) VALUES (#{idFaktury}, #{klucz}, #{wartosc})")
    void insert(FakturaMetaDb meta);

    /**
     * Updates only an existing row, and a missing key changes nothing. Use upsert when the row may
     * not exist yet.
     */
    @Update("UPDATE faktury_meta SET wartosc = #{wartosc} WHERE id_faktury = #{idFaktury} AND klucz = #{klucz}")
    void update(FakturaMetaDb meta);

    @Delete("DELETE FROM faktury_meta WHERE id_faktury = #{idFaktury} AND klucz = #{klucz}")
    void delete(@Param("idFaktury") long idFaktury, @Param("klucz") String klucz);

    @Delete("DELETE FROM faktury_meta WHERE id_faktury = #{idFaktury}")
    void deleteAll(@Param("idFaktury") long idFaktury);

    /**
     * ON CONFLICT(id_faktury, klucz) only works if a unique index or constraint covers that pair.
     * excluded.wartosc is the value this insert tried to write, so a second call with the same key
     * overwrites the stored value.
     */
    @Insert("INSERT INTO faktury_meta (id_faktury, klucz, wartosc) VALUES (#{idFaktury}, #{klucz}, #{wartosc}) "
            + "ON CONFLICT(id_faktury, klucz) DO UPDATE SET wartosc = excluded.wartosc")
    void upsertObject(FakturaMetaDb meta);

    /**
     * Same statement as upsertObject, but takes loose arguments instead of a FakturaMetaDb.
     */
    @Insert("INSERT INTO faktury_meta (id_faktury, klucz, wartosc) VALUES (#{idFaktury}, #{klucz}, #{wartosc}) "
            + "ON CONFLICT(id_faktury, klucz) DO UPDATE SET wartosc = excluded.wartosc")
    void upsert(@Param("idFaktury") long idFaktury, @Param("klucz") String klucz, @Param("wartosc") String wartosc);
}
