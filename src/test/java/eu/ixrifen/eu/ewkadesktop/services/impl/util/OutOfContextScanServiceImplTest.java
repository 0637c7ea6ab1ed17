package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixrifen.eu.ewkadesktop.model.dto.OutOfContextScanRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.OutOfContextScanService.Reason;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.OutOfContextScanService.ScanResult;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** An invoice belongs to its context when the context NIP is its seller, buyer or a third party. */
class OutOfContextScanServiceImplTest {

    private static OutOfContextScanRow row(long id, String kontekst, String sprzedawca, String nabywca,
                                           String podmioty3, int wykluczona) {
        return new OutOfContextScanRow(id, kontekst, sprzedawca, nabywca, "FV/" + id,
                LocalDate.of(2026, 3, 1), podmioty3, wykluczona, null, null);
    }

    @Test
    void classifiesByTheContextNip() {
        List<ScanResult> wynik = new OutOfContextScanServiceImpl().classify(List.of(
                row(1, "1234567890", "123-456-78-90", "5555555555", null, 0),
                row(2, "1234567890", "5555555555", " 1234567890 ", null, 0),
                row(3, "1234567890", "5555555555", "6666666666", "7777777777, 123-456-78-90", 0),
                row(4, "1234567890", "5555555555", "6666666666", "7777777777", 0),
                row(5, "1234567890", "5555555555", "6666666666", null, 1),
                row(6, "1234567890", "1234567890", null, null, 1)));

        assertEquals(List.of(Reason.OK, Reason.OK, Reason.OK, Reason.NIP_MISMATCH,
                        Reason.ALREADY_EXCLUDED, Reason.ALREADY_EXCLUDED),
                wynik.stream().map(ScanResult::reason).toList());
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L), wynik.stream().map(r -> r.row().getId()).toList());
    }
}
