/*
 * Loads and stores key-value settings in the ustawienia table. A row is global when nip_kontekstu
 * is NULL or empty, and otherwise belongs to one context NIP. Global and per-context lookups are
 * separate methods, so falling back from a context value to a global one takes two queries. All
 * selects share the UstawienieResult map declared on findAllGlobal, and both insert methods write
 * the generated id back into the passed object.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.UstawienieDb;

import java.util.List;
import java.util.Optional;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface UstawieniaMapper {

    @Select("SELECT * FROM ustawienia WHERE nip_kontekstu IS NULL OR nip_kontekstu = ''")
    @Results (id = "UstawienieResult", value = {
            @Result(property = "id", column = "id"),
            @Result(property = "klucz", column = "klucz"),
            @Result(property = "wartosc", column = "wartosc"),
            @Result(property = "nipKontekstu", column = "nip_kontekstu")
    })
    List<UstawienieDb> findAllGlobal();

    /**
     * Exact match only, so global rows are never returned. A null nip matches nothing, because
     * nip_kontekstu = NULL is never true in SQL.
     */
    @Select("SELECT * FROM ustawienia WHERE nip_kontekstu = #{nip}")
    @ResultMap("UstawienieResult")
    List<UstawienieDb> findAllByContext(@Param("nip") String nip);

    /**
     * Returns an empty Optional when nothing matches. If the same key is stored once with NULL and
     * once with an empty string, two rows match and MyBatis throws TooManyResultsException.
     */
    @Select("SELECT * FROM ustawienia WHERE klucz = #{klucz} AND (nip_kontekstu IS NULL OR nip_kontekstu = '')")
    @ResultMap("UstawienieResult")
    Optional<UstawienieDb> findGlobalByKey(@Param("klucz") String klucz);

    @Select("SELECT * FROM ustawienia WHERE klucz = #{klucz} AND nip_kontekstu = #{nip}")
    @ResultMap("UstawienieResult")
    Optional<UstawienieDb> findByContextAndKey(@Param("nip") String nip, @Param("klucz") String klucz);

    /**
     * After the insert, MyBatis sets the generated id on the passed object.
     */
    @Insert("INSERT INTO ustawienia (klucz, wartosc, nip_kontekstu) VALUES (#{klucz}, #{wartosc}, #{nipKontekstu})")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    void insert(UstawienieDb ustawienie);

    /**
     * Changes only wartosc, leaving klucz and context untouched; an unknown id updates nothing.
     */
    @Update("UPDATE ustawienia SET wartosc = #{wartosc} WHERE id = #{id}")
    void update(UstawienieDb ustawienie);

    /**
     * When a row with the same klucz and nip_kontekstu exists, only its wartosc is replaced;
     * otherwise a new row is inserted.
     */
    @Update("""
        INSERT INTO ustawienia (klucz, wartosc, nip_kontekstu)
        VALUES (#{klucz}, #{wartosc}, #{nipKontekstu})
        ON CONFLICT(klucz, nip_kontekstu)
        DO UPDATE SET wartosc = excluded.wartosc
    """)
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    void saveOrUpdate(UstawienieDb ustawienie);

    @Delete("DELETE FROM ustawienia WHERE id = #{id}")
    void deleteById(long id);

    /**
     * Removes all settings of one context. Passing an empty string also deletes global rows stored
     * with '', since findAllGlobal treats those as global.
     */
    @Delete("DELETE FROM ustawienia WHERE nip_kontekstu = #{nip}")
    void deleteAllByContext(@Param("nip") String nip);
}
