/*
 * Classifies partial-advance entries by which of their date, amount and exchange-rate fields are
 * filled, and counts the entries of an invoice that go into emission.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZaliczkaCzesciowa;

/**
 * Reguly zaliczek czesciowych (P_6Z, P_15Z, KursWalutyZW).
 */
public final class ZaliczkiCzesciowe {

  public static final int MAKS_WPISOW = 31;

  private ZaliczkiCzesciowe() {
  }

  /**
   * Wpis jest pusty, gdy nie ma ani daty, ani kwoty, ani kursu waluty.
   */
  public static boolean pusty(FakturaZaliczkaCzesciowa zaliczka) {
    // A null entry counts as empty, and any single filled field, even the rate alone, makes an
    // entry non-empty.
    return zaliczka == null
        || zaliczka.getP6Z() == null
            && zaliczka.getP15Z() == null
            && zaliczka.getKursWalutyZW() == null;
  }

  public static boolean niekompletny(FakturaZaliczkaCzesciowa zaliczka) {
    // The entry has data but lacks a date or an amount, so an entry holding only KursWalutyZW is
    // incomplete, while a missing rate never makes an entry incomplete.
    return !pusty(zaliczka)
        && (zaliczka.getP6Z() == null || zaliczka.getP15Z() == null);
  }

  public static int doEmisji(FakturaDb db) {
    if (db.getZaliczkiCzesciowe() == null) {
      return 0;
    }
    // Counts every non-empty entry, whether complete or not; a null list counts as 0.
    return (int) db.getZaliczkiCzesciowe().stream().filter(z -> !pusty(z)).count();
  }
}
