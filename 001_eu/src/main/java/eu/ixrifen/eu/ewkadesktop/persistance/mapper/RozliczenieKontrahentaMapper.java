/*
 * Reads, deletes and upserts rows of the rozliczenia_kontrahentow table through MyBatis
 * annotations, with reads scoped to one context NIP. Writes go through a single upsert keyed on
 * context NIP, contractor key and direction, so a caller does not have to check for an existing
 * row before saving.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.RozliczenieKontrahentaDb;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Mapper MyBatis dla tabeli {@code rozliczenia_kontrahentow}.
 */
@Mapper
public interface RozliczenieKontrahentaMapper {

    /**
     * Returns every row for one context NIP across all contractors and directions, or an empty
     * list when none match.
     */
    @Select("SELECT id, kontekst_nip, klucz_kontrahenta, kierunek, rozliczony_do, nazwa_kontrahenta, zmieniono " +
            "FROM rozliczenia_kontrahentow WHERE kontekst_nip = #{kontekstNip}")
    List<RozliczenieKontrahentaDb> findByKontekst(@Param("kontekstNip") String kontekstNip);

    /**
     * The void return discards the affected-row count, so deleting an id that does not exist
     * passes silently.
     */
    @Update("DELETE FROM rozliczenia_kontrahentow WHERE id = #{id}")
    void usun(@Param("id") long id);

    /**
     * When a row with the same kontekst_nip, klucz_kontrahenta and kierunek exists, only
     * rozliczony_do, nazwa_kontrahenta and zmieniono are overwritten and the row keeps its id. The
     * ON CONFLICT target only works if those three columns carry a unique constraint.
     */
    @Update("INSERT INTO rozliczenia_kontrahentow " +
            "(kontekst_nip, klucz_kontrahenta, kierunek, rozliczony_do, nazwa_kontrahenta, zmieniono) " +
            "VALUES (#{kontekstNip}, #{kluczKontrahenta}, #{kierunek}, #{rozliczonyDo}, #{nazwaKontrahenta}, #{zmieniono}) " +
            "ON CONFLICT (kontekst_nip, klucz_kontrahenta, kierunek) " +
            "DO UPDATE SET rozliczony_do = excluded.rozliczony_do, " +
            "nazwa_kontrahenta = excluded.nazwa_kontrahenta, " +
            "zmieniono = excluded.zmieniono")
    void zapisz(RozliczenieKontrahentaDb rozliczenie);
}
