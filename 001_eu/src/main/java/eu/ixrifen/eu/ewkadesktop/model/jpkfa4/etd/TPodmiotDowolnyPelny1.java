package eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Opis podmiotu (wariant pełny)
 * 
 * <p>
 * Klasa Java dla TPodmiotDowolnyPelny-1 complex type.
 * 
 * <p>
 * Poniższy fragment schematu określa zawartą w tej klasie oczekiwaną zawartość.
 * 
 * <pre>
 * &lt;complexType name="TPodmiotDowolnyPelny-1">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="OsobaNiefizyczna" type="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/}TIdentyfikatorOsobyNiefizycznejPelny" minOccurs="0"/>
 *         &lt;element name="OsobaFizyczna" type="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/}TIdentyfikatorOsobyFizycznejPelny" minOccurs="0"/>
 *         &lt;element name="AdresZamieszkaniaSiedziby">
 *           &lt;complexType>
 *             &lt;simpleContent>
 *               &lt;extension base="&lt;http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/>TAdres-1">
 *                 &lt;attribute name="rodzajAdresu" use="required" type="{}KodRodzajuAdresuAutor" fixed="RAD" />
 *               &lt;/extension>
 *             &lt;/simpleContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolnyPelny1", propOrder = { "osobaNiefizyczna", "osobaFizyczna", "adresZamieszkaniaSiedziby" })
public class TPodmiotDowolnyPelny1 implements Serializable {

	// The serial version is pinned at 1. This class does not extend any BezAdresu type, so all
	// three fields are declared here and serialized together.
	private static final long serialVersionUID = 1L;
	// The field uses the Pelny identifier type, which differs from every BezAdresu variant. The
	// element is optional, and null omits it.
	@XmlElement(name = "OsobaNiefizyczna")
	protected TIdentyfikatorOsobyNiefizycznejPelny osobaNiefizyczna;
	// This element is optional and is written after OsobaNiefizyczna. Both identifier fields may
	// be null at the same time, because no check here requires one of them.
	@XmlElement(name = "OsobaFizyczna")
	protected TIdentyfikatorOsobyFizycznejPelny osobaFizyczna;
	// Unlike the identifiers, the schema requires this element and it is written last, following
	// propOrder. A null value is still marshalled without an error.
	@XmlElement(name = "AdresZamieszkaniaSiedziby", required = true)
	protected AdresZamieszkaniaSiedziby adresZamieszkaniaSiedziby;

	/**
	 * Pobiera wartość właściwości osobaNiefizyczna.
	 * 
	 * @return possible object is {@link TIdentyfikatorOsobyNiefizycznejPelny }
	 * 
	 */
	public TIdentyfikatorOsobyNiefizycznejPelny getOsobaNiefizyczna() {
		return osobaNiefizyczna;
	}

	/**
	 * Ustawia wartość właściwości osobaNiefizyczna.
	 * 
	 * @param value allowed object is {@link TIdentyfikatorOsobyNiefizycznejPelny }
	 * 
	 */
	public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznejPelny value) {
		this.osobaNiefizyczna = value;
	}

	/**
	 * Pobiera wartość właściwości osobaFizyczna.
	 * 
	 * @return possible object is {@link TIdentyfikatorOsobyFizycznejPelny }
	 * 
	 */
	public TIdentyfikatorOsobyFizycznejPelny getOsobaFizyczna() {
		return osobaFizyczna;
	}

	/**
	 * Ustawia wartość właściwości osobaFizyczna.
	 * 
	 * @param value allowed object is {@link TIdentyfikatorOsobyFizycznejPelny }
	 * 
	 */
	public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznejPelny value) {
		this.osobaFizyczna = value;
	}

	/**
	 * Pobiera wartość właściwości adresZamieszkaniaSiedziby.
	 * 
	 * @return possible object is {@link AdresZamieszkaniaSiedziby }
	 * 
	 */
	public AdresZamieszkaniaSiedziby getAdresZamieszkaniaSiedziby() {
		return adresZamieszkaniaSiedziby;
	}

	/**
	 * Ustawia wartość właściwości adresZamieszkaniaSiedziby.
	 * 
	 * @param value allowed object is {@link AdresZamieszkaniaSiedziby }
	 * 
	 */
	public void setAdresZamieszkaniaSiedziby(AdresZamieszkaniaSiedziby value) {
		this.adresZamieszkaniaSiedziby = value;
	}

	/**
	 * <p>
	 * Klasa Java dla anonymous complex type.
	 * 
	 * <p>
	 * Poniższy fragment schematu określa zawartą w tej klasie oczekiwaną zawartość.
	 * 
	 * <pre>
	 * &lt;complexContent>
	 *   &lt;extension base="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/}TAdres-1">
	 *     &lt;attribute name="rodzajAdresu" use="required" type="{}KodRodzajuAdresuAutor" fixed="RAD" />
	 *   &lt;/extension>
	 * &lt;/complexContent>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class AdresZamieszkaniaSiedziby extends TAdres1 implements Serializable {

		/**
		 * The serial version is pinned at 1. This nested class extends TAdres1, so serialization
		 * compatibility also depends on that base.
		 */
		private static final long serialVersionUID = 1L;
		@XmlAttribute(name = "rodzajAdresu", required = true)
		protected String rodzajAdresu;

		/**
		 * 
		 * 			* Pobiera wartość właściwości rodzajAdresu.
		 * 			
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getRodzajAdresu() {
			// A null field reads back as the schema's fixed value RAD. Marshalling uses the field
			// rather than this getter, so an unset attribute is omitted from the output.
			if (rodzajAdresu == null) {
				return "RAD";
			} else {
				return rodzajAdresu;
			}
		}

		/**
		 * Ustawia wartość właściwości rodzajAdresu.
		 * 
		 * @param value allowed object is {@link String }
		 * 
		 */
		public void setRodzajAdresu(String value) {
			// The value is not checked against RAD. Setting null brings back the RAD read default,
			// and any other string is kept as given.
			this.rodzajAdresu = value;
		}

	}

}
