package eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.kk;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TKodKraju.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="TKodKraju">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="AF"/>
 *     &lt;enumeration value="AX"/>
 *     &lt;enumeration value="AL"/>
 *     &lt;enumeration value="DZ"/>
 *     &lt;enumeration value="AD"/>
 *     &lt;enumeration value="AO"/>
 *     &lt;enumeration value="AI"/>
 *     &lt;enumeration value="AQ"/>
 *     &lt;enumeration value="AG"/>
 *     &lt;enumeration value="AN"/>
 *     &lt;enumeration value="SA"/>
 *     &lt;enumeration value="AR"/>
 *     &lt;enumeration value="AM"/>
 *     &lt;enumeration value="AW"/>
 *     &lt;enumeration value="AU"/>
 *     &lt;enumeration value="AT"/>
 *     &lt;enumeration value="AZ"/>
 *     &lt;enumeration value="BS"/>
 *     &lt;enumeration value="BH"/>
 *     &lt;enumeration value="BD"/>
 *     &lt;enumeration value="BB"/>
 *     &lt;enumeration value="BE"/>
 *     &lt;enumeration value="BZ"/>
 *     &lt;enumeration value="BJ"/>
 *     &lt;enumeration value="BM"/>
 *     &lt;enumeration value="BT"/>
 *     &lt;enumeration value="BY"/>
 *     &lt;enumeration value="BO"/>
 *     &lt;enumeration value="BQ"/>
 *     &lt;enumeration value="BA"/>
 *     &lt;enumeration value="BW"/>
 *     &lt;enumeration value="BR"/>
 *     &lt;enumeration value="BN"/>
 *     &lt;enumeration value="IO"/>
 *     &lt;enumeration value="BG"/>
 *     &lt;enumeration value="BF"/>
 *     &lt;enumeration value="BI"/>
 *     &lt;enumeration value="XC"/>
 *     &lt;enumeration value="CL"/>
 *     &lt;enumeration value="CN"/>
 *     &lt;enumeration value="HR"/>
 *     &lt;enumeration value="CW"/>
 *     &lt;enumeration value="CY"/>
 *     &lt;enumeration value="TD"/>
 *     &lt;enumeration value="ME"/>
 *     &lt;enumeration value="DK"/>
 *     &lt;enumeration value="DM"/>
 *     &lt;enumeration value="DO"/>
 *     &lt;enumeration value="DJ"/>
 *     &lt;enumeration value="EG"/>
 *     &lt;enumeration value="EC"/>
 *     &lt;enumeration value="ER"/>
 *     &lt;enumeration value="EE"/>
 *     &lt;enumeration value="ET"/>
 *     &lt;enumeration value="FK"/>
 *     &lt;enumeration value="FJ"/>
 *     &lt;enumeration value="PH"/>
 *     &lt;enumeration value="FI"/>
 *     &lt;enumeration value="FR"/>
 *     &lt;enumeration value="TF"/>
 *     &lt;enumeration value="GA"/>
 *     &lt;enumeration value="GM"/>
 *     &lt;enumeration value="GH"/>
 *     &lt;enumeration value="GI"/>
 *     &lt;enumeration value="GR"/>
 *     &lt;enumeration value="GD"/>
 *     &lt;enumeration value="GL"/>
 *     &lt;enumeration value="GE"/>
 *     &lt;enumeration value="GU"/>
 *     &lt;enumeration value="GG"/>
 *     &lt;enumeration value="GY"/>
 *     &lt;enumeration value="GF"/>
 *     &lt;enumeration value="GP"/>
 *     &lt;enumeration value="GT"/>
 *     &lt;enumeration value="GN"/>
 *     &lt;enumeration value="GQ"/>
 *     &lt;enumeration value="GW"/>
 *     &lt;enumeration value="HT"/>
 *     &lt;enumeration value="ES"/>
 *     &lt;enumeration value="HN"/>
 *     &lt;enumeration value="HK"/>
 *     &lt;enumeration value="IN"/>
 *     &lt;enumeration value="ID"/>
 *     &lt;enumeration value="IQ"/>
 *     &lt;enumeration value="IR"/>
 *     &lt;enumeration value="IE"/>
 *     &lt;enumeration value="IS"/>
 *     &lt;enumeration value="IL"/>
 *     &lt;enumeration value="JM"/>
 *     &lt;enumeration value="JP"/>
 *     &lt;enumeration value="YE"/>
 *     &lt;enumeration value="JE"/>
 *     &lt;enumeration value="JO"/>
 *     &lt;enumeration value="KY"/>
 *     &lt;enumeration value="KH"/>
 *     &lt;enumeration value="CM"/>
 *     &lt;enumeration value="CA"/>
 *     &lt;enumeration value="QA"/>
 *     &lt;enumeration value="KZ"/>
 *     &lt;enumeration value="KE"/>
 *     &lt;enumeration value="KG"/>
 *     &lt;enumeration value="KI"/>
 *     &lt;enumeration value="CO"/>
 *     &lt;enumeration value="KM"/>
 *     &lt;enumeration value="CG"/>
 *     &lt;enumeration value="CD"/>
 *     &lt;enumeration value="KP"/>
 *     &lt;enumeration value="XK"/>
 *     &lt;enumeration value="CR"/>
 *     &lt;enumeration value="CU"/>
 *     &lt;enumeration value="KW"/>
 *     &lt;enumeration value="LA"/>
 *     &lt;enumeration value="LS"/>
 *     &lt;enumeration value="LB"/>
 *     &lt;enumeration value="LR"/>
 *     &lt;enumeration value="LY"/>
 *     &lt;enumeration value="LI"/>
 *     &lt;enumeration value="LT"/>
 *     &lt;enumeration value="LV"/>
 *     &lt;enumeration value="LU"/>
 *     &lt;enumeration value="MK"/>
 *     &lt;enumeration value="MG"/>
 *     &lt;enumeration value="YT"/>
 *     &lt;enumeration value="MO"/>
 *     &lt;enumeration value="MW"/>
 *     &lt;enumeration value="MV"/>
 *     &lt;enumeration value="MY"/>
 *     &lt;enumeration value="ML"/>
 *     &lt;enumeration value="MT"/>
 *     &lt;enumeration value="MP"/>
 *     &lt;enumeration value="MA"/>
 *     &lt;enumeration value="MQ"/>
 *     &lt;enumeration value="MR"/>
 *     &lt;enumeration value="MU"/>
 *     &lt;enumeration value="MX"/>
 *     &lt;enumeration value="XL"/>
 *     &lt;enumeration value="FM"/>
 *     &lt;enumeration value="UM"/>
 *     &lt;enumeration value="MD"/>
 *     &lt;enumeration value="MC"/>
 *     &lt;enumeration value="MN"/>
 *     &lt;enumeration value="MS"/>
 *     &lt;enumeration value="MZ"/>
 *     &lt;enumeration value="MM"/>
 *     &lt;enumeration value="NA"/>
 *     &lt;enumeration value="NR"/>
 *     &lt;enumeration value="NP"/>
 *     &lt;enumeration value="NL"/>
 *     &lt;enumeration value="DE"/>
 *     &lt;enumeration value="NE"/>
 *     &lt;enumeration value="NG"/>
 *     &lt;enumeration value="NI"/>
 *     &lt;enumeration value="NU"/>
 *     &lt;enumeration value="NF"/>
 *     &lt;enumeration value="NO"/>
 *     &lt;enumeration value="NC"/>
 *     &lt;enumeration value="NZ"/>
 *     &lt;enumeration value="PS"/>
 *     &lt;enumeration value="OM"/>
 *     &lt;enumeration value="PK"/>
 *     &lt;enumeration value="PW"/>
 *     &lt;enumeration value="PA"/>
 *     &lt;enumeration value="PG"/>
 *     &lt;enumeration value="PY"/>
 *     &lt;enumeration value="PE"/>
 *     &lt;enumeration value="PN"/>
 *     &lt;enumeration value="PF"/>
 *     &lt;enumeration value="PL"/>
 *     &lt;enumeration value="GS"/>
 *     &lt;enumeration value="PT"/>
 *     &lt;enumeration value="PR"/>
 *     &lt;enumeration value="CF"/>
 *     &lt;enumeration value="CZ"/>
 *     &lt;enumeration value="KR"/>
 *     &lt;enumeration value="ZA"/>
 *     &lt;enumeration value="RE"/>
 *     &lt;enumeration value="RU"/>
 *     &lt;enumeration value="RO"/>
 *     &lt;enumeration value="RW"/>
 *     &lt;enumeration value="EH"/>
 *     &lt;enumeration value="BL"/>
 *     &lt;enumeration value="KN"/>
 *     &lt;enumeration value="LC"/>
 *     &lt;enumeration value="MF"/>
 *     &lt;enumeration value="VC"/>
 *     &lt;enumeration value="SV"/>
 *     &lt;enumeration value="WS"/>
 *     &lt;enumeration value="AS"/>
 *     &lt;enumeration value="SM"/>
 *     &lt;enumeration value="SN"/>
 *     &lt;enumeration value="RS"/>
 *     &lt;enumeration value="SC"/>
 *     &lt;enumeration value="SL"/>
 *     &lt;enumeration value="SG"/>
 *     &lt;enumeration value="SK"/>
 *     &lt;enumeration value="SI"/>
 *     &lt;enumeration value="SO"/>
 *     &lt;enumeration value="LK"/>
 *     &lt;enumeration value="PM"/>
 *     &lt;enumeration value="US"/>
 *     &lt;enumeration value="SZ"/>
 *     &lt;enumeration value="SD"/>
 *     &lt;enumeration value="SS"/>
 *     &lt;enumeration value="SR"/>
 *     &lt;enumeration value="SJ"/>
 *     &lt;enumeration value="SH"/>
 *     &lt;enumeration value="SY"/>
 *     &lt;enumeration value="CH"/>
 *     &lt;enumeration value="SE"/>
 *     &lt;enumeration value="TJ"/>
 *     &lt;enumeration value="TH"/>
 *     &lt;enumeration value="TW"/>
 *     &lt;enumeration value="TZ"/>
 *     &lt;enumeration value="TG"/>
 *     &lt;enumeration value="TK"/>
 *     &lt;enumeration value="TO"/>
 *     &lt;enumeration value="TT"/>
 *     &lt;enumeration value="TN"/>
 *     &lt;enumeration value="TR"/>
 *     &lt;enumeration value="TM"/>
 *     &lt;enumeration value="TV"/>
 *     &lt;enumeration value="UG"/>
 *     &lt;enumeration value="UA"/>
 *     &lt;enumeration value="UY"/>
 *     &lt;enumeration value="UZ"/>
 *     &lt;enumeration value="VU"/>
 *     &lt;enumeration value="WF"/>
 *     &lt;enumeration value="VA"/>
 *     &lt;enumeration value="HU"/>
 *     &lt;enumeration value="VE"/>
 *     &lt;enumeration value="GB"/>
 *     &lt;enumeration value="VN"/>
 *     &lt;enumeration value="IT"/>
 *     &lt;enumeration value="TL"/>
 *     &lt;enumeration value="CI"/>
 *     &lt;enumeration value="BV"/>
 *     &lt;enumeration value="CX"/>
 *     &lt;enumeration value="IM"/>
 *     &lt;enumeration value="SX"/>
 *     &lt;enumeration value="CK"/>
 *     &lt;enumeration value="VI"/>
 *     &lt;enumeration value="VG"/>
 *     &lt;enumeration value="HM"/>
 *     &lt;enumeration value="CC"/>
 *     &lt;enumeration value="MH"/>
 *     &lt;enumeration value="FO"/>
 *     &lt;enumeration value="SB"/>
 *     &lt;enumeration value="ST"/>
 *     &lt;enumeration value="TC"/>
 *     &lt;enumeration value="ZM"/>
 *     &lt;enumeration value="CV"/>
 *     &lt;enumeration value="ZW"/>
 *     &lt;enumeration value="AE"/>
 *     &lt;enumeration value="XI"/>
 *     &lt;enumeration value="XU"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "TKodKraju", namespace = "http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2023/09/06/eD/KodyKrajow/")
@XmlEnum
public enum TKodKraju {

    /**
     * Without XmlEnumValue, each constant name is itself the XML literal. Renaming a constant
     * changes what is written and stops the old text from being read. The declaration order
     * follows the schema listing, not the alphabet, so moving or adding constants shifts ordinal()
     * and compareTo results without affecting XML.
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
    BQ,
    BA,
    BW,
    BR,
    BN,
    IO,
    BG,
    BF,
    BI,
    /**
     * This literal is kept exactly as the schema lists it. Its XML form is the name, like every
     * other constant.
     */
    XC,
    CL,
    CN,
    HR,
    CW,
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
    /**
     * This literal is kept exactly as the schema lists it. Its XML form is the name, like every
     * other constant.
     */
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
    /**
     * This literal is kept exactly as the schema lists it. Its XML form is the name, like every
     * other constant.
     */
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
    SS,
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
    CI,
    BV,
    CX,
    IM,
    SX,
    CK,
    VI,
    VG,
    HM,
    CC,
    MH,
    FO,
    SB,
    ST,
    TC,
    ZM,
    CV,
    ZW,
    AE,
    /**
     * These trailing literals come straight from the schema enumeration, and removing one makes
     * documents containing it fail to unmarshal.
     */
    XI,
    XU;

    /**
     * This returns the same text JAXB writes, because the constant name is the value. For example,
     * PL gives "PL".
     */
    public String value() {
        return name();
    }

    /**
     * valueOf is case-sensitive and exact, so "pl" or " PL" throws IllegalArgumentException, and
     * null throws NullPointerException. Callers that handle user input must catch these or
     * normalise the input first.
     */
    public static TKodKraju fromValue(String v) {
        return valueOf(v);
    }

}
