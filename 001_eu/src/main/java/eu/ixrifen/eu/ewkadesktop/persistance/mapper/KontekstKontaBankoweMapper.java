/*
 * MyBatis mapper for bank accounts attached to a kontekst through kontekst_nip. Accounts are
 * created, read, updated and deleted singly by id, or read and deleted as a group by nip. The
 * result map declared on findByKontekstNip is reused by findById and by the nested select in
 * KontekstMapper.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.KontaBankowe;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface KontekstKontaBankoweMapper {

	/**
	 * The generated id is written back into the passed object.
	 */
	@Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
	@Insert("INSERT INTO kontekst_konta_bankowe (kontekst_nip, numer_konta, bank, swift, alias, waluta, domyslne) VALUES (#{kontekstNip}, #{numerKonta}, #{bank}, #{swift}, #{alias}, #{waluta}, #{domyslne})")
	void create(KontaBankowe konto);

	/**
	 * Declares KontaBankoweMap, so renaming this id breaks findById. Returns an empty list when
	 * the nip has no accounts.
	 */
	@Select("SELECT * FROM kontekst_konta_bankowe WHERE kontekst_nip = #{nip}")
	@Results(id = "KontaBankoweMap", value = {@Result(property = "id", column = "id", id = true), @Result(property = "kontekstNip", column = "kontekst_nip"), @Result(property = "numerKonta", column = "numer_konta"), @Result(property = "bank", column = "bank"), @Result(property = "swift", column = "swift"), @Result(property = "alias", column = "alias"), @Result(property = "waluta", column = "waluta"), @Result(property = "domyslne", column = "domyslne")})
	List<KontaBankowe> findByKontekstNip(String nip);

	/**
	 * Returns null when no row has this id.
	 */
	@Select("SELECT * FROM kontekst_konta_bankowe WHERE id = #{id}")
	@ResultMap("KontaBankoweMap")
	KontaBankowe findById(int id);

	/**
	 * kontekst_nip is not in the SET list, so this statement cannot move an account to another
	 * kontekst.
	 */
	@Update("UPDATE kontekst_konta_bankowe SET numer_konta = #{numerKonta}, bank = #{bank}, swift = #{swift}, alias = #{alias}, waluta = #{waluta}, domyslne = #{domyslne} WHERE id = #{id}")
	void update(KontaBankowe konto);

	/**
	 * Resets domyslne on every account of the nip. Update and create do not clear the other
	 * accounts' flags, so calling this first leaves only the account saved afterwards marked as
	 * default.
	 */
	@Update("UPDATE kontekst_konta_bankowe SET domyslne = 0 WHERE kontekst_nip = #{nip}")
	void clearDefaultFlagForKontekst(String nip);

	@Delete("DELETE FROM kontekst_konta_bankowe WHERE id = #{id}")
	void delete(int id);

	/** Usuwa wszystkie konta bankowe powiązane z danym kontekstem (bez usuwania samego kontekstu). */
	@Delete("DELETE FROM kontekst_konta_bankowe WHERE kontekst_nip = #{nip}")
	void deleteAllByKontekstNip(String nip);
}
