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
 * Klasa Java dla TPodmiotDowolny-2 complex type.
 * 
 * <p>
 * Poniższy fragment schematu określa zawartą w tej klasie oczekiwaną zawartość.
 * 
 * <pre>
 * &lt;complexType name="TPodmiotDowolny-2">
 *   &lt;complexContent>
 *     &lt;extension base="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/}TPodmiotDowolnyBezAdresu-3">
 *       &lt;sequence>
 *         &lt;element name="AdresZamieszkaniaSiedziby" type="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/}TAdres-1" minOccurs="1"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolny2", propOrder = { "adresZamieszkaniaSiedziby" })
public class TPodmiotDowolny2 extends TPodmiotDowolnyBezAdresu3 implements Serializable {

	// The serial version is pinned at 1. This class extends TPodmiotDowolnyBezAdresu3, so the
	// inherited identifier types differ from those of TPodmiotDowolny and TPodmiotDowolny1.
	private static final long serialVersionUID = 1L;
	// This element is emitted after the inherited OsobaNiefizyczna and OsobaFizyczna. The required
	// flag does not stop a null value from being marshalled.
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
			// A missing attribute is reported as the schema's fixed value RAD. The stored field
			// stays null, so this default is never written out by itself.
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
			// The value is stored without any check against the fixed value RAD, and null brings
			// back the read default.
			this.rodzajAdresu = value;
		}

	}

}
