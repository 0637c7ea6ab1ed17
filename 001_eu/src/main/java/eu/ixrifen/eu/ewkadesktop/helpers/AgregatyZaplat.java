package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZaplataCzesciowa;

import java.math.BigDecimal;

/**
 * Uzupelnia agregaty zaplaty faktury (kwote zaplacona i date zaplaty) na podstawie
 * tabeli zaplatyCzesciowe.
 */
public final class AgregatyZaplat {

    private AgregatyZaplat() {
        // utility
    }

    /**
     * Gdy brak kwoty zaplaconej, ustawia ja jako sume kwot zaplat czesciowych; przy jednej
     * zaplacie ustawia tez brakujaca date zaplaty.
     */
    public static void uzupelnij(FakturaDb db) {
        if (db == null || db.getZaplatyCzesciowe() == null || db.getZaplatyCzesciowe().isEmpty()) {
            return;
        }
        // An existing paid amount is never overwritten; with only null amounts it stays null
        // rather than becoming zero.
        if (db.getKwotaZaplacona() == null) {
            BigDecimal suma = BigDecimal.ZERO;
            boolean mamyKwote = false;
            for (FakturaZaplataCzesciowa zaplata : db.getZaplatyCzesciowe()) {
                if (zaplata != null && zaplata.getKwota() != null) {
                    suma = suma.add(zaplata.getKwota());
                    mamyKwote = true;
                }
            }
            if (mamyKwote) {
                db.setKwotaZaplacona(suma);
            }
        }
        // date zaplaty przejmujemy tylko z pojedynczej zaplaty
        if (db.getZaplatyCzesciowe().size() == 1 && db.getDataZaplaty() == null) {
            db.setDataZaplaty(db.getZaplatyCzesciowe().getFirst().getData());
        }
    }
}
