/*
 * Binds an XML document whose root element is JPK to a tree of Java objects through Jakarta XML
 * Binding, so a JAXB context for JPK can unmarshal such a document into these classes and marshal
 * the tree back out. The root holds a Naglowek header, a Podmiot1 block, a flat list of Faktura
 * entries followed by a FakturaCtrl summary, a flat list of FakturaWiersz rows followed by a
 * FakturaWierszCtrl summary, and optional Zamowienie entries, each with its own nested
 * ZamowienieWiersz rows, followed by a ZamowienieCtrl summary. Every class binds its fields
 * directly, and each propOrder array fixes the element order on output. Nothing here computes or
 * checks a value; counts and totals in the summary blocks are whatever callers set.
 */
package eu.ixrifen.eu.ewkadesktop.model.jpkfa4;

import eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd.TAdresPolski1;
import eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd.TAdresZagraniczny;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Field access means JAXB reads and writes the protected fields directly, not the getters, so the
 * lazy list creation in the getters plays no part in marshalling. The propOrder array must name
 * every bound field exactly, or creating the JAXB context fails with an annotation error.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "naglowek", "podmiot1", "fakturas", "fakturaCtrl", "fakturaWierszs",
		"fakturaWierszCtrl", "zamowienies", "zamowienieCtrl" })
@XmlRootElement(name = "JPK")
public class JPK implements Serializable {

	// Fixed at 1 so Java serialization does not derive an identifier from the class shape; adding
	// or removing fields then keeps older serialized streams readable instead of failing with
	// InvalidClassException.
	private static final long serialVersionUID = 1L;

	// required = true is recorded for schema generation; plain unmarshalling does not reject a
	// document that lacks the element, it just leaves the field null.
	@XmlElement(name = "Naglowek", required = true)
	protected Naglowek naglowek;
	@XmlElement(name = "Podmiot1", required = true)
	protected Podmiot1 podmiot1;
	// Each repeated Faktura element becomes one entry, in document order; there is no setter, so
	// callers fill this list through getFakturas.
	@XmlElement(name = "Faktura", required = true)
	protected List<Faktura> fakturas;
	@XmlElement(name = "FakturaCtrl", required = true)
	protected FakturaCtrl fakturaCtrl;
	@XmlElement(name = "FakturaWiersz", required = true)
	protected List<FakturaWiersz> fakturaWierszs;
	@XmlElement(name = "FakturaWierszCtrl", required = true)
	protected FakturaWierszCtrl fakturaWierszCtrl;
	// Optional on the root: with no Zamowienie elements in the input this field stays null after
	// unmarshalling, and only the getter turns that into an empty list.
	@XmlElement(name = "Zamowienie")
	protected List<Zamowienie> zamowienies;
	@XmlElement(name = "ZamowienieCtrl")
	protected ZamowienieCtrl zamowienieCtrl;

	public Naglowek getNaglowek() {
		return naglowek;
	}

	public void setNaglowek(Naglowek value) {
		this.naglowek = value;
	}

	public Podmiot1 getPodmiot1() {
		return podmiot1;
	}

	public void setPodmiot1(Podmiot1 value) {
		this.podmiot1 = value;
	}

	// Creates the list on first call and returns the live instance, so the result is never null
	// and additions by the caller go straight into the document. Example: on a new JPK, calling
	// getFakturas().add(f) twice marshals two Faktura elements in insertion order.
	public List<Faktura> getFakturas() {
		if (fakturas == null) {
			fakturas = new ArrayList<Faktura>();
		}
		return this.fakturas;
	}

	public FakturaCtrl getFakturaCtrl() {
		return fakturaCtrl;
	}

	public void setFakturaCtrl(FakturaCtrl value) {
		this.fakturaCtrl = value;
	}

	// Same lazy pattern as getFakturas; rows added here are written after the FakturaCtrl element,
	// as the root propOrder requires.
	public List<FakturaWiersz> getFakturaWierszs() {
		if (fakturaWierszs == null) {
			fakturaWierszs = new ArrayList<FakturaWiersz>();
		}
		return this.fakturaWierszs;
	}

	public FakturaWierszCtrl getFakturaWierszCtrl() {
		return fakturaWierszCtrl;
	}

	public void setFakturaWierszCtrl(FakturaWierszCtrl value) {
		this.fakturaWierszCtrl = value;
	}

	// Same lazy pattern; an empty list marshals to no Zamowienie elements at all, which the
	// optional mapping allows.
	public List<Zamowienie> getZamowienies() {
		if (zamowienies == null) {
			zamowienies = new ArrayList<Zamowienie>();
		}
		return this.zamowienies;
	}

	public ZamowienieCtrl getZamowienieCtrl() {
		return zamowienieCtrl;
	}

	public void setZamowienieCtrl(ZamowienieCtrl value) {
		this.zamowienieCtrl = value;
	}

	// Each instance is one Faktura element whose fields become child elements in the propOrder
	// sequence, from KodWaluty through NrFaZaliczkowej. The Java names drop the underscores of the
	// element names, for example p141W binds to P_14_1W and p106E3A binds to P_106E_3A, so a
	// renamed field must keep its XmlElement name to stay compatible.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "kodWaluty", "p1", "p2A", "p3A", "p3B", "p3C", "p3D", "p4A", "p4B", "p5A", "p5B",
			"p6", "p131", "p141", "p141W", "p132", "p142", "p142W", "p133", "p143", "p143W", "p134", "p144", "p144W",
			"p135", "p145", "p136", "p137", "p15", "p16", "p17", "p18", "p18A", "p19", "p19A", "p19B", "p19C", "p20",
			"p20A", "p20B", "p21", "p21A", "p21B", "p21C", "p22", "p22A", "p22B", "p22C", "p23", "p106E2", "p106E3",
			"p106E3A", "rodzajFaktury", "przyczynaKorekty", "nrFaKorygowanej", "okresFaKorygowanej", "nrFaZaliczkowej" })
	public static class Faktura implements Serializable {

		private static final long serialVersionUID = 1L;

		@XmlElement(name = "KodWaluty", required = true)
		@XmlSchemaType(name = "normalizedString")
		protected TKodWaluty kodWaluty;
		// The date schema type makes JAXB print and parse this calendar in the xsd:date lexical
		// form.
		@XmlElement(name = "P_1", required = true)
		@XmlSchemaType(name = "date")
		protected XMLGregorianCalendar p1;
		// CollapsedStringAdapter changes text only when reading: leading and trailing whitespace
		// is dropped and each inner run of whitespace becomes one space, so "  A\t\tB " is read as
		// "A B". On output the value is written as stored.
		@XmlElement(name = "P_2A", required = true)
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p2A;
		@XmlElement(name = "P_3A")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p3A;
		@XmlElement(name = "P_3B")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p3B;
		@XmlElement(name = "P_3C", required = true)
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p3C;
		@XmlElement(name = "P_3D", required = true)
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p3D;
		@XmlElement(name = "P_4A")
		@XmlSchemaType(name = "normalizedString")
		protected TKodyKrajowUE p4A;
		// No adapter is applied here, unlike the token fields around it, so whitespace in this
		// value is kept exactly as read.
		@XmlElement(name = "P_4B")
		protected String p4B;
		@XmlElement(name = "P_5A")
		@XmlSchemaType(name = "normalizedString")
		protected TKodyKrajowUE p5A;
		@XmlElement(name = "P_5B")
		protected String p5B;
		@XmlElement(name = "P_6")
		@XmlSchemaType(name = "date")
		protected XMLGregorianCalendar p6;
		// Amounts are BigDecimal so decimal digits survive a round trip without binary rounding; a
		// null amount leaves its optional element out of the output.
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
		@XmlElement(name = "P_13_6")
		protected BigDecimal p136;
		@XmlElement(name = "P_13_7")
		protected BigDecimal p137;
		// The only required amount in Faktura; if left null it is simply omitted on marshal, since
		// nothing here checks it.
		@XmlElement(name = "P_15", required = true)
		protected BigDecimal p15;
		// A primitive boolean cannot be null, so this element is written on every marshal, as
		// false when never set; the same holds for every boolean flag below.
		@XmlElement(name = "P_16", defaultValue = "false")
		protected boolean p16;
		@XmlElement(name = "P_17", defaultValue = "false")
		protected boolean p17;
		@XmlElement(name = "P_18", defaultValue = "false")
		protected boolean p18;
		@XmlElement(name = "P_18A", defaultValue = "false")
		protected boolean p18A;
		@XmlElement(name = "P_19", defaultValue = "false")
		protected boolean p19;
		// Typed as String, unlike the boolean P_19 before it; setting this field does not change
		// p19, and nothing here links the two.
		@XmlElement(name = "P_19A", defaultValue = "false")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p19A;
		@XmlElement(name = "P_19B", defaultValue = "false")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p19B;
		@XmlElement(name = "P_19C", defaultValue = "false")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p19C;
		@XmlElement(name = "P_20", defaultValue = "false")
		protected boolean p20;
		@XmlElement(name = "P_20A")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p20A;
		@XmlElement(name = "P_20B")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p20B;
		@XmlElement(name = "P_21", defaultValue = "false")
		protected boolean p21;
		@XmlElement(name = "P_21A", defaultValue = "false")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p21A;
		@XmlElement(name = "P_21B", defaultValue = "false")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p21B;
		@XmlElement(name = "P_21C", defaultValue = "false")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p21C;
		@XmlElement(name = "P_22", defaultValue = "false")
		protected boolean p22;
		// Optional date, bound as xsd:date like P_1; null means the element is omitted.
		@XmlElement(name = "P_22A")
		@XmlSchemaType(name = "date")
		protected XMLGregorianCalendar p22A;
		@XmlElement(name = "P_22B")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p22B;
		@XmlElement(name = "P_22C")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p22C;
		@XmlElement(name = "P_23", defaultValue = "false")
		protected boolean p23;
		@XmlElement(name = "P_106E_2", defaultValue = "false")
		protected boolean p106E2;
		@XmlElement(name = "P_106E_3", defaultValue = "false")
		protected boolean p106E3;
		@XmlElement(name = "P_106E_3A", defaultValue = "false")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p106E3A;
		// Free text with whitespace collapsed on input and no schema type; no check here limits
		// which values it may hold.
		@XmlElement(name = "RodzajFaktury", required = true)
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		protected String rodzajFaktury;
		// This field and the three after it stay null and are omitted from output unless set;
		// nothing here ties them to rodzajFaktury.
		@XmlElement(name = "PrzyczynaKorekty")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String przyczynaKorekty;
		@XmlElement(name = "NrFaKorygowanej")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String nrFaKorygowanej;
		@XmlElement(name = "OkresFaKorygowanej")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String okresFaKorygowanej;
		@XmlElement(name = "NrFaZaliczkowej")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String nrFaZaliczkowej;

		// Accessors in this class are plain field reads and writes with no validation or copying;
		// XMLGregorianCalendar is mutable, so changing a calendar returned by a getter changes
		// this entry too.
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

		public String getP2A() {
			return p2A;
		}

		public void setP2A(String value) {
			this.p2A = value;
		}

		public String getP3A() {
			return p3A;
		}

		public void setP3A(String value) {
			this.p3A = value;
		}

		public String getP3B() {
			return p3B;
		}

		public void setP3B(String value) {
			this.p3B = value;
		}

		public String getP3C() {
			return p3C;
		}

		public void setP3C(String value) {
			this.p3C = value;
		}

		public String getP3D() {
			return p3D;
		}

		public void setP3D(String value) {
			this.p3D = value;
		}

		public TKodyKrajowUE getP4A() {
			return p4A;
		}

		public void setP4A(TKodyKrajowUE value) {
			this.p4A = value;
		}

		public String getP4B() {
			return p4B;
		}

		public void setP4B(String value) {
			this.p4B = value;
		}

		public TKodyKrajowUE getP5A() {
			return p5A;
		}

		public void setP5A(TKodyKrajowUE value) {
			this.p5A = value;
		}

		public String getP5B() {
			return p5B;
		}

		public void setP5B(String value) {
			this.p5B = value;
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

		public BigDecimal getP136() {
			return p136;
		}

		public void setP136(BigDecimal value) {
			this.p136 = value;
		}

		public BigDecimal getP137() {
			return p137;
		}

		public void setP137(BigDecimal value) {
			this.p137 = value;
		}

		public BigDecimal getP15() {
			return p15;
		}

		public void setP15(BigDecimal value) {
			this.p15 = value;
		}

		// Boolean accessors use the is prefix; because binding goes through the fields, this
		// naming has no effect on the XML.
		public boolean isP16() {
			return p16;
		}

		public void setP16(boolean value) {
			this.p16 = value;
		}

		public boolean isP17() {
			return p17;
		}

		public void setP17(boolean value) {
			this.p17 = value;
		}

		public boolean isP18() {
			return p18;
		}

		public void setP18(boolean value) {
			this.p18 = value;
		}

		public boolean isP18A() {
			return p18A;
		}

		public void setP18A(boolean value) {
			this.p18A = value;
		}

		public boolean isP19() {
			return p19;
		}

		public void setP19(boolean value) {
			this.p19 = value;
		}

		public String getP19A() {
			return p19A;
		}

		public void setP19A(String value) {
			this.p19A = value;
		}

		public String getP19B() {
			return p19B;
		}

		public void setP19B(String value) {
			this.p19B = value;
		}

		public String getP19C() {
			return p19C;
		}

		public void setP19C(String value) {
			this.p19C = value;
		}

		public boolean isP20() {
			return p20;
		}

		public void setP20(boolean value) {
			this.p20 = value;
		}

		public String getP20A() {
			return p20A;
		}

		public void setP20A(String value) {
			this.p20A = value;
		}

		public String getP20B() {
			return p20B;
		}

		public void setP20B(String value) {
			this.p20B = value;
		}

		public boolean isP21() {
			return p21;
		}

		public void setP21(boolean value) {
			this.p21 = value;
		}

		public String getP21A() {
			return p21A;
		}

		public void setP21A(String value) {
			this.p21A = value;
		}

		public String getP21B() {
			return p21B;
		}

		public void setP21B(String value) {
			this.p21B = value;
		}

		public String getP21C() {
			return p21C;
		}

		public void setP21C(String value) {
			this.p21C = value;
		}

		public boolean isP22() {
			return p22;
		}

		public void setP22(boolean value) {
			this.p22 = value;
		}

		public XMLGregorianCalendar getP22A() {
			return p22A;
		}

		public void setP22A(XMLGregorianCalendar value) {
			this.p22A = value;
		}

		public String getP22B() {
			return p22B;
		}

		public void setP22B(String value) {
			this.p22B = value;
		}

		public String getP22C() {
			return p22C;
		}

		public void setP22C(String value) {
			this.p22C = value;
		}

		public boolean isP23() {
			return p23;
		}

		public void setP23(boolean value) {
			this.p23 = value;
		}

		public boolean isP106E2() {
			return p106E2;
		}

		public void setP106E2(boolean value) {
			this.p106E2 = value;
		}

		public boolean isP106E3() {
			return p106E3;
		}

		public void setP106E3(boolean value) {
			this.p106E3 = value;
		}

		public String getP106E3A() {
			return p106E3A;
		}

		public void setP106E3A(String value) {
			this.p106E3A = value;
		}

		public String getRodzajFaktury() {
			return rodzajFaktury;
		}

		public void setRodzajFaktury(String value) {
			this.rodzajFaktury = value;
		}

		public String getPrzyczynaKorekty() {
			return przyczynaKorekty;
		}

		public void setPrzyczynaKorekty(String value) {
			this.przyczynaKorekty = value;
		}

		public String getNrFaKorygowanej() {
			return nrFaKorygowanej;
		}

		public void setNrFaKorygowanej(String value) {
			this.nrFaKorygowanej = value;
		}

		public String getOkresFaKorygowanej() {
			return okresFaKorygowanej;
		}

		public void setOkresFaKorygowanej(String value) {
			this.okresFaKorygowanej = value;
		}

		public String getNrFaZaliczkowej() {
			return nrFaZaliczkowej;
		}

		public void setNrFaZaliczkowej(String value) {
			this.nrFaZaliczkowej = value;
		}

	}

	// Summary block written after all Faktura elements and before the first FakturaWiersz. Its
	// count and value are set by callers through the setters and are not derived from getFakturas,
	// so keeping them in step with the list is the caller's job.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "liczbaFaktur", "wartoscFaktur" })
	public static class FakturaCtrl implements Serializable {

		private static final long serialVersionUID = 1L;

		// The nonNegativeInteger schema type is a binding hint only; setLiczbaFaktur stores a
		// negative BigInteger unchanged.
		@XmlElement(name = "LiczbaFaktur", required = true)
		@XmlSchemaType(name = "nonNegativeInteger")
		protected BigInteger liczbaFaktur;
		@XmlElement(name = "WartoscFaktur", required = true)
		protected BigDecimal wartoscFaktur;

		public BigInteger getLiczbaFaktur() {
			return liczbaFaktur;
		}

		public void setLiczbaFaktur(BigInteger value) {
			this.liczbaFaktur = value;
		}

		public BigDecimal getWartoscFaktur() {
			return wartoscFaktur;
		}

		public void setWartoscFaktur(BigDecimal value) {
			this.wartoscFaktur = value;
		}

	}

	// One row element. Rows sit in a flat list on the root rather than inside Faktura, so no
	// object reference links a row to an entry; p2B is the only required field of the row.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "p2B", "p7", "p8A", "p8B", "p9A", "p9B", "p10", "p11", "p11A", "p12", "p12XII" })
	public static class FakturaWiersz implements Serializable {

		private static final long serialVersionUID = 1L;

		@XmlElement(name = "P_2B", required = true)
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p2B;
		@XmlElement(name = "P_7")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p7;
		@XmlElement(name = "P_8A")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p8A;
		// Numeric row values are BigDecimal and optional; null ones are left out of the output.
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
		// Whitespace is collapsed on input but no schema type is declared, so any string is
		// accepted here.
		@XmlElement(name = "P_12")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		protected String p12;
		@XmlElement(name = "P_12_XII")
		protected BigDecimal p12XII;

		public String getP2B() {
			return p2B;
		}

		public void setP2B(String value) {
			this.p2B = value;
		}

		public String getP7() {
			return p7;
		}

		public void setP7(String value) {
			this.p7 = value;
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

	}

	// Summary for the row list, written after the last FakturaWiersz; like FakturaCtrl, both
	// values come from callers and are never computed from getFakturaWierszs.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "liczbaWierszyFaktur", "wartoscWierszyFaktur" })
	public static class FakturaWierszCtrl implements Serializable {

		private static final long serialVersionUID = 1L;

		@XmlElement(name = "LiczbaWierszyFaktur", required = true)
		@XmlSchemaType(name = "nonNegativeInteger")
		protected BigInteger liczbaWierszyFaktur;
		@XmlElement(name = "WartoscWierszyFaktur", required = true)
		protected BigDecimal wartoscWierszyFaktur;

		public BigInteger getLiczbaWierszyFaktur() {
			return liczbaWierszyFaktur;
		}

		public void setLiczbaWierszyFaktur(BigInteger value) {
			this.liczbaWierszyFaktur = value;
		}

		public BigDecimal getWartoscWierszyFaktur() {
			return wartoscWierszyFaktur;
		}

		public void setWartoscWierszyFaktur(BigDecimal value) {
			this.wartoscWierszyFaktur = value;
		}

	}

	// Adds no members: it lets the header bind as an anonymous type under the Naglowek element
	// while carrying whatever TNaglowek declares.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Naglowek extends TNaglowek implements Serializable {

		private static final long serialVersionUID = 1L;

	}

	// propOrder writes adresPodmiotu2 before adresPodmiotu. Both are optional and independent
	// here, so a caller may set neither, one or both, and each set one is written.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "identyfikatorPodmiotu", "adresPodmiotu2", "adresPodmiotu" })
	public static class Podmiot1 implements Serializable {

		private static final long serialVersionUID = 1L;

		// The only required child of this block; a null value is omitted on output rather than
		// rejected.
		@XmlElement(name = "IdentyfikatorPodmiotu", required = true)
		protected TIdentyfikatorOsobyNiefizycznej1 identyfikatorPodmiotu;
		@XmlElement(name = "AdresPodmiotu2")
		protected TAdresZagraniczny adresPodmiotu2;
		@XmlElement(name = "AdresPodmiotu")
		protected TAdresPolski1 adresPodmiotu;

		public TIdentyfikatorOsobyNiefizycznej1 getIdentyfikatorPodmiotu() {
			return identyfikatorPodmiotu;
		}

		public void setIdentyfikatorPodmiotu(TIdentyfikatorOsobyNiefizycznej1 value) {
			this.identyfikatorPodmiotu = value;
		}

		public TAdresZagraniczny getAdresPodmiotu2() {
			return adresPodmiotu2;
		}

		public void setAdresPodmiotu2(TAdresZagraniczny value) {
			this.adresPodmiotu2 = value;
		}

		public TAdresPolski1 getAdresPodmiotu() {
			return adresPodmiotu;
		}

		public void setAdresPodmiotu(TAdresPolski1 value) {
			this.adresPodmiotu = value;
		}

	}

	// Unlike FakturaWiersz, these rows are nested: each Zamowienie owns its ZamowienieWiersz list,
	// which is written after P_2AZ and WartoscZamowienia.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "p2AZ", "wartoscZamowienia", "zamowienieWierszs" })
	public static class Zamowienie implements Serializable {

		private static final long serialVersionUID = 1L;

		@XmlElement(name = "P_2AZ", required = true)
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String p2AZ;
		@XmlElement(name = "WartoscZamowienia", required = true)
		protected BigDecimal wartoscZamowienia;
		// Marked required, but unmarshalling an entry with no rows still succeeds and leaves this
		// null until the getter creates an empty list.
		@XmlElement(name = "ZamowienieWiersz", required = true)
		protected List<ZamowienieWiersz> zamowienieWierszs;

		public String getP2AZ() {
			return p2AZ;
		}

		public void setP2AZ(String value) {
			this.p2AZ = value;
		}

		public BigDecimal getWartoscZamowienia() {
			return wartoscZamowienia;
		}

		public void setWartoscZamowienia(BigDecimal value) {
			this.wartoscZamowienia = value;
		}

		// Lazily creates and returns the live row list of this entry, so rows added here belong to
		// this Zamowienie only and are never null.
		public List<ZamowienieWiersz> getZamowienieWierszs() {
			if (zamowienieWierszs == null) {
				zamowienieWierszs = new ArrayList<ZamowienieWiersz>();
			}
			return this.zamowienieWierszs;
		}

		// Nested static class, reached in the XML only through its enclosing Zamowienie; every
		// field is optional, and null ones are omitted on output.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "p7Z", "p8AZ", "p8BZ", "p9AZ", "p11NettoZ", "p11VatZ", "p12Z", "p12ZXII" })
		public static class ZamowienieWiersz implements Serializable {

			private static final long serialVersionUID = 1L;

			@XmlElement(name = "P_7Z")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String p7Z;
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
			// Whitespace is collapsed on input, with no schema type, matching P_12 in
			// FakturaWiersz.
			@XmlElement(name = "P_12Z")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			protected String p12Z;
			@XmlElement(name = "P_12Z_XII")
			protected BigDecimal p12ZXII;

			public String getP7Z() {
				return p7Z;
			}

			public void setP7Z(String value) {
				this.p7Z = value;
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

		}

	}

	// Optional on the root: when left null no ZamowienieCtrl element is written, even if
	// getZamowienies holds entries.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "liczbaZamowien", "wartoscZamowien" })
	public static class ZamowienieCtrl implements Serializable {

		private static final long serialVersionUID = 1L;

		// Set by callers and not counted from the Zamowienie list; a negative value is stored
		// unchanged despite the nonNegativeInteger schema type.
		@XmlElement(name = "LiczbaZamowien", required = true)
		@XmlSchemaType(name = "nonNegativeInteger")
		protected BigInteger liczbaZamowien;
		@XmlElement(name = "WartoscZamowien", required = true)
		protected BigDecimal wartoscZamowien;

		public BigInteger getLiczbaZamowien() {
			return liczbaZamowien;
		}

		public void setLiczbaZamowien(BigInteger value) {
			this.liczbaZamowien = value;
		}

		public BigDecimal getWartoscZamowien() {
			return wartoscZamowien;
		}

		public void setWartoscZamowien(BigDecimal value) {
			this.wartoscZamowien = value;
		}

	}

}
