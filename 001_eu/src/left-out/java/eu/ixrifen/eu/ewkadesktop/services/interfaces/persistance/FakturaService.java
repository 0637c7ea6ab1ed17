package eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance;

import eu.ixrifen.eu.ewkadesktop.helpers.RodzajObowiazkuPodatkowego;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaAggregates;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaChartData;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaDuplikatRow;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaRepairCandidateRow;
import eu.ixrifen.eu.ewkadesktop.model.dto.KontekstDiagnosticRow;
import eu.ixrifen.eu.ewkadesktop.model.dto.OutOfContextScanRow;
import eu.ixrifen.eu.ewkadesktop.model.dto.PageResult;
import eu.ixrifen.eu.ewkadesktop.model.dto.RepairAction;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZestawienieRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZestawienieRozRow;

import jakarta.xml.bind.JAXBException;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.mybatis.guice.transactional.Transactional;

public interface FakturaService {
    /**
     * Returns invoices from every context; use findAllByNip to limit the result to one.
     */
    List<FakturaDb> findAll();

    /**
     * Zwraca wszystkie faktury wraz z pozycjami.
     */
    List<FakturaDb> findAllWithPositions();

    /**
     * Returns invoices for a single NIP only.
     */
    List<FakturaDb> findAllByNip(String nip);

    /** Faktury sprzedaży oczekujące jeszcze na wysyłkę do KSeF. */
    List<FakturaDb> findUnsentSalesInvoices(String kontekst);

    /** Liczba faktur sprzedaży oczekujących jeszcze na wysyłkę do KSeF. */
    long countUnsentSalesInvoices(String kontekst);

    /**
     * Faktury wystawione offline, oczekujące na wysłanie do KSeF.
     */
    List<FakturaDb> findOfflineDoWyslania(String kontekst);

    /**
     * Liczba faktur wystawionych offline, oczekujących na wysłanie do KSeF.
     */
    long countOfflineDoWyslania(String kontekst);

    /**
     * Faktury zaliczkowe, które można jeszcze rozliczyć.
     */
    List<FakturaDb> findSettleableAdvanceInvoices(String kontekst);

    /**
     * Faktura zaliczkowa o podanym numerze.
     */
    FakturaDb findAdvanceInvoiceByNumber(String nip, String numer);

    /**
     * Paged search; the criteria carry the filters and the paging.
     */
    PageResult<FakturaDb> findByCriteria(FakturaSearchCriteria criteria);

    /** Wyszukuje nagłówki faktur według kryteriów. */
    PageResult<FakturaDb> findNaglowkiByCriteria(FakturaSearchCriteria criteria);

    /**
     * Totals over the same criteria as findByCriteria, so both calls describe one result set.
     */
    FakturaAggregates aggregateByCriteria(FakturaSearchCriteria criteria);

    /**
     * Summary rows for a report built from the search criteria.
     */
    List<FakturaZestawienieRow> zestawienie(FakturaSearchCriteria criteria);

    /** Rozliczenia faktur do zestawienia. */
    List<FakturaZestawienieRozRow> rozliczeniaZestawienia(FakturaSearchCriteria criteria);

    /**
     * Chart data built from the same criteria used for the list.
     */
    FakturaChartData chartDataByCriteria(FakturaSearchCriteria criteria);

    /**
     * Szuka faktury o podanym numerze i NIP-ie sprzedawcy.
     */
    FakturaDb findByNumerFakturyAndSprzedawca(String numerFaktury, String nipSprzedawcy, String kontekst);

    /**
     * @return wszystkie faktury o podanym numerze i NIP-ie sprzedawcy w danym kontekście
     */
    List<FakturaDb> findAllByNumerFakturyAndSprzedawca(String numerFaktury, String nipSprzedawcy, String kontekst);

    /** Szuka faktury po samym numerze (bez NIP) w danym kontekście. */
    FakturaDb findByNumerFakturyAndKontekst(String numerFaktury, String kontekst);

    /** Szuka faktury po numerze KSeF w danym kontekście. */
    FakturaDb findByNumerKsef(String numerKsef, String kontekst);

    /**
     * Looks up an invoice by its database key.
     */
    FakturaDb findById(long id);

    /** Dociąga dane faktury potrzebne do podglądu i wydruku. */
    FakturaDb loadForOutput(FakturaDb basic);

    /**
     * Zwraca pełną treść XML faktury wysłanej do KSeF.
     */
    String getXmlContent(long id);

    /**
     * Zwraca wyłącznie lokalnie zapisane archiwum XML, bez pobierania go z KSeF.
     */
    String getStoredXmlContent(long id);

    /**
     * Zwraca faktury korygujące wystawione do podanej faktury.
     *
     * @param kontekst  kontekst (mój NIP), w którym szukamy
     * @param nip       NIP sprzedawcy korygowanej faktury
     * @param numer     numer korygowanej faktury
     * @param dataDo    data graniczna korekty
     */
    List<FakturaDb> findKorektyFaktury(String kontekst, String nip, String numer, LocalDate dataDo);

    /**
     * Zapisuje w bazie pełny XML faktury, zbudowany lokalnie na podstawie zapisanych danych.
     */
    boolean archiwizujXmlOffline(long id);

    /**
     * Zwraca lokalnie zapisany XML przypisany do faktury wystawionej offline.
     */
    String getOfflineXmlContent(long id);

    /**
     * Tworzenie nowej faktury.
     *
     * @param faktura faktura sprzedaży albo zakupu
     * @return faktura zapisana w bazie
     */
    FakturaDb create(FakturaDb faktura);

    /**
     * Tworzy nową fakturę z użyciem podanego schematu numeracji.
     *
     * @param faktura         faktura sprzedaży albo zakupu
     * @param idSchematu identyfikator schematu numeracji
     * @return faktura zapisana w bazie
     */
    FakturaDb create(FakturaDb faktura, String idSchematu);

    /**
     * Aktualizacja istniejącej faktury
     *
     * @param faktura obiekt faktury (encji) do aktualizacji
     * @return faktura po aktualizacji
     */
    FakturaDb update(FakturaDb faktura);

    /**
     * Aktualizuje istniejącą fakturę na podstawie modelu JAXB.
     *
     * @param dbSrc         istniejąca encja
     * @param faSzerokiModel model JAXB faktury
     * @return encja po aktualizacji
     */
    @Transactional
    FakturaDb update(FakturaDb dbSrc, Faktura faSzerokiModel) throws JAXBException;

    /**
     * Update that also takes a numbering scheme id, matching create(faktura, idSchematu).
     */
    FakturaDb update(FakturaDb faktura, String idSchematu);

    /**
     * Zapisuje wyłącznie pola zmieniane lokalnie na potrzeby księgowe.
     */
    void updateLocalAccountingFields(FakturaDb faktura);

    /**
     * Zbiorczo uzupełnia rodzaj obowiązku podatkowego, w trybie „tylko puste" lub „nadpisz wszystkie wybrane".
     *
     * @return liczba faktur zaktualizowanych
     */
    int updateRodzajObowiazkuPodatkowego(List<Long> fakturaIds, RodzajObowiazkuPodatkowego rodzaj, boolean nadpisz);

    /**
     * Zbiorczo przyjmuje podpowiedzi rodzaju obowiązku podatkowego.
     *
     * @return liczba faktur uzupełnionych
     */
    int przyjmijPodpowiedziRodzajuObowiazku(Map<RodzajObowiazkuPodatkowego, List<Long>> wybraneIdsWgPodpowiedzi);

    /**
     * Usuwa fakturę.
     */
    void delete(FakturaDb faktura);

    /**
     * @return ID faktur sprzedaży o podanym numerze w danym kontekście.
     */
    List<Long> findIdsSprzedazyONumerze(String numerFaktury, String kontekst);

    /**
     * Uzupełnia metadane faktury.
     *
     * @param fakturaId ID faktury w bazie
     * @param metadane  mapa metadanych (klucz → wartość tekstowa)
     */
    void uzupelnijMetadane(long fakturaId, Map<String, String> metadane);

    /**
     * @return układy kontekst/NIP sprzedawcy wraz z liczbami wierszy, do diagnostyki danych.
     */
    List<KontekstDiagnosticRow> diagnosticGroupByKontekstAndNip();

    /**
     * @return wiersze faktur kandydatów do naprawy.
     */
    List<FakturaRepairCandidateRow> findRepairCandidates();

    /**
     * Naprawia kontekst/NIP wskazanych faktur.
     *
     * @param actions akcje do wykonania
     * @return liczba zapisanych wierszy
     */
    @Transactional
    int repairKontekstNip(List<RepairAction> actions);

    /**
     * @return wiersze faktur spoza kontekstu do ręcznego przeglądu.
     */
    List<OutOfContextScanRow> findAllOutOfContextScanRows();

    /**
     * Oznacza wskazane faktury jako należące do innego kontekstu.
     */
    @Transactional
    int markAsOutOfContext(List<Long> ids, String kontekst, String nipSprzedawcy);

    /**
     * Usuwa wskazane faktury spoza kontekstu.
     */
    @Transactional
    int deleteOutOfContext(List<Long> ids);

    /**
     * Usuwa wskazane faktury. Operacja nieodwracalna.
     */
    @Transactional
    int deleteFakturyByIds(List<Long> ids);

    /**
     * @return wiersze do dialogu "Sprawdź duplikaty" — faktury, które prawdopodobnie są duplikatami.
     */
    List<FakturaDuplikatRow> findAllDuplikatScanRows();

    /**
     * @return numer faktury wystawionej na podstawie podanej proformy
     */
    String findNumerFakturyWystawionejZProformy(String numerProformy, String kontekst);
}
