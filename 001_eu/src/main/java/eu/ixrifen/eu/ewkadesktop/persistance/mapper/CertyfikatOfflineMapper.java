/*
 * Maps certyfikat_offline rows to CertyfikatOfflineDb for one context NIP. It inserts with a
 * generated id, looks rows up by NIP, by request reference or by NIP plus serial number, lists
 * issued ones, updates mutable columns and sets the uniewazniony flag. Every select reuses the
 * single result map declared on findByKontekstNip.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.CertyfikatOfflineDb;

import java.util.List;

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
public interface CertyfikatOfflineMapper {

    /**
     * After the insert, the generated key is written back into the id property of the passed
     * object, so the caller can read it immediately.
     */
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    @Insert("INSERT INTO certyfikat_offline (kontekst_nip, numer_seryjny, nazwa, algorytm, certyfikat_der, klucz_prywatny_der, nr_ref_wniosku, status_wniosku, przyczyna_odrzucenia, wazny_od, wazny_do, uniewazniony, data_utworzenia) VALUES (#{kontekstNip}, #{numerSeryjny}, #{nazwa}, #{algorytm}, #{certyfikatDer}, #{kluczPrywatnyDer}, #{nrRefWniosku}, #{statusWniosku}, #{przyczynaOdrzucenia}, #{waznyOd}, #{waznyDo}, #{uniewazniony}, #{dataUtworzenia})")
    void create(CertyfikatOfflineDb certyfikat);

    @Results(id = "CertyfikatOfflineMap", value = {
            @Result(property = "id", column = "id", id = true),
            @Result(property = "kontekstNip", column = "kontekst_nip"),
            @Result(property = "numerSeryjny", column = "numer_seryjny"),
            @Result(property = "nazwa", column = "nazwa"),
            @Result(property = "algorytm", column = "algorytm"),
            @Result(property = "certyfikatDer", column = "certyfikat_der"),
            @Result(property = "kluczPrywatnyDer", column = "klucz_prywatny_der"),
            @Result(property = "nrRefWniosku", column = "nr_ref_wniosku"),
            @Result(property = "statusWniosku", column = "status_wniosku"),
            @Result(property = "przyczynaOdrzucenia", column = "przyczyna_odrzucenia"),
            @Result(property = "waznyOd", column = "wazny_od"),
            @Result(property = "waznyDo", column = "wazny_do"),
            @Result(property = "uniewazniony", column = "uniewazniony"),
            @Result(property = "dataUtworzenia", column = "data_utworzenia")
    })
    @Select("SELECT * FROM certyfikat_offline WHERE kontekst_nip = #{nip} ORDER BY data_utworzenia DESC")
    List<CertyfikatOfflineDb> findByKontekstNip(String nip);

    /**
     * Returns null when no row matches. If more than one row matches, MyBatis throws
     * TooManyResultsException.
     */
    @ResultMap("CertyfikatOfflineMap")
    @Select("SELECT * FROM certyfikat_offline WHERE nr_ref_wniosku = #{nrRefWniosku}")
    CertyfikatOfflineDb findByNrRefWniosku(String nrRefWniosku);

    /**
     * The serial number is matched only within the given NIP, so two contexts can hold the same
     * serial number.
     */
    @ResultMap("CertyfikatOfflineMap")
    @Select("SELECT * FROM certyfikat_offline WHERE kontekst_nip = #{nip} AND numer_seryjny = #{numerSeryjny}")
    CertyfikatOfflineDb findByNumerSeryjny(@Param("nip") String nip,
                                            @Param("numerSeryjny") String numerSeryjny);

    /**
     * Only rows with uniewazniony = 0 and status_wniosku 'WYSTAWIONY' qualify, newest first.
     */
    @ResultMap("CertyfikatOfflineMap")
    @Select("SELECT * FROM certyfikat_offline WHERE kontekst_nip = #{nip} AND uniewazniony = 0 "
            + "AND status_wniosku = 'WYSTAWIONY' ORDER BY data_utworzenia DESC")
    List<CertyfikatOfflineDb> findWystawione(String nip);

    /**
     * Leaves kontekst_nip, algorytm, klucz_prywatny_der, nr_ref_wniosku and data_utworzenia
     * untouched. Every listed column is overwritten, including with nulls from the object.
     */
    @Update("UPDATE certyfikat_offline SET numer_seryjny = #{numerSeryjny}, nazwa = #{nazwa}, "
            + "certyfikat_der = #{certyfikatDer}, status_wniosku = #{statusWniosku}, "
            + "wazny_od = #{waznyOd}, wazny_do = #{waznyDo}, "
            + "przyczyna_odrzucenia = #{przyczynaOdrzucenia}, uniewazniony = #{uniewazniony} "
            + "WHERE id = #{id}")
    void update(CertyfikatOfflineDb certyfikat);

    /**
     * Only the flag changes. An unknown id updates nothing and raises no error.
     */
    @Update("UPDATE certyfikat_offline SET uniewazniony = 1 WHERE id = #{id}")
    void oznaczUniewazniony(long id);
}
