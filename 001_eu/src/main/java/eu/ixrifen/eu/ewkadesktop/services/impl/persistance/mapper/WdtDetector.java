package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaPozycja;

/**
 * Pure detector for the WDT (Wewnątrzunijna Dostawa Towarów) rules.
 *
 * <p>A faktura is treated as a "WDT" faktura when it carries an intra-EU
 * buyer VAT id and at least one {@code Pozycja} uses the WDT-specific
 * stawka {@link #STAWKA_WDT}.</p>
 *
 * <p>This is a static helper class (private constructor).</p>
 */
public final class WdtDetector {

    /** DB literal of the WDT VAT rate. */
    public static final String STAWKA_WDT = "0 WDT";

    private WdtDetector() {
        // Helper class — no instances.
    }

    /**
     * A faktura is WDT-shaped when:
     * <ul>
     *   <li>it carries an intra-EU buyer VAT id; and</li>
     *   <li>at least one {@code Pozycja} is at the {@link #STAWKA_WDT} rate.</li>
     * </ul>
     */
    public static boolean isWdtInvoice(FakturaDb db) {
        // A missing or blank intra-EU VAT id rules out WDT whatever the row rates are.
        if (db == null || !MapperCommons.hasText(db.getNabywcaNrVatUe())) {
            return false;
        }
        if (db.getPozycje() == null) {
            return false;
        }
        // One matching row is enough; rows at other rates do not change the result.
        return db.getPozycje().stream().anyMatch(WdtDetector::isWdtRow);
    }

    /** A row is "WDT row" when it uses the WDT stawka exactly. */
    public static boolean isWdtRow(FakturaPozycja p) {
        // The rate must match exactly, case and spacing included; a null row or null rate is never
        // a WDT row.
        return p != null && STAWKA_WDT.equals(p.getStawkaVat());
    }
}
