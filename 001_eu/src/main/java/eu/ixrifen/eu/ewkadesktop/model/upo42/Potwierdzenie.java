/*
 * Maps one XML confirmation document to Java objects through JAXB. The root class holds header
 * strings, a required Uwierzytelnienie block, an optional OpisPotwierdzenia block and a repeated
 * list of Dokument records, and each nested class models one anonymous complex type inside it.
 * Every class uses field access, so unmarshalling fills the fields directly and marshalling writes
 * child elements in each class's propOrder sequence, with wersjaSchemy written as an attribute of
 * the root. Instances are plain mutable holders: setters store the references they are given, and
 * nothing checks values, ranges or whether required elements are set.
 */
package eu.ixrifen.eu.ewkadesktop.model.upo42;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "nazwaPodmiotuPrzyjmujacego", "numerReferencyjnySesji", "uwierzytelnienie",
		"opisPotwierdzenia", "nazwaStrukturyLogicznej", "kodFormularza", "dokuments" })
@XmlRootElement(name = "Potwierdzenie")
public class Potwierdzenie implements Serializable {
	private static final long serialVersionUID = 1L;
	// CollapsedStringAdapter trims unmarshalled text and shrinks each inner whitespace run to one
	// space, so "  AB   CD " is stored as "AB CD"; on marshalling the value is written as it
	// stands. required = true only marks the element as mandatory in the mapping and in a
	// generated schema: unmarshalling without a Schema leaves a missing element as null.
	@XmlElement(name = "NazwaPodmiotuPrzyjmujacego", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String nazwaPodmiotuPrzyjmujacego;
	// Declared as schema type token; the same adapter trims and collapses the text, so a value
	// read from XML has no leading or trailing spaces.
	@XmlElement(name = "NumerReferencyjnySesji", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "token")
	protected String numerReferencyjnySesji;
	@XmlElement(name = "Uwierzytelnienie", required = true)
	protected Potwierdzenie.Uwierzytelnienie uwierzytelnienie;
	// Not marked required, so null means the element was absent from the input, and a null value
	// is left out when marshalling.
	@XmlElement(name = "OpisPotwierdzenia")
	protected Potwierdzenie.OpisPotwierdzenia opisPotwierdzenia;
	@XmlElement(name = "NazwaStrukturyLogicznej", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String nazwaStrukturyLogicznej;
	@XmlElement(name = "KodFormularza", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String kodFormularza;
	// Each list entry becomes one repeated Dokument element, in list order; an empty or null list
	// writes no Dokument element. The field has no setter, so code adds entries through
	// getDokuments.
	@XmlElement(name = "Dokument", required = true)
	protected List<Dokument> dokuments;
	// Mapped as an attribute of the root element, so it stays out of propOrder; the package
	// setting qualifies elements, not attributes, so this attribute carries no namespace.
	@XmlAttribute(name = "wersjaSchemy")
	protected String wersjaSchemy;

	public String getNazwaPodmiotuPrzyjmujacego() {
		return nazwaPodmiotuPrzyjmujacego;
	}

	public void setNazwaPodmiotuPrzyjmujacego(String value) {
		nazwaPodmiotuPrzyjmujacego = value;
	}

	public String getNumerReferencyjnySesji() {
		return numerReferencyjnySesji;
	}

	public void setNumerReferencyjnySesji(String value) {
		numerReferencyjnySesji = value;
	}

	public Potwierdzenie.Uwierzytelnienie getUwierzytelnienie() {
		return uwierzytelnienie;
	}

	public void setUwierzytelnienie(Potwierdzenie.Uwierzytelnienie value) {
		uwierzytelnienie = value;
	}

	public Potwierdzenie.OpisPotwierdzenia getOpisPotwierdzenia() {
		return opisPotwierdzenia;
	}

	public void setOpisPotwierdzenia(Potwierdzenie.OpisPotwierdzenia value) {
		opisPotwierdzenia = value;
	}

	public String getNazwaStrukturyLogicznej() {
		return nazwaStrukturyLogicznej;
	}

	public void setNazwaStrukturyLogicznej(String value) {
		nazwaStrukturyLogicznej = value;
	}

	public String getKodFormularza() {
		return kodFormularza;
	}

	public void setKodFormularza(String value) {
		kodFormularza = value;
	}

	// Creates the list on first call and returns the field itself, not a copy, so callers add or
	// remove documents by changing the returned list; later calls return the same instance.
	public List<Dokument> getDokuments() {
		if (dokuments == null) {
			dokuments = new ArrayList<>();
		}
		return dokuments;
	}

	public String getWersjaSchemy() {
		return wersjaSchemy;
	}

	public void setWersjaSchemy(String value) {
		wersjaSchemy = value;
	}

	// Content of one Dokument element in the parent's list, with its own fixed element order; it
	// carries no @XmlRootElement, so JAXB maps it only as nested content.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "nipSprzedawcy", "numerKSeFDokumentu", "numerFaktury", "dataWystawieniaFaktury",
			"dataPrzeslaniaDokumentu", "dataNadaniaNumeruKSeF", "skrotDokumentu" })
	public static class Dokument implements Serializable {
		private static final long serialVersionUID = 1L;
		@XmlElement(name = "NipSprzedawcy", required = true)
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String nipSprzedawcy;
		@XmlElement(name = "NumerKSeFDokumentu", required = true)
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		protected String numerKSeFDokumentu;
		@XmlElement(name = "NumerFaktury", required = true)
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		protected String numerFaktury;
		// XMLGregorianCalendar keeps the fields present in the XML text, so a date-only value and
		// a full timestamp with an offset each keep their form; fields absent from the input stay
		// undefined rather than zero.
		@XmlElement(name = "DataWystawieniaFaktury", required = true)
		protected XMLGregorianCalendar dataWystawieniaFaktury;
		@XmlElement(name = "DataPrzeslaniaDokumentu", required = true)
		protected XMLGregorianCalendar dataPrzeslaniaDokumentu;
		@XmlElement(name = "DataNadaniaNumeruKSeF", required = true)
		protected XMLGregorianCalendar dataNadaniaNumeruKSeF;
		@XmlElement(name = "SkrotDokumentu", required = true)
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String skrotDokumentu;

		public String getNipSprzedawcy() {
			return nipSprzedawcy;
		}

		public void setNipSprzedawcy(String value) {
			nipSprzedawcy = value;
		}

		public String getNumerKSeFDokumentu() {
			return numerKSeFDokumentu;
		}

		public void setNumerKSeFDokumentu(String value) {
			numerKSeFDokumentu = value;
		}

		public String getNumerFaktury() {
			return numerFaktury;
		}

		public void setNumerFaktury(String value) {
			numerFaktury = value;
		}

		public XMLGregorianCalendar getDataWystawieniaFaktury() {
			return dataWystawieniaFaktury;
		}

		public void setDataWystawieniaFaktury(XMLGregorianCalendar value) {
			dataWystawieniaFaktury = value;
		}

		public XMLGregorianCalendar getDataPrzeslaniaDokumentu() {
			return dataPrzeslaniaDokumentu;
		}

		public void setDataPrzeslaniaDokumentu(XMLGregorianCalendar value) {
			dataPrzeslaniaDokumentu = value;
		}

		public XMLGregorianCalendar getDataNadaniaNumeruKSeF() {
			return dataNadaniaNumeruKSeF;
		}

		public void setDataNadaniaNumeruKSeF(XMLGregorianCalendar value) {
			dataNadaniaNumeruKSeF = value;
		}

		public String getSkrotDokumentu() {
			return skrotDokumentu;
		}

		public void setSkrotDokumentu(String value) {
			skrotDokumentu = value;
		}
	}

	// Content of the optional OpisPotwierdzenia element. None of the five values is checked for
	// sign or against another, so any BigInteger, including a negative one, is kept as given.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "strona", "liczbaStron", "zakresDokumentowOd", "zakresDokumentowDo",
			"calkowitaLiczbaDokumentow" })
	public static class OpisPotwierdzenia implements Serializable {
		private static final long serialVersionUID = 1L;
		// BigInteger has no fixed width, so a number of any length in the XML is read without
		// overflow; a missing element leaves null, so callers must check for null before calling
		// methods such as intValue.
		@XmlElement(name = "Strona", required = true)
		protected BigInteger strona;
		@XmlElement(name = "LiczbaStron", required = true)
		protected BigInteger liczbaStron;
		@XmlElement(name = "ZakresDokumentowOd", required = true)
		protected BigInteger zakresDokumentowOd;
		@XmlElement(name = "ZakresDokumentowDo", required = true)
		protected BigInteger zakresDokumentowDo;
		@XmlElement(name = "CalkowitaLiczbaDokumentow", required = true)
		protected BigInteger calkowitaLiczbaDokumentow;

		public BigInteger getStrona() {
			return strona;
		}

		public void setStrona(BigInteger value) {
			strona = value;
		}

		public BigInteger getLiczbaStron() {
			return liczbaStron;
		}

		public void setLiczbaStron(BigInteger value) {
			liczbaStron = value;
		}

		public BigInteger getZakresDokumentowOd() {
			return zakresDokumentowOd;
		}

		public void setZakresDokumentowOd(BigInteger value) {
			zakresDokumentowOd = value;
		}

		public BigInteger getZakresDokumentowDo() {
			return zakresDokumentowDo;
		}

		public void setZakresDokumentowDo(BigInteger value) {
			zakresDokumentowDo = value;
		}

		public BigInteger getCalkowitaLiczbaDokumentow() {
			return calkowitaLiczbaDokumentow;
		}

		public void setCalkowitaLiczbaDokumentow(BigInteger value) {
			calkowitaLiczbaDokumentow = value;
		}
	}

	// Content of the Uwierzytelnienie element: only IdKontekstu is marked required, and the two
	// string elements may be absent and then stay null.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "idKontekstu", "skrotDokumentuUwierzytelniajacego",
			"numerReferencyjnyTokenaKSeF" })
	public static class Uwierzytelnienie implements Serializable {
		private static final long serialVersionUID = 1L;
		@XmlElement(name = "IdKontekstu", required = true)
		protected Potwierdzenie.Uwierzytelnienie.IdKontekstu idKontekstu;
		@XmlElement(name = "SkrotDokumentuUwierzytelniajacego")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String skrotDokumentuUwierzytelniajacego;
		@XmlElement(name = "NumerReferencyjnyTokenaKSeF")
		@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
		@XmlSchemaType(name = "token")
		protected String numerReferencyjnyTokenaKSeF;

		public Potwierdzenie.Uwierzytelnienie.IdKontekstu getIdKontekstu() {
			return idKontekstu;
		}

		public void setIdKontekstu(Potwierdzenie.Uwierzytelnienie.IdKontekstu value) {
			idKontekstu = value;
		}

		public String getSkrotDokumentuUwierzytelniajacego() {
			return skrotDokumentuUwierzytelniajacego;
		}

		public void setSkrotDokumentuUwierzytelniajacego(String value) {
			skrotDokumentuUwierzytelniajacego = value;
		}

		public String getNumerReferencyjnyTokenaKSeF() {
			return numerReferencyjnyTokenaKSeF;
		}

		public void setNumerReferencyjnyTokenaKSeF(String value) {
			numerReferencyjnyTokenaKSeF = value;
		}

		// All four identifiers are optional and stored independently, so any combination, from
		// none to all four, is kept and marshalled in propOrder sequence; nothing here requires
		// exactly one of them to be set.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "idDostawcyUslugPeppol", "idZlozonyVatUE", "idWewnetrzny", "nip" })
		public static class IdKontekstu implements Serializable {
			private static final long serialVersionUID = 1L;
			@XmlElement(name = "IdDostawcyUslugPeppol")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String idDostawcyUslugPeppol;
			@XmlElement(name = "IdZlozonyVatUE")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String idZlozonyVatUE;
			@XmlElement(name = "IdWewnetrzny")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String idWewnetrzny;
			// Like the other three identifiers, read through the collapsing adapter, so
			// surrounding whitespace in the XML value is dropped.
			@XmlElement(name = "Nip")
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			@XmlSchemaType(name = "token")
			protected String nip;

			public String getIdDostawcyUslugPeppol() {
				return idDostawcyUslugPeppol;
			}

			public void setIdDostawcyUslugPeppol(String value) {
				idDostawcyUslugPeppol = value;
			}

			public String getIdZlozonyVatUE() {
				return idZlozonyVatUE;
			}

			public void setIdZlozonyVatUE(String value) {
				idZlozonyVatUE = value;
			}

			public String getIdWewnetrzny() {
				return idWewnetrzny;
			}

			public void setIdWewnetrzny(String value) {
				idWewnetrzny = value;
			}

			public String getNip() {
				return nip;
			}

			public void setNip(String value) {
				nip = value;
			}
		}
	}
}
