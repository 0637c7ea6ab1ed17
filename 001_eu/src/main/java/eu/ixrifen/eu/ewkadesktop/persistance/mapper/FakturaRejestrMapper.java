/*
 * Records the registry entries (full name, krs, regon, bdo) for each invoice in faktura_rejestry.
 * A FakturaRejestr carries its own fakturaId, which fills id_faktury on insert and is mapped back
 * on read.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRejestr;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaRejestrMapper {

	/**
	 * Inserts one entry and writes the generated id back into rejestr.id. rejestr.fakturaId must
	 * already be set.
	 */
	@Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
	@Insert("INSERT INTO faktura_rejestry (id_faktury, pelna_nazwa, krs, regon, bdo) VALUES (#{fakturaId}, #{pelnaNazwa}, #{krs}, #{regon}, #{bdo})")
	void create(FakturaRejestr rejestr);

	/**
	 * Maps id_faktury back to fakturaId, so loaded entries keep their invoice link. The list has
	 * no ORDER BY.
	 */
	@Results(id = "FakturaRejestrMap", value = {
			@Result(property = "id", column = "id", id = true),
			@Result(property = "fakturaId", column = "id_faktury"),
			@Result(property = "pelnaNazwa", column = "pelna_nazwa"),
			@Result(property = "krs", column = "krs"),
			@Result(property = "regon", column = "regon"),
			@Result(property = "bdo", column = "bdo")
	})
	@Select("SELECT * FROM faktura_rejestry WHERE id_faktury = #{fakturaId}")
	List<FakturaRejestr> findAllByFakturaId(long fakturaId);

	/**
	 * Removes every registry entry of the invoice in one statement.
	 */
	@Delete("DELETE FROM faktura_rejestry WHERE id_faktury = #{fakturaId}")
	void deleteAllByFakturaId(long fakturaId);
}
