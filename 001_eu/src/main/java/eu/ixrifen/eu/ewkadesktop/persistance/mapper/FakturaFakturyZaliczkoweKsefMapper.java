/*
 * Keeps an ordered list of numer_ksef strings for each invoice in faktura_faktury_zaliczkowe_ksef.
 * It writes one row per number and reads the list back by position, and it can only clear the
 * whole list, so an edit is a delete followed by re-inserts.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface FakturaFakturyZaliczkoweKsefMapper {

	@Insert("INSERT INTO faktura_faktury_zaliczkowe_ksef (faktura_id, kolejnosc, numer_ksef) VALUES (#{fakturaId}, #{kolejnosc}, #{numerKsef})")
	void create(@Param("fakturaId") long fakturaId, @Param("kolejnosc") int kolejnosc,
			@Param("numerKsef") String numerKsef);

	/**
	 * Ties on kolejnosc are settled by id, so duplicate positions still come back in a stable
	 * order.
	 */
	@Select("SELECT numer_ksef FROM faktura_faktury_zaliczkowe_ksef WHERE faktura_id = #{fakturaId} ORDER BY kolejnosc ASC, id ASC")
	List<String> findAllByFakturaId(long fakturaId);

	@Delete("DELETE FROM faktura_faktury_zaliczkowe_ksef WHERE faktura_id = #{fakturaId}")
	void deleteAllByFakturaId(long fakturaId);
}
