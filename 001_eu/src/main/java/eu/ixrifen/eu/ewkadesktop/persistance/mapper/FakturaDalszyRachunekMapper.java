/*
 * Keeps an invoice's further bank accounts as ordered rows keyed by faktura_id. Insert reads the
 * fields of a FakturaRachunekBankowy, and reads rebuild those objects in saved order.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRachunekBankowy;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Dalsze rachunki bankowe faktury — {@code faktura_dalsze_rachunki}.
 */
@Mapper
public interface FakturaDalszyRachunekMapper {

    /**
     * @param kolejnosc kolejność w ramach faktury
     */
    @Insert("INSERT INTO faktura_dalsze_rachunki (faktura_id, kolejnosc, nr_rb, swift, rachunek_wlasny_banku, "
            + "nazwa_banku, opis_rachunku) "
            + "VALUES (#{fakturaId}, #{kolejnosc}, #{rachunek.nrRb}, #{rachunek.swift}, "
            + "#{rachunek.rachunekWlasnyBanku}, #{rachunek.nazwaBanku}, #{rachunek.opisRachunku})")
    void create(@Param("fakturaId") long fakturaId,
                @Param("kolejnosc") int kolejnosc,
                @Param("rachunek") FakturaRachunekBankowy rachunek);

    /**
     * Has no explicit result map, so columns such as rachunek_wlasny_banku reach
     * rachunekWlasnyBanku only through the underscore-to-camel-case setting. Ties on kolejnosc
     * fall back to id.
     */
    @Select("SELECT nr_rb, swift, rachunek_wlasny_banku, nazwa_banku, opis_rachunku FROM faktura_dalsze_rachunki "
            + "WHERE faktura_id = #{fakturaId} ORDER BY kolejnosc ASC, id ASC")
    List<FakturaRachunekBankowy> findAllByFakturaId(long fakturaId);

    /**
     * Removes every account of the invoice at once. An invoice with none is left unchanged.
     */
    @Delete("DELETE FROM faktura_dalsze_rachunki WHERE faktura_id = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
