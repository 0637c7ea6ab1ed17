/*
 * Maps the faktury table of an SQLite database onto Java objects through MyBatis annotations. It
 * covers full-row insert and update of FakturaDb, narrow single-column updates, lookups by id,
 * number or status, and light scans for repair, duplicate and out-of-context checks. Filtered
 * reports get their SQL from FakturaSqlProvider. Most queries are scoped to a context NIP and many
 * skip rows flagged out_of_context. FakturaResultMap is declared once on findById and reused by
 * every select returning FakturaDb. The kurs_nbp column links three methods: update clears it,
 * findIdsBezKursuNbp lists rows lacking it, and ustawKursNbp fills it only under a matching
 * version.
 */
package eu.ixrifen.eu.ewkadesktop.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaAggregates;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaDuplikatRow;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaRepairCandidateRow;
import eu.ixrifen.eu.ewkadesktop.model.dto.KontekstDiagnosticRow;
import eu.ixrifen.eu.ewkadesktop.model.dto.OutOfContextScanRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.CashflowItemRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.ChartMonthlyRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.ChartTotalsRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontrahentDokumentRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontrahentRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontrahentSumyRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZestawienieRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZestawienieRozRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.InvoiceNumberRow;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.apache.ibatis.annotations.Arg;
import org.apache.ibatis.annotations.ConstructorArgs;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.ResultMap;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface FakturaMapper {

    @Insert("INSERT INTO faktury (" +
            "kontekst_nip, data_wytworzenia, data_wytworzenia_offset_minutes, data_wysylki_ksef, " +
            "system_info, stopka_faktury, zalacznik_xml, local_status, checksum, " +
            "numer_faktury, numer_ksef, rodzaj_faktury, vat_calculation_mode, " +
            "kod_waluty, data_wystawienia, miejsce_wystawienia, " +
            "data_sprzedazy, emit_data_sprzedazy, okres_sprzedazy_od, okres_sprzedazy_do, " +
            "rodzaj_obowiazku_podatkowego, data_obowiazku_podatkowego, " +
            "suma_netto, suma_vat, kwota_ogol, kurs_waluty_z, " +
            "do_zaplaty, do_rozliczenia, " +
            "suma_obciazen, suma_odliczen, " +
            "netto_23, vat_23, vat_23_w, " +
            "netto_8, vat_8, vat_8_w, " +
            "netto_5, vat_5, vat_5_w, " +
            "netto_taxi, vat_taxi, vat_taxi_w, " +
            "netto_marza, vat_marza, " +
            "netto_wdt, netto_eksport, netto_0_kraj, netto_zw, " +
            "netto_np, netto_np2, netto_oo, " +
            "srodek_trwaly, " +
            "kwota_korekty_89b_ust1, kwota_korekty_89b_ust4, " +
            "kwota_korekty_naliczonego_st, kwota_korekty_naliczonego_pozostale, " +
            "osoba_fizyczna, " +
            "zaplacono, data_zaplaty, znacznik_zaplaty_czesciowej, kwota_zaplacona, " +
            "oplacona, opis_dla_ksiegowej, ulga_na_zle_dlugi, " +
            "termin_platnosci, opis_platnosci, forma_platnosci, platnosc_inna, " +
            "link_do_platnosci, " +
            "ipk_ksef, numer_rachunku, nazwa_banku, swift, " +
            "opis_rachunku, rachunek_wlasny_banku, emit_rachunek_bankowy, " +
            "kubelki_zrodla, " +
            "faktura_do_paragonu, podmiot_powiazany, zwrot_akcyzy, " +
            "metoda_kasowa, samofakturowanie, odwrotne_obciazenie, mpp, " +
            "zwolnienie_z_podatku, podstawa_zwolnienia, podstawa_zwolnienia_rodzaj, " +
            "nowe_srodki_transportu, procedura_marzy, p_marzy_wariant, " +
            "suma_brutto_marza, procedura_uproszczona, " +
            "przyczyna_korekty, typ_korekty, numer_faktury_korygowanej, " +
            "data_faktury_korygowanej, numer_ksef_faktury_korygowanej, " +
            "faktura_korygowana_poza_ksef, okres_korygowany, nr_fa_korygowany, " +
            "p_15_zk, kurs_waluty_zk, " +
            "tryb_delty_korekty, " +
            "podmiot1k_nip, podmiot1k_nazwa, podmiot1k_prefiks_ue, " +
            "podmiot1k_adres_kod_kraju, podmiot1k_adres_l1, podmiot1k_adres_l2, podmiot1k_adres_gln, " +
            "podmiot2k_nip, podmiot2k_nazwa, podmiot2k_prefiks_ue, " +
            "podmiot2k_nr_vat_ue, podmiot2k_nr_id, podmiot2k_kod_kraju_tin, podmiot2k_brak_id, podmiot2k_id_nabywcy, " +
            "podmiot2k_adres_kod_kraju, podmiot2k_adres_l1, podmiot2k_adres_l2, podmiot2k_adres_gln, " +
            "warunki_dostawy, opis_ladunku, podmiot_posredniczacy, " +
            "sprzedawca_nip, sprzedawca_nazwa, sprzedawca_prefiks_ue, sprzedawca_prefiks_ze_zrodla, sprzedawca_nr_eori, " +
            "sprzedawca_email, sprzedawca_telefon, " +
            "sprzedawca_adres_kod_kraju, sprzedawca_adres_l1, sprzedawca_adres_l2, sprzedawca_adres_gln, " +
            "sprzedawca_koresp_kod_kraju, sprzedawca_koresp_l1, sprzedawca_koresp_l2, sprzedawca_koresp_gln, " +
            "nabywca_nip, nabywca_nazwa, nabywca_prefiks_ue, nabywca_nr_vat_ue, nabywca_nr_eori, nabywca_nr_id, " +
            "nabywca_kod_kraju_tin, nabywca_brak_id, nabywca_jst, nabywca_gv, " +
            "nabywca_email, nabywca_telefon, nabywca_nr_klienta, nabywca_id_nabywcy, " +
            "nabywca_adres_kod_kraju, nabywca_adres_l1, nabywca_adres_l2, nabywca_adres_gln, " +
            "nabywca_koresp_kod_kraju, nabywca_koresp_l1, nabywca_koresp_l2, nabywca_koresp_gln, " +
            "upowazniony_nip, upowazniony_nazwa, upowazniony_nr_eori, upowazniony_rola, " +
            "upowazniony_adres_kod_kraju, upowazniony_adres_l1, upowazniony_adres_l2, " +
            "proforma_zrodlowa_numer, " +
            "tryb_offline, data_wystawienia_offline, termin_wysylki, certyfikat_offline_numer" +
            ") VALUES (" +
            "#{kontekstNip}, #{dataWytworzenia}, #{dataWytworzeniaOffsetMinutes}, #{dataWysylkiKsef}, " +
            "#{systemInfo}, #{stopkaFaktury}, #{zalacznikXml}, #{localStatus}, #{checksum}, " +
            "#{numerFaktury}, #{numerKSeF}, #{rodzajFaktury}, #{vatCalculationMode}, " +
            "#{kodWaluty}, #{dataWystawienia}, #{miejsceWystawienia}, " +
            "#{dataSprzedazy}, #{emitDataSprzedazy}, #{okresSprzedazyOd}, #{okresSprzedazyDo}, " +
            "#{rodzajObowiazkuPodatkowego}, #{dataObowiazkuPodatkowego}, " +
            "#{sumaNetto}, #{sumaVat}, #{kwotaOgol}, #{kursWalutyZ}, " +
            "#{doZaplaty}, #{doRozliczenia}, " +
            "#{sumaObciazen}, #{sumaOdliczen}, " +
            "#{netto23}, #{vat23}, #{vat23W}, " +
            "#{netto8}, #{vat8}, #{vat8W}, " +
            "#{netto5}, #{vat5}, #{vat5W}, " +
            "#{nettoTaxi}, #{vatTaxi}, #{vatTaxiW}, " +
            "#{nettoMarza}, #{vatMarza}, " +
            "#{nettoWdt}, #{nettoEksport}, #{netto0Kraj}, #{nettoZw}, " +
            "#{nettoNp}, #{nettoNp2}, #{nettoOo}, " +
            "#{srodekTrwaly}, " +
            "#{kwotaKorekty89bUst1}, #{kwotaKorekty89bUst4}, " +
            "#{kwotaKorektyNaliczonegoSt}, #{kwotaKorektyNaliczonegoPozostale}, " +
            "#{osobaFizyczna}, " +
            "#{zaplacono}, #{dataZaplaty}, #{znacznikZaplatyCzesciowej}, #{kwotaZaplacona}, " +
            "#{oplacona}, #{opisDlaKsiegowej}, #{ulgaNaZleDlugi}, " +
            "#{terminPlatnosci}, #{opisPlatnosci}, #{formaPlatnosci}, #{platnoscInna}, " +
            "#{linkDoPlatnosci}, " +
            "#{ipkSeF}, #{numerRachunku}, #{nazwaBanku}, #{swift}, " +
            "#{opisRachunku}, #{rachunekWlasnyBanku}, #{emitRachunekBankowy}, " +
            "#{kubelkiZrodla}, " +
            "#{fakturaDoParagonu}, #{podmiotPowiazany}, #{zwrotAkcyzy}, " +
            "#{metodaKasowa}, #{samofakturowanie}, #{odwrotneObciazenie}, #{mpp}, " +
            "#{zwolnienieZpodatku}, #{podstawaZwolnienia}, #{podstawaZwolnieniaRodzaj}, " +
            "#{noweSrodkiTransportu}, #{proceduraMarzy}, #{PMarzyWariant}, " +
            "#{sumaBruttoMarza}, #{proceduraUproszczona}, " +
            "#{przyczynaKorekty}, #{typKorekty}, #{numerFakturyKorygowanej}, " +
            "#{dataFakturyKorygowanej}, #{numerKsefFakturyKorygowanej}, " +
            "#{fakturaKorygowanaPozaKsef}, #{okresKorygowany}, #{nrFaKorygowany}, " +
            "#{p15ZK}, #{kursWalutyZK}, " +
            "#{trybDeltyKorekty}, " +
            "#{podmiot1KNip}, #{podmiot1KNazwa}, #{podmiot1KPrefiksUe}, " +
            "#{podmiot1KAdresKodKraju}, #{podmiot1KAdresL1}, #{podmiot1KAdresL2}, #{podmiot1KAdresGln}, " +
            "#{podmiot2KNip}, #{podmiot2KNazwa}, #{podmiot2KPrefiksUe}, " +
            "#{podmiot2KNrVatUe}, #{podmiot2KNrId}, #{podmiot2KKodKrajuTin}, #{podmiot2KBrakId}, #{podmiot2KIdNabywcy}, " +
            "#{podmiot2KAdresKodKraju}, #{podmiot2KAdresL1}, #{podmiot2KAdresL2}, #{podmiot2KAdresGln}, " +
            "#{warunkiDostawy}, #{opisLadunku}, #{podmiotPosredniczacy}, " +
            "#{sprzedawcaNip}, #{sprzedawcaNazwa}, #{sprzedawcaPrefiksUe}, #{sprzedawcaPrefiksZeZrodla}, #{sprzedawcaNrEori}, " +
            "#{sprzedawcaEmail}, #{sprzedawcaTelefon}, " +
            "#{sprzedawcaAdresKodKraju}, #{sprzedawcaAdresL1}, #{sprzedawcaAdresL2}, #{sprzedawcaAdresGln}, " +
            "#{sprzedawcaKorespKodKraju}, #{sprzedawcaKorespL1}, #{sprzedawcaKorespL2}, #{sprzedawcaKorespGln}, " +
            "#{nabywcaNip}, #{nabywcaNazwa}, #{nabywcaPrefiksUe}, #{nabywcaNrVatUe}, #{nabywcaNrEori}, #{nabywcaNrId}, " +
            "#{nabywcaKodKrajuTin}, #{nabywcaBrakId}, #{nabywcaJst}, #{nabywcaGv}, " +
            "#{nabywcaEmail}, #{nabywcaTelefon}, #{nabywcaNrKlienta}, #{nabywcaIdNabywcy}, " +
            "#{nabywcaAdresKodKraju}, #{nabywcaAdresL1}, #{nabywcaAdresL2}, #{nabywcaAdresGln}, " +
            "#{nabywcaKorespKodKraju}, #{nabywcaKorespL1}, #{nabywcaKorespL2}, #{nabywcaKorespGln}, " +
            "#{upowaznionyNip}, #{upowaznionyNazwa}, #{upowaznionyNrEori}, #{upowaznionyRola}, " +
            "#{upowaznionyAdresKodKraju}, #{upowaznionyAdresL1}, #{upowaznionyAdresL2}, " +
            "#{proformaZrodlowaNumer}, " +
            "#{trybOffline}, #{dataWystawieniaOffline}, #{terminWysylki}, #{certyfikatOfflineNumer}" +
            ")")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    void create(FakturaDb faktura);

    /**
     * Overwrites the whole row identified by faktura.id with the bean's values, so any property
     * left null in the bean clears its column; a partly filled bean therefore wipes the data it
     * leaves out. Every call sets kurs_nbp to NULL, so after any edit a foreign-currency invoice
     * shows up again in findIdsBezKursuNbp. system_info, kurs_nbp_wersja and the exclusion columns
     * are not in the SET list and keep their stored values. The void return means an id with no
     * row is not reported.
     */
    @Update("UPDATE faktury SET " +
            "kontekst_nip = #{kontekstNip}, " +
            "data_wytworzenia = #{dataWytworzenia}, " +
            "data_wytworzenia_offset_minutes = #{dataWytworzeniaOffsetMinutes}, " +
            "data_wysylki_ksef = #{dataWysylkiKsef}, " +
            "stopka_faktury = #{stopkaFaktury}, " +
            "zalacznik_xml = #{zalacznikXml}, " +
            "local_status = #{localStatus}, " +
            "checksum = #{checksum}, " +
            "numer_faktury = #{numerFaktury}, " +
            "numer_ksef = #{numerKSeF}, " +
            "rodzaj_faktury = #{rodzajFaktury}, " +
            "vat_calculation_mode = #{vatCalculationMode}, " +
            "kod_waluty = #{kodWaluty}, " +
            "data_wystawienia = #{dataWystawienia}, " +
            "miejsce_wystawienia = #{miejsceWystawienia}, " +
            "data_sprzedazy = #{dataSprzedazy}, " +
            "emit_data_sprzedazy = #{emitDataSprzedazy}, " +
            "okres_sprzedazy_od = #{okresSprzedazyOd}, " +
            "okres_sprzedazy_do = #{okresSprzedazyDo}, " +
            "rodzaj_obowiazku_podatkowego = #{rodzajObowiazkuPodatkowego}, " +
            "data_obowiazku_podatkowego = #{dataObowiazkuPodatkowego}, " +
            "suma_netto = #{sumaNetto}, " +
            "suma_vat = #{sumaVat}, " +
            "kwota_ogol = #{kwotaOgol}, " +
            "kurs_waluty_z = #{kursWalutyZ}, " +
            // Edycja faktury unieważnia zapisany kurs NBP.
            "kurs_nbp = NULL, " +
            "do_zaplaty = #{doZaplaty}, " +
            "do_rozliczenia = #{doRozliczenia}, " +
            "suma_obciazen = #{sumaObciazen}, " +
            "suma_odliczen = #{sumaOdliczen}, " +
            "netto_23 = #{netto23}, vat_23 = #{vat23}, vat_23_w = #{vat23W}, " +
            "netto_8 = #{netto8}, vat_8 = #{vat8}, vat_8_w = #{vat8W}, " +
            "netto_5 = #{netto5}, vat_5 = #{vat5}, vat_5_w = #{vat5W}, " +
            "netto_taxi = #{nettoTaxi}, vat_taxi = #{vatTaxi}, vat_taxi_w = #{vatTaxiW}, " +
            "netto_marza = #{nettoMarza}, vat_marza = #{vatMarza}, " +
            "netto_wdt = #{nettoWdt}, netto_eksport = #{nettoEksport}, " +
            "netto_0_kraj = #{netto0Kraj}, netto_zw = #{nettoZw}, " +
            "netto_np = #{nettoNp}, netto_np2 = #{nettoNp2}, netto_oo = #{nettoOo}, " +
            "srodek_trwaly = #{srodekTrwaly}, " +
            "kwota_korekty_89b_ust1 = #{kwotaKorekty89bUst1}, " +
            "kwota_korekty_89b_ust4 = #{kwotaKorekty89bUst4}, " +
            "kwota_korekty_naliczonego_st = #{kwotaKorektyNaliczonegoSt}, " +
            "kwota_korekty_naliczonego_pozostale = #{kwotaKorektyNaliczonegoPozostale}, " +
            "osoba_fizyczna = #{osobaFizyczna}, " +
            "zaplacono = #{zaplacono}, " +
            "data_zaplaty = #{dataZaplaty}, " +
            "znacznik_zaplaty_czesciowej = #{znacznikZaplatyCzesciowej}, " +
            "kwota_zaplacona = #{kwotaZaplacona}, " +
            "oplacona = #{oplacona}, " +
            "opis_dla_ksiegowej = #{opisDlaKsiegowej}, " +
            "ulga_na_zle_dlugi = #{ulgaNaZleDlugi}, " +
            "termin_platnosci = #{terminPlatnosci}, " +
            "opis_platnosci = #{opisPlatnosci}, " +
            "forma_platnosci = #{formaPlatnosci}, " +
            "platnosc_inna = #{platnoscInna}, " +
            "link_do_platnosci = #{linkDoPlatnosci}, " +
            "ipk_ksef = #{ipkSeF}, " +
            "numer_rachunku = #{numerRachunku}, " +
            "nazwa_banku = #{nazwaBanku}, " +
            "swift = #{swift}, " +
            "opis_rachunku = #{opisRachunku}, " +
            "rachunek_wlasny_banku = #{rachunekWlasnyBanku}, " +
            "emit_rachunek_bankowy = #{emitRachunekBankowy}, " +
            "kubelki_zrodla = #{kubelkiZrodla}, " +
            "faktura_do_paragonu = #{fakturaDoParagonu}, " +
            "podmiot_powiazany = #{podmiotPowiazany}, " +
            "zwrot_akcyzy = #{zwrotAkcyzy}, " +
            "metoda_kasowa = #{metodaKasowa}, " +
            "samofakturowanie = #{samofakturowanie}, " +
            "odwrotne_obciazenie = #{odwrotneObciazenie}, " +
            "mpp = #{mpp}, " +
            "zwolnienie_z_podatku = #{zwolnienieZpodatku}, " +
            "podstawa_zwolnienia = #{podstawaZwolnienia}, " +
            "podstawa_zwolnienia_rodzaj = #{podstawaZwolnieniaRodzaj}, " +
            "nowe_srodki_transportu = #{noweSrodkiTransportu}, " +
            "procedura_marzy = #{proceduraMarzy}, " +
            "p_marzy_wariant = #{PMarzyWariant}, " +
            "suma_brutto_marza = #{sumaBruttoMarza}, " +
            "procedura_uproszczona = #{proceduraUproszczona}, " +
            "przyczyna_korekty = #{przyczynaKorekty}, " +
            "typ_korekty = #{typKorekty}, " +
            "numer_faktury_korygowanej = #{numerFakturyKorygowanej}, " +
            "data_faktury_korygowanej = #{dataFakturyKorygowanej}, " +
            "numer_ksef_faktury_korygowanej = #{numerKsefFakturyKorygowanej}, " +
            "faktura_korygowana_poza_ksef = #{fakturaKorygowanaPozaKsef}, " +
            "okres_korygowany = #{okresKorygowany}, " +
            "nr_fa_korygowany = #{nrFaKorygowany}, " +
            "p_15_zk = #{p15ZK}, " +
            "kurs_waluty_zk = #{kursWalutyZK}, " +
            "podmiot1k_nip = #{podmiot1KNip}, " +
            "podmiot1k_nazwa = #{podmiot1KNazwa}, " +
            "podmiot1k_prefiks_ue = #{podmiot1KPrefiksUe}, " +
            "tryb_delty_korekty = #{trybDeltyKorekty}, " +
            "podmiot1k_adres_kod_kraju = #{podmiot1KAdresKodKraju}, " +
            "podmiot1k_adres_l1 = #{podmiot1KAdresL1}, " +
            "podmiot1k_adres_l2 = #{podmiot1KAdresL2}, " +
            "podmiot1k_adres_gln = #{podmiot1KAdresGln}, " +
            "podmiot2k_nip = #{podmiot2KNip}, " +
            "podmiot2k_nazwa = #{podmiot2KNazwa}, " +
            "podmiot2k_prefiks_ue = #{podmiot2KPrefiksUe}, " +
            "podmiot2k_nr_vat_ue = #{podmiot2KNrVatUe}, " +
            "podmiot2k_nr_id = #{podmiot2KNrId}, " +
            "podmiot2k_kod_kraju_tin = #{podmiot2KKodKrajuTin}, " +
            "podmiot2k_brak_id = #{podmiot2KBrakId}, " +
            "podmiot2k_id_nabywcy = #{podmiot2KIdNabywcy}, " +
            "podmiot2k_adres_kod_kraju = #{podmiot2KAdresKodKraju}, " +
            "podmiot2k_adres_l1 = #{podmiot2KAdresL1}, " +
            "podmiot2k_adres_l2 = #{podmiot2KAdresL2}, " +
            "podmiot2k_adres_gln = #{podmiot2KAdresGln}, " +
            "warunki_dostawy = #{warunkiDostawy}, " +
            "opis_ladunku = #{opisLadunku}, " +
            "podmiot_posredniczacy = #{podmiotPosredniczacy}, " +
            "sprzedawca_nip = #{sprzedawcaNip}, " +
            "sprzedawca_nazwa = #{sprzedawcaNazwa}, " +
            "sprzedawca_prefiks_ue = #{sprzedawcaPrefiksUe}, " +
            "sprzedawca_prefiks_ze_zrodla = #{sprzedawcaPrefiksZeZrodla}, " +
            "sprzedawca_nr_eori = #{sprzedawcaNrEori}, " +
            "sprzedawca_email = #{sprzedawcaEmail}, " +
            "sprzedawca_telefon = #{sprzedawcaTelefon}, " +
            "sprzedawca_adres_kod_kraju = #{sprzedawcaAdresKodKraju}, " +
            "sprzedawca_adres_l1 = #{sprzedawcaAdresL1}, " +
            "sprzedawca_adres_l2 = #{sprzedawcaAdresL2}, " +
            "sprzedawca_adres_gln = #{sprzedawcaAdresGln}, " +
            "sprzedawca_koresp_kod_kraju = #{sprzedawcaKorespKodKraju}, " +
            "sprzedawca_koresp_l1 = #{sprzedawcaKorespL1}, " +
            "sprzedawca_koresp_l2 = #{sprzedawcaKorespL2}, " +
            "sprzedawca_koresp_gln = #{sprzedawcaKorespGln}, " +
            "nabywca_nip = #{nabywcaNip}, " +
            "nabywca_nazwa = #{nabywcaNazwa}, " +
            "nabywca_prefiks_ue = #{nabywcaPrefiksUe}, " +
            "nabywca_nr_vat_ue = #{nabywcaNrVatUe}, " +
            "nabywca_nr_eori = #{nabywcaNrEori}, " +
            "nabywca_nr_id = #{nabywcaNrId}, " +
            "nabywca_kod_kraju_tin = #{nabywcaKodKrajuTin}, " +
            "nabywca_brak_id = #{nabywcaBrakId}, " +
            "nabywca_jst = #{nabywcaJst}, " +
            "nabywca_gv = #{nabywcaGv}, " +
            "nabywca_email = #{nabywcaEmail}, " +
            "nabywca_telefon = #{nabywcaTelefon}, " +
            "nabywca_nr_klienta = #{nabywcaNrKlienta}, " +
            "nabywca_id_nabywcy = #{nabywcaIdNabywcy}, " +
            "nabywca_adres_l1 = #{nabywcaAdresL1}, " +
            "nabywca_adres_l2 = #{nabywcaAdresL2}, " +
            "nabywca_adres_kod_kraju = #{nabywcaAdresKodKraju}, " +
            "nabywca_adres_gln = #{nabywcaAdresGln}, " +
            "nabywca_koresp_kod_kraju = #{nabywcaKorespKodKraju}, " +
            "nabywca_koresp_l1 = #{nabywcaKorespL1}, " +
            "nabywca_koresp_l2 = #{nabywcaKorespL2}, " +
            "nabywca_koresp_gln = #{nabywcaKorespGln}, " +
            "upowazniony_nip = #{upowaznionyNip}, " +
            "upowazniony_nazwa = #{upowaznionyNazwa}, " +
            "upowazniony_nr_eori = #{upowaznionyNrEori}, " +
            "upowazniony_rola = #{upowaznionyRola}, " +
            "upowazniony_adres_kod_kraju = #{upowaznionyAdresKodKraju}, " +
            "upowazniony_adres_l1 = #{upowaznionyAdresL1}, " +
            "upowazniony_adres_l2 = #{upowaznionyAdresL2}, " +
            "proforma_zrodlowa_numer = #{proformaZrodlowaNumer}, " +
            "tryb_offline = #{trybOffline}, " +
            "data_wystawienia_offline = #{dataWystawieniaOffline}, " +
            "termin_wysylki = #{terminWysylki}, " +
            "certyfikat_offline_numer = #{certyfikatOfflineNumer} " +
            "WHERE id = #{id}")
    void update(FakturaDb faktura);

    /**
     * Writes only the five accounting columns of one row and leaves every other column untouched,
     * kurs_nbp included. This differs from update, which rewrites the full row and clears the
     * rate. The two flags are primitive booleans, so they are always written as a definite true or
     * false. Nothing is returned, so a call for an id that has no row changes nothing and gives no
     * sign of it.
     */
    @Update("UPDATE faktury SET oplacona = #{oplacona}, opis_dla_ksiegowej = #{opisDlaKsiegowej}, " +
            "srodek_trwaly = #{srodekTrwaly}, kwota_korekty_naliczonego_st = #{kwotaKorektyNaliczonegoSt}, " +
            "kwota_korekty_naliczonego_pozostale = #{kwotaKorektyNaliczonegoPozostale} WHERE id = #{id}")
    void updateLocalAccountingFields(@Param("id") long id,
                                     @Param("oplacona") boolean oplacona,
                                     @Param("opisDlaKsiegowej") String opisDlaKsiegowej,
                                     @Param("srodekTrwaly") boolean srodekTrwaly,
                                     @Param("kwotaKorektyNaliczonegoSt") java.math.BigDecimal kwotaKorektyNaliczonegoSt,
                                     @Param("kwotaKorektyNaliczonegoPozostale") java.math.BigDecimal kwotaKorektyNaliczonegoPozostale);

    /** Zmienia tylko rodzaj obowiązku podatkowego; data obowiązku podatkowego pozostaje bez zmian. */
    @Update("UPDATE faktury SET rodzaj_obowiazku_podatkowego = #{rodzaj} WHERE id = #{id}")
    int updateRodzajObowiazkuPodatkowego(@Param("id") long id, @Param("rodzaj") String rodzaj);

    /** Zmienia rodzaj obowiązku podatkowego i czyści datę obowiązku podatkowego. */
    @Update("UPDATE faktury SET rodzaj_obowiazku_podatkowego = #{rodzaj}, "
            + "data_obowiazku_podatkowego = NULL WHERE id = #{id}")
    int updateRodzajObowiazkuPodatkowegoCzyszczacDate(@Param("id") long id, @Param("rodzaj") String rodzaj);

    /**
     * Ustawia rodzaj obowiązku podatkowego tylko wtedy, gdy ani rodzaj, ani data obowiązku nie są jeszcze
     * ustawione — istniejące rozstrzygnięcie nie zostaje nadpisane.
     */
    @Update("UPDATE faktury SET rodzaj_obowiazku_podatkowego = #{rodzaj} WHERE id = #{id}"
            + " AND rodzaj_obowiazku_podatkowego IS NULL AND data_obowiazku_podatkowego IS NULL")
    int updateRodzajObowiazkuPodatkowegoGdyNierozstrzygniety(@Param("id") long id, @Param("rodzaj") String rodzaj);

    /**
     * Removes the invoice row with the given id; with a single unannotated parameter, MyBatis
     * binds #{id} to that argument. This statement does not name faktura_podmioty_trzecie or
     * faktura_dodatkowe_faktury_korygowane, which other queries here join by invoice id. Nothing
     * is returned, so deleting an id that is not present is silent.
     */
    @Delete("DELETE FROM faktury WHERE id = #{id}")
    void delete(long id);

    @Results(id = "FakturaResultMap", value = {
            @Result(property = "id",                                  column = "id",           id = true),
            @Result(property = "netto0Kraj",                          column = "netto_0_kraj"),
            @Result(property = "vat23W",                              column = "vat_23_w"),
            @Result(property = "vat8W",                               column = "vat_8_w"),
            @Result(property = "vat5W",                               column = "vat_5_w"),
            @Result(property = "vatTaxiW",                            column = "vat_taxi_w"),
            @Result(property = "kursWalutyZ",                         column = "kurs_waluty_z"),
            @Result(property = "linkDoPlatnosci",                     column = "link_do_platnosci"),
            @Result(property = "ipkSeF",                              column = "ipk_ksef"),
            @Result(property = "stopkaFaktury",                       column = "stopka_faktury"),
            @Result(property = "zalacznikXml",                        column = "zalacznik_xml"),
            @Result(property = "typKorekty",                          column = "typ_korekty"),
            @Result(property = "p15ZK",                               column = "p_15_zk"),
            @Result(property = "kursWalutyZK",                        column = "kurs_waluty_zk"),
            @Result(property = "fakturaKorygowanaPozaKsef",           column = "faktura_korygowana_poza_ksef"),
            @Result(property = "nrFaKorygowany",                      column = "nr_fa_korygowany"),
            @Result(property = "dataWytworzeniaOffsetMinutes",        column = "data_wytworzenia_offset_minutes"),
            @Result(property = "emitDataSprzedazy",                   column = "emit_data_sprzedazy"),
            @Result(property = "sumaObciazen",                        column = "suma_obciazen"),
            @Result(property = "sumaOdliczen",                        column = "suma_odliczen"),
            @Result(property = "platnoscInna",                        column = "platnosc_inna"),
            @Result(property = "emitRachunekBankowy",                 column = "emit_rachunek_bankowy"),
            @Result(property = "sprzedawcaPrefiksZeZrodla",           column = "sprzedawca_prefiks_ze_zrodla"),
            @Result(property = "kubelkiZrodla",                       column = "kubelki_zrodla"),
            @Result(property = "vatCalculationMode",                  column = "vat_calculation_mode")
    })
    @Select("SELECT * FROM faktury WHERE id = #{id}")
    FakturaDb findById(long id);

    /**
     * Stores a fetched NBP rate only while kurs_nbp_wersja still equals the version the caller
     * read, which works as a compare-and-set on that column. The result is the number of rows
     * changed: 1 on success, and 0 when the id is absent or the version no longer matches, in
     * which case the rate is not stored. This statement writes kurs_nbp only and never changes
     * kurs_nbp_wersja. Example: the caller reads version 7, the row moves to version 8, and the
     * call with 7 returns 0.
     */
    @Update("UPDATE faktury SET kurs_nbp = #{kurs} WHERE id = #{id} AND kurs_nbp_wersja = #{wersja}")
    int ustawKursNbp(@Param("id") long id, @Param("kurs") BigDecimal kurs, @Param("wersja") long wersja);

    /**
     * Zwraca id faktur danego kontekstu, które potrzebują dociągnięcia kursu NBP: waluta obca (≠PLN) i
     * jeszcze brak kursu {@code kurs_nbp}. Brak kodu waluty traktowany jest jak PLN.
     */
    @Select("SELECT id FROM faktury WHERE kontekst_nip = #{nip} AND kurs_nbp IS NULL"
            + " AND UPPER(TRIM(COALESCE(kod_waluty, 'PLN'))) NOT IN ('PLN', '')")
    List<Long> findIdsBezKursuNbp(@Param("nip") String nip);

    @Select("SELECT * FROM faktury WHERE kontekst_nip=#{nip} AND numer_ksef = #{numerKsef}")
    @ResultMap("FakturaResultMap")
    FakturaDb findByNumerKsef(@Param("numerKsef") String numerKsef, @Param("nip") String nip);

    /**
     * Faktury korygujące (rodzaj_faktury LIKE 'KOR%') z tego samego kontekstu NIP, z pominięciem wykluczonych,
     * które wskazują korygowaną fakturę numerem KSeF albo numerem faktury wraz z datą wystawienia — w polach
     * głównych lub w dodatkowych fakturach korygowanych. Bez żadnego kryterium wynik jest pusty.
     */
    @Select({"<script>",
            "SELECT * FROM faktury WHERE kontekst_nip = #{nip} AND rodzaj_faktury LIKE 'KOR%'",
            "AND (out_of_context IS NULL OR out_of_context = 0)",
            "AND (1 = 0",
            "<if test='numerKsef != null'>",
            "OR numer_ksef_faktury_korygowanej = #{numerKsef}",
            "OR id IN (SELECT faktura_id FROM faktura_dodatkowe_faktury_korygowane",
            "WHERE numer_ksef = #{numerKsef})",
            "</if>",
            "<if test='numerFaktury != null and dataWystawienia != null'>",
            "OR (numer_faktury_korygowanej = #{numerFaktury}",
            "AND data_faktury_korygowanej = #{dataWystawienia})",
            "OR id IN (SELECT faktura_id FROM faktura_dodatkowe_faktury_korygowane",
            "WHERE numer_faktury = #{numerFaktury} AND data_wystawienia = #{dataWystawienia})",
            "</if>",
            ") ORDER BY data_wystawienia, id",
            "</script>"})
    @ResultMap("FakturaResultMap")
    List<FakturaDb> findKorektyFaktury(@Param("nip") String nip,
                                       @Param("numerKsef") String numerKsef,
                                       @Param("numerFaktury") String numerFaktury,
                                       @Param("dataWystawienia") LocalDate dataWystawienia);

    /**
     * Id faktur sprzedaży (sprzedawca_nip == NIP kontekstu) o podanym numerze. NIP-y w bazie porównywane
     * są bez myślników i spacji, numer faktury — bez rozróżniania wielkości liter ({@code COLLATE NOCASE}).
     */
    @Select("SELECT id FROM faktury WHERE "
            + "replace(replace(kontekst_nip, '-', ''), ' ', '') = #{nip} "
            + "AND replace(replace(sprzedawca_nip, '-', ''), ' ', '') = #{nip} "
            + "AND numer_faktury = #{numerFaktury} COLLATE NOCASE ORDER BY id")
    List<Long> findIdsSprzedazyONumerze(@Param("nip") String nip, @Param("numerFaktury") String numerFaktury);

    /**
     * Polecenie zapisu, które nie zmienia żadnego wiersza (WHERE 0) — wykonane na początku transakcji
     * sprawia, że SQLite przejmuje blokadę zapisu przed dalszymi odczytami.
     */
    @Update("UPDATE faktury SET id = id WHERE 0")
    void rezerwujZapis();

    /**
     * Returns one invoice matched on number, seller NIP and context NIP, all compared exactly as
     * stored, with no ordering. Drafts without a KSeF number can share a number and seller, so
     * more than one row can match, and MyBatis then throws TooManyResultsException.
     * findAllByNumerFakturyAndSprzedawca returns all such rows instead, newest first. Null is
     * returned when nothing matches, and excluded rows are not filtered out.
     */
    @Select("SELECT * FROM faktury WHERE kontekst_nip=#{nip} AND sprzedawca_nip=#{sprzedawcaNip} AND numer_faktury=#{numerFaktury}")
    @ResultMap("FakturaResultMap")
    FakturaDb findByNumerFakturyAndSprzedawca(@Param("numerFaktury") String numerFaktury,
                                               @Param("sprzedawcaNip") String sprzedawcaNip,
                                               @Param("nip") String nip);

    /**
     * Zwraca WSZYSTKIE faktury z danym numerem i sprzedawcą — łącznie z ewentualnymi szkicami
     * (numer_ksef IS NULL), najnowsze pierwsze.
     */
    @Select("SELECT * FROM faktury WHERE kontekst_nip=#{nip} AND sprzedawca_nip=#{sprzedawcaNip} AND numer_faktury=#{numerFaktury} ORDER BY id DESC")
    @ResultMap("FakturaResultMap")
    List<FakturaDb> findAllByNumerFakturyAndSprzedawca(@Param("numerFaktury") String numerFaktury,
                                                       @Param("sprzedawcaNip") String sprzedawcaNip,
                                                       @Param("nip") String nip);

    /** Najnowsza faktura kontekstu o podanym numerze, która nie ma jeszcze numeru KSeF. */
    @Select("SELECT * FROM faktury WHERE kontekst_nip=#{nip} AND numer_faktury=#{numerFaktury} "
            + "AND (numer_ksef IS NULL OR numer_ksef='') ORDER BY id DESC LIMIT 1")
    @ResultMap("FakturaResultMap")
    FakturaDb findByNumerFakturyAndKontekst(@Param("numerFaktury") String numerFaktury,
                                               @Param("nip") String nip);

    /**
     * Lists the number and kind of every sales invoice of the context, meaning rows whose seller
     * NIP equals the context NIP, that have a non-null number and are not flagged out_of_context.
     * Drafts without a KSeF number are included. The same number may appear more than once. With
     * no ORDER BY, the row order is not defined.
     */
    @Select("SELECT numer_faktury, rodzaj_faktury FROM faktury WHERE kontekst_nip = #{nip} AND sprzedawca_nip = #{nip} AND numer_faktury IS NOT NULL AND (out_of_context IS NULL OR out_of_context = 0)")
    @Results({
        // This unnamed result map belongs to this method only and maps the two selected columns
        // onto InvoiceNumberRow properties; it is separate from FakturaResultMap.
        @Result(property = "numerFaktury",  column = "numer_faktury"),
        @Result(property = "rodzajFaktury", column = "rodzaj_faktury")
    })
    List<InvoiceNumberRow> findSalesInvoiceNumbersForNip(@Param("nip") String nip);

    /**
     * Returns every invoice of every context, excluded ones included, latest issue date first.
     * There is no tie-breaker, so rows with the same date come back in no fixed order. In SQLite,
     * rows with a NULL date sort after all dated rows in this descending order.
     */
    @Select("SELECT * FROM faktury ORDER BY data_wystawienia DESC")
    @ResultMap("FakturaResultMap")
    List<FakturaDb> findAll();

    @Select("SELECT * FROM faktury WHERE kontekst_nip=#{nip} ORDER BY data_wystawienia DESC")
    @ResultMap("FakturaResultMap")
    List<FakturaDb> findAllForNip(String nip);

    /**
     * Returns invoices with the given local_status from all contexts, newest issue date first,
     * with no tie-breaker. Rows whose status is NULL never pass the equality test, so no argument
     * can select them. No seller or out_of_context filter applies.
     */
    @Select("SELECT * FROM faktury WHERE local_status = #{status} ORDER BY data_wystawienia DESC")
    @ResultMap("FakturaResultMap")
    List<FakturaDb> findAllByStatus(@Param("status") int status);

    /**
     * Lists the context's own sales invoices that have no KSeF number and are not excluded, newest
     * first with id as tie-breaker. Statuses 1, 2 and 5 are left out. The explicit local_status IS
     * NULL branch is needed because NOT IN against a NULL status evaluates to NULL rather than
     * true, which would drop rows without a status. By the same three-valued logic, a row whose
     * rodzaj_faktury is NULL fails the <> 'PROFORMA' test and is not returned.
     * countUnsentSalesInvoices uses the same WHERE clause.
     */
    @Select("SELECT * FROM faktury WHERE kontekst_nip = #{nip} AND sprzedawca_nip = #{nip} " +
            "AND numer_ksef IS NULL AND (local_status IS NULL OR local_status NOT IN (1, 2, 5)) " +
            "AND rodzaj_faktury <> 'PROFORMA' AND (out_of_context IS NULL OR out_of_context = 0) " +
            "ORDER BY data_wystawienia DESC, id DESC")
    @ResultMap("FakturaResultMap")
    List<FakturaDb> findUnsentSalesInvoices(@Param("nip") String nip);

    /**
     * Faktury sprzedaży (sprzedawca_nip = kontekst) wystawione w trybie offline, bez numeru KSeF,
     * ze statusem lokalnym 1, 4 lub 5, z pominięciem wykluczonych. Sortowane po terminie wysyłki,
     * a potem po id, żeby kolejność była deterministyczna.
     */
    @Select("SELECT * FROM faktury WHERE kontekst_nip = #{nip} AND sprzedawca_nip = #{nip} " +
            "AND tryb_offline = 1 AND numer_ksef IS NULL AND local_status IN (1, 4, 5) " +
            "AND (out_of_context IS NULL OR out_of_context = 0) " +
            "ORDER BY termin_wysylki ASC, id ASC")
    @ResultMap("FakturaResultMap")
    List<FakturaDb> findOfflineDoWyslania(@Param("nip") String nip);

    /**
     * Lists rows of a context whose local_status is 3 or 5, oldest issue date first, then by id.
     * Before comparison, the stored kontekst_nip is stripped of hyphens, spaces and the control
     * characters with codes 9 to 13, but the parameter is compared as given. The caller must
     * therefore pass the NIP already stripped. Example: a stored "123-456 78 90" compares as
     * "1234567890" and matches only when nip is exactly that. There is no seller or out_of_context
     * filter, so purchase and excluded rows in those statuses come back too.
     */
    @Select("SELECT * FROM faktury WHERE REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(kontekst_nip, '-', ''), ' ', ''), char(9), ''), char(10), ''), char(11), ''), char(12), ''), char(13), '') = #{nip} " +
            "AND local_status IN (3, 5) ORDER BY data_wystawienia ASC, id ASC")
    @ResultMap("FakturaResultMap")
    List<FakturaDb> findDoWyslaniaLubBezPotwierdzenia(@Param("nip") String nip);

    /**
     * Jak {@link #findOfflineDoWyslania(String)}, ale NIP-y zapisane w bazie porównywane są po usunięciu
     * myślników i białych znaków.
     */
    @Select("SELECT * FROM faktury WHERE REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(kontekst_nip, '-', ''), ' ', ''), char(9), ''), char(10), ''), char(11), ''), char(12), ''), char(13), '') = #{nip} "
            + "AND REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(sprzedawca_nip, '-', ''), ' ', ''), char(9), ''), char(10), ''), char(11), ''), char(12), ''), char(13), '') = #{nip} "
            + "AND tryb_offline = 1 AND numer_ksef IS NULL "
            + "AND local_status IN (1, 4, 5) "
            + "AND (out_of_context IS NULL OR out_of_context = 0) "
            + "ORDER BY termin_wysylki ASC, id ASC")
    @ResultMap("FakturaResultMap")
    List<FakturaDb> findOfflineNiewyslaneKontekstu(@Param("nip") String nip);

    /** Liczba faktur sprzedaży offline czekających na wysłanie. */
    @Select("SELECT COUNT(*) FROM faktury WHERE kontekst_nip = #{nip} AND sprzedawca_nip = #{nip} " +
            "AND tryb_offline = 1 AND numer_ksef IS NULL AND local_status IN (1, 4, 5) " +
            "AND (out_of_context IS NULL OR out_of_context = 0)")
    long countOfflineDoWyslania(@Param("nip") String nip);

    /** Faktury zaliczkowe (ZAL) sprzedaży bieżącego kontekstu, z pominięciem wykluczonych, najnowsze pierwsze. */
    @Select("SELECT * FROM faktury WHERE kontekst_nip = #{nip} AND sprzedawca_nip = #{nip} " +
            "AND rodzaj_faktury = 'ZAL' AND (out_of_context IS NULL OR out_of_context = 0) " +
            "ORDER BY data_wystawienia DESC, id DESC")
    @ResultMap("FakturaResultMap")
    List<FakturaDb> findSettleableAdvanceInvoices(@Param("nip") String nip);

    /**
     * Faktura zaliczkowa o podanym numerze; faktura z numerem KSeF ma pierwszeństwo przed szkicem,
     * a przy remisie wygrywa najnowsza.
     */
    @Select("SELECT * FROM faktury WHERE kontekst_nip = #{nip} AND sprzedawca_nip = #{nip} " +
            "AND rodzaj_faktury = 'ZAL' AND numer_faktury = #{numerFaktury} AND (out_of_context IS NULL OR out_of_context = 0) " +
            "ORDER BY CASE WHEN numer_ksef IS NULL OR numer_ksef = '' THEN 1 ELSE 0 END, id DESC LIMIT 1")
    @ResultMap("FakturaResultMap")
    FakturaDb findAdvanceInvoiceByNumber(@Param("numerFaktury") String numerFaktury, @Param("nip") String nip);

    /**
     * Counts the same rows findUnsentSalesInvoices returns, using an identical WHERE clause,
     * including the NULL handling for local_status and rodzaj_faktury. A change to the filter in
     * one method has to be copied to the other, or a shown count will disagree with the list it
     * describes.
     */
    @Select("SELECT COUNT(*) FROM faktury WHERE kontekst_nip = #{nip} AND sprzedawca_nip = #{nip} " +
            "AND numer_ksef IS NULL AND (local_status IS NULL OR local_status NOT IN (1, 2, 5)) " +
            "AND rodzaj_faktury <> 'PROFORMA' AND (out_of_context IS NULL OR out_of_context = 0)")
    long countUnsentSalesInvoices(@Param("nip") String nip);

    @Select("SELECT kontekst_nip AS kontekst_nip, sprzedawca_nip AS sprzedawca_nip, nabywca_nip AS nabywca_nip, " +
            "COUNT(*) AS count_value " +
            "FROM faktury " +
            "GROUP BY kontekst_nip, sprzedawca_nip, nabywca_nip " +
            "ORDER BY count_value DESC")
    @ConstructorArgs({
            // Matched to the KontekstDiagnosticRow constructor by position and type, so the order
            // and javaType of these entries must follow that constructor; count_value is read as a
            // primitive long.
            @Arg(column = "kontekst_nip",   javaType = String.class),
            @Arg(column = "sprzedawca_nip", javaType = String.class),
            @Arg(column = "nabywca_nip",    javaType = String.class),
            @Arg(column = "count_value",    javaType = long.class)
    })
    List<KontekstDiagnosticRow> diagnosticGroupByKontekstAndNip();

    /**
     * Lekki odczyt kandydatów do naprawy kontekstu: tylko pola identyfikujące fakturę i NIP-y podmiotów trzecich,
     * bez mapowania całych faktur.
     */
    @Select("SELECT id, kontekst_nip, sprzedawca_nip, nabywca_nip, numer_faktury AS numer, data_wystawienia, " +
            "(SELECT group_concat(p.nip) FROM faktura_podmioty_trzecie p WHERE p.id_faktury = faktury.id) AS podmiot3_nips_csv " +
            "FROM faktury ORDER BY data_wystawienia DESC, id DESC")
    @ConstructorArgs({
            // Builds each FakturaRepairCandidateRow through its constructor, in parameter order.
            // podmiot3_nips_csv comes from SQLite group_concat over the invoice's rows in
            // faktura_podmioty_trzecie, which joins values with commas by default and yields NULL
            // when the invoice has no third parties, so the reader must accept a null string. The
            // subquery has no ORDER BY, so the order of NIPs inside the string is not fixed; two
            // third parties give a string such as "111,222" or "222,111".
            @Arg(column = "id",               javaType = long.class),
            @Arg(column = "kontekst_nip",     javaType = String.class),
            @Arg(column = "sprzedawca_nip",   javaType = String.class),
            @Arg(column = "nabywca_nip",      javaType = String.class),
            @Arg(column = "numer",            javaType = String.class),
            @Arg(column = "data_wystawienia", javaType = LocalDate.class),
            @Arg(column = "podmiot3_nips_csv", javaType = String.class)
    })
    List<FakturaRepairCandidateRow> findAllRepairCandidates();

    /**
     * Aktualizuje tylko kontekst NIP faktury o podanym id, nie ruszając pozostałych pól.
     * Zwraca liczbę zmienionych wierszy (0, gdy wiersza nie ma).
     */
    @Update("UPDATE faktury SET kontekst_nip = #{kontekstNip} WHERE id = #{id}")
    int updateKontekstNipById(@Param("id") long id, @Param("kontekstNip") String kontekstNip);

    /**
     * Numer faktury kontekstu wystawionej z proformy o podanym numerze (pole {@code proforma_zrodlowa_numer}).
     * Zwraca pierwszą według id albo {@code null}, gdy takiej faktury nie ma.
     */
    @Select("SELECT numer_faktury FROM faktury WHERE kontekst_nip = #{kontekstNip} "
            + "AND proforma_zrodlowa_numer = #{proformaNumer} ORDER BY id LIMIT 1")
    String findNumerFakturyWystawionejZProformy(@Param("kontekstNip") String kontekstNip,
                                                @Param("proformaNumer") String proformaNumer);

    /**
     * Lekki odczyt do wykrywania faktur spoza kontekstu: wszystkie faktury, tylko pola identyfikujące
     * (id, strony, numer, data), NIP-y podmiotów trzecich złączone w jeden tekst oraz znaczniki wykluczenia.
     */
    @Select("SELECT f.id AS id, f.kontekst_nip AS kontekst_nip, f.sprzedawca_nip AS sprzedawca_nip, "
            + "f.nabywca_nip AS nabywca_nip, f.numer_faktury AS numer, f.data_wystawienia AS data_wystawienia, "
            + "(SELECT group_concat(p.nip) FROM faktura_podmioty_trzecie p WHERE p.id_faktury = f.id) AS podmiot3_nips_csv, "
            + "f.out_of_context AS out_of_context, f.excluded_at AS excluded_at, f.excluded_reason AS excluded_reason "
            + "FROM faktury f ORDER BY f.data_wystawienia DESC, f.id DESC")
    @ConstructorArgs({
            // Uses the same identity columns and podmiot3_nips_csv as the repair scan, plus the
            // exclusion state. out_of_context is read as a primitive int, and excluded_at as the
            // text that markAsOutOfContext stored, so no date parsing happens here. The query
            // covers every context and does not filter on the flag, so invoices already excluded
            // come back too.
            @Arg(column = "id",               javaType = long.class),
            @Arg(column = "kontekst_nip",     javaType = String.class),
            @Arg(column = "sprzedawca_nip",   javaType = String.class),
            @Arg(column = "nabywca_nip",      javaType = String.class),
            @Arg(column = "numer",            javaType = String.class),
            @Arg(column = "data_wystawienia", javaType = LocalDate.class),
            @Arg(column = "podmiot3_nips_csv", javaType = String.class),
            @Arg(column = "out_of_context",   javaType = int.class),
            @Arg(column = "excluded_at",      javaType = String.class),
            @Arg(column = "excluded_reason",  javaType = String.class)
    })
    List<OutOfContextScanRow> findAllOutOfContextScanRows();

    /**
     * Lekki odczyt do wykrywania duplikatów: faktury WSZYSTKICH kontekstów, tylko pola identyfikujące
     * oraz dane płatności (opłacona / zapłacono / opis / kwota i data zapłaty), bez mapowania całej faktury.
     */
    @Select("SELECT f.id AS id, f.kontekst_nip AS kontekst_nip, f.numer_ksef AS numer_ksef, "
            + "f.numer_faktury AS numer_faktury, f.rodzaj_faktury AS rodzaj_faktury, "
            + "f.sprzedawca_nip AS sprzedawca_nip, f.sprzedawca_nazwa AS sprzedawca_nazwa, "
            + "f.nabywca_nazwa AS nabywca_nazwa, f.data_wystawienia AS data_wystawienia, "
            + "f.oplacona AS oplacona, COALESCE(f.zaplacono, 0) AS zaplacono, "
            + "f.opis_dla_ksiegowej AS opis_dla_ksiegowej, f.kwota_zaplacona AS kwota_zaplacona, "
            + "f.data_zaplaty AS data_zaplaty "
            + "FROM faktury f ORDER BY f.kontekst_nip, f.numer_faktury, f.id")
    @ConstructorArgs({
            // Maps onto FakturaDuplikatRow in constructor order. zaplacono is wrapped in COALESCE,
            // so a NULL column reaches the primitive int as 0; oplacona is passed without
            // COALESCE. ORDER BY kontekst_nip, numer_faktury, id places rows with equal numbers in
            // the same context next to each other, oldest id first, so a single pass can compare
            // each row with its neighbours. Rows of all contexts are returned, excluded ones
            // included.
            @Arg(column = "id",                  javaType = long.class),
            @Arg(column = "kontekst_nip",        javaType = String.class),
            @Arg(column = "numer_ksef",          javaType = String.class),
            @Arg(column = "numer_faktury",       javaType = String.class),
            @Arg(column = "rodzaj_faktury",      javaType = String.class),
            @Arg(column = "sprzedawca_nip",      javaType = String.class),
            @Arg(column = "sprzedawca_nazwa",    javaType = String.class),
            @Arg(column = "nabywca_nazwa",       javaType = String.class),
            @Arg(column = "data_wystawienia",    javaType = LocalDate.class),
            @Arg(column = "oplacona",            javaType = int.class),
            @Arg(column = "zaplacono",           javaType = int.class),
            @Arg(column = "opis_dla_ksiegowej",  javaType = String.class),
            @Arg(column = "kwota_zaplacona",     javaType = BigDecimal.class),
            @Arg(column = "data_zaplaty",        javaType = LocalDate.class)
    })
    List<FakturaDuplikatRow> findAllDuplikatScanRows();

    /**
     * Oznacza fakturę jako spoza kontekstu (nie usuwa jej z bazy) i zapisuje, kiedy, dlaczego i przez kogo.
     * Warunek out_of_context = 0 chroni przed nadpisaniem faktury już oznaczonej. Zwraca liczbę zmienionych wierszy.
     */
    @Update("UPDATE faktury SET out_of_context = 1, excluded_at = #{excludedAt},"
            + " excluded_reason = #{reason}, excluded_by = #{excludedBy}"
            + " WHERE id = #{id} AND out_of_context = 0")
    int markAsOutOfContext(@Param("id") long id,
                           @Param("reason") String reason,
                           @Param("excludedBy") String excludedBy,
                           @Param("excludedAt") String excludedAt);

    /** Lista faktur pasujących do filtrów; zapytanie buduje {@link FakturaSqlProvider}. */
    @SelectProvider(type = FakturaSqlProvider.class, method = "buildFindByCriteria")
    @ResultMap("FakturaResultMap")
    List<FakturaDb> findByCriteria(FakturaSearchCriteria criteria);

    /** Liczba faktur pasujących do filtrów. */
    @SelectProvider(type = FakturaSqlProvider.class, method = "buildCountByCriteria")
    long countByCriteria(FakturaSearchCriteria criteria);

    /**
     * Agregaty faktur pasujących do filtrów liczone w SQL: sumy ogółem, liczby faktur niewysłanych,
     * przeterminowanych i bez kursu oraz osobne sumy sprzedaży i zakupów.
     */
    @SelectProvider(type = FakturaSqlProvider.class, method = "buildAggregateByCriteria")
    @ConstructorArgs({
            // Maps the single aggregate row onto the FakturaAggregates constructor. Each @Arg
            // picks its column by name, while the order of the entries follows the constructor.
            // The SQL from buildAggregateByCriteria must therefore produce all fifteen aliases
            // listed here. Counts are primitive longs and sums are BigDecimal, so a sum column
            // that comes back NULL, as a SQL SUM over no rows does, arrives as null rather than
            // zero.
            @Arg(column = "count_value",          javaType = long.class),
            @Arg(column = "suma_netto",           javaType = BigDecimal.class),
            @Arg(column = "suma_vat",             javaType = BigDecimal.class),
            @Arg(column = "kwota_ogol",           javaType = BigDecimal.class),
            @Arg(column = "count_unsent",         javaType = long.class),
            @Arg(column = "count_overdue",        javaType = long.class),
            @Arg(column = "sales_count",          javaType = long.class),
            @Arg(column = "sales_netto",          javaType = BigDecimal.class),
            @Arg(column = "sales_vat",            javaType = BigDecimal.class),
            @Arg(column = "sales_brutto",         javaType = BigDecimal.class),
            @Arg(column = "purchases_count",      javaType = long.class),
            @Arg(column = "purchases_netto",      javaType = BigDecimal.class),
            @Arg(column = "purchases_vat",        javaType = BigDecimal.class),
            @Arg(column = "purchases_brutto",     javaType = BigDecimal.class),
            @Arg(column = "count_bez_kursu",      javaType = long.class)
    })
    FakturaAggregates aggregateByCriteria(FakturaSearchCriteria criteria);

    /**
     * Zestawienie faktur pasujących do filtrów w podziale na walutę i rodzaj: liczby faktur i szkiców
     * oraz sumy netto/VAT/brutto, także w podziale na stawki.
     */
    @SelectProvider(type = FakturaSqlProvider.class, method = "buildZestawienieByCriteria")
    @ConstructorArgs({
            // Maps twenty-six columns onto the FakturaZestawienieRow constructor in parameter
            // order. The provider SQL must alias its columns exactly as named here, for example
            // netto_0_kraj and suma_brutto_marza, because the names are matched literally. liczba
            // and szkice are primitive longs, and every amount is BigDecimal, so a group whose SUM
            // covers only NULL values yields null for that amount.
            @Arg(column = "waluta",             javaType = String.class),
            @Arg(column = "kod_waluty",         javaType = String.class),
            @Arg(column = "rodzaj",             javaType = String.class),
            @Arg(column = "liczba",             javaType = long.class),
            @Arg(column = "szkice",             javaType = long.class),
            @Arg(column = "suma_netto",         javaType = BigDecimal.class),
            @Arg(column = "suma_vat",           javaType = BigDecimal.class),
            @Arg(column = "kwota_ogol",         javaType = BigDecimal.class),
            @Arg(column = "netto_23",           javaType = BigDecimal.class),
            @Arg(column = "vat_23",             javaType = BigDecimal.class),
            @Arg(column = "netto_8",            javaType = BigDecimal.class),
            @Arg(column = "vat_8",              javaType = BigDecimal.class),
            @Arg(column = "netto_5",            javaType = BigDecimal.class),
            @Arg(column = "vat_5",              javaType = BigDecimal.class),
            @Arg(column = "netto_taxi",         javaType = BigDecimal.class),
            @Arg(column = "vat_taxi",           javaType = BigDecimal.class),
            @Arg(column = "netto_marza",        javaType = BigDecimal.class),
            @Arg(column = "vat_marza",          javaType = BigDecimal.class),
            @Arg(column = "netto_0_kraj",       javaType = BigDecimal.class),
            @Arg(column = "netto_wdt",          javaType = BigDecimal.class),
            @Arg(column = "netto_eksport",      javaType = BigDecimal.class),
            @Arg(column = "netto_zw",           javaType = BigDecimal.class),
            @Arg(column = "netto_np",           javaType = BigDecimal.class),
            @Arg(column = "netto_np2",          javaType = BigDecimal.class),
            @Arg(column = "netto_oo",           javaType = BigDecimal.class),
            @Arg(column = "suma_brutto_marza",  javaType = BigDecimal.class)
    })
    List<FakturaZestawienieRow> zestawienieByCriteria(FakturaSearchCriteria criteria);

    /** Pojedyncze faktury zestawienia (id, numer, waluta, kwota) pasujące do filtrów. */
    @SelectProvider(type = FakturaSqlProvider.class, method = "buildRozliczeniaZestawieniaByCriteria")
    @ConstructorArgs({
            // Maps five columns per invoice line of the report onto FakturaZestawienieRozRow in
            // constructor order. id is a primitive long and naglowek_programu a primitive int,
            // while the number, currency and amount keep their stored text or decimal form.
            @Arg(column = "id",               javaType = long.class),
            @Arg(column = "numer_faktury",    javaType = String.class),
            @Arg(column = "waluta",           javaType = String.class),
            @Arg(column = "kwota_ogol",       javaType = BigDecimal.class),
            @Arg(column = "naglowek_programu", javaType = int.class)
    })
    List<FakturaZestawienieRozRow> rozliczeniaZestawieniaByCriteria(FakturaSearchCriteria criteria);

    /** Tożsamości kontrahentów faktur pasujących do filtrów. */
    @SelectProvider(type = FakturaSqlProvider.class, method = "buildTozsamosciKontrahentowByCriteria")
    @ConstructorArgs({
            // The six k_ columns describe one counterparty identity. The same aliases, in the same
            // order, open the mapping of sumyKontrahentowByCriteria and follow id in
            // kontrahenciDokumentowByCriteria, so the provider methods behind all three must keep
            // those aliases aligned. Every value is a String, NIP included, so the text is kept as
            // written, leading zeros and prefixes included.
            @Arg(column = "k_nip",        javaType = String.class),
            @Arg(column = "k_prefiks_ue", javaType = String.class),
            @Arg(column = "k_nr_vat_ue",  javaType = String.class),
            @Arg(column = "k_kod_kraju",  javaType = String.class),
            @Arg(column = "k_nr_id",      javaType = String.class),
            @Arg(column = "k_nazwa",      javaType = String.class)
    })
    List<FakturaKontrahentRow> tozsamosciKontrahentowByCriteria(FakturaSearchCriteria criteria);

    /** Sumy netto/VAT/brutto per kontrahent i walutę dla faktur pasujących do filtrów. */
    @SelectProvider(type = FakturaSqlProvider.class, method = "buildSumyKontrahentowByCriteria")
    @ConstructorArgs({
            // Extends the six identity columns with k_waluta, the counts liczba and szkice, the
            // three sums, and ostatni, which is read as a String with no date or number conversion
            // here. Because the currency is part of each row, one counterparty billed in two
            // currencies yields two rows.
            @Arg(column = "k_nip",        javaType = String.class),
            @Arg(column = "k_prefiks_ue", javaType = String.class),
            @Arg(column = "k_nr_vat_ue",  javaType = String.class),
            @Arg(column = "k_kod_kraju",  javaType = String.class),
            @Arg(column = "k_nr_id",      javaType = String.class),
            @Arg(column = "k_nazwa",      javaType = String.class),
            @Arg(column = "k_waluta",     javaType = String.class),
            @Arg(column = "liczba",       javaType = long.class),
            @Arg(column = "szkice",       javaType = long.class),
            @Arg(column = "suma_netto",   javaType = BigDecimal.class),
            @Arg(column = "suma_vat",     javaType = BigDecimal.class),
            @Arg(column = "kwota_ogol",   javaType = BigDecimal.class),
            @Arg(column = "ostatni",      javaType = String.class)
    })
    List<FakturaKontrahentSumyRow> sumyKontrahentowByCriteria(FakturaSearchCriteria criteria);

    /** Kontrahent każdej faktury pasującej do filtrów. */
    @SelectProvider(type = FakturaSqlProvider.class, method = "buildKontrahenciDokumentowByCriteria")
    @ConstructorArgs({
            // Pairs each matching invoice id with its counterparty identity, using the same six k_
            // aliases as tozsamosciKontrahentowByCriteria preceded by id, so this list can be
            // joined to other per-invoice results by id.
            @Arg(column = "id",           javaType = long.class),
            @Arg(column = "k_nip",        javaType = String.class),
            @Arg(column = "k_prefiks_ue", javaType = String.class),
            @Arg(column = "k_nr_vat_ue",  javaType = String.class),
            @Arg(column = "k_kod_kraju",  javaType = String.class),
            @Arg(column = "k_nr_id",      javaType = String.class),
            @Arg(column = "k_nazwa",      javaType = String.class)
    })
    List<FakturaKontrahentDokumentRow> kontrahenciDokumentowByCriteria(FakturaSearchCriteria criteria);

    /** Sumy netto sprzedaży i zakupów do wykresu. */
    @SelectProvider(type = FakturaSqlProvider.class, method = "buildChartTotalsByCriteria")
    @ConstructorArgs({
            // Maps the single totals row onto ChartTotalsRow in constructor order. Both values are
            // BigDecimal, so a side whose SUM covers no rows arrives as null rather than zero if
            // the provider SQL leaves it uncoalesced.
            @Arg(column = "sales_netto",     javaType = BigDecimal.class),
            @Arg(column = "purchases_netto", javaType = BigDecimal.class)
    })
    ChartTotalsRow chartTotalsByCriteria(FakturaSearchCriteria criteria);

    /** Netto per miesiąc w podziale na sprzedaż (przychody) i zakupy (koszty) do wykresu. */
    @SelectProvider(type = FakturaSqlProvider.class, method = "buildChartMonthlyByCriteria")
    @ConstructorArgs({
            // Maps each result row to one ChartMonthlyRow. The month label is kept as the String
            // the provider SQL produces, and revenue and costs are BigDecimal. Only months present
            // in the result get an entry.
            @Arg(column = "month",   javaType = String.class),
            @Arg(column = "revenue", javaType = BigDecimal.class),
            @Arg(column = "costs",   javaType = BigDecimal.class)
    })
    List<ChartMonthlyRow> chartMonthlyByCriteria(FakturaSearchCriteria criteria);

    /**
     * Pozycje przepływów pieniężnych kontekstu w zakresie dat: termin płatności, kwota do zapłaty
     * (także w PLN), status oraz dane sprzedawcy i nabywcy faktury.
     */
    @SelectProvider(type = FakturaSqlProvider.class, method = "buildCashflowItems")
    @ConstructorArgs({
            // Maps sixteen columns per cash-flow item in constructor order. local_status and
            // tryb_offline use the boxed Integer and Boolean types, so NULL values in those
            // columns reach the row as null, unlike the primitive id. The three method parameters
            // reach the provider under the names kontekstNip, od and do, so its SQL must refer to
            // #{od} and #{do}, not to the Java names dataOd and dataDo.
            @Arg(column = "id",                  javaType = long.class),
            @Arg(column = "numer_faktury",       javaType = String.class),
            @Arg(column = "termin_platnosci",    javaType = LocalDate.class),
            @Arg(column = "kod_waluty",          javaType = String.class),
            @Arg(column = "local_status",        javaType = Integer.class),
            @Arg(column = "tryb_offline",        javaType = Boolean.class),
            @Arg(column = "kwota_do_zaplaty",    javaType = BigDecimal.class),
            @Arg(column = "kwota_do_zaplaty_pln",javaType = BigDecimal.class),
            @Arg(column = "sprzedawca_nip",      javaType = String.class),
            @Arg(column = "sprzedawca_nazwa",    javaType = String.class),
            @Arg(column = "nabywca_nip",         javaType = String.class),
            @Arg(column = "nabywca_nazwa",       javaType = String.class),
            @Arg(column = "nabywca_prefiks_ue",  javaType = String.class),
            @Arg(column = "nabywca_nr_vat_ue",   javaType = String.class),
            @Arg(column = "nabywca_kod_kraju_tin", javaType = String.class),
            @Arg(column = "nabywca_nr_id",       javaType = String.class)
    })
    List<CashflowItemRow> findCashflowItems(@Param("kontekstNip") String kontekstNip,
                                            @Param("od") LocalDate dataOd,
                                            @Param("do") LocalDate dataDo);

}
