/*
 * Stores an invoice's extra key/value descriptions with an optional row number. In this table the
 * invoice column is id_faktury rather than faktura_id, which every statement here must follow.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDodatkowyOpis;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

/**
 * Pary klucz/wartość dodatkowego opisu faktury — {@code faktura_dodatkowe_opisy}.
 */
@Mapper
public interface FakturaDodatkowyOpisMapper {

    /**
     * @param kolejnosc kolejność w ramach faktury
     */
    @Insert("INSERT INTO faktura_dodatkowe_opisy (id_faktury, kolejnosc, klucz, wartosc, nr_wiersza) "
            + "VALUES (#{fakturaId}, #{kolejnosc}, #{opis.klucz}, #{opis.wartosc}, #{opis.nrWiersza})")
    void create(@Param("fakturaId") long fakturaId,
                @Param("kolejnosc") int kolejnosc,
                @Param("opis") FakturaDodatkowyOpis opis);

    /**
     * The tie-break uses SQLite's implicit rowid, so rows with equal kolejnosc come back in
     * insertion order.
     */
    @Results(id = "FakturaDodatkowyOpisResultMap", value = {
            @Result(property = "klucz", column = "klucz"),
            @Result(property = "wartosc", column = "wartosc"),
            @Result(property = "nrWiersza", column = "nr_wiersza")
    })
    @Select("SELECT klucz, wartosc, nr_wiersza FROM faktura_dodatkowe_opisy WHERE id_faktury = #{fakturaId} "
            + "ORDER BY kolejnosc ASC, rowid ASC")
    List<FakturaDodatkowyOpis> findAllByFakturaId(long fakturaId);

    /**
     * Removes every description of the invoice through the id_faktury column.
     */
    @Delete("DELETE FROM faktura_dodatkowe_opisy WHERE id_faktury = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
