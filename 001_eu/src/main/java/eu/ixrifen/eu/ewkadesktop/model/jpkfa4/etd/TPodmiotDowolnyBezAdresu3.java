package eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Opis podmiotu (wariant bez adresu)
 * 
 * <p>
 * Klasa Java dla TPodmiotDowolnyBezAdresu-3 complex type.
 * 
 * <p>
 * Poniższy fragment schematu określa zawartą w tej klasie oczekiwaną zawartość.
 * 
 * <pre>
 * &lt;complexType name="TPodmiotDowolnyBezAdresu-3">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="OsobaNiefizyczna" type="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/}TIdentyfikatorOsobyNiefizycznej-1" minOccurs="0"/>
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
@XmlType(name = "TPodmiotDowolnyBezAdresu3", propOrder = { "osobaNiefizyczna", "osobaFizyczna" })
@XmlSeeAlso({ TPodmiotDowolny2.class })
public class TPodmiotDowolnyBezAdresu3 implements Serializable {

	// The serial version is pinned at 1. TPodmiotDowolny2 inherits these fields, so changing them
	// affects its serialized form.
	private static final long serialVersionUID = 1L;
	// The field uses TIdentyfikatorOsobyNiefizycznej1. This is the only BezAdresu variant with
	// that non-physical identifier type, and it is optional.
	@XmlElement(name = "OsobaNiefizyczna")
	protected TIdentyfikatorOsobyNiefizycznej1 osobaNiefizyczna;
	// This element is optional and shares its type TIdentyfikatorOsobyFizycznej2 with
	// TPodmiotDowolnyBezAdresu2.
	@XmlElement(name = "OsobaFizyczna")
	protected TIdentyfikatorOsobyFizycznej2 osobaFizyczna;

	/**
	 * Pobiera wartość właściwości osobaNiefizyczna.
	 * 
	 * @return possible object is {@link TIdentyfikatorOsobyNiefizycznej1 }
	 * 
	 */
	public TIdentyfikatorOsobyNiefizycznej1 getOsobaNiefizyczna() {
		return osobaNiefizyczna;
	}

	/**
	 * Ustawia wartość właściwości osobaNiefizyczna.
	 * 
	 * @param value allowed object is {@link TIdentyfikatorOsobyNiefizycznej1 }
	 * 
	 */
	public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznej1 value) {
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
