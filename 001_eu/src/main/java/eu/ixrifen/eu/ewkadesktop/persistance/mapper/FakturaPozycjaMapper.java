/*
 * Maps the line items of an invoice to faktura_pozycje through the FakturaPozycja model. Lines are
 * inserted singly with their generated id written back, and read per invoice or for a batch of
 * invoice ids. They can be removed one at a time or all at once for an invoice. Its column list
 * and insert match the korekta_przed mapper, but its result map also covers kwoty_nieznane.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.util.Collection;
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

@Mapper
public interface FakturaPozycjaMapper {

	/**
	 * After the insert, MyBatis sets pozycja.id from the generated key. The object's fakturaId
	 * must hold the owning invoice, since it fills faktura_id.
	 */
	@Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
	@Insert("INSERT INTO faktura_pozycje (" + "   faktura_id, uu_id, nr_wiersza_fa, "
			+ "   data_dostawy, emit_data_dostawy, nazwa, indeks, gtin, pkwiu, cn, pkob, jednostka_miary, "
			+ "   ilosc, emit_ilosc, cena_netto, emit_cena_netto, cena_brutto, emit_cena_brutto, "
			+ "   kwota_opustu, wartosc_netto, emit_wartosc_netto, wartosc_brutto, emit_wartosc_brutto, "
			+ "   stawka_vat, kwota_vat, emit_kwota_vat, "
			+ "   stawka_vat_xii, zalacznik_15, kwota_akcyzy, kod_gtu, procedura, kurs_waluty, "
			+ "   stan_przed, waluta, kwoty_nieznane, kolejnosc_zrodla" + ") VALUES ("
			+ "   #{fakturaId}, #{uuId}, #{nrWierszaFa}, "
			+ "   #{dataDostawy}, #{emitDataDostawy}, #{nazwa}, #{indeks}, #{gtin}, #{pkwiu}, #{cn}, #{pkob}, #{jednostkaMiary}, "
			+ "   #{ilosc}, #{emitIlosc}, #{cenaNetto}, #{emitCenaNetto}, #{cenaBrutto}, #{emitCenaBrutto}, "
			+ "   #{kwotaOpustu}, #{wartoscNetto}, #{emitWartoscNetto}, #{wartoscBrutto}, #{emitWartoscBrutto}, "
			+ "   #{stawkaVat}, #{kwotaVat}, #{emitKwotaVat}, "
			+ "   #{stawkaVatXII}, #{zalacznik15}, #{kwotaAkcyzy}, #{kodGtu}, #{procedura}, #{kursWaluty}, "
			+ "   #{stanPrzed}, #{waluta}, #{kwotyNieznane}, #{kolejnoscZrodla})")
	void create(FakturaPozycja pozycja);

	/**
	 * The named map "FakturaPozycjaResultMap" is reused by findAllByFakturaIds. Columns not listed
	 * are auto-mapped by MyBatis according to its configuration. The single-invoice query has no
	 * ORDER BY, so line order is not fixed by SQL.
	 */
	@Results(id = "FakturaPozycjaResultMap", value = {
			@Result(property = "id", column = "id", id = true),
			@Result(property = "uuId", column = "uu_id"),
			@Result(property = "nrWierszaFa", column = "nr_wiersza_fa"),
			@Result(property = "stawkaVatXII", column = "stawka_vat_xii"),
			@Result(property = "zalacznik15", column = "zalacznik_15"),
			@Result(property = "kwotyNieznane", column = "kwoty_nieznane"),
			@Result(property = "emitDataDostawy", column = "emit_data_dostawy"),
			@Result(property = "emitIlosc", column = "emit_ilosc"),
			@Result(property = "emitCenaNetto", column = "emit_cena_netto"),
			@Result(property = "emitCenaBrutto", column = "emit_cena_brutto"),
			@Result(property = "emitWartoscNetto", column = "emit_wartosc_netto"),
			@Result(property = "emitWartoscBrutto", column = "emit_wartosc_brutto"),
			@Result(property = "emitKwotaVat", column = "emit_kwota_vat")
	})
	@Select("SELECT * FROM faktura_pozycje WHERE faktura_id = #{fakturaId}")
	List<FakturaPozycja> findAllByFakturaId(long fakturaId);

	/**
	 * The ids are expanded into one bound parameter each. The result is sorted by invoice and then
	 * by line id, so a caller can split it into per-invoice groups in a single pass.
	 */
	@ResultMap("FakturaPozycjaResultMap")
	@Select({ "<script>",
			"SELECT * FROM faktura_pozycje WHERE faktura_id IN",
			"<foreach item='id' collection='ids' open='(' separator=',' close=')'>#{id}</foreach>",
			"ORDER BY faktura_id, id",
			"</script>" })
	List<FakturaPozycja> findAllByFakturaIds(@Param("ids") Collection<Long> ids);

	/**
	 * Drops every line of the invoice, and a missing invoice simply deletes nothing.
	 */
	@Delete("DELETE FROM faktura_pozycje WHERE faktura_id = #{fakturaId}")
	void deleteAllByFakturaId(long fakturaId);

	/**
	 * Deletes one line by its own primary key, not by invoice.
	 */
	@Delete("DELETE FROM faktura_pozycje WHERE id = #{id}")
	void delete(long id);
}
