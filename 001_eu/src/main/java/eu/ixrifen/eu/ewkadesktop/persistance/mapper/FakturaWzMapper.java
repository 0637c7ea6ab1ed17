/*
 * Keeps the numer_wz strings linked to an invoice in faktura_wz. They are added one per create
 * call, read as a list and deleted all at once.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaWzMapper {
    @Insert("INSERT INTO faktura_wz (id_faktury, numer_wz) VALUES (#{fakturaId}, #{numerWz})")
    void create(@Param("fakturaId") long fakturaId, @Param("numerWz") String numerWz);

    /**
     * Without an ORDER BY, the numbers come back in whatever order the database returns them.
     * Duplicates from repeated create calls appear as separate entries.
     */
    @Select("SELECT numer_wz FROM faktura_wz WHERE id_faktury = #{fakturaId}")
    List<String> findAllByFakturaId(long fakturaId);

    @Delete("DELETE FROM faktura_wz WHERE id_faktury = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
