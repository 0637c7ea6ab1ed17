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
 * Klasa Java dla TPodmiotDowolny-1 complex type.
 * 
 * <p>
 * Poniższy fragment schematu określa zawartą w tej klasie oczekiwaną zawartość.
 * 
 * <pre>
 * &lt;complexType name="TPodmiotDowolny-1">
 *   &lt;complexContent>
 *     &lt;extension base="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/}TPodmiotDowolnyBezAdresu">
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
@XmlType(name = "TPodmiotDowolny1", propOrder = { "adresZamieszkaniaSiedziby" })
public class TPodmiotDowolny1 extends TPodmiotDowolnyBezAdresu implements Serializable {

	// The serial version is pinned at 1. This class is a separate type from TPodmiotDowolny even
	// though its fields have the same names.
	private static final long serialVersionUID = 1L;

	// The element name is the same as in TPodmiotDowolny, but the content type extends TAdres1
	// rather than TAdres. Keep each nested class paired with its own outer class.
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
			// A null field stands for the schema's fixed value RAD. Callers therefore never get
			// null from this getter, even when the document omitted the attribute.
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
			// Setting null brings back the fixed-value default on read but leaves the attribute
			// out on marshalling. Any other string is kept without a check.
			this.rodzajAdresu = value;
		}

	}

}
