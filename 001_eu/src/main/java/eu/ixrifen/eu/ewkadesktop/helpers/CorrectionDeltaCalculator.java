/*
 * Computes the change a correction invoice makes, split into VAT-rate buckets. compute chooses a
 * baseline: the positions before the correction (from the entity or restored from a metadata
 * snapshot by originalPositions), compared pair by pair with the current positions. Without that
 * baseline it falls back to the StanPrzed flag on each current position. Accumulator is the single
 * place where amounts are signed and routed to a bucket by normalized rate code. lacksBaseline and
 * headerCarriesDelta reuse the same type checks and amount tests, and sumPositions uses the
 * buckets without any sign flip.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/** Liczy deltę korekty per stawka VAT z różnicy pozycji "przed" i "po" korekcie. */
@Slf4j
public final class CorrectionDeltaCalculator {

    /** Delta korekty per stawka VAT. */
    public record CorrectionTotals(
            BigDecimal n23, BigDecimal v23,
            BigDecimal n8, BigDecimal v8,
            BigDecimal n5, BigDecimal v5,
            BigDecimal nTaxi, BigDecimal vTaxi,
            BigDecimal nExp,
            BigDecimal n0Kraj, BigDecimal nWdt,
            BigDecimal nZw, BigDecimal nNp, BigDecimal nNp2, BigDecimal nOo,
            BigDecimal nBezStawki, BigDecimal vBezStawki) {

        /**
         * Because an "np ii" position is added to both nNp and nNp2, nNp2 is a subset of nNp here.
         */
        public BigDecimal totalNetto() {
            // nNp2 pomijane — zawiera się już w nNp.
            return n23.add(n8).add(n5).add(nTaxi).add(nExp).add(n0Kraj).add(nWdt).add(nZw)
                    .add(nNp).add(nOo).add(nBezStawki);
        }

        /**
         * Only these buckets carry VAT; the zero, exempt and out-of-scope buckets hold net amounts
         * only.
         */
        public BigDecimal totalVat() {
            return v23.add(v8).add(v5).add(vTaxi).add(vBezStawki);
        }

        public BigDecimal totalBrutto() {
            return totalNetto().add(totalVat());
        }
    }

    /**
     * The class holds no state, so one instance can serve any number of invoices.
     */
    public CorrectionDeltaCalculator() {
    }

    /** Pozycje "przed" korektą — z {@code FakturaDb.getPozycjePrzedKorekta()}, a gdy ich brak,
     *  odtworzone ze snapshotu zapisanego w metadanych faktury. */
    public List<FakturaPozycja> originalPositions(FakturaDb db) {
        if (db == null) return List.of();
        if (db.getPozycjePrzedKorekta() != null && !db.getPozycjePrzedKorekta().isEmpty()) {
            // List.copyOf returns an unmodifiable copy and rejects null elements.
            return List.copyOf(db.getPozycjePrzedKorekta());
        }
        if (db.getMetadata() == null) return List.of();
        // The read fails with ClassCastException if the metadata holds a non-string value under
        // this key.
        String payload = db.getMetadata().get("correction.originalPositionsPayload");
        // A blank payload is treated the same as no snapshot.
        if (payload == null || payload.isBlank()) return List.of();
        try {
            List<FakturaPozycja> restored = CorrectionPositionSnapshotHelper.restorePayload(payload);
            return restored != null ? restored : List.of();
        } catch (RuntimeException e) {
            log.warn("Nie udało się odtworzyć snapshot pozycji przed korektą (faktura id={}, payload uszkodzony) — delta bez sekcji StanPrzed.",
                    db.getId(), e);
            return List.of();
        }
    }

    /** Delta korekty dla {@code db} — {@link Optional#empty()}, jeśli dokument nie jest korektą,
     *  jest korektą rozliczeniową albo nie ma danych, z których można policzyć deltę. */
    public Optional<CorrectionTotals> compute(FakturaDb db) {
        // Only corrections get a delta. Settlement corrections are excluded on the next check.
        if (db == null || !InvoiceTypeHelper.isCorrection(db.getRodzajFaktury())) {
            return Optional.empty();
        }
        if (InvoiceTypeHelper.isSettlementCorrection(db.getRodzajFaktury())) {
            return Optional.empty();
        }
        List<FakturaPozycja> original = originalPositions(db);
        List<FakturaPozycja> current = db.getPozycje() != null ? db.getPozycje() : List.of();
        // Bez pozycji przed i bez kwot w pozycjach nie ma bazy do delty — pusty wynik zamiast zera.
        boolean currentHasMonetaryData = current.stream().anyMatch(CorrectionDeltaCalculator::hasMonetaryData);
        // Returning empty here separates "no data" from a real zero delta.
        if (original.isEmpty() && !currentHasMonetaryData) {
            return Optional.empty();
        }
        Accumulator totals = new Accumulator();
        if (!original.isEmpty()) {
            // Porównanie pozycji parami po indeksie; liczą się tylko pozycje zmienione.
            int maxSize = Math.max(original.size(), current.size());
            // Iterating to the longer size includes added positions (orig null) and removed ones
            // (curr null). For example, original 23% netto 100 VAT 23 against current netto 120
            // VAT 27.6 gives n23 20 and v23 4.6.
            for (int i = 0; i < maxSize; i++) {
                FakturaPozycja orig = i < original.size() ? original.get(i) : null;
                FakturaPozycja curr = i < current.size() ? current.get(i) : null;
                if (CorrectionPositionSnapshotHelper.isEquivalent(orig, curr)) {
                    continue;
                }
                if (orig != null) {
                    // true makes Accumulator negate the original amounts, so a changed pair
                    // contributes after minus before.
                    totals.add(orig, true);
                }
                if (curr != null) {
                    totals.add(curr, false);
                }
            }
        } else {
            // Bez pozycji przed: pozycje oznaczone StanPrzed odejmowane, pozostałe dodawane.
            for (FakturaPozycja p : current) {
                // Flagged positions are negated and the rest are added as they are.
                totals.add(p, p.isStanPrzed());
            }
        }
        // If every pair is equivalent, the result holds zeros rather than being empty.
        return Optional.of(totals.toTotals());
    }

    /** {@code true}, gdy korekta (nie rozliczeniowa) ma kwoty w pozycjach, ale brak jej stanu przed:
     *  ani pozycji przed korektą, ani pozycji oznaczonych StanPrzed. */
    public boolean lacksBaseline(FakturaDb db) {
        if (db == null || !InvoiceTypeHelper.isCorrection(db.getRodzajFaktury())) {
            return false;
        }
        if (InvoiceTypeHelper.isSettlementCorrection(db.getRodzajFaktury())) {
            return false;
        }
        // This also runs the snapshot restore, so a broken payload can log a warning from here
        // too.
        if (!originalPositions(db).isEmpty()) {
            return false;
        }
        List<FakturaPozycja> current = db.getPozycje() != null ? db.getPozycje() : List.of();
        if (current.stream().anyMatch(FakturaPozycja::isStanPrzed)) {
            return false;
        }
        // True only when amounts exist, because a correction without amounts has nothing to base a
        // delta on.
        return current.stream().anyMatch(CorrectionDeltaCalculator::hasMonetaryData);
    }

    private static boolean hasMonetaryData(FakturaPozycja p) {
        // The net price counts as data even though Accumulator sums only the net value and VAT.
        return isNonZero(p.getWartoscNetto()) || isNonZero(p.getKwotaVat()) || isNonZero(p.getCenaNetto());
    }

    /** Sumy pozycji bez podziału na stan przed/po. */
    public CorrectionTotals sumPositions(List<FakturaPozycja> positions) {
        // Every position is added with a positive sign, whatever its StanPrzed flag is.
        Accumulator totals = new Accumulator();
        if (positions != null) {
            for (FakturaPozycja p : positions) {
                totals.add(p, false);
            }
        }
        return totals.toTotals();
    }

    /** Czy nagłówek tej korekty niesie deltę: zawsze dla korekty rozliczeniowej, a dla pozostałych
     *  korekt — gdy są pozycje przed korektą albo pozycje z kwotami. */
    public boolean headerCarriesDelta(FakturaDb db) {
        if (db == null || !InvoiceTypeHelper.isCorrection(db.getRodzajFaktury())) return false;
        // Unlike compute, which returns empty for settlement corrections, this reports true for
        // them.
        if (InvoiceTypeHelper.isSettlementCorrection(db.getRodzajFaktury())) return true;
        List<FakturaPozycja> current = db.getPozycje() != null ? db.getPozycje() : List.of();
        boolean currentHasMonetaryData = current.stream().anyMatch(p ->
                isNonZero(p.getWartoscNetto()) || isNonZero(p.getKwotaVat()) || isNonZero(p.getCenaNetto()));
        // This applies the same test as hasMonetaryData. An existing baseline alone is enough,
        // even without amounts.
        return !originalPositions(db).isEmpty() || currentHasMonetaryData;
    }

    private static boolean isNonZero(BigDecimal value) {
        // signum ignores scale, so 0.00 counts as zero, and null is treated as zero.
        return value != null && value.signum() != 0;
    }

    private static final class Accumulator {
        private BigDecimal n23 = BigDecimal.ZERO, v23 = BigDecimal.ZERO;
        private BigDecimal n8 = BigDecimal.ZERO, v8 = BigDecimal.ZERO;
        private BigDecimal n5 = BigDecimal.ZERO, v5 = BigDecimal.ZERO;
        private BigDecimal nTaxi = BigDecimal.ZERO, vTaxi = BigDecimal.ZERO;
        private BigDecimal nExp = BigDecimal.ZERO;
        private BigDecimal n0Kraj = BigDecimal.ZERO, nWdt = BigDecimal.ZERO;
        private BigDecimal nZw = BigDecimal.ZERO, nNp = BigDecimal.ZERO, nNp2 = BigDecimal.ZERO, nOo = BigDecimal.ZERO;
        private BigDecimal nBezStawki = BigDecimal.ZERO, vBezStawki = BigDecimal.ZERO;

        /**
         * Missing amounts count as zero. The sign flip happens before bucketing, so every bucket
         * receives the signed value.
         */
        void add(FakturaPozycja p, boolean stanPrzed) {
            BigDecimal netto = p.getWartoscNetto() != null ? p.getWartoscNetto() : BigDecimal.ZERO;
            BigDecimal vat = p.getKwotaVat() != null ? p.getKwotaVat() : BigDecimal.ZERO;
            if (stanPrzed) {
                netto = netto.negate();
                vat = vat.negate();
            }

            // A position without a rate goes into the separate no-rate bucket instead of failing.
            if (p.getStawkaVat() == null || p.getStawkaVat().isBlank()) {
                nBezStawki = nBezStawki.add(netto);
                vBezStawki = vBezStawki.add(vat);
                return;
            }

            String rateStr = InvoicePriceHelper.normalizeVatRateCode(p.getStawkaVat());
            switch(rateStr) {
            // Rate 22 shares the 23 bucket, 7 shares the 8 bucket, and 4 and 3 share the taxi
            // bucket.
            case "23":
            case "22":
                n23 = n23.add(netto);
                v23 = v23.add(vat);
                break;
            case "8":
            case "7":
                n8 = n8.add(netto);
                v8 = v8.add(vat);
                break;
            case "5":
                n5 = n5.add(netto);
                v5 = v5.add(vat);
                break;
            case "4":
            case "3":
                nTaxi = nTaxi.add(netto);
                vTaxi = vTaxi.add(vat);
                break;
            case "0 kr":
                n0Kraj = n0Kraj.add(netto);
                break;
            case "0 wdt":
                nWdt = nWdt.add(netto);
                break;
            // Plain "0" is treated like "0 ex" and lands in the export bucket.
            case "0 ex":
            case "0":
                nExp = nExp.add(netto);
                break;
            case "zw":
                nZw = nZw.add(netto);
                break;
            case "np":
            case "np i":
                nNp = nNp.add(netto);
                break;
            // "np ii" is counted in the general np total and in its own sub-total.
            case "np ii":
                nNp = nNp.add(netto);
                nNp2 = nNp2.add(netto);
                break;
            case "oo":
                nOo = nOo.add(netto);
                break;
            default:
                // Any code not listed stops the whole calculation; the exception propagates out of
                // compute and sumPositions.
                throw new IllegalArgumentException("Nieznana stawka VAT: '" + p.getStawkaVat() + "'");
            }
        }

        /**
         * Passes the current sums in the order of the record's components.
         */
        CorrectionTotals toTotals() {
            return new CorrectionTotals(n23, v23, n8, v8, n5, v5, nTaxi, vTaxi, nExp, n0Kraj, nWdt,
                    nZw, nNp, nNp2, nOo, nBezStawki, vBezStawki);
        }
    }
}
