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
 * Klasa Java dla TPodmiotDowolnyBezAdresu complex type.
 * 
 * <p>
 * Poniższy fragment schematu określa zawartą w tej klasie oczekiwaną zawartość.
 * 
 * <pre>
 * &lt;complexType name="TPodmiotDowolnyBezAdresu">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="OsobaNiefizyczna" type="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/}TIdentyfikatorOsobyNiefizycznej" minOccurs="0"/>
 *         &lt;element name="OsobaFizyczna" type="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2016/01/25/eD/DefinicjeTypy/}TIdentyfikatorOsobyFizycznej" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolnyBezAdresu", propOrder = { "osobaNiefizyczna", "osobaFizyczna" })
@XmlSeeAlso({ TPodmiotDowolny.class, TPodmiotDowolny1.class })
public class TPodmiotDowolnyBezAdresu implements Serializable {

	// The serial version is pinned at 1, and the subclasses TPodmiotDowolny and TPodmiotDowolny1
	// inherit these fields, so a change here alters their serialized form too.
	private static final long serialVersionUID = 1L;
	// The schema marks this element optional (minOccurs 0). Null means it is omitted, and it is
	// written before OsobaFizyczna as set in propOrder.
	@XmlElement(name = "OsobaNiefizyczna")
	protected TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna;
	// This element is also optional. Both identifiers may be null or both set, and nothing in this
	// class requires exactly one of them.
	@XmlElement(name = "OsobaFizyczna")
	protected TIdentyfikatorOsobyFizycznej osobaFizyczna;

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
	 * @return possible object is {@link TIdentyfikatorOsobyFizycznej }
	 * 
	 */
	public TIdentyfikatorOsobyFizycznej getOsobaFizyczna() {
		return osobaFizyczna;
	}

	/**
	 * Ustawia wartość właściwości osobaFizyczna.
	 * 
	 * @param value allowed object is {@link TIdentyfikatorOsobyFizycznej }
	 * 
	 */
	public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej value) {
		this.osobaFizyczna = value;
	}

}
