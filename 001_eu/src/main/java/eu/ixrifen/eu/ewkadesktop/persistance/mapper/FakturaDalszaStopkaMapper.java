/*
 * Stores an invoice's further footer texts as ordered rows keyed by faktura_id. Reads return bare
 * strings, and the delete-all and per-item insert methods let the whole list be rewritten.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Dalsze teksty stopki faktury — {@code faktura_dalsze_stopki}.
 */
@Mapper
public interface FakturaDalszaStopkaMapper {

    /**
     * @param kolejnosc kolejność w ramach faktury
     */
    @Insert("INSERT INTO faktura_dalsze_stopki (faktura_id, kolejnosc, tresc) "
            + "VALUES (#{fakturaId}, #{kolejnosc}, #{tresc})")
    void create(@Param("fakturaId") long fakturaId,
                @Param("kolejnosc") int kolejnosc,
                @Param("tresc") String tresc);

    /**
     * Ordering by kolejnosc and then id keeps insertion order when positions tie. An invoice with
     * no rows yields an empty list.
     */
    @Select("SELECT tresc FROM faktura_dalsze_stopki WHERE faktura_id = #{fakturaId} "
            + "ORDER BY kolejnosc ASC, id ASC")
    List<String> findAllByFakturaId(long fakturaId);

    @Delete("DELETE FROM faktura_dalsze_stopki WHERE faktura_id = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
