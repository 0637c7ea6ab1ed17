/*
 * Stores the factor bank accounts of an invoice in faktura_rachunki_faktora, one row per account
 * with an explicit position. Loading rebuilds the FakturaRachunekFaktora objects in position
 * order, and clearing removes all of an invoice's accounts together.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRachunekFaktora;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaRachunekFaktoraMapper {

    /**
     * Invoice id and position are passed beside the account object, since the row needs them but
     * the account fields do not include them.
     */
    @Insert("INSERT INTO faktura_rachunki_faktora (id_faktury, kolejnosc, nr_rb, swift, rachunek_wlasny_banku, nazwa_banku, opis_rachunku) "
            + "VALUES (#{fakturaId}, #{kolejnosc}, #{rachunek.nrRb}, #{rachunek.swift}, #{rachunek.rachunekWlasnyBanku}, #{rachunek.nazwaBanku}, #{rachunek.opisRachunku})")
    void create(@Param("fakturaId") long fakturaId, @Param("kolejnosc") int kolejnosc, @Param("rachunek") FakturaRachunekFaktora rachunek);

    /**
     * kolejnosc is used only for sorting, not mapped, so the returned objects carry no position,
     * only their place in the list. Ties fall back to rowid, which keeps insertion order.
     */
    @Results(id = "FakturaRachunekFaktoraResultMap", value = {
        @Result(property = "nrRb", column = "nr_rb"),
        @Result(property = "swift", column = "swift"),
        @Result(property = "rachunekWlasnyBanku", column = "rachunek_wlasny_banku"),
        @Result(property = "nazwaBanku", column = "nazwa_banku"),
        @Result(property = "opisRachunku", column = "opis_rachunku")
    })
    @Select("SELECT nr_rb, swift, rachunek_wlasny_banku, nazwa_banku, opis_rachunku FROM faktura_rachunki_faktora WHERE id_faktury = #{fakturaId} ORDER BY kolejnosc ASC, rowid ASC")
    List<FakturaRachunekFaktora> findAllByFakturaId(long fakturaId);

    /**
     * Clears every account of the invoice before a new list is written.
     */
    @Delete("DELETE FROM faktura_rachunki_faktora WHERE id_faktury = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
