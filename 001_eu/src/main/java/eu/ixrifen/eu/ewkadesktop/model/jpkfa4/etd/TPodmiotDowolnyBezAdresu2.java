package eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Opis podmiotu (wariant bez adresu)
 * 
 * <p>
 * Klasa Java dla TPodmiotDowolnyBezAdresu-2 complex type.
 * 
 * <p>
 * Poniższy fragment schematu określa zawartą w tej klasie oczekiwaną zawartość.
 * 
 * <pre>
 * &lt;complexType name="TPodmiotDowolnyBezAdresu-2">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="OsobaNiefizyczna" type="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/}TIdentyfikatorOsobyNiefizycznej" minOccurs="0"/>
 *         &lt;element name="OsobaFizyczna" type="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/}TIdentyfikatorOsobyFizycznej-2" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolnyBezAdresu2", propOrder = { "osobaNiefizyczna", "osobaFizyczna" })
public class TPodmiotDowolnyBezAdresu2 implements Serializable {

	// The serial version is pinned at 1. The only difference from TPodmiotDowolnyBezAdresu1 is the
	// type of the physical-person identifier.
	private static final long serialVersionUID = 1L;
	// This element is optional, so null omits it. It is written before OsobaFizyczna.
	@XmlElement(name = "OsobaNiefizyczna")
	protected TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna;
	// The field uses TIdentyfikatorOsobyFizycznej2. The schema marks it optional, and it may be
	// set together with OsobaNiefizyczna because nothing here enforces a choice between them.
	@XmlElement(name = "OsobaFizyczna")
	protected TIdentyfikatorOsobyFizycznej2 osobaFizyczna;

	/**
	 * Pobiera wartość właściwości osobaNiefizyczna.
	 * 
	 * @return possible object is {@link TIdentyfikatorOsobyNiefizycznej }
	 * 
	 */
	public TIdentyfikatorOsobyNiefizycznej getOsobaNiefizyczna() {
		return osobaNiefizyczna;
	}

	/**
	 * Ustawia wartość właściwości osobaNiefizyczna.
	 * 
	 * @param value allowed object is {@link TIdentyfikatorOsobyNiefizycznej }
	 * 
	 */
	public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznej value) {
		this.osobaNiefizyczna = value;
	}

	/**
	 * Pobiera wartość właściwości osobaFizyczna.
	 * 
	 * @return possible object is {@link TIdentyfikatorOsobyFizycznej2 }
	 * 
	 */
	public TIdentyfikatorOsobyFizycznej2 getOsobaFizyczna() {
		return osobaFizyczna;
	}

	/**
	 * Ustawia wartość właściwości osobaFizyczna.
	 * 
	 * @param value allowed object is {@link TIdentyfikatorOsobyFizycznej2 }
	 * 
	 */
	public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej2 value) {
		this.osobaFizyczna = value;
	}

}
