/*
 * Stores the extra payment due dates of an invoice as rows keyed by faktura_id, each with a
 * position in kolejnosc. There is no per-row update or delete, so changing the dates means
 * deleting every row of the invoice and inserting the new list.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import java.time.LocalDate;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaDodatkowyTerminPlatnosciMapper {

	/**
	 * The caller supplies kolejnosc, and nothing here checks it for uniqueness, so two dates may
	 * share a position.
	 */
	@Insert("INSERT INTO faktura_dodatkowe_terminy_platnosci (faktura_id, kolejnosc, data) VALUES (#{fakturaId}, #{kolejnosc}, #{data})")
	void create(@Param("fakturaId") long fakturaId, @Param("kolejnosc") int kolejnosc,
			@Param("data") LocalDate data);

	/**
	 * Sorts by kolejnosc and breaks ties by id: rows (kolejnosc 1, id 5), (0, id 7) and (0, id 6)
	 * come back as ids 6, 7, 5.
	 */
	@Select("SELECT data FROM faktura_dodatkowe_terminy_platnosci WHERE faktura_id = #{fakturaId} ORDER BY kolejnosc ASC, id ASC")
	List<LocalDate> findAllByFakturaId(long fakturaId);

	@Delete("DELETE FROM faktura_dodatkowe_terminy_platnosci WHERE faktura_id = #{fakturaId}")
	void deleteAllByFakturaId(long fakturaId);
}
