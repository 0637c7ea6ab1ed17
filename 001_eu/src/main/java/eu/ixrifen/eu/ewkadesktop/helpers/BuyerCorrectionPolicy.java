/*
 * Decides whether a correction changed the buyer's identity, only the buyer's other data, or
 * nothing. The check works in two steps. identityKey reduces a snapshot to one identifier chosen
 * by priority, and a changed key means NIP_CHANGE. Only when the key is unchanged are all the
 * fields compared, after normalising or trimming them.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

/**
 * Classifies how a correction changes the buyer relative to the corrected invoice.
 */
public final class BuyerCorrectionPolicy {

    private BuyerCorrectionPolicy() {
        // utility
    }

    /**
     * Ordered by severity. classify returns NIP_CHANGE before checking data, so a NIP change that
     * also changes the name is still NIP_CHANGE.
     */
    public enum Outcome { NO_CHANGE, DATA_CHANGE, NIP_CHANGE }

    /** Buyer fields compared for no-op and data-change detection. */
    public record BuyerSnapshot(
            String nip, String prefiksUe, String nrVatUe, String nrId, String kodKrajuTin,
            boolean brakId, String nazwa, String adresL1, String adresL2,
            String adresKodKraju, String idNabywcy, String adresGln
    ) {
        /**
         * NIP values are compared after TaxIdValidator.normalize. The other text fields are
         * trimmed, with null treated as "", so null, "" and "  " are all equal. brakId must match
         * exactly.
         */
        public boolean sameIdentityAndData(BuyerSnapshot other) {
            if (other == null) return false;
            return sameNip(nip, other.nip)
                    && eq(prefiksUe, other.prefiksUe)
                    && eq(nrVatUe, other.nrVatUe)
                    && eq(nrId, other.nrId)
                    && eq(kodKrajuTin, other.kodKrajuTin)
                    && brakId == other.brakId
                    && eq(nazwa, other.nazwa)
                    && eq(adresL1, other.adresL1)
                    && eq(adresL2, other.adresL2)
                    && eq(adresKodKraju, other.adresKodKraju)
                    && eq(idNabywcy, other.idNabywcy)
                    && eq(adresGln, other.adresGln);
        }
    }

    /** NIP_CHANGE when the buyer's identity key changed, DATA_CHANGE when other buyer data changed. */
    public static Outcome classify(BuyerSnapshot before, BuyerSnapshot after) {
        // If either side is missing, there is nothing to compare, so it counts as no change.
        if (before == null || after == null) return Outcome.NO_CHANGE;
        if (identityChanged(before, after)) return Outcome.NIP_CHANGE;
        return before.sameIdentityAndData(after) ? Outcome.NO_CHANGE : Outcome.DATA_CHANGE;
    }

    /** Key of the buyer identity: NIP, EU VAT number, foreign TIN, BRAK or NONE. */
    public static String identityKey(BuyerSnapshot snapshot) {
        // The priority is: the BRAK flag, then NIP, then the EU prefix and number (both are
        // required), then the TIN. So a buyer with both a NIP and an EU number is keyed only by
        // the NIP.
        if (snapshot == null) return "NONE";
        if (snapshot.brakId()) return "BRAK";
        String nip = TaxIdValidator.normalize(snapshot.nip());
        if (!nip.isEmpty()) return "NIP:" + nip;
        if (has(snapshot.prefiksUe()) && has(snapshot.nrVatUe())) {
            // With prefix " de " and a non-blank nrVatUe, the key starts "UE:DE:". The prefix is
            // trimmed and upper-cased.
            return "UE:" + snapshot.prefiksUe().trim().toUpperCase() + ":" + TaxIdValidator.normalize(snapshot.nrVatUe());
        }
        if (has(snapshot.nrId())) {
            // A blank country code still gives a key, for example "TIN::" followed by the
            // normalised number.
            return "TIN:" + (snapshot.kodKrajuTin() == null ? "" : snapshot.kodKrajuTin().trim().toUpperCase())
                    + ":" + TaxIdValidator.normalize(snapshot.nrId());
        }
        return "NONE";
    }

    public static boolean identityChanged(BuyerSnapshot before, BuyerSnapshot after) {
        String beforeKey = identityKey(before);
        // A buyer with no identity before the correction cannot have its identity changed. Adding
        // a NIP there falls through to the data comparison and yields DATA_CHANGE.
        if ("NONE".equals(beforeKey)) return false;
        return !beforeKey.equals(identityKey(after));
    }

    public static boolean nipChanged(String beforeNip, String afterNip) {
        String before = TaxIdValidator.normalize(beforeNip);
        String after = TaxIdValidator.normalize(afterNip);
        // Only a non-empty NIP before can change. Going from a NIP to an empty value counts as a
        // change, but going from empty to a NIP does not.
        return !before.isEmpty() && !before.equals(after);
    }

    private static boolean sameNip(String a, String b) {
        return TaxIdValidator.normalize(a).equals(TaxIdValidator.normalize(b));
    }

    private static boolean eq(String a, String b) {
        String x = a == null ? "" : a.trim();
        String y = b == null ? "" : b.trim();
        return x.equals(y);
    }

    private static boolean has(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
