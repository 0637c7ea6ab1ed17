/*
 * MyBatis mapper for produkty, the product catalogue of each kontekst, with list, lookup, insert,
 * update and delete keyed by a generated id. No result map is declared, so MyBatis maps rows to
 * Produkt automatically.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.Produkt;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ProduktMapper {

    /**
     * Lists one kontekst's products sorted by nazwa. A nip with no products gives an empty list.
     */
    @Select("SELECT * FROM produkty WHERE kontekst=#{nip} ORDER BY nazwa")
    List<Produkt> getAllProduktyByNip(String nip);

    /**
     * Returns null when no product has this id.
     */
    @Select("SELECT * FROM produkty WHERE id=#{id}")
    Produkt findById(@Param("id") Long id);

    /**
     * Takes the whole Produkt but reads only its id property.
     */
    @Delete("DELETE FROM produkty WHERE id=#{id}")
    void delete(Produkt produkt);

    /**
     * Overwrites every column from the object, including kontekst. id only selects the row.
     */
    @Update("UPDATE produkty SET kontekst=#{kontekst}, nazwa=#{nazwa}, indeks=#{indeks}, gtin=#{gtin}, "
            + "pkwiu=#{pkwiu}, cn=#{cn}, pkob=#{pkob}, jednostka_miary=#{jednostkaMiary}, "
            + "cena_netto=#{cenaNetto}, waluta=#{waluta}, stawka_vat=#{stawkaVat}, kod_gtu=#{kodGtu} WHERE id=#{id}")
    void update(Produkt produkt);

    /**
     * The generated id is stored in the object's id property.
     */
    @Options(useGeneratedKeys = true, keyProperty = "id")
    @Insert("INSERT INTO produkty(kontekst, nazwa, indeks, gtin, pkwiu, cn, pkob, jednostka_miary, cena_netto, waluta, stawka_vat, kod_gtu) " +
            "VALUES (#{kontekst}, #{nazwa}, #{indeks}, #{gtin}, #{pkwiu}, #{cn}, #{pkob}, #{jednostkaMiary},#{cenaNetto},#{waluta},#{stawkaVat},#{kodGtu})")
    void create(Produkt produkt);
}
