/*
 * Lists the country codes allowed in the XML. @XmlEnum is used without @XmlEnumValue, so each
 * constant's name is written and read as its XML text. The value and fromValue methods convert
 * between a constant and that text.
 */
package eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Kod kraju
 * 
 *
 */
@XmlType(name = "TKodKraju")
@XmlEnum
public enum TKodKraju {

    /**
     * The constants are not sorted by code; for example, SA comes after AN and PH comes before FI.
     * Lookup goes by name, so this order only affects ordinal() and values(). Inserting a code
     * anywhere but the end shifts the ordinals of every later constant.
     */
    AF,
    AX,
    AL,
    DZ,
    AD,
    AO,
    AI,
    AQ,
    AG,
    AN,
    SA,
    AR,
    AM,
    AW,
    AU,
    AT,
    AZ,
    BS,
    BH,
    BD,
    BB,
    BE,
    BZ,
    BJ,
    BM,
    BT,
    BY,
    BO,
    BA,
    BW,
    BR,
    BN,
    IO,
    BG,
    BF,
    BI,
    XC,
    CL,
    CN,
    HR,
    CY,
    TD,
    ME,
    DK,
    DM,
    DO,
    DJ,
    EG,
    EC,
    ER,
    EE,
    ET,
    FK,
    FJ,
    PH,
    FI,
    FR,
    TF,
    GA,
    GM,
    GH,
    GI,
    GR,
    GD,
    GL,
    GE,
    GU,
    GG,
    GY,
    GF,
    GP,
    GT,
    GN,
    GQ,
    GW,
    HT,
    ES,
    HN,
    HK,
    IN,
    ID,
    IQ,
    IR,
    IE,
    IS,
    IL,
    JM,
    JP,
    YE,
    JE,
    JO,
    KY,
    KH,
    CM,
    CA,
    QA,
    KZ,
    KE,
    KG,
    KI,
    CO,
    KM,
    CG,
    CD,
    KP,
    XK,
    CR,
    CU,
    KW,
    LA,
    LS,
    LB,
    LR,
    LY,
    LI,
    LT,
    LV,
    LU,
    MK,
    MG,
    YT,
    MO,
    MW,
    MV,
    MY,
    ML,
    MT,
    MP,
    MA,
    MQ,
    MR,
    MU,
    MX,
    XL,
    FM,
    UM,
    MD,
    MC,
    MN,
    MS,
    MZ,
    MM,
    NA,
    NR,
    NP,
    NL,
    DE,
    NE,
    NG,
    NI,
    NU,
    NF,
    NO,
    NC,
    NZ,
    PS,
    OM,
    PK,
    PW,
    PA,
    PG,
    PY,
    PE,
    PN,
    PF,
    PL,
    GS,
    PT,
    PR,
    CF,
    CZ,
    KR,
    ZA,
    RE,
    RU,
    RO,
    RW,
    EH,
    BL,
    KN,
    LC,
    MF,
    VC,
    SV,
    WS,
    AS,
    SM,
    SN,
    RS,
    SC,
    SL,
    SG,
    SK,
    SI,
    SO,
    LK,
    PM,
    US,
    SZ,
    SD,
    SR,
    SJ,
    SH,
    SY,
    CH,
    SE,
    TJ,
    TH,
    TW,
    TZ,
    TG,
    TK,
    TO,
    TT,
    TN,
    TR,
    TM,
    TV,
    UG,
    UA,
    UY,
    UZ,
    VU,
    WF,
    VA,
    HU,
    VE,
    GB,
    VN,
    IT,
    TL,

    /**
     * Wybrzeże Kości Słoniowej 
     * 
     */
    CI,
    BV,

    /**
     * Wyspa Bożego Narodzenia 
     * 
     */
    CX,

    /**
     * Isle of Man 
     * 
     */
    IM,

    /**
     * Wyspy Cooka 
     * 
     */
    CK,

    /**
     * Wyspy Dziewicze (Amerykanskie) 
     * 
     */
    VI,

    /**
     * Wyspy Dziewicze (Brytyjskie) 
     * 
     */
    VG,
    HM,
    CC,

    /**
     * Wyspy Marshalla 
     * 
     */
    MH,
    FO,
    SB,
    ST,
    TC,
    ZM,
    CV,
    ZW,
    AE;

    /**
     * Returns the constant's name unchanged, so PL gives "PL", the same text JAXB writes.
     */
    public String value() {
        return name();
    }

    /**
     * Delegates to Enum.valueOf, so the match must be exact and case-sensitive. "PL" gives PL,
     * while "pl", " PL" or a code that is not listed throws IllegalArgumentException, and null
     * throws NullPointerException.
     */
    public static TKodKraju fromValue(String v) {
        return valueOf(v);
    }
}
