package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>
 * Java class for TPodmiotDowolnyBezAdresu1 complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolnyBezAdresu1", propOrder = {"osobaNiefizyczna", "osobaFizyczna"})
public class TPodmiotDowolnyBezAdresu1 implements Serializable {

    // Keep this stable while the fields stay the same, so that serialized copies stay readable.
    private static final long serialVersionUID = 1L;

    // The propOrder in the class annotation writes this element first; the field name must match
    // its propOrder entry.
    @XmlElement(name = "OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna;

    // Same element name as in the sibling types, but bound to the numbered
    // TIdentyfikatorOsobyFizycznej1, so values cannot be swapped between variants.
    @XmlElement(name = "OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej1 osobaFizyczna;

    /**
     * Gets the value of the osobaNiefizyczna property.
     * 
     * @return possible object is {@link TIdentyfikatorOsobyNiefizycznej }
     * 
     */
    public TIdentyfikatorOsobyNiefizycznej getOsobaNiefizyczna() {
        return osobaNiefizyczna;
    }

    /**
     * Sets the value of the osobaNiefizyczna property.
     * 
     * @param value allowed object is {@link TIdentyfikatorOsobyNiefizycznej }
     * 
     */
    public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznej value) {
        this.osobaNiefizyczna = value;
    }

    /**
     * Gets the value of the osobaFizyczna property.
     * 
     * @return possible object is {@link TIdentyfikatorOsobyFizycznej1 }
     * 
     */
    public TIdentyfikatorOsobyFizycznej1 getOsobaFizyczna() {
        return osobaFizyczna;
    }

    /**
     * Sets the value of the osobaFizyczna property.
     * 
     * @param value allowed object is {@link TIdentyfikatorOsobyFizycznej1 }
     * 
     */
    public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej1 value) {
        this.osobaFizyczna = value;
    }

}
