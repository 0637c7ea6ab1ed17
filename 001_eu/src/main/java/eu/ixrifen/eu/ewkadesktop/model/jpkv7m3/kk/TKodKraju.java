package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.kk;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TKodKraju.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="TKodKraju"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="AF"/&gt;
 *     &lt;enumeration value="AX"/&gt;
 *     &lt;enumeration value="AL"/&gt;
 *     &lt;enumeration value="DZ"/&gt;
 *     &lt;enumeration value="AD"/&gt;
 *     &lt;enumeration value="AO"/&gt;
 *     &lt;enumeration value="AI"/&gt;
 *     &lt;enumeration value="AQ"/&gt;
 *     &lt;enumeration value="AG"/&gt;
 *     &lt;enumeration value="AN"/&gt;
 *     &lt;enumeration value="SA"/&gt;
 *     &lt;enumeration value="AR"/&gt;
 *     &lt;enumeration value="AM"/&gt;
 *     &lt;enumeration value="AW"/&gt;
 *     &lt;enumeration value="AU"/&gt;
 *     &lt;enumeration value="AT"/&gt;
 *     &lt;enumeration value="AZ"/&gt;
 *     &lt;enumeration value="BS"/&gt;
 *     &lt;enumeration value="BH"/&gt;
 *     &lt;enumeration value="BD"/&gt;
 *     &lt;enumeration value="BB"/&gt;
 *     &lt;enumeration value="BE"/&gt;
 *     &lt;enumeration value="BZ"/&gt;
 *     &lt;enumeration value="BJ"/&gt;
 *     &lt;enumeration value="BM"/&gt;
 *     &lt;enumeration value="BT"/&gt;
 *     &lt;enumeration value="BY"/&gt;
 *     &lt;enumeration value="BO"/&gt;
 *     &lt;enumeration value="BQ"/&gt;
 *     &lt;enumeration value="BA"/&gt;
 *     &lt;enumeration value="BW"/&gt;
 *     &lt;enumeration value="BR"/&gt;
 *     &lt;enumeration value="BN"/&gt;
 *     &lt;enumeration value="IO"/&gt;
 *     &lt;enumeration value="BG"/&gt;
 *     &lt;enumeration value="BF"/&gt;
 *     &lt;enumeration value="BI"/&gt;
 *     &lt;enumeration value="XC"/&gt;
 *     &lt;enumeration value="CL"/&gt;
 *     &lt;enumeration value="CN"/&gt;
 *     &lt;enumeration value="HR"/&gt;
 *     &lt;enumeration value="CW"/&gt;
 *     &lt;enumeration value="CY"/&gt;
 *     &lt;enumeration value="TD"/&gt;
 *     &lt;enumeration value="ME"/&gt;
 *     &lt;enumeration value="DK"/&gt;
 *     &lt;enumeration value="DM"/&gt;
 *     &lt;enumeration value="DO"/&gt;
 *     &lt;enumeration value="DJ"/&gt;
 *     &lt;enumeration value="EG"/&gt;
 *     &lt;enumeration value="EC"/&gt;
 *     &lt;enumeration value="ER"/&gt;
 *     &lt;enumeration value="EE"/&gt;
 *     &lt;enumeration value="ET"/&gt;
 *     &lt;enumeration value="FK"/&gt;
 *     &lt;enumeration value="FJ"/&gt;
 *     &lt;enumeration value="PH"/&gt;
 *     &lt;enumeration value="FI"/&gt;
 *     &lt;enumeration value="FR"/&gt;
 *     &lt;enumeration value="TF"/&gt;
 *     &lt;enumeration value="GA"/&gt;
 *     &lt;enumeration value="GM"/&gt;
 *     &lt;enumeration value="GH"/&gt;
 *     &lt;enumeration value="GI"/&gt;
 *     &lt;enumeration value="GR"/&gt;
 *     &lt;enumeration value="GD"/&gt;
 *     &lt;enumeration value="GL"/&gt;
 *     &lt;enumeration value="GE"/&gt;
 *     &lt;enumeration value="GU"/&gt;
 *     &lt;enumeration value="GG"/&gt;
 *     &lt;enumeration value="GY"/&gt;
 *     &lt;enumeration value="GF"/&gt;
 *     &lt;enumeration value="GP"/&gt;
 *     &lt;enumeration value="GT"/&gt;
 *     &lt;enumeration value="GN"/&gt;
 *     &lt;enumeration value="GQ"/&gt;
 *     &lt;enumeration value="GW"/&gt;
 *     &lt;enumeration value="HT"/&gt;
 *     &lt;enumeration value="ES"/&gt;
 *     &lt;enumeration value="HN"/&gt;
 *     &lt;enumeration value="HK"/&gt;
 *     &lt;enumeration value="IN"/&gt;
 *     &lt;enumeration value="ID"/&gt;
 *     &lt;enumeration value="IQ"/&gt;
 *     &lt;enumeration value="IR"/&gt;
 *     &lt;enumeration value="IE"/&gt;
 *     &lt;enumeration value="IS"/&gt;
 *     &lt;enumeration value="IL"/&gt;
 *     &lt;enumeration value="JM"/&gt;
 *     &lt;enumeration value="JP"/&gt;
 *     &lt;enumeration value="YE"/&gt;
 *     &lt;enumeration value="JE"/&gt;
 *     &lt;enumeration value="JO"/&gt;
 *     &lt;enumeration value="KY"/&gt;
 *     &lt;enumeration value="KH"/&gt;
 *     &lt;enumeration value="CM"/&gt;
 *     &lt;enumeration value="CA"/&gt;
 *     &lt;enumeration value="QA"/&gt;
 *     &lt;enumeration value="KZ"/&gt;
 *     &lt;enumeration value="KE"/&gt;
 *     &lt;enumeration value="KG"/&gt;
 *     &lt;enumeration value="KI"/&gt;
 *     &lt;enumeration value="CO"/&gt;
 *     &lt;enumeration value="KM"/&gt;
 *     &lt;enumeration value="CG"/&gt;
 *     &lt;enumeration value="CD"/&gt;
 *     &lt;enumeration value="KP"/&gt;
 *     &lt;enumeration value="XK"/&gt;
 *     &lt;enumeration value="CR"/&gt;
 *     &lt;enumeration value="CU"/&gt;
 *     &lt;enumeration value="KW"/&gt;
 *     &lt;enumeration value="LA"/&gt;
 *     &lt;enumeration value="LS"/&gt;
 *     &lt;enumeration value="LB"/&gt;
 *     &lt;enumeration value="LR"/&gt;
 *     &lt;enumeration value="LY"/&gt;
 *     &lt;enumeration value="LI"/&gt;
 *     &lt;enumeration value="LT"/&gt;
 *     &lt;enumeration value="LV"/&gt;
 *     &lt;enumeration value="LU"/&gt;
 *     &lt;enumeration value="MK"/&gt;
 *     &lt;enumeration value="MG"/&gt;
 *     &lt;enumeration value="YT"/&gt;
 *     &lt;enumeration value="MO"/&gt;
 *     &lt;enumeration value="MW"/&gt;
 *     &lt;enumeration value="MV"/&gt;
 *     &lt;enumeration value="MY"/&gt;
 *     &lt;enumeration value="ML"/&gt;
 *     &lt;enumeration value="MT"/&gt;
 *     &lt;enumeration value="MP"/&gt;
 *     &lt;enumeration value="MA"/&gt;
 *     &lt;enumeration value="MQ"/&gt;
 *     &lt;enumeration value="MR"/&gt;
 *     &lt;enumeration value="MU"/&gt;
 *     &lt;enumeration value="MX"/&gt;
 *     &lt;enumeration value="XL"/&gt;
 *     &lt;enumeration value="FM"/&gt;
 *     &lt;enumeration value="UM"/&gt;
 *     &lt;enumeration value="MD"/&gt;
 *     &lt;enumeration value="MC"/&gt;
 *     &lt;enumeration value="MN"/&gt;
 *     &lt;enumeration value="MS"/&gt;
 *     &lt;enumeration value="MZ"/&gt;
 *     &lt;enumeration value="MM"/&gt;
 *     &lt;enumeration value="NA"/&gt;
 *     &lt;enumeration value="NR"/&gt;
 *     &lt;enumeration value="NP"/&gt;
 *     &lt;enumeration value="NL"/&gt;
 *     &lt;enumeration value="DE"/&gt;
 *     &lt;enumeration value="NE"/&gt;
 *     &lt;enumeration value="NG"/&gt;
 *     &lt;enumeration value="NI"/&gt;
 *     &lt;enumeration value="NU"/&gt;
 *     &lt;enumeration value="NF"/&gt;
 *     &lt;enumeration value="NO"/&gt;
 *     &lt;enumeration value="NC"/&gt;
 *     &lt;enumeration value="NZ"/&gt;
 *     &lt;enumeration value="PS"/&gt;
 *     &lt;enumeration value="OM"/&gt;
 *     &lt;enumeration value="PK"/&gt;
 *     &lt;enumeration value="PW"/&gt;
 *     &lt;enumeration value="PA"/&gt;
 *     &lt;enumeration value="PG"/&gt;
 *     &lt;enumeration value="PY"/&gt;
 *     &lt;enumeration value="PE"/&gt;
 *     &lt;enumeration value="PN"/&gt;
 *     &lt;enumeration value="PF"/&gt;
 *     &lt;enumeration value="PL"/&gt;
 *     &lt;enumeration value="GS"/&gt;
 *     &lt;enumeration value="PT"/&gt;
 *     &lt;enumeration value="PR"/&gt;
 *     &lt;enumeration value="CF"/&gt;
 *     &lt;enumeration value="CZ"/&gt;
 *     &lt;enumeration value="KR"/&gt;
 *     &lt;enumeration value="ZA"/&gt;
 *     &lt;enumeration value="RE"/&gt;
 *     &lt;enumeration value="RU"/&gt;
 *     &lt;enumeration value="RO"/&gt;
 *     &lt;enumeration value="RW"/&gt;
 *     &lt;enumeration value="EH"/&gt;
 *     &lt;enumeration value="BL"/&gt;
 *     &lt;enumeration value="KN"/&gt;
 *     &lt;enumeration value="LC"/&gt;
 *     &lt;enumeration value="MF"/&gt;
 *     &lt;enumeration value="VC"/&gt;
 *     &lt;enumeration value="SV"/&gt;
 *     &lt;enumeration value="WS"/&gt;
 *     &lt;enumeration value="AS"/&gt;
 *     &lt;enumeration value="SM"/&gt;
 *     &lt;enumeration value="SN"/&gt;
 *     &lt;enumeration value="RS"/&gt;
 *     &lt;enumeration value="SC"/&gt;
 *     &lt;enumeration value="SL"/&gt;
 *     &lt;enumeration value="SG"/&gt;
 *     &lt;enumeration value="SK"/&gt;
 *     &lt;enumeration value="SI"/&gt;
 *     &lt;enumeration value="SO"/&gt;
 *     &lt;enumeration value="LK"/&gt;
 *     &lt;enumeration value="PM"/&gt;
 *     &lt;enumeration value="US"/&gt;
 *     &lt;enumeration value="SZ"/&gt;
 *     &lt;enumeration value="SD"/&gt;
 *     &lt;enumeration value="SS"/&gt;
 *     &lt;enumeration value="SR"/&gt;
 *     &lt;enumeration value="SJ"/&gt;
 *     &lt;enumeration value="SH"/&gt;
 *     &lt;enumeration value="SY"/&gt;
 *     &lt;enumeration value="CH"/&gt;
 *     &lt;enumeration value="SE"/&gt;
 *     &lt;enumeration value="TJ"/&gt;
 *     &lt;enumeration value="TH"/&gt;
 *     &lt;enumeration value="TW"/&gt;
 *     &lt;enumeration value="TZ"/&gt;
 *     &lt;enumeration value="TG"/&gt;
 *     &lt;enumeration value="TK"/&gt;
 *     &lt;enumeration value="TO"/&gt;
 *     &lt;enumeration value="TT"/&gt;
 *     &lt;enumeration value="TN"/&gt;
 *     &lt;enumeration value="TR"/&gt;
 *     &lt;enumeration value="TM"/&gt;
 *     &lt;enumeration value="TV"/&gt;
 *     &lt;enumeration value="UG"/&gt;
 *     &lt;enumeration value="UA"/&gt;
 *     &lt;enumeration value="UY"/&gt;
 *     &lt;enumeration value="UZ"/&gt;
 *     &lt;enumeration value="VU"/&gt;
 *     &lt;enumeration value="WF"/&gt;
 *     &lt;enumeration value="VA"/&gt;
 *     &lt;enumeration value="HU"/&gt;
 *     &lt;enumeration value="VE"/&gt;
 *     &lt;enumeration value="GB"/&gt;
 *     &lt;enumeration value="VN"/&gt;
 *     &lt;enumeration value="IT"/&gt;
 *     &lt;enumeration value="TL"/&gt;
 *     &lt;enumeration value="CI"/&gt;
 *     &lt;enumeration value="BV"/&gt;
 *     &lt;enumeration value="CX"/&gt;
 *     &lt;enumeration value="IM"/&gt;
 *     &lt;enumeration value="SX"/&gt;
 *     &lt;enumeration value="CK"/&gt;
 *     &lt;enumeration value="VI"/&gt;
 *     &lt;enumeration value="VG"/&gt;
 *     &lt;enumeration value="HM"/&gt;
 *     &lt;enumeration value="CC"/&gt;
 *     &lt;enumeration value="MH"/&gt;
 *     &lt;enumeration value="FO"/&gt;
 *     &lt;enumeration value="SB"/&gt;
 *     &lt;enumeration value="ST"/&gt;
 *     &lt;enumeration value="TC"/&gt;
 *     &lt;enumeration value="ZM"/&gt;
 *     &lt;enumeration value="CV"/&gt;
 *     &lt;enumeration value="ZW"/&gt;
 *     &lt;enumeration value="AE"/&gt;
 *     &lt;enumeration value="XI"/&gt;
 *     &lt;enumeration value="XU"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlEnum
@XmlType(name = "TKodKraju", namespace = "http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2023/09/06/eD/KodyKrajow/")
public enum TKodKraju {

    /**
     * Afganistan
     * 
     */
    AF,

    /**
     * Wyspy Alandzkie
     * 
     */
    AX,

    /**
     * Albania
     * 
     */
    AL,

    /**
     * Algieria
     * 
     */
    DZ,

    /**
     * Andora
     * 
     */
    AD,

    /**
     * Angola
     * 
     */
    AO,

    /**
     * Anguilla
     * 
     */
    AI,

    /**
     * Antarktyda
     * 
     */
    AQ,

    /**
     * Antigua i Barbuda
     * 
     */
    AG,

    /**
     * Antyle Holenderskie
     * 
     */
    AN,

    /**
     * Arabia Saudyjska
     * 
     */
    SA,

    /**
     * Argentyna
     * 
     */
    AR,

    /**
     * Armenia
     * 
     */
    AM,

    /**
     * Aruba
     * 
     */
    AW,

    /**
     * Australia
     * 
     */
    AU,

    /**
     * Austria
     * 
     */
    AT,

    /**
     * Azerbejdzan
     * 
     */
    AZ,

    /**
     * Bahamy
     * 
     */
    BS,

    /**
     * Bahrajn
     * 
     */
    BH,

    /**
     * Bangladesz
     * 
     */
    BD,

    /**
     * Barbados
     * 
     */
    BB,

    /**
     * Belgia
     * 
     */
    BE,

    /**
     * Belize
     * 
     */
    BZ,

    /**
     * Benin
     * 
     */
    BJ,

    /**
     * Bermudy
     * 
     */
    BM,

    /**
     * Bhutan
     * 
     */
    BT,

    /**
     * Bialorus
     * 
     */
    BY,

    /**
     * Boliwia
     * 
     */
    BO,

    /**
     * Bonaire, Sint Eustatius i Saba
     * 
     */
    BQ,

    /**
     * Bosnia i Hercegowina
     * 
     */
    BA,

    /**
     * Botswana
     * 
     */
    BW,

    /**
     * Brazylia
     * 
     */
    BR,

    /**
     * Brunei
     * 
     */
    BN,

    /**
     * Brytyjskie Terytorium Oceanu Indyjskiego
     * 
     */
    IO,

    /**
     * Bulgaria
     * 
     */
    BG,

    /**
     * Burkina Faso
     * 
     */
    BF,

    /**
     * Burundi
     * 
     */
    BI,

    /**
     * Ceuta
     * 
     */
    XC,

    /**
     * Chile
     * 
     */
    CL,

    /**
     * Chiny
     * 
     */
    CN,

    /**
     * Chorwacja
     * 
     */
    HR,

    /**
     * Curacao
     * 
     */
    CW,

    /**
     * Cypr
     * 
     */
    CY,

    /**
     * Czad
     * 
     */
    TD,

    /**
     * Czarnogora
     * 
     */
    ME,

    /**
     * Dania
     * 
     */
    DK,

    /**
     * Dominika
     * 
     */
    DM,

    /**
     * Dominikana
     * 
     */
    DO,

    /**
     * Dzibuti
     * 
     */
    DJ,

    /**
     * Egipt
     * 
     */
    EG,

    /**
     * Ekwador
     * 
     */
    EC,

    /**
     * Erytrea
     * 
     */
    ER,

    /**
     * Estonia
     * 
     */
    EE,

    /**
     * Etiopia
     * 
     */
    ET,

    /**
     * Falklandy (Wyspy Malwiny)
     * 
     */
    FK,

    /**
     * Fiji
     * 
     */
    FJ,

    /**
     * Filipiny
     * 
     */
    PH,

    /**
     * Finlandia
     * 
     */
    FI,

    /**
     * Francja
     * 
     */
    FR,

    /**
     * Francuskie Terytoria Poludniowe i Antarktyczne
     * 
     */
    TF,

    /**
     * Gabon
     * 
     */
    GA,

    /**
     * Gambia
     * 
     */
    GM,

    /**
     * Ghana
     * 
     */
    GH,

    /**
     * Gibraltar
     * 
     */
    GI,

    /**
     * Grecja
     * 
     */
    GR,

    /**
     * Grenada
     * 
     */
    GD,

    /**
     * Grenlandia
     * 
     */
    GL,

    /**
     * Gruzja
     * 
     */
    GE,

    /**
     * Guam
     * 
     */
    GU,

    /**
     * Guernsey
     * 
     */
    GG,

    /**
     * Gujana
     * 
     */
    GY,

    /**
     * Gujana Francuska
     * 
     */
    GF,

    /**
     * Guadeloupe
     * 
     */
    GP,

    /**
     * Gwatemala
     * 
     */
    GT,

    /**
     * Gwinea
     * 
     */
    GN,

    /**
     * Gwinea Rownikowa
     * 
     */
    GQ,

    /**
     * Gwinea Bissau
     * 
     */
    GW,

    /**
     * Haiti
     * 
     */
    HT,

    /**
     * Hiszpania
     * 
     */
    ES,

    /**
     * Honduras
     * 
     */
    HN,

    /**
     * Hongkong
     * 
     */
    HK,

    /**
     * Indie
     * 
     */
    IN,

    /**
     * Indonezja
     * 
     */
    ID,

    /**
     * Irak
     * 
     */
    IQ,

    /**
     * Iran
     * 
     */
    IR,

    /**
     * Irlandia
     * 
     */
    IE,

    /**
     * Islandia
     * 
     */
    IS,

    /**
     * Izrael
     * 
     */
    IL,

    /**
     * Jamajka
     * 
     */
    JM,

    /**
     * Japonia
     * 
     */
    JP,

    /**
     * Jemen
     * 
     */
    YE,

    /**
     * Jersey
     * 
     */
    JE,

    /**
     * Jordania
     * 
     */
    JO,

    /**
     * Kajmany
     * 
     */
    KY,

    /**
     * Kambodza
     * 
     */
    KH,

    /**
     * Kamerun
     * 
     */
    CM,

    /**
     * Kanada
     * 
     */
    CA,

    /**
     * Katar
     * 
     */
    QA,

    /**
     * Kazachstan
     * 
     */
    KZ,

    /**
     * Kenia
     * 
     */
    KE,

    /**
     * Kirgistan
     * 
     */
    KG,

    /**
     * Kiribati
     * 
     */
    KI,

    /**
     * Kolumbia
     * 
     */
    CO,

    /**
     * Komory
     * 
     */
    KM,

    /**
     * Kongo
     * 
     */
    CG,

    /**
     * Kongo, Demokratyczna Republika Konga
     * 
     */
    CD,

    /**
     * Korea, Koreanska Republika Ludowo-Demokratyczna
     * 
     */
    KP,

    /**
     * Kosowo
     * 
     */
    XK,

    /**
     * Kostaryka
     * 
     */
    CR,

    /**
     * Kuba
     * 
     */
    CU,

    /**
     * Kuwejt
     * 
     */
    KW,

    /**
     * Laos
     * 
     */
    LA,

    /**
     * Lesoto
     * 
     */
    LS,

    /**
     * Liban
     * 
     */
    LB,

    /**
     * Liberia
     * 
     */
    LR,

    /**
     * Libia
     * 
     */
    LY,

    /**
     * Liechtenstein
     * 
     */
    LI,

    /**
     * Litwa
     * 
     */
    LT,

    /**
     * Lotwa
     * 
     */
    LV,

    /**
     * Luksemburg
     * 
     */
    LU,

    /**
     * Macedonia
     * 
     */
    MK,

    /**
     * Madagaskar
     * 
     */
    MG,

    /**
     * Mayotte
     * 
     */
    YT,

    /**
     * Makau
     * 
     */
    MO,

    /**
     * Malawi
     * 
     */
    MW,

    /**
     * Malediwy
     * 
     */
    MV,

    /**
     * Malezja
     * 
     */
    MY,

    /**
     * Mali
     * 
     */
    ML,

    /**
     * Malta
     * 
     */
    MT,

    /**
     * Mariany Polnocne
     * 
     */
    MP,

    /**
     * Maroko
     * 
     */
    MA,

    /**
     * Martynika
     * 
     */
    MQ,

    /**
     * Mauretania
     * 
     */
    MR,

    /**
     * Mauritius
     * 
     */
    MU,

    /**
     * Meksyk
     * 
     */
    MX,

    /**
     * Melilla
     * 
     */
    XL,

    /**
     * Mikronezja, Sfederowane Stany
     * 
     */
    FM,

    /**
     * Mniejsze Odlegle Wyspy Stanow Zjednoczonych
     * 
     */
    UM,

    /**
     * Moldawia, Republika
     * 
     */
    MD,

    /**
     * Monako
     * 
     */
    MC,

    /**
     * Mongolia
     * 
     */
    MN,

    /**
     * Montserrat
     * 
     */
    MS,

    /**
     * Mozambik
     * 
     */
    MZ,

    /**
     * Mjanma, Birma
     * 
     */
    MM,

    /**
     * Namibia
     * 
     */
    NA,

    /**
     * Nauru
     * 
     */
    NR,

    /**
     * Nepal
     * 
     */
    NP,

    /**
     * Niderlandy
     * 
     */
    NL,

    /**
     * Niemcy
     * 
     */
    DE,

    /**
     * Niger
     * 
     */
    NE,

    /**
     * Nigeria
     * 
     */
    NG,

    /**
     * Nikaragua
     * 
     */
    NI,

    /**
     * Niue
     * 
     */
    NU,

    /**
     * Wyspa Norfolk
     * 
     */
    NF,

    /**
     * Norwegia
     * 
     */
    NO,

    /**
     * Nowa Kaledonia
     * 
     */
    NC,

    /**
     * Nowa Zelandia
     * 
     */
    NZ,

    /**
     * Palestyna
     * 
     */
    PS,

    /**
     * Oman
     * 
     */
    OM,

    /**
     * Pakistan
     * 
     */
    PK,

    /**
     * Palau
     * 
     */
    PW,

    /**
     * Panama
     * 
     */
    PA,

    /**
     * Papua Nowa Gwinea
     * 
     */
    PG,

    /**
     * Paragwaj
     * 
     */
    PY,

    /**
     * Peru
     * 
     */
    PE,

    /**
     * Pitcairn
     * 
     */
    PN,

    /**
     * Polinezja Francuska
     * 
     */
    PF,

    /**
     * Polska
     * 
     */
    PL,

    /**
     * Georgia Poludniowa i Sandwich Poludniowy
     * 
     */
    GS,

    /**
     * Portugalia
     * 
     */
    PT,

    /**
     * Portoryko
     * 
     */
    PR,

    /**
     * Republika Srodkowoafrykanska
     * 
     */
    CF,

    /**
     * Czechy
     * 
     */
    CZ,

    /**
     * Korea Poludniowa
     * 
     */
    KR,

    /**
     * Republika Poludniowej Afryki
     * 
     */
    ZA,

    /**
     * Reunion
     * 
     */
    RE,

    /**
     * Federacja Rosyjska
     * 
     */
    RU,

    /**
     * Rumunia
     * 
     */
    RO,

    /**
     * Rwanda
     * 
     */
    RW,

    /**
     * Sahara Zachodnia
     * 
     */
    EH,

    /**
     * Saint Barthelemy
     * 
     */
    BL,

    /**
     * Saint Kitts i Nevis
     * 
     */
    KN,

    /**
     * Saint Lucia
     * 
     */
    LC,

    /**
     * Saint Martin (czesc francuska)
     * 
     */
    MF,

    /**
     * Saint Vincent i Grenadyny
     * 
     */
    VC,

    /**
     * Salwador, El
     * 
     */
    SV,

    /**
     * Samoa
     * 
     */
    WS,

    /**
     * Samoa Amerykanskie
     * 
     */
    AS,

    /**
     * San Marino
     * 
     */
    SM,

    /**
     * Senegal
     * 
     */
    SN,

    /**
     * Serbia
     * 
     */
    RS,

    /**
     * Seszele
     * 
     */
    SC,

    /**
     * Sierra Leone
     * 
     */
    SL,

    /**
     * Singapur
     * 
     */
    SG,

    /**
     * Slowacja
     * 
     */
    SK,

    /**
     * Slowenia
     * 
     */
    SI,

    /**
     * Somalia
     * 
     */
    SO,

    /**
     * Sri Lanka
     * 
     */
    LK,

    /**
     * Saint Pierre i Miquelon
     * 
     */
    PM,

    /**
     * Stany Zjednoczone
     * 
     */
    US,

    /**
     * Suazi
     * 
     */
    SZ,

    /**
     * Sudan
     * 
     */
    SD,

    /**
     * Sudan Poludniowy
     * 
     */
    SS,

    /**
     * Surinam
     * 
     */
    SR,

    /**
     * Svalbard i Jan Mayen
     * 
     */
    SJ,

    /**
     * Wyspa Swietej Heleny, Wyspa Wniebowstapienia i Tristan da Cunha
     * 
     */
    SH,

    /**
     * Syria
     * 
     */
    SY,

    /**
     * Szwajcaria
     * 
     */
    CH,

    /**
     * Szwecja
     * 
     */
    SE,

    /**
     * Tadzykistan
     * 
     */
    TJ,

    /**
     * Tajlandia
     * 
     */
    TH,

    /**
     * Tajwan
     * 
     */
    TW,

    /**
     * Tanzania
     * 
     */
    TZ,

    /**
     * Togo
     * 
     */
    TG,

    /**
     * Tokelau
     * 
     */
    TK,

    /**
     * Tonga
     * 
     */
    TO,

    /**
     * Trynidad i Tobago
     * 
     */
    TT,

    /**
     * Tunezja
     * 
     */
    TN,

    /**
     * Turcja
     * 
     */
    TR,

    /**
     * Turkmenistan
     * 
     */
    TM,

    /**
     * Tuvalu
     * 
     */
    TV,

    /**
     * Uganda
     * 
     */
    UG,

    /**
     * Ukraina
     * 
     */
    UA,

    /**
     * Urugwaj
     * 
     */
    UY,

    /**
     * Uzbekistan
     * 
     */
    UZ,

    /**
     * Vanuatu
     * 
     */
    VU,

    /**
     * Wallis i Futuna
     * 
     */
    WF,

    /**
     * Watykan
     * 
     */
    VA,

    /**
     * Wegry
     * 
     */
    HU,

    /**
     * Wenezuela
     * 
     */
    VE,

    /**
     * Wielka Brytania, Zjednoczone Krolestwo
     * 
     */
    GB,

    /**
     * Wietnam
     * 
     */
    VN,

    /**
     * Wlochy
     * 
     */
    IT,

    /**
     * Timor Wschodni
     * 
     */
    TL,

    /**
     * Wybrzeze Kosci Sloniowej
     * 
     */
    CI,

    /**
     * Wyspa Bouveta
     * 
     */
    BV,

    /**
     * Wyspa Bozego Narodzenia
     * 
     */
    CX,

    /**
     * Wyspa Man
     * 
     */
    IM,

    /**
     * Sint Maarten (czesc holenderska)
     * 
     */
    SX,

    /**
     * Wyspy Cooka
     * 
     */
    CK,

    /**
     * Wyspy Dziewicze, USA
     * 
     */
    VI,

    /**
     * Wyspy Dziewicze, Wielka Brytania
     * 
     */
    VG,

    /**
     * Wyspy Heard i McDonalda
     * 
     */
    HM,

    /**
     * Wyspy Kokosowe (Keelinga)
     * 
     */
    CC,

    /**
     * Wyspy Marshalla
     * 
     */
    MH,

    /**
     * Wyspy Owcze
     * 
     */
    FO,

    /**
     * Wyspy Salomona
     * 
     */
    SB,

    /**
     * Wyspy Swietego Tomasza i Ksiazeca
     * 
     */
    ST,

    /**
     * Turks i Caicos
     * 
     */
    TC,

    /**
     * Zambia
     * 
     */
    ZM,

    /**
     * Republika Zielonego Przyladka
     * 
     */
    CV,

    /**
     * Zimbabwe
     * 
     */
    ZW,

    /**
     * Zjednoczone Emiraty Arabskie
     * 
     */
    AE,

    /**
     * Listed in the schema enumeration without a description; it stays in the enum so that
     * documents containing it still unmarshal.
     */
    XI,

    /**
     * The constant order follows the schema listing, not alphabetical order, so ordinal() and
     * compareTo() do not sort codes alphabetically.
     */
    XU;

    public String value() {
        // Example: PL.value() returns "PL", which is exactly what is written to the XML.
        return name();
    }

    /**
     * The lookup is exact and case sensitive: "pl" or " PL" are rejected, so trim or upper-case
     * the input first if it may vary.
     */
    public static TKodKraju fromValue(String v) {
        // valueOf throws IllegalArgumentException for unknown codes such as "XX", including an
        // empty string, and NullPointerException for null; it never returns null.
        return valueOf(v);
    }

}
