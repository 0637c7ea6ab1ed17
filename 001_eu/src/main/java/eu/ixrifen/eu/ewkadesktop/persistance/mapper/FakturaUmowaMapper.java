/*
 * Stores the ordered FakturaUmowaRef entries of an invoice in faktura_umowy as nr_umowy and
 * data_umowy pairs. They are added one per create call with a position chosen by the caller and
 * removed all at once.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaUmowaRef;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaUmowaMapper {
    /**
     * The ref.* placeholders read properties of the object bound under the name ref, while the
     * position comes from the separate kolejnosc argument.
     */
    @Insert("INSERT INTO faktura_umowy (faktura_id, kolejnosc, nr_umowy, data_umowy) VALUES (#{fakturaId}, #{kolejnosc}, #{ref.nrUmowy}, #{ref.dataUmowy})")
    void create(@Param("fakturaId") long fakturaId, @Param("kolejnosc") int kolejnosc, @Param("ref") FakturaUmowaRef umowa);

    /**
     * With no result map declared, the columns reach FakturaUmowaRef only through MyBatis
     * automatic mapping. Rows come sorted by kolejnosc, with ties broken by id.
     */
    @Select("SELECT nr_umowy, data_umowy FROM faktura_umowy WHERE faktura_id = #{fakturaId} ORDER BY kolejnosc ASC, id ASC")
    List<FakturaUmowaRef> findAllByFakturaId(long fakturaId);

    @Delete("DELETE FROM faktura_umowy WHERE faktura_id = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
