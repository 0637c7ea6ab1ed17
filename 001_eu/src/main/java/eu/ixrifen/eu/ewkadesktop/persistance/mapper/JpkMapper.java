/*
 * Provides create, update, delete and read access to jpk_dokumenty, where each JpkDb is one flat
 * row. A row holds header fields, podmiot details, deklaracja fields, a deklaracja_pozycje_json
 * string, sprzedaz and zakup control values and the source XML. create and update list the same
 * set of columns, so a new JpkDb property is stored only once it is added to both statements and
 * to the table. The reads use SELECT * with no result map, so columns reach JpkDb only through
 * automatic mapping.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.JpkDb;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface JpkMapper {

    /**
     * useGeneratedKeys fills jpk.id with the new row's key after the insert, so the same object
     * can then be passed to update. updated_at is not listed here, so a new row gets that column's
     * default.
     */
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    @Insert("INSERT INTO jpk_dokumenty (format, kod_formularza, kod_systemowy, wersja_schemy, wariant_formularza, "
            + "data_wytworzenia_jpk, nazwa_systemu, cel_zlozenia, cel_zlozenia_poz, kod_urzedu, rok, miesiac, "
            + "podmiot_rola, podmiot_typ, podmiot_nip, podmiot_pelna_nazwa, podmiot_imie_pierwsze, podmiot_nazwisko, "
            + "podmiot_data_urodzenia, podmiot_email, podmiot_telefon, "
            + "deklaracja_kod_formularza, deklaracja_kod_systemowy, deklaracja_kod_podatku, "
            + "deklaracja_rodzaj_zobowiazania, deklaracja_wersja_schemy, deklaracja_wariant_formularza, "
            + "deklaracja_kwartal, deklaracja_pouczenia, deklaracja_pozycje_json, "
            + "sprzedaz_ctrl_liczba_wierszy, sprzedaz_ctrl_podatek_nalezny, "
            + "zakup_ctrl_liczba_wierszy, zakup_ctrl_podatek_naliczony, source_xml) VALUES ("
            + "#{format}, #{kodFormularza}, #{kodSystemowy}, #{wersjaSchemy}, #{wariantFormularza}, "
            + "#{dataWytworzeniaJpk}, #{nazwaSystemu}, #{celZlozenia}, #{celZlozeniaPoz}, #{kodUrzedu}, "
            + "#{rok}, #{miesiac}, #{podmiotRola}, #{podmiotTyp}, #{podmiotNip}, #{podmiotPelnaNazwa}, "
            + "#{podmiotImiePierwsze}, #{podmiotNazwisko}, #{podmiotDataUrodzenia}, #{podmiotEmail}, #{podmiotTelefon}, "
            + "#{deklaracjaKodFormularza}, #{deklaracjaKodSystemowy}, #{deklaracjaKodPodatku}, "
            + "#{deklaracjaRodzajZobowiazania}, #{deklaracjaWersjaSchemy}, #{deklaracjaWariantFormularza}, "
            + "#{deklaracjaKwartal}, #{deklaracjaPouczenia}, #{deklaracjaPozycjeJson}, "
            + "#{sprzedazCtrlLiczbaWierszy}, #{sprzedazCtrlPodatekNalezny}, "
            + "#{zakupCtrlLiczbaWierszy}, #{zakupCtrlPodatekNaliczony}, #{sourceXml})")
    void create(JpkDb jpk);

    /**
     * Rewrites every stored column from the passed object, so properties left null are written as
     * NULL rather than kept. The row is chosen by jpk.id, and an id that matches no row changes
     * nothing without raising an error. updated_at is stamped with SQLite's datetime('now'), which
     * gives UTC time as text.
     */
    @Update("UPDATE jpk_dokumenty SET format = #{format}, kod_formularza = #{kodFormularza}, "
            + "kod_systemowy = #{kodSystemowy}, wersja_schemy = #{wersjaSchemy}, wariant_formularza = #{wariantFormularza}, "
            + "data_wytworzenia_jpk = #{dataWytworzeniaJpk}, nazwa_systemu = #{nazwaSystemu}, cel_zlozenia = #{celZlozenia}, "
            + "cel_zlozenia_poz = #{celZlozeniaPoz}, kod_urzedu = #{kodUrzedu}, rok = #{rok}, miesiac = #{miesiac}, "
            + "podmiot_rola = #{podmiotRola}, podmiot_typ = #{podmiotTyp}, podmiot_nip = #{podmiotNip}, "
            + "podmiot_pelna_nazwa = #{podmiotPelnaNazwa}, podmiot_imie_pierwsze = #{podmiotImiePierwsze}, "
            + "podmiot_nazwisko = #{podmiotNazwisko}, podmiot_data_urodzenia = #{podmiotDataUrodzenia}, "
            + "podmiot_email = #{podmiotEmail}, podmiot_telefon = #{podmiotTelefon}, "
            + "deklaracja_kod_formularza = #{deklaracjaKodFormularza}, deklaracja_kod_systemowy = #{deklaracjaKodSystemowy}, "
            + "deklaracja_kod_podatku = #{deklaracjaKodPodatku}, deklaracja_rodzaj_zobowiazania = #{deklaracjaRodzajZobowiazania}, "
            + "deklaracja_wersja_schemy = #{deklaracjaWersjaSchemy}, deklaracja_wariant_formularza = #{deklaracjaWariantFormularza}, "
            + "deklaracja_kwartal = #{deklaracjaKwartal}, deklaracja_pouczenia = #{deklaracjaPouczenia}, "
            + "deklaracja_pozycje_json = #{deklaracjaPozycjeJson}, "
            + "sprzedaz_ctrl_liczba_wierszy = #{sprzedazCtrlLiczbaWierszy}, "
            + "sprzedaz_ctrl_podatek_nalezny = #{sprzedazCtrlPodatekNalezny}, "
            + "zakup_ctrl_liczba_wierszy = #{zakupCtrlLiczbaWierszy}, "
            + "zakup_ctrl_podatek_naliczony = #{zakupCtrlPodatekNaliczony}, "
            + "source_xml = #{sourceXml}, updated_at = datetime('now') WHERE id = #{id}")
    void update(JpkDb jpk);

    /**
     * Deletes by id. A missing id is a silent no-op because no row count is returned.
     */
    @Delete("DELETE FROM jpk_dokumenty WHERE id = #{id}")
    void delete(long id);

    /**
     * Returns null when no row has this id. Because of SELECT *, each column must match a JpkDb
     * property, for example podmiot_nip to podmiotNip, which requires underscore-to-camel-case
     * mapping.
     */
    @Select("SELECT * FROM jpk_dokumenty WHERE id = #{id}")
    JpkDb findById(long id);

    /**
     * Lists the newest period first, sorting by rok and then miesiac, both descending, with a
     * higher id first when two documents share a rok and miesiac. SQLite puts NULLs last in a
     * descending sort, so a row with no miesiac follows that year's other months. A null
     * podmiotNip matches nothing, because = NULL is never true.
     */
    @Select("SELECT * FROM jpk_dokumenty WHERE podmiot_nip = #{podmiotNip} ORDER BY rok DESC, miesiac DESC, id DESC")
    List<JpkDb> findAllForPodmiotNip(String podmiotNip);

    /**
     * Returns every document regardless of podmiot, highest id first, and an empty list when the
     * table is empty.
     */
    @Select("SELECT * FROM jpk_dokumenty ORDER BY id DESC")
    List<JpkDb> findAll();
}
