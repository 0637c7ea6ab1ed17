package eu.ixrifen.eu.ewkadesktop.helpers;

import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves advance references of a settlement invoice from document numbers to KSeF numbers
 * once the referenced advance invoices have a KSeF number.
 */
public final class AdvanceInvoiceKsefRefresher {

    @FunctionalInterface
    public interface Lookup {
        /**
         * @return the advance invoice with the given number, or {@code null}
         */
        FakturaDb zaliczkaPoNumerze(String numerFakturyZaliczkowej);
    }

    private AdvanceInvoiceKsefRefresher() {
        // utility
    }

    /**
     * @param rozliczajaca invoice whose advance references are refreshed in place
     * @param lookup resolver of advance invoices by number, may be {@code null}
     * @return {@code true} when something changed and the invoice should be persisted
     */
    public static boolean odswiez(FakturaDb rozliczajaca, Lookup lookup) {
        if (rozliczajaca == null || lookup == null
                || rozliczajaca.getFakturyZaliczkowe() == null
                || rozliczajaca.getFakturyZaliczkowe().isEmpty()) {
            return false;
        }
        // both lists are collected first and written back with setAll in one step
        List<String> ksef = rozliczajaca.getFakturyZaliczkoweKsef() == null
                ? new ArrayList<>() : new ArrayList<>(rozliczajaca.getFakturyZaliczkoweKsef());
        List<String> pozaKsef = new ArrayList<>();
        boolean zmiana = false;
        for (String numer : rozliczajaca.getFakturyZaliczkowe()) {
            // Blank numbers are never looked up and stay in the non-KSeF list unchanged.
            FakturaDb zaliczka = isNotBlank(numer) ? lookup.zaliczkaPoNumerze(numer.trim()) : null;
            String numerKsef = zaliczka == null ? null : zaliczka.getNumerKSeF();
            if (!isNotBlank(numerKsef)) {
                pozaKsef.add(numer);
                continue;
            }
            // A second number pointing at an already listed KSeF number is still removed, so
            // zmiana is true even though nothing is added.
            if (!ksef.contains(numerKsef)) {
                ksef.add(numerKsef);
            }
            zmiana = true;
        }
        if (zmiana) {
            // Assumes fakturyZaliczkoweKsef is non-null here although the copy above allows null.
            rozliczajaca.getFakturyZaliczkoweKsef().setAll(ksef);
            rozliczajaca.getFakturyZaliczkowe().setAll(pozaKsef);
        }
        return zmiana;
    }

    private static boolean isNotBlank(String value) {
        return value != null && !value.isBlank();
    }
}
