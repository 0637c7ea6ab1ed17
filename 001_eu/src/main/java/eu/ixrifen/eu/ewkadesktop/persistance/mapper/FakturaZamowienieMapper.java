/*
 * Keeps a single wartosc_zamowienia amount per invoice in faktura_zamowienie, written by an upsert
 * and read back or deleted by faktura_id.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import java.math.BigDecimal;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaZamowienieMapper {
    /**
     * INSERT OR REPLACE swaps out the existing row only when faktura_id is a primary or unique
     * key. In that case a second call for the same invoice overwrites the amount instead of adding
     * a row.
     */
    @Insert("INSERT OR REPLACE INTO faktura_zamowienie (faktura_id, wartosc_zamowienia) VALUES (#{fakturaId}, #{wartoscZamowienia})")
    void upsert(@Param("fakturaId") long fakturaId, @Param("wartoscZamowienia") BigDecimal wartoscZamowienia);

    /**
     * Returns null, not zero, when the invoice has no row.
     */
    @Select("SELECT wartosc_zamowienia FROM faktura_zamowienie WHERE faktura_id = #{fakturaId}")
    BigDecimal findWartoscByFakturaId(long fakturaId);

    @Delete("DELETE FROM faktura_zamowienie WHERE faktura_id = #{fakturaId}")
    void deleteByFakturaId(long fakturaId);
}
