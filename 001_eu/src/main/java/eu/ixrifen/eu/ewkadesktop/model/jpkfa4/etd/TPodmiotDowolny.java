package eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Opis podmiotu
 * 
 * <p>
 * Klasa Java dla TPodmiotDowolny complex type.
 * 
 * <p>
 * Poniższy fragment schematu określa zawartą w tej klasie oczekiwaną zawartość.
 * 
 * <pre>
 * &lt;complexType name="TPodmiotDowolny">
 *   &lt;complexContent>
 *     &lt;extension base="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/}TPodmiotDowolnyBezAdresu">
 *       &lt;sequence>
 *         &lt;element name="AdresZamieszkaniaSiedziby" type="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/}TAdres" minOccurs="1"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolny", propOrder = { "adresZamieszkaniaSiedziby" })
public class TPodmiotDowolny extends TPodmiotDowolnyBezAdresu implements Serializable {

	// The serial version is pinned at 1, so Java serialization only stays compatible while the
	// field types and layout of this class and its base are left unchanged.
	private static final long serialVersionUID = 1L;
	// JAXB writes this element after the base type's OsobaNiefizyczna and OsobaFizyczna elements,
	// matching the schema extension. The required flag is used for schema generation, and a null
	// field is not rejected on marshalling.
	@XmlElement(name = "AdresZamieszkaniaSiedziby", required = true)
	protected AdresZamieszkaniaSiedziby adresZamieszkaniaSiedziby;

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
	 *   &lt;extension base="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/}TAdres">
	 *     &lt;attribute name="rodzajAdresu" use="required" type="{}KodRodzajuAdresuAutor" fixed="RAD" />
	 *   &lt;/extension>
	 * &lt;/complexContent>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class AdresZamieszkaniaSiedziby extends TAdres implements Serializable {

		private static final long serialVersionUID = 1L;
		@XmlAttribute(name = "rodzajAdresu", required = true)
		protected String rodzajAdresu;
		 
		/**
		 * Pobiera wartość właściwości rodzajAdresu.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getRodzajAdresu() {
			// The schema fixes the attribute at RAD, so a missing attribute reads back as RAD.
			// Marshalling reads the field directly, so the attribute is written only if a value
			// was set.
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
			// No check against the fixed value is made here. Any string set here is stored and
			// marshalled as given.
			this.rodzajAdresu = value;
		}

	}

}
