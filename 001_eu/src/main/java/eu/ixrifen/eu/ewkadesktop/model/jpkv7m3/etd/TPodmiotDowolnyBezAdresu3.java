package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>
 * Java class for TPodmiotDowolnyBezAdresu3 complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolnyBezAdresu3", propOrder = {"osobaNiefizyczna", "osobaFizyczna"})
public class TPodmiotDowolnyBezAdresu3 implements Serializable {

    // Keep this stable while the fields stay the same, so that serialized copies stay readable.
    private static final long serialVersionUID = 1L;

    // Unlike the sibling variants, this field holds TIdentyfikatorOsobyNiefizycznej1, whose NIP
    // and PelnaNazwa are both schema-required.
    @XmlElement(name = "OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznej1 osobaNiefizyczna;

    // Optional element; null means it is left out of the output, and a one-of rule with
    // OsobaNiefizyczna is not checked here.
    @XmlElement(name = "OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej2 osobaFizyczna;

    /**
     * Gets the value of the osobaNiefizyczna property.
     * 
     * @return possible object is {@link TIdentyfikatorOsobyNiefizycznej1 }
     * 
     */
    public TIdentyfikatorOsobyNiefizycznej1 getOsobaNiefizyczna() {
        return osobaNiefizyczna;
    }

    /**
     * Sets the value of the osobaNiefizyczna property.
     * 
     * @param value allowed object is {@link TIdentyfikatorOsobyNiefizycznej1 }
     * 
     */
    public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznej1 value) {
        this.osobaNiefizyczna = value;
    }

    /**
     * Gets the value of the osobaFizyczna property.
     * 
     * @return possible object is {@link TIdentyfikatorOsobyFizycznej2 }
     * 
     */
    public TIdentyfikatorOsobyFizycznej2 getOsobaFizyczna() {
        return osobaFizyczna;
    }

    /**
     * Sets the value of the osobaFizyczna property.
     * 
     * @param value allowed object is {@link TIdentyfikatorOsobyFizycznej2 }
     * 
     */
    public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej2 value) {
        this.osobaFizyczna = value;
    }

}
