/*
 * Binds one XML document whose root element is JPK to a tree of JAXB objects, so the same classes
 * serve both for reading a file into objects and for writing objects back out as XML. The root
 * holds a header, a subject, an optional declaration with its numbered items, and an optional
 * register. The register has sale rows and purchase rows, and each list is closed by a control
 * block. Every class uses field access, so JAXB reads and writes fields directly and skips the
 * getters, including the ones that return fallback values. Output element order comes from each
 * propOrder list, and nothing here computes totals, counts or row numbers for the caller.
 */
package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "naglowek",
    "podmiot1",
    "deklaracja",
    "ewidencja"
})
@XmlRootElement(name = "JPK")
public class JPK implements Serializable {

    // Fixed at 1 rather than derived from the class shape, so Java serialization still reads older
    // streams after fields are added; any field missing from such a stream comes back as null or
    // zero.
    private static final long serialVersionUID = 1L;
    // Inside JPK, the name Naglowek resolves to the nested JPK.Naglowek that extends TNaglowek,
    // not to Deklaracja.Naglowek. The required flag is schema metadata only, and this field can
    // hold null like any other reference.
    @XmlElement(name = "Naglowek", required = true)
    protected Naglowek naglowek;
    // Typed as the nested Podmiot1, which adds a rola attribute on top of whatever
    // TPodmiotDowolnyBezAdresu maps.
    @XmlElement(name = "Podmiot1", required = true)
    protected Podmiot1 podmiot1;
    // Optional element: when this field is null no Deklaracja element is written, and reading a
    // document without one leaves it null.
    @XmlElement(name = "Deklaracja")
    protected Deklaracja deklaracja;
    // Optional in the same way as deklaracja; a document may carry a register, a declaration, both
    // or neither.
    @XmlElement(name = "Ewidencja")
    protected Ewidencja ewidencja;

    public Naglowek getNaglowek() {
        return naglowek;
    }

    // Setters store the given reference without copying it, so changes the caller later makes to
    // that object show up in this tree and in any output marshalled after them.
    public void setNaglowek(Naglowek value) {
        this.naglowek = value;
    }

    public Podmiot1 getPodmiot1() {
        return podmiot1;
    }

    public void setPodmiot1(Podmiot1 value) {
        this.podmiot1 = value;
    }

    // Returns null whenever the source document had no Deklaracja element, so callers must check
    // before reaching into its header or items.
    public Deklaracja getDeklaracja() {
        return deklaracja;
    }

    public void setDeklaracja(Deklaracja value) {
        this.deklaracja = value;
    }

    // Same null rule as getDeklaracja: a document without Ewidencja yields null here, and the row
    // lists below are only reachable through a non-null Ewidencja.
    public Ewidencja getEwidencja() {
        return ewidencja;
    }

    public void setEwidencja(Ewidencja value) {
        this.ewidencja = value;
    }

    // Declaration block, written as Naglowek, then PozycjeSzczegolowe, then Pouczenia. Its nested
    // Naglowek class shadows JPK.Naglowek within this scope, so the naglowek field here has a
    // different type from the root's field of the same name, although both produce an element
    // called Naglowek. Code outside must spell the type out as JPK.Deklaracja.Naglowek to avoid
    // picking up the root header type.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "naglowek",
        "pozycjeSzczegolowe",
        "pouczenia"
    })
    public static class Deklaracja implements Serializable {

        private static final long serialVersionUID = 1L;
        @XmlElement(name = "Naglowek", required = true)
        protected Naglowek naglowek;
        @XmlElement(name = "PozycjeSzczegolowe", required = true)
        protected PozycjeSzczegolowe pozycjeSzczegolowe;
        // Kept as BigDecimal, so the caller's scale shows up in the XML text: JAXB prints the
        // plain decimal form, which makes new BigDecimal("1") come out as 1 and new
        // BigDecimal("1.00") as 1.00.
        @XmlElement(name = "Pouczenia", required = true)
        protected BigDecimal pouczenia;

        public Naglowek getNaglowek() {
            return naglowek;
        }

        public void setNaglowek(Naglowek value) {
            this.naglowek = value;
        }

        public PozycjeSzczegolowe getPozycjeSzczegolowe() {
            return pozycjeSzczegolowe;
        }

        public void setPozycjeSzczegolowe(PozycjeSzczegolowe value) {
            this.pozycjeSzczegolowe = value;
        }

        public BigDecimal getPouczenia() {
            return pouczenia;
        }

        public void setPouczenia(BigDecimal value) {
            this.pouczenia = value;
        }

        // Declaration header: one KodFormularzaDekl element carrying text plus four attributes,
        // followed by WariantFormularzaDekl, in that order.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "kodFormularzaDekl",
            "wariantFormularzaDekl"
        })
        public static class Naglowek implements Serializable {

            private static final long serialVersionUID = 1L;
            @XmlElement(name = "KodFormularzaDekl", required = true)
            protected KodFormularzaDekl kodFormularzaDekl;
            // A primitive byte, unlike the Byte wrappers elsewhere in this file, so it can never
            // be null. It starts at 0 and is always written, even though the element is not marked
            // required, and a document that lacks the element reads back as 0. Values must fit
            // -128 to 127.
            @XmlElement(name = "WariantFormularzaDekl")
            protected byte wariantFormularzaDekl;

            public KodFormularzaDekl getKodFormularzaDekl() {
                return kodFormularzaDekl;
            }

            public void setKodFormularzaDekl(KodFormularzaDekl value) {
                this.kodFormularzaDekl = value;
            }

            public byte getWariantFormularzaDekl() {
                return wariantFormularzaDekl;
            }

            public void setWariantFormularzaDekl(byte value) {
                this.wariantFormularzaDekl = value;
            }

            // With @XmlValue, the value field becomes the text content of the KodFormularzaDekl
            // element and the other four fields become attributes of that same element. JAXB does
            // not allow child elements in a class that uses @XmlValue, so this class cannot take
            // an extra @XmlElement field.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "value"
            })
            public static class KodFormularzaDekl implements Serializable {

                private static final long serialVersionUID = 1L;
                @XmlValue
                protected TKodFormularzaVAT7 value;
                // The four attribute fields stay null until a setter or the unmarshaller fills
                // them. Because JAXB works on the fields and writes no attribute for a null field,
                // the fallback strings in the getters below never appear in marshalled output; set
                // each attribute explicitly when it has to be written.
                @XmlAttribute(name = "kodSystemowy", required = true)
                protected String kodSystemowy;
                @XmlAttribute(name = "kodPodatku", required = true)
                protected String kodPodatku;
                // Bound as xsd:token through CollapsedStringAdapter. On reading, leading and
                // trailing whitespace is trimmed and inner runs of whitespace become one space, so
                // " Z " becomes "Z". On writing, the string is passed through unchanged.
                @XmlAttribute(name = "rodzajZobowiazania", required = true)
                @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
                @XmlSchemaType(name = "token")
                protected String rodzajZobowiazania;
                @XmlAttribute(name = "wersjaSchemy", required = true)
                protected String wersjaSchemy;

                public TKodFormularzaVAT7 getValue() {
                    return value;
                }

                public void setValue(TKodFormularzaVAT7 value) {
                    this.value = value;
                }

                // Returns the stored attribute, or the fixed text "VAT-7 (23)" when the field is
                // null. A caller cannot tell an absent attribute from one explicitly set to that
                // text, and an empty string is not null, so it is returned as is.
                public String getKodSystemowy() {
                    if (kodSystemowy == null) {
                        return "VAT-7 (23)";
                    } else {
                        return kodSystemowy;
                    }
                }

                // Passing null brings back the getter's fallback for Java readers and drops the
                // attribute from marshalled output.
                public void setKodSystemowy(String value) {
                    this.kodSystemowy = value;
                }

                // Same null fallback pattern as getKodSystemowy, here returning "VAT"; only the
                // field, never this result, reaches the XML.
                public String getKodPodatku() {
                    if (kodPodatku == null) {
                        return "VAT";
                    } else {
                        return kodPodatku;
                    }
                }

                public void setKodPodatku(String value) {
                    this.kodPodatku = value;
                }

                // Falls back to "Z" when null. A value read from a document has already been
                // whitespace-collapsed by the adapter, so this returns the collapsed form.
                public String getRodzajZobowiazania() {
                    if (rodzajZobowiazania == null) {
                        return "Z";
                    } else {
                        return rodzajZobowiazania;
                    }
                }

                public void setRodzajZobowiazania(String value) {
                    this.rodzajZobowiazania = value;
                }

                // Falls back to "1-0E" when null. For example, a freshly constructed
                // KodFormularzaDekl reports "1-0E" here but marshals with no wersjaSchemy
                // attribute at all.
                public String getWersjaSchemy() {
                    if (wersjaSchemy == null) {
                        return "1-0E";
                    } else {
                        return wersjaSchemy;
                    }
                }

                public void setWersjaSchemy(String value) {
                    this.wersjaSchemy = value;
                }
            }
        }

        // Numbered items of the declaration; only P_38 and P_51 are marked required. Output order
        // follows propOrder, not declaration order: P_58, P_560, P_56, P_55 and P_540 are declared
        // in that sequence but written as P_540, P_55, P_56, P_560, P_58, and P_360 is written
        // between P_36 and P_37. Adding an item needs a field and a propOrder entry at the
        // intended position. No item is derived from another here; the caller computes and sets
        // each one.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "p10",
            "p11",
            "p12",
            "p13",
            "p14",
            "p15",
            "p16",
            "p17",
            "p18",
            "p19",
            "p20",
            "p21",
            "p22",
            "p23",
            "p24",
            "p25",
            "p26",
            "p27",
            "p28",
            "p29",
            "p30",
            "p31",
            "p32",
            "p33",
            "p34",
            "p35",
            "p36",
            "p360",
            "p37",
            "p38",
            "p39",
            "p40",
            "p41",
            "p42",
            "p43",
            "p44",
            "p45",
            "p46",
            "p47",
            "p48",
            "p49",
            "p50",
            "p51",
            "p52",
            "p53",
            "p54",
            "p540",
            "p55",
            "p56",
            "p560",
            "p58",
            "p59",
            "p60",
            "p61",
            "p62",
            "p63",
            "p64",
            "p65",
            "p66",
            "p660",
            "p67",
            "p68",
            "p69",
            "pordzu"
        })
        public static class PozycjeSzczegolowe implements Serializable {

            private static final long serialVersionUID = 1L;
            // Items P_10 through P_54 and several later ones are BigInteger, so they hold whole
            // numbers only, with no fraction and no upper limit. A null field drops its element
            // from the output, and BigInteger.valueOf(1500) is written as 1500.
            @XmlElement(name = "P_10")
            protected BigInteger p10;
            @XmlElement(name = "P_11")
            protected BigInteger p11;
            @XmlElement(name = "P_12")
            protected BigInteger p12;
            @XmlElement(name = "P_13")
            protected BigInteger p13;
            @XmlElement(name = "P_14")
            protected BigInteger p14;
            @XmlElement(name = "P_15")
            protected BigInteger p15;
            @XmlElement(name = "P_16")
            protected BigInteger p16;
            @XmlElement(name = "P_17")
            protected BigInteger p17;
            @XmlElement(name = "P_18")
            protected BigInteger p18;
            @XmlElement(name = "P_19")
            protected BigInteger p19;
            @XmlElement(name = "P_20")
            protected BigInteger p20;
            @XmlElement(name = "P_21")
            protected BigInteger p21;
            @XmlElement(name = "P_22")
            protected BigInteger p22;
            @XmlElement(name = "P_23")
            protected BigInteger p23;
            @XmlElement(name = "P_24")
            protected BigInteger p24;
            @XmlElement(name = "P_25")
            protected BigInteger p25;
            @XmlElement(name = "P_26")
            protected BigInteger p26;
            @XmlElement(name = "P_27")
            protected BigInteger p27;
            @XmlElement(name = "P_28")
            protected BigInteger p28;
            @XmlElement(name = "P_29")
            protected BigInteger p29;
            @XmlElement(name = "P_30")
            protected BigInteger p30;
            @XmlElement(name = "P_31")
            protected BigInteger p31;
            @XmlElement(name = "P_32")
            protected BigInteger p32;
            @XmlElement(name = "P_33")
            protected BigInteger p33;
            @XmlElement(name = "P_34")
            protected BigInteger p34;
            @XmlElement(name = "P_35")
            protected BigInteger p35;
            @XmlElement(name = "P_36")
            protected BigInteger p36;
            // Written between P_36 and P_37 because of its place in propOrder, even though its
            // number sorts after both.
            @XmlElement(name = "P_360")
            protected BigInteger p360;
            @XmlElement(name = "P_37")
            protected BigInteger p37;
            // Marked required, yet nothing in this class stops it from being null; a caller
            // building a declaration must set it, and the same goes for P_51.
            @XmlElement(name = "P_38", required = true)
            protected BigInteger p38;
            @XmlElement(name = "P_39")
            protected BigInteger p39;
            @XmlElement(name = "P_40")
            protected BigInteger p40;
            @XmlElement(name = "P_41")
            protected BigInteger p41;
            @XmlElement(name = "P_42")
            protected BigInteger p42;
            @XmlElement(name = "P_43")
            protected BigInteger p43;
            @XmlElement(name = "P_44")
            protected BigInteger p44;
            @XmlElement(name = "P_45")
            protected BigInteger p45;
            @XmlElement(name = "P_46")
            protected BigInteger p46;
            @XmlElement(name = "P_47")
            protected BigInteger p47;
            @XmlElement(name = "P_48")
            protected BigInteger p48;
            @XmlElement(name = "P_49")
            protected BigInteger p49;
            @XmlElement(name = "P_50")
            protected BigInteger p50;
            // The second of the two required items; like P_38, it is only enforced if something
            // outside this class checks it.
            @XmlElement(name = "P_51", required = true)
            protected BigInteger p51;
            @XmlElement(name = "P_52")
            protected BigInteger p52;
            @XmlElement(name = "P_53")
            protected BigInteger p53;
            @XmlElement(name = "P_54")
            protected BigInteger p54;
            // From here on, several items are Byte and hold small integers from -128 to 127 rather
            // than amounts. This group is declared in a different sequence from the one propOrder
            // writes.
            @XmlElement(name = "P_58")
            protected Byte p58;
            @XmlElement(name = "P_560")
            protected Byte p560;
            @XmlElement(name = "P_56")
            protected Byte p56;
            @XmlElement(name = "P_55")
            protected Byte p55;
            @XmlElement(name = "P_540")
            protected Byte p540;
            @XmlElement(name = "P_59")
            protected Byte p59;
            @XmlElement(name = "P_60")
            protected BigInteger p60;
            // One of only two free-text items. Reading collapses whitespace through
            // CollapsedStringAdapter, so "a\n  b" arrives as "a b"; writing leaves the string as
            // given.
            @XmlElement(name = "P_61")
            @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
            @XmlSchemaType(name = "token")
            protected String p61;
            @XmlElement(name = "P_62")
            protected BigInteger p62;
            @XmlElement(name = "P_63")
            protected Byte p63;
            @XmlElement(name = "P_64")
            protected Byte p64;
            @XmlElement(name = "P_65")
            protected Byte p65;
            @XmlElement(name = "P_66")
            protected Byte p66;
            @XmlElement(name = "P_660")
            protected Byte p660;
            @XmlElement(name = "P_67")
            protected Byte p67;
            @XmlElement(name = "P_68")
            protected BigInteger p68;
            @XmlElement(name = "P_69")
            protected BigInteger p69;
            // Has no collapsing adapter, unlike P_61, so line breaks and repeated spaces read from
            // a document are kept exactly as they were.
            @XmlElement(name = "P_ORDZU")
            protected String pordzu;

            // The accessors in this class are plain field reads and writes with no defaults or
            // checks, and JAXB bypasses them entirely.
            public BigInteger getP10() {
                return p10;
            }

            public void setP10(BigInteger value) {
                this.p10 = value;
            }

            public BigInteger getP11() {
                return p11;
            }

            public void setP11(BigInteger value) {
                this.p11 = value;
            }

            public BigInteger getP12() {
                return p12;
            }

            public void setP12(BigInteger value) {
                this.p12 = value;
            }

            public BigInteger getP13() {
                return p13;
            }

            public void setP13(BigInteger value) {
                this.p13 = value;
            }

            public BigInteger getP14() {
                return p14;
            }

            public void setP14(BigInteger value) {
                this.p14 = value;
            }

            public BigInteger getP15() {
                return p15;
            }

            public void setP15(BigInteger value) {
                this.p15 = value;
            }

            public BigInteger getP16() {
                return p16;
            }

            public void setP16(BigInteger value) {
                this.p16 = value;
            }

            public BigInteger getP17() {
                return p17;
            }

            public void setP17(BigInteger value) {
                this.p17 = value;
            }

            public BigInteger getP18() {
                return p18;
            }

            public void setP18(BigInteger value) {
                this.p18 = value;
            }

            public BigInteger getP19() {
                return p19;
            }

            public void setP19(BigInteger value) {
                this.p19 = value;
            }

            public BigInteger getP20() {
                return p20;
            }

            public void setP20(BigInteger value) {
                this.p20 = value;
            }

            public BigInteger getP21() {
                return p21;
            }

            public void setP21(BigInteger value) {
                this.p21 = value;
            }

            public BigInteger getP22() {
                return p22;
            }

            public void setP22(BigInteger value) {
                this.p22 = value;
            }

            public BigInteger getP23() {
                return p23;
            }

            public void setP23(BigInteger value) {
                this.p23 = value;
            }

            public BigInteger getP24() {
                return p24;
            }

            public void setP24(BigInteger value) {
                this.p24 = value;
            }

            public BigInteger getP25() {
                return p25;
            }

            public void setP25(BigInteger value) {
                this.p25 = value;
            }

            public BigInteger getP26() {
                return p26;
            }

            public void setP26(BigInteger value) {
                this.p26 = value;
            }

            public BigInteger getP27() {
                return p27;
            }

            public void setP27(BigInteger value) {
                this.p27 = value;
            }

            public BigInteger getP28() {
                return p28;
            }

            public void setP28(BigInteger value) {
                this.p28 = value;
            }

            public BigInteger getP29() {
                return p29;
            }

            public void setP29(BigInteger value) {
                this.p29 = value;
            }

            public BigInteger getP30() {
                return p30;
            }

            public void setP30(BigInteger value) {
                this.p30 = value;
            }

            public BigInteger getP31() {
                return p31;
            }

            public void setP31(BigInteger value) {
                this.p31 = value;
            }

            public BigInteger getP32() {
                return p32;
            }

            public void setP32(BigInteger value) {
                this.p32 = value;
            }

            public BigInteger getP33() {
                return p33;
            }

            public void setP33(BigInteger value) {
                this.p33 = value;
            }

            public BigInteger getP34() {
                return p34;
            }

            public void setP34(BigInteger value) {
                this.p34 = value;
            }

            public BigInteger getP35() {
                return p35;
            }

            public void setP35(BigInteger value) {
                this.p35 = value;
            }

            public BigInteger getP36() {
                return p36;
            }

            public void setP36(BigInteger value) {
                this.p36 = value;
            }

            public BigInteger getP360() {
                return p360;
            }

            public void setP360(BigInteger value) {
                this.p360 = value;
            }

            public BigInteger getP37() {
                return p37;
            }

            public void setP37(BigInteger value) {
                this.p37 = value;
            }

            public BigInteger getP38() {
                return p38;
            }

            public void setP38(BigInteger value) {
                this.p38 = value;
            }

            public BigInteger getP39() {
                return p39;
            }

            public void setP39(BigInteger value) {
                this.p39 = value;
            }

            public BigInteger getP40() {
                return p40;
            }

            public void setP40(BigInteger value) {
                this.p40 = value;
            }

            public BigInteger getP41() {
                return p41;
            }

            public void setP41(BigInteger value) {
                this.p41 = value;
            }

            public BigInteger getP42() {
                return p42;
            }

            public void setP42(BigInteger value) {
                this.p42 = value;
            }

            public BigInteger getP43() {
                return p43;
            }

            public void setP43(BigInteger value) {
                this.p43 = value;
            }

            public BigInteger getP44() {
                return p44;
            }

            public void setP44(BigInteger value) {
                this.p44 = value;
            }

            public BigInteger getP45() {
                return p45;
            }

            public void setP45(BigInteger value) {
                this.p45 = value;
            }

            public BigInteger getP46() {
                return p46;
            }

            public void setP46(BigInteger value) {
                this.p46 = value;
            }

            public BigInteger getP47() {
                return p47;
            }

            public void setP47(BigInteger value) {
                this.p47 = value;
            }

            public BigInteger getP48() {
                return p48;
            }

            public void setP48(BigInteger value) {
                this.p48 = value;
            }

            public BigInteger getP49() {
                return p49;
            }

            public void setP49(BigInteger value) {
                this.p49 = value;
            }

            public BigInteger getP50() {
                return p50;
            }

            public void setP50(BigInteger value) {
                this.p50 = value;
            }

            public BigInteger getP51() {
                return p51;
            }

            public void setP51(BigInteger value) {
                this.p51 = value;
            }

            public BigInteger getP52() {
                return p52;
            }

            public void setP52(BigInteger value) {
                this.p52 = value;
            }

            public BigInteger getP53() {
                return p53;
            }

            public void setP53(BigInteger value) {
                this.p53 = value;
            }

            public BigInteger getP54() {
                return p54;
            }

            public void setP54(BigInteger value) {
                this.p54 = value;
            }

            // The Byte accessors return null when the element was absent. Unboxing the result into
            // a primitive byte without a null check throws NullPointerException.
            public Byte getP58() {
                return p58;
            }

            public void setP58(Byte value) {
                this.p58 = value;
            }

            public Byte getP560() {
                return p560;
            }

            public void setP560(Byte value) {
                this.p560 = value;
            }

            public Byte getP56() {
                return p56;
            }

            public void setP56(Byte value) {
                this.p56 = value;
            }

            public Byte getP55() {
                return p55;
            }

            public void setP55(Byte value) {
                this.p55 = value;
            }

            public Byte getP540() {
                return p540;
            }

            public void setP540(Byte value) {
                this.p540 = value;
            }

            public Byte getP59() {
                return p59;
            }

            public void setP59(Byte value) {
                this.p59 = value;
            }

            public BigInteger getP60() {
                return p60;
            }

            public void setP60(BigInteger value) {
                this.p60 = value;
            }

            // Returns the whitespace-collapsed text when the value came from a document, or the
            // caller's text unchanged when it was set through setP61.
            public String getP61() {
                return p61;
            }

            public void setP61(String value) {
                this.p61 = value;
            }

            public BigInteger getP62() {
                return p62;
            }

            public void setP62(BigInteger value) {
                this.p62 = value;
            }

            public Byte getP63() {
                return p63;
            }

            public void setP63(Byte value) {
                this.p63 = value;
            }

            public Byte getP64() {
                return p64;
            }

            public void setP64(Byte value) {
                this.p64 = value;
            }

            public Byte getP65() {
                return p65;
            }

            public void setP65(Byte value) {
                this.p65 = value;
            }

            public Byte getP66() {
                return p66;
            }

            public void setP66(Byte value) {
                this.p66 = value;
            }

            public Byte getP660() {
                return p660;
            }

            public void setP660(Byte value) {
                this.p660 = value;
            }

            public Byte getP67() {
                return p67;
            }

            public void setP67(Byte value) {
                this.p67 = value;
            }

            public BigInteger getP68() {
                return p68;
            }

            public void setP68(BigInteger value) {
                this.p68 = value;
            }

            public BigInteger getP69() {
                return p69;
            }

            public void setP69(BigInteger value) {
                this.p69 = value;
            }

            // The accessor uses the upper-case spelling PORDZU while the field is lower case; the
            // binding follows the field and its @XmlElement name, so the accessor spelling has no
            // effect on the XML.
            public String getPORDZU() {
                return pordzu;
            }

            public void setPORDZU(String value) {
                this.pordzu = value;
            }
        }
    }

    // Register section, written as every SprzedazWiersz element, then SprzedazCtrl, then every
    // ZakupWiersz element, then ZakupCtrl. The count and total in each control block are never
    // recomputed from the lists, so callers must keep them in step; for example, three sale rows
    // need LiczbaWierszySprzedazy set to 3.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "sprzedazWierszs",
        "sprzedazCtrl",
        "zakupWierszs",
        "zakupCtrl"
    })
    public static class Ewidencja implements Serializable {

        private static final long serialVersionUID = 1L;
        // Repeated element: each list item becomes one SprzedazWiersz element, in list order. A
        // null list and an empty list both produce no elements.
        @XmlElement(name = "SprzedazWiersz")
        protected List<SprzedazWiersz> sprzedazWierszs;
        // Required control block that follows the last sale row, even when there are no rows; the
        // caller supplies its contents.
        @XmlElement(name = "SprzedazCtrl", required = true)
        protected SprzedazCtrl sprzedazCtrl;
        @XmlElement(name = "ZakupWiersz")
        protected List<ZakupWiersz> zakupWierszs;
        @XmlElement(name = "ZakupCtrl", required = true)
        protected ZakupCtrl zakupCtrl;

        // Creates the list on first call and afterwards returns that same live list, not a copy.
        // There is no setter, so rows are added with getSprzedazWierszs().add(row), and clearing
        // the returned list removes the rows from this object. After unmarshalling a register with
        // no sale rows, this call returns a new empty list rather than null.
        public List<SprzedazWiersz> getSprzedazWierszs() {
            if (sprzedazWierszs == null) {
                sprzedazWierszs = new ArrayList<>();
            }
            return this.sprzedazWierszs;
        }

        public SprzedazCtrl getSprzedazCtrl() {
            return sprzedazCtrl;
        }

        public void setSprzedazCtrl(SprzedazCtrl value) {
            this.sprzedazCtrl = value;
        }

        // Works like getSprzedazWierszs: it creates the purchase list on first access, returns the
        // live list, and is the only way to add purchase rows from outside.
        public List<ZakupWiersz> getZakupWierszs() {
            if (zakupWierszs == null) {
                zakupWierszs = new ArrayList<>();
            }
            return this.zakupWierszs;
        }

        public ZakupCtrl getZakupCtrl() {
            return zakupCtrl;
        }

        public void setZakupCtrl(ZakupCtrl value) {
            this.zakupCtrl = value;
        }

        // Control block closing the sale rows: a row count followed by a decimal tax total, both
        // marked required and both filled by the caller.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "liczbaWierszySprzedazy",
            "podatekNalezny"
        })
        public static class SprzedazCtrl implements Serializable {

            private static final long serialVersionUID = 1L;
            // Typed nonNegativeInteger in the schema metadata, yet the setter accepts any
            // BigInteger, negatives included; the value should equal the number of sale rows
            // written.
            @XmlElement(name = "LiczbaWierszySprzedazy", required = true)
            @XmlSchemaType(name = "nonNegativeInteger")
            protected BigInteger liczbaWierszySprzedazy;
            // BigDecimal keeps the caller's scale, so a total built by adding row amounts with add
            // has the largest scale among them; for example, 1.5 plus 2.25 gives 3.75.
            @XmlElement(name = "PodatekNalezny", required = true)
            protected BigDecimal podatekNalezny;

            public BigInteger getLiczbaWierszySprzedazy() {
                return liczbaWierszySprzedazy;
            }

            public void setLiczbaWierszySprzedazy(BigInteger value) {
                this.liczbaWierszySprzedazy = value;
            }

            public BigDecimal getPodatekNalezny() {
                return podatekNalezny;
            }

            public void setPodatekNalezny(BigDecimal value) {
                this.podatekNalezny = value;
            }
        }

        // One sale row, written in propOrder sequence. It starts with the row number, party
        // identifiers and document number, then two dates and Byte items with NrKSeF and
        // TypDokumentu among them. GTU_01 to GTU_13 and further Byte items follow, then two more
        // dates, the K_10 to K_360 decimals, and finally SprzedazVAT_Marza. Only LpSprzedazy,
        // NrKontrahenta, NazwaKontrahenta, DowodSprzedazy and DataWystawienia are marked required.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "lpSprzedazy",
            "kodKrajuNadaniaTIN",
            "nrKontrahenta",
            "nazwaKontrahenta",
            "dowodSprzedazy",
            "dataWystawienia",
            "dataSprzedazy",
            "di",
            "bfk",
            "off",
            "nrKSeF",
            "typDokumentu",
            "gtu01",
            "gtu02",
            "gtu03",
            "gtu04",
            "gtu05",
            "gtu06",
            "gtu07",
            "gtu08",
            "gtu09",
            "gtu10",
            "gtu11",
            "gtu12",
            "gtu13",
            "wstoee",
            "ied",
            "tp",
            "ttwnt",
            "ttd",
            "mrt",
            "mruz",
            "i42",
            "i63",
            "bspv",
            "bspvdostawa",
            "bmpvprowizja",
            "korektaPodstawyOpodt",
            "dataZaplaty",
            "terminPlatnosci",
            "k10",
            "k11",
            "k12",
            "k13",
            "k14",
            "k15",
            "k16",
            "k17",
            "k18",
            "k19",
            "k20",
            "k21",
            "k22",
            "k23",
            "k24",
            "k25",
            "k26",
            "k27",
            "k28",
            "k29",
            "k30",
            "k31",
            "k32",
            "k33",
            "k34",
            "k35",
            "k36",
            "k360",
            "sprzedazVATMarza"
        })
        public static class SprzedazWiersz implements Serializable {

            private static final long serialVersionUID = 1L;
            // Row number; nothing here assigns it, so callers number rows themselves, for example
            // 1, 2 and 3 in list order. Like the control count, it accepts negative values despite
            // the nonNegativeInteger schema type.
            @XmlElement(name = "LpSprzedazy", required = true)
            @XmlSchemaType(name = "nonNegativeInteger")
            protected BigInteger lpSprzedazy;
            // Plain String without an adapter, so any surrounding whitespace in the source
            // document is kept on reading.
            @XmlElement(name = "KodKrajuNadaniaTIN")
            protected String kodKrajuNadaniaTIN;
            // Required, and also without an adapter, so unlike NazwaKontrahenta its text is read
            // exactly as it appears.
            @XmlElement(name = "NrKontrahenta", required = true)
            protected String nrKontrahenta;
            // Read as xsd:token: "Foo   Bar " becomes "Foo Bar" after unmarshalling, while text
            // set from Java is written unchanged.
            @XmlElement(name = "NazwaKontrahenta", required = true)
            @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
            @XmlSchemaType(name = "token")
            protected String nazwaKontrahenta;
            // Token-collapsed on reading just like the party name; a document number with inner
            // double spaces comes back with single spaces.
            @XmlElement(name = "DowodSprzedazy", required = true)
            @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
            @XmlSchemaType(name = "token")
            protected String dowodSprzedazy;
            // Required date held as XMLGregorianCalendar and bound with schema type date. The
            // caller builds the calendar, typically through DatatypeFactory, and this class
            // neither creates nor checks it.
            @XmlElement(name = "DataWystawienia", required = true)
            @XmlSchemaType(name = "date")
            protected XMLGregorianCalendar dataWystawienia;
            // Optional second date; when null, no element is written.
            @XmlElement(name = "DataSprzedazy")
            @XmlSchemaType(name = "date")
            protected XMLGregorianCalendar dataSprzedazy;
            // DI, BFK and OFF are optional Byte items written in that order; each one is left out
            // while null.
            @XmlElement(name = "DI")
            protected Byte di;
            @XmlElement(name = "BFK")
            protected Byte bfk;
            @XmlElement(name = "OFF")
            protected Byte off;
            // Token-collapsed like the other identifier strings with an adapter, and optional.
            @XmlElement(name = "NrKSeF")
            @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
            @XmlSchemaType(name = "token")
            protected String nrKSeF;
            // Optional item typed by TDowoduSprzedazy with schema type string; when null, no
            // TypDokumentu element is written.
            @XmlElement(name = "TypDokumentu")
            @XmlSchemaType(name = "string")
            protected TDowoduSprzedazy typDokumentu;
            // GTU_01 to GTU_13 are thirteen optional Byte items written consecutively in numeric
            // order; any of them left null is skipped without affecting the others.
            @XmlElement(name = "GTU_01")
            protected Byte gtu01;
            @XmlElement(name = "GTU_02")
            protected Byte gtu02;
            @XmlElement(name = "GTU_03")
            protected Byte gtu03;
            @XmlElement(name = "GTU_04")
            protected Byte gtu04;
            @XmlElement(name = "GTU_05")
            protected Byte gtu05;
            @XmlElement(name = "GTU_06")
            protected Byte gtu06;
            @XmlElement(name = "GTU_07")
            protected Byte gtu07;
            @XmlElement(name = "GTU_08")
            protected Byte gtu08;
            @XmlElement(name = "GTU_09")
            protected Byte gtu09;
            @XmlElement(name = "GTU_10")
            protected Byte gtu10;
            @XmlElement(name = "GTU_11")
            protected Byte gtu11;
            @XmlElement(name = "GTU_12")
            protected Byte gtu12;
            @XmlElement(name = "GTU_13")
            protected Byte gtu13;
            // The Byte items from WSTO_EE to KorektaPodstawyOpodt follow the GTU items, in
            // propOrder sequence; each is optional and independent of the others.
            @XmlElement(name = "WSTO_EE")
            protected Byte wstoee;
            @XmlElement(name = "IED")
            protected Byte ied;
            @XmlElement(name = "TP")
            protected Byte tp;
            @XmlElement(name = "TT_WNT")
            protected Byte ttwnt;
            @XmlElement(name = "TT_D")
            protected Byte ttd;
            @XmlElement(name = "MR_T")
            protected Byte mrt;
            @XmlElement(name = "MR_UZ")
            protected Byte mruz;
            @XmlElement(name = "I_42")
            protected Byte i42;
            @XmlElement(name = "I_63")
            protected Byte i63;
            @XmlElement(name = "B_SPV")
            protected Byte bspv;
            @XmlElement(name = "B_SPV_DOSTAWA")
            protected Byte bspvdostawa;
            @XmlElement(name = "B_MPV_PROWIZJA")
            protected Byte bmpvprowizja;
            @XmlElement(name = "KorektaPodstawyOpodt")
            protected Byte korektaPodstawyOpodt;
            // The two optional dates after the Byte items; each is left out while null.
            @XmlElement(name = "DataZaplaty")
            @XmlSchemaType(name = "date")
            protected XMLGregorianCalendar dataZaplaty;
            @XmlElement(name = "TerminPlatnosci")
            @XmlSchemaType(name = "date")
            protected XMLGregorianCalendar terminPlatnosci;
            // Decimal amounts K_10 to K_36, plus K_360, which is written right after K_36. Each is
            // optional and keeps the caller's scale, so 10.5 and 10.50 are written as different
            // text.
            @XmlElement(name = "K_10")
            protected BigDecimal k10;
            @XmlElement(name = "K_11")
            protected BigDecimal k11;
            @XmlElement(name = "K_12")
            protected BigDecimal k12;
            @XmlElement(name = "K_13")
            protected BigDecimal k13;
            @XmlElement(name = "K_14")
            protected BigDecimal k14;
            @XmlElement(name = "K_15")
            protected BigDecimal k15;
            @XmlElement(name = "K_16")
            protected BigDecimal k16;
            @XmlElement(name = "K_17")
            protected BigDecimal k17;
            @XmlElement(name = "K_18")
            protected BigDecimal k18;
            @XmlElement(name = "K_19")
            protected BigDecimal k19;
            @XmlElement(name = "K_20")
            protected BigDecimal k20;
            @XmlElement(name = "K_21")
            protected BigDecimal k21;
            @XmlElement(name = "K_22")
            protected BigDecimal k22;
            @XmlElement(name = "K_23")
            protected BigDecimal k23;
            @XmlElement(name = "K_24")
            protected BigDecimal k24;
            @XmlElement(name = "K_25")
            protected BigDecimal k25;
            @XmlElement(name = "K_26")
            protected BigDecimal k26;
            @XmlElement(name = "K_27")
            protected BigDecimal k27;
            @XmlElement(name = "K_28")
            protected BigDecimal k28;
            @XmlElement(name = "K_29")
            protected BigDecimal k29;
            @XmlElement(name = "K_30")
            protected BigDecimal k30;
            @XmlElement(name = "K_31")
            protected BigDecimal k31;
            @XmlElement(name = "K_32")
            protected BigDecimal k32;
            @XmlElement(name = "K_33")
            protected BigDecimal k33;
            @XmlElement(name = "K_34")
            protected BigDecimal k34;
            @XmlElement(name = "K_35")
            protected BigDecimal k35;
            @XmlElement(name = "K_36")
            protected BigDecimal k36;
            @XmlElement(name = "K_360")
            protected BigDecimal k360;
            // Last element of a sale row, after K_360.
            @XmlElement(name = "SprzedazVAT_Marza")
            protected BigDecimal sprzedazVATMarza;

            public BigInteger getLpSprzedazy() {
                return lpSprzedazy;
            }

            public void setLpSprzedazy(BigInteger value) {
                this.lpSprzedazy = value;
            }

            public String getKodKrajuNadaniaTIN() {
                return kodKrajuNadaniaTIN;
            }

            public void setKodKrajuNadaniaTIN(String value) {
                this.kodKrajuNadaniaTIN = value;
            }

            public String getNrKontrahenta() {
                return nrKontrahenta;
            }

            public void setNrKontrahenta(String value) {
                this.nrKontrahenta = value;
            }

            public String getNazwaKontrahenta() {
                return nazwaKontrahenta;
            }

            public void setNazwaKontrahenta(String value) {
                this.nazwaKontrahenta = value;
            }

            public String getDowodSprzedazy() {
                return dowodSprzedazy;
            }

            public void setDowodSprzedazy(String value) {
                this.dowodSprzedazy = value;
            }

            public XMLGregorianCalendar getDataWystawienia() {
                return dataWystawienia;
            }

            public void setDataWystawienia(XMLGregorianCalendar value) {
                this.dataWystawienia = value;
            }

            public XMLGregorianCalendar getDataSprzedazy() {
                return dataSprzedazy;
            }

            public void setDataSprzedazy(XMLGregorianCalendar value) {
                this.dataSprzedazy = value;
            }

            // Accessors for the acronym fields use upper-case names such as getDI, getBFK and
            // getOFF while the fields are lower case; the XML follows the field annotations.
            public Byte getDI() {
                return di;
            }

            public void setDI(Byte value) {
                this.di = value;
            }

            public Byte getBFK() {
                return bfk;
            }

            public void setBFK(Byte value) {
                this.bfk = value;
            }

            public Byte getOFF() {
                return off;
            }

            public void setOFF(Byte value) {
                this.off = value;
            }

            public String getNrKSeF() {
                return nrKSeF;
            }

            public void setNrKSeF(String value) {
                this.nrKSeF = value;
            }

            public TDowoduSprzedazy getTypDokumentu() {
                return typDokumentu;
            }

            public void setTypDokumentu(TDowoduSprzedazy value) {
                this.typDokumentu = value;
            }

            // The GTU accessors return null for an item that is absent; callers must null-check
            // before unboxing.
            public Byte getGTU01() {
                return gtu01;
            }

            public void setGTU01(Byte value) {
                this.gtu01 = value;
            }

            public Byte getGTU02() {
                return gtu02;
            }

            public void setGTU02(Byte value) {
                this.gtu02 = value;
            }

            public Byte getGTU03() {
                return gtu03;
            }

            public void setGTU03(Byte value) {
                this.gtu03 = value;
            }

            public Byte getGTU04() {
                return gtu04;
            }

            public void setGTU04(Byte value) {
                this.gtu04 = value;
            }

            public Byte getGTU05() {
                return gtu05;
            }

            public void setGTU05(Byte value) {
                this.gtu05 = value;
            }

            public Byte getGTU06() {
                return gtu06;
            }

            public void setGTU06(Byte value) {
                this.gtu06 = value;
            }

            public Byte getGTU07() {
                return gtu07;
            }

            public void setGTU07(Byte value) {
                this.gtu07 = value;
            }

            public Byte getGTU08() {
                return gtu08;
            }

            public void setGTU08(Byte value) {
                this.gtu08 = value;
            }

            public Byte getGTU09() {
                return gtu09;
            }

            public void setGTU09(Byte value) {
                this.gtu09 = value;
            }

            public Byte getGTU10() {
                return gtu10;
            }

            public void setGTU10(Byte value) {
                this.gtu10 = value;
            }

            public Byte getGTU11() {
                return gtu11;
            }

            public void setGTU11(Byte value) {
                this.gtu11 = value;
            }

            public Byte getGTU12() {
                return gtu12;
            }

            public void setGTU12(Byte value) {
                this.gtu12 = value;
            }

            public Byte getGTU13() {
                return gtu13;
            }

            public void setGTU13(Byte value) {
                this.gtu13 = value;
            }

            public Byte getWSTOEE() {
                return wstoee;
            }

            public void setWSTOEE(Byte value) {
                this.wstoee = value;
            }

            public Byte getIED() {
                return ied;
            }

            public void setIED(Byte value) {
                this.ied = value;
            }

            public Byte getTP() {
                return tp;
            }

            public void setTP(Byte value) {
                this.tp = value;
            }

            public Byte getTTWNT() {
                return ttwnt;
            }

            public void setTTWNT(Byte value) {
                this.ttwnt = value;
            }

            public Byte getTTD() {
                return ttd;
            }

            public void setTTD(Byte value) {
                this.ttd = value;
            }

            public Byte getMRT() {
                return mrt;
            }

            public void setMRT(Byte value) {
                this.mrt = value;
            }

            public Byte getMRUZ() {
                return mruz;
            }

            public void setMRUZ(Byte value) {
                this.mruz = value;
            }

            public Byte getI42() {
                return i42;
            }

            public void setI42(Byte value) {
                this.i42 = value;
            }

            public Byte getI63() {
                return i63;
            }

            public void setI63(Byte value) {
                this.i63 = value;
            }

            public Byte getBSPV() {
                return bspv;
            }

            public void setBSPV(Byte value) {
                this.bspv = value;
            }

            public Byte getBSPVDOSTAWA() {
                return bspvdostawa;
            }

            public void setBSPVDOSTAWA(Byte value) {
                this.bspvdostawa = value;
            }

            public Byte getBMPVPROWIZJA() {
                return bmpvprowizja;
            }

            public void setBMPVPROWIZJA(Byte value) {
                this.bmpvprowizja = value;
            }

            public Byte getKorektaPodstawyOpodt() {
                return korektaPodstawyOpodt;
            }

            public void setKorektaPodstawyOpodt(Byte value) {
                this.korektaPodstawyOpodt = value;
            }

            public XMLGregorianCalendar getDataZaplaty() {
                return dataZaplaty;
            }

            public void setDataZaplaty(XMLGregorianCalendar value) {
                this.dataZaplaty = value;
            }

            public XMLGregorianCalendar getTerminPlatnosci() {
                return terminPlatnosci;
            }

            public void setTerminPlatnosci(XMLGregorianCalendar value) {
                this.terminPlatnosci = value;
            }

            // Returns the amount exactly as stored, scale included; no rounding or default is
            // applied, and an absent element yields null.
            public BigDecimal getK10() {
                return k10;
            }

            public void setK10(BigDecimal value) {
                this.k10 = value;
            }

            public BigDecimal getK11() {
                return k11;
            }

            public void setK11(BigDecimal value) {
                this.k11 = value;
            }

            public BigDecimal getK12() {
                return k12;
            }

            public void setK12(BigDecimal value) {
                this.k12 = value;
            }

            public BigDecimal getK13() {
                return k13;
            }

            public void setK13(BigDecimal value) {
                this.k13 = value;
            }

            public BigDecimal getK14() {
                return k14;
            }

            public void setK14(BigDecimal value) {
                this.k14 = value;
            }

            public BigDecimal getK15() {
                return k15;
            }

            public void setK15(BigDecimal value) {
                this.k15 = value;
            }

            public BigDecimal getK16() {
                return k16;
            }

            public void setK16(BigDecimal value) {
                this.k16 = value;
            }

            public BigDecimal getK17() {
                return k17;
            }

            public void setK17(BigDecimal value) {
                this.k17 = value;
            }

            public BigDecimal getK18() {
                return k18;
            }

            public void setK18(BigDecimal value) {
                this.k18 = value;
            }

            public BigDecimal getK19() {
                return k19;
            }

            public void setK19(BigDecimal value) {
                this.k19 = value;
            }

            public BigDecimal getK20() {
                return k20;
            }

            public void setK20(BigDecimal value) {
                this.k20 = value;
            }

            public BigDecimal getK21() {
                return k21;
            }

            public void setK21(BigDecimal value) {
                this.k21 = value;
            }

            public BigDecimal getK22() {
                return k22;
            }

            public void setK22(BigDecimal value) {
                this.k22 = value;
            }

            public BigDecimal getK23() {
                return k23;
            }

            public void setK23(BigDecimal value) {
                this.k23 = value;
            }

            public BigDecimal getK24() {
                return k24;
            }

            public void setK24(BigDecimal value) {
                this.k24 = value;
            }

            public BigDecimal getK25() {
                return k25;
            }

            public void setK25(BigDecimal value) {
                this.k25 = value;
            }

            public BigDecimal getK26() {
                return k26;
            }

            public void setK26(BigDecimal value) {
                this.k26 = value;
            }

            public BigDecimal getK27() {
                return k27;
            }

            public void setK27(BigDecimal value) {
                this.k27 = value;
            }

            public BigDecimal getK28() {
                return k28;
            }

            public void setK28(BigDecimal value) {
                this.k28 = value;
            }

            public BigDecimal getK29() {
                return k29;
            }

            public void setK29(BigDecimal value) {
                this.k29 = value;
            }

            public BigDecimal getK30() {
                return k30;
            }

            public void setK30(BigDecimal value) {
                this.k30 = value;
            }

            public BigDecimal getK31() {
                return k31;
            }

            public void setK31(BigDecimal value) {
                this.k31 = value;
            }

            public BigDecimal getK32() {
                return k32;
            }

            public void setK32(BigDecimal value) {
                this.k32 = value;
            }

            public BigDecimal getK33() {
                return k33;
            }

            public void setK33(BigDecimal value) {
                this.k33 = value;
            }

            public BigDecimal getK34() {
                return k34;
            }

            public void setK34(BigDecimal value) {
                this.k34 = value;
            }

            public BigDecimal getK35() {
                return k35;
            }

            public void setK35(BigDecimal value) {
                this.k35 = value;
            }

            public BigDecimal getK36() {
                return k36;
            }

            public void setK36(BigDecimal value) {
                this.k36 = value;
            }

            public BigDecimal getK360() {
                return k360;
            }

            public void setK360(BigDecimal value) {
                this.k360 = value;
            }

            public BigDecimal getSprzedazVATMarza() {
                return sprzedazVATMarza;
            }

            public void setSprzedazVATMarza(BigDecimal value) {
                this.sprzedazVATMarza = value;
            }
        }

        // Control block closing the purchase rows: a count and a decimal total, both marked
        // required and both left to the caller to keep consistent with getZakupWierszs.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "liczbaWierszyZakupow",
            "podatekNaliczony"
        })
        public static class ZakupCtrl implements Serializable {

            private static final long serialVersionUID = 1L;
            // The setter accepts any BigInteger, although the schema type is nonNegativeInteger.
            // For two purchase rows, the value should be 2.
            @XmlElement(name = "LiczbaWierszyZakupow", required = true)
            @XmlSchemaType(name = "nonNegativeInteger")
            protected BigInteger liczbaWierszyZakupow;
            // Decimal total whose scale is whatever the caller supplies; it is not derived from
            // the K_ amounts of the purchase rows.
            @XmlElement(name = "PodatekNaliczony", required = true)
            protected BigDecimal podatekNaliczony;

            public BigInteger getLiczbaWierszyZakupow() {
                return liczbaWierszyZakupow;
            }

            public void setLiczbaWierszyZakupow(BigInteger value) {
                this.liczbaWierszyZakupow = value;
            }

            public BigDecimal getPodatekNaliczony() {
                return podatekNaliczony;
            }

            public void setPodatekNaliczony(BigDecimal value) {
                this.podatekNaliczony = value;
            }
        }

        // One purchase row, written as row number, party and document fields, then two dates, DI,
        // BFK, OFF, NrKSeF, DokumentZakupu, IMP, the amounts K_40 to K_47 and finally
        // ZakupVAT_Marza. Only LpZakupu, NrDostawcy, NazwaDostawcy, DowodZakupu and DataZakupu are
        // marked required.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "lpZakupu",
            "kodKrajuNadaniaTIN",
            "nrDostawcy",
            "nazwaDostawcy",
            "dowodZakupu",
            "dataZakupu",
            "dataWplywu",
            "di",
            "bfk",
            "off",
            "nrKSeF",
            "dokumentZakupu",
            "imp",
            "k40",
            "k41",
            "k42",
            "k43",
            "k44",
            "k45",
            "k46",
            "k47",
            "zakupVATMarza"
        })
        public static class ZakupWiersz implements Serializable {

            private static final long serialVersionUID = 1L;
            // Row number supplied by the caller, numbered independently of the sale rows'
            // LpSprzedazy.
            @XmlElement(name = "LpZakupu", required = true)
            @XmlSchemaType(name = "nonNegativeInteger")
            protected BigInteger lpZakupu;
            // Plain String without whitespace collapsing, as in the sale row.
            @XmlElement(name = "KodKrajuNadaniaTIN")
            protected String kodKrajuNadaniaTIN;
            // Required, and read verbatim, since it has no adapter.
            @XmlElement(name = "NrDostawcy", required = true)
            protected String nrDostawcy;
            // Token-collapsed on reading, so repeated spaces in the supplier name come back as
            // single spaces.
            @XmlElement(name = "NazwaDostawcy", required = true)
            @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
            @XmlSchemaType(name = "token")
            protected String nazwaDostawcy;
            // Token-collapsed on reading, like DowodSprzedazy in the sale row.
            @XmlElement(name = "DowodZakupu", required = true)
            @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
            @XmlSchemaType(name = "token")
            protected String dowodZakupu;
            // Required date with schema type date; the second date below is optional.
            @XmlElement(name = "DataZakupu", required = true)
            @XmlSchemaType(name = "date")
            protected XMLGregorianCalendar dataZakupu;
            @XmlElement(name = "DataWplywu")
            @XmlSchemaType(name = "date")
            protected XMLGregorianCalendar dataWplywu;
            // Same three optional Byte items as in the sale row, with the same element names and
            // order.
            @XmlElement(name = "DI")
            protected Byte di;
            @XmlElement(name = "BFK")
            protected Byte bfk;
            @XmlElement(name = "OFF")
            protected Byte off;
            // Optional and token-collapsed on reading.
            @XmlElement(name = "NrKSeF")
            @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
            @XmlSchemaType(name = "token")
            protected String nrKSeF;
            // Typed by TDowoduZakupu with schema type string; null omits the element.
            @XmlElement(name = "DokumentZakupu")
            @XmlSchemaType(name = "string")
            protected TDowoduZakupu dokumentZakupu;
            // Optional Byte item written between DokumentZakupu and K_40.
            @XmlElement(name = "IMP")
            protected Byte imp;
            // Decimal amounts K_40 to K_47, each optional and scale-preserving, written in numeric
            // order.
            @XmlElement(name = "K_40")
            protected BigDecimal k40;
            @XmlElement(name = "K_41")
            protected BigDecimal k41;
            @XmlElement(name = "K_42")
            protected BigDecimal k42;
            @XmlElement(name = "K_43")
            protected BigDecimal k43;
            @XmlElement(name = "K_44")
            protected BigDecimal k44;
            @XmlElement(name = "K_45")
            protected BigDecimal k45;
            @XmlElement(name = "K_46")
            protected BigDecimal k46;
            @XmlElement(name = "K_47")
            protected BigDecimal k47;
            // Last element of a purchase row, written after K_47.
            @XmlElement(name = "ZakupVAT_Marza")
            protected BigDecimal zakupVATMarza;

            public BigInteger getLpZakupu() {
                return lpZakupu;
            }

            public void setLpZakupu(BigInteger value) {
                this.lpZakupu = value;
            }

            public String getKodKrajuNadaniaTIN() {
                return kodKrajuNadaniaTIN;
            }

            public void setKodKrajuNadaniaTIN(String value) {
                this.kodKrajuNadaniaTIN = value;
            }

            public String getNrDostawcy() {
                return nrDostawcy;
            }

            public void setNrDostawcy(String value) {
                this.nrDostawcy = value;
            }

            public String getNazwaDostawcy() {
                return nazwaDostawcy;
            }

            public void setNazwaDostawcy(String value) {
                this.nazwaDostawcy = value;
            }

            public String getDowodZakupu() {
                return dowodZakupu;
            }

            public void setDowodZakupu(String value) {
                this.dowodZakupu = value;
            }

            public XMLGregorianCalendar getDataZakupu() {
                return dataZakupu;
            }

            public void setDataZakupu(XMLGregorianCalendar value) {
                this.dataZakupu = value;
            }

            public XMLGregorianCalendar getDataWplywu() {
                return dataWplywu;
            }

            public void setDataWplywu(XMLGregorianCalendar value) {
                this.dataWplywu = value;
            }

            // Accessors mirror the sale row's upper-case naming for DI, BFK and OFF; null means
            // the element was absent.
            public Byte getDI() {
                return di;
            }

            public void setDI(Byte value) {
                this.di = value;
            }

            public Byte getBFK() {
                return bfk;
            }

            public void setBFK(Byte value) {
                this.bfk = value;
            }

            public Byte getOFF() {
                return off;
            }

            public void setOFF(Byte value) {
                this.off = value;
            }

            public String getNrKSeF() {
                return nrKSeF;
            }

            public void setNrKSeF(String value) {
                this.nrKSeF = value;
            }

            public TDowoduZakupu getDokumentZakupu() {
                return dokumentZakupu;
            }

            public void setDokumentZakupu(TDowoduZakupu value) {
                this.dokumentZakupu = value;
            }

            // Returns null when IMP was absent; unboxing without a check throws
            // NullPointerException.
            public Byte getIMP() {
                return imp;
            }

            public void setIMP(Byte value) {
                this.imp = value;
            }

            public BigDecimal getK40() {
                return k40;
            }

            public void setK40(BigDecimal value) {
                this.k40 = value;
            }

            public BigDecimal getK41() {
                return k41;
            }

            public void setK41(BigDecimal value) {
                this.k41 = value;
            }

            public BigDecimal getK42() {
                return k42;
            }

            public void setK42(BigDecimal value) {
                this.k42 = value;
            }

            public BigDecimal getK43() {
                return k43;
            }

            public void setK43(BigDecimal value) {
                this.k43 = value;
            }

            public BigDecimal getK44() {
                return k44;
            }

            public void setK44(BigDecimal value) {
                this.k44 = value;
            }

            public BigDecimal getK45() {
                return k45;
            }

            public void setK45(BigDecimal value) {
                this.k45 = value;
            }

            public BigDecimal getK46() {
                return k46;
            }

            public void setK46(BigDecimal value) {
                this.k46 = value;
            }

            public BigDecimal getK47() {
                return k47;
            }

            public void setK47(BigDecimal value) {
                this.k47 = value;
            }

            // Plain read of the last purchase amount, null when it was not set or not present in
            // the document.
            public BigDecimal getZakupVATMarza() {
                return zakupVATMarza;
            }

            public void setZakupVATMarza(BigDecimal value) {
                this.zakupVATMarza = value;
            }
        }
    }

    // Root header type: an anonymous XmlType with field access whose element content comes from
    // TNaglowek. It declares nothing of its own beyond serialVersionUID, so changes to the
    // header's content belong in TNaglowek.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Naglowek extends TNaglowek implements Serializable {

        private static final long serialVersionUID = 1L;
    }

    // Root subject type: content comes from TPodmiotDowolnyBezAdresu, and this class adds one
    // required attribute, rola.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Podmiot1 extends TPodmiotDowolnyBezAdresu implements Serializable {

        private static final long serialVersionUID = 1L;
        /**
         * Attribute field that stays null until set or read, and JAXB writes no attribute for a
         * null field, so marking it required does not make it appear in the output.
         */
        @XmlAttribute(name = "rola", required = true)
        protected String rola;

        /**
         * Returns "Podatnik" when the field is null. For example, a freshly constructed Podmiot1
         * reports "Podatnik" here yet marshals without a rola attribute until setRola is called. A
         * document read without the attribute shows the same fallback.
         */
        public String getRola() {
            if (rola == null) {
                return "Podatnik";
            } else {
                return rola;
            }
        }

        /**
         * Setting null brings back the getter fallback and removes the attribute from marshalled
         * output.
         */
        public void setRola(String value) {
            this.rola = value;
        }
    }
}
