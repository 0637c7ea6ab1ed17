package eu.ixrifen.eu.ewkadesktop.model.fa3;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Kody krajów Unii Europejskiej (EL dla Grecji, XI dla Irlandii Północnej)
 *
 * <p>Java class for TKodyKrajowUE.
 *
 * <p>Each constant is the two-letter prefix written in the XML.
 */
@XmlType(name = "TKodyKrajowUE")
@XmlEnum
public enum TKodyKrajowUE {

    AT, BE, BG, CY, CZ, DK, EE, FI, FR, DE, EL, HR,
    HU, IE, IT, LV, LT, LU, MT, NL, PL, PT, RO, SK,
    SI, ES, SE, XI;

    public String value() {
        return name();
    }

    /**
     * Exact, case-sensitive match. An unknown prefix such as "GR" throws IllegalArgumentException,
     * and null throws NullPointerException.
     */
    public static TKodyKrajowUE fromValue(String v) {
        return valueOf(v);
    }

}
