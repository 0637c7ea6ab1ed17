package eu.ixrifen.eu.ewkadesktop.model.jpkv7k3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>Java class for TPodmiotDowolnyBezAdresu complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TPodmiotDowolnyBezAdresu">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="OsobaNiefizyczna" type="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2022/09/13/eD/DefinicjeTypy/}TIdentyfikatorOsobyNiefizycznej" minOccurs="0"/>
 *         &lt;element name="OsobaFizyczna" type="{http://crd.gov.pl/xml/schematy/dziedzinowe/mf/2022/09/13/eD/DefinicjeTypy/}TIdentyfikatorOsobyFizycznej" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolnyBezAdresu", propOrder = {
    "osobaNiefizyczna",
    "osobaFizyczna"
})
public class TPodmiotDowolnyBezAdresu
    implements Serializable
{

    // Changing this value breaks deserialization of instances written earlier.
    private final static long serialVersionUID = 1L;
    // Both elements are optional and nothing makes them exclusive, so a caller may set both or
    // neither. Because the schema uses a sequence, a non-null OsobaNiefizyczna is always written
    // before OsobaFizyczna, whatever order the setters were called in.
    @XmlElement(name = "OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna;
    // This class differs from the numbered variants only in the nested person types. Swapping it
    // for a variant changes which identifier classes are accepted, not the element names.
    @XmlElement(name = "OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej osobaFizyczna;

    /**
     * Gets the value of the osobaNiefizyczna property.
     * 
     * @return
     *     possible object is
     *     {@link TIdentyfikatorOsobyNiefizycznej }
     *     
     */
    public TIdentyfikatorOsobyNiefizycznej getOsobaNiefizyczna() {
        return osobaNiefizyczna;
    }

    /**
     * Sets the value of the osobaNiefizyczna property.
     * 
     * @param value
     *     allowed object is
     *     {@link TIdentyfikatorOsobyNiefizycznej }
     *     
     */
    public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznej value) {
        // A null value leaves the element out of the output.
        this.osobaNiefizyczna = value;
    }

    /**
     * Gets the value of the osobaFizyczna property.
     * 
     * @return
     *     possible object is
     *     {@link TIdentyfikatorOsobyFizycznej }
     *     
     */
    public TIdentyfikatorOsobyFizycznej getOsobaFizyczna() {
        return osobaFizyczna;
    }

    /**
     * Sets the value of the osobaFizyczna property.
     * 
     * @param value
     *     allowed object is
     *     {@link TIdentyfikatorOsobyFizycznej }
     *     
     */
    public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej value) {
        this.osobaFizyczna = value;
    }

}
