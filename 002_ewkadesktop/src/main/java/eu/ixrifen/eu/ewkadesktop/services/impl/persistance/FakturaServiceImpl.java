/*
 * Persists and loads invoices through MyBatis mappers: a header row, line positions,
 * pre-correction positions, many child tables, key/value metadata and a gzip-compressed XML copy.
 * Read paths fetch the header first and then fill the child collections. Some do this with
 * per-invoice queries (findById, enrichInvoicesWithDetails), others with batched queries keyed by
 * invoice id (findNaglowkiByCriteria), and some rerun the amount calculation in read mode. Write
 * paths call fakturaMapper.rezerwujZapis first, refresh draft seller data from the current
 * Kontekst, fill in missing amounts and rate buckets, store a checksum and write the header before
 * rewriting the child tables under the header id. Other methods run criteria reports, bulk
 * tax-obligation updates, context repair and deletion of out-of-context or duplicate invoices.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.enums.LocalStatus;
import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.helpers.AgregatyZaplat;
import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionDeltaCalculator;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoicePriceHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.RodzajObowiazkuPodatkowego;
import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaAggregates;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaChartData;
import eu.ixrifen.eu.ewkadesktop.model.dto.FakturaDuplikatRow;
import eu.ixrifen.eu.ewkadesktop.model.dto.OutOfContextScanRow;
import eu.ixrifen.eu.ewkadesktop.model.dto.PageResult;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaDalszaStopkaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaDalszyKontaktMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaDalszyRachunekMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaDodatkowaKorygowanaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaDodatkowyOpisMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaDodatkowyTerminPlatnosciMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaFakturyZaliczkoweKsefMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaMetaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaNrPartiiTowaruMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaPodmiotTrzeciMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaPozycjaKorektaPrzedMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaPozycjaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaRachunekFaktoraMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaRejestrMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaRozliczenieObciazenieMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaRozliczenieOdliczenieMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaTerminOpisMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaTransportMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaUmowaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaWzMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaXmlMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaZaliczkaCzesciowaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaZaliczkowaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaZamowienieMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaZamowienieRefMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaZamowienieWierszMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaZaplataCzesciowaMapper;
import eu.ixrifen.eu.ewkadesktop.persistance.model.ChartMonthlyRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.ChartTotalsRow;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDodatkowyOpis;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaObciazenie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaOdliczenie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRachunekBankowy;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRachunekFaktora;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaRejestr;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaSearchCriteria;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienieWiersz;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZaplataCzesciowa;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Kontekst;
import eu.ixrifen.eu.ewkadesktop.persistance.model.Podmiot;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.KontekstService;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.InvoiceIntegrityService;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.ToLongFunction;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javafx.collections.FXCollections;

import lombok.extern.slf4j.Slf4j;

import org.mybatis.guice.transactional.Transactional;

/**
 * Serwis faktur – koordynuje odczyt i zapis faktur przez mappery oraz sumy kontrolne z InvoiceIntegrityService.
 */
@Slf4j
@Singleton
public class FakturaServiceImpl implements FakturaService {

    /**
     * Created with the service rather than injected; since the service is a Guice singleton, this
     * one instance serves every calculateAndFillMissingData call, which asks it for the correction
     * differences of an invoice.
     */
    private final CorrectionDeltaCalculator correctionDeltaCalculator = new CorrectionDeltaCalculator();

    /**
     * Header-table mapper. Besides create/update/delete it runs the paged criteria queries, the
     * report and chart queries, the bulk tax-obligation updates and the diagnostic, repair and
     * duplicate scans.
     */
    private final FakturaMapper fakturaMapper;
    /**
     * Converts between the XML model and FakturaDb and serialises the model to XML. It is used
     * only by getXmlContent for drafts and by the update overload that takes a Faktura model.
     */
    private final FakturaMapperService fakturaMapperService;
    /**
     * Positions and pre-correction positions live in two tables. update deletes both sets and
     * reinserts them from the entity, so their stored rows always mirror the in-memory lists after
     * a save.
     */
    private final FakturaPozycjaMapper pozycjaMapper;
    private final FakturaPozycjaKorektaPrzedMapper pozycjaKorektaPrzedMapper;
    /**
     * From here down to dodatkowaKorygowanaMapper, plus zamowienieMapper and
     * zamowienieWierszMapper, each child-table mapper is read in
     * loadSupplementaryCollections/loadZamowienie, written in saveSupplementaryCollections and
     * emptied in deleteSupplementaryCollections; a new child table must be added to all three to
     * survive an update.
     */
    private final FakturaWzMapper wzMapper;
    private final FakturaZaliczkowaMapper zaliczkowaMapper;
    private final FakturaDodatkowyOpisMapper dodatkowyOpisMapper;
    private final FakturaPodmiotTrzeciMapper podmiotTrzeciMapper;
    private final FakturaRejestrMapper rejestrMapper;
    private final FakturaRozliczenieObciazenieMapper obciazenieMapper;
    private final FakturaRozliczenieOdliczenieMapper odliczenieMapper;
    private final FakturaRachunekFaktoraMapper rachunekFaktoraMapper;
    private final FakturaNrPartiiTowaruMapper nrPartiiTowaruMapper;
    private final FakturaTransportMapper transportMapper;
    private final FakturaZaliczkaCzesciowaMapper zaliczkaCzesciowaMapper;
    private final FakturaTerminOpisMapper terminOpisMapper;
    private final FakturaFakturyZaliczkoweKsefMapper fakturyZaliczkoweKsefMapper;
    private final FakturaDalszaStopkaMapper dalszaStopkaMapper;
    private final FakturaDalszyKontaktMapper dalszyKontaktMapper;
    private final FakturaDalszyRachunekMapper dalszyRachunekMapper;
    private final FakturaZaplataCzesciowaMapper zaplataCzesciowaMapper;
    private final FakturaZamowienieMapper zamowienieMapper;
    private final FakturaZamowienieWierszMapper zamowienieWierszMapper;
    private final FakturaZamowienieRefMapper zamowienieRefMapper;
    private final FakturaUmowaMapper umowaMapper;
    private final FakturaDodatkowyTerminPlatnosciMapper dodatkowyTerminPlatnosciMapper;
    private final FakturaDodatkowaKorygowanaMapper dodatkowaKorygowanaMapper;
    /**
     * Key/value metadata per invoice. saveMetadata replaces the whole set, while uzupelnijMetadane
     * upserts single keys and leaves the others in place.
     */
    private final FakturaMetaMapper metaMapper;

    /**
     * Holds one row per invoice with the compressed XML in tresc and, after archiwizujXmlOffline,
     * a second compressed copy in the offline column.
     */
    private final FakturaXmlMapper xmlMapper;
    /**
     * Produces the checksum stored on the header. create and update call it only after
     * refreshDraftContextData and calculateAndFillMissingData, so the checksum covers the values
     * that are actually written.
     */
    private final InvoiceIntegrityService invoiceIntegrityService;
    /**
     * Used only by refreshDraftContextData to look up the context (seller) by the invoice's
     * context NIP.
     */
    private final KontekstService kontekstService;
    /**
     * Key under which normalizeVatRateKey groups positions whose rate is null or blank.
     * warnIfPositionsWithoutRate logs such positions when they carry an amount, since they reach
     * only the document totals.
     */
    private static final String NO_RATE_KEY = "";

    @Inject
    public FakturaServiceImpl(FakturaMapper fakturaMapper,
                              FakturaMapperService fakturaMapperService,
                              FakturaPozycjaMapper pozycjaMapper,
                              FakturaPozycjaKorektaPrzedMapper pozycjaKorektaPrzedMapper,
                              FakturaWzMapper wzMapper,
                              FakturaZaliczkowaMapper zaliczkowaMapper,
                              FakturaDodatkowyOpisMapper dodatkowyOpisMapper,
                              FakturaPodmiotTrzeciMapper podmiotTrzeciMapper,
                              FakturaRejestrMapper rejestrMapper,
                              FakturaRozliczenieObciazenieMapper obciazenieMapper,
                              FakturaRozliczenieOdliczenieMapper odliczenieMapper,
                              FakturaRachunekFaktoraMapper rachunekFaktoraMapper,
                              FakturaNrPartiiTowaruMapper nrPartiiTowaruMapper,
                              FakturaTransportMapper transportMapper,
                              FakturaZaliczkaCzesciowaMapper zaliczkaCzesciowaMapper,
                              FakturaTerminOpisMapper terminOpisMapper,
                              FakturaFakturyZaliczkoweKsefMapper fakturyZaliczkoweKsefMapper,
                              FakturaDalszaStopkaMapper dalszaStopkaMapper,
                              FakturaDalszyKontaktMapper dalszyKontaktMapper,
                              FakturaDalszyRachunekMapper dalszyRachunekMapper,
                              FakturaZaplataCzesciowaMapper zaplataCzesciowaMapper,
                              FakturaZamowienieMapper zamowienieMapper,
                              FakturaZamowienieWierszMapper zamowienieWierszMapper,
                              FakturaZamowienieRefMapper zamowienieRefMapper,
                              FakturaUmowaMapper umowaMapper,
                              FakturaDodatkowyTerminPlatnosciMapper dodatkowyTerminPlatnosciMapper,
                              FakturaDodatkowaKorygowanaMapper dodatkowaKorygowanaMapper,
                              FakturaMetaMapper metaMapper,
                              FakturaXmlMapper xmlMapper,

                              InvoiceIntegrityService invoiceIntegrityService,
                              KontekstService kontekstService) {
        this.fakturaMapper = fakturaMapper;
        this.fakturaMapperService = fakturaMapperService;
        this.pozycjaMapper = pozycjaMapper;
        this.pozycjaKorektaPrzedMapper = pozycjaKorektaPrzedMapper;
        this.wzMapper = wzMapper;
        this.zaliczkowaMapper = zaliczkowaMapper;
        this.dodatkowyOpisMapper = dodatkowyOpisMapper;
        this.podmiotTrzeciMapper = podmiotTrzeciMapper;
        this.rejestrMapper = rejestrMapper;
        this.obciazenieMapper = obciazenieMapper;
        this.odliczenieMapper = odliczenieMapper;
        this.rachunekFaktoraMapper = rachunekFaktoraMapper;
        this.nrPartiiTowaruMapper = nrPartiiTowaruMapper;
        this.transportMapper = transportMapper;
        this.zaliczkaCzesciowaMapper = zaliczkaCzesciowaMapper;
        this.terminOpisMapper = terminOpisMapper;
        this.fakturyZaliczkoweKsefMapper = fakturyZaliczkoweKsefMapper;
        this.dalszaStopkaMapper = dalszaStopkaMapper;
        this.dalszyKontaktMapper = dalszyKontaktMapper;
        this.dalszyRachunekMapper = dalszyRachunekMapper;
        this.zaplataCzesciowaMapper = zaplataCzesciowaMapper;
        this.zamowienieMapper = zamowienieMapper;
        this.zamowienieWierszMapper = zamowienieWierszMapper;
        this.zamowienieRefMapper = zamowienieRefMapper;
        this.umowaMapper = umowaMapper;
        this.dodatkowyTerminPlatnosciMapper = dodatkowyTerminPlatnosciMapper;
        this.dodatkowaKorygowanaMapper = dodatkowaKorygowanaMapper;
        this.metaMapper = metaMapper;
        this.xmlMapper = xmlMapper;
        this.invoiceIntegrityService = invoiceIntegrityService;
        this.kontekstService = kontekstService;
    }

    /**
     * Returns header rows only; positions, child collections and metadata stay as the mapper left
     * them and no amounts are recalculated.
     */
    @Override
    public List<FakturaDb> findAll() {
        return fakturaMapper.findAll();
    }

    /**
     * Issues one positions query plus one query per child table for every invoice. Unlike
     * findAllByNip it neither recalculates amounts nor loads metadata.
     */
    @Override
    public List<FakturaDb> findAllWithPositions() {
        List<FakturaDb> faktury = fakturaMapper.findAll();
        if (faktury != null) {
            for (FakturaDb f : faktury) {
                List<FakturaPozycja> pozycje = pozycjaMapper.findAllByFakturaId(f.getId());
                // A null result skips setAll, so the invoice keeps whatever positions the mapper
                // already put on it instead of getting an empty list.
                if (pozycje != null) {
                    f.getPozycje().setAll(pozycje);
                }
                loadSupplementaryCollections(f);
            }
        }
        return faktury;
    }

    @Override
    @Transactional
    public List<FakturaDb> findAllByNip(String kontekstNip) {
        List<FakturaDb> faktury = fakturaMapper.findAllForNip(kontekstNip);
        enrichInvoicesWithDetails(faktury);
        return faktury;
    }

    @Override
    public List<FakturaDb> findUnsentSalesInvoices(String kontekstNip) {
        // A null or blank context short-circuits to an immutable empty list without querying.
        // Otherwise the NIP is normalised, so differently formatted inputs of the same tax id hit
        // the same rows.
        if (kontekstNip == null || kontekstNip.isBlank()) {
            return List.of();
        }
        return fakturaMapper.findUnsentSalesInvoices(TaxIdValidator.normalize(kontekstNip));
    }

    @Override
    public long countUnsentSalesInvoices(String kontekstNip) {
        // Same guard as findUnsentSalesInvoices, returning 0 instead of an empty list. The NIP is
        // normalised the same way, so the count matches that list.
        if (kontekstNip == null || kontekstNip.isBlank()) {
            return 0;
        }
        return fakturaMapper.countUnsentSalesInvoices(TaxIdValidator.normalize(kontekstNip));
    }

    @Override
    @Transactional
    public List<FakturaDb> findOfflineDoWyslania(String kontekstNip) {
        if (kontekstNip == null || kontekstNip.isBlank()) {
            return List.of();
        }
        List<FakturaDb> faktury = fakturaMapper.findOfflineDoWyslania(TaxIdValidator.normalize(kontekstNip));
        wczytajMetadane(faktury);
        return faktury;
    }

    /**
     * Runs one metadata query per invoice; duplicate keys resolve to the last value returned,
     * because Map.put overwrites. A null list of invoices is ignored.
     */
    private void wczytajMetadane(List<FakturaDb> faktury) {
        if (faktury == null) {
            return;
        }
        for (FakturaDb faktura : faktury) {
            List<eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaMetaDb> metadane =
                    metaMapper.findAllByFakturaId(faktura.getId());
            if (metadane != null) {
                metadane.forEach(meta -> faktura.getMetadata().put(meta.getKlucz(), meta.getWartosc()));
            }
        }
    }

    @Override
    @Transactional
    public boolean archiwizujXmlOffline(long fakturaId) {
        fakturaMapper.rezerwujZapis();
        eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaXmlDb xmlDb =
                xmlMapper.findByFakturaId(fakturaId);
        if (xmlDb == null || xmlDb.getTresc() == null) {
            log.warn("Faktura {} nie ma zapisanego XML — nie ma czego zarchiwizować przed korektą techniczną",
                    fakturaId);
            return false;
        }
        // An existing offline copy is kept as is, so repeated calls never overwrite the first
        // archived version; they just return false.
        if (xmlDb.getTrescOffline() != null) {
            return false;
        }
        eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaXmlDb archiwum =
                new eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaXmlDb(fakturaId, xmlDb.getTresc());
        boolean zapisano = xmlMapper.archiwizujTrescOffline(archiwum) > 0;
        if (zapisano) {
            log.info("Zarchiwizowano dokument wystawiony offline dla faktury {} przed korektą techniczną", fakturaId);
        }
        return zapisano;
    }

    @Override
    public String getOfflineXmlContent(long fakturaId) {
        eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaXmlDb xmlDb =
                xmlMapper.findByFakturaId(fakturaId);
        if (xmlDb == null || xmlDb.getTrescOffline() == null) {
            return null;
        }
        return gzipDecompress(xmlDb.getTrescOffline());
    }

    @Override
    public long countOfflineDoWyslania(String kontekstNip) {
        if (kontekstNip == null || kontekstNip.isBlank()) {
            return 0;
        }
        return fakturaMapper.countOfflineDoWyslania(TaxIdValidator.normalize(kontekstNip));
    }

    @Override
    public List<FakturaDb> findSettleableAdvanceInvoices(String kontekstNip) {
        if (kontekstNip == null || kontekstNip.isBlank()) {
            return List.of();
        }
        return fakturaMapper.findSettleableAdvanceInvoices(TaxIdValidator.normalize(kontekstNip));
    }

    @Override
    public eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb findAdvanceInvoiceByNumber(String numerFaktury, String kontekstNip) {
        if (numerFaktury == null || numerFaktury.isBlank()
                || kontekstNip == null || kontekstNip.isBlank()) {
            return null;
        }
        return fakturaMapper.findAdvanceInvoiceByNumber(numerFaktury.trim(), TaxIdValidator.normalize(kontekstNip));
    }

    @Override
    @Transactional
    public PageResult<FakturaDb> findByCriteria(FakturaSearchCriteria criteria) {
        if (criteria == null || criteria.getKontekstNip() == null || criteria.getKontekstNip().isBlank()) {
            // With no usable context the page number is fixed at 1 whatever the criteria asked
            // for, because there are no results to page through.
            return new PageResult<>(List.of(), 0, 1, criteria == null ? 25 : criteria.resolvedPageSize());
        }
        long total = fakturaMapper.countByCriteria(criteria);
        // A zero count returns the requested page number with no rows, so the caller can still
        // show which page it was on.
        if (total == 0) {
            return new PageResult<>(List.of(), 0, criteria.resolvedPageNumber(), criteria.resolvedPageSize());
        }
        List<FakturaDb> faktury = fakturaMapper.findByCriteria(criteria);
        enrichInvoicesWithDetails(faktury);
        return new PageResult<>(faktury, total, criteria.resolvedPageNumber(), criteria.resolvedPageSize());
    }

    @Override
    @Transactional
    public PageResult<FakturaDb> findNaglowkiByCriteria(FakturaSearchCriteria criteria) {
        if (criteria == null || criteria.getKontekstNip() == null || criteria.getKontekstNip().isBlank()) {
            return new PageResult<>(List.of(), 0, 1, criteria == null ? 25 : criteria.resolvedPageSize());
        }
        long total = fakturaMapper.countByCriteria(criteria);
        if (total == 0) {
            return new PageResult<>(List.of(), 0, criteria.resolvedPageNumber(), criteria.resolvedPageSize());
        }
        List<FakturaDb> faktury = fakturaMapper.findByCriteria(criteria);
        wczytajDaneKwotNaglowka(faktury);
        return new PageResult<>(faktury, total, criteria.resolvedPageNumber(), criteria.resolvedPageSize());
    }

    /**
     * Wsadowo wczytuje dane potrzebne do kwot nagłówka: pozycje, pozycje przed korektą,
     * obciążenia, odliczenia i metadane.
     */
    private void wczytajDaneKwotNaglowka(List<FakturaDb> faktury) {
        // Nothing to load for a null or empty page, which also avoids an IN query with an empty id
        // list.
        if (faktury == null || faktury.isEmpty()) {
            return;
        }
        // Each table is queried once for the whole page. For 25 invoices that is five queries,
        // where enrichInvoicesWithDetails would run several dozen per invoice.
        List<Long> ids = faktury.stream().map(FakturaDb::getId).toList();
        Map<Long, List<FakturaPozycja>> pozycje = grupujPoFakturze(
                pozycjaMapper.findAllByFakturaIds(ids), FakturaPozycja::getFakturaId);
        Map<Long, List<FakturaPozycja>> przed = grupujPoFakturze(
                pozycjaKorektaPrzedMapper.findAllByFakturaIds(ids), FakturaPozycja::getFakturaId);
        Map<Long, List<FakturaRozliczenieObciazenieMapper.Wiersz>> obciazenia = grupujPoFakturze(
                obciazenieMapper.findAllByFakturaIds(ids), FakturaRozliczenieObciazenieMapper.Wiersz::getIdFaktury);
        Map<Long, List<FakturaRozliczenieOdliczenieMapper.Wiersz>> odliczenia = grupujPoFakturze(
                odliczenieMapper.findAllByFakturaIds(ids), FakturaRozliczenieOdliczenieMapper.Wiersz::getIdFaktury);
        Map<Long, List<eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaMetaDb>> metadane = grupujPoFakturze(
                metaMapper.findAllByFakturaIds(ids), meta -> meta.getIdFaktury());
        // A missing group falls back to an empty list, so setAll clears any stale collection on
        // the invoice rather than leaving old rows in place.
        for (FakturaDb faktura : faktury) {
            long id = faktura.getId();
            faktura.getPozycje().setAll(pozycje.getOrDefault(id, List.of()));
            faktura.getPozycjePrzedKorekta().setAll(przed.getOrDefault(id, List.of()));
            faktura.getObciazenia().setAll(obciazenia.getOrDefault(id, List.of()).stream()
                    .map(FakturaRozliczenieObciazenieMapper.Wiersz::obciazenie).toList());
            faktura.getOdliczenia().setAll(odliczenia.getOrDefault(id, List.of()).stream()
                    .map(FakturaRozliczenieOdliczenieMapper.Wiersz::odliczenie).toList());
            // Runs in read mode (sciezkaZapisu false), so kwotyNieznane flags keep their stored
            // values. It comes after positions, pre-correction positions, charges and deductions
            // are set because those feed the totals, and before metadata, which the calculation
            // does not read.
            calculateAndFillMissingData(faktura, false);
            metadane.getOrDefault(id, List.of())
                    .forEach(meta -> faktura.getMetadata().put(meta.getKlucz(), meta.getWartosc()));
        }
    }

    /**
     * Groups rows into a HashMap by the invoice id the extractor yields, keeping the mapper's
     * order within each group. For rows with ids 7, 9, 7 the result is {7: [first, third], 9:
     * [second]}; a null input gives an empty map.
     */
    private static <T> Map<Long, List<T>> grupujPoFakturze(List<T> wiersze,
                                                           ToLongFunction<T> idFaktury) {
        Map<Long, List<T>> wynik = new HashMap<>();
        if (wiersze != null) {
            for (T wiersz : wiersze) {
                wynik.computeIfAbsent(idFaktury.applyAsLong(wiersz), k -> new ArrayList<>()).add(wiersz);
            }
        }
        return wynik;
    }

    @Override
    public FakturaAggregates aggregateByCriteria(FakturaSearchCriteria criteria) {
        if (criteria == null || criteria.getKontekstNip() == null || criteria.getKontekstNip().isBlank()) {
            return FakturaAggregates.empty();
        }
        FakturaAggregates aggregates = fakturaMapper.aggregateByCriteria(criteria);
        return aggregates != null ? aggregates : FakturaAggregates.empty();
    }

    @Override
    public List<eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZestawienieRow> zestawienie(FakturaSearchCriteria criteria) {
        if (criteria == null || criteria.getKontekstNip() == null || criteria.getKontekstNip().isBlank()) {
            return List.of();
        }
        return fakturaMapper.zestawienieByCriteria(criteria);
    }

    @Override
    public List<eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZestawienieRozRow> rozliczeniaZestawienia(FakturaSearchCriteria criteria) {
        if (criteria == null || criteria.getKontekstNip() == null || criteria.getKontekstNip().isBlank()) {
            return List.of();
        }
        return fakturaMapper.rozliczeniaZestawieniaByCriteria(criteria);
    }

    @Override
    public List<eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontrahentRow> tozsamosciKontrahentow(FakturaSearchCriteria criteria) {
        if (bezKontekstu(criteria)) {
            return List.of();
        }
        return fakturaMapper.tozsamosciKontrahentowByCriteria(criteria);
    }

    @Override
    public List<eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontrahentSumyRow> sumyKontrahentow(FakturaSearchCriteria criteria) {
        if (bezKontekstu(criteria)) {
            return List.of();
        }
        return fakturaMapper.sumyKontrahentowByCriteria(criteria);
    }

    @Override
    public List<eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontrahentDokumentRow> kontrahenciDokumentow(FakturaSearchCriteria criteria) {
        if (bezKontekstu(criteria)) {
            return List.of();
        }
        return fakturaMapper.kontrahenciDokumentowByCriteria(criteria);
    }

    /**
     * True when criteria, its context NIP or that NIP's content is missing; the inline checks in
     * the other criteria methods test the same three conditions.
     */
    private static boolean bezKontekstu(FakturaSearchCriteria criteria) {
        return criteria == null || criteria.getKontekstNip() == null || criteria.getKontekstNip().isBlank();
    }

    @Override
    public FakturaChartData chartDataByCriteria(FakturaSearchCriteria criteria) {
        if (criteria == null || criteria.getKontekstNip() == null || criteria.getKontekstNip().isBlank()) {
            return FakturaChartData.empty();
        }
        ChartTotalsRow totals = fakturaMapper.chartTotalsByCriteria(criteria);
        List<ChartMonthlyRow> monthlyRows = fakturaMapper.chartMonthlyByCriteria(criteria);

        java.math.BigDecimal salesNetto = totals != null && totals.getSalesNetto() != null
                ? totals.getSalesNetto() : java.math.BigDecimal.ZERO;
        java.math.BigDecimal purchasesNetto = totals != null && totals.getPurchasesNetto() != null
                ? totals.getPurchasesNetto() : java.math.BigDecimal.ZERO;
        List<FakturaChartData.MonthlyPoint> monthly = monthlyRows == null ? List.of() : monthlyRows.stream()
                .map(r -> new FakturaChartData.MonthlyPoint(r.getMonth(),
                        r.getRevenue() != null ? r.getRevenue() : java.math.BigDecimal.ZERO,
                        r.getCosts() != null ? r.getCosts() : java.math.BigDecimal.ZERO))
                .toList();
        return new FakturaChartData(salesNetto, purchasesNetto, monthly);
    }

    /**
     * Per invoice it loads positions and metadata, then every child collection, then recalculates
     * in read mode, so the calculation sees charges, deductions and pre-correction positions.
     * Metadata is copied last.
     */
    private void enrichInvoicesWithDetails(List<FakturaDb> faktury) {
        if (faktury != null) {
            faktury.forEach(fakturaDb -> {
                List<FakturaPozycja> pozycje = pozycjaMapper.findAllByFakturaId(fakturaDb.getId());
                List<eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaMetaDb> metadata =
                        metaMapper.findAllByFakturaId(fakturaDb.getId());
                fakturaDb.getPozycje().setAll(pozycje);
                loadSupplementaryCollections(fakturaDb);
                calculateAndFillMissingData(fakturaDb, false);

                // Only non-empty metadata is copied; existing keys in the invoice's map are
                // overwritten, others are kept.
                if (metadata != null && !metadata.isEmpty()) {
                    metadata.forEach(meta -> fakturaDb.getMetadata().put(meta.getKlucz(), meta.getWartosc()));
                }
            });
        }
    }

    @Override
    public FakturaDb findByNumerFakturyAndSprzedawca(String numerFaktury, String sprzedawcaNip, String kontekstNip) {
        return fakturaMapper.findByNumerFakturyAndSprzedawca(numerFaktury, sprzedawcaNip, kontekstNip);
    }

    @Override
    public List<FakturaDb> findAllByNumerFakturyAndSprzedawca(String numerFaktury, String sprzedawcaNip, String kontekstNip) {
        return fakturaMapper.findAllByNumerFakturyAndSprzedawca(numerFaktury, sprzedawcaNip, kontekstNip);
    }

    @Override
    public FakturaDb findByNumerFakturyAndKontekst(String numerFaktury, String kontekstNip) {
        return fakturaMapper.findByNumerFakturyAndKontekst(numerFaktury, kontekstNip);
    }

    @Override
    @Transactional
    public FakturaDb findByNumerKsef(String numerKsef, String kontekstNip) {
        return fakturaMapper.findByNumerKsef(numerKsef, kontekstNip);
    }


    @Override
    @Transactional
    public FakturaDb findById(long id) {
        FakturaDb faktura = fakturaMapper.findById(id);
        if (faktura != null) {
            java.util.List<FakturaPozycja> pozycje = pozycjaMapper.findAllByFakturaId(id);
            java.util.List<eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaMetaDb> metadata =
                    metaMapper.findAllByFakturaId(id);
            // A null positions list leaves the header's own list untouched instead of clearing it.
            if (pozycje != null) faktura.getPozycje().setAll(pozycje);
            loadSupplementaryCollections(faktura);
            if (metadata != null && !metadata.isEmpty()) {
                metadata.forEach(meta -> faktura.getMetadata().put(meta.getKlucz(), meta.getWartosc()));
            }
        }
        return faktura;
    }

    @Override
    public FakturaDb loadForOutput(FakturaDb fakturaDb) {
        // For a saved invoice (id > 0) the freshly loaded copy is used, and the argument serves
        // only as a fallback when the id is 0 or the row is gone. Drafts then get seller and
        // register data from the current context; the object being mutated is the loaded copy, not
        // the caller's.
        if (fakturaDb == null) {
            return null;
        }
        FakturaDb resolved = fakturaDb;
        if (fakturaDb.getId() > 0) {
            FakturaDb persisted = findById(fakturaDb.getId());
            if (persisted != null) {
                resolved = persisted;
            }
        }
        return refreshDraftContextData(resolved);
    }

    /**
     * Dla szkicu generuje XML z bieżących danych, dla pozostałych faktur zwraca zapisany XML.
     */
    @Override
    public String getXmlContent(long fakturaId) {
        FakturaDb faktura = findById(fakturaId);
        if (faktura != null && faktura.getLocalStatus() == LocalStatus.DRAFT) {
            FakturaDb resolved = loadForOutput(faktura);
            try {
                return fakturaMapperService.toXml(fakturaMapperService.mapToFakturaJAXB(resolved));
            } catch (JAXBException e) {
                throw new IllegalStateException("Nie udało się wygenerować XML dla faktury " + fakturaId, e);
            }
        }
        return getStoredXmlContent(fakturaId);
    }

    @Override
    public String getStoredXmlContent(long fakturaId) {
        eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaXmlDb xmlDb = xmlMapper.findByFakturaId(fakturaId);
        if (xmlDb != null && xmlDb.getTresc() != null) {
            return gzipDecompress(xmlDb.getTresc());
        }
        return null;
    }

    @Override
    public List<FakturaDb> findKorektyFaktury(String kontekstNip, String numerKsef, String numerFaktury, java.time.LocalDate dataWystawienia) {
        return fakturaMapper.findKorektyFaktury(kontekstNip,
                (numerKsef != null && !numerKsef.isBlank()) ? numerKsef : null,
                (numerFaktury != null && !numerFaktury.isBlank()) ? numerFaktury : null,
                dataWystawienia);
    }


    @Override
    @Transactional
    public FakturaDb create(FakturaDb entity) {
        fakturaMapper.rezerwujZapis();
        refreshDraftContextData(entity);
        warnIfPositionsWithoutRate(entity);
        calculateAndFillMissingData(entity, true);
        String checksum = invoiceIntegrityService.calculateChecksum(entity);
        // This logs the id as it is before the insert, so for a new entity it is not yet the
        // stored id.
        log.debug("Calculated checksum for invoice {}: {}", entity.getId(), checksum);
        entity.setChecksum(checksum);
        fakturaMapper.create(entity);
        savePositions(entity, entity.getId());
        // Pre-correction positions are written to their own table with stanPrzed forced to true;
        // metadata is saved last so it refers to the final id.
        savePrzedKorekta(entity, entity.getId());
        saveSupplementaryCollections(entity);
        saveMetadata(entity);
        return entity;
    }

    @Override
    @Transactional
    public FakturaDb create(FakturaDb entity, String xmlContent) {
        create(entity);
        if (xmlContent != null && !xmlContent.isBlank()) {
            byte[] compressed = gzipCompress(xmlContent);
            eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaXmlDb xmlDb =
                new eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaXmlDb(entity.getId(), compressed);
            xmlMapper.create(xmlDb);
        }
        return entity;
    }

    @Override
    @Transactional
    public FakturaDb update(FakturaDb entity) {
        fakturaMapper.rezerwujZapis();
        refreshDraftContextData(entity);
        warnIfPositionsWithoutRate(entity);
        calculateAndFillMissingData(entity, true);
        String newChecksum = invoiceIntegrityService.calculateChecksum(entity);
        log.debug("Calculated checksum for invoice {}: {}", entity.getId(), newChecksum);
        log.debug("Checksum before update: {}", entity.getChecksum());
        log.debug("Checksum after update: {}", newChecksum);
        if (entity.getChecksum() != null) {
            log.debug("Is checksum changed? {}", !entity.getChecksum().equals(newChecksum));
        }
        entity.setChecksum(newChecksum);

        // The header is updated in place. Every dependent table is then cleared and rewritten from
        // the entity, so anything missing from the in-memory lists disappears from the database.
        fakturaMapper.update(entity);
        pozycjaMapper.deleteAllByFakturaId(entity.getId());
        pozycjaKorektaPrzedMapper.deleteAllByFakturaId(entity.getId());
        // kopiujPozycjeDoZapisu leaves the position id unset, so reinserted positions become new
        // rows rather than updates of the deleted ones.
        savePositions(entity, entity.getId());
        savePrzedKorekta(entity, entity.getId());
        deleteSupplementaryCollections(entity.getId());
        saveSupplementaryCollections(entity);
        // If the entity's metadata map is empty, saveMetadata returns early and the stored
        // metadata survives the update.
        saveMetadata(entity);
        return entity;
    }

    @Override
    @Transactional
    public FakturaDb update(FakturaDb entity, Faktura fakturaXmlModel) throws JAXBException {
        fakturaMapper.rezerwujZapis();
        FakturaDb fakturaDb = fakturaMapperService.mapToFakturaDb(fakturaXmlModel, entity);
        return update(fakturaDb, fakturaMapperService.toXml(fakturaXmlModel));
    }

    @Override
    @Transactional
    public FakturaDb update(FakturaDb entity, String xmlContent) {
        update(entity);
        if (xmlContent != null && !xmlContent.isBlank()) {
            byte[] compressed = gzipCompress(xmlContent);
            eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaXmlDb xmlDb =
                new eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaXmlDb(entity.getId(), compressed);
            if (xmlMapper.existsByFakturaId(entity.getId())) {
                xmlMapper.update(xmlDb);
            } else {
                xmlMapper.create(xmlDb);
            }
        }
        return entity;
    }

    /**
     * Aktualizuje wyłącznie lokalnie edytowalne dane księgowe faktury.
     */
    @Override
    @Transactional
    public void updateLocalAccountingFields(FakturaDb entity) {
        // Rejects null and unsaved invoices (id ≤ 0). Only the paid flag, the accountant note, the
        // fixed-asset flag and the two correction amounts are passed on; amounts, checksum,
        // positions and XML stay as stored.
        if (entity == null || entity.getId() <= 0) {
            throw new IllegalArgumentException("Nie można zapisać lokalnych pól: faktura bez ID.");
        }
        fakturaMapper.updateLocalAccountingFields(
                entity.getId(),
                entity.isOplacona(),
                entity.getOpisDlaKsiegowej(),
                entity.isSrodekTrwaly(),
                entity.getKwotaKorektyNaliczonegoSt(),
                entity.getKwotaKorektyNaliczonegoPozostale()
        );
    }

    /**
     * Masowo ustawia rodzaj obowiązku podatkowego; `null` cofa wskazanie.
     *
     * @param fakturaIds   identyfikatory faktur
     * @param rodzaj       wybrany rodzaj obowiązku (`null` = cofnięcie wskazania)
     * @param wyczyscDateObowiazku czy wyczyścić datę powstania obowiązku
     * @return liczba realnie zmodyfikowanych faktur
     */
    @Override
    @Transactional
    public int updateRodzajObowiazkuPodatkowego(List<Long> fakturaIds, RodzajObowiazkuPodatkowego rodzaj,
                                         boolean wyczyscDateObowiazku) {
        // Stores the enum's name, or null to withdraw the choice, and the flag picks the mapper
        // variant that also clears the obligation date. For ids [3, null, -1, 5] only 3 and 5
        // reach the mapper, and the result counts only the calls that report a modified row.
        if (fakturaIds == null || fakturaIds.isEmpty()) {
            return 0;
        }
        String wartosc = rodzaj == null ? null : rodzaj.name();
        int zapisane = 0;
        for (Long id : fakturaIds) {
            if (id == null || id <= 0) {
                continue;
            }
            int zmodyfikowane = wyczyscDateObowiazku
                    ? fakturaMapper.updateRodzajObowiazkuPodatkowegoCzyszczacDate(id, wartosc)
                    : fakturaMapper.updateRodzajObowiazkuPodatkowego(id, wartosc);
            if (zmodyfikowane > 0) {
                zapisane++;
            }
        }
        log.info("Ustawiono rodzaj obowiązku podatkowego ({}) dla {} faktur; czyszczenie daty: {}",
                wartosc == null ? "brak wskazania" : wartosc, zapisane, wyczyscDateObowiazku);
        return zapisane;
    }

    /**
     * Przyjmuje podpowiedzi rodzaju obowiązku podatkowego dla faktur, których rodzaj
     * nie został jeszcze rozstrzygnięty.
     *
     * @return liczba faktur, które faktycznie dostały rodzaj z podpowiedzi
     */
    @Override
    @Transactional
    public int przyjmijPodpowiedziRodzajuObowiazku(java.util.Map<RodzajObowiazkuPodatkowego, List<Long>> grupy) {
        // Each group's enum name is written only where the invoice's obligation type is still
        // undecided, which the mapper's conditional update enforces. Groups with a null key or
        // list are skipped.
        if (grupy == null || grupy.isEmpty()) {
            return 0;
        }
        int zapisane = 0;
        int wszystkie = 0;
        for (java.util.Map.Entry<RodzajObowiazkuPodatkowego, List<Long>> grupa : grupy.entrySet()) {
            if (grupa.getKey() == null || grupa.getValue() == null) {
                continue;
            }
            for (Long id : grupa.getValue()) {
                if (id == null || id <= 0) {
                    continue;
                }
                // wszystkie counts every valid id tried and zapisane only those actually changed.
                // For 10 ids with 7 updates the log reads 7 of 10, the other 3 having been decided
                // meanwhile.
                wszystkie++;
                int zmodyfikowane = fakturaMapper.updateRodzajObowiazkuPodatkowegoGdyNierozstrzygniety(
                        id, grupa.getKey().name());
                if (zmodyfikowane > 0) {
                    zapisane++;
                }
            }
        }
        log.info("Przyjęto podpowiedzi rodzaju obowiązku podatkowego dla {} z {} faktur; pozostałe rozstrzygnięto w międzyczasie",
                zapisane, wszystkie);
        return zapisane;
    }

    @Override
    @Transactional
    public void delete(FakturaDb fakturaDbDomain) {
        fakturaMapper.delete(fakturaDbDomain.getId());
    }

    /**
     * Dla szkicu odświeża dane sprzedawcy i rejestrów z bieżącego kontekstu.
     */
    private FakturaDb refreshDraftContextData(FakturaDb fakturaDb) {
        // Non-drafts, drafts without a context NIP and drafts whose context cannot be found are
        // returned untouched. The same instance is returned in every case, mutated only for
        // drafts.
        if (fakturaDb == null || fakturaDb.getLocalStatus() != LocalStatus.DRAFT) {
            return fakturaDb;
        }
        String kontekstNip = fakturaDb.getKontekstNip();
        if (kontekstNip == null || kontekstNip.isBlank()) {
            return fakturaDb;
        }
        Kontekst kontekst = kontekstService.findByNip(kontekstNip);
        if (kontekst == null) {
            return fakturaDb;
        }

        // Seller identity, contacts, both addresses and the footer are overwritten from the
        // context. The EU prefix is marked as not coming from the source document, since it now
        // comes from the context.
        fakturaDb.setSprzedawcaNip(kontekst.getNip());
        fakturaDb.setSprzedawcaNazwa(kontekst.getNazwa());
        fakturaDb.setSprzedawcaPrefiksUe(kontekst.getPrefiksPodatnika());
        fakturaDb.setSprzedawcaPrefiksZeZrodla(false);
        fakturaDb.setSprzedawcaNrEori(kontekst.getNrEori());
        fakturaDb.ustawKontaktSprzedawcy(kontekst.getEmail(), kontekst.getTelefon());
        fakturaDb.setSprzedawcaAdresKodKraju(kontekst.getAdresKodKraju());
        fakturaDb.setSprzedawcaAdresL1(kontekst.getAdresL1());
        fakturaDb.setSprzedawcaAdresL2(kontekst.getAdresL2());
        fakturaDb.setSprzedawcaAdresGln(kontekst.getAdresGln());
        fakturaDb.setSprzedawcaKorespKodKraju(kontekst.getAdresKorespKodKraju());
        fakturaDb.setSprzedawcaKorespL1(kontekst.getAdresKorespL1());
        fakturaDb.setSprzedawcaKorespL2(kontekst.getAdresKorespL2());
        fakturaDb.setSprzedawcaKorespGln(kontekst.getAdresKorespGln());
        fakturaDb.setStopkaFaktury(kontekst.getStopkaFaktury());
        // Further footers are cleared so that only the context's single footer remains on a draft.
        fakturaDb.getDalszeStopkiFaktury().clear();

        // The register list is replaced with a new observable list holding either one copy of the
        // context's register data or nothing. Any register entries edited on the draft are
        // therefore discarded.
        if (hasKontekstRegisterData(kontekst)) {
            fakturaDb.setRejestry(FXCollections.observableArrayList(copyRegister(kontekst)));
        } else {
            fakturaDb.setRejestry(FXCollections.observableArrayList());
        }

        return fakturaDb;
    }

    private FakturaRejestr copyRegister(Kontekst kontekst) {
        // Builds a fresh register without an invoice id; saveSupplementaryCollections assigns the
        // id when it stores the register.
        FakturaRejestr copy = new FakturaRejestr();
        copy.setPelnaNazwa(kontekst.getRejestrPelnaNazwa());
        copy.setKrs(kontekst.getRejestrKrs());
        copy.setRegon(kontekst.getRejestrRegon());
        copy.setBdo(kontekst.getRejestrBdo());
        return copy;
    }

    private boolean hasKontekstRegisterData(Kontekst kontekst) {
        // True when at least one of the four register fields has non-blank text; an all-blank
        // context register yields an empty list instead of an empty entry.
        return hasText(kontekst.getRejestrPelnaNazwa())
            || hasText(kontekst.getRejestrKrs())
            || hasText(kontekst.getRejestrRegon())
            || hasText(kontekst.getRejestrBdo());
    }

    private boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Uzupełnia brakujące kwoty pozycji oraz kubełki stawek i sumy nagłówka faktury.
     */
    private void calculateAndFillMissingData(FakturaDb faktura, boolean sciezkaZapisu) {
        // Without positions the header buckets are the only source. Sums come from them when they
        // reconcile with the total amount, otherwise ustawSumyBezPozycji decides, and nothing else
        // (total, payable, charges) is recalculated.
        if (faktura.getPozycje() == null || faktura.getPozycje().isEmpty()) {
            if (!ustawSumyZNaglowkaDokumentu(faktura)) {
                ustawSumyBezPozycji(faktura);
            }
            return;
        }

        // A missing mode is treated as FROM_NET, so amounts are derived from net prices by
        // default.
        VatCalculationMode mode = faktura.getVatCalculationMode() == null
                ? VatCalculationMode.FROM_NET : faktura.getVatCalculationMode();
        Map<String, BigDecimal> nettoByRate = new HashMap<>();
        Map<String, BigDecimal> vatByRate = new HashMap<>();
        BigDecimal totalNetto = BigDecimal.ZERO;
        BigDecimal totalVat = BigDecimal.ZERO;
        BigDecimal totalBrutto = BigDecimal.ZERO;

        for (FakturaPozycja poz : faktura.getPozycje()) {
            // A missing quantity is stored back as zero so later multiplications and the saved
            // position never see null, whereas a missing discount is only treated as zero here.
            BigDecimal quantity = poz.getIlosc() == null ? BigDecimal.ZERO : poz.getIlosc();
            BigDecimal discount = poz.getKwotaOpustu() == null ? BigDecimal.ZERO : poz.getKwotaOpustu();
            poz.setIlosc(quantity);
            // Records whether the source supplied a net or gross line total before any derived
            // value is written, for the kwotyNieznane rule below.
            boolean zrodloPodaloKwoty = poz.getWartoscNetto() != null || poz.getWartoscBrutto() != null;
            boolean hasNetUnit = poz.getCenaNetto() != null;
            boolean hasGrossUnit = poz.getCenaBrutto() != null;
            boolean hasNetTotal = poz.getWartoscNetto() != null;
            boolean hasVatTotal = poz.getKwotaVat() != null;
            boolean hasGrossTotal = poz.getWartoscBrutto() != null;

            // Brakującą cenę jednostkową wyliczamy z drugiej, w kolejności zależnej od trybu liczenia VAT.
            if (mode == VatCalculationMode.FROM_GROSS) {
                if (!hasGrossUnit && hasNetUnit) {
                    poz.setCenaBrutto(InvoicePriceHelper.grossUnitPriceFromNet(poz.getCenaNetto(), poz.getStawkaVat()));
                    hasGrossUnit = true;
                }
                if (!hasNetUnit && hasGrossUnit) {
                    poz.setCenaNetto(InvoicePriceHelper.netUnitPriceFromGross(poz.getCenaBrutto(), poz.getStawkaVat()));
                    hasNetUnit = true;
                }
            } else {
                if (!hasNetUnit && hasGrossUnit) {
                    poz.setCenaNetto(InvoicePriceHelper.netUnitPriceFromGross(poz.getCenaBrutto(), poz.getStawkaVat()));
                    hasNetUnit = true;
                }
                if (!hasGrossUnit && hasNetUnit) {
                    // In FROM_NET a derived gross unit price goes through setCenaBruttoPoliczona,
                    // whereas the FROM_GROSS branch uses setCenaBrutto.
                    poz.setCenaBruttoPoliczona(InvoicePriceHelper.grossUnitPriceFromNet(poz.getCenaNetto(),
                            poz.getStawkaVat()));
                    hasGrossUnit = true;
                }
            }

            BigDecimal wartoscNetto;
            BigDecimal kwotaVat;
            BigDecimal wartoscBrutto;
            // Totals precedence: all three given are kept; a gross total fills VAT and then net; a
            // net total fills VAT and then gross; otherwise unit price times quantity minus
            // discount in the mode's direction; failing that all zero. In FROM_NET, 2 × 10.00 −
            // 1.00 gives a net of 19.00, and if vatFromNet returns 4.37 the gross is 23.37.
            if (hasNetTotal && hasVatTotal && hasGrossTotal) {
                wartoscNetto = poz.getWartoscNetto();
                kwotaVat = poz.getKwotaVat();
                wartoscBrutto = poz.getWartoscBrutto();
            } else if (hasGrossTotal) {
                wartoscBrutto = poz.getWartoscBrutto();
                kwotaVat = hasVatTotal ? poz.getKwotaVat()
                        : InvoicePriceHelper.vatFromGross(wartoscBrutto, poz.getStawkaVat());
                wartoscNetto = hasNetTotal ? poz.getWartoscNetto()
                        : InvoicePriceHelper.roundToGrosz(wartoscBrutto.subtract(kwotaVat));
            } else if (hasNetTotal) {
                wartoscNetto = poz.getWartoscNetto();
                kwotaVat = hasVatTotal ? poz.getKwotaVat()
                        : InvoicePriceHelper.vatFromNet(wartoscNetto, poz.getStawkaVat());
                wartoscBrutto = InvoicePriceHelper.roundToGrosz(wartoscNetto.add(kwotaVat));
            } else if (mode == VatCalculationMode.FROM_GROSS && hasGrossUnit) {
                wartoscBrutto = InvoicePriceHelper.roundToGrosz(
                        InvoicePriceHelper.multiply(quantity, poz.getCenaBrutto()).subtract(discount));
                kwotaVat = InvoicePriceHelper.vatFromGross(wartoscBrutto, poz.getStawkaVat());
                wartoscNetto = InvoicePriceHelper.roundToGrosz(wartoscBrutto.subtract(kwotaVat));
            } else if (mode == VatCalculationMode.FROM_NET && hasNetUnit) {
                wartoscNetto = InvoicePriceHelper.roundToGrosz(
                        InvoicePriceHelper.multiply(quantity, poz.getCenaNetto()).subtract(discount));
                kwotaVat = InvoicePriceHelper.vatFromNet(wartoscNetto, poz.getStawkaVat());
                wartoscBrutto = InvoicePriceHelper.roundToGrosz(wartoscNetto.add(kwotaVat));
            } else {
                wartoscNetto = BigDecimal.ZERO;
                kwotaVat = BigDecimal.ZERO;
                wartoscBrutto = BigDecimal.ZERO;
            }

            // Only on the save path: a position is marked as having unknown amounts when the
            // source gave neither net nor gross total, or when it was already marked and all three
            // computed amounts are zero.
            if (sciezkaZapisu) {
                boolean kwotyZerowe = wartoscNetto.signum() == 0 && kwotaVat.signum() == 0
                        && wartoscBrutto.signum() == 0;
                poz.setKwotyNieznane(!zrodloPodaloKwoty || (poz.isKwotyNieznane() && kwotyZerowe));
            }
            poz.setWartoscNetto(wartoscNetto);
            poz.setKwotaVat(kwotaVat);
            poz.setWartoscBrutto(wartoscBrutto);
            // Runs after the totals are written, so missing unit prices can be derived back from
            // them.
            backfillUnitPricesFromTotals(poz, quantity, discount, mode);

            // Position amounts are accumulated per normalised rate key and into running totals;
            // keys "NP" and "NP2" stay separate at this point.
            String stawkaKey = normalizeVatRateKey(poz.getStawkaVat());
            nettoByRate.merge(stawkaKey, poz.getWartoscNetto(), BigDecimal::add);
            vatByRate.merge(stawkaKey, poz.getKwotaVat(), BigDecimal::add);
            totalNetto = totalNetto.add(poz.getWartoscNetto());
            totalVat = totalVat.add(poz.getKwotaVat());
            totalBrutto = totalBrutto.add(poz.getWartoscBrutto());
        }

        // Computed for every invoice; when present, its per-rate differences and totals replace
        // the values accumulated from the positions.
        Optional<CorrectionDeltaCalculator.CorrectionTotals> correctionDelta =
                correctionDeltaCalculator.compute(faktura);
        boolean settlementHeader = InvoiceTypeHelper.isSettlement(faktura.getRodzajFaktury());
        // For settlement invoices the rate maps are emptied, so header buckets the position sums
        // would fill receive zero instead.
        if (settlementHeader) {
            nettoByRate = new HashMap<>();
            vatByRate = new HashMap<>();
        }
        // A settlement correction takes its totals from the header buckets rather than from the
        // positions; gross is simply net plus VAT.
        if (InvoiceTypeHelper.isSettlementCorrection(faktura.getRodzajFaktury())) {
            // Dla korekty rozliczenia sumy bierzemy z kubełków nagłówka.
            totalNetto = headerNettoTotal(faktura);
            totalVat = headerVatTotal(faktura);
            totalBrutto = totalNetto.add(totalVat);
        }

        // For corrections and settlements existing header values, including zero, are kept and
        // only null fields are filled. Other invoices also refill zero fields.
        boolean fillOnlyWhenNull = InvoiceTypeHelper.isCorrection(faktura.getRodzajFaktury())
                || settlementHeader;
        // When source buckets are recorded on the invoice, none of the per-rate header fields
        // below is touched.
        boolean zeZrodla = faktura.getKubelkiZrodla() != null;

        if (correctionDelta.isPresent()) {
            CorrectionDeltaCalculator.CorrectionTotals delta = correctionDelta.get();
            // Dla korekty kubełki stawek i sumy to różnice wyliczone przez CorrectionDeltaCalculator.
            nettoByRate = correctionNettoByRate(delta);
            vatByRate = correctionVatByRate(delta);
            totalNetto = delta.totalNetto();
            totalVat = delta.totalVat();
            totalBrutto = delta.totalBrutto();
        }

        // Each bucket reads its key with zero as default. Positions at 23% with net 100.00 and
        // 19.00 give netto23 = 119.00, provided the field is null, or zero outside
        // fill-only-when-null mode.
        if (!zeZrodla && shouldUpdate(faktura.getNetto23(), fillOnlyWhenNull)) {
            faktura.setNetto23(nettoByRate.getOrDefault("23", BigDecimal.ZERO));
        }
        if (!zeZrodla && shouldUpdate(faktura.getVat23(), fillOnlyWhenNull)) {
            faktura.setVat23(vatByRate.getOrDefault("23", BigDecimal.ZERO));
        }
        if (!zeZrodla && shouldUpdate(faktura.getNetto8(), fillOnlyWhenNull)) {
            faktura.setNetto8(nettoByRate.getOrDefault("8", BigDecimal.ZERO));
        }
        if (!zeZrodla && shouldUpdate(faktura.getVat8(), fillOnlyWhenNull)) {
            faktura.setVat8(vatByRate.getOrDefault("8", BigDecimal.ZERO));
        }
        if (!zeZrodla && shouldUpdate(faktura.getNetto5(), fillOnlyWhenNull)) {
            faktura.setNetto5(nettoByRate.getOrDefault("5", BigDecimal.ZERO));
        }
        if (!zeZrodla && shouldUpdate(faktura.getVat5(), fillOnlyWhenNull)) {
            faktura.setVat5(vatByRate.getOrDefault("5", BigDecimal.ZERO));
        }
        if (!zeZrodla && shouldUpdate(faktura.getNettoZw(), fillOnlyWhenNull)) {
            faktura.setNettoZw(nettoByRate.getOrDefault("ZW", BigDecimal.ZERO));
        }
        // With NP 100.00 and NP II 30.00 the NP bucket becomes 130.00 and the NP II bucket 30.00.
        if (!zeZrodla && shouldUpdate(faktura.getNettoNp(), fillOnlyWhenNull)) {
            // Do kubełka NP wchodzą zarówno NP, jak i NP II.
            faktura.setNettoNp(nettoByRate.getOrDefault("NP", BigDecimal.ZERO)
                    .add(nettoByRate.getOrDefault("NP2", BigDecimal.ZERO)));
        }
        if (!zeZrodla && shouldUpdate(faktura.getNettoNp2(), fillOnlyWhenNull)) {
            faktura.setNettoNp2(nettoByRate.getOrDefault("NP2", BigDecimal.ZERO));
        }
        if (!zeZrodla && shouldUpdate(faktura.getNettoOo(), fillOnlyWhenNull)) {
            faktura.setNettoOo(nettoByRate.getOrDefault("OO", BigDecimal.ZERO));
        }
        if (!zeZrodla && shouldUpdate(faktura.getNetto0Kraj(), fillOnlyWhenNull)) {
            faktura.setNetto0Kraj(nettoByRate.getOrDefault("0", BigDecimal.ZERO));
        }
        if (!zeZrodla && shouldUpdate(faktura.getNettoWdt(), fillOnlyWhenNull)) {
            faktura.setNettoWdt(nettoByRate.getOrDefault("WDT", BigDecimal.ZERO));
        }
        if (!zeZrodla && shouldUpdate(faktura.getNettoEksport(), fillOnlyWhenNull)) {
            faktura.setNettoEksport(nettoByRate.getOrDefault("EKSPORT", BigDecimal.ZERO));
        }

        // For corrections and settlements the sums are taken from the header buckets. An amount
        // without a rate from the correction delta is added in only when the buckets alone miss
        // the total amount by more than 0.05 and with it land within 0.05.
        if (fillOnlyWhenNull) {
            BigDecimal headerNetto = headerNettoTotal(faktura);
            BigDecimal headerVat = headerVatTotal(faktura);
            BigDecimal bezStawkiNetto = correctionDelta.map(CorrectionDeltaCalculator.CorrectionTotals::nBezStawki)
                    .orElse(BigDecimal.ZERO);
            BigDecimal bezStawkiVat = correctionDelta.map(CorrectionDeltaCalculator.CorrectionTotals::vBezStawki)
                    .orElse(BigDecimal.ZERO);
            BigDecimal bezStawki = bezStawkiNetto.add(bezStawkiVat);
            BigDecimal kwotaOgol = faktura.getKwotaOgol();
            BigDecimal tolerancja = new BigDecimal("0.05");
            // Example: header net 100.00, VAT 23.00, no-rate delta 50.00 net and 0 VAT, total
            // 173.00. 123.00 is 50.00 off, but 173.00 matches, so the header net sum becomes
            // 150.00.
            boolean naglowekPomijaKwoteBezStawki = bezStawki.signum() != 0
                    && kwotaOgol != null
                    && headerNetto.add(headerVat).subtract(kwotaOgol).abs().compareTo(tolerancja) > 0
                    && headerNetto.add(headerVat).add(bezStawki).subtract(kwotaOgol).abs().compareTo(tolerancja) <= 0;
            if (naglowekPomijaKwoteBezStawki) {
                headerNetto = headerNetto.add(bezStawkiNetto);
                headerVat = headerVat.add(bezStawkiVat);
            }
            faktura.setSumaNetto(headerNetto);
            faktura.setSumaVat(headerVat);
        }

        // Sumy z kubełków nagłówka mają pierwszeństwo przed sumami z pozycji.
        boolean sumyZNaglowka = ustawSumyZNaglowkaDokumentu(faktura);
        if (!sumyZNaglowka && shouldUpdate(faktura.getSumaNetto(), fillOnlyWhenNull)) {
            faktura.setSumaNetto(totalNetto);
        }
        if (!sumyZNaglowka && shouldUpdate(faktura.getSumaVat(), fillOnlyWhenNull)) {
            faktura.setSumaVat(totalVat);
        }
        boolean settlementInvoice = InvoiceTypeHelper.isSettlement(faktura.getRodzajFaktury());
        // A null total amount is always filled with the gross total. Settlement invoices and
        // invoices with source buckets otherwise keep their value, and the rest follow the
        // shouldUpdate rule.
        if (faktura.getKwotaOgol() == null
                || (!settlementInvoice && !zeZrodla && shouldUpdate(faktura.getKwotaOgol(), fillOnlyWhenNull))) {
            faktura.setKwotaOgol(totalBrutto);
        }

        // Sumy obciążeń i odliczeń liczymy, chyba że przyszły ze źródła.
        BigDecimal sumaObciazen = calculateObciazeniaTotal(faktura);
        BigDecimal sumaOdliczen = calculateOdliczeniaTotal(faktura);
        if (!MapperCommons.kubelkiZrodla(faktura).contains("SumaObciazen")) {
            faktura.setSumaObciazen(sumaObciazen);
        }
        if (!MapperCommons.kubelkiZrodla(faktura).contains("SumaOdliczen")) {
            faktura.setSumaOdliczen(sumaOdliczen);
        }
        boolean doZaplatyZeZrodla = MapperCommons.kubelkiZrodla(faktura).contains("DoZaplaty");
        // Payable = total amount, or the position gross total when it is null, plus charges minus
        // deductions, rounded to the grosz: 123.00 + 10.00 − 3.00 gives 130.00. A payable amount
        // marked as coming from the source is never touched.
        if (!doZaplatyZeZrodla && shouldUpdate(faktura.getDoZaplaty(), fillOnlyWhenNull)) {
            // Podstawą jest kwota ogólna, a gdy jej brak - suma brutto pozycji.
            BigDecimal grossBase = faktura.getKwotaOgol() != null ? faktura.getKwotaOgol() : totalBrutto;
            faktura.setDoZaplaty(InvoicePriceHelper.roundToGrosz(grossBase.add(sumaObciazen).subtract(sumaOdliczen)));
        }
    }

    /**
     * Dla faktur innych niż korekty i rozliczenia, których kubełki nagłówka zgadzają się z kwotą ogólną,
     * ustawia sumy z kubełków nagłówka.
     *
     * @return czy sumy zostały ustawione z nagłówka
     */
    private boolean ustawSumyZNaglowkaDokumentu(FakturaDb faktura) {
        // Only for invoices that are neither corrections nor settlements, and only when
        // HeaderRateBuckets.rozliczaSieZKwotaOgol accepts the buckets. The return value tells the
        // caller whether to skip the position-based sums.
        String rodzaj = faktura.getRodzajFaktury();
        if (!InvoiceTypeHelper.isCorrection(rodzaj)
                && !InvoiceTypeHelper.isSettlement(rodzaj)
                && eu.ixrifen.eu.ewkadesktop.helpers.HeaderRateBuckets.rozliczaSieZKwotaOgol(faktura)) {
            ustawSumyZKubelkowNaglowka(faktura);
            return true;
        }
        return false;
    }

    /**
     * Dla faktury bez pozycji, innej niż rozliczenie, ustawia sumy z kubełków nagłówka,
     * o ile podsumowanie ma podstawy opodatkowania.
     */
    private static void ustawSumyBezPozycji(FakturaDb faktura) {
        // Settlement invoices without positions keep their stored sums; other invoices take sums
        // from the header buckets only when SpojnoscPodsumowania.maPodstawyWPodsumowaniu reports
        // tax bases in the summary.
        if (!InvoiceTypeHelper.isSettlement(faktura.getRodzajFaktury())
                && eu.ixrifen.eu.ewkadesktop.helpers.SpojnoscPodsumowania.maPodstawyWPodsumowaniu(faktura)) {
            ustawSumyZKubelkowNaglowka(faktura);
        }
    }

    private static void ustawSumyZKubelkowNaglowka(FakturaDb faktura) {
        // The margin-procedure gross sum, zero when null, is added to the net sum only. Bucket net
        // 200.00 with a margin of 50.00 gives sumaNetto 250.00, while the VAT sum comes from the
        // buckets alone.
        BigDecimal marza = faktura.getSumaBruttoMarza() == null ? BigDecimal.ZERO : faktura.getSumaBruttoMarza();
        faktura.setSumaNetto(eu.ixrifen.eu.ewkadesktop.helpers.HeaderRateBuckets.sumaNetto(faktura).add(marza));
        faktura.setSumaVat(eu.ixrifen.eu.ewkadesktop.helpers.HeaderRateBuckets.sumaVat(faktura));
    }

    /**
     * Uzupełnia brakujące ceny jednostkowe z wartości pozycji (powiększonych o opust) podzielonych przez ilość.
     */
    private void backfillUnitPricesFromTotals(FakturaPozycja poz, BigDecimal quantity, BigDecimal discount, VatCalculationMode mode) {
        // With zero or null quantity no unit price can be derived, so the position is left
        // unchanged.
        if (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        if (mode == VatCalculationMode.FROM_GROSS) {
            // The discount is added back before dividing, reversing the total calculation. Net
            // 19.00, discount 1.00 and quantity 2 give a unit net price of 10.0000.
            if (poz.getCenaBrutto() == null && poz.getWartoscBrutto() != null) {
                poz.setCenaBrutto(unitPriceFromTotal(poz.getWartoscBrutto().add(discount), quantity));
            }
            if (poz.getCenaNetto() == null && poz.getWartoscNetto() != null) {
                poz.setCenaNetto(unitPriceFromTotal(poz.getWartoscNetto().add(discount), quantity));
            }
        } else {
            if (poz.getCenaNetto() == null && poz.getWartoscNetto() != null) {
                poz.setCenaNetto(unitPriceFromTotal(poz.getWartoscNetto().add(discount), quantity));
            }
            if (poz.getCenaBrutto() == null && poz.getWartoscBrutto() != null) {
                // The FROM_NET branch again stores a derived gross unit price through
                // setCenaBruttoPoliczona, matching the unit-price step above.
                poz.setCenaBruttoPoliczona(unitPriceFromTotal(poz.getWartoscBrutto().add(discount), quantity));
            }
        }
    }

    private BigDecimal unitPriceFromTotal(BigDecimal total, BigDecimal quantity) {
        // Divides to four decimal places with HALF_UP, so 10.00 / 3 gives 3.3333. Null arguments
        // or zero quantity return null.
        if (total == null || quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        return total.divide(quantity, 4, RoundingMode.HALF_UP);
    }

    /**
     * Pole jest uzupełniane, gdy jest puste, a poza trybem "tylko puste" także gdy jest zerem.
     */
    private boolean shouldUpdate(BigDecimal value, boolean onlyWhenNull) {
        // Null always allows filling. Zero allows it only outside fill-only-when-null mode, so
        // 0.00 with onlyWhenNull false returns true and 5.00 never does.
        if (value == null) {
            return true;
        }
        return !onlyWhenNull && value.compareTo(BigDecimal.ZERO) == 0;
    }

    private BigDecimal headerNettoTotal(FakturaDb f) {
        // Sum of the net header buckets as HeaderRateBuckets computes it.
        return eu.ixrifen.eu.ewkadesktop.helpers.HeaderRateBuckets.sumaNetto(f);
    }

    private BigDecimal headerVatTotal(FakturaDb f) {
        // Sum of the VAT header buckets as HeaderRateBuckets computes it.
        return eu.ixrifen.eu.ewkadesktop.helpers.HeaderRateBuckets.sumaVat(f);
    }

    private BigDecimal zeroIfNull(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }

    private java.util.Map<String, BigDecimal> correctionNettoByRate(CorrectionDeltaCalculator.CorrectionTotals delta) {
        java.util.Map<String, BigDecimal> byRate = new java.util.HashMap<>();
        // The keys match those normalizeVatRateKey produces, so the bucket assignment code reads
        // deltas and position sums the same way.
        byRate.put("23", delta.n23());
        byRate.put("8", delta.n8());
        byRate.put("5", delta.n5());
        byRate.put("ZW", delta.nZw());
        // Delta NP obejmuje też NP II, które trafia pod osobny klucz.
        byRate.put("NP", delta.nNp().subtract(delta.nNp2()));
        byRate.put("NP2", delta.nNp2());
        byRate.put("OO", delta.nOo());
        byRate.put("0", delta.n0Kraj());
        byRate.put("WDT", delta.nWdt());
        byRate.put("EKSPORT", delta.nExp());
        return byRate;
    }

    private java.util.Map<String, BigDecimal> correctionVatByRate(CorrectionDeltaCalculator.CorrectionTotals delta) {
        // Only the 23, 8 and 5 rates carry VAT, so the other keys are absent and fall back to zero
        // when read.
        java.util.Map<String, BigDecimal> byRate = new java.util.HashMap<>();
        byRate.put("23", delta.v23());
        byRate.put("8", delta.v8());
        byRate.put("5", delta.v5());
        return byRate;
    }

    /**
     * Ostrzega w logu o pozycjach z kwotą, ale bez stawki VAT (poza procedurą marży i fakturami uproszczonymi).
     */
    private void warnIfPositionsWithoutRate(FakturaDb faktura) {
        // Runs before the calculation, so only amounts present in the input count.
        // Margin-procedure and simplified invoices are exempt, as are pre-correction lines; a line
        // counts when its rate is blank and its net value, net unit price or gross unit price is
        // nonzero. It only logs.
        if (faktura.getPozycje() == null || faktura.isProceduraMarzy()
                || InvoiceTypeHelper.isSimplified(faktura.getRodzajFaktury())) {
            return;
        }
        long bezStawki = faktura.getPozycje().stream()
                .filter(p -> p != null)
                .filter(p -> !p.isStanPrzed())
                .filter(p -> p.getStawkaVat() == null || p.getStawkaVat().isBlank())
                .filter(p -> (p.getWartoscNetto() != null && p.getWartoscNetto().signum() != 0)
                        || (p.getCenaNetto() != null && p.getCenaNetto().signum() != 0)
                        || (p.getCenaBrutto() != null && p.getCenaBrutto().signum() != 0))
                .count();
        if (bezStawki > 0) {
            log.warn("#251: faktura {} ma {} pozycji z kwotą, ale bez stawki VAT — nie "
                            + "wchodzą do żadnej stawki w nagłówku ani w JPK, wyłącznie do sum dokumentu.",
                    faktura.getNumerFaktury(), bezStawki);
        }
    }

    /**
     * Sprowadza stawkę VAT pozycji do klucza kubełka (np. "23", "ZW", "NP2").
     */
    private String normalizeVatRateKey(String stawkaVat) {
        // Null or blank rates share NO_RATE_KEY, so all such positions land in one group.
        if (stawkaVat == null || stawkaVat.isBlank()) {
            return NO_RATE_KEY;
        }
        // Trims, upper-cases with Locale.ROOT, turns a comma into a dot and removes spaces. " 23 %
        // " becomes "23", "5,5" becomes "5.5", "np ii" becomes "NP2", "NP I" becomes "NP", "zw"
        // becomes "ZW". Unrecognised text is returned in its compacted form.
        String normalized = stawkaVat.trim().toUpperCase(Locale.ROOT).replace(",", ".");
        String compact = normalized.replace(" ", "");

        // Any plain number, with an optional fraction and percent sign, becomes its digits without
        // the sign, and the decimal part is kept as written.
        if (compact.matches("^\\d+(\\.\\d+)?%?$")) {
            return compact.replace("%", "");
        }
        if (compact.equals("ZW")) {
            return "ZW";
        }
        // NP II must be checked before the general NP prefix, otherwise it would fall into the NP
        // key.
        if (compact.equals("NPII")) {
            return "NP2";
        }
        if (compact.startsWith("NP")) {
            return "NP";
        }
        if (compact.equals("OO")) {
            return "OO";
        }
        // WDT and EKSPORT match anywhere in the text, so longer labels containing them still map
        // to those keys.
        if (compact.contains("WDT")) {
            return "WDT";
        }
        if (compact.contains("EKSPORT")) {
            return "EKSPORT";
        }
        if (compact.equals("MARZA")) {
            return "MARZA";
        }
        if (compact.equals("0")) {
            return "0";
        }
        return compact;
    }

    private BigDecimal calculateObciazeniaTotal(FakturaDb faktura) {
        // Null entries and null amounts are skipped, and the sum is rounded to the grosz; an empty
        // or null list gives zero.
        if (faktura.getObciazenia() == null || faktura.getObciazenia().isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (FakturaObciazenie obciazenie : faktura.getObciazenia()) {
            if (obciazenie != null && obciazenie.getKwota() != null) {
                total = total.add(obciazenie.getKwota());
            }
        }
        return InvoicePriceHelper.roundToGrosz(total);
    }

    private BigDecimal calculateOdliczeniaTotal(FakturaDb faktura) {
        // Mirrors calculateObciazeniaTotal for deductions: nulls are skipped and the result is
        // rounded to the grosz.
        if (faktura.getOdliczenia() == null || faktura.getOdliczenia().isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (FakturaOdliczenie odliczenie : faktura.getOdliczenia()) {
            if (odliczenie != null && odliczenie.getKwota() != null) {
                total = total.add(odliczenie.getKwota());
            }
        }
        return InvoicePriceHelper.roundToGrosz(total);
    }

    private boolean hasPodmiotData(Podmiot podmiot) {
        // A third party is worth saving when any identifying text, the share, the taxpayer status
        // or the no-ID flag is set; otherwise saveSupplementaryCollections drops it.
        return podmiot != null && (
            hasText(podmiot.getNip())
                || hasText(podmiot.getNazwa())
                || hasText(podmiot.getNrID())
                || hasText(podmiot.getNrEori())
                || hasText(podmiot.getAdresL1())
                || hasText(podmiot.getAdresKorespL1())
                || hasText(podmiot.getEmail())
                || hasText(podmiot.getTelefon())
                || hasText(podmiot.getNrKlienta())
                || hasText(podmiot.getIdNabywcy())
                || hasText(podmiot.getRola())
                || hasText(podmiot.getOpisRoliInnej())
                || podmiot.getUdzial() != null
                || podmiot.getStatusInfoPodatnika() != null
                || podmiot.isBrakID()
        );
    }

    private boolean hasRejestrData(FakturaRejestr rejestr) {
        // Registers with all four fields blank are skipped on save.
        return rejestr != null && (
            hasText(rejestr.getPelnaNazwa())
                || hasText(rejestr.getKrs())
                || hasText(rejestr.getRegon())
                || hasText(rejestr.getBdo())
        );
    }

    /**
     * Identyfikatory wszystkich faktur sprzedaży o danym numerze w danym kontekście.
     */
    @Override
    public List<Long> findIdsSprzedazyONumerze(String kontekstNip, String numerFaktury) {
        // The NIP is normalised, while the invoice number is passed as given.
        return fakturaMapper.findIdsSprzedazyONumerze(TaxIdValidator.normalize(kontekstNip), numerFaktury);
    }

    @Override
    @Transactional
    public void uzupelnijMetadane(long fakturaId, java.util.Map<String, String> metadane) {
        // Upserts each pair and leaves other stored keys in place. A null map throws
        // NullPointerException.
        metadane.forEach((klucz, wartosc) -> metaMapper.upsert(fakturaId, klucz, wartosc));
    }

    @Override
    @Transactional
    public FakturaDb zapiszDokumentKsef(FakturaDb faktura, String xml, boolean nowa,
                                        java.util.Map<String, String> metadane) {
        // A new document takes the metadata into its map, so create's saveMetadata stores it
        // together with the header and XML.
        if (nowa) {
            faktura.getMetadata().putAll(metadane);
            return create(faktura, xml);
        }
        // For an existing document the map is cleared first, so update's saveMetadata returns
        // early and does not delete stored keys. The pairs are then merged in by upsert, and the
        // entity's map ends up holding only these new pairs.
        faktura.getMetadata().clear();
        update(faktura, xml);
        uzupelnijMetadane(faktura.getId(), metadane);
        faktura.getMetadata().putAll(metadane);
        return faktura;
    }

    private void saveMetadata(FakturaDb fakturaDb) {
        // An empty map leaves stored metadata as it is. Otherwise all stored keys are deleted and
        // the map written anew, so keys missing from the map disappear.
        if (fakturaDb.getMetadata() == null || fakturaDb.getMetadata().isEmpty()) {
            return;
        }
        metaMapper.deleteAll(fakturaDb.getId());
        fakturaDb.getMetadata().forEach((klucz, wartosc) ->
                metaMapper.upsert(fakturaDb.getId(), klucz, wartosc));
    }

    private void loadSupplementaryCollections(FakturaDb fakturaDb) {
        // One query per child table. Additional descriptions are loaded once and exposed both as
        // detailed rows and as a list of plain values.
        fakturaDb.getWz().setAll(wzMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getFakturyZaliczkowe().setAll(zaliczkowaMapper.findAllByFakturaId(fakturaDb.getId()));
        java.util.List<FakturaDodatkowyOpis> dodatkoweOpisy = dodatkowyOpisMapper.findAllByFakturaId(fakturaDb.getId());
        fakturaDb.getDodatkoweOpisySzczegoly().setAll(dodatkoweOpisy);
        fakturaDb.getDodatkoweOpisy().setAll(dodatkoweOpisy.stream()
                .map(FakturaDodatkowyOpis::getWartosc)
                .toList());
        fakturaDb.getPodmiotyTrzecie().setAll(podmiotTrzeciMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getRejestry().setAll(rejestrMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getObciazenia().setAll(obciazenieMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getOdliczenia().setAll(odliczenieMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getRachunkiFaktora().setAll(rachunekFaktoraMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getDalszeRachunkiBankowe().setAll(dalszyRachunekMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getNryPartiiTowaru().setAll(nrPartiiTowaruMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getTransportyXml().setAll(transportMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getZaliczkiCzesciowe().setAll(zaliczkaCzesciowaMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getTerminyPlatnosciOpisy().setAll(terminOpisMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getZamowieniaRef().setAll(zamowienieRefMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getUmowyRef().setAll(umowaMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getPozycjePrzedKorekta().setAll(pozycjaKorektaPrzedMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getFakturyZaliczkoweKsef().setAll(fakturyZaliczkoweKsefMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getDalszeStopkiFaktury().setAll(dalszaStopkaMapper.findAllByFakturaId(fakturaDb.getId()));
        // Seller and buyer contacts share one table and are split by the party code, 1 for the
        // seller and 2 for the buyer, the same codes saveSupplementaryCollections writes.
        java.util.List<eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaDalszyKontaktMapper.Wiersz> dalszeKontakty =
                dalszyKontaktMapper.findAllByFakturaId(fakturaDb.getId());
        fakturaDb.getDalszeKontaktySprzedawcy().setAll(
                eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaDalszyKontaktMapper.podmiotu(dalszeKontakty, 1));
        fakturaDb.getDalszeKontaktyNabywcy().setAll(
                eu.ixrifen.eu.ewkadesktop.persistance.mapper.FakturaDalszyKontaktMapper.podmiotu(dalszeKontakty, 2));
        fakturaDb.getZaplatyCzesciowe().setAll(zaplataCzesciowaMapper.findAllByFakturaId(fakturaDb.getId()));
        // Called only after the partial payments have been loaded into the invoice.
        AgregatyZaplat.uzupelnij(fakturaDb);
        fakturaDb.getDodatkoweTerminyPlatnosci().setAll(dodatkowyTerminPlatnosciMapper.findAllByFakturaId(fakturaDb.getId()));
        fakturaDb.getDodatkoweFakturyKorygowane().setAll(dodatkowaKorygowanaMapper.findAllByFakturaId(fakturaDb.getId()));
        loadZamowienie(fakturaDb);
    }

    private void loadZamowienie(FakturaDb fakturaDb) {
        // Both the order value and its rows are read; when neither exists the invoice's order is
        // set to null instead of an empty object.
        BigDecimal wartosc = zamowienieMapper.findWartoscByFakturaId(fakturaDb.getId());
        List<FakturaZamowienieWiersz> wiersze = zamowienieWierszMapper.findAllByFakturaId(fakturaDb.getId());
        if (wartosc == null && (wiersze == null || wiersze.isEmpty())) {
            fakturaDb.setZamowienie(null);
            return;
        }
        FakturaZamowienie zam = new FakturaZamowienie();
        zam.setWartoscZamowienia(wartosc);
        if (wiersze != null) {
            // The rows are copied into a new ArrayList rather than kept as the list the mapper
            // returned.
            zam.setWiersze(new ArrayList<>(wiersze));
        }
        fakturaDb.setZamowienie(zam);
    }

    /**
     * Zapisuje kolekcje dodatkowe faktury do tabel podrzędnych, pomijając puste wpisy.
     */
    private void saveSupplementaryCollections(FakturaDb fakturaDb) {
        // Empty entries are filled out everywhere below, and each collection's index counts only
        // saved rows, so stored positions run from 0 without gaps. Descriptions [a, blank, b] are
        // stored as 0 and 1.
        if (fakturaDb.getWz() != null) {
            fakturaDb.getWz().stream().filter(this::hasText).forEach(wz -> wzMapper.create(fakturaDb.getId(), wz));
        }
        if (fakturaDb.getFakturyZaliczkowe() != null) {
            fakturaDb.getFakturyZaliczkowe().stream().filter(this::hasText)
                    .forEach(numer -> zaliczkowaMapper.create(fakturaDb.getId(), numer));
        }
        // The detailed description list wins whenever it is non-empty; the plain-value list is
        // used only otherwise, each value saved under the key "Opis".
        if (fakturaDb.getDodatkoweOpisySzczegoly() != null && !fakturaDb.getDodatkoweOpisySzczegoly().isEmpty()) {
            int index = 0;
            for (FakturaDodatkowyOpis opis : fakturaDb.getDodatkoweOpisySzczegoly()) {
                if (opis != null && hasText(opis.getWartosc())) {
                    dodatkowyOpisMapper.create(fakturaDb.getId(), index++, opis);
                }
            }
        } else if (fakturaDb.getDodatkoweOpisy() != null) {
            int index = 0;
            for (String wartosc : fakturaDb.getDodatkoweOpisy()) {
                if (hasText(wartosc)) {
                    FakturaDodatkowyOpis opis = new FakturaDodatkowyOpis();
                    opis.setKlucz("Opis");
                    opis.setWartosc(wartosc);
                    dodatkowyOpisMapper.create(fakturaDb.getId(), index++, opis);
                }
            }
        }
        if (fakturaDb.getPodmiotyTrzecie() != null) {
            fakturaDb.getPodmiotyTrzecie().stream().filter(this::hasPodmiotData)
                    .forEach(podmiot -> podmiotTrzeciMapper.create(fakturaDb.getId(), podmiot));
        }
        if (fakturaDb.getRejestry() != null) {
            fakturaDb.getRejestry().stream().filter(this::hasRejestrData)
                    .forEach(rejestr -> {
                        // The register gets the current invoice id before insert, which covers
                        // copies made by copyRegister that carry no id.
                        rejestr.setFakturaId(fakturaDb.getId());
                        rejestrMapper.create(rejestr);
                    });
        }
        if (fakturaDb.getObciazenia() != null) {
            int index = 0;
            for (FakturaObciazenie obciazenie : fakturaDb.getObciazenia()) {
                // Charges, deductions and partial payments without an amount are not stored.
                if (obciazenie != null && obciazenie.getKwota() != null) {
                    obciazenieMapper.create(fakturaDb.getId(), index++, obciazenie);
                }
            }
        }
        if (fakturaDb.getOdliczenia() != null) {
            int index = 0;
            for (FakturaOdliczenie odliczenie : fakturaDb.getOdliczenia()) {
                if (odliczenie != null && odliczenie.getKwota() != null) {
                    odliczenieMapper.create(fakturaDb.getId(), index++, odliczenie);
                }
            }
        }
        if (fakturaDb.getRachunkiFaktora() != null) {
            int index = 0;
            for (FakturaRachunekFaktora rachunek : fakturaDb.getRachunkiFaktora()) {
                if (rachunek != null && hasText(rachunek.getNrRb())) {
                    rachunekFaktoraMapper.create(fakturaDb.getId(), index++, rachunek);
                }
            }
        }
        if (fakturaDb.getDalszeRachunkiBankowe() != null) {
            int index = 0;
            for (FakturaRachunekBankowy rachunek : fakturaDb.getDalszeRachunkiBankowe()) {
                if (rachunek != null && hasText(rachunek.getNrRb())) {
                    dalszyRachunekMapper.create(fakturaDb.getId(), index++, rachunek);
                }
            }
        }
        if (fakturaDb.getNryPartiiTowaru() != null) {
            int index = 0;
            for (String nrPartii : fakturaDb.getNryPartiiTowaru()) {
                if (hasText(nrPartii)) {
                    nrPartiiTowaruMapper.create(fakturaDb.getId(), index++, nrPartii);
                }
            }
        }
        if (fakturaDb.getTransportyXml() != null) {
            int index = 0;
            for (String transportXml : fakturaDb.getTransportyXml()) {
                if (hasText(transportXml)) {
                    transportMapper.create(fakturaDb.getId(), index++, transportXml);
                }
            }
        }
        if (fakturaDb.getZaliczkiCzesciowe() != null) {
            int index = 0;
            for (var zaliczka : fakturaDb.getZaliczkiCzesciowe()) {
                if (!eu.ixrifen.eu.ewkadesktop.helpers.ZaliczkiCzesciowe.pusty(zaliczka)) {
                    zaliczkaCzesciowaMapper.create(fakturaDb.getId(), index++, zaliczka);
                }
            }
        }
        if (fakturaDb.getTerminyPlatnosciOpisy() != null) {
            int index = 0;
            for (var opis : fakturaDb.getTerminyPlatnosciOpisy()) {
                if (opis != null && (opis.getIlosc() != null || hasText(opis.getJednostka()) || hasText(opis.getZdarzeniePoczatkowe()))) {
                    terminOpisMapper.create(fakturaDb.getId(), index++, opis);
                }
            }
        }
        if (fakturaDb.getZamowieniaRef() != null) {
            int index = 0;
            for (var ref : fakturaDb.getZamowieniaRef()) {
                if (ref != null && (hasText(ref.getNumerZamowienia()) || ref.getDataZamowienia() != null)) {
                    zamowienieRefMapper.create(fakturaDb.getId(), index++, ref);
                }
            }
        }
        if (fakturaDb.getUmowyRef() != null) {
            int index = 0;
            for (var ref : fakturaDb.getUmowyRef()) {
                if (ref != null && (hasText(ref.getNrUmowy()) || ref.getDataUmowy() != null)) {
                    umowaMapper.create(fakturaDb.getId(), index++, ref);
                }
            }
        }
        if (fakturaDb.getFakturyZaliczkoweKsef() != null) {
            int index = 0;
            for (String numerKsef : fakturaDb.getFakturyZaliczkoweKsef()) {
                if (hasText(numerKsef)) {
                    fakturyZaliczkoweKsefMapper.create(fakturaDb.getId(), index++, numerKsef);
                }
            }
        }
        if (fakturaDb.getDalszeStopkiFaktury() != null) {
            int index = 0;
            for (String tresc : fakturaDb.getDalszeStopkiFaktury()) {
                if (MapperCommons.hasText(tresc)) {
                    dalszaStopkaMapper.create(fakturaDb.getId(), index++, tresc);
                }
            }
        }
        // Seller and buyer contacts use codes 1 and 2, matching the codes
        // loadSupplementaryCollections splits them by.
        saveDalszeKontakty(fakturaDb.getId(), 1, fakturaDb.getDalszeKontaktySprzedawcy());
        saveDalszeKontakty(fakturaDb.getId(), 2, fakturaDb.getDalszeKontaktyNabywcy());
        if (fakturaDb.getZaplatyCzesciowe() != null) {
            int index = 0;
            for (FakturaZaplataCzesciowa zaplata : fakturaDb.getZaplatyCzesciowe()) {
                if (zaplata != null && zaplata.getKwota() != null) {
                    zaplataCzesciowaMapper.create(fakturaDb.getId(), index++, zaplata);
                }
            }
        }
        if (fakturaDb.getDodatkoweTerminyPlatnosci() != null) {
            int index = 0;
            for (LocalDate data : fakturaDb.getDodatkoweTerminyPlatnosci()) {
                if (data != null) {
                    dodatkowyTerminPlatnosciMapper.create(fakturaDb.getId(), index++, data);
                }
            }
        }
        if (fakturaDb.getDodatkoweFakturyKorygowane() != null) {
            int index = 0;
            for (var ref : fakturaDb.getDodatkoweFakturyKorygowane()) {
                if (ref != null && (hasText(ref.getNumerFaktury()) || hasText(ref.getNumerKsef()))) {
                    dodatkowaKorygowanaMapper.create(fakturaDb.getId(), index++, ref);
                }
            }
        }
        var zamowienie = fakturaDb.getZamowienie();
        // The order is stored only when it has a value; its rows are written only in that case, so
        // rows without an order value are not saved.
        if (zamowienie != null && zamowienie.getWartoscZamowienia() != null) {
            zamowienieMapper.upsert(fakturaDb.getId(), zamowienie.getWartoscZamowienia());
            if (zamowienie.getWiersze() != null) {
                int index = 0;
                for (var wiersz : zamowienie.getWiersze()) {
                    if (wiersz != null) {
                        zamowienieWierszMapper.create(fakturaDb.getId(), index++, wiersz);
                    }
                }
            }
        }
    }

    /**
     * Zapisuje dalsze kontakty podmiotu (1 - sprzedawca, 2 - nabywca) mające e-mail lub telefon.
     */
    private void saveDalszeKontakty(long fakturaId, int podmiot,
                                    java.util.List<eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaKontakt> kontakty) {
        // Only contacts with an e-mail or phone are stored, indexed from 0 within the given party.
        if (kontakty == null) return;
        int index = 0;
        for (var kontakt : kontakty) {
            if (kontakt != null
                    && (MapperCommons.hasText(kontakt.getEmail()) || MapperCommons.hasText(kontakt.getTelefon()))) {
                dalszyKontaktMapper.create(fakturaId, podmiot, index++, kontakt);
            }
        }
    }

    private void deleteSupplementaryCollections(long fakturaId) {
        // Empties every table loadSupplementaryCollections reads, except positions, pre-correction
        // positions and metadata, which update handles separately; order rows are removed before
        // the order record itself.
        wzMapper.deleteAllByFakturaId(fakturaId);
        zaliczkowaMapper.deleteAllByFakturaId(fakturaId);
        dodatkowyOpisMapper.deleteAllByFakturaId(fakturaId);
        podmiotTrzeciMapper.deleteAllByFakturaId(fakturaId);
        rejestrMapper.deleteAllByFakturaId(fakturaId);
        obciazenieMapper.deleteAllByFakturaId(fakturaId);
        odliczenieMapper.deleteAllByFakturaId(fakturaId);
        rachunekFaktoraMapper.deleteAllByFakturaId(fakturaId);
        dalszyRachunekMapper.deleteAllByFakturaId(fakturaId);
        nrPartiiTowaruMapper.deleteAllByFakturaId(fakturaId);
        transportMapper.deleteAllByFakturaId(fakturaId);
        zaliczkaCzesciowaMapper.deleteAllByFakturaId(fakturaId);
        terminOpisMapper.deleteAllByFakturaId(fakturaId);
        zamowienieRefMapper.deleteAllByFakturaId(fakturaId);
        umowaMapper.deleteAllByFakturaId(fakturaId);
        fakturyZaliczkoweKsefMapper.deleteAllByFakturaId(fakturaId);
        dalszaStopkaMapper.deleteAllByFakturaId(fakturaId);
        dalszyKontaktMapper.deleteAllByFakturaId(fakturaId);
        zaplataCzesciowaMapper.deleteAllByFakturaId(fakturaId);
        dodatkowyTerminPlatnosciMapper.deleteAllByFakturaId(fakturaId);
        dodatkowaKorygowanaMapper.deleteAllByFakturaId(fakturaId);
        zamowienieWierszMapper.deleteAllByFakturaId(fakturaId);
        zamowienieMapper.deleteByFakturaId(fakturaId);
    }

    private void savePositions(FakturaDb domain, long fakturaId) {
        // Every position is saved without filtering; each is copied so the stored row carries the
        // given invoice id.
        for (FakturaPozycja source : domain.getPozycje()) {
            pozycjaMapper.create(kopiujPozycjeDoZapisu(source, fakturaId));
        }
    }

    private void savePrzedKorekta(FakturaDb domain, long fakturaId) {
        // Each pre-correction copy is forced to stanPrzed true, whatever the source position says.
        if (domain.getPozycjePrzedKorekta() == null || domain.getPozycjePrzedKorekta().isEmpty()) {
            return;
        }
        for (FakturaPozycja source : domain.getPozycjePrzedKorekta()) {
            FakturaPozycja target = kopiujPozycjeDoZapisu(source, fakturaId);
            target.setStanPrzed(true);
            pozycjaKorektaPrzedMapper.create(target);
        }
    }

    /**
     * Kopia pozycji z polami zapisywanymi w bazie, bez identyfikatora pozycji; brak ilości i ceny netto
     * zastępuje zerem, a brak waluty - PLN.
     */
    static FakturaPozycja kopiujPozycjeDoZapisu(FakturaPozycja source, long fakturaId) {
        // The copy has no position id, so each insert creates a new row. Null quantity and net
        // unit price become zero and a null currency becomes "PLN", while gross price and line
        // totals stay null if they were null.
        FakturaPozycja target = new FakturaPozycja();
        target.setFakturaId(fakturaId);
        target.setUuId(source.getUuId());
        target.setNrWierszaFa(source.getNrWierszaFa());
        target.setKolejnoscZrodla(source.getKolejnoscZrodla());
        target.setDataDostawy(source.getDataDostawy());
        target.setEmitDataDostawy(source.isEmitDataDostawy());
        target.setNazwa(source.getNazwa());
        target.setIndeks(source.getIndeks());
        target.setGtin(source.getGtin());
        target.setPkwiu(source.getPkwiu());
        target.setCn(source.getCn());
        target.setPkob(source.getPkob());
        target.setJednostkaMiary(source.getJednostkaMiary());
        target.setIlosc(source.getIlosc() != null ? source.getIlosc() : BigDecimal.ZERO);
        target.setEmitIlosc(source.isEmitIlosc());
        target.setCenaNetto(source.getCenaNetto() != null ? source.getCenaNetto() : BigDecimal.ZERO);
        target.setEmitCenaNetto(source.isEmitCenaNetto());
        target.setCenaBrutto(source.getCenaBrutto());
        target.setEmitCenaBrutto(source.isEmitCenaBrutto());
        target.setKwotaOpustu(source.getKwotaOpustu());
        target.setWartoscNetto(source.getWartoscNetto());
        target.setWartoscBrutto(source.getWartoscBrutto());
        target.setEmitWartoscNetto(source.isEmitWartoscNetto());
        target.setEmitWartoscBrutto(source.isEmitWartoscBrutto());
        target.setStawkaVat(source.getStawkaVat());
        target.setKwotaVat(source.getKwotaVat());
        target.setEmitKwotaVat(source.isEmitKwotaVat());
        target.setStawkaVatXII(source.getStawkaVatXII());
        target.setZalacznik15(source.isZalacznik15());
        target.setKwotaAkcyzy(source.getKwotaAkcyzy());
        target.setKodGtu(source.getKodGtu());
        target.setProcedura(source.getProcedura());
        target.setKursWaluty(source.getKursWaluty());
        target.setStanPrzed(source.isStanPrzed());
        target.setKwotyNieznane(source.isKwotyNieznane());
        target.setWaluta(source.getWaluta() != null ? source.getWaluta() : "PLN");
        return target;
    }

    private byte[] gzipCompress(String str) {
        // A null or empty string yields null; both callers already skip blank XML before calling.
        if (str == null || str.length() == 0) {
            return null;
        }
        try (ByteArrayOutputStream bufor = new ByteArrayOutputStream()) {
            // The gzip stream is closed before toByteArray so the trailer is flushed into the
            // buffer; reading earlier would give truncated data. Text is encoded as UTF-8, and an
            // IOException is logged and rethrown unchecked.
            try (GZIPOutputStream gzip = new GZIPOutputStream(bufor)) {
                gzip.write(str.getBytes(StandardCharsets.UTF_8));
            }
            return bufor.toByteArray();
        } catch (IOException e) {
            log.error("Błąd kompresji XML", e);
            throw new RuntimeException("Nie udało się skompresować XML", e);
        }
    }

    private String gzipDecompress(byte[] compressed) {
        // Null or empty input returns an empty string rather than failing in GZIPInputStream.
        if (compressed == null || compressed.length == 0) {
            return "";
        }
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
             GZIPInputStream gzip = new GZIPInputStream(bis)) {

            // Decodes as UTF-8, the encoding gzipCompress wrote; an IOException is logged and
            // rethrown unchecked.
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Błąd dekompresji XML", e);
            throw new RuntimeException("Nie udało się zdekompresować XML", e);
        }
    }

    // ------------------------------------------------------------------------
    // Diagnostyka i naprawa kontekstu faktur
    // ------------------------------------------------------------------------

    @Override
    public java.util.List<eu.ixrifen.eu.ewkadesktop.model.dto.KontekstDiagnosticRow> diagnosticGroupByKontekstAndNip() {
        // Groups invoices by context and NIP for the diagnostic view, straight from the mapper.
        return fakturaMapper.diagnosticGroupByKontekstAndNip();
    }

    @Override
    public java.util.List<eu.ixrifen.eu.ewkadesktop.model.dto.FakturaRepairCandidateRow> findRepairCandidates() {
        // Lists invoices the mapper considers candidates for context repair; nothing is changed
        // here.
        return fakturaMapper.findAllRepairCandidates();
    }

    @Override
    @Transactional
    public int repairKontekstNip(java.util.List<eu.ixrifen.eu.ewkadesktop.model.dto.RepairAction> actions) {
        // Each action is logged and applied separately. The result sums the mapper's row counts,
        // so actions that match no row add nothing, and the new NIP is stored as given, without
        // normalisation.
        if (actions == null || actions.isEmpty()) {
            return 0;
        }
        int updated = 0;
        for (eu.ixrifen.eu.ewkadesktop.model.dto.RepairAction action : actions) {
            log.info("Repair kontekst_nip id={} '{}' -> '{}'",
                    action.fakturaId(), action.oldKontekstNip(), action.newKontekstNip());
            updated += fakturaMapper.updateKontekstNipById(action.fakturaId(), action.newKontekstNip());
        }
        return updated;
    }

    // ------------------------------------------------------------------------
    // Faktury spoza kontekstu
    // ------------------------------------------------------------------------

    @Override
    public java.util.List<OutOfContextScanRow> findAllOutOfContextScanRows() {
        return fakturaMapper.findAllOutOfContextScanRows();
    }

    @Override
    @Transactional
    public int markAsOutOfContext(java.util.List<Long> fakturaIds, String reason, String excludedBy) {
        // One timestamp string from LocalDateTime.now().toString() is shared by all ids in the
        // call, and only ids for which the mapper reports a change are counted and logged.
        if (fakturaIds == null || fakturaIds.isEmpty()) {
            return 0;
        }
        String excludedAt = java.time.LocalDateTime.now().toString();
        int marked = 0;
        for (Long id : fakturaIds) {
            int n = fakturaMapper.markAsOutOfContext(id, reason, excludedBy, excludedAt);
            if (n > 0) {
                marked++;
                log.info("Mark out-of-context id={} reason={} by={}", id, reason, excludedBy);
            }
        }
        return marked;
    }

    @Override
    @Transactional
    public int deleteOutOfContext(java.util.List<Long> fakturaIds) {
        // Uses the same header delete as delete(). The result counts every id passed to it, not
        // the rows the mapper reports.
        if (fakturaIds == null || fakturaIds.isEmpty()) {
            return 0;
        }
        int deleted = 0;
        for (Long id : fakturaIds) {
            log.info("Hard-delete out-of-context id={}", id);
            fakturaMapper.delete(id);
            deleted++;
        }
        return deleted;
    }

    // ------------------------------------------------------------------------
    // Skaner duplikatów
    // ------------------------------------------------------------------------

    @Override
    public java.util.List<FakturaDuplikatRow> findAllDuplikatScanRows() {
        // Rows for the duplicate scanner, straight from the mapper.
        return fakturaMapper.findAllDuplikatScanRows();
    }

    @Override
    @Transactional
    public int deleteFakturyByIds(java.util.List<Long> fakturaIds) {
        // Same loop as deleteOutOfContext, logged as duplicate removal; the result counts every id
        // attempted.
        if (fakturaIds == null || fakturaIds.isEmpty()) {
            return 0;
        }
        int deleted = 0;
        for (Long id : fakturaIds) {
            log.info("Hard-delete duplikat id={}", id);
            fakturaMapper.delete(id);
            deleted++;
        }
        return deleted;
    }

    @Override
    public String findNumerFakturyWystawionejZProformy(String kontekstNip, String proformaNumer) {
        // Either argument null or blank returns null. The NIP and the pro forma number reach the
        // mapper unnormalised.
        if (kontekstNip == null || kontekstNip.isBlank() || proformaNumer == null || proformaNumer.isBlank()) {
            return null;
        }
        return fakturaMapper.findNumerFakturyWystawionejZProformy(kontekstNip, proformaNumer);
    }
}
