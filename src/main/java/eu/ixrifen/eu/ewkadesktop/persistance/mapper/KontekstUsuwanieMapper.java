package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.TabeleKontekstu;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Liczy i usuwa dane jednej firmy (kontekstu). NIP przekazywany do metod jest znormalizowany; NIP-y w
 * tabelach porównywane są po usunięciu kresek i białych znaków ({@link TabeleKontekstu#nipSql}).
 */
@Mapper
public interface KontekstUsuwanieMapper {

    /** NIP-y (w zapisanej postaci) kontekstów, które po normalizacji są równe podanemu. */
    @Select("SELECT nip FROM kontekst WHERE " + TabeleKontekstu.NIP_SQL_OD + "nip" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}")
    List<String> nipyKontekstow(@Param("nip") String nip);

    /**
     * Counts every invoice in the context, whatever role the firm plays. An invoice where the firm
     * is neither the seller nor the buyer is counted only here. In the purchase count, COALESCE
     * keeps invoices with a NULL seller NIP, because NULL <> nip would otherwise exclude them.
     */
    @Select("SELECT COUNT(*) FROM faktury WHERE " + TabeleKontekstu.NIP_SQL_OD + "kontekst_nip" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}")
    long liczbaFaktur(@Param("nip") String nip);

    /** Faktury, w których firma jest sprzedawcą. */
    @Select("SELECT COUNT(*) FROM faktury WHERE " + TabeleKontekstu.NIP_SQL_OD + "kontekst_nip" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}"
            + " AND " + TabeleKontekstu.NIP_SQL_OD + "sprzedawca_nip" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}")
    long liczbaFakturSprzedazy(@Param("nip") String nip);

    /** Faktury, w których firma jest nabywcą (a nie sprzedawcą). */
    @Select("SELECT COUNT(*) FROM faktury WHERE " + TabeleKontekstu.NIP_SQL_OD + "kontekst_nip" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}"
            + " AND " + TabeleKontekstu.NIP_SQL_OD + "nabywca_nip" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}"
            + " AND " + TabeleKontekstu.NIP_SQL_OD + "COALESCE(sprzedawca_nip, '')" + TabeleKontekstu.NIP_SQL_DO + " <> #{nip}")
    long liczbaFakturZakupu(@Param("nip") String nip);

    /**
     * The count is returned as int, while the invoice counts are returned as long.
     */
    @Select("SELECT COUNT(*) FROM podmioty WHERE " + TabeleKontekstu.NIP_SQL_OD + "kontekst" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}")
    int liczbaKontrahentow(@Param("nip") String nip);

    /**
     * Products are matched by the kontekst column, normalised in the same way as the NIP.
     */
    @Select("SELECT COUNT(*) FROM produkty WHERE " + TabeleKontekstu.NIP_SQL_OD + "kontekst" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}")
    int liczbaProduktow(@Param("nip") String nip);

    /** Id faktur firmy w złotych (brak waluty liczy się jako PLN). */
    @Select("SELECT id FROM faktury WHERE " + TabeleKontekstu.NIP_SQL_OD + "kontekst_nip" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}"
            + " AND UPPER(TRIM(COALESCE(kod_waluty, 'PLN'))) IN ('PLN', '') ORDER BY id")
    List<Long> idFakturWPln(@Param("nip") String nip);

    /** Id faktur firmy w walutach obcych. */
    @Select("SELECT id FROM faktury WHERE " + TabeleKontekstu.NIP_SQL_OD + "kontekst_nip" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}"
            + " AND UPPER(TRIM(COALESCE(kod_waluty, 'PLN'))) NOT IN ('PLN', '') ORDER BY id")
    List<Long> idFakturWWalutach(@Param("nip") String nip);

    /** Usuwa wiersze tabeli podrzędnej faktur firmy; para tabela/kolumna musi być na liście TabeleKontekstu.PODRZEDNE. */
    @DeleteProvider(type = KontekstUsuwanieSqlProvider.class, method = "usunPodrzedneFaktur")
    int usunPodrzedneFaktur(@Param("tabela") String tabela, @Param("kolumna") String kolumna,
                            @Param("nip") String nip);

    /**
     * Matches by id alone, with one bind parameter per id, and does no NIP check. The list must
     * therefore hold only invoices of the context being removed.
     */
    @Delete({"<script>",
            "DELETE FROM faktury WHERE id IN",
            "<foreach item='id' collection='ids' open='(' separator=',' close=')'>#{id}</foreach>",
            "</script>"})
    int usunFaktury(@Param("ids") List<Long> ids);

    /** Usuwa kontrahentów firmy. */
    @Delete("DELETE FROM podmioty WHERE " + TabeleKontekstu.NIP_SQL_OD + "kontekst" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}")
    int usunKontrahentow(@Param("nip") String nip);

    /**
     * Each table keeps the context NIP in a column with its own name. The same normalisation is
     * applied to each of them.
     */
    @Delete("DELETE FROM produkty WHERE " + TabeleKontekstu.NIP_SQL_OD + "kontekst" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}")
    int usunProdukty(@Param("nip") String nip);

    /**
     * The numbering counters of the context are keyed by the nip column.
     */
    @Delete("DELETE FROM liczniki_numeracji WHERE " + TabeleKontekstu.NIP_SQL_OD + "nip" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}")
    int usunLiczniki(@Param("nip") String nip);

    /**
     * The offline certificates of the context are matched by kontekst_nip.
     */
    @Delete("DELETE FROM certyfikat_offline WHERE " + TabeleKontekstu.NIP_SQL_OD + "kontekst_nip" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}")
    int usunCertyfikatyOffline(@Param("nip") String nip);

    /**
     * The settlements with counterparties are matched by kontekst_nip.
     */
    @Delete("DELETE FROM rozliczenia_kontrahentow WHERE " + TabeleKontekstu.NIP_SQL_OD + "kontekst_nip" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}")
    int usunRozliczenia(@Param("nip") String nip);

    /**
     * JPK documents store the context as podmiot_nip.
     */
    @Delete("DELETE FROM jpk_dokumenty WHERE " + TabeleKontekstu.NIP_SQL_OD + "podmiot_nip" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}")
    int usunDokumentyJpk(@Param("nip") String nip);

    /**
     * A row with a NULL nip_kontekstu never equals the NIP, so global settings are not removed
     * here. Those are removed by key through usunUstawienieGlobalne.
     */
    @Delete("DELETE FROM ustawienia WHERE " + TabeleKontekstu.NIP_SQL_OD + "nip_kontekstu" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}")
    int usunUstawieniaKontekstu(@Param("nip") String nip);

    /** Usuwa ustawienie globalne (bez NIP-u kontekstu) o podanym kluczu. */
    @Delete("DELETE FROM ustawienia WHERE klucz = #{klucz} AND (nip_kontekstu IS NULL OR nip_kontekstu = '')")
    int usunUstawienieGlobalne(@Param("klucz") String klucz);

    /** Usuwa wiersze kontekstu i zwraca ich liczbę. */
    @Delete("DELETE FROM kontekst WHERE " + TabeleKontekstu.NIP_SQL_OD + "nip" + TabeleKontekstu.NIP_SQL_DO + " = #{nip}")
    int usunKontekst(@Param("nip") String nip);
}
