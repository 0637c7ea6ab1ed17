/*
 * Converts an invoice between the persistence model FakturaDb and the JAXB Faktura tree in both
 * directions, and passes validation and XML string conversion to a shared codec. mapToFakturaJAXB
 * fills the header and parties, then the Fa block by calling the section mappers in a fixed order.
 * It then emits line rows through one of three correction paths or a plain path, and finally
 * applies the correction amounts and the attachment. mapToFakturaDb reads the tree into a new or a
 * given FakturaDb, clears the fields whose blocks are absent, and rebuilds each line's net, VAT
 * and gross amounts from whichever fields the XML carries. All sub-mappers are instance fields
 * created once, so every call through this singleton shares them.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance;

import com.google.inject.Singleton;

import eu.ixrifen.eu.ewkadesktop.enums.VatCalculationMode;
import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionPositionSnapshotHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.AdnotacjeMapper;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.CorrectionMapper;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.DaneFaKorygowanejMapper;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.FaMetadataMapper;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.FaWierszMapper;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperXmlCodec;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.NaglowekStopkaMapper;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.PlatnoscMapper;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.PodmiotKMapper;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.PodmiotMapper;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.RozliczenieMapper;
import eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.WarunkiTransakcjiMapper;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.persistance.FakturaMapperService;

import jakarta.xml.bind.JAXBException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javafx.collections.FXCollections;

import lombok.extern.slf4j.Slf4j;

import org.mybatis.guice.transactional.Transactional;

/**
 * Facade / Orchestrator
 *
 * Klasa pełniąca rolę Facade i Orkiestratora. Jej zadaniem jest delegowanie
 * mapowania atrybutów między [FakturaDb] (warstwa persystencji) a [Faktura]
 * (model JAXB XSD).
 *
 * Mapowanie jest podzielone tematycznie na klasy w mapper/:
 * <ul> <li>[NaglowekStopkaMapper] obsługuje co:
 * nagłówek/stopka</li> <li>[PodmiotMapper] obsługuje co:
 * Podmiot1/2/PodmiotUpowazniony/Podmiot3</li> <li>[PodmiotKMapper] obsługuje co:
 * Podmiot1K/Podmiot2K</li> <li>[AdnotacjeMapper] obsługuje co:
 * adnotacje</li> <li>[RozliczenieMapper] obsługuje co:
 * rozliczenie</li> <li>[PlatnoscMapper] obsługuje co:
 * płatność</li> <li>[WarunkiTransakcjiMapper] obsługuje co:
 * warunki transakcji + zamówienie</li> <li>[FaMetadataMapper]
 * obsługuje co: pola podstawowe, sumy, rodzaj faktury, WZ, dodatkowyOpis, scalar
 * flags</li>
 * <li>[DaneFaKorygowanejMapper] obsługuje co:
 * pola nagłówka korekty, faktury zaliczkowe, zaliczki częściowe</li>
 * <li>[FaWierszMapper] obsługuje co: mapowanie wierszy
 * JAXB ↔ Model</li> <li>[CorrectionMapper] obsługuje co:
 * pozycje i kwoty korekty</li> </ul>
 *
 * <p>
 * Jeśli nowa funkcjonalność mapowania jest specyficzna dla jednej sekcji
 * faktury – powinna trafić do odpowiedniego submappera. Orkiestrator dodaje
 * tylko wywołanie a nie logikę biznesową.</p>
 */
@Slf4j
@Singleton
public class FakturaMapperServiceImpl implements FakturaMapperService {

    // ----------------------------------------------------------------
    // Stałe
    // ----------------------------------------------------------------
    private static final BigDecimal ONE = BigDecimal.ONE;

    // ----------------------------------------------------------------
    // Sub-mappery
    // ----------------------------------------------------------------
    private final MapperXmlCodec codec = new MapperXmlCodec();
    /**
     * The sub-mappers are built with new rather than injected, so each facade instance owns
     * exactly one of each and the calls below reach them directly.
     */
    private final PodmiotKMapper podmiotKMapper = new PodmiotKMapper();
    private final NaglowekStopkaMapper naglowekStopkaMapper = new NaglowekStopkaMapper();
    private final PodmiotMapper podmiotMapper = new PodmiotMapper();
    private final AdnotacjeMapper adnotacjeMapper = new AdnotacjeMapper();
    private final RozliczenieMapper rozliczenieMapper = new RozliczenieMapper();
    private final PlatnoscMapper platnoscMapper = new PlatnoscMapper();
    /**
     * Receives the same codec instance that validate, toXml and fromXml use.
     */
    private final WarunkiTransakcjiMapper wtMapper = new WarunkiTransakcjiMapper(this.codec);
    private final FaMetadataMapper faMetadataMapper = new FaMetadataMapper();
    private final DaneFaKorygowanejMapper dfkMapper = new DaneFaKorygowanejMapper();
    private final FaWierszMapper wierszMapper = new FaWierszMapper();
    private final CorrectionMapper correctionMapper = new CorrectionMapper();

    // ================================================================
    // PUBLIC API
    // ================================================================
    @Override
    public List<String> validate(Faktura faktura) {
        return codec.validate(faktura);
    }

    @Override
    public Faktura mapToFakturaJAXB(FakturaDb db) {
        // The non-preview variant passes false, so the correction branch at the end applies the
        // delta overrides rather than the preview settlement.
        return mapToFakturaJAXB(db, false);
    }

    @Override
    public Faktura mapToFakturaJAXBForPreview(FakturaDb db) {
        // Passes true, which reaches writeRodzajFaktury and mapPodmiot2K and selects
        // applyCorrectionPreviewSettlement for correction invoices.
        return mapToFakturaJAXB(db, true);
    }

    private Faktura mapToFakturaJAXB(FakturaDb db, boolean naPodglad) {
        var xml = new Faktura();

        // Orkiestrator deleguje do sub-mapperów
        this.naglowekStopkaMapper.writeNaglowek(xml, db);
        this.naglowekStopkaMapper.addStopkaIfPresent(xml, db);
        this.podmiotMapper.writePodmiot1(xml, db);
        this.podmiotMapper.writePodmiot2(xml, db);
        this.podmiotMapper.writePodmiotUpowazniony(xml, db);
        this.podmiotMapper.writePodmiot3s(xml, db);

        var fa = new Faktura.Fa();
        // Data sprzedaży: z faktury, w braku — wspólna data wierszy, a w ostateczności data wystawienia
        var dataWystawienia = db.getDataWystawienia();
        // This value is used only when the invoice has no sale date of its own; if that is also
        // null, the issue date is used, as the next lines trace.
        var commonLineSaleDate = this.wierszMapper.getCommonLineSaleDate(db.getPozycje());
        var dataSprzedazy = db.getDataSprzedazy() != null
                ? db.getDataSprzedazy()
                : (commonLineSaleDate != null ? commonLineSaleDate : dataWystawienia);
        // The flag is passed to every toFaWiersz call below, so all emitted rows agree on whether
        // a per-line sale date appears.
        var shouldEmitLineSaleDate = this.wierszMapper.hasDifferentLineSaleDates(db.getPozycje());
        var correctionInvoice = this.correctionMapper.isCorrectionInvoice(db);
        // Passed unchanged to each row mapping, so every line of one invoice is written in the
        // same VAT calculation mode.
        var fromGrossInvoice = db.getVatCalculationMode() == VatCalculationMode.FROM_GROSS;

        // Sub-mapperzy uzupełniają fa
        this.faMetadataMapper.writeFaBasics(fa, db, dataSprzedazy);
        // These Fa writers run before any rows are added and take their data from db, not from the
        // rows built later.
        this.faMetadataMapper.writeTaxTotals(fa, db);
        this.faMetadataMapper.writeRodzajFaktury(fa, db, naPodglad);
        this.adnotacjeMapper.write(fa, db);
        this.faMetadataMapper.writeFaScalarFlags(fa, db);

        // Correction-only header data; Podmiot1K is set only when the mapper returns one, and at
        // most one Podmiot2K block is added.
        if (correctionInvoice) {
            this.dfkMapper.writeCorrectionHeaderFields(fa, db);
            var podmiot1K = this.podmiotKMapper.mapPodmiot1K(db);
            if (podmiot1K != null) {
                fa.setPodmiot1K(podmiot1K);
            }
            var podmiot2K = this.podmiotKMapper.mapPodmiot2K(db, naPodglad);
            if (podmiot2K != null) {
                fa.getPodmiot2Ks().add(podmiot2K);
            }
        }

        this.rozliczenieMapper.write(fa, db);
        this.platnoscMapper.write(fa, db);
        this.wtMapper.writeWarunkiTransakcji(fa, db);
        this.wtMapper.writeZamowienieDetails(fa, db);
        this.faMetadataMapper.writeWz(fa, db);
        this.dfkMapper.writeFakturyZaliczkowe(fa, db);
        this.dfkMapper.writeZaliczkiCzesciowe(fa, db);
        this.faMetadataMapper.writeDodatkowyOpis(fa, db);

        // Sequential row counter starting at 1; it is the number used when database numbers are
        // not used, and it advances once per emitted row group.
        var nrWiersza = BigInteger.ONE;

        if (correctionInvoice) {
            // A null result becomes an empty list, so the path A call can iterate it and the
            // isEmpty test below chooses between paths B and C.
            var originalPositions = Objects.requireNonNullElse(this.correctionMapper.restoreOriginalCorrectionPositions(db), List.<FakturaPozycja>of());
            // Path A is tried first; a null result means the rows lack source metadata and control
            // falls to path B or C.
            var wedlugZrodla = wierszeWKolejnosciZrodla(originalPositions, db.getPozycje());
            if (wedlugZrodla != null) {
                // Ścieżka A — wszystkie wiersze (stan przed i po) w kolejności źródła,
                // z numerami P_NrWierszaFa przejętymi ze źródła.
                for (var wiersz : wedlugZrodla) {
                    // The number comes from the position itself, which maSladZrodla has already
                    // shown to be non-null; the before or after flag comes from the record, not
                    // the position.
                    fa.getFaWierszs().add(this.wierszMapper.toFaWiersz(wiersz.pozycja(),
                            BigInteger.valueOf(wiersz.pozycja().getNrWierszaFa()), shouldEmitLineSaleDate,
                            wiersz.stanPrzed(), fromGrossInvoice));
                }
            } else if (!originalPositions.isEmpty()) {
                // For a settlement correction, or when the contents differ, every pair is kept;
                // otherwise pairs whose before and after states are equivalent are dropped.
                var keepEquivalentPairs = InvoiceTypeHelper.isSettlementCorrection(db.getRodzajFaktury())
                        || this.correctionMapper.positionsContentChanged(originalPositions, db.getPozycje());
                // Ścieżka B — pary przed/po według indeksu; gdy wszystkie pozycje niosą
                // nrWierszaFa, oba wiersze pary dostają ten sam numer z bazy.
                var useDbNumbering = allPositionsHaveNrWierszaFa(originalPositions)
                        && allPositionsHaveNrWierszaFa(db.getPozycje());
                // Pairs are matched by index over the longer list; with three originals and two
                // current positions, index 2 yields an original with no current, which is written
                // as a lone before row.
                var maxSize = Math.max(originalPositions.size(),
                        db.getPozycje() != null ? db.getPozycje().size() : 0);
                for (var i = 0; i < maxSize; i++) {
                    var original = i < originalPositions.size() ? originalPositions.get(i) : null;
                    FakturaPozycja current = null;
                    if (db.getPozycje() != null && i < db.getPozycje().size()) {
                        current = db.getPozycje().get(i);
                    }
                    // Skip positions that have no effective change
                    if (!keepEquivalentPairs && CorrectionPositionSnapshotHelper.isEquivalent(original, current)) {
                        continue;
                    }
                    // The original's number wins, then the current one's, then the counter; both
                    // rows of the pair share the chosen number.
                    var emittedNr = useDbNumbering
                            ? resolveEmittedNr(original, current, nrWiersza)
                            : nrWiersza;
                    var emitted = false;
                    if (original != null) {
                        fa.getFaWierszs().add(this.wierszMapper.toFaWiersz(original, emittedNr,
                                shouldEmitLineSaleDate, true, fromGrossInvoice));
                        emitted = true;
                    }
                    if (current != null) {
                        fa.getFaWierszs().add(this.wierszMapper.toFaWiersz(current, emittedNr,
                                shouldEmitLineSaleDate, false, fromGrossInvoice));
                        emitted = true;
                    }
                    // The counter moves only when a row was added, so skipped pairs leave no gap
                    // in the sequential numbers.
                    if (emitted) {
                        nrWiersza = nrWiersza.add(BigInteger.ONE);
                    }
                }
            } else {
                // Path C runs only when no originals were restored and the correction mapper still
                // asks for correction rows; before and after rows are then read from the same
                // list.
                if (this.correctionMapper.shouldEmitCorrectionPositions(db) && db.getPozycje() != null) {
                    // Ścieżka C — wiersz "stan przed" z bezpośrednio następującym wierszem
                    // "stan po" tworzą parę o wspólnym numerze.
                    var pozycje = db.getPozycje();
                    var useDbNumbering = allPositionsHaveNrWierszaFa(pozycje);
                    var i = 0;
                    while (i < pozycje.size()) {
                        var row = pozycje.get(i);
                        FakturaPozycja sibling = null;
                        // A before row is paired only with an immediately following after row; for
                        // the sequence before, after, after, rows 0 and 1 share number 1 and row 2
                        // is emitted alone with number 2.
                        if (row.isStanPrzed() && i + 1 < pozycje.size()
                                && !pozycje.get(i + 1).isStanPrzed()) {
                            sibling = pozycje.get(i + 1);
                        }
                        // With database numbering, the sibling is written with the number of the
                        // before row, not its own.
                        var emittedNr = useDbNumbering ? resolveEmittedNr(row, null, nrWiersza) : nrWiersza;
                        fa.getFaWierszs().add(this.wierszMapper.toFaWiersz(row, emittedNr,
                                shouldEmitLineSaleDate, row.isStanPrzed(), fromGrossInvoice));
                        if (sibling != null) {
                            fa.getFaWierszs().add(this.wierszMapper.toFaWiersz(sibling, emittedNr,
                                    shouldEmitLineSaleDate, false, fromGrossInvoice));
                            i += 2; // skip the consumed "stan po" sibling
                        } else {
                            i++;
                        }
                        // One increment per group, whether the group held one row or two.
                        nrWiersza = nrWiersza.add(BigInteger.ONE);
                    }
                }
            }
        } else if (db.getPozycje() != null) {
            // Plain invoices write one row per position, in list order, with the position's own
            // before flag.
            var useDbNumbering = allPositionsHaveNrWierszaFa(db.getPozycje());
            for (var p : db.getPozycje()) {
                var emittedNr = useDbNumbering ? resolveEmittedNr(p, null, nrWiersza) : nrWiersza;
                fa.getFaWierszs().add(this.wierszMapper.toFaWiersz(p, emittedNr,
                        shouldEmitLineSaleDate, p.isStanPrzed(), fromGrossInvoice));
                nrWiersza = nrWiersza.add(BigInteger.ONE);
            }
        }

        // Runs after all rows exist because both calls adjust the Fa block that now holds them;
        // non-correction invoices skip both.
        if (correctionInvoice && naPodglad) {
            this.correctionMapper.applyCorrectionPreviewSettlement(db, fa);
        } else if (correctionInvoice) {
            this.correctionMapper.applyCorrectionDeltaOverrides(db, fa);
        }

        xml.setFa(fa);
        // The attachment is set only when the stored XML has text and the codec returns an object;
        // otherwise Zalacznik stays unset.
        if (MapperCommons.hasText(db.getZalacznikXml())) {
            var zalacznik = this.codec.unmarshalZalacznik(db.getZalacznikXml());
            if (zalacznik != null) {
                xml.setZalacznik(zalacznik);
            }
        }
        return xml;
    }

    @Override
    @Transactional
    public FakturaDb mapToFakturaDb(Faktura xml) {
        return mapToFakturaDb(xml, null);
    }

    @Override
    public FakturaDb mapToFakturaDb(Faktura xml, FakturaDb existingModel) {
        // A null tree returns null without touching existingModel.
        if (xml == null) {
            return null;
        }

        // When an existing model is reused, blocks absent from the XML leave their old values
        // unless cleared explicitly below; only the attachment, the K parties, the settlement
        // amounts and the order are cleared that way.
        var db = existingModel != null ? existingModel : new FakturaDb();

        // Orkiestrator deleguje do sub-mapperów
        if (xml.getNaglowek() != null) {
            this.naglowekStopkaMapper.readNaglowek(db, xml.getNaglowek());
        }
        if (xml.getStopka() != null) {
            this.naglowekStopkaMapper.readStopka(db, xml.getStopka());
        }
        if (xml.getZalacznik() != null) {
            // Stores the attachment as an XML string, the same form that mapToFakturaJAXB
            // unmarshals on the way back.
            db.setZalacznikXml(this.codec.marshalZalacznik(xml.getZalacznik()));
        } else {
            db.setZalacznikXml(null);
        }
        if (xml.getPodmiot1() != null) {
            this.podmiotMapper.readPodmiot1(db, xml.getPodmiot1());
        }
        if (xml.getPodmiot2() != null) {
            this.podmiotMapper.readPodmiot2(db, xml.getPodmiot2());
        }
        if (xml.getPodmiotUpowazniony() != null) {
            this.podmiotMapper.readPodmiotUpowazniony(db, xml.getPodmiotUpowazniony());
        }
        if (xml.getPodmiot3s() != null && !xml.getPodmiot3s().isEmpty()) {
            this.podmiotMapper.readPodmiot3s(db, xml.getPodmiot3s());
        }
        if (xml.getFa() != null) {
            final var fa = xml.getFa();

            this.faMetadataMapper.readFaBasicsAndTotals(db, fa);

            this.dfkMapper.readCorrectionHeaderFields(db, fa);

            if (fa.getPodmiot1K() != null) {
                this.podmiotKMapper.readPodmiot1K(db, fa.getPodmiot1K());
            } else {
                this.podmiotKMapper.clearPodmiot1K(db);
            }
            if (fa.getPodmiot2Ks() != null && !fa.getPodmiot2Ks().isEmpty()) {
                // Only the first Podmiot2K is stored, so a round trip through mapToFakturaJAXB
                // writes at most one such block.
                if (fa.getPodmiot2Ks().size() > 1) {
                    log.warn("Faktura korygująca ma {} bloków Podmiot2K; zapisujemy tylko "
                            + "pierwszy, pozostałe nie zostaną odtworzone w wygenerowanym XML.",
                            fa.getPodmiot2Ks().size());
                }
                this.podmiotKMapper.readPodmiot2K(db, fa.getPodmiot2Ks().get(0));
            } else {
                this.podmiotKMapper.clearPodmiot2K(db);
            }

            this.dfkMapper.readZaliczkiCzesciowe(db, fa);

            if (fa.getAdnotacje() != null) {
                this.adnotacjeMapper.read(db, fa.getAdnotacje());
            }
            this.faMetadataMapper.readFaScalarFlags(db, fa);
            if (fa.getPlatnosc() != null) {
                this.platnoscMapper.read(db, fa.getPlatnosc());
            }
            if (fa.getRozliczenie() != null) {
                this.rozliczenieMapper.read(db, fa.getRozliczenie());
            } else {
                // Brak bloku Rozliczenie w XML — wyczyść kwoty rozliczenia
                db.setDoZaplaty(null);
                db.setDoRozliczenia(null);
            }
            this.faMetadataMapper.readWz(db, fa);
            this.dfkMapper.readFakturyZaliczkowe(db, fa);
            this.faMetadataMapper.readDodatkowyOpis(db, fa);
            if (fa.getWarunkiTransakcji() != null) {
                this.wtMapper.readWarunkiTransakcji(db, fa.getWarunkiTransakcji());
            }
            if (fa.getZamowienie() != null) {
                this.wtMapper.readZamowienieDetails(db, fa.getZamowienie());
            } else {
                // Brak bloku Zamowienie w XML — wyczyść zamówienie
                db.setZamowienie(null);
            }

            // With no FaWiersz rows the model's current positions are left unchanged.
            if (fa.getFaWierszs() != null && !fa.getFaWierszs().isEmpty()) {
                // Computed once per invoice; when true, every line is treated as gross-based in
                // lineFromGross below.
                var interpretP9BAsGross = this.correctionMapper.shouldInterpretP9BAsGrossWhenAmbiguous(fa);
                var invoiceFromGross = false;
                var pozycje = new ArrayList<FakturaPozycja>();
                // Zero-based XML position of each row; path A in mapToFakturaJAXB sorts by it to
                // restore the original interleaving of before and after rows.
                var kolejnoscZrodla = 0;
                for (final var w : fa.getFaWierszs()) {
                    var p = new FakturaPozycja();
                    p.setKolejnoscZrodla(kolejnoscZrodla++);
                    p.setUuId(w.getUUID());
                    if (w.getNrWierszaFa() != null) {
                        p.setNrWierszaFa(w.getNrWierszaFa().intValue());
                    }
                    p.setDataDostawy(MapperCommons.toLocalDate(w.getP6A()));
                    p.setEmitDataDostawy(w.getP6A() != null);
                    p.setNazwa(w.getP7());
                    p.setJednostkaMiary(w.getP8A());
                    // A missing quantity counts as zero in the arithmetic, and emitIlosc records
                    // that the XML had none.
                    var quantity = w.getP8B() != null ? w.getP8B() : BigDecimal.ZERO;
                    p.setIlosc(quantity);
                    p.setEmitIlosc(w.getP8B() != null);

                    // Used as a fraction: the divisor is 1 plus the multiplier, so a multiplier of
                    // 0.23 gives 1.23.
                    var vatMultiplier = MapperCommons.parseVatRateMultiplier(w.getP12());

                    // A line is explicitly gross when it gives a gross or VAT amount but no net
                    // amount.
                    var explicitGrossLine = (w.getP11A() != null && w.getP11() == null)
                            || (w.getP11Vat() != null && w.getP11() == null);
                    // Unit gross without unit net, an explicit gross line or the invoice-wide flag
                    // marks the line as gross-based; any such line makes the whole invoice
                    // FROM_GROSS.
                    var lineFromGross = (w.getP9B() != null && w.getP9A() == null)
                            || explicitGrossLine || interpretP9BAsGross;
                    if (lineFromGross) {
                        invoiceFromGross = true;
                    }

                    // Unit net falls back to P_9B divided by 1 plus the multiplier at six
                    // decimals; P_9B 123 with multiplier 0.23 gives 100.000000. A zero divisor
                    // leaves it null, and it then becomes zero.
                    var candidateUnitNet = w.getP9A();
                    if (candidateUnitNet == null && w.getP9B() != null) {
                        if (lineFromGross) {
                            var divisor = ONE.add(vatMultiplier);
                            if (divisor.compareTo(BigDecimal.ZERO) != 0) {
                                candidateUnitNet = w.getP9B().divide(divisor, 6, RoundingMode.HALF_UP);
                            }
                        } else {
                            candidateUnitNet = w.getP9B();
                        }
                    }
                    if (candidateUnitNet == null) {
                        candidateUnitNet = BigDecimal.ZERO;
                    }

                    var lineNetValue = w.getP11();
                    var lineVatValue = w.getP11Vat();
                    var lineGrossValue = w.getP11A();

                    // A missing gross value is taken as quantity times unit gross at two decimals;
                    // quantity 2 and P_9B 123 give 246.00.
                    if (lineGrossValue == null && lineFromGross && w.getP9B() != null) {
                        lineGrossValue = quantity.multiply(w.getP9B()).setScale(2, RoundingMode.HALF_UP);
                    }

                    // VAT is split out of gross as gross times m over 1 plus m; 246.00 with m 0.23
                    // gives VAT 46.00 and net 200.00. A given VAT amount is kept as is.
                    var deriveNetFromGross = lineNetValue == null && lineGrossValue != null
                            && (explicitGrossLine || (lineFromGross && w.getP9A() == null));
                    if (deriveNetFromGross) {
                        if (lineVatValue == null) {
                            var divisor = ONE.add(vatMultiplier);
                            if (divisor.compareTo(BigDecimal.ZERO) != 0) {
                                lineVatValue = lineGrossValue.multiply(vatMultiplier).divide(divisor, 2, RoundingMode.HALF_UP);
                            } else {
                                // A multiplier of -1 makes the divisor zero, and VAT is then taken
                                // as zero.
                                lineVatValue = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
                            }
                        }
                        lineNetValue = lineGrossValue.subtract(lineVatValue).setScale(2, RoundingMode.HALF_UP);
                    }

                    if (lineNetValue == null && lineGrossValue != null && lineVatValue != null) {
                        lineNetValue = lineGrossValue.subtract(lineVatValue).setScale(2, RoundingMode.HALF_UP);
                    }

                    if (lineNetValue == null) {
                        // This fallback keeps four decimals, unlike the two used elsewhere;
                        // quantity 3 at unit net 10.5 gives 31.5000.
                        lineNetValue = quantity.multiply(candidateUnitNet).setScale(4, RoundingMode.HALF_UP);
                    }

                    if (lineGrossValue == null && lineFromGross && w.getP9B() != null && w.getP9A() == null) {
                        lineGrossValue = quantity.multiply(w.getP9B()).setScale(2, RoundingMode.HALF_UP);
                    }
                    // Remaining gaps are filled forward: VAT is net times the multiplier and gross
                    // is net plus VAT, both at two decimals.
                    if (lineVatValue == null) {
                        lineVatValue = lineNetValue.multiply(vatMultiplier).setScale(2, RoundingMode.HALF_UP);
                    }
                    if (lineGrossValue == null) {
                        lineGrossValue = lineNetValue.add(lineVatValue).setScale(2, RoundingMode.HALF_UP);
                    }

                    // A missing unit price is recomputed from the line value divided by quantity
                    // at six decimals, so net 200.00 for quantity 2 gives 100.000000; with zero
                    // quantity the candidate value or the line gross is kept.
                    var unitNetPrice = w.getP9A() != null ? w.getP9A() : candidateUnitNet;
                    if (w.getP9A() == null && quantity.compareTo(BigDecimal.ZERO) != 0) {
                        unitNetPrice = lineNetValue.divide(quantity, 6, RoundingMode.HALF_UP);
                    }
                    var unitGrossPrice = w.getP9B() != null ? w.getP9B() : lineGrossValue;
                    if (w.getP9B() == null && quantity.compareTo(BigDecimal.ZERO) != 0) {
                        unitGrossPrice = lineGrossValue.divide(quantity, 6, RoundingMode.HALF_UP);
                    }

                    // Prices and amounts are stored only when the XML line had at least one money
                    // field; the emit flags record which of those fields were present.
                    var lineHasAnyMonetaryField = w.getP9A() != null || w.getP9B() != null || w.getP11() != null
                            || w.getP11A() != null || w.getP11Vat() != null;
                    p.setEmitCenaNetto(w.getP9A() != null);
                    if (lineHasAnyMonetaryField) {
                        p.setCenaNetto(unitNetPrice);
                        p.setCenaBrutto(unitGrossPrice);
                        p.setEmitCenaBrutto(w.getP9B() != null);
                        p.setWartoscNetto(lineNetValue);
                        p.setKwotaVat(lineVatValue);
                        p.setEmitKwotaVat(w.getP11Vat() != null);
                        p.setWartoscBrutto(lineGrossValue);
                        p.setEmitWartoscNetto(w.getP11() != null);
                        p.setEmitWartoscBrutto(w.getP11A() != null);
                    }

                    p.setStawkaVat(w.getP12());
                    p.setKwotaOpustu(w.getP10());

                    p.setGtin(w.getGTIN());
                    p.setIndeks(w.getIndeks());
                    p.setPkwiu(w.getPKWiU());
                    p.setCn(w.getCN());
                    p.setPkob(w.getPKOB());
                    // GTU and the procedure are stored as enum constant names.
                    p.setKodGtu(w.getGTU() != null ? w.getGTU().name() : null);
                    p.setStawkaVatXII(w.getP12XII());
                    p.setZalacznik15(MapperCommons.isFlag1(w.getP12Zal15()));
                    p.setKwotaAkcyzy(w.getKwotaAkcyzy());

                    p.setProcedura(w.getProcedura() != null ? w.getProcedura().name() : null);
                    p.setKursWaluty(w.getKursWaluty());
                    p.setStanPrzed(MapperCommons.isFlag1(w.getStanPrzed()));

                    pozycje.add(p);
                }
                // The mode is set from all lines together: a single gross-based line switches the
                // whole invoice to FROM_GROSS.
                db.setVatCalculationMode(invoiceFromGross
                        ? VatCalculationMode.FROM_GROSS
                        : VatCalculationMode.FROM_NET);
                // Rows are split by their before flag, keeping relative order; after rows replace
                // pozycje with a new observable list, while before rows are loaded into the
                // existing pozycjePrzedKorekta list.
                var stanPrzedRows = new ArrayList<FakturaPozycja>();
                var stanPoRows = new ArrayList<FakturaPozycja>();
                for (var p : pozycje) {
                    if (p.isStanPrzed()) {
                        stanPrzedRows.add(p);
                    } else {
                        stanPoRows.add(p);
                    }
                }
                db.setPozycje(FXCollections.observableArrayList(stanPoRows));
                db.getPozycjePrzedKorekta().setAll(stanPrzedRows);
            }
        }
        return db;
    }

    @Override
    public String toXml(Faktura faktura) throws JAXBException {
        // JAXBException from the codec reaches the caller unchanged, as in fromXml.
        return this.codec.toXml(faktura);
    }

    @Override
    public Faktura fromXml(String xml) throws JAXBException {
        return this.codec.fromXml(xml);
    }

    /** Wiersz korekty z oznaczeniem stanu (PRZED/PO). */
    private record WierszKorekty(FakturaPozycja pozycja, boolean stanPrzed) {}

    /**
     * Ścieżka A — buduje ciąg wierszy korekty posortowany według {@code kolejnoscZrodla}.
     * <p>
     * Zwraca {@code null}, gdy którykolwiek wiersz nie niesie metadanych źródła
     * ({@code kolejnoscZrodla} i {@code nrWierszaFa}), gdy wiersz bieżący jest oznaczony jako
     * stan przed, albo gdy wynik jest pusty — wtedy wywołujący przechodzi do ścieżki B/C.
     *
     * @param przed  wiersze stanu przed korektą
     * @param po     wiersze bieżące (stan po korekcie)
     */
    private static List<WierszKorekty> wierszeWKolejnosciZrodla(
            List<FakturaPozycja> przed,
            List<FakturaPozycja> po) {
        // Before rows are tagged true and current rows false; any row without source metadata, or
        // a current row flagged as before, aborts with null.
        var wiersze = new ArrayList<WierszKorekty>();
        for (var p : przed) {
            if (!maSladZrodla(p)) {
                return null;
            }
            wiersze.add(new WierszKorekty(p, true));
        }
        if (po != null) {
            for (var p : po) {
                // Wiersz bieżący musi mieć metadane źródła i nie może być oznaczony jako stan przed
                if (!maSladZrodla(p) || p.isStanPrzed()) {
                    return null;
                }
                wiersze.add(new WierszKorekty(p, false));
            }
        }
        // Null when both lists are empty, which lets the caller take path C.
        if (wiersze.isEmpty()) {
            return null;
        }
        // The sort is stable, so before rows with order 0 and 2 and after rows with order 1 and 3
        // interleave as 0, 1, 2, 3.
        wiersze.sort(Comparator.comparingInt((WierszKorekty w) -> w.pozycja().getKolejnoscZrodla()));
        return wiersze;
    }

    /** Wiersz niesie metadane źródła (kolejnoscZrodla + P_NrWierszaFa). */
    private static boolean maSladZrodla(FakturaPozycja p) {
        // Both the source order and the row number are required, because path A sorts by one and
        // emits the other.
        return p != null && p.getKolejnoscZrodla() != null && p.getNrWierszaFa() != null;
    }

    /**
     * Czy wszystkie pozycje niosą numer P_NrWierszaFa. Dla listy null lub pustej: true.
     */
    private static boolean allPositionsHaveNrWierszaFa(List<FakturaPozycja> positions) {
        // An empty list also passes because the loop never runs; any null element fails the check.
        if (positions == null) {
            return true;
        }
        for (var p : positions) {
            if (p == null || p.getNrWierszaFa() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wybór emitowanego P_NrWierszaFa: numer z pozycji głównej, w jego braku z pozycji drugiej,
     * a w ostateczności numer sekwencyjny.
     */
    private static BigInteger resolveEmittedNr(FakturaPozycja primary, FakturaPozycja secondary, BigInteger fallback) {
        // The primary position's number takes precedence over the secondary's, and the counter is
        // used only when neither has one.
        if (primary != null && primary.getNrWierszaFa() != null) {
            return BigInteger.valueOf(primary.getNrWierszaFa());
        }
        if (secondary != null && secondary.getNrWierszaFa() != null) {
            return BigInteger.valueOf(secondary.getNrWierszaFa());
        }
        return fallback;
    }

}
