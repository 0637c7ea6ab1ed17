package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionDeltaCalculator;
import eu.ixrifen.eu.ewkadesktop.helpers.CorrectionPositionSnapshotHelper;
import eu.ixrifen.eu.ewkadesktop.helpers.InvoiceTypeHelper;
import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Reguly mapowania faktur korygujacych. Obliczenia delt pozostaja w {@link CorrectionDeltaCalculator}.
 */
@Slf4j
public final class CorrectionMapper {

    private final CorrectionDeltaCalculator deltaCalculator = new CorrectionDeltaCalculator();

    public boolean isCorrectionInvoice(FakturaDb db) {
        return InvoiceTypeHelper.isCorrection(db.getRodzajFaktury());
    }

    /**
     * Wiersze faktury pierwotnej odtworzone przez kalkulator delt korekty.
     */
    public List<FakturaPozycja> restoreOriginalCorrectionPositions(FakturaDb db) {
        return deltaCalculator.originalPositions(db);
    }

    /**
     * Czy zapisywac wiersze Fa dla faktury. Zwykle faktury zawsze tak; korekta bez pozycji nie.
     * Dla korekty zwyklej wiersze trafiaja do XML tylko, gdy roznia sie od stanu sprzed korekty
     * (snapshotu pozycji lub zapisanej sygnatury); bez danych do porownania sa zapisywane.
     */
    public boolean shouldEmitCorrectionPositions(FakturaDb db) {
        // Order matters. Non-corrections always emit, empty corrections never emit, and settlement
        // corrections always emit before any comparison is made.
        if (!isCorrectionInvoice(db)) return true;
        if (db.getPozycje() == null || db.getPozycje().isEmpty()) return false;
        if (InvoiceTypeHelper.isSettlementCorrection(db.getRodzajFaktury())) return true;
        // A non-empty pre-correction snapshot takes priority over the stored signature in
        // metadata.
        if (db.getPozycjePrzedKorekta() != null
                && !db.getPozycjePrzedKorekta().isEmpty()) {
            return positionsContentChanged(db.getPozycjePrzedKorekta(), db.getPozycje());
        }
        // With neither a snapshot nor a non-blank signature there is nothing to compare against,
        // so positions are emitted.
        if (db.getMetadata() == null) return true;
        String originalSignature =
                db.getMetadata().get("correction.originalPositionsSignature");
        if (!MapperCommons.hasText(originalSignature)) return true;
        return !CorrectionPositionSnapshotHelper.matchesStoredSignature(originalSignature, db.getPozycje());
    }

    public boolean positionsContentChanged(List<FakturaPozycja> before, List<FakturaPozycja> after) {
        return !CorrectionPositionSnapshotHelper.isEquivalent(before, after);
    }

    /**
     * Dla wierszy majacych tylko P_9B (bez P_9A, P_11, P_11A, P_11Vat) liczy sume ilosc * P_9B
     * i sprawdza, czy zgadza sie z P_15 z dokladnoscia do 0,01. Bez P_15 lub bez takich
     * wierszy zwraca false.
     */
    public boolean shouldInterpretP9BAsGrossWhenAmbiguous(Faktura.Fa fa) {
        if (fa == null || fa.getFaWierszs() == null || fa.getFaWierszs().isEmpty()
                || fa.getP15() == null) {
            return false;
        }
        BigDecimal sigma = BigDecimal.ZERO;
        int count = 0;
        for (var wiersz : fa.getFaWierszs()) {
            // A row counts as ambiguous when P_9B is its only price or value field. A missing P_8B
            // makes the row add 0 to the sum, while the row still counts.
            boolean amb = wiersz.getP9B() != null
                    && wiersz.getP9A() == null && wiersz.getP11() == null
                    && wiersz.getP11A() == null && wiersz.getP11Vat() == null;
            if (amb) {
                BigDecimal q = wiersz.getP8B() != null ? wiersz.getP8B() : BigDecimal.ZERO;
                sigma = sigma.add(q.multiply(wiersz.getP9B()));
                count++;
            }
        }
        if (count == 0) return false;
        // Example: rows 2 x 10.00 and 1 x 5.005 give 25.005. With P_15 at 25.00 the difference is
        // 0.005, within 0.01, so the result is true.
        return sigma.subtract(fa.getP15()).abs().compareTo(new BigDecimal("0.01")) <= 0;
    }

    /**
     * Nadpisuje grupy P_13/P_14 i P_15 deltami korekty z kalkulatora oraz ustawia rozliczenie.
     * Pomijane, gdy faktura ma kubelki zrodla. Bez wyliczonej delty korekta rozliczeniowa
     * dostaje rozliczenie z kwoty ogolnej.
     */
    public void applyCorrectionDeltaOverrides(FakturaDb db, Faktura.Fa fa) {
        // With kubelki zrodla present, the P_13/P_14/P_15 values and Rozliczenie are left as they
        // are.
        if (db.getKubelkiZrodla() != null) return;
        Optional<CorrectionDeltaCalculator.CorrectionTotals> computed = deltaCalculator.compute(db);
        // Without computed deltas, only settlement corrections get their Rozliczenie adjusted,
        // using the general amount instead of a delta.
        if (computed.isEmpty()) {
            if (InvoiceTypeHelper.isSettlementCorrection(db.getRodzajFaktury())) {
                adjustRozliczenieForCorrection(db, fa, db.getKwotaOgol());
            }
            return;
        }
        CorrectionDeltaCalculator.CorrectionTotals totals = computed.get();
        // Zerowe netto nie jest zapisywane; VAT pojawia sie tylko przy niezerowym netto.
        fa.setP131(MapperCommons.nullIfZero(totals.n23()));
        fa.setP141(pairedTax(totals.n23(), totals.v23()));
        fa.setP132(MapperCommons.nullIfZero(totals.n8()));
        fa.setP142(pairedTax(totals.n8(), totals.v8()));
        fa.setP133(MapperCommons.nullIfZero(totals.n5()));
        fa.setP143(pairedTax(totals.n5(), totals.v5()));
        fa.setP134(MapperCommons.nullIfZero(totals.nTaxi()));
        fa.setP144(pairedTax(totals.nTaxi(), totals.vTaxi()));
        fa.setP1361(MapperCommons.nullIfZero(totals.n0Kraj()));
        fa.setP1362(MapperCommons.nullIfZero(totals.nWdt()));
        fa.setP1363(MapperCommons.nullIfZero(totals.nExp()));
        fa.setP137(MapperCommons.nullIfZero(totals.nZw()));
        // P_13_8 holds the np total minus its np2 part, and P_13_9 holds np2. Example: nNp 100 and
        // nNp2 30 give 70 and 30.
        fa.setP138(MapperCommons.nullIfZero(totals.nNp().subtract(totals.nNp2())));
        fa.setP139(MapperCommons.nullIfZero(totals.nNp2()));
        fa.setP1310(MapperCommons.nullIfZero(totals.nOo()));
        // P_14_5 and P_13_5 are always cleared on a corrected invoice.
        fa.setP145(null);
        fa.setP135(null);
        BigDecimal deltaBrutto = totals.totalBrutto();
        // P_15 is always present. A null gross delta becomes zero, but it is still passed as null
        // to the settlement step, which handles null like zero.
        fa.setP15(deltaBrutto != null ? deltaBrutto : BigDecimal.ZERO);
        adjustRozliczenieForCorrection(db, fa, deltaBrutto);
    }

    /**
     * Ustawia rozliczenie podgladu korekty z P_15 (lub kwoty ogolnej, gdy P_15 brak).
     * Pomijane, gdy faktura ma kubelki zrodla.
     */
    public void applyCorrectionPreviewSettlement(FakturaDb db, Faktura.Fa fa) {
        if (db.getKubelkiZrodla() != null) return;
        adjustRozliczenieForCorrection(db, fa, fa.getP15() != null ? fa.getP15() : db.getKwotaOgol());
    }

    /** VAT do pary z niezerowym netto (zero w skali 2, gdy VAT brak); przy zerowym netto brak VAT. */
    private static BigDecimal pairedTax(BigDecimal base, BigDecimal vat) {
        // Example: net 100 with VAT null or 0 gives 0.00. Net 0 gives null even if a VAT value
        // exists.
        if (base == null || base.signum() == 0) return null;
        BigDecimal tax = MapperCommons.nullIfZero(vat);
        return tax != null ? tax : BigDecimal.ZERO.setScale(2);
    }

    /**
     * Dodatnia delta brutto trafia do DoZaplaty, ujemna (w wartosci bezwzglednej) do DoRozliczenia,
     * zerowa daje DoRozliczenia = 0. Pusty blok Rozliczenie jest usuwany.
     */
    private void adjustRozliczenieForCorrection(
            FakturaDb db, Faktura.Fa fa, BigDecimal deltaBrutto) {
        Faktura.Fa.Rozliczenie r = fa.getRozliczenie();
        if (r == null) {
            // A zero or missing delta always yields a Rozliczenie with DoRozliczenia = 0, even
            // when none existed before.
            if (deltaBrutto == null || deltaBrutto.signum() == 0) {
                r = new Faktura.Fa.Rozliczenie();
                r.setDoRozliczenia(BigDecimal.ZERO);
                fa.setRozliczenie(r);
                return;
            }
            // A non-zero delta only creates a new Rozliczenie when niesieKwoteRozliczenia allows
            // it. Otherwise the invoice stays without one.
            if (!RozliczenieMapper.niesieKwoteRozliczenia(db)) {
                return;
            }
            r = new Faktura.Fa.Rozliczenie();
            fa.setRozliczenie(r);
        }
        if (deltaBrutto != null && deltaBrutto.signum() != 0) {
            if (deltaBrutto.signum() > 0) {
                r.setDoZaplaty(deltaBrutto);
                r.setDoRozliczenia(null);
            } else {
                r.setDoRozliczenia(deltaBrutto.abs());
                r.setDoZaplaty(null);
            }
        } else {
            r.setDoZaplaty(null);
            r.setDoRozliczenia(BigDecimal.ZERO);
        }
        boolean hasContent = r.getDoZaplaty() != null || r.getDoRozliczenia() != null
                || (r.getObciazenias() != null && !r.getObciazenias().isEmpty())
                || r.getSumaObciazen() != null;
        // The earlier branches always set DoRozliczenia or DoZaplaty, so this removal never fires
        // on the paths shown.
        if (!hasContent) fa.setRozliczenie(null);
    }
}
