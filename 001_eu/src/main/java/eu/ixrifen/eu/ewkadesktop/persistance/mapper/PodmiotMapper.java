/*
 * MyBatis mapper for podmioty, the counterparties stored per kontekst. Each row carries the owning
 * kontekst's nip in column kontekst, plus its own nip, EU VAT and other identifiers, addresses,
 * contact data and role fields. Update and delete find rows by a generated id. Reads select all
 * rows or those of one kontekst, and a count tests whether a nip is already stored in a kontekst.
 * PodmiotMap, declared on findAllByNip, is shared by the read queries.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface PodmiotMapper {

	/**
	 * The generated id is written back into the object, and update and delete need it later.
	 * Column and value lists pair by position.
	 */
	@Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
	@Insert("INSERT INTO podmioty (kontekst, nip, nazwa, prefiks_ue, nr_vat_ue, nr_eori, nr_id, kod_kraju_nadania_tin, id_wew, brak_id, adres_kod_kraju, adres_l1, adres_l2, adres_gln, adres_koresp_kod_kraju, adres_koresp_l1, adres_koresp_l2, adres_koresp_gln, email, telefon, nr_klienta, id_nabywcy, rola, opis_roli_innej, udzial, status_info_podatnika, jst, gv) VALUES (#{kontekst}, #{nip}, #{nazwa}, #{prefiksUE}, #{nrVatUE}, #{nrEori}, #{nrID}, #{kodKrajuNadaniaTIN}, #{idWew}, #{brakID}, #{adresKodKraju}, #{adresL1}, #{adresL2}, #{adresGln}, #{adresKorespKodKraju}, #{adresKorespL1}, #{adresKorespL2}, #{adresKorespGln}, #{email}, #{telefon}, #{nrKlienta}, #{idNabywcy}, #{rola}, #{opisRoliInnej}, #{udzial}, #{statusInfoPodatnika}, #{jst}, #{gv})")
	void create(Podmiot podmiot);

	/**
	 * Rewrites every column from the object, including kontekst and nip, with the row chosen only
	 * by id. A podmiot can therefore be moved to another kontekst, and null fields clear stored
	 * values.
	 */
	@Update("UPDATE podmioty SET kontekst = #{kontekst}, nip = #{nip}, nazwa = #{nazwa}, prefiks_ue = #{prefiksUE}, nr_vat_ue = #{nrVatUE}, nr_eori = #{nrEori}, nr_id = #{nrID}, kod_kraju_nadania_tin = #{kodKrajuNadaniaTIN}, id_wew = #{idWew}, brak_id = #{brakID}, adres_kod_kraju = #{adresKodKraju}, adres_l1 = #{adresL1}, adres_l2 = #{adresL2}, adres_gln = #{adresGln}, adres_koresp_kod_kraju = #{adresKorespKodKraju}, adres_koresp_l1 = #{adresKorespL1}, adres_koresp_l2 = #{adresKorespL2}, adres_koresp_gln = #{adresKorespGln}, email = #{email}, telefon = #{telefon}, nr_klienta = #{nrKlienta}, id_nabywcy = #{idNabywcy}, rola = #{rola}, opis_roli_innej = #{opisRoliInnej}, udzial = #{udzial}, status_info_podatnika = #{statusInfoPodatnika}, jst = #{jst}, gv = #{gv} WHERE id = #{id}")
	void update(Podmiot podmiot);

	/**
	 * Filters on the kontekst column, not on the podmiot's own nip. PodmiotMap maps irregular
	 * property names such as prefiksUE, nrVatUE, nrID and kodKrajuNadaniaTIN to their snake_case
	 * columns explicitly.
	 */
	@Select("SELECT * FROM podmioty WHERE kontekst = #{kontekstNip}")
	@Results(id = "PodmiotMap", value = {@Result(property = "id", column = "id", id = true), @Result(property = "kontekst", column = "kontekst"), @Result(property = "nip", column = "nip"), @Result(property = "nazwa", column = "nazwa"), @Result(property = "prefiksUE", column = "prefiks_ue"), @Result(property = "nrVatUE", column = "nr_vat_ue"), @Result(property = "nrEori", column = "nr_eori"), @Result(property = "nrID", column = "nr_id"), @Result(property = "kodKrajuNadaniaTIN", column = "kod_kraju_nadania_tin"), @Result(property = "idWew", column = "id_wew"), @Result(property = "brakID", column = "brak_id"), @Result(property = "adresKodKraju", column = "adres_kod_kraju"), @Result(property = "adresL1", column = "adres_l1"), @Result(property = "adresL2", column = "adres_l2"), @Result(property = "adresGln", column = "adres_gln"), @Result(property = "adresKorespKodKraju", column = "adres_koresp_kod_kraju"), @Result(property = "adresKorespL1", column = "adres_koresp_l1"), @Result(property = "adresKorespL2", column = "adres_koresp_l2"), @Result(property = "adresKorespGln", column = "adres_koresp_gln"), @Result(property = "email", column = "email"), @Result(property = "telefon", column = "telefon"), @Result(property = "nrKlienta", column = "nr_klienta"), @Result(property = "idNabywcy", column = "id_nabywcy"), @Result(property = "rola", column = "rola"), @Result(property = "opisRoliInnej", column = "opis_roli_innej"), @Result(property = "udzial", column = "udzial"), @Result(property = "statusInfoPodatnika", column = "status_info_podatnika"), @Result(property = "jst", column = "jst"), @Result(property = "gv", column = "gv")})
	List<Podmiot> findAllByNip(@Param("kontekstNip") String kontekstNip);

	/**
	 * Returns podmioty from every kontekst.
	 */
	@Select("SELECT * FROM podmioty")
	@ResultMap("PodmiotMap")
	List<Podmiot> findAll();

	/**
	 * Counts rows with this kontekst and podmiot nip, where 0 means none is stored. Nothing here
	 * stops the count from exceeding 1. A null podmiotNip makes the SQL comparison unknown, so the
	 * count is 0 even when rows with a null nip exist.
	 */
	@Select("SELECT COUNT(*) FROM podmioty WHERE kontekst = #{kontekstNip} AND nip = #{podmiotNip}")
	int countByKontekstAndNip(@Param("kontekstNip") String kontekstNip, @Param("podmiotNip") String podmiotNip);

	/**
	 * Deletes by id only. A missing id changes nothing.
	 */
	@Delete("DELETE FROM podmioty WHERE id = #{id}")
	void delete(long id);
}
