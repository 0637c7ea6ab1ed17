/*
 * Records further invoices that one invoice corrects, one row per reference with its position.
 * References are read back as FakturaKorygowanaRef objects in saved order.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKorygowanaRef;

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
 * Dodatkowe faktury korygowane — {@code faktura_dodatkowe_faktury_korygowane}.
 */
@Mapper
public interface FakturaDodatkowaKorygowanaMapper {

    /**
     * @param kolejnosc kolejność w ramach faktury
     */
    @Insert("INSERT INTO faktura_dodatkowe_faktury_korygowane (faktura_id, kolejnosc, numer_faktury, "
            + "data_wystawienia, numer_ksef, korygowana_poza_ksef) "
            + "VALUES (#{fakturaId}, #{kolejnosc}, #{ref.numerFaktury}, #{ref.dataWystawienia}, "
            + "#{ref.numerKsef}, #{ref.korygowanaPozaKsef})")
    void create(@Param("fakturaId") long fakturaId,
                @Param("kolejnosc") int kolejnosc,
                @Param("ref") FakturaKorygowanaRef ref);

    @Results(id = "FakturaKorygowanaRefResultMap", value = {
            @Result(property = "numerFaktury", column = "numer_faktury"),
            @Result(property = "dataWystawienia", column = "data_wystawienia", javaType = LocalDate.class),
            @Result(property = "numerKsef", column = "numer_ksef"),
            @Result(property = "korygowanaPozaKsef", column = "korygowana_poza_ksef")
    })
    @Select("SELECT numer_faktury, data_wystawienia, numer_ksef, korygowana_poza_ksef "
            + "FROM faktura_dodatkowe_faktury_korygowane WHERE faktura_id = #{fakturaId} "
            + "ORDER BY kolejnosc ASC, id ASC")
    List<FakturaKorygowanaRef> findAllByFakturaId(long fakturaId);

    /**
     * Clears every reference of the invoice. Deleting a single reference is not offered by this
     * mapper.
     */
    @Delete("DELETE FROM faktura_dodatkowe_faktury_korygowane WHERE faktura_id = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
