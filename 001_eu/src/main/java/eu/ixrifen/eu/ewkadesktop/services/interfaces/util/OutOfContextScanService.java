package eu.ixrifen.eu.ewkadesktop.services.interfaces.util;

import eu.ixrifen.eu.ewkadesktop.model.dto.OutOfContextScanRow;

import java.util.List;

/**
 * Wykrywanie zaimportowanych faktur spoza kontekstu. Serwis zwraca wyłącznie
 * klasyfikację.
 */
public interface OutOfContextScanService {

    /**
     * Powód klasyfikacji.
     */
    enum Reason {
        /** Brak niezgodności. */
        OK,
        /** NIP niezgodny z kontekstem. */
        NIP_MISMATCH,
        /** Przestarzała wartość. */
        @Deprecated
        SUBJECT3_ONLY,
        /** Rekord jest już wykluczony. */
        ALREADY_EXCLUDED,
    }

    /**
     * Wynik klasyfikacji pojedynczego rekordu.
     *
     * @param row    metryka faktury (źródło klasyfikacji)
     * @param reason powód klasyfikacji
     */
    record ScanResult(OutOfContextScanRow row, Reason reason) {}

    /**
     * Klasyfikuje rekordy metryk faktur.
     */
    List<ScanResult> classify(List<OutOfContextScanRow> rows);
}
