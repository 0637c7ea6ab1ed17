/*
 * Persists the third parties attached to an invoice as full Podmiot records in
 * faktura_podmioty_trzecie. An insert takes the invoice id separately from the Podmiot, because
 * the Podmiot carries no invoice link of its own. Reading goes through an explicit
 * column-to-property map, and removal drops every party of the invoice at once.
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
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaPodmiotTrzeciMapper {

	@Options(useGeneratedKeys = true, keyProperty = "podmiot.id", keyColumn = "id")
	@Insert("INSERT INTO faktura_podmioty_trzecie (" + "   id_faktury, nip, nazwa, prefiks_ue, nr_vat_ue, nr_eori, "
			+ "   nr_id, kod_kraju_tin, id_wew, brak_id, "
			+ "   adres_kod_kraju, adres_l1, adres_l2, adres_gln, "
			+ "   adres_koresp_kod_kraju, adres_koresp_l1, adres_koresp_l2, adres_koresp_gln, "
			+ "   email, telefon, nr_klienta, id_nabywcy, "
			+ "   rola, opis_roli_innej, udzial, status_info_podatnika, jst, gv" + ") VALUES ("
			+ "   #{fakturaId}, #{podmiot.nip}, #{podmiot.nazwa}, #{podmiot.prefiksUE}, #{podmiot.nrVatUE}, #{podmiot.nrEori}, "
			+ "   #{podmiot.nrID}, #{podmiot.kodKrajuNadaniaTIN}, #{podmiot.idWew}, #{podmiot.brakID}, "
			+ "   #{podmiot.adresKodKraju}, #{podmiot.adresL1}, #{podmiot.adresL2}, #{podmiot.adresGln}, "
			+ "   #{podmiot.adresKorespKodKraju}, #{podmiot.adresKorespL1}, #{podmiot.adresKorespL2}, #{podmiot.adresKorespGln}, "
			+ "   #{podmiot.email}, #{podmiot.telefon}, #{podmiot.nrKlienta}, #{podmiot.idNabywcy}, "
			+ "   #{podmiot.rola}, #{podmiot.opisRoliInnej}, #{podmiot.udzial}, #{podmiot.statusInfoPodatnika}, #{podmiot.jst}, #{podmiot.gv}"
			+ ")")
	void create(@Param("fakturaId") long fakturaId, @Param("podmiot") Podmiot podmiot);

	@Results(id = "FakturaPodmiotTrzeciMap",
			value = {
					@Result(property = "id", column = "id", id = true),
					@Result(property = "nip", column = "nip"),
					@Result(property = "nazwa", column = "nazwa"),
					@Result(property = "prefiksUE", column = "prefiks_ue"),
					@Result(property = "nrVatUE", column = "nr_vat_ue"),
					@Result(property = "nrEori", column = "nr_eori"),
					@Result(property = "nrID", column = "nr_id"),
					@Result(property = "kodKrajuNadaniaTIN", column = "kod_kraju_tin"),
					@Result(property = "idWew", column = "id_wew"),
					@Result(property = "brakID", column = "brak_id"),
					@Result(property = "adresKodKraju", column = "adres_kod_kraju"),
					@Result(property = "adresL1", column = "adres_l1"),
					@Result(property = "adresL2", column = "adres_l2"),
					@Result(property = "adresGln", column = "adres_gln"),
					@Result(property = "adresKorespKodKraju", column = "adres_koresp_kod_kraju"),
					@Result(property = "adresKorespL1", column = "adres_koresp_l1"),
					@Result(property = "adresKorespL2", column = "adres_koresp_l2"),
					@Result(property = "adresKorespGln", column = "adres_koresp_gln"),
					@Result(property = "email", column = "email"),
					@Result(property = "telefon", column = "telefon"),
					@Result(property = "nrKlienta", column = "nr_klienta"),
					@Result(property = "idNabywcy", column = "id_nabywcy"),
					@Result(property = "rola", column = "rola"),
					@Result(property = "opisRoliInnej", column = "opis_roli_innej"),
					@Result(property = "udzial", column = "udzial"),
					@Result(property = "statusInfoPodatnika", column = "status_info_podatnika"),
					@Result(property = "jst", column = "jst"),
					@Result(property = "gv", column = "gv")
			})
	@Select("SELECT * FROM faktura_podmioty_trzecie WHERE id_faktury = #{fakturaId}")
	List<Podmiot> findAllByFakturaId(long fakturaId);

	/**
	 * Removes all third parties of the invoice. Replacing the list takes this call followed by
	 * create for each entry.
	 */
	@Delete("DELETE FROM faktura_podmioty_trzecie WHERE id_faktury = #{fakturaId}")
	void deleteAllByFakturaId(long fakturaId);
}
