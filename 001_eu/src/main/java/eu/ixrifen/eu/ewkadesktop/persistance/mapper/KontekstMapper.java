/*
 * MyBatis mapper for kontekst rows, one per nip, holding the taxpayer's name, key paths and key
 * password, token, numbering scheme id, contact, register and address data. The nip keys insert,
 * update, lookup and delete, and the caller supplies it because no generated key is used. Reads go
 * through KontekstMap, which fills kontaBankowe with a nested select on
 * KontekstKontaBankoweMapper. A loaded kontekst therefore carries its bank accounts, while the
 * writes here never touch them.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Many;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface KontekstMapper {

    /**
     * Column and value lists pair by position across all 27 columns, so a new field must be added
     * at the same place in both. Bank accounts held in kontaBankowe are not saved by this insert.
     */
    @Insert("INSERT INTO kontekst (nip, nazwa, sciezka_klucza_prywatnego, sciezka_klucza_publicznego, haslo_klucza_prywatnego, token, prefiks_podatnika, nr_eori, id_schematu_numeracji, status_info_podatnika, email, telefon, stopka_faktury, domyslna_forma_platnosci, logo, rejestr_pelna_nazwa, rejestr_krs, rejestr_regon, rejestr_bdo, adres_kod_kraju, adres_l1, adres_l2, adres_gln, adres_koresp_kod_kraju, adres_koresp_l1, adres_koresp_l2, adres_koresp_gln) VALUES (#{nip}, #{nazwa}, #{sciezkaKluczaPrywatnego}, #{sciezkaKluczaPublicznego}, #{hasloKluczaPrywatnego}, #{token}, #{prefiksPodatnika}, #{nrEori}, #{idSchematNumeracji}, #{statusInfoPodatnika}, #{email}, #{telefon}, #{stopkaFaktury}, #{domyslnaFormaPlatnosci}, #{logo}, #{rejestrPelnaNazwa}, #{rejestrKrs}, #{rejestrRegon}, #{rejestrBdo}, #{adresKodKraju}, #{adresL1}, #{adresL2}, #{adresGln}, #{adresKorespKodKraju}, #{adresKorespL1}, #{adresKorespL2}, #{adresKorespGln})")
    void create(Kontekst kontekst);

    /**
     * Overwrites every column except nip with the object's values, so a null field clears the
     * stored value. nip only selects the row and cannot be changed here. If no row has the nip,
     * nothing is updated and no error is raised.
     */
    @Update("UPDATE kontekst SET nazwa = #{nazwa}, sciezka_klucza_prywatnego = #{sciezkaKluczaPrywatnego}, sciezka_klucza_publicznego = #{sciezkaKluczaPublicznego}, haslo_klucza_prywatnego = #{hasloKluczaPrywatnego}, token = #{token}, prefiks_podatnika = #{prefiksPodatnika}, nr_eori = #{nrEori}, id_schematu_numeracji = #{idSchematNumeracji}, status_info_podatnika = #{statusInfoPodatnika}, email = #{email}, telefon = #{telefon}, stopka_faktury = #{stopkaFaktury}, domyslna_forma_platnosci = #{domyslnaFormaPlatnosci}, logo = #{logo}, rejestr_pelna_nazwa = #{rejestrPelnaNazwa}, rejestr_krs = #{rejestrKrs}, rejestr_regon = #{rejestrRegon}, rejestr_bdo = #{rejestrBdo}, adres_kod_kraju = #{adresKodKraju}, adres_l1 = #{adresL1}, adres_l2 = #{adresL2}, adres_gln = #{adresGln}, adres_koresp_kod_kraju = #{adresKorespKodKraju}, adres_koresp_l1 = #{adresKorespL1}, adres_koresp_l2 = #{adresKorespL2}, adres_koresp_gln = #{adresKorespGln} WHERE nip = #{nip}")
    void update(Kontekst kontekst);

    /**
     * The last result of KontekstMap passes this row's nip to
     * KontekstKontaBankoweMapper.findByKontekstNip and stores the returned list in kontaBankowe,
     * so each loaded kontekst costs one extra query. Returns null for an unknown nip. Renaming the
     * map id breaks findAll.
     */
    @Select("SELECT * FROM kontekst WHERE nip = #{nip}")
    @Results(id = "KontekstMap", value = {@Result(property = "nip", column = "nip", id = true), @Result(property = "nazwa", column = "nazwa"), @Result(property = "sciezkaKluczaPrywatnego", column = "sciezka_klucza_prywatnego"), @Result(property = "sciezkaKluczaPublicznego", column = "sciezka_klucza_publicznego"), @Result(property = "hasloKluczaPrywatnego", column = "haslo_klucza_prywatnego"), @Result(property = "token", column = "token"), @Result(property = "prefiksPodatnika", column = "prefiks_podatnika"), @Result(property = "nrEori", column = "nr_eori"), @Result(property = "idSchematNumeracji", column = "id_schematu_numeracji"), @Result(property = "statusInfoPodatnika", column = "status_info_podatnika"), @Result(property = "email", column = "email"), @Result(property = "telefon", column = "telefon"), @Result(property = "stopkaFaktury", column = "stopka_faktury"), @Result(property = "domyslnaFormaPlatnosci", column = "domyslna_forma_platnosci"), @Result(property = "logo", column = "logo"), @Result(property = "rejestrPelnaNazwa", column = "rejestr_pelna_nazwa"), @Result(property = "rejestrKrs", column = "rejestr_krs"), @Result(property = "rejestrRegon", column = "rejestr_regon"), @Result(property = "rejestrBdo", column = "rejestr_bdo"), @Result(property = "adresKodKraju", column = "adres_kod_kraju"), @Result(property = "adresL1", column = "adres_l1"), @Result(property = "adresL2", column = "adres_l2"), @Result(property = "adresGln", column = "adres_gln"), @Result(property = "adresKorespKodKraju", column = "adres_koresp_kod_kraju"), @Result(property = "adresKorespL1", column = "adres_koresp_l1"), @Result(property = "adresKorespL2", column = "adres_koresp_l2"), @Result(property = "adresKorespGln", column = "adres_koresp_gln"), @Result(property = "kontaBankowe", column = "nip", many = @Many(select = "eu.ixrifen.eu.ewkadesktop.persistance.mapper.KontekstKontaBankoweMapper.findByKontekstNip"))})
    Kontekst findByNip(String nip);

    /**
     * Uses KontekstMap, so for n kontekst rows it runs n further account queries, one per row.
     */
    @Select("SELECT * FROM kontekst")
    @ResultMap("KontekstMap")
    List<Kontekst> findAll();

    /**
     * Deletes only the kontekst row. Its accounts in kontekst_konta_bankowe are removed by
     * KontekstKontaBankoweMapper.deleteAllByKontekstNip, not by this statement.
     */
    @Delete("DELETE FROM kontekst WHERE nip = #{nip}")
    void delete(String nip);
}
