/*
 * Classifies invoice-kind codes (exact, case-sensitive strings) into families, picks the
 * correction kind for a source invoice, and gives display names. Set-based checks test null first;
 * equals-based checks call equals on the constant, so null simply gives false.
 */
package eu.ixrifen.eu.ewkadesktop.helpers;

import java.util.Set;

public final class InvoiceTypeHelper {

    public static final String VAT = "VAT";
    public static final String UPR = "UPR";
    public static final String ZAL = "ZAL";
    public static final String ROZ = "ROZ";
    public static final String KOR = "KOR";
    public static final String KOR_ZAL = "KOR_ZAL";
    public static final String KOR_ROZ = "KOR_ROZ";
    public static final String PROFORMA = "PROFORMA";

    /**
     * Set.of collections throw NullPointerException on contains(null), which is why the set-backed
     * checks test for null first.
     */
    private static final Set<String> CORRECTION_TYPES = Set.of(KOR, KOR_ZAL, KOR_ROZ);
    /**
     * Includes the corrections of advance and settlement invoices, so isAdvanceOrSettlement is
     * true for KOR_ZAL and KOR_ROZ.
     */
    private static final Set<String> ADVANCE_OR_SETTLEMENT_TYPES = Set.of(ZAL, ROZ, KOR_ZAL, KOR_ROZ);
    private static final Set<String> ADVANCE_CORRECTION_TYPES = Set.of(KOR_ZAL, KOR_ROZ);
    /**
     * A settlement correction also counts as a settlement here, while isSettlementCorrection
     * matches KOR_ROZ alone.
     */
    private static final Set<String> SETTLEMENT_TYPES = Set.of(ROZ, KOR_ROZ);

    private InvoiceTypeHelper() {}

    public static boolean isCorrection(String rodzajFaktury) {
        return rodzajFaktury != null && CORRECTION_TYPES.contains(rodzajFaktury);
    }

    public static boolean isStandard(String rodzajFaktury) {
        return VAT.equals(rodzajFaktury);
    }

    public static boolean isProforma(String rodzajFaktury) {
        return PROFORMA.equals(rodzajFaktury);
    }

    public static boolean isSimplified(String rodzajFaktury) {
        return UPR.equals(rodzajFaktury);
    }

    public static boolean isSettlement(String rodzajFaktury) {
        return rodzajFaktury != null && SETTLEMENT_TYPES.contains(rodzajFaktury);
    }

    public static boolean isPlainCorrection(String rodzajFaktury) {
        return KOR.equals(rodzajFaktury);
    }

    public static boolean isAdvanceCorrection(String rodzajFaktury) {
        return rodzajFaktury != null && ADVANCE_CORRECTION_TYPES.contains(rodzajFaktury);
    }

    public static boolean isSettlementCorrection(String rodzajFaktury) {
        return KOR_ROZ.equals(rodzajFaktury);
    }

    public static boolean isAdvanceOrSettlement(String rodzajFaktury) {
        return rodzajFaktury != null && ADVANCE_OR_SETTLEMENT_TYPES.contains(rodzajFaktury);
    }

    /**
     * Rodzaj korekty dobierany do rodzaju faktury źródłowej.
     */
    public static String resolveCorrectionType(String sourceRodzaj) {
        // Correcting a correction keeps its family: ZAL and KOR_ZAL give KOR_ZAL, ROZ and KOR_ROZ
        // give KOR_ROZ. Anything else, including null, VAT, UPR or PROFORMA, gives KOR.
        if (ZAL.equals(sourceRodzaj) || KOR_ZAL.equals(sourceRodzaj)) return KOR_ZAL;
        if (ROZ.equals(sourceRodzaj) || KOR_ROZ.equals(sourceRodzaj)) return KOR_ROZ;
        return KOR;
    }

    public static String displayName(String rodzajFaktury) {
        if (rodzajFaktury == null || rodzajFaktury.isBlank()) return "";
        return switch (rodzajFaktury) {
            case VAT -> "Standardowa";
            case UPR -> "Uproszczona";
            case KOR -> "Korekta";
            case ZAL -> "Zaliczkowa";
            case ROZ -> "Rozliczeniowa";
            case KOR_ZAL -> "Korekta zaliczkowa";
            case KOR_ROZ -> "Korekta rozliczeniowa";
            case PROFORMA -> "Pro-forma";
            // An unknown code is shown as it is, so "vat" in lowercase stays "vat".
            default -> rodzajFaktury;
        };
    }
}
