/*
 * Maps currency codes in the XML to a JAXB enum whose constant names are exactly the text read and
 * written, so value() and fromValue() convert between a constant and its code by name alone.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Słownik kodów walut (ISO 4217)
 *
 * <p>Java class for TKodWaluty.
 *
 * <p>Each constant is the three-letter currency code written in the XML.
 */
@XmlType(name = "TKodWaluty")
@XmlEnum
public enum TKodWaluty {

    /**
     * Declaration order fixes ordinal() and compareTo(). The XML uses only the names, so
     * reordering constants changes no output.
     */
    AED, AFN, ALL, AMD, ANG, AOA, ARS, AUD, AWG, AZN, BAM, BBD,
    BDT, BGN, BHD, BIF, BMD, BND, BOB, BOV, BRL, BSD, BTN, BWP,
    BYN, BZD, CAD, CDF, CHE, CHF, CHW, CLF, CLP, CNY, COP, COU,
    CRC, CUC, CUP, CVE, CZK, DJF, DKK, DOP, DZD, EGP, ERN, ETB,
    EUR, FJD, FKP, GBP, GEL, GGP, GHS, GIP, GMD, GNF, GTQ, GYD,
    HKD, HNL, HRK, HTG, HUF, IDR, ILS, IMP, INR, IQD, IRR, ISK,
    JEP, JMD, JOD, JPY, KES, KGS, KHR, KMF, KPW, KRW, KWD, KYD,
    KZT, LAK, LBP, LKR, LRD, LSL, LYD, MAD, MDL, MGA, MKD, MMK,
    MNT, MOP, MRU, MUR, MVR, MWK, MXN, MXV, MYR, MZN, NAD, NGN,
    NIO, NOK, NPR, NZD, OMR, PAB, PEN, PGK, PHP, PKR, PLN, PYG,
    QAR, RON, RSD, RUB, RWF, SAR, SBD, SCR, SDG, SEK, SGD, SHP,
    SLE, SLL, SOS, SRD, SSP, STN, SVC, SYP, SZL, THB, TJS, TMT,
    TND, TOP, TRY, TTD, TWD, TZS, UAH, UGX, USD, USN, UYI, UYU,
    UYW, UZS, VED, VES, VND, VUV, WST, XAF, XAG, XAU, XBA, XBB,
    XBC, XBD, XCD, XCG, XDR, XOF, XPD, XPF, XPT, XSU, XUA, XXX,
    YER, ZAR, ZMW, ZWL;

    public String value() {
        return name();
    }

    public static TKodWaluty fromValue(String v) {
        // Enum.valueOf matches exactly and is case-sensitive: "EUR" gives EUR, but "eur" or " EUR"
        // throws IllegalArgumentException, and null throws NullPointerException.
        return valueOf(v);
    }

}
