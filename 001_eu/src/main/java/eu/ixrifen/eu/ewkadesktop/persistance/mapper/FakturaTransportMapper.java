/*
 * MyBatis mapper for the transport XML strings kept per invoice id in faktura_transporty. Rows are
 * written one at a time with a position chosen by the caller and read back in that order. No
 * statement updates a row, so changing the list means calling deleteAllByFakturaId and then create
 * again for each entry.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaTransportMapper {
    @Insert("INSERT INTO faktura_transporty (id_faktury, kolejnosc, transport_xml) VALUES (#{fakturaId}, #{kolejnosc}, #{transportXml})")
    void create(@Param("fakturaId") long fakturaId, @Param("kolejnosc") int kolejnosc, @Param("transportXml") String transportXml);

    /**
     * Ties on kolejnosc fall back to SQLite's rowid, which typically follows insertion order. An
     * invoice with no rows yields an empty list.
     */
    @Select("SELECT transport_xml FROM faktura_transporty WHERE id_faktury = #{fakturaId} ORDER BY kolejnosc ASC, rowid ASC")
    List<String> findAllByFakturaId(long fakturaId);

    @Delete("DELETE FROM faktura_transporty WHERE id_faktury = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
