/*
 * Covers how invoice positions are compared for a correction. Two positions count as equivalent
 * when name, quantity, net value and rate match; ids, flags, row numbers, surrounding spaces and
 * decimal scale are ignored. The file also checks the stored text signature of a position list and
 * the delta calculator's fallback to a JSON snapshot in the invoice metadata.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class CorrectionPositionSnapshotHelperTest {

    /**
     * Sets just the fields that these equivalence checks vary.
     */
    private static FakturaPozycja pozycja(String nazwa, String ilosc, String netto, String stawka) {
        FakturaPozycja p = new FakturaPozycja();
        p.setNazwa(nazwa);
        p.setIlosc(new BigDecimal(ilosc));
        p.setWartoscNetto(new BigDecimal(netto));
        p.setStawkaVat(stawka);
        return p;
    }

    @Test
    void positionsWithTheSameContentAreEquivalentWhateverTheirIdsScaleAndFlags() {
        FakturaPozycja przed = pozycja("Usługa", "1", "100.00", "23");
        przed.setId(7);
        przed.setStanPrzed(true);
        przed.setNrWierszaFa(1);
        // Quantity 1 against 1.000 and net 100.00 against 100 still match, so numbers are compared
        // by value, not by scale.
        FakturaPozycja po = pozycja(" Usługa ", "1.000", "100", "23");
        po.setId(8);
        assertTrue(CorrectionPositionSnapshotHelper.isEquivalent(przed, po));
        assertFalse(CorrectionPositionSnapshotHelper.isEquivalent(przed, pozycja("Usługa", "1", "120.00", "23")));
        assertFalse(CorrectionPositionSnapshotHelper.isEquivalent(przed, pozycja("Usługa", "1", "100.00", "8")));
        // A position against null is not equivalent, while two nulls are.
        assertFalse(CorrectionPositionSnapshotHelper.isEquivalent(przed, null));
        assertTrue(CorrectionPositionSnapshotHelper.isEquivalent((FakturaPozycja) null, null));
        assertTrue(CorrectionPositionSnapshotHelper.isEquivalent(List.of(przed), List.of(po)));
        // Lists must match in length, and a null list counts as empty.
        assertFalse(CorrectionPositionSnapshotHelper.isEquivalent(List.of(przed), List.of(po, po)));
        assertTrue(CorrectionPositionSnapshotHelper.isEquivalent(null, List.of()));

        String sygnatura = CorrectionPositionSnapshotHelper.sygnatura(List.of(przed));
        // The stored-signature check ignores case and surrounding spaces, but a different quantity
        // and value break the match.
        assertTrue(CorrectionPositionSnapshotHelper.matchesStoredSignature(" " + sygnatura.toUpperCase() + " ", List.of(po)));
        assertFalse(CorrectionPositionSnapshotHelper.matchesStoredSignature(sygnatura, List.of(pozycja("Usługa", "2", "200", "23"))));
    }

    /** The correction delta falls back to the stored snapshot when no "before" rows are kept. */
    @Test
    void correctionDeltaUsesTheStoredSnapshotAndSurvivesABrokenOne() {
        // The correction holds only its after row (120.00 at 23); the before state exists only as
        // the JSON snapshot.
        FakturaDb korekta = new FakturaDb();
        korekta.setRodzajFaktury("KOR");
        korekta.getPozycje().add(pozycja("Usługa", "1", "120.00", "23"));
        korekta.getMetadata().put("correction.originalPositionsPayload",
                "[{\"nazwa\":\"Usługa\",\"ilosc\":1,\"wartoscNetto\":100.00,\"stawkaVat\":\"23\",\"dataDostawy\":\"2026-01-15\"}]");

        // The before rows come from the snapshot, so the 23% net delta is 120 − 100 = 20.
        List<FakturaPozycja> przed = new CorrectionDeltaCalculator().originalPositions(korekta);
        assertEquals(1, przed.size());
        assertEquals(0, new BigDecimal("100").compareTo(przed.getFirst().getWartoscNetto()));
        assertEquals(0, new BigDecimal("20").compareTo(
                new CorrectionDeltaCalculator().compute(korekta).orElseThrow().n23()));

        // A broken snapshot gives the calculator an empty list, while restoring that same text
        // directly throws IllegalArgumentException.
        korekta.getMetadata().put("correction.originalPositionsPayload", "{nie json");
        assertEquals(List.of(), new CorrectionDeltaCalculator().originalPositions(korekta));
        assertThrows(IllegalArgumentException.class, () -> CorrectionPositionSnapshotHelper.restorePayload("{nie json"));
    }
}
