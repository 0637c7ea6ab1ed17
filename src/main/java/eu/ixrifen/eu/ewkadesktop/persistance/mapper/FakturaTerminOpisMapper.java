/*
 * Stores and reads the payment-term descriptions of one invoice, keyed by invoice id and a
 * position the caller supplies. Reads return the rows sorted by that position, so the order in
 * which create is called does not matter as long as kolejnosc is set consistently.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaTerminOpis;

import java.math.BigInteger;
import java.time.LocalDate;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

/**
 * MyBatis mapper for the payment terms of an invoice described by TerminOpis (amount, unit and
 * starting event); the rows are replaced as a whole through delete then create.
 */
@Mapper
public interface FakturaTerminOpisMapper {

    /**
     * kolejnosc is taken from the caller and is the main sort key of findAllByFakturaId. Rows that
     * share a value come back in id order.
     */
    @Insert("INSERT INTO faktura_terminy_platnosci_opisy (faktura_id, kolejnosc, termin, termin_glowny, ilosc, jednostka, zdarzenie_poczatkowe) " +
            "VALUES (#{fakturaId}, #{kolejnosc}, #{opis.termin}, #{opis.terminGlowny}, #{opis.ilosc}, #{opis.jednostka}, #{opis.zdarzeniePoczatkowe})")
    void create(@Param("fakturaId") long fakturaId, @Param("kolejnosc") int kolejnosc, @Param("opis") FakturaTerminOpis opis);

    /**
     * The id names this result map so other statements can refer to it. termin is read as
     * LocalDate and ilosc as BigInteger; the other columns map to their property types.
     */
    @Results(id = "FakturaTerminOpisResultMap", value = {
            @Result(property = "termin", column = "termin", javaType = LocalDate.class),
            @Result(property = "terminGlowny", column = "termin_glowny"),
            @Result(property = "ilosc", column = "ilosc", javaType = BigInteger.class),
            @Result(property = "jednostka", column = "jednostka"),
            @Result(property = "zdarzeniePoczatkowe", column = "zdarzenie_poczatkowe")
    })
    @Select("SELECT termin, termin_glowny, ilosc, jednostka, zdarzenie_poczatkowe FROM faktura_terminy_platnosci_opisy WHERE faktura_id = #{fakturaId} ORDER BY kolejnosc ASC, id ASC")
    List<FakturaTerminOpis> findAllByFakturaId(long fakturaId);

    /**
     * Removes every term row of the invoice and does nothing when it has none; create then writes
     * the new list one row at a time.
     */
    @Delete("DELETE FROM faktura_terminy_platnosci_opisy WHERE faktura_id = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
