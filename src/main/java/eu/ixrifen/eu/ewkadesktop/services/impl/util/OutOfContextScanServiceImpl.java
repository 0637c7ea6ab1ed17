package eu.ixrifen.eu.ewkadesktop.services.impl.util;

import eu.ixrifen.eu.ewkadesktop.helpers.TaxIdValidator;
import eu.ixrifen.eu.ewkadesktop.model.dto.OutOfContextScanRow;
import eu.ixrifen.eu.ewkadesktop.services.interfaces.util.OutOfContextScanService;

import java.util.ArrayList;
import java.util.List;

/**
 * Klasyfikuje faktury względem ich kontekstu: faktura należy do kontekstu, gdy NIP kontekstu jest
 * NIP-em sprzedawcy, nabywcy albo jednego z podmiotów trzecich (porównanie po normalizacji NIP-u).
 * Nic nie zmienia w bazie.
 */
public class OutOfContextScanServiceImpl implements OutOfContextScanService {

    @Override
    public List<ScanResult> classify(List<OutOfContextScanRow> rows) {
        // A null list gives an empty result. Null rows are skipped, so the result can be shorter
        // than the input.
        List<ScanResult> results = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows == null) {
            return results;
        }
        for (OutOfContextScanRow row : rows) {
            if (row != null) {
                results.add(new ScanResult(row, reason(row)));
            }
        }
        return results;
    }

    private static Reason reason(OutOfContextScanRow row) {
        // An invoice already marked stays in its own group, whatever its NIPs say now.
        if (row.isOutOfContext()) {
            return Reason.ALREADY_EXCLUDED;
        }
        String kontekst = TaxIdValidator.normalize(row.getKontekstNip());
        // Without this, an empty context NIP could equal an empty normalized seller or buyer NIP
        // and count as OK.
        if (kontekst.isEmpty()) {
            return Reason.NIP_MISMATCH;
        }
        if (kontekst.equals(TaxIdValidator.normalize(row.getSprzedawcaNip()))
                || kontekst.equals(TaxIdValidator.normalize(row.getNabywcaNip()))) {
            return Reason.OK;
        }
        // KSeF also delivers invoices to a third party (Podmiot3), so such an invoice belongs to
        // the context as well.
        for (String nip : row.getPodmiot3Nips()) {
            if (kontekst.equals(TaxIdValidator.normalize(nip))) {
                return Reason.OK;
            }
        }
        return Reason.NIP_MISMATCH;
    }
}
