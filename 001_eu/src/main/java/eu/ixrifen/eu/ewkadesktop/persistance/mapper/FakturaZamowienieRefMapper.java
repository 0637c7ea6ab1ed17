/*
 * Stores the ordered FakturaZamowienieRef entries of an invoice, each a numer_zamowienia and
 * data_zamowienia pair, in faktura_zamowienie_ref. Entries are added one at a time with a position
 * chosen by the caller and read back sorted by that position.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienieRef;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaZamowienieRefMapper {
    /**
     * The ref.* placeholders read properties of the object bound under the name ref, and kolejnosc
     * comes from the caller.
     */
    @Insert("INSERT INTO faktura_zamowienie_ref (faktura_id, kolejnosc, numer_zamowienia, data_zamowienia) VALUES (#{fakturaId}, #{kolejnosc}, #{ref.numerZamowienia}, #{ref.dataZamowienia})")
    void create(@Param("fakturaId") long fakturaId, @Param("kolejnosc") int kolejnosc, @Param("ref") FakturaZamowienieRef zamowienie);

    /**
     * Rows are sorted by kolejnosc with ties broken by id. With no result map declared, the
     * columns reach FakturaZamowienieRef only through automatic mapping.
     */
    @Select("SELECT numer_zamowienia, data_zamowienia FROM faktura_zamowienie_ref WHERE faktura_id = #{fakturaId} ORDER BY kolejnosc ASC, id ASC")
    List<FakturaZamowienieRef> findAllByFakturaId(long fakturaId);

    /**
     * No update exists, so changing the list means deleting every row and then creating each entry
     * again with its position.
     */
    @Delete("DELETE FROM faktura_zamowienie_ref WHERE faktura_id = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
