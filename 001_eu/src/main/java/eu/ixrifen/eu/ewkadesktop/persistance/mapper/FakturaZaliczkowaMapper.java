/*
 * Keeps the numer_faktury_zaliczkowej strings linked to an invoice in faktura_zaliczkowe, with
 * add, read-all and delete-all operations keyed by the invoice id.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaZaliczkowaMapper {
    @Insert("INSERT INTO faktura_zaliczkowe (id_faktury, numer_faktury_zaliczkowej) VALUES (#{fakturaId}, #{numer})")
    void create(@Param("fakturaId") long fakturaId, @Param("numer") String numerFakturyZaliczkowej);

    /**
     * This read is unordered. Each create call adds a row, so the same number stored twice comes
     * back twice.
     */
    @Select("SELECT numer_faktury_zaliczkowej FROM faktura_zaliczkowe WHERE id_faktury = #{fakturaId}")
    List<String> findAllByFakturaId(long fakturaId);

    @Delete("DELETE FROM faktura_zaliczkowe WHERE id_faktury = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
