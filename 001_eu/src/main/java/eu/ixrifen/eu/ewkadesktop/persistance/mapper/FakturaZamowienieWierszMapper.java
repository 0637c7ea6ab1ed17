/*
 * Persists the FakturaZamowienieWiersz rows of an invoice in faktura_zamowienie_wiersze, one
 * insert per row with a kolejnosc chosen by the caller, and reads them back as a list in that
 * order. nr_wiersza is stored as its own column and is independent of kolejnosc. Only kolejnosc,
 * then id, decides the read order. No statement updates or deletes a single row, so the whole list
 * is rewritten through deleteAllByFakturaId followed by fresh create calls.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienieWiersz;

import java.math.BigInteger;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaZamowienieWierszMapper {
    /**
     * Each of the twenty wiersz.* placeholders reads one property of the object bound under the
     * name wiersz. SQL pairs the column list and the VALUES list by position, so both must keep
     * the same order. A new model property reaches the table only once it is added here, in the
     * select below and in the result map.
     */
    @Insert("INSERT INTO faktura_zamowienie_wiersze (faktura_id, kolejnosc, nr_wiersza, uu_id, nazwa, indeks, gtin, pkwiu, cn, pkob, " +
            "jednostka_miary, ilosc, cena_netto, wartosc_netto, kwota_vat, stawka_vat, stawka_vat_xii, zalacznik_15, kod_gtu, " +
            "procedura, kwota_akcyzy, stan_przed) VALUES (#{fakturaId}, #{kolejnosc}, #{wiersz.nrWiersza}, #{wiersz.uuId}, #{wiersz.nazwa}, " +
            "#{wiersz.indeks}, #{wiersz.gtin}, #{wiersz.pkWiU}, #{wiersz.cn}, #{wiersz.pkob}, #{wiersz.jednostkaMiary}, " +
            "#{wiersz.ilosc}, #{wiersz.cenaNetto}, #{wiersz.wartoscNetto}, #{wiersz.kwotaVat}, #{wiersz.stawkaVat}, #{wiersz.stawkaVatXII}, " +
            "#{wiersz.zalacznik15}, #{wiersz.kodGtu}, #{wiersz.procedura}, #{wiersz.kwotaAkcyzy}, #{wiersz.stanPrzed})")
    void create(@Param("fakturaId") long fakturaId, @Param("kolejnosc") int kolejnosc, @Param("wiersz") FakturaZamowienieWiersz wiersz);

    /**
     * javaType forces nrWiersza to be read through the BigInteger type handler. The other entries
     * pair each selected column with its property, including names that differ in form such as
     * pkwiu to pkWiU and stawka_vat_xii to stawkaVatXII. The select's column list must stay in
     * step with this map and with create. Rows come sorted by kolejnosc and then id, and an
     * invoice with no rows yields an empty list.
     */
    @Results(id = "FakturaZamowienieWierszResultMap", value = {
            @Result(property = "nrWiersza", column = "nr_wiersza", javaType = BigInteger.class),
            @Result(property = "uuId", column = "uu_id"),
            @Result(property = "nazwa", column = "nazwa"),
            @Result(property = "indeks", column = "indeks"),
            @Result(property = "gtin", column = "gtin"),
            @Result(property = "pkWiU", column = "pkwiu"),
            @Result(property = "cn", column = "cn"),
            @Result(property = "pkob", column = "pkob"),
            @Result(property = "jednostkaMiary", column = "jednostka_miary"),
            @Result(property = "ilosc", column = "ilosc"),
            @Result(property = "cenaNetto", column = "cena_netto"),
            @Result(property = "wartoscNetto", column = "wartosc_netto"),
            @Result(property = "kwotaVat", column = "kwota_vat"),
            @Result(property = "stawkaVat", column = "stawka_vat"),
            @Result(property = "stawkaVatXII", column = "stawka_vat_xii"),
            @Result(property = "zalacznik15", column = "zalacznik_15"),
            @Result(property = "kodGtu", column = "kod_gtu"),
            @Result(property = "procedura", column = "procedura"),
            @Result(property = "kwotaAkcyzy", column = "kwota_akcyzy"),
            @Result(property = "stanPrzed", column = "stan_przed")
    })
    @Select("SELECT nr_wiersza, uu_id, nazwa, indeks, gtin, pkwiu, cn, pkob, jednostka_miary, ilosc, cena_netto, wartosc_netto, " +
            "kwota_vat, stawka_vat, stawka_vat_xii, zalacznik_15, kod_gtu, procedura, kwota_akcyzy, stan_przed " +
            "FROM faktura_zamowienie_wiersze WHERE faktura_id = #{fakturaId} ORDER BY kolejnosc ASC, id ASC")
    List<FakturaZamowienieWiersz> findAllByFakturaId(long fakturaId);

    /**
     * Removes every stored row of the invoice at once, which is the only way to clear a line
     * before re-inserting.
     */
    @Delete("DELETE FROM faktura_zamowienie_wiersze WHERE faktura_id = #{fakturaId}")
    void deleteAllByFakturaId(long fakturaId);
}
