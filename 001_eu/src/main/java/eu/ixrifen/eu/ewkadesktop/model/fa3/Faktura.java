/*
 * Maps an XML document whose root element is Faktura onto a tree of mutable Java objects that a
 * JAXB marshaller writes out and an unmarshaller fills in. The root holds one reference per
 * top-level section. The Naglowek section uses the TNaglowek type; each of the others is a static
 * nested class that nests its own sub-sections, down to table cells and text paragraphs. Each
 * class binds its fields directly, so XML names come from the annotations and element order from
 * each propOrder list, never from getter names. Single-valued children get a plain getter and
 * setter, while repeated children get only a getter that creates an empty ArrayList on first use
 * and returns that same live list. No method validates, copies or computes anything, so a
 * consistent document depends entirely on the code that fills these objects.
 */
package eu.ixrifen.eu.ewkadesktop.model.fa3;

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

/**
 * Marks Faktura as a root element, so a JAXBContext built for this class can marshal an instance
 * straight to a document and unmarshal one back. The empty type name makes the schema type
 * anonymous. propOrder fixes the order in which the eight child elements are written. Each entry
 * must be the exact name of a mapped field, because JAXB refuses to build a context whose
 * propOrder misses or misnames a mapped property. Renaming a field therefore means editing this
 * list as well.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "naglowek", "podmiot1", "podmiot2",
		"podmiot3S", "podmiotUpowazniony", "fa", "stopka", "zalacznik" })
@XmlRootElement(name = "Faktura")
public class Faktura implements Serializable{
	// Java serialization compares this number with the one stored in a stream. Keeping it at 1, as
	// every class here does, lets streams written before a compatible field change still load,
	// with the missing fields left at their defaults.
	private static final long serialVersionUID = 1L;

	// Marked required for the schema mapping, but nothing in this class enforces it. The field
	// starts as null and the setter accepts null, so any presence check has to come from the
	// caller or from schema validation set on the marshaller.
	@XmlElement(name = "Naglowek", required = true)
	protected TNaglowek naglowek;
	@XmlElement(name = "Podmiot1", required = true)
	protected Faktura.Podmiot1 podmiot1;
	@XmlElement(name = "Podmiot2", required = true)
	protected Faktura.Podmiot2 podmiot2;
	// Holds zero or more Podmiot3 children. The element name is singular because JAXB writes one
	// Podmiot3 element per list entry, in list order. An empty list and a null field both write
	// none.
	@XmlElement(name = "Podmiot3")
	protected List<Faktura.Podmiot3> podmiot3S;
	// Optional section. If left null, no PodmiotUpowazniony element is written. After
	// unmarshalling it stays null when the input has no such element, so readers must check for
	// null before use.
	@XmlElement(name = "PodmiotUpowazniony")
	protected Faktura.PodmiotUpowazniony podmiotUpowazniony;
	@XmlElement(name = "Fa", required = true)
	protected Faktura.Fa fa;
	@XmlElement(name = "Stopka")
	protected Faktura.Stopka stopka;
	@XmlElement(name = "Zalacznik")
	protected Faktura.Zalacznik zalacznik;

	// Returns the stored reference itself rather than a copy, so edits made through the returned
	// header change this Faktura directly.
	public TNaglowek getNaglowek() {
		return naglowek;
	}

	// Stores the given reference without copying. A TNaglowek handed to two Faktura objects is
	// then shared, and changing it through one shows up in the other.
	public void setNaglowek(TNaglowek value) {
		this.naglowek = value;
	}

	public Faktura.Podmiot1 getPodmiot1() {
		return podmiot1;
	}

	public void setPodmiot1(Faktura.Podmiot1 value) {
		this.podmiot1 = value;
	}

	public Faktura.Podmiot2 getPodmiot2() {
		return podmiot2;
	}

	public void setPodmiot2(Faktura.Podmiot2 value) {
		this.podmiot2 = value;
	}

	// There is no setter for this list; callers add, remove or clear entries through the returned
	// list. The first call replaces a null field with a new empty ArrayList, and each later call
	// returns that same instance, so a reference kept by a caller stays in step with what gets
	// marshalled. The getter is named getPodmiot3s while the field is podmiot3S. With field access
	// the getter name plays no part in the XML.
	public List<Faktura.Podmiot3> getPodmiot3s() {
		if (podmiot3S == null) {
			podmiot3S = new ArrayList<Faktura.Podmiot3>();
		}
		return this.podmiot3S;
	}

	public Faktura.PodmiotUpowazniony getPodmiotUpowazniony() {
		return podmiotUpowazniony;
	}

	public void setPodmiotUpowazniony(Faktura.PodmiotUpowazniony value) {
		this.podmiotUpowazniony = value;
	}

	public Faktura.Fa getFa() {
		return fa;
	}

	public void setFa(Faktura.Fa value) {
		this.fa = value;
	}

	public Faktura.Stopka getStopka() {
		return stopka;
	}

	public void setStopka(Faktura.Stopka value) {
		this.stopka = value;
	}

	public Faktura.Zalacznik getZalacznik() {
		return zalacznik;
	}

	public void setZalacznik(Faktura.Zalacznik value) {
		this.zalacznik = value;
	}

	// Main body of the document, bound to the required Fa element. Its propOrder sets the output
	// order of a long run of scalar values, nested groups and repeated line lists. The P_13_x and
	// P_14_x entries are interleaved group by group (P_13_1, P_14_1, P_14_1W, then P_13_2 and so
	// on) rather than sorted by name. A new field must therefore be declared and also placed at
	// the right spot in this list.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "kodWaluty", "p1", "p1M", "p2", "wzs",
			"okresFa", "p6", "p131", "p141", "p141W", "p132", "p142", "p142W",
			"p133", "p143", "p143W", "p134", "p144", "p144W", "p135", "p145",
			"p1361", "p1362", "p1363", "p137", "p138", "p139", "p1310",
			"p1311", "p15", "kursWalutyZ", "adnotacje", "rodzajFaktury",
			"przyczynaKorekty", "typKorekty", "daneFaKorygowanejs",
			"okresFaKorygowanej", "nrFaKorygowany", "podmiot1K", "podmiot2Ks",
			"p15ZK", "kursWalutyZK", "zaliczkaCzesciowas", "fp", "tp",
			"dodatkowyOpises", "fakturaZaliczkowas", "zwrotAkcyzy",
			"faWierszs", "rozliczenie", "platnosc", "warunkiTransakcji",
			"zamowienie" })
	public static class Fa implements Serializable{
		private static final long serialVersionUID = 1L;

		// The XmlSchemaType only names the XML type used for this element; the text itself comes
		// from however TKodWaluty is mapped. Although required, the field stays null until a
		// caller sets it.
		@XmlElement(name = "KodWaluty", required = true)
		@XmlSchemaType(name = "normalizedString")
		protected TKodWaluty kodWaluty;
		// The date schema type asks JAXB to print this calendar as an xs:date. A calendar built
		// with only year, month and day set, and its time fields left undefined, fits that form
		// directly.
		@XmlElement(name = "P_1", required = true)
		@XmlSchemaType(name = "date")
		protected XMLGregorianCalendar p1;
		// CollapsedStringAdapter collapses whitespace when reading: leading and trailing
		// whitespace is dropped and each inner run becomes one space, so "  A\t\tB " unmarshals as
		// "A B". On marshalling the adapter returns the string unchanged, so a value set in code
		// with extra spaces is written as it is.
		@XmlElement(name = "P_1M")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p1M;
		@XmlElement(name = "P_2", required = true)
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p2;
		// The adapter and the token schema type apply to each string in the list on its own, so
		// every WZ entry is collapsed separately. The list is reached only through getWZS, which
		// creates it on first use.
		@XmlElement(name = "WZ")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected List<String> wzs;
		// Optional nested group. Once an OkresFa is attached, both of its dates are marked
		// required inside it and need to be set for a complete element.
		@XmlElement(name = "OkresFa")
		protected Faktura.Fa.OkresFa okresFa;
		@XmlElement(name = "P_6")
		@XmlSchemaType(name = "date")
		protected XMLGregorianCalendar p6;
		// This run of P_13_x and P_14_x BigDecimal fields is all optional, and a null field writes
		// no element. BigDecimal keeps the scale the caller gives it: new BigDecimal("100.50") has
		// scale 2 while new BigDecimal("100.5") has scale 1. That choice decides which value, and
		// so how many fraction digits, reaches the marshaller.
		@XmlElement(name = "P_13_1")
		protected BigDecimal p131;
		@XmlElement(name = "P_14_1")
		protected BigDecimal p141;
		@XmlElement(name = "P_14_1W")
		protected BigDecimal p141W;
		@XmlElement(name = "P_13_2")
		protected BigDecimal p132;
		@XmlElement(name = "P_14_2")
		protected BigDecimal p142;
		@XmlElement(name = "P_14_2W")
		protected BigDecimal p142W;
		@XmlElement(name = "P_13_3")
		protected BigDecimal p133;
		@XmlElement(name = "P_14_3")
		protected BigDecimal p143;
		@XmlElement(name = "P_14_3W")
		protected BigDecimal p143W;
		@XmlElement(name = "P_13_4")
		protected BigDecimal p134;
		@XmlElement(name = "P_14_4")
		protected BigDecimal p144;
		@XmlElement(name = "P_14_4W")
		protected BigDecimal p144W;
		@XmlElement(name = "P_13_5")
		protected BigDecimal p135;
		@XmlElement(name = "P_14_5")
		protected BigDecimal p145;
		// The three P_13_6 sub-items sit together here and in propOrder, just before P_13_7.
		// Unlike the groups above, none of them has a P_14 partner.
		@XmlElement(name = "P_13_6_1")
		protected BigDecimal p1361;
		@XmlElement(name = "P_13_6_2")
		protected BigDecimal p1362;
		@XmlElement(name = "P_13_6_3")
		protected BigDecimal p1363;
		@XmlElement(name = "P_13_7")
		protected BigDecimal p137;
		@XmlElement(name = "P_13_8")
		protected BigDecimal p138;
		@XmlElement(name = "P_13_9")
		protected BigDecimal p139;
		@XmlElement(name = "P_13_10")
		protected BigDecimal p1310;
		@XmlElement(name = "P_13_11")
		protected BigDecimal p1311;
		// The only BigDecimal in Fa marked required. As with the others, no check here stops it
		// from being null when the object is marshalled.
		@XmlElement(name = "P_15", required = true)
		protected BigDecimal p15;
		// Optional decimal. Like every BigDecimal field in this class, it is written only when
		// non-null, and its value is stored exactly as passed to the setter.
		@XmlElement(name = "KursWalutyZ")
		protected BigDecimal kursWalutyZ;
		// Required nested group. Its five byte fields are primitives, so once an Adnotacje is
		// attached those five elements are always written, even if never set.
		@XmlElement(name = "Adnotacje", required = true)
		protected Faktura.Fa.Adnotacje adnotacje;
		// Written with the token schema type. The actual text depends on the mapping of
		// TRodzajFaktury.
		@XmlElement(name = "RodzajFaktury", required = true)
		@XmlSchemaType(name = "token")
		protected TRodzajFaktury rodzajFaktury;
		@XmlElement(name = "PrzyczynaKorekty")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String przyczynaKorekty;
		// Any BigInteger is accepted and stored. There is no range check here, so a caller passing
		// a negative or very large number gets it written as is.
		@XmlElement(name = "TypKorekty")
		protected BigInteger typKorekty;
		// Repeated group. Each DaneFaKorygowanej entry marks its issue date and number as
		// required, so an entry added with only some fields filled still sits in the list
		// unchecked.
		@XmlElement(name = "DaneFaKorygowanej")
		protected List<Faktura.Fa.DaneFaKorygowanej> daneFaKorygowanejs;
		@XmlElement(name = "OkresFaKorygowanej")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String okresFaKorygowanej;
		@XmlElement(name = "NrFaKorygowany")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String nrFaKorygowany;
		// Single optional group, whereas Podmiot2K just below is a repeated list. Code that
		// handles both must treat one as a nullable reference and the other as a list that may be
		// empty.
		@XmlElement(name = "Podmiot1K")
		protected Faktura.Fa.Podmiot1K podmiot1K;
		@XmlElement(name = "Podmiot2K")
		protected List<Faktura.Fa.Podmiot2K> podmiot2Ks;
		@XmlElement(name = "P_15ZK")
		protected BigDecimal p15ZK;
		@XmlElement(name = "KursWalutyZK")
		protected BigDecimal kursWalutyZK;
		// Repeated group reached through a lazily created list. Inside each entry, P_6Z and P_15Z
		// are marked required.
		@XmlElement(name = "ZaliczkaCzesciowa")
		protected List<Faktura.Fa.ZaliczkaCzesciowa> zaliczkaCzesciowas;
		// Uses the Byte wrapper rather than a primitive, so null means no FP element at all, while
		// a primitive would always write a value. TP and ZwrotAkcyzy follow the same pattern.
		@XmlElement(name = "FP")
		protected Byte fp;
		@XmlElement(name = "TP")
		protected Byte tp;
		// Entries use TKluczWartosc, a type declared outside this class, so its element layout is
		// set by that class's own annotations.
		@XmlElement(name = "DodatkowyOpis")
		protected List<TKluczWartosc> dodatkowyOpises;
		@XmlElement(name = "FakturaZaliczkowa")
		protected List<Faktura.Fa.FakturaZaliczkowa> fakturaZaliczkowas;
		@XmlElement(name = "ZwrotAkcyzy")
		protected Byte zwrotAkcyzy;
		// Repeated FaWiersz elements are written in list order. Each entry's NrWierszaFa is set by
		// the caller and nothing here numbers the lines. Moving the third entry to the front of
		// the list, for example, leaves its NrWierszaFa at whatever value it already held.
		@XmlElement(name = "FaWiersz")
		protected List<Faktura.Fa.FaWiersz> faWierszs;
		// These four trailing groups are all optional single objects and stay null unless set.
		// After unmarshalling, a reader must check each one for null before descending into it.
		@XmlElement(name = "Rozliczenie")
		protected Faktura.Fa.Rozliczenie rozliczenie;
		@XmlElement(name = "Platnosc")
		protected Faktura.Fa.Platnosc platnosc;
		@XmlElement(name = "WarunkiTransakcji")
		protected Faktura.Fa.WarunkiTransakcji warunkiTransakcji;
		@XmlElement(name = "Zamowienie")
		protected Faktura.Fa.Zamowienie zamowienie;

		public TKodWaluty getKodWaluty() {
			return kodWaluty;
		}

		public void setKodWaluty(TKodWaluty value) {
			this.kodWaluty = value;
		}

		public XMLGregorianCalendar getP1() {
			return p1;
		}

		public void setP1(XMLGregorianCalendar value) {
			this.p1 = value;
		}

		public String getP1M() {
			return p1M;
		}

		public void setP1M(String value) {
			this.p1M = value;
		}

		public String getP2() {
			return p2;
		}

		public void setP2(String value) {
			this.p2 = value;
		}

		// Named getWZS while the field is wzs. JAXB reads the field directly, so this getter can
		// be renamed without changing the XML, but callers of the old name would break.
		public List<String> getWZS() {
			if (wzs == null) {
				wzs = new ArrayList<String>();
			}
			return this.wzs;
		}

		public Faktura.Fa.OkresFa getOkresFa() {
			return okresFa;
		}

		public void setOkresFa(Faktura.Fa.OkresFa value) {
			this.okresFa = value;
		}

		public XMLGregorianCalendar getP6() {
			return p6;
		}

		public void setP6(XMLGregorianCalendar value) {
			this.p6 = value;
		}

		public BigDecimal getP131() {
			return p131;
		}

		public void setP131(BigDecimal value) {
			this.p131 = value;
		}

		public BigDecimal getP141() {
			return p141;
		}

		public void setP141(BigDecimal value) {
			this.p141 = value;
		}

		public BigDecimal getP141W() {
			return p141W;
		}

		public void setP141W(BigDecimal value) {
			this.p141W = value;
		}

		public BigDecimal getP132() {
			return p132;
		}

		public void setP132(BigDecimal value) {
			this.p132 = value;
		}

		public BigDecimal getP142() {
			return p142;
		}

		public void setP142(BigDecimal value) {
			this.p142 = value;
		}

		public BigDecimal getP142W() {
			return p142W;
		}

		public void setP142W(BigDecimal value) {
			this.p142W = value;
		}

		public BigDecimal getP133() {
			return p133;
		}

		public void setP133(BigDecimal value) {
			this.p133 = value;
		}

		public BigDecimal getP143() {
			return p143;
		}

		public void setP143(BigDecimal value) {
			this.p143 = value;
		}

		public BigDecimal getP143W() {
			return p143W;
		}

		public void setP143W(BigDecimal value) {
			this.p143W = value;
		}

		public BigDecimal getP134() {
			return p134;
		}

		public void setP134(BigDecimal value) {
			this.p134 = value;
		}

		public BigDecimal getP144() {
			return p144;
		}

		public void setP144(BigDecimal value) {
			this.p144 = value;
		}

		public BigDecimal getP144W() {
			return p144W;
		}

		public void setP144W(BigDecimal value) {
			this.p144W = value;
		}

		public BigDecimal getP135() {
			return p135;
		}

		public void setP135(BigDecimal value) {
			this.p135 = value;
		}

		public BigDecimal getP145() {
			return p145;
		}

		public void setP145(BigDecimal value) {
			this.p145 = value;
		}

		public BigDecimal getP1361() {
			return p1361;
		}

		public void setP1361(BigDecimal value) {
			this.p1361 = value;
		}

		public BigDecimal getP1362() {
			return p1362;
		}

		public void setP1362(BigDecimal value) {
			this.p1362 = value;
		}

		public BigDecimal getP1363() {
			return p1363;
		}

		public void setP1363(BigDecimal value) {
			this.p1363 = value;
		}

		public BigDecimal getP137() {
			return p137;
		}

		public void setP137(BigDecimal value) {
			this.p137 = value;
		}

		public BigDecimal getP138() {
			return p138;
		}

		public void setP138(BigDecimal value) {
			this.p138 = value;
		}

		public BigDecimal getP139() {
			return p139;
		}

		public void setP139(BigDecimal value) {
			this.p139 = value;
		}

		public BigDecimal getP1310() {
			return p1310;
		}

		public void setP1310(BigDecimal value) {
			this.p1310 = value;
		}

		public BigDecimal getP1311() {
			return p1311;
		}

		public void setP1311(BigDecimal value) {
			this.p1311 = value;
		}

		public BigDecimal getP15() {
			return p15;
		}

		public void setP15(BigDecimal value) {
			this.p15 = value;
		}

		public BigDecimal getKursWalutyZ() {
			return kursWalutyZ;
		}

		public void setKursWalutyZ(BigDecimal value) {
			this.kursWalutyZ = value;
		}

		public Faktura.Fa.Adnotacje getAdnotacje() {
			return adnotacje;
		}

		public void setAdnotacje(Faktura.Fa.Adnotacje value) {
			this.adnotacje = value;
		}

		public TRodzajFaktury getRodzajFaktury() {
			return rodzajFaktury;
		}

		public void setRodzajFaktury(TRodzajFaktury value) {
			this.rodzajFaktury = value;
		}

		public String getPrzyczynaKorekty() {
			return przyczynaKorekty;
		}

		public void setPrzyczynaKorekty(String value) {
			this.przyczynaKorekty = value;
		}

		public BigInteger getTypKorekty() {
			return typKorekty;
		}

		public void setTypKorekty(BigInteger value) {
			this.typKorekty = value;
		}

		// After unmarshalling a document with no DaneFaKorygowanej elements, the field may still
		// be null. This getter then returns a fresh empty list, so callers never see null from it.
		public List<Faktura.Fa.DaneFaKorygowanej> getDaneFaKorygowanejs() {
			if (daneFaKorygowanejs == null) {
				daneFaKorygowanejs = new ArrayList<Faktura.Fa.DaneFaKorygowanej>();
			}
			return this.daneFaKorygowanejs;
		}

		public String getOkresFaKorygowanej() {
			return okresFaKorygowanej;
		}

		public void setOkresFaKorygowanej(String value) {
			this.okresFaKorygowanej = value;
		}

		public String getNrFaKorygowany() {
			return nrFaKorygowany;
		}

		public void setNrFaKorygowany(String value) {
			this.nrFaKorygowany = value;
		}

		public Faktura.Fa.Podmiot1K getPodmiot1K() {
			return podmiot1K;
		}

		public void setPodmiot1K(Faktura.Fa.Podmiot1K value) {
			this.podmiot1K = value;
		}

		// Same lazy pattern as the other list getters: the list is created on the first call and
		// every later call hands back that same instance.
		public List<Faktura.Fa.Podmiot2K> getPodmiot2Ks() {
			if (podmiot2Ks == null) {
				podmiot2Ks = new ArrayList<Faktura.Fa.Podmiot2K>();
			}
			return this.podmiot2Ks;
		}

		public BigDecimal getP15ZK() {
			return p15ZK;
		}

		public void setP15ZK(BigDecimal value) {
			this.p15ZK = value;
		}

		public BigDecimal getKursWalutyZK() {
			return kursWalutyZK;
		}

		public void setKursWalutyZK(BigDecimal value) {
			this.kursWalutyZK = value;
		}

		public List<Faktura.Fa.ZaliczkaCzesciowa> getZaliczkaCzesciowas() {
			if (zaliczkaCzesciowas == null) {
				zaliczkaCzesciowas = new ArrayList<Faktura.Fa.ZaliczkaCzesciowa>();
			}
			return this.zaliczkaCzesciowas;
		}

		// Returns the wrapper as stored, which is null when FP was absent or never set. Assigning
		// it to a primitive byte then throws a NullPointerException during unboxing.
		public Byte getFP() {
			return fp;
		}

		public void setFP(Byte value) {
			this.fp = value;
		}

		public Byte getTP() {
			return tp;
		}

		public void setTP(Byte value) {
			this.tp = value;
		}

		// The only route for adding DodatkowyOpis entries, since there is no setter. Clearing the
		// returned list removes every such element from the next marshalled output.
		public List<TKluczWartosc> getDodatkowyOpises() {
			if (dodatkowyOpises == null) {
				dodatkowyOpises = new ArrayList<TKluczWartosc>();
			}
			return this.dodatkowyOpises;
		}

		public List<Faktura.Fa.FakturaZaliczkowa> getFakturaZaliczkowas() {
			if (fakturaZaliczkowas == null) {
				fakturaZaliczkowas = new ArrayList<Faktura.Fa.FakturaZaliczkowa>();
			}
			return this.fakturaZaliczkowas;
		}

		public Byte getZwrotAkcyzy() {
			return zwrotAkcyzy;
		}

		public void setZwrotAkcyzy(Byte value) {
			this.zwrotAkcyzy = value;
		}

		// There is no setFaWierszs, so replacing all lines means calling clear() on the returned
		// list and then addAll() with the new entries. Holding on to the returned list and editing
		// it later also changes this Fa.
		public List<Faktura.Fa.FaWiersz> getFaWierszs() {
			if (faWierszs == null) {
				faWierszs = new ArrayList<Faktura.Fa.FaWiersz>();
			}
			return this.faWierszs;
		}

		public Faktura.Fa.Rozliczenie getRozliczenie() {
			return rozliczenie;
		}

		public void setRozliczenie(Faktura.Fa.Rozliczenie value) {
			this.rozliczenie = value;
		}

		public Faktura.Fa.Platnosc getPlatnosc() {
			return platnosc;
		}

		public void setPlatnosc(Faktura.Fa.Platnosc value) {
			this.platnosc = value;
		}

		public Faktura.Fa.WarunkiTransakcji getWarunkiTransakcji() {
			return warunkiTransakcji;
		}

		public void setWarunkiTransakcji(Faktura.Fa.WarunkiTransakcji value) {
			this.warunkiTransakcji = value;
		}

		public Faktura.Fa.Zamowienie getZamowienie() {
			return zamowienie;
		}

		public void setZamowienie(Faktura.Fa.Zamowienie value) {
			this.zamowienie = value;
		}

		// Required group inside Fa. Unlike most of the model, its five single-value fields are
		// primitive byte, so they can never be absent. An Adnotacje created with new and handed to
		// the marshaller writes P_16, P_17, P_18, P_18A and P_23 all with value 0 unless set. The
		// three nested objects, by contrast, start as null.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "p16", "p17", "p18", "p18A",
				"zwolnienie", "noweSrodkiTransportu", "p23", "pMarzy" })
		public static class Adnotacje implements Serializable{
			private static final long serialVersionUID = 1L;

			// A primitive byte defaults to 0. After unmarshalling, a missing P_16 element
			// therefore also leaves 0, and an explicit 0 in the XML cannot be told apart from
			// absence.
			@XmlElement(name = "P_16")
			protected byte p16;
			@XmlElement(name = "P_17")
			protected byte p17;
			@XmlElement(name = "P_18")
			protected byte p18;
			@XmlElement(name = "P_18A")
			protected byte p18A;
			// Zwolnienie, NoweSrodkiTransportu and PMarzy are all marked required but start as
			// null. The caller must create each one and pass it to its setter for the group to be
			// complete.
			@XmlElement(name = "Zwolnienie", required = true)
			protected Faktura.Fa.Adnotacje.Zwolnienie zwolnienie;
			@XmlElement(name = "NoweSrodkiTransportu", required = true)
			protected Faktura.Fa.Adnotacje.NoweSrodkiTransportu noweSrodkiTransportu;
			@XmlElement(name = "P_23")
			protected byte p23;
			// The field is named pMarzy and its accessors are getPMarzy and setPMarzy. Only the
			// annotation ties it to the PMarzy element.
			@XmlElement(name = "PMarzy", required = true)
			protected Faktura.Fa.Adnotacje.PMarzy pMarzy;

			// Returns the primitive directly, so the result is 0 when nothing was set or
			// unmarshalled; no null case exists.
			public byte getP16() {
				return p16;
			}

			public void setP16(byte value) {
				this.p16 = value;
			}

			public byte getP17() {
				return p17;
			}

			public void setP17(byte value) {
				this.p17 = value;
			}

			public byte getP18() {
				return p18;
			}

			public void setP18(byte value) {
				this.p18 = value;
			}

			public byte getP18A() {
				return p18A;
			}

			public void setP18A(byte value) {
				this.p18A = value;
			}

			public Faktura.Fa.Adnotacje.Zwolnienie getZwolnienie() {
				return zwolnienie;
			}

			public void setZwolnienie(
					Faktura.Fa.Adnotacje.Zwolnienie value) {
				this.zwolnienie = value;
			}

			public Faktura.Fa.Adnotacje.NoweSrodkiTransportu getNoweSrodkiTransportu() {
				return noweSrodkiTransportu;
			}

			public void setNoweSrodkiTransportu(
					Faktura.Fa.Adnotacje.NoweSrodkiTransportu value) {
				this.noweSrodkiTransportu = value;
			}

			public byte getP23() {
				return p23;
			}

			public void setP23(byte value) {
				this.p23 = value;
			}

			public Faktura.Fa.Adnotacje.PMarzy getPMarzy() {
				return pMarzy;
			}

			public void setPMarzy(Faktura.Fa.Adnotacje.PMarzy value) {
				this.pMarzy = value;
			}

			// Group inside Adnotacje holding three optional Byte markers followed by a repeated
			// list of NowySrodekTransportu entries. Because these are wrappers, each marker is
			// written only when set, in contrast to the primitive bytes of the enclosing
			// Adnotacje.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "p22N", "p22", "p425",
					"nowySrodekTransportus" })
			public static class NoweSrodkiTransportu implements Serializable{
				private static final long serialVersionUID = 1L;

				@XmlElement(name = "P_22N")
				protected Byte p22N;
				@XmlElement(name = "P_22")
				protected Byte p22;
				@XmlElement(name = "P_42_5")
				protected Byte p425;
				// Repeated entries, written one element per list item in list order after the
				// three markers, as propOrder requires.
				@XmlElement(name = "NowySrodekTransportu")
				protected List<Faktura.Fa.Adnotacje.NoweSrodkiTransportu.NowySrodekTransportu> nowySrodekTransportus;

				public Byte getP22N() {
					return p22N;
				}

				public void setP22N(Byte value) {
					this.p22N = value;
				}

				public Byte getP22() {
					return p22;
				}

				public void setP22(Byte value) {
					this.p22 = value;
				}

				public Byte getP425() {
					return p425;
				}

				public void setP425(Byte value) {
					this.p425 = value;
				}

				// Creates the list on first access. Adding here is the only way to attach
				// NowySrodekTransportu entries.
				public List<Faktura.Fa.Adnotacje.NoweSrodkiTransportu.NowySrodekTransportu> getNowySrodekTransportus() {
					if (nowySrodekTransportus == null) {
						nowySrodekTransportus = new ArrayList<Faktura.Fa.Adnotacje.NoweSrodkiTransportu.NowySrodekTransportu>();
					}
					return this.nowySrodekTransportus;
				}

				// One repeated entry under NoweSrodkiTransportu with seventeen mapped fields.
				// P_22A and P_NrWierszaNST are required; the other fifteen are optional collapsed
				// String tokens. propOrder writes P_22B4 down to P_22B1 in descending order,
				// matching the declaration order, so a new field must be placed deliberately in
				// that list.
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = { "p22A", "pNrWierszaNST",
						"p22BMK", "p22BMD", "p22BK", "p22BNR", "p22BRP",
						"p22D", "p22D1", "p22C", "p22C1", "p22B", "p22B4",
						"p22B3", "p22B2", "p22B1", "p22BT" })
				public static class NowySrodekTransportu implements Serializable{
					private static final long serialVersionUID = 1L;

					@XmlElement(name = "P_22A", required = true)
					@XmlSchemaType(name = "date")
					protected XMLGregorianCalendar p22A;
					// The schema type is nonNegativeInteger, but the Java field is a plain
					// BigInteger and the setter accepts any value. Keeping it at 0 or above is
					// left to the caller.
					@XmlElement(name = "P_NrWierszaNST", required = true)
					@XmlSchemaType(name = "nonNegativeInteger")
					protected BigInteger pNrWierszaNST;
					// Each of these optional String fields goes through CollapsedStringAdapter, so
					// input whitespace is trimmed and collapsed on reading while values set in
					// code are written unchanged.
					@XmlElement(name = "P_22BMK")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22BMK;
					@XmlElement(name = "P_22BMD")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22BMD;
					@XmlElement(name = "P_22BK")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22BK;
					@XmlElement(name = "P_22BNR")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22BNR;
					@XmlElement(name = "P_22BRP")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22BRP;
					@XmlElement(name = "P_22D")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22D;
					@XmlElement(name = "P_22D1")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22D1;
					@XmlElement(name = "P_22C")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22C;
					@XmlElement(name = "P_22C1")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22C1;
					@XmlElement(name = "P_22B")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22B;
					@XmlElement(name = "P_22B4")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22B4;
					@XmlElement(name = "P_22B3")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22B3;
					@XmlElement(name = "P_22B2")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22B2;
					@XmlElement(name = "P_22B1")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22B1;
					@XmlElement(name = "P_22BT")
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String p22BT;

					// Returns the stored calendar itself. XMLGregorianCalendar is mutable, so
					// changing the returned object changes this entry's P_22A.
					public XMLGregorianCalendar getP22A() {
						return p22A;
					}

					public void setP22A(XMLGregorianCalendar value) {
						this.p22A = value;
					}

					public BigInteger getPNrWierszaNST() {
						return pNrWierszaNST;
					}

					// Stores any BigInteger given, including null, which drops a required element
					// from the object.
					public void setPNrWierszaNST(BigInteger value) {
						this.pNrWierszaNST = value;
					}

					public String getP22BMK() {
						return p22BMK;
					}

					public void setP22BMK(String value) {
						this.p22BMK = value;
					}

					public String getP22BMD() {
						return p22BMD;
					}

					public void setP22BMD(String value) {
						this.p22BMD = value;
					}

					public String getP22BK() {
						return p22BK;
					}

					public void setP22BK(String value) {
						this.p22BK = value;
					}

					public String getP22BNR() {
						return p22BNR;
					}

					public void setP22BNR(String value) {
						this.p22BNR = value;
					}

					public String getP22BRP() {
						return p22BRP;
					}

					public void setP22BRP(String value) {
						this.p22BRP = value;
					}

					public String getP22D() {
						return p22D;
					}

					public void setP22D(String value) {
						this.p22D = value;
					}

					public String getP22D1() {
						return p22D1;
					}

					public void setP22D1(String value) {
						this.p22D1 = value;
					}

					public String getP22C() {
						return p22C;
					}

					public void setP22C(String value) {
						this.p22C = value;
					}

					public String getP22C1() {
						return p22C1;
					}

					public void setP22C1(String value) {
						this.p22C1 = value;
					}

					public String getP22B() {
						return p22B;
					}

					public void setP22B(String value) {
						this.p22B = value;
					}

					public String getP22B4() {
						return p22B4;
					}

					public void setP22B4(String value) {
						this.p22B4 = value;
					}

					public String getP22B3() {
						return p22B3;
					}

					public void setP22B3(String value) {
						this.p22B3 = value;
					}

					public String getP22B2() {
						return p22B2;
					}

					public void setP22B2(String value) {
						this.p22B2 = value;
					}

					public String getP22B1() {
						return p22B1;
					}

					public void setP22B1(String value) {
						this.p22B1 = value;
					}

					public String getP22BT() {
						return p22BT;
					}

					public void setP22BT(String value) {
						this.p22BT = value;
					}

				}

			}

			// Six optional Byte fields named P_PMarzy and variants. propOrder lists them as N, the
			// plain one, then 3_3, 3_2, 3_1 and 2, so the output order runs down from the higher
			// suffixes rather than up. Each one is written only when non-null.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "ppMarzyN", "ppMarzy",
					"ppMarzy33", "ppMarzy32", "ppMarzy31", "ppMarzy2" })
			public static class PMarzy implements Serializable{
				private static final long serialVersionUID = 1L;

				@XmlElement(name = "P_PMarzyN")
				protected Byte ppMarzyN;
				@XmlElement(name = "P_PMarzy")
				protected Byte ppMarzy;
				@XmlElement(name = "P_PMarzy_3_3")
				protected Byte ppMarzy33;
				@XmlElement(name = "P_PMarzy_3_2")
				protected Byte ppMarzy32;
				@XmlElement(name = "P_PMarzy_3_1")
				protected Byte ppMarzy31;
				@XmlElement(name = "P_PMarzy_2")
				protected Byte ppMarzy2;

				// Getter names add a P before the field name, so ppMarzyN is read through
				// getPPMarzyN.
				public Byte getPPMarzyN() {
					return ppMarzyN;
				}

				public void setPPMarzyN(Byte value) {
					this.ppMarzyN = value;
				}

				public Byte getPPMarzy() {
					return ppMarzy;
				}

				public void setPPMarzy(Byte value) {
					this.ppMarzy = value;
				}

				public Byte getPPMarzy33() {
					return ppMarzy33;
				}

				public void setPPMarzy33(Byte value) {
					this.ppMarzy33 = value;
				}

				public Byte getPPMarzy32() {
					return ppMarzy32;
				}

				public void setPPMarzy32(Byte value) {
					this.ppMarzy32 = value;
				}

				public Byte getPPMarzy31() {
					return ppMarzy31;
				}

				public void setPPMarzy31(Byte value) {
					this.ppMarzy31 = value;
				}

				public Byte getPPMarzy2() {
					return ppMarzy2;
				}

				public void setPPMarzy2(Byte value) {
					this.ppMarzy2 = value;
				}

			}

			// Group inside Adnotacje with two optional Byte markers and three optional collapsed
			// String tokens, written in the order P_19N, P_19, P_19C, P_19B, P_19A set by
			// propOrder.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "p19N", "p19", "p19C", "p19B",
					"p19A" })
			public static class Zwolnienie implements Serializable{
				private static final long serialVersionUID = 1L;

				@XmlElement(name = "P_19N")
				protected Byte p19N;
				@XmlElement(name = "P_19")
				protected Byte p19;
				// Collapsed on reading like the other token strings. A null value writes no P_19C
				// element.
				@XmlElement(name = "P_19C")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String p19C;
				@XmlElement(name = "P_19B")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String p19B;
				@XmlElement(name = "P_19A")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String p19A;

				public Byte getP19N() {
					return p19N;
				}

				public void setP19N(Byte value) {
					this.p19N = value;
				}

				public Byte getP19() {
					return p19;
				}

				public void setP19(Byte value) {
					this.p19 = value;
				}

				public String getP19C() {
					return p19C;
				}

				public void setP19C(String value) {
					this.p19C = value;
				}

				public String getP19B() {
					return p19B;
				}

				public void setP19B(String value) {
					this.p19B = value;
				}

				public String getP19A() {
					return p19A;
				}

				public void setP19A(String value) {
					this.p19A = value;
				}

			}

		}

		// One repeated entry under Fa. The issue date and number are required; the two Byte
		// markers and the trailing token are optional and written only when set.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "dataWystFaKorygowanej",
				"nrFaKorygowanej", "nrKSeFN", "nrKSeF", "nrKSeFFaKorygowanej" })
		public static class DaneFaKorygowanej implements Serializable{
			private static final long serialVersionUID = 1L;

			@XmlElement(name = "DataWystFaKorygowanej", required = true)
			@XmlSchemaType(name = "date")
			protected XMLGregorianCalendar dataWystFaKorygowanej;
			@XmlElement(name = "NrFaKorygowanej", required = true)
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String nrFaKorygowanej;
			// Byte wrappers again, so null and absent are the same state and an explicit value is
			// needed for the element to appear.
			@XmlElement(name = "NrKSeFN")
			protected Byte nrKSeFN;
			@XmlElement(name = "NrKSeF")
			protected Byte nrKSeF;
			@XmlElement(name = "NrKSeFFaKorygowanej")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String nrKSeFFaKorygowanej;

			public XMLGregorianCalendar getDataWystFaKorygowanej() {
				return dataWystFaKorygowanej;
			}

			public void setDataWystFaKorygowanej(XMLGregorianCalendar value) {
				this.dataWystFaKorygowanej = value;
			}

			public String getNrFaKorygowanej() {
				return nrFaKorygowanej;
			}

			public void setNrFaKorygowanej(String value) {
				this.nrFaKorygowanej = value;
			}

			public Byte getNrKSeFN() {
				return nrKSeFN;
			}

			public void setNrKSeFN(Byte value) {
				this.nrKSeFN = value;
			}

			public Byte getNrKSeF() {
				return nrKSeF;
			}

			public void setNrKSeF(Byte value) {
				this.nrKSeF = value;
			}

			public String getNrKSeFFaKorygowanej() {
				return nrKSeFFaKorygowanej;
			}

			public void setNrKSeFFaKorygowanej(String value) {
				this.nrKSeFFaKorygowanej = value;
			}

		}

		// One repeated line of Fa. Only NrWierszaFa is required; every other field is optional and
		// written only when non-null. Strings, decimals, one date, two Byte markers and the types
		// TGTU and TOznaczenieProcedury are mixed together. propOrder fixes their output order
		// whatever order a caller sets them in.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "nrWierszaFa", "uuid", "p6A", "p7",
				"indeks", "gtin", "pkWiU", "cn", "pkob", "p8A", "p8B", "p9A",
				"p9B", "p10", "p11", "p11A", "p11Vat", "p12", "p12XII",
				"p12Zal15", "kwotaAkcyzy", "gtu", "procedura", "kursWaluty",
				"stanPrzed" })
		public static class FaWiersz implements Serializable{
			private static final long serialVersionUID = 1L;

			// The schema type is nonNegativeInteger, yet the BigInteger setter takes any value, so
			// a negative number is stored without complaint.
			@XmlElement(name = "NrWierszaFa", required = true)
			@XmlSchemaType(name = "nonNegativeInteger")
			protected BigInteger nrWierszaFa;
			// The field is named uuid but the element is UU_ID, and the accessors are getUUID and
			// setUUID. Only the annotation decides the XML name.
			@XmlElement(name = "UU_ID")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String uuid;
			@XmlElement(name = "P_6A")
			@XmlSchemaType(name = "date")
			protected XMLGregorianCalendar p6A;
			@XmlElement(name = "P_7")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String p7;
			@XmlElement(name = "Indeks")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String indeks;
			@XmlElement(name = "GTIN")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String gtin;
			@XmlElement(name = "PKWiU")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String pkWiU;
			@XmlElement(name = "CN")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String cn;
			@XmlElement(name = "PKOB")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String pkob;
			@XmlElement(name = "P_8A")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String p8A;
			// These decimals are all optional, and each is stored exactly as the BigDecimal passed
			// in, including its scale.
			@XmlElement(name = "P_8B")
			protected BigDecimal p8B;
			@XmlElement(name = "P_9A")
			protected BigDecimal p9A;
			@XmlElement(name = "P_9B")
			protected BigDecimal p9B;
			@XmlElement(name = "P_10")
			protected BigDecimal p10;
			@XmlElement(name = "P_11")
			protected BigDecimal p11;
			@XmlElement(name = "P_11A")
			protected BigDecimal p11A;
			@XmlElement(name = "P_11Vat")
			protected BigDecimal p11Vat;
			// P_12 is a String token here, while P_12_XII just below is a BigDecimal and
			// P_12_Zal_15 a Byte. The three similarly named elements therefore need values of
			// three different Java types.
			@XmlElement(name = "P_12")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String p12;
			@XmlElement(name = "P_12_XII")
			protected BigDecimal p12XII;
			@XmlElement(name = "P_12_Zal_15")
			protected Byte p12Zal15;
			@XmlElement(name = "KwotaAkcyzy")
			protected BigDecimal kwotaAkcyzy;
			// Written with the token schema type. The text put into the element comes from the
			// mapping of TGTU.
			@XmlElement(name = "GTU")
			@XmlSchemaType(name = "token")
			protected TGTU gtu;
			@XmlElement(name = "Procedura")
			@XmlSchemaType(name = "token")
			protected TOznaczenieProcedury procedura;
			// Optional decimal stored per line, independent of the kursWalutyZ field on Fa.
			// Nothing here copies one into the other.
			@XmlElement(name = "KursWaluty")
			protected BigDecimal kursWaluty;
			@XmlElement(name = "StanPrzed")
			protected Byte stanPrzed;

			public BigInteger getNrWierszaFa() {
				return nrWierszaFa;
			}

			public void setNrWierszaFa(BigInteger value) {
				this.nrWierszaFa = value;
			}

			// Returns the UU_ID value, which after unmarshalling has already been trimmed and
			// collapsed by the adapter.
			public String getUUID() {
				return uuid;
			}

			public void setUUID(String value) {
				this.uuid = value;
			}

			public XMLGregorianCalendar getP6A() {
				return p6A;
			}

			public void setP6A(XMLGregorianCalendar value) {
				this.p6A = value;
			}

			public String getP7() {
				return p7;
			}

			public void setP7(String value) {
				this.p7 = value;
			}

			public String getIndeks() {
				return indeks;
			}

			public void setIndeks(String value) {
				this.indeks = value;
			}

			public String getGTIN() {
				return gtin;
			}

			public void setGTIN(String value) {
				this.gtin = value;
			}

			public String getPKWiU() {
				return pkWiU;
			}

			public void setPKWiU(String value) {
				this.pkWiU = value;
			}

			public String getCN() {
				return cn;
			}

			public void setCN(String value) {
				this.cn = value;
			}

			public String getPKOB() {
				return pkob;
			}

			public void setPKOB(String value) {
				this.pkob = value;
			}

			public String getP8A() {
				return p8A;
			}

			public void setP8A(String value) {
				this.p8A = value;
			}

			public BigDecimal getP8B() {
				return p8B;
			}

			public void setP8B(BigDecimal value) {
				this.p8B = value;
			}

			public BigDecimal getP9A() {
				return p9A;
			}

			public void setP9A(BigDecimal value) {
				this.p9A = value;
			}

			public BigDecimal getP9B() {
				return p9B;
			}

			public void setP9B(BigDecimal value) {
				this.p9B = value;
			}

			public BigDecimal getP10() {
				return p10;
			}

			public void setP10(BigDecimal value) {
				this.p10 = value;
			}

			public BigDecimal getP11() {
				return p11;
			}

			public void setP11(BigDecimal value) {
				this.p11 = value;
			}

			public BigDecimal getP11A() {
				return p11A;
			}

			public void setP11A(BigDecimal value) {
				this.p11A = value;
			}

			public BigDecimal getP11Vat() {
				return p11Vat;
			}

			public void setP11Vat(BigDecimal value) {
				this.p11Vat = value;
			}

			public String getP12() {
				return p12;
			}

			public void setP12(String value) {
				this.p12 = value;
			}

			public BigDecimal getP12XII() {
				return p12XII;
			}

			public void setP12XII(BigDecimal value) {
				this.p12XII = value;
			}

			public Byte getP12Zal15() {
				return p12Zal15;
			}

			public void setP12Zal15(Byte value) {
				this.p12Zal15 = value;
			}

			public BigDecimal getKwotaAkcyzy() {
				return kwotaAkcyzy;
			}

			public void setKwotaAkcyzy(BigDecimal value) {
				this.kwotaAkcyzy = value;
			}

			public TGTU getGTU() {
				return gtu;
			}

			public void setGTU(TGTU value) {
				this.gtu = value;
			}

			public TOznaczenieProcedury getProcedura() {
				return procedura;
			}

			public void setProcedura(TOznaczenieProcedury value) {
				this.procedura = value;
			}

			public BigDecimal getKursWaluty() {
				return kursWaluty;
			}

			public void setKursWaluty(BigDecimal value) {
				this.kursWaluty = value;
			}

			public Byte getStanPrzed() {
				return stanPrzed;
			}

			public void setStanPrzed(Byte value) {
				this.stanPrzed = value;
			}

		}

		// One repeated entry under Fa with three optional fields. Two are collapsed String tokens
		// and one is a Byte marker; null fields write nothing.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "nrKSeFFaZaliczkowej", "nrKSeFZN",
				"nrFaZaliczkowej" })
		public static class FakturaZaliczkowa implements Serializable{
			private static final long serialVersionUID = 1L;

			@XmlElement(name = "NrKSeFFaZaliczkowej")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String nrKSeFFaZaliczkowej;
			@XmlElement(name = "NrKSeFZN")
			protected Byte nrKSeFZN;
			@XmlElement(name = "NrFaZaliczkowej")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String nrFaZaliczkowej;

			public String getNrKSeFFaZaliczkowej() {
				return nrKSeFFaZaliczkowej;
			}

			public void setNrKSeFFaZaliczkowej(String value) {
				this.nrKSeFFaZaliczkowej = value;
			}

			public Byte getNrKSeFZN() {
				return nrKSeFZN;
			}

			public void setNrKSeFZN(Byte value) {
				this.nrKSeFZN = value;
			}

			public String getNrFaZaliczkowej() {
				return nrFaZaliczkowej;
			}

			public void setNrFaZaliczkowej(String value) {
				this.nrFaZaliczkowej = value;
			}

		}

		// Optional group of two dates, both marked required inside it and both printed as xs:date.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "p6Od", "p6Do" })
		public static class OkresFa implements Serializable{
			private static final long serialVersionUID = 1L;

			@XmlElement(name = "P_6_Od", required = true)
			@XmlSchemaType(name = "date")
			protected XMLGregorianCalendar p6Od;
			@XmlElement(name = "P_6_Do", required = true)
			@XmlSchemaType(name = "date")
			protected XMLGregorianCalendar p6Do;

			// Returns the calendar itself; callers that edit it change this group's stored start
			// date.
			public XMLGregorianCalendar getP6Od() {
				return p6Od;
			}

			public void setP6Od(XMLGregorianCalendar value) {
				this.p6Od = value;
			}

			public XMLGregorianCalendar getP6Do() {
				return p6Do;
			}

			public void setP6Do(XMLGregorianCalendar value) {
				this.p6Do = value;
			}

		}

		// Optional payment group of Fa. It holds single markers and values alongside four repeated
		// lists and an optional Skonto group. Each list is created lazily by its getter and
		// written in list order at the position propOrder gives it.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "znacznikZaplatyCzesciowej",
				"zaplataCzesciowas", "zaplacono", "dataZaplaty",
				"terminPlatnoscis", "platnoscInna", "opisPlatnosci",
				"formaPlatnosci", "rachunekBankowies",
				"rachunekBankowyFaktoras", "skonto", "linkDoPlatnosci",
				"ipkSeF" })
		public static class Platnosc implements Serializable{
			private static final long serialVersionUID = 1L;

			// Byte wrapper, so the element appears only once the caller sets a value.
			@XmlElement(name = "ZnacznikZaplatyCzesciowej")
			protected Byte znacznikZaplatyCzesciowej;
			@XmlElement(name = "ZaplataCzesciowa")
			protected List<Faktura.Fa.Platnosc.ZaplataCzesciowa> zaplataCzesciowas;
			@XmlElement(name = "Zaplacono")
			protected Byte zaplacono;
			@XmlElement(name = "DataZaplaty")
			@XmlSchemaType(name = "date")
			protected XMLGregorianCalendar dataZaplaty;
			@XmlElement(name = "TerminPlatnosci")
			protected List<Faktura.Fa.Platnosc.TerminPlatnosci> terminPlatnoscis;
			@XmlElement(name = "PlatnoscInna")
			protected Byte platnoscInna;
			@XmlElement(name = "OpisPlatnosci")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String opisPlatnosci;
			// Any BigInteger is stored and written; no range of allowed values is checked here.
			@XmlElement(name = "FormaPlatnosci")
			protected BigInteger formaPlatnosci;
			// Both bank account lists hold TRachunekBankowy and differ only in element name,
			// RachunekBankowy versus RachunekBankowyFaktora. An object added to the wrong list is
			// simply written under the other name.
			@XmlElement(name = "RachunekBankowy")
			protected List<TRachunekBankowy> rachunekBankowies;
			@XmlElement(name = "RachunekBankowyFaktora")
			protected List<TRachunekBankowy> rachunekBankowyFaktoras;
			@XmlElement(name = "Skonto")
			protected Faktura.Fa.Platnosc.Skonto skonto;
			// Collapsed like the token strings but without an XmlSchemaType, so a schema generated
			// from this class types it as a plain string. The adapter still trims and collapses
			// whitespace on input. IPKSeF below is mapped the same way.
			@XmlElement(name = "LinkDoPlatnosci")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			protected String linkDoPlatnosci;
			@XmlElement(name = "IPKSeF")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			protected String ipkSeF;

			public Byte getZnacznikZaplatyCzesciowej() {
				return znacznikZaplatyCzesciowej;
			}

			public void setZnacznikZaplatyCzesciowej(Byte value) {
				this.znacznikZaplatyCzesciowej = value;
			}

			// Lazily created list of ZaplataCzesciowa entries. Each entry carries its own required
			// amount and date.
			public List<Faktura.Fa.Platnosc.ZaplataCzesciowa> getZaplataCzesciowas() {
				if (zaplataCzesciowas == null) {
					zaplataCzesciowas = new ArrayList<Faktura.Fa.Platnosc.ZaplataCzesciowa>();
				}
				return this.zaplataCzesciowas;
			}

			public Byte getZaplacono() {
				return zaplacono;
			}

			public void setZaplacono(Byte value) {
				this.zaplacono = value;
			}

			public XMLGregorianCalendar getDataZaplaty() {
				return dataZaplaty;
			}

			public void setDataZaplaty(XMLGregorianCalendar value) {
				this.dataZaplaty = value;
			}

			public List<Faktura.Fa.Platnosc.TerminPlatnosci> getTerminPlatnoscis() {
				if (terminPlatnoscis == null) {
					terminPlatnoscis = new ArrayList<Faktura.Fa.Platnosc.TerminPlatnosci>();
				}
				return this.terminPlatnoscis;
			}

			public Byte getPlatnoscInna() {
				return platnoscInna;
			}

			public void setPlatnoscInna(Byte value) {
				this.platnoscInna = value;
			}

			public String getOpisPlatnosci() {
				return opisPlatnosci;
			}

			public void setOpisPlatnosci(String value) {
				this.opisPlatnosci = value;
			}

			public BigInteger getFormaPlatnosci() {
				return formaPlatnosci;
			}

			public void setFormaPlatnosci(BigInteger value) {
				this.formaPlatnosci = value;
			}

			// Returns the live list for RachunekBankowy entries, creating it on the first call.
			public List<TRachunekBankowy> getRachunekBankowies() {
				if (rachunekBankowies == null) {
					rachunekBankowies = new ArrayList<TRachunekBankowy>();
				}
				return this.rachunekBankowies;
			}

			// Separate list from the one above, even though it holds the same type. Entries here
			// marshal under RachunekBankowyFaktora.
			public List<TRachunekBankowy> getRachunekBankowyFaktoras() {
				if (rachunekBankowyFaktoras == null) {
					rachunekBankowyFaktoras = new ArrayList<TRachunekBankowy>();
				}
				return this.rachunekBankowyFaktoras;
			}

			public Faktura.Fa.Platnosc.Skonto getSkonto() {
				return skonto;
			}

			public void setSkonto(Faktura.Fa.Platnosc.Skonto value) {
				this.skonto = value;
			}

			public String getLinkDoPlatnosci() {
				return linkDoPlatnosci;
			}

			public void setLinkDoPlatnosci(String value) {
				this.linkDoPlatnosci = value;
			}

			public String getIPKSeF() {
				return ipkSeF;
			}

			public void setIPKSeF(String value) {
				this.ipkSeF = value;
			}

			// Optional group with two required collapsed String tokens, stored as text rather than
			// numbers, so any formatting of an amount is kept as the caller wrote it.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "warunkiSkonta",
					"wysokoscSkonta" })
			public static class Skonto implements Serializable{
				private static final long serialVersionUID = 1L;

				@XmlElement(name = "WarunkiSkonta", required = true)
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String warunkiSkonta;
				@XmlElement(name = "WysokoscSkonta", required = true)
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String wysokoscSkonta;

				public String getWarunkiSkonta() {
					return warunkiSkonta;
				}

				public void setWarunkiSkonta(String value) {
					this.warunkiSkonta = value;
				}

				public String getWysokoscSkonta() {
					return wysokoscSkonta;
				}

				public void setWysokoscSkonta(String value) {
					this.wysokoscSkonta = value;
				}

			}

			// One repeated entry under Platnosc. Termin and TerminOpis are both optional here, so
			// an entry can carry a date, a structured description, both or neither.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "termin", "terminOpis" })
			public static class TerminPlatnosci implements Serializable{
				private static final long serialVersionUID = 1L;

				@XmlElement(name = "Termin")
				@XmlSchemaType(name = "date")
				protected XMLGregorianCalendar termin;
				@XmlElement(name = "TerminOpis")
				protected Faktura.Fa.Platnosc.TerminPlatnosci.TerminOpis terminOpis;

				public XMLGregorianCalendar getTermin() {
					return termin;
				}

				public void setTermin(XMLGregorianCalendar value) {
					this.termin = value;
				}

				public Faktura.Fa.Platnosc.TerminPlatnosci.TerminOpis getTerminOpis() {
					return terminOpis;
				}

				public void setTerminOpis(
						Faktura.Fa.Platnosc.TerminPlatnosci.TerminOpis value) {
					this.terminOpis = value;
				}

				// Three required parts: a BigInteger count and two collapsed String tokens. None
				// of them is checked by the setters.
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = { "ilosc", "jednostka",
						"zdarzeniePoczatkowe" })
				public static class TerminOpis implements Serializable{
					private static final long serialVersionUID = 1L;

					// Arbitrary-size integer with no sign or range check in the setter.
					@XmlElement(name = "Ilosc", required = true)
					protected BigInteger ilosc;
					@XmlElement(name = "Jednostka", required = true)
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String jednostka;
					@XmlElement(name = "ZdarzeniePoczatkowe", required = true)
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String zdarzeniePoczatkowe;

					public BigInteger getIlosc() {
						return ilosc;
					}

					public void setIlosc(BigInteger value) {
						this.ilosc = value;
					}

					public String getJednostka() {
						return jednostka;
					}

					public void setJednostka(String value) {
						this.jednostka = value;
					}

					public String getZdarzeniePoczatkowe() {
						return zdarzeniePoczatkowe;
					}

					public void setZdarzeniePoczatkowe(String value) {
						this.zdarzeniePoczatkowe = value;
					}

				}

			}

			// One repeated entry under Platnosc. The amount and date are required; the last three
			// fields mirror the same-named fields on Platnosc but are separate fields, and nothing
			// copies values between the two.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "kwotaZaplatyCzesciowej",
					"dataZaplatyCzesciowej", "platnoscInna", "opisPlatnosci",
					"formaPlatnosci" })
			public static class ZaplataCzesciowa implements Serializable {
				private static final long serialVersionUID = 1L;

				@XmlElement(name = "KwotaZaplatyCzesciowej", required = true)
				protected BigDecimal kwotaZaplatyCzesciowej;
				@XmlElement(name = "DataZaplatyCzesciowej", required = true)
				@XmlSchemaType(name = "date")
				protected XMLGregorianCalendar dataZaplatyCzesciowej;
				@XmlElement(name = "PlatnoscInna")
				protected Byte platnoscInna;
				@XmlElement(name = "OpisPlatnosci")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String opisPlatnosci;
				@XmlElement(name = "FormaPlatnosci")
				protected BigInteger formaPlatnosci;

				public BigDecimal getKwotaZaplatyCzesciowej() {
					return kwotaZaplatyCzesciowej;
				}

				public void setKwotaZaplatyCzesciowej(BigDecimal value) {
					this.kwotaZaplatyCzesciowej = value;
				}

				public XMLGregorianCalendar getDataZaplatyCzesciowej() {
					return dataZaplatyCzesciowej;
				}

				public void setDataZaplatyCzesciowej(XMLGregorianCalendar value) {
					this.dataZaplatyCzesciowej = value;
				}

				public Byte getPlatnoscInna() {
					return platnoscInna;
				}

				public void setPlatnoscInna(Byte value) {
					this.platnoscInna = value;
				}

				public String getOpisPlatnosci() {
					return opisPlatnosci;
				}

				public void setOpisPlatnosci(String value) {
					this.opisPlatnosci = value;
				}

				public BigInteger getFormaPlatnosci() {
					return formaPlatnosci;
				}

				public void setFormaPlatnosci(BigInteger value) {
					this.formaPlatnosci = value;
				}

			}

		}

		// Single optional group under Fa. It pairs an optional country prefix with required
		// identification data and address, both typed by classes declared outside this file.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "prefiksPodatnika",
				"daneIdentyfikacyjne", "adres" })
		public static class Podmiot1K implements Serializable{
			private static final long serialVersionUID = 1L;

			// normalizedString schema type; the written text comes from the mapping of
			// TKodyKrajowUE.
			@XmlElement(name = "PrefiksPodatnika")
			@XmlSchemaType(name = "normalizedString")
			protected TKodyKrajowUE prefiksPodatnika;
			@XmlElement(name = "DaneIdentyfikacyjne", required = true)
			protected TPodmiot1 daneIdentyfikacyjne;
			@XmlElement(name = "Adres", required = true)
			protected TAdres adres;

			public TKodyKrajowUE getPrefiksPodatnika() {
				return prefiksPodatnika;
			}

			public void setPrefiksPodatnika(TKodyKrajowUE value) {
				this.prefiksPodatnika = value;
			}

			public TPodmiot1 getDaneIdentyfikacyjne() {
				return daneIdentyfikacyjne;
			}

			public void setDaneIdentyfikacyjne(TPodmiot1 value) {
				this.daneIdentyfikacyjne = value;
			}

			public TAdres getAdres() {
				return adres;
			}

			public void setAdres(TAdres value) {
				this.adres = value;
			}

		}

		// One repeated entry under Fa. Only the identification data is required; the address and
		// the IDNabywcy string are optional, unlike Podmiot1K where the address is required.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "daneIdentyfikacyjne", "adres",
				"idNabywcy" })
		public static class Podmiot2K implements Serializable{
			private static final long serialVersionUID = 1L;

			@XmlElement(name = "DaneIdentyfikacyjne", required = true)
			protected TPodmiot2 daneIdentyfikacyjne;
			@XmlElement(name = "Adres")
			protected TAdres adres;
			// Collapsed on reading but declared without an XmlSchemaType, so schema generation
			// types it as a plain string.
			@XmlElement(name = "IDNabywcy")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			protected String idNabywcy;

			public TPodmiot2 getDaneIdentyfikacyjne() {
				return daneIdentyfikacyjne;
			}

			public void setDaneIdentyfikacyjne(TPodmiot2 value) {
				this.daneIdentyfikacyjne = value;
			}

			public TAdres getAdres() {
				return adres;
			}

			public void setAdres(TAdres value) {
				this.adres = value;
			}

			public String getIDNabywcy() {
				return idNabywcy;
			}

			public void setIDNabywcy(String value) {
				this.idNabywcy = value;
			}

		}

		// Optional group with two repeated lists and four single decimals. Nothing in this class
		// derives SumaObciazen from the Obciazenia list or SumaOdliczen from the Odliczenia list.
		// If a sum is meant to match its list, the caller must compute it; for entries of 10.00
		// and 5.50 it would set 15.50 itself.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "obciazenias", "sumaObciazen",
				"odliczenias", "sumaOdliczen", "doRozliczenia", "doZaplaty" })
		public static class Rozliczenie implements Serializable{
			private static final long serialVersionUID = 1L;

			@XmlElement(name = "Obciazenia")
			protected List<Faktura.Fa.Rozliczenie.Obciazenia> obciazenias;
			// Stored as given and written only when non-null; it is independent of the list above.
			@XmlElement(name = "SumaObciazen")
			protected BigDecimal sumaObciazen;
			@XmlElement(name = "Odliczenia")
			protected List<Faktura.Fa.Rozliczenie.Odliczenia> odliczenias;
			@XmlElement(name = "SumaOdliczen")
			protected BigDecimal sumaOdliczen;
			@XmlElement(name = "DoRozliczenia")
			protected BigDecimal doRozliczenia;
			@XmlElement(name = "DoZaplaty")
			protected BigDecimal doZaplaty;

			// Lazily created list of Obciazenia entries, each with a required amount and reason.
			public List<Faktura.Fa.Rozliczenie.Obciazenia> getObciazenias() {
				if (obciazenias == null) {
					obciazenias = new ArrayList<Faktura.Fa.Rozliczenie.Obciazenia>();
				}
				return this.obciazenias;
			}

			public BigDecimal getSumaObciazen() {
				return sumaObciazen;
			}

			public void setSumaObciazen(BigDecimal value) {
				this.sumaObciazen = value;
			}

			public List<Faktura.Fa.Rozliczenie.Odliczenia> getOdliczenias() {
				if (odliczenias == null) {
					odliczenias = new ArrayList<Faktura.Fa.Rozliczenie.Odliczenia>();
				}
				return this.odliczenias;
			}

			public BigDecimal getSumaOdliczen() {
				return sumaOdliczen;
			}

			public void setSumaOdliczen(BigDecimal value) {
				this.sumaOdliczen = value;
			}

			public BigDecimal getDoRozliczenia() {
				return doRozliczenia;
			}

			public void setDoRozliczenia(BigDecimal value) {
				this.doRozliczenia = value;
			}

			public BigDecimal getDoZaplaty() {
				return doZaplaty;
			}

			public void setDoZaplaty(BigDecimal value) {
				this.doZaplaty = value;
			}

			// Entry with a required amount and a required collapsed reason. Odliczenia below has
			// the same layout but is a separate class, so entries cannot be moved between the two
			// lists without copying their fields.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "kwota", "powod" })
			public static class Obciazenia implements Serializable{
				private static final long serialVersionUID = 1L;

				@XmlElement(name = "Kwota", required = true)
				protected BigDecimal kwota;
				@XmlElement(name = "Powod", required = true)
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String powod;

				public BigDecimal getKwota() {
					return kwota;
				}

				public void setKwota(BigDecimal value) {
					this.kwota = value;
				}

				public String getPowod() {
					return powod;
				}

				public void setPowod(String value) {
					this.powod = value;
				}

			}

			// Same two required fields as Obciazenia, written under the Odliczenia element name.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "kwota", "powod" })
			public static class Odliczenia implements Serializable{
				private static final long serialVersionUID = 1L;

				@XmlElement(name = "Kwota", required = true)
				protected BigDecimal kwota;
				@XmlElement(name = "Powod", required = true)
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String powod;

				public BigDecimal getKwota() {
					return kwota;
				}

				public void setKwota(BigDecimal value) {
					this.kwota = value;
				}

				public String getPowod() {
					return powod;
				}

				public void setPowod(String value) {
					this.powod = value;
				}

			}

		}

		// Optional group under Fa. Three repeated lists lead, followed by single values, a
		// repeated Transport list and a trailing Byte marker. The string list NrPartiiTowaru holds
		// plain values, while Umowy, Zamowienia and Transport hold nested objects.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "umowies", "zamowienias",
				"nrPartiiTowarus", "warunkiDostawy", "kursUmowny",
				"walutaUmowna", "transports", "podmiotPosredniczacy" })
		public static class WarunkiTransakcji implements Serializable{
			private static final long serialVersionUID = 1L;

			@XmlElement(name = "Umowy")
			protected List<Faktura.Fa.WarunkiTransakcji.Umowy> umowies;
			@XmlElement(name = "Zamowienia")
			protected List<Faktura.Fa.WarunkiTransakcji.Zamowienia> zamowienias;
			// Each string in the list is collapsed separately on reading and written as its own
			// NrPartiiTowaru element.
			@XmlElement(name = "NrPartiiTowaru")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected List<String> nrPartiiTowarus;
			@XmlElement(name = "WarunkiDostawy")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String warunkiDostawy;
			@XmlElement(name = "KursUmowny")
			protected BigDecimal kursUmowny;
			// Uses the same TKodWaluty type and normalizedString schema type as kodWaluty on Fa,
			// but it is a separate field that nothing here keeps in step with it.
			@XmlElement(name = "WalutaUmowna")
			@XmlSchemaType(name = "normalizedString")
			protected TKodWaluty walutaUmowna;
			@XmlElement(name = "Transport")
			protected List<Faktura.Fa.WarunkiTransakcji.Transport> transports;
			@XmlElement(name = "PodmiotPosredniczacy")
			protected Byte podmiotPosredniczacy;

			// Creates the Umowy list on first call; each later call returns the same list.
			public List<Faktura.Fa.WarunkiTransakcji.Umowy> getUmowies() {
				if (umowies == null) {
					umowies = new ArrayList<Faktura.Fa.WarunkiTransakcji.Umowy>();
				}
				return this.umowies;
			}

			public List<Faktura.Fa.WarunkiTransakcji.Zamowienia> getZamowienias() {
				if (zamowienias == null) {
					zamowienias = new ArrayList<Faktura.Fa.WarunkiTransakcji.Zamowienia>();
				}
				return this.zamowienias;
			}

			public List<String> getNrPartiiTowarus() {
				if (nrPartiiTowarus == null) {
					nrPartiiTowarus = new ArrayList<String>();
				}
				return this.nrPartiiTowarus;
			}

			public String getWarunkiDostawy() {
				return warunkiDostawy;
			}

			public void setWarunkiDostawy(String value) {
				this.warunkiDostawy = value;
			}

			public BigDecimal getKursUmowny() {
				return kursUmowny;
			}

			public void setKursUmowny(BigDecimal value) {
				this.kursUmowny = value;
			}

			public TKodWaluty getWalutaUmowna() {
				return walutaUmowna;
			}

			public void setWalutaUmowna(TKodWaluty value) {
				this.walutaUmowna = value;
			}

			public List<Faktura.Fa.WarunkiTransakcji.Transport> getTransports() {
				if (transports == null) {
					transports = new ArrayList<Faktura.Fa.WarunkiTransakcji.Transport>();
				}
				return this.transports;
			}

			public Byte getPodmiotPosredniczacy() {
				return podmiotPosredniczacy;
			}

			public void setPodmiotPosredniczacy(Byte value) {
				this.podmiotPosredniczacy = value;
			}

			// One repeated entry under WarunkiTransakcji. Every field is optional: Byte markers,
			// tokens, BigIntegers, two dateTime values, a Przewoznik group and three address
			// slots. The WysylkaPrzez list sits between WysylkaZ and WysylkaDo in the output
			// because of propOrder.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "transportInny",
					"opisInnegoTransportu", "rodzajTransportu", "przewoznik",
					"nrZleceniaTransportu", "ladunekInny", "opisInnegoLadunku",
					"opisLadunku", "jednostkaOpakowania",
					"dataGodzRozpTransportu", "dataGodzZakTransportu",
					"wysylkaZ", "wysylkaPrzezs", "wysylkaDo" })
			public static class Transport implements Serializable{
				private static final long serialVersionUID = 1L;

				@XmlElement(name = "TransportInny")
				protected Byte transportInny;
				@XmlElement(name = "OpisInnegoTransportu")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String opisInnegoTransportu;
				// Stored as any BigInteger with no range check; OpisLadunku below is also a
				// BigInteger.
				@XmlElement(name = "RodzajTransportu")
				protected BigInteger rodzajTransportu;
				@XmlElement(name = "Przewoznik")
				protected Faktura.Fa.WarunkiTransakcji.Transport.Przewoznik przewoznik;
				@XmlElement(name = "NrZleceniaTransportu")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String nrZleceniaTransportu;
				@XmlElement(name = "LadunekInny")
				protected Byte ladunekInny;
				@XmlElement(name = "OpisInnegoLadunku")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String opisInnegoLadunku;
				@XmlElement(name = "OpisLadunku")
				protected BigInteger opisLadunku;
				@XmlElement(name = "JednostkaOpakowania")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String jednostkaOpakowania;
				// Uses the dateTime schema type, unlike the date-only fields elsewhere, so a
				// calendar with its time of day set fits this element.
				@XmlElement(name = "DataGodzRozpTransportu")
				@XmlSchemaType(name = "dateTime")
				protected XMLGregorianCalendar dataGodzRozpTransportu;
				@XmlElement(name = "DataGodzZakTransportu")
				@XmlSchemaType(name = "dateTime")
				protected XMLGregorianCalendar dataGodzZakTransportu;
				@XmlElement(name = "WysylkaZ")
				protected TAdres wysylkaZ;
				// Repeated TAdres entries, created lazily by getWysylkaPrzezs and written in list
				// order.
				@XmlElement(name = "WysylkaPrzez")
				protected List<TAdres> wysylkaPrzezs;
				@XmlElement(name = "WysylkaDo")
				protected TAdres wysylkaDo;

				public Byte getTransportInny() {
					return transportInny;
				}

				public void setTransportInny(Byte value) {
					this.transportInny = value;
				}

				public String getOpisInnegoTransportu() {
					return opisInnegoTransportu;
				}

				public void setOpisInnegoTransportu(String value) {
					this.opisInnegoTransportu = value;
				}

				public BigInteger getRodzajTransportu() {
					return rodzajTransportu;
				}

				public void setRodzajTransportu(BigInteger value) {
					this.rodzajTransportu = value;
				}

				// Returns the nested Przewoznik group, which stays null unless set or read from
				// input.
				public Faktura.Fa.WarunkiTransakcji.Transport.Przewoznik getPrzewoznik() {
					return przewoznik;
				}

				public void setPrzewoznik(
						Faktura.Fa.WarunkiTransakcji.Transport.Przewoznik value) {
					this.przewoznik = value;
				}

				public String getNrZleceniaTransportu() {
					return nrZleceniaTransportu;
				}

				public void setNrZleceniaTransportu(String value) {
					this.nrZleceniaTransportu = value;
				}

				public Byte getLadunekInny() {
					return ladunekInny;
				}

				public void setLadunekInny(Byte value) {
					this.ladunekInny = value;
				}

				public String getOpisInnegoLadunku() {
					return opisInnegoLadunku;
				}

				public void setOpisInnegoLadunku(String value) {
					this.opisInnegoLadunku = value;
				}

				public BigInteger getOpisLadunku() {
					return opisLadunku;
				}

				public void setOpisLadunku(BigInteger value) {
					this.opisLadunku = value;
				}

				public String getJednostkaOpakowania() {
					return jednostkaOpakowania;
				}

				public void setJednostkaOpakowania(String value) {
					this.jednostkaOpakowania = value;
				}

				public XMLGregorianCalendar getDataGodzRozpTransportu() {
					return dataGodzRozpTransportu;
				}

				public void setDataGodzRozpTransportu(XMLGregorianCalendar value) {
					this.dataGodzRozpTransportu = value;
				}

				public XMLGregorianCalendar getDataGodzZakTransportu() {
					return dataGodzZakTransportu;
				}

				public void setDataGodzZakTransportu(XMLGregorianCalendar value) {
					this.dataGodzZakTransportu = value;
				}

				public TAdres getWysylkaZ() {
					return wysylkaZ;
				}

				public void setWysylkaZ(TAdres value) {
					this.wysylkaZ = value;
				}

				public List<TAdres> getWysylkaPrzezs() {
					if (wysylkaPrzezs == null) {
						wysylkaPrzezs = new ArrayList<TAdres>();
					}
					return this.wysylkaPrzezs;
				}

				public TAdres getWysylkaDo() {
					return wysylkaDo;
				}

				public void setWysylkaDo(TAdres value) {
					this.wysylkaDo = value;
				}

				// Optional group inside Transport whose identification data and address are both
				// marked required. It reuses TPodmiot2 and TAdres, the types used for Podmiot2.
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = { "daneIdentyfikacyjne",
						"adresPrzewoznika" })
				public static class Przewoznik implements Serializable {
					private static final long serialVersionUID = 1L;

					@XmlElement(name = "DaneIdentyfikacyjne", required = true)
					protected TPodmiot2 daneIdentyfikacyjne;
					@XmlElement(name = "AdresPrzewoznika", required = true)
					protected TAdres adresPrzewoznika;

					public TPodmiot2 getDaneIdentyfikacyjne() {
						return daneIdentyfikacyjne;
					}

					public void setDaneIdentyfikacyjne(TPodmiot2 value) {
						this.daneIdentyfikacyjne = value;
					}

					public TAdres getAdresPrzewoznika() {
						return adresPrzewoznika;
					}

					public void setAdresPrzewoznika(TAdres value) {
						this.adresPrzewoznika = value;
					}

				}

			}

			// Repeated entry with an optional date and an optional collapsed number. An entry with
			// both left null writes an empty Umowy element.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "dataUmowy", "nrUmowy" })
			public static class Umowy implements Serializable{
				private static final long serialVersionUID = 1L;

				@XmlElement(name = "DataUmowy")
				@XmlSchemaType(name = "date")
				protected XMLGregorianCalendar dataUmowy;
				@XmlElement(name = "NrUmowy")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String nrUmowy;

				public XMLGregorianCalendar getDataUmowy() {
					return dataUmowy;
				}

				public void setDataUmowy(XMLGregorianCalendar value) {
					this.dataUmowy = value;
				}

				public String getNrUmowy() {
					return nrUmowy;
				}

				public void setNrUmowy(String value) {
					this.nrUmowy = value;
				}

			}

			// Same shape as Umowy under a different element name: an optional date and an optional
			// collapsed number.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "dataZamowienia", "nrZamowienia" })
			public static class Zamowienia implements Serializable{
				private static final long serialVersionUID = 1L;

				@XmlElement(name = "DataZamowienia")
				@XmlSchemaType(name = "date")
				protected XMLGregorianCalendar dataZamowienia;
				@XmlElement(name = "NrZamowienia")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String nrZamowienia;

				public XMLGregorianCalendar getDataZamowienia() {
					return dataZamowienia;
				}

				public void setDataZamowienia(XMLGregorianCalendar value) {
					this.dataZamowienia = value;
				}

				public String getNrZamowienia() {
					return nrZamowienia;
				}

				public void setNrZamowienia(String value) {
					this.nrZamowienia = value;
				}

			}

		}

		// Entry of the repeated ZaliczkaCzesciowa list on Fa. The date and decimal are required,
		// while the rate is optional and written only when set.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "p6Z", "p15Z", "kursWalutyZW" })
		public static class ZaliczkaCzesciowa implements Serializable{
			private static final long serialVersionUID = 1L;

			@XmlElement(name = "P_6Z", required = true)
			@XmlSchemaType(name = "date")
			protected XMLGregorianCalendar p6Z;
			@XmlElement(name = "P_15Z", required = true)
			protected BigDecimal p15Z;
			@XmlElement(name = "KursWalutyZW")
			protected BigDecimal kursWalutyZW;

			public XMLGregorianCalendar getP6Z() {
				return p6Z;
			}

			public void setP6Z(XMLGregorianCalendar value) {
				this.p6Z = value;
			}

			public BigDecimal getP15Z() {
				return p15Z;
			}

			public void setP15Z(BigDecimal value) {
				this.p15Z = value;
			}

			public BigDecimal getKursWalutyZW() {
				return kursWalutyZW;
			}

			public void setKursWalutyZW(BigDecimal value) {
				this.kursWalutyZW = value;
			}

		}

		// Optional group under Fa with a required decimal and a required list of ZamowienieWiersz
		// rows.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "wartoscZamowienia",
				"zamowienieWierszs" })
		public static class Zamowienie implements Serializable{
			private static final long serialVersionUID = 1L;

			@XmlElement(name = "WartoscZamowienia", required = true)
			protected BigDecimal wartoscZamowienia;
			// Marked required, but an empty list writes no ZamowienieWiersz elements at all. At
			// least one entry has to be added to the list from getZamowienieWierszs for the
			// element to appear.
			@XmlElement(name = "ZamowienieWiersz", required = true)
			protected List<Faktura.Fa.Zamowienie.ZamowienieWiersz> zamowienieWierszs;

			public BigDecimal getWartoscZamowienia() {
				return wartoscZamowienia;
			}

			public void setWartoscZamowienia(BigDecimal value) {
				this.wartoscZamowienia = value;
			}

			public List<Faktura.Fa.Zamowienie.ZamowienieWiersz> getZamowienieWierszs() {
				if (zamowienieWierszs == null) {
					zamowienieWierszs = new ArrayList<Faktura.Fa.Zamowienie.ZamowienieWiersz>();
				}
				return this.zamowienieWierszs;
			}

			// Row of Zamowienie that parallels FaWiersz with a Z suffix on each name. It has no
			// P_6A, P_9B, P_10, P_11A or KursWaluty counterpart, uses P_11NettoZ where FaWiersz
			// has P_11, and places KwotaAkcyzyZ after ProceduraZ rather than before the GTU value.
			// Nothing here converts between the two classes, so copying is done field by field.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "nrWierszaZam", "uuidz", "p7Z",
					"indeksZ", "gtinz", "pkWiUZ", "cnz", "pkobz", "p8AZ",
					"p8BZ", "p9AZ", "p11NettoZ", "p11VatZ", "p12Z", "p12ZXII",
					"p12ZZal15", "gtuz", "proceduraZ", "kwotaAkcyzyZ",
					"stanPrzedZ" })
			public static class ZamowienieWiersz implements Serializable {
				private static final long serialVersionUID = 1L;

				// Schema type nonNegativeInteger; the setter takes any BigInteger, so keeping it
				// non-negative is up to the caller.
				@XmlElement(name = "NrWierszaZam", required = true)
				@XmlSchemaType(name = "nonNegativeInteger")
				protected BigInteger nrWierszaZam;
				@XmlElement(name = "UU_IDZ")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String uuidz;
				@XmlElement(name = "P_7Z")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String p7Z;
				@XmlElement(name = "IndeksZ")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String indeksZ;
				@XmlElement(name = "GTINZ")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String gtinz;
				@XmlElement(name = "PKWiUZ")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String pkWiUZ;
				@XmlElement(name = "CNZ")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String cnz;
				@XmlElement(name = "PKOBZ")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String pkobz;
				@XmlElement(name = "P_8AZ")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String p8AZ;
				@XmlElement(name = "P_8BZ")
				protected BigDecimal p8BZ;
				@XmlElement(name = "P_9AZ")
				protected BigDecimal p9AZ;
				@XmlElement(name = "P_11NettoZ")
				protected BigDecimal p11NettoZ;
				@XmlElement(name = "P_11VatZ")
				protected BigDecimal p11VatZ;
				@XmlElement(name = "P_12Z")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String p12Z;
				@XmlElement(name = "P_12Z_XII")
				protected BigDecimal p12ZXII;
				@XmlElement(name = "P_12Z_Zal_15")
				protected Byte p12ZZal15;
				@XmlElement(name = "GTUZ")
				@XmlSchemaType(name = "token")
				protected TGTU gtuz;
				// Typed as TOznaczenieProceduryZ, a different type from TOznaczenieProcedury on
				// FaWiersz, so a value from one line type cannot be assigned to the other.
				@XmlElement(name = "ProceduraZ")
				@XmlSchemaType(name = "token")
				protected TOznaczenieProceduryZ proceduraZ;
				@XmlElement(name = "KwotaAkcyzyZ")
				protected BigDecimal kwotaAkcyzyZ;
				@XmlElement(name = "StanPrzedZ")
				protected Byte stanPrzedZ;

				public BigInteger getNrWierszaZam() {
					return nrWierszaZam;
				}

				public void setNrWierszaZam(BigInteger value) {
					this.nrWierszaZam = value;
				}

				public String getUUIDZ() {
					return uuidz;
				}

				public void setUUIDZ(String value) {
					this.uuidz = value;
				}

				public String getP7Z() {
					return p7Z;
				}

				public void setP7Z(String value) {
					this.p7Z = value;
				}

				public String getIndeksZ() {
					return indeksZ;
				}

				public void setIndeksZ(String value) {
					this.indeksZ = value;
				}

				public String getGTINZ() {
					return gtinz;
				}

				public void setGTINZ(String value) {
					this.gtinz = value;
				}

				public String getPKWiUZ() {
					return pkWiUZ;
				}

				public void setPKWiUZ(String value) {
					this.pkWiUZ = value;
				}

				public String getCNZ() {
					return cnz;
				}

				public void setCNZ(String value) {
					this.cnz = value;
				}

				public String getPKOBZ() {
					return pkobz;
				}

				public void setPKOBZ(String value) {
					this.pkobz = value;
				}

				public String getP8AZ() {
					return p8AZ;
				}

				public void setP8AZ(String value) {
					this.p8AZ = value;
				}

				public BigDecimal getP8BZ() {
					return p8BZ;
				}

				public void setP8BZ(BigDecimal value) {
					this.p8BZ = value;
				}

				public BigDecimal getP9AZ() {
					return p9AZ;
				}

				public void setP9AZ(BigDecimal value) {
					this.p9AZ = value;
				}

				public BigDecimal getP11NettoZ() {
					return p11NettoZ;
				}

				public void setP11NettoZ(BigDecimal value) {
					this.p11NettoZ = value;
				}

				public BigDecimal getP11VatZ() {
					return p11VatZ;
				}

				public void setP11VatZ(BigDecimal value) {
					this.p11VatZ = value;
				}

				public String getP12Z() {
					return p12Z;
				}

				public void setP12Z(String value) {
					this.p12Z = value;
				}

				public BigDecimal getP12ZXII() {
					return p12ZXII;
				}

				public void setP12ZXII(BigDecimal value) {
					this.p12ZXII = value;
				}

				public Byte getP12ZZal15() {
					return p12ZZal15;
				}

				public void setP12ZZal15(Byte value) {
					this.p12ZZal15 = value;
				}

				public TGTU getGTUZ() {
					return gtuz;
				}

				public void setGTUZ(TGTU value) {
					this.gtuz = value;
				}

				public TOznaczenieProceduryZ getProceduraZ() {
					return proceduraZ;
				}

				public void setProceduraZ(TOznaczenieProceduryZ value) {
					this.proceduraZ = value;
				}

				public BigDecimal getKwotaAkcyzyZ() {
					return kwotaAkcyzyZ;
				}

				public void setKwotaAkcyzyZ(BigDecimal value) {
					this.kwotaAkcyzyZ = value;
				}

				public Byte getStanPrzedZ() {
					return stanPrzedZ;
				}

				public void setStanPrzedZ(Byte value) {
					this.stanPrzedZ = value;
				}

			}

		}

	}

	// Required section of the root, bound to Podmiot1. Identification data and address are
	// required; the prefix, EORI number, correspondence address, contact list and status are
	// optional. The correspondence address uses a nested subclass rather than TAdres.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "prefiksPodatnika", "nrEORI",
			"daneIdentyfikacyjne", "adres", "adresKoresp", "daneKontaktowes",
			"statusInfoPodatnika" })
	public static class Podmiot1 implements Serializable{
		private static final long serialVersionUID = 1L;

		@XmlElement(name = "PrefiksPodatnika")
		@XmlSchemaType(name = "normalizedString")
		protected TKodyKrajowUE prefiksPodatnika;
		@XmlElement(name = "NrEORI")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String nrEORI;
		@XmlElement(name = "DaneIdentyfikacyjne", required = true)
		protected TPodmiot1 daneIdentyfikacyjne;
		@XmlElement(name = "Adres", required = true)
		protected TAdres adres;
		// Typed as the nested AdresKoresp subclass, unlike the TAdres used for AdresKoresp in the
		// other sections. A caller must create a Faktura.Podmiot1.AdresKoresp; a plain TAdres does
		// not compile here.
		@XmlElement(name = "AdresKoresp")
		protected AdresKoresp adresKoresp;
		@XmlElement(name = "DaneKontaktowe")
		protected List<Faktura.Podmiot1.DaneKontaktowe> daneKontaktowes;
		// Any BigInteger is stored; no allowed values are checked in this class.
		@XmlElement(name = "StatusInfoPodatnika")
		protected BigInteger statusInfoPodatnika;

		public TKodyKrajowUE getPrefiksPodatnika() {
			return prefiksPodatnika;
		}

		public void setPrefiksPodatnika(TKodyKrajowUE value) {
			this.prefiksPodatnika = value;
		}

		public String getNrEORI() {
			return nrEORI;
		}

		public void setNrEORI(String value) {
			this.nrEORI = value;
		}

		public TPodmiot1 getDaneIdentyfikacyjne() {
			return daneIdentyfikacyjne;
		}

		public void setDaneIdentyfikacyjne(TPodmiot1 value) {
			this.daneIdentyfikacyjne = value;
		}

		public TAdres getAdres() {
			return adres;
		}

		public void setAdres(TAdres value) {
			this.adres = value;
		}

		public AdresKoresp getAdresKoresp() {
			return adresKoresp;
		}

		public void setAdresKoresp(AdresKoresp value) {
			this.adresKoresp = value;
		}

		// Lazily created list; each DaneKontaktowe entry becomes its own DaneKontaktowe element in
		// list order.
		public List<Faktura.Podmiot1.DaneKontaktowe> getDaneKontaktowes() {
			if (daneKontaktowes == null) {
				daneKontaktowes = new ArrayList<Faktura.Podmiot1.DaneKontaktowe>();
			}
			return this.daneKontaktowes;
		}

		public BigInteger getStatusInfoPodatnika() {
			return statusInfoPodatnika;
		}

		public void setStatusInfoPodatnika(BigInteger value) {
			this.statusInfoPodatnika = value;
		}

		// Adds no fields of its own and inherits every mapped field of TAdres, so its XML content
		// is that of TAdres. It exists as a distinct anonymous type bound only to Podmiot1's
		// AdresKoresp element.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class AdresKoresp extends TAdres implements Serializable{
			private static final long serialVersionUID = 1L;

		}

		// Contact entry with an optional collapsed email and an optional collapsed phone. No
		// format check is done on either string.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "email", "telefon" })
		public static class DaneKontaktowe implements Serializable {
			private static final long serialVersionUID = 1L;

			@XmlElement(name = "Email")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String email;
			@XmlElement(name = "Telefon")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String telefon;

			public String getEmail() {
				return email;
			}

			public void setEmail(String value) {
				this.email = value;
			}

			public String getTelefon() {
				return telefon;
			}

			public void setTelefon(String value) {
				this.telefon = value;
			}

		}

	}

	// Required section of the root. Only DaneIdentyfikacyjne, JST and GV are marked required; both
	// addresses, the contact list and the three strings are optional.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "nrEORI", "daneIdentyfikacyjne", "adres",
			"adresKoresp", "daneKontaktowes", "nrKlienta", "idNabywcy", "jst",
			"gv" })
	public static class Podmiot2 implements Serializable {
		private static final long serialVersionUID = 1L;

		@XmlElement(name = "NrEORI")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String nrEORI;
		@XmlElement(name = "DaneIdentyfikacyjne", required = true)
		protected TPodmiot2 daneIdentyfikacyjne;
		@XmlElement(name = "Adres")
		protected TAdres adres;
		@XmlElement(name = "AdresKoresp")
		protected TAdres adresKoresp;
		@XmlElement(name = "DaneKontaktowe")
		protected List<Faktura.Podmiot2.DaneKontaktowe> daneKontaktowes;
		@XmlElement(name = "NrKlienta")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String nrKlienta;
		@XmlElement(name = "IDNabywcy")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		protected String idNabywcy;
		// JST and GV are required BigIntegers that start as null. The setters accept any value, so
		// filling them with what the document expects is left to the caller.
		@XmlElement(name = "JST", required = true)
		protected BigInteger jst;
		@XmlElement(name = "GV", required = true)
		protected BigInteger gv;

		public String getNrEORI() {
			return nrEORI;
		}

		public void setNrEORI(String value) {
			this.nrEORI = value;
		}

		public TPodmiot2 getDaneIdentyfikacyjne() {
			return daneIdentyfikacyjne;
		}

		public void setDaneIdentyfikacyjne(TPodmiot2 value) {
			this.daneIdentyfikacyjne = value;
		}

		public TAdres getAdres() {
			return adres;
		}

		public void setAdres(TAdres value) {
			this.adres = value;
		}

		public TAdres getAdresKoresp() {
			return adresKoresp;
		}

		public void setAdresKoresp(TAdres value) {
			this.adresKoresp = value;
		}

		// Same lazy-list pattern; the list belongs to this Podmiot2 object only.
		public List<Faktura.Podmiot2.DaneKontaktowe> getDaneKontaktowes() {
			if (daneKontaktowes == null) {
				daneKontaktowes = new ArrayList<Faktura.Podmiot2.DaneKontaktowe>();
			}
			return this.daneKontaktowes;
		}

		public String getNrKlienta() {
			return nrKlienta;
		}

		public void setNrKlienta(String value) {
			this.nrKlienta = value;
		}

		public String getIDNabywcy() {
			return idNabywcy;
		}

		public void setIDNabywcy(String value) {
			this.idNabywcy = value;
		}

		public BigInteger getJST() {
			return jst;
		}

		public void setJST(BigInteger value) {
			this.jst = value;
		}

		public BigInteger getGV() {
			return gv;
		}

		public void setGV(BigInteger value) {
			this.gv = value;
		}

		// A separate class from Faktura.Podmiot1.DaneKontaktowe despite the identical fields and
		// element names. Instances cannot be moved between the two sections' lists without copying
		// them.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "email", "telefon" })
		public static class DaneKontaktowe implements Serializable {
			private static final long serialVersionUID = 1L;
			@XmlElement(name = "Email")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String email;
			@XmlElement(name = "Telefon")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String telefon;

			public String getEmail() {
				return email;
			}

			public void setEmail(String value) {
				this.email = value;
			}

			public String getTelefon() {
				return telefon;
			}

			public void setTelefon(String value) {
				this.telefon = value;
			}

		}

	}

	// Repeated section of the root. Only the identification data, typed TPodmiot3, is required;
	// the rest is optional, including a Byte marker, a collapsed description, a BigInteger and a
	// BigDecimal share.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "idNabywcy", "nrEORI",
			"daneIdentyfikacyjne", "adres", "adresKoresp", "daneKontaktowes",
			"rolaInna", "opisRoli", "rola", "udzial", "nrKlienta" })
	public static class Podmiot3 implements Serializable{
		private static final long serialVersionUID = 1L;

		// Collapsed on reading but declared without an XmlSchemaType, matching IDNabywcy on
		// Podmiot2.
		@XmlElement(name = "IDNabywcy")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		protected String idNabywcy;
		@XmlElement(name = "NrEORI")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String nrEORI;
		@XmlElement(name = "DaneIdentyfikacyjne", required = true)
		protected TPodmiot3 daneIdentyfikacyjne;
		@XmlElement(name = "Adres")
		protected TAdres adres;
		@XmlElement(name = "AdresKoresp")
		protected TAdres adresKoresp;
		@XmlElement(name = "DaneKontaktowe")
		protected List<Faktura.Podmiot3.DaneKontaktowe> daneKontaktowes;
		// RolaInna, OpisRoli and Rola are independent optional fields, and nothing here stops a
		// caller from setting all three or none.
		@XmlElement(name = "RolaInna")
		protected Byte rolaInna;
		@XmlElement(name = "OpisRoli")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String opisRoli;
		@XmlElement(name = "Rola")
		protected BigInteger rola;
		// Optional decimal stored exactly as given; no bounds are checked.
		@XmlElement(name = "Udzial")
		protected BigDecimal udzial;
		@XmlElement(name = "NrKlienta")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String nrKlienta;

		public String getIDNabywcy() {
			return idNabywcy;
		}

		public void setIDNabywcy(String value) {
			this.idNabywcy = value;
		}

		public String getNrEORI() {
			return nrEORI;
		}

		public void setNrEORI(String value) {
			this.nrEORI = value;
		}

		public TPodmiot3 getDaneIdentyfikacyjne() {
			return daneIdentyfikacyjne;
		}

		public void setDaneIdentyfikacyjne(TPodmiot3 value) {
			this.daneIdentyfikacyjne = value;
		}

		public TAdres getAdres() {
			return adres;
		}

		public void setAdres(TAdres value) {
			this.adres = value;
		}

		public TAdres getAdresKoresp() {
			return adresKoresp;
		}

		public void setAdresKoresp(TAdres value) {
			this.adresKoresp = value;
		}

		// Returns this Podmiot3's own contact list, creating it on first access.
		public List<Faktura.Podmiot3.DaneKontaktowe> getDaneKontaktowes() {
			if (daneKontaktowes == null) {
				daneKontaktowes = new ArrayList<Faktura.Podmiot3.DaneKontaktowe>();
			}
			return this.daneKontaktowes;
		}

		public Byte getRolaInna() {
			return rolaInna;
		}

		public void setRolaInna(Byte value) {
			this.rolaInna = value;
		}

		public String getOpisRoli() {
			return opisRoli;
		}

		public void setOpisRoli(String value) {
			this.opisRoli = value;
		}

		public BigInteger getRola() {
			return rola;
		}

		public void setRola(BigInteger value) {
			this.rola = value;
		}

		public BigDecimal getUdzial() {
			return udzial;
		}

		public void setUdzial(BigDecimal value) {
			this.udzial = value;
		}

		public String getNrKlienta() {
			return nrKlienta;
		}

		public void setNrKlienta(String value) {
			this.nrKlienta = value;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "email", "telefon" })
		public static class DaneKontaktowe implements Serializable{
			private static final long serialVersionUID = 1L;

			@XmlElement(name = "Email")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String email;
			@XmlElement(name = "Telefon")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String telefon;

			public String getEmail() {
				return email;
			}

			public void setEmail(String value) {
				this.email = value;
			}

			public String getTelefon() {
				return telefon;
			}

			public void setTelefon(String value) {
				this.telefon = value;
			}

		}

	}

	// Optional section of the root. Identification data uses TPodmiot1, as Podmiot1 does; the
	// address and RolaPU are required and the rest optional.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "nrEORI", "daneIdentyfikacyjne", "adres",
			"adresKoresp", "daneKontaktowes", "rolaPU" })
	public static class PodmiotUpowazniony implements Serializable{
		private static final long serialVersionUID = 1L;

		@XmlElement(name = "NrEORI")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String nrEORI;
		@XmlElement(name = "DaneIdentyfikacyjne", required = true)
		protected TPodmiot1 daneIdentyfikacyjne;
		@XmlElement(name = "Adres", required = true)
		protected TAdres adres;
		@XmlElement(name = "AdresKoresp")
		protected TAdres adresKoresp;
		@XmlElement(name = "DaneKontaktowe")
		protected List<Faktura.PodmiotUpowazniony.DaneKontaktowe> daneKontaktowes;
		// Required BigInteger that starts as null. The setter does not check its value.
		@XmlElement(name = "RolaPU", required = true)
		protected BigInteger rolaPU;

		public String getNrEORI() {
			return nrEORI;
		}

		public void setNrEORI(String value) {
			this.nrEORI = value;
		}

		public TPodmiot1 getDaneIdentyfikacyjne() {
			return daneIdentyfikacyjne;
		}

		public void setDaneIdentyfikacyjne(TPodmiot1 value) {
			this.daneIdentyfikacyjne = value;
		}

		public TAdres getAdres() {
			return adres;
		}

		public void setAdres(TAdres value) {
			this.adres = value;
		}

		public TAdres getAdresKoresp() {
			return adresKoresp;
		}

		public void setAdresKoresp(TAdres value) {
			this.adresKoresp = value;
		}

		public List<Faktura.PodmiotUpowazniony.DaneKontaktowe> getDaneKontaktowes() {
			if (daneKontaktowes == null) {
				daneKontaktowes = new ArrayList<Faktura.PodmiotUpowazniony.DaneKontaktowe>();
			}
			return this.daneKontaktowes;
		}

		public BigInteger getRolaPU() {
			return rolaPU;
		}

		public void setRolaPU(BigInteger value) {
			this.rolaPU = value;
		}

		// Contact entry whose elements are EmailPU and TelefonPU, so it is not interchangeable
		// with the DaneKontaktowe classes of the other sections.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "emailPU", "telefonPU" })
		public static class DaneKontaktowe implements Serializable {
			private static final long serialVersionUID = 1L;

			@XmlElement(name = "EmailPU")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String emailPU;
			@XmlElement(name = "TelefonPU")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String telefonPU;

			public String getEmailPU() {
				return emailPU;
			}

			public void setEmailPU(String value) {
				this.emailPU = value;
			}

			public String getTelefonPU() {
				return telefonPU;
			}

			public void setTelefonPU(String value) {
				this.telefonPU = value;
			}

		}

	}

	// Optional section of the root with two repeated lists. Each list is created lazily by its
	// getter, and Informacje entries are always written before Rejestry entries.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "informacjes", "rejestries" })
	public static class Stopka implements Serializable {
		private static final long serialVersionUID = 1L;

		@XmlElement(name = "Informacje")
		protected List<Faktura.Stopka.Informacje> informacjes;
		@XmlElement(name = "Rejestry")
		protected List<Faktura.Stopka.Rejestry> rejestries;

		public List<Faktura.Stopka.Informacje> getInformacjes() {
			if (informacjes == null) {
				informacjes = new ArrayList<Faktura.Stopka.Informacje>();
			}
			return this.informacjes;
		}

		public List<Faktura.Stopka.Rejestry> getRejestries() {
			if (rejestries == null) {
				rejestries = new ArrayList<Faktura.Stopka.Rejestry>();
			}
			return this.rejestries;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "stopkaFaktury" })
		public static class Informacje implements Serializable {
			private static final long serialVersionUID = 1L;

			// Has no CollapsedStringAdapter, so whitespace and line breaks read from the input are
			// kept as they are. Most other strings in the model are collapsed.
			@XmlElement(name = "StopkaFaktury")
			protected String stopkaFaktury;

			public String getStopkaFaktury() {
				return stopkaFaktury;
			}

			public void setStopkaFaktury(String value) {
				this.stopkaFaktury = value;
			}

		}

		// Entry with four optional strings. PelnaNazwa and BDO are collapsed on reading, while KRS
		// and REGON keep their whitespace as read.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "pelnaNazwa", "krs", "regon", "bdo" })
		public static class Rejestry implements Serializable {
			private static final long serialVersionUID = 1L;

			@XmlElement(name = "PelnaNazwa")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String pelnaNazwa;
			// Plain String without adapter or schema type; any text, including surrounding spaces,
			// is stored and written unchanged.
			@XmlElement(name = "KRS")
			protected String krs;
			@XmlElement(name = "REGON")
			protected String regon;
			@XmlElement(name = "BDO")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			protected String bdo;

			public String getPelnaNazwa() {
				return pelnaNazwa;
			}

			public void setPelnaNazwa(String value) {
				this.pelnaNazwa = value;
			}

			public String getKRS() {
				return krs;
			}

			public void setKRS(String value) {
				this.krs = value;
			}

			public String getREGON() {
				return regon;
			}

			public void setREGON(String value) {
				this.regon = value;
			}

			public String getBDO() {
				return bdo;
			}

			public void setBDO(String value) {
				this.bdo = value;
			}

		}

	}

	// Optional section of the root holding only a required list of BlokDanych entries.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "blokDanyches" })
	public static class Zalacznik implements Serializable{
		private static final long serialVersionUID = 1L;

		// Marked required, yet a Zalacznik whose list is empty writes no BlokDanych elements at
		// all. Entries must be added through getBlokDanyches.
		@XmlElement(name = "BlokDanych", required = true)
		protected List<Faktura.Zalacznik.BlokDanych> blokDanyches;

		public List<Faktura.Zalacznik.BlokDanych> getBlokDanyches() {
			if (blokDanyches == null) {
				blokDanyches = new ArrayList<Faktura.Zalacznik.BlokDanych>();
			}
			return this.blokDanyches;
		}

		// One attached data block. An optional heading comes first, then a required MetaDane list,
		// an optional Tekst group and a repeated Tabela list, in that fixed order.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "zNaglowek", "metaDanes", "tekst",
				"tabelas" })
		public static class BlokDanych implements Serializable{
			private static final long serialVersionUID = 1L;

			@XmlElement(name = "ZNaglowek")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String zNaglowek;
			// Required list of key-value pairs; an empty list writes no MetaDane elements even
			// though the mapping marks them required.
			@XmlElement(name = "MetaDane", required = true)
			protected List<Faktura.Zalacznik.BlokDanych.MetaDane> metaDanes;
			@XmlElement(name = "Tekst")
			protected Faktura.Zalacznik.BlokDanych.Tekst tekst;
			@XmlElement(name = "Tabela")
			protected List<Faktura.Zalacznik.BlokDanych.Tabela> tabelas;

			public String getZNaglowek() {
				return zNaglowek;
			}

			public void setZNaglowek(String value) {
				this.zNaglowek = value;
			}

			public List<Faktura.Zalacznik.BlokDanych.MetaDane> getMetaDanes() {
				if (metaDanes == null) {
					metaDanes = new ArrayList<Faktura.Zalacznik.BlokDanych.MetaDane>();
				}
				return this.metaDanes;
			}

			public Faktura.Zalacznik.BlokDanych.Tekst getTekst() {
				return tekst;
			}

			public void setTekst(Faktura.Zalacznik.BlokDanych.Tekst value) {
				this.tekst = value;
			}

			public List<Faktura.Zalacznik.BlokDanych.Tabela> getTabelas() {
				if (tabelas == null) {
					tabelas = new ArrayList<Faktura.Zalacznik.BlokDanych.Tabela>();
				}
				return this.tabelas;
			}

			// Key-value pair with both strings required and collapsed on reading.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "zKlucz", "zWartosc" })
			public static class MetaDane implements Serializable{
				private static final long serialVersionUID = 1L;

				@XmlElement(name = "ZKlucz", required = true)
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String zKlucz;
				@XmlElement(name = "ZWartosc", required = true)
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String zWartosc;

				public String getZKlucz() {
					return zKlucz;
				}

				public void setZKlucz(String value) {
					this.zKlucz = value;
				}

				public String getZWartosc() {
					return zWartosc;
				}

				public void setZWartosc(String value) {
					this.zWartosc = value;
				}

			}

			// Table inside a data block. An optional metadata list and description come first,
			// then a required column header, a required list of rows and an optional Suma row.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "tMetaDanes", "opis",
					"tNaglowek", "wierszs", "suma" })
			public static class Tabela implements Serializable{
				private static final long serialVersionUID = 1L;

				// Lazily created list of TMetaDane key-value pairs, written before the
				// description.
				@XmlElement(name = "TMetaDane")
				protected List<Faktura.Zalacznik.BlokDanych.Tabela.TMetaDane> tMetaDanes;
				@XmlElement(name = "Opis")
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected String opis;
				// Within Tabela, the simple name TNaglowek means the nested class declared below,
				// not the top-level TNaglowek used for the root's header. The field type is
				// written out in full, and any edit inside this class must keep that distinction.
				@XmlElement(name = "TNaglowek", required = true)
				protected Faktura.Zalacznik.BlokDanych.Tabela.TNaglowek tNaglowek;
				// Required row list; each Wiersz holds its own list of cell strings.
				@XmlElement(name = "Wiersz", required = true)
				protected List<Faktura.Zalacznik.BlokDanych.Tabela.Wiersz> wierszs;
				@XmlElement(name = "Suma")
				protected Faktura.Zalacznik.BlokDanych.Tabela.Suma suma;

				public List<Faktura.Zalacznik.BlokDanych.Tabela.TMetaDane> getTMetaDanes() {
					if (tMetaDanes == null) {
						tMetaDanes = new ArrayList<Faktura.Zalacznik.BlokDanych.Tabela.TMetaDane>();
					}
					return this.tMetaDanes;
				}

				public String getOpis() {
					return opis;
				}

				public void setOpis(String value) {
					this.opis = value;
				}

				public Faktura.Zalacznik.BlokDanych.Tabela.TNaglowek getTNaglowek() {
					return tNaglowek;
				}

				public void setTNaglowek(
						Faktura.Zalacznik.BlokDanych.Tabela.TNaglowek value) {
					this.tNaglowek = value;
				}

				// Returns the live row list, creating it on first call; rows are written in list
				// order.
				public List<Faktura.Zalacznik.BlokDanych.Tabela.Wiersz> getWierszs() {
					if (wierszs == null) {
						wierszs = new ArrayList<Faktura.Zalacznik.BlokDanych.Tabela.Wiersz>();
					}
					return this.wierszs;
				}

				public Faktura.Zalacznik.BlokDanych.Tabela.Suma getSuma() {
					return suma;
				}

				public void setSuma(
						Faktura.Zalacznik.BlokDanych.Tabela.Suma value) {
					this.suma = value;
				}

				// Optional summary row holding a required list of collapsed cell strings.
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = { "sKoms" })
				public static class Suma implements Serializable{
					private static final long serialVersionUID = 1L;

					// Each SKom string is collapsed separately when read; an empty list writes no
					// SKom elements.
					@XmlElement(name = "SKom", required = true)
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected List<String> sKoms;

					public List<String> getSKoms() {
						if (sKoms == null) {
							sKoms = new ArrayList<String>();
						}
						return this.sKoms;
					}

				}

				// Key-value pair for table metadata, with both strings required and collapsed on
				// reading.
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = { "tKlucz", "tWartosc" })
				public static class TMetaDane implements Serializable{
					private static final long serialVersionUID = 1L;

					@XmlElement(name = "TKlucz", required = true)
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String tKlucz;
					@XmlElement(name = "TWartosc", required = true)
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected String tWartosc;

					public String getTKlucz() {
						return tKlucz;
					}

					public void setTKlucz(String value) {
						this.tKlucz = value;
					}

					public String getTWartosc() {
						return tWartosc;
					}

					public void setTWartosc(String value) {
						this.tWartosc = value;
					}

				}

				// Column header of a Tabela: a required list of Kol entries, one per column,
				// written in list order.
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = { "kols" })
				public static class TNaglowek implements Serializable{
					private static final long serialVersionUID = 1L;

					@XmlElement(name = "Kol", required = true)
					protected List<Faktura.Zalacznik.BlokDanych.Tabela.TNaglowek.Kol> kols;

					public List<Faktura.Zalacznik.BlokDanych.Tabela.TNaglowek.Kol> getKols() {
						if (kols == null) {
							kols = new ArrayList<Faktura.Zalacznik.BlokDanych.Tabela.TNaglowek.Kol>();
						}
						return this.kols;
					}

					// One header column. Its text sits in the nested NKom element, while its Typ
					// is written as an XML attribute on the Kol element itself rather than as a
					// child element.
					@XmlAccessorType(XmlAccessType.FIELD)
					@XmlType(name = "", propOrder = { "nKom" })
					public static class Kol implements Serializable{
						private static final long serialVersionUID = 1L;

						@XmlElement(name = "NKom", required = true)
						protected Faktura.Zalacznik.BlokDanych.Tabela.TNaglowek.Kol.NKom nKom;
						// Required attribute stored as a plain String. No adapter is applied, so
						// its value is not collapsed on reading.
						@XmlAttribute(name = "Typ", required = true)
						protected String typ;

						public Faktura.Zalacznik.BlokDanych.Tabela.TNaglowek.Kol.NKom getNKom() {
							return nKom;
						}

						public void setNKom(
								Faktura.Zalacznik.BlokDanych.Tabela.TNaglowek.Kol.NKom value) {
							this.nKom = value;
						}

						public String getTyp() {
							return typ;
						}

						public void setTyp(String value) {
							this.typ = value;
						}

						// Element whose whole text content is bound through XmlValue. JAXB allows
						// a class with an XmlValue field to carry only attributes besides it, so
						// no child elements can be added here.
						@XmlAccessorType(XmlAccessType.FIELD)
						@XmlType(name = "", propOrder = { "value" })
						public static class NKom implements Serializable{
							private static final long serialVersionUID = 1L;

							// Holds the NKom text, collapsed on reading: "  Net   value " would
							// arrive as "Net value".
							@XmlValue
							@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
							protected String value;

							public String getValue() {
								return value;
							}

							public void setValue(String value) {
								this.value = value;
							}

						}

					}

				}

				// One table row made of a required list of WKom cell strings. Nothing here checks
				// that a row has as many cells as the header has Kol entries; a header of three
				// columns and a row of two cells is accepted in memory.
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = { "wKoms" })
				public static class Wiersz implements Serializable{
					private static final long serialVersionUID = 1L;

					@XmlElement(name = "WKom", required = true)
					@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
					@XmlSchemaType(name = "token")
					protected List<String> wKoms;

					// Returns the live cell list for this row, creating it on first access; each
					// string becomes one WKom element.
					public List<String> getWKoms() {
						if (wKoms == null) {
							wKoms = new ArrayList<String>();
						}
						return this.wKoms;
					}

				}

			}

			// Optional text group inside a data block, holding a required list of paragraph
			// strings.
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "akapits" })
			public static class Tekst implements Serializable{
				private static final long serialVersionUID = 1L;

				@XmlElement(name = "Akapit", required = true)
				@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
				@XmlSchemaType(name = "token")
				protected List<String> akapits;

				// Each Akapit string is collapsed separately on reading. An empty list writes no
				// Akapit elements, even though the mapping marks them required.
				public List<String> getAkapits() {
					if (akapits == null) {
						akapits = new ArrayList<String>();
					}
					return this.akapits;
				}

			}

		}

	}

}
