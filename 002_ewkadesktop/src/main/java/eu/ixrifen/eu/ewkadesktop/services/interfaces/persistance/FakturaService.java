/*
 * Declares invoice persistence operations on FakturaDb records, which are scoped by a taxpayer nip
 * or a context nip. Lookups return lists, single records or long counts. One FakturaSearchCriteria
 * object is passed to the paged, aggregate, chart and statement queries, so they can share the
 * same filters. Writes cover creating and updating invoices with or without XML, local
 * tax-obligation fields and metadata, plus scans paired with repair, out-of-context and duplicate
 * cleanup methods.
 */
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
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontrahentDokumentRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontrahentRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontrahentSumyRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZestawienieRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZestawienieRozRow;

import jakarta.xml.bind.JAXBException;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.mybatis.guice.transactional.Transactional;

public interface FakturaService {

    List<FakturaDb> findAll();

    List<FakturaDb> findAllWithPositions();

    List<FakturaDb> findAllByNip(String nip);

    List<FakturaDb> findUnsentSalesInvoices(String nip);

    /**
     * Returns a long count keyed by the same nip as findUnsentSalesInvoices, so a number is
     * available without receiving the list.
     */
    long countUnsentSalesInvoices(String nip);

    List<FakturaDb> findOfflineDoWyslania(String nip);

    long countOfflineDoWyslania(String nip);

    List<FakturaDb> findSettleableAdvanceInvoices(String nip);

    FakturaDb findAdvanceInvoiceByNumber(String numer, String nip);

    PageResult<FakturaDb> findByCriteria(FakturaSearchCriteria kryteria);

    PageResult<FakturaDb> findNaglowkiByCriteria(FakturaSearchCriteria kryteria);

    FakturaAggregates aggregateByCriteria(FakturaSearchCriteria kryteria);

    /** Wiersze zestawienia dla aktualnych filtrów. */
    List<FakturaZestawienieRow> zestawienie(FakturaSearchCriteria kryteria);

    /** Linie rozliczające wiersze zestawienia. */
    List<FakturaZestawienieRozRow> rozliczeniaZestawienia(FakturaSearchCriteria kryteria);

    /** Tożsamość kontrahentów dla kluczy zestawienia. */
    List<FakturaKontrahentRow> tozsamosciKontrahentow(FakturaSearchCriteria kryteria);

    /** Sumy per kontrahent. */
    List<FakturaKontrahentSumyRow> sumyKontrahentow(FakturaSearchCriteria kryteria);

    /** Pary (kontrahent, dokument) dla aktualnych filtrów. */
    List<FakturaKontrahentDokumentRow> kontrahenciDokumentow(FakturaSearchCriteria kryteria);

    FakturaChartData chartDataByCriteria(FakturaSearchCriteria kryteria);

    /** Zwraca pierwszą fakturę pasującą do (numer, sprzedawca). */
    FakturaDb findByNumerFakturyAndSprzedawca(String numerFaktury, String nipSprzedawcy, String nipKontekstu);

    /** Wszystkie faktury pasujące do (numer, sprzedawca). */
    List<FakturaDb> findAllByNumerFakturyAndSprzedawca(String numerFaktury, String nipSprzedawcy, String nipKontekstu);

    /**
     * Takes only the context nip, whereas the two seller-based finders above also need
     * nipSprzedawcy.
     */
    FakturaDb findByNumerFakturyAndKontekst(String numerFaktury, String nipKontekstu);

    FakturaDb findByNumerKsef(String numerKsef, String nipKontekstu);

    FakturaDb findById(long id);

    /** Ładuje treść XML faktury potrzebną do wysyłki lub wydruku. */
    FakturaDb loadForOutput(FakturaDb faktura);

    /**
     * Both XML getters take only the primitive invoice id, with no context nip.
     */
    String getXmlContent(long id);

    String getStoredXmlContent(long id);

    /**
     * Corrections are matched on number, seller and context nip plus the corrected invoice's issue
     * date.
     */
    List<FakturaDb> findKorektyFaktury(String numerFaktury, String nipSprzedawcy, String nipKontekstu, LocalDate dataWystawieniaFaktury);

    /**
     * Archiwizuje XML faktury offline. Zwraca true przy powodzeniu.
     */
    boolean archiwizujXmlOffline(long fakturaId);

    String getOfflineXmlContent(long fakturaId);

    FakturaDb create(FakturaDb faktura);

    /**
     * Overload that also receives the invoice XML as fa3Xml.
     */
    FakturaDb create(FakturaDb faktura, String fa3Xml);

    FakturaDb update(FakturaDb faktura);

    /**
     * The edit source is a model.fa3 Faktura, and JAXBException is checked, so XML binding
     * failures reach the caller.
     */
    @Transactional
    FakturaDb update(FakturaDb faktura, Faktura zrodloEdycji) throws JAXBException;

    FakturaDb update(FakturaDb faktura, String flagi);

    /**
     * Zapis tylko pól lokalnych (rodzaj obowiązku podatkowego). Faktura musi mieć
     * nadane id.
     */
    void updateLocalAccountingFields(FakturaDb faktura);

    /**
     * Masowa zmiana lokalnego rodzaju obowiązku podatkowego dla listy ids.
     *
     * @return liczba zmienionych faktur
     */
    int updateRodzajObowiazkuPodatkowego(List<Long> ids, RodzajObowiazkuPodatkowego rodzaj, boolean nadpisz);

    /**
     * Takes several obligation types at once, each with its own list of invoice ids, and returns
     * an int.
     */
    int przyjmijPodpowiedziRodzajuObowiazku(Map<RodzajObowiazkuPodatkowego, List<Long>> podpowiedzi);

    void delete(FakturaDb faktura);

    /**
     * Returns ids only and, unlike the other number-based finders, takes no context nip.
     */
    List<Long> findIdsSprzedazyONumerze(String numerFaktury, String nipSprzedawcy);

    void uzupelnijMetadane(long fakturaId, Map<String,String> wartosci);

    /**
     * Stores a document from its XML, the offline flag and a string metadata map in one call, and
     * returns a FakturaDb.
     */
    FakturaDb zapiszDokumentKsef(FakturaDb faktura, String xmlPrawidlowy,
                                 boolean isOffline, Map<String, String> metadane);

    List<KontekstDiagnosticRow> diagnosticGroupByKontekstAndNip();

    /**
     * Repairs are passed separately to repairKontekstNip as a list of RepairAction items.
     */
    List<FakturaRepairCandidateRow> findRepairCandidates();

    /**
     * Wykonuje naprawę kontekstu; zwraca liczbę zmienionych faktur.
     */
    @Transactional
    int repairKontekstNip(List<RepairAction> akcje);

    List<OutOfContextScanRow> findAllOutOfContextScanRows();

    /**
     * Takes invoice ids plus the active context and the watched nip, while deleteOutOfContext
     * takes the ids alone.
     */
    @Transactional
    int markAsOutOfContext(List<Long> ids, String aktywnyKontekst, String watchedNip);

    @Transactional
    int deleteOutOfContext(List<Long> ids);

    List<FakturaDuplikatRow> findAllDuplikatScanRows();

    /**
     * Takes only ids, and nothing in the signature ties them to the duplicate scan, so callers
     * pick which ones to pass.
     */
    @Transactional
    int deleteFakturyByIds(List<Long> ids);

    /**
     * Looks up by proforma number and the NIP argument, and returns a number String rather than a
     * FakturaDb.
     */
    String findNumerFakturyWystawionejZProformy(String nrProformy, String NIP);
}
