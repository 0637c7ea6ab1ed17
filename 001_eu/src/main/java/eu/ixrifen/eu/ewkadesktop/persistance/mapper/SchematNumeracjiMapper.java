/*
 * Reads numbering schemes from schematy_numeracji and reads or writes their counters in
 * liczniki_numeracji. Each counter is identified by five parts: scheme id, NIP, discriminator,
 * year and month. A caller can read a counter with pobierzWartoscLicznika and store a new value
 * with zapiszWartoscLicznika, whose upsert creates the row on first use. The two deprecated
 * methods cover the increment-or-create flow instead. A scheme id can be resolved from its name
 * first and then used to load the full scheme.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.SchematNumeracji;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface SchematNumeracjiMapper {

    /**
     * The SchematMap result map declared here is reused by pobierzWszystkieSchematy. It maps
     * snake_case columns such as strategia_resetu to camelCase properties, so renaming its id
     * breaks that reuse. Returns null when no scheme has the given id.
     */
    @Results(id = "SchematMap",
            value = {
                    @Result(property = "id", column = "id"),
                    @Result(property = "nazwa", column = "nazwa"),
                    @Result(property = "wzor", column = "wzor"),
                    @Result(property = "strategiaResetu", column = "strategia_resetu"),
                    @Result(property = "startRokuFinansowego", column = "start_roku_finansowego")
            }
    )
    @Select("SELECT * FROM schematy_numeracji WHERE id = #{id}")
    SchematNumeracji pobierzSchemat(@Param("id") int id);

    /**
     * Boxed Integer so that a missing name yields null instead of failing on unboxing. If several
     * schemes share a name, MyBatis throws TooManyResultsException.
     */
    @Select("SELECT id FROM schematy_numeracji WHERE nazwa = #{nazwa}")
    Integer pobierzIdPoNazwie(@Param("nazwa") String nazwa);


    /**
     * Sorted by name so listings come out alphabetically; column mapping comes from SchematMap
     * above.
     */
    @Select("SELECT * FROM schematy_numeracji ORDER BY nazwa")
    @ResultMap("SchematMap") // Używamy ResultMap zdefiniowanej w @Results dla pobierzSchemat
    List<SchematNumeracji> pobierzWszystkieSchematy();


    /**
     * All five key parts must match exactly, including dyskryminator and miesiac. A null result
     * means no counter row exists yet for that combination, which is distinct from a stored value.
     */
    @Select("SELECT ostatnia_wartosc FROM liczniki_numeracji " +
            "WHERE id_schematu = #{idSchematu} " +
            "  AND nip = #{nip} " +
            "  AND dyskryminator = #{dyskryminator} " +
            "  AND rok = #{rok} " +
            "  AND miesiac = #{miesiac}")
    Integer pobierzWartoscLicznika(@Param("idSchematu") int idSchematu,
                                   @Param("nip") String nip,
                                   @Param("dyskryminator") String dyskryminator,
                                   @Param("rok") int rok,
                                   @Param("miesiac") int miesiac);


    @Deprecated
    @Select("UPDATE liczniki_numeracji SET ostatnia_wartosc = ostatnia_wartosc + 1 " +
            "WHERE id_schematu = #{idSchematu} " +
            "  AND nip = #{nip} " +
            "  AND dyskryminator = #{dyskryminator} " +
            "  AND rok = #{rok} " +
            "  AND miesiac = #{miesiac} " +
            "RETURNING ostatnia_wartosc")
    Integer inkrementujLicznik(@Param("idSchematu") int idSchematu,
                               @Param("nip") String nip,
                               @Param("dyskryminator") String dyskryminator,
                               @Param("rok") int rok,
                               @Param("miesiac") int miesiac);


    /**
     * Always starts the counter at 1. A second call for the same five-part key violates the unique
     * key that zapiszWartoscLicznika's ON CONFLICT relies on, so it fails rather than resetting
     * the counter.
     */
    @Deprecated
    @Insert("INSERT INTO liczniki_numeracji (id_schematu, nip, dyskryminator, rok, miesiac, ostatnia_wartosc) " +
            "VALUES (#{idSchematu}, #{nip}, #{dyskryminator}, #{rok}, #{miesiac}, 1)")
    void utworzNowyLicznik(@Param("idSchematu") int idSchematu,
                           @Param("nip") String nip,
                           @Param("dyskryminator") String dyskryminator,
                           @Param("rok") int rok,
                           @Param("miesiac") int miesiac);


    /**
     * Bezpieczny "upsert" (INSERT ... ON CONFLICT DO UPDATE).
     * Zawsze można zapisać lub zaktualizować wartość licznika.
     */
    @Update("INSERT INTO liczniki_numeracji (id_schematu, nip, dyskryminator, rok, miesiac, ostatnia_wartosc) " +
            "VALUES (#{idSchematu}, #{nip}, #{dyskryminator}, #{rok}, #{miesiac}, #{wartosc}) " +
            "ON CONFLICT(id_schematu, nip, dyskryminator, rok, miesiac) DO UPDATE SET " +
            "ostatnia_wartosc = excluded.ostatnia_wartosc")
    void zapiszWartoscLicznika(@Param("idSchematu") int idSchematu,
                               @Param("nip") String nip,
                               @Param("dyskryminator") String dyskryminator,
                               @Param("rok") int rok,
                               @Param("miesiac") int miesiac,
                               @Param("wartosc") int wartosc);
}
