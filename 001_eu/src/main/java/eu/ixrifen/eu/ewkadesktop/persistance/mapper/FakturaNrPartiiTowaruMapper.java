/*
 * Keeps each invoice's batch numbers as ordered strings in faktura_nry_partii_towaru, linked by
 * the id_faktury column. Writing is per number with an explicit position, and removal clears every
 * number of the invoice at once.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaNrPartiiTowaruMapper {

    /**
     * The Java parameter fakturaId fills the id_faktury column, a different name than in sibling
     * tables that use faktura_id.
     */
    @Insert("INSERT INTO faktura_nry_partii_towaru (id_faktury, kolejnosc, nr_partii) VALUES (#{fakturaId}, #{kolejnosc}, #{nrPartii})")
    void create(@Param("fakturaId") long fakturaId, @Param("kolejnosc") int kolejnosc, @Param("nrPartii") String nrPartii);

    /**
     * Ties on kolejnosc fall back to SQLite's rowid, so rows with equal positions stay in
     * insertion order.
     */
    @Select("SELECT nr_partii FROM faktura_nry_partii_towaru WHERE id_faktury = #{fakturaId} ORDER BY kolejnosc ASC, rowid ASC")
    List<String> findAllByFakturaId(long fakturaId);

    @Delete("DELETE FROM faktura_nry_partii_towaru WHERE id_faktury = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
