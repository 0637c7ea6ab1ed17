package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>
 * Java class for TPodmiotDowolnyBezAdresu2 complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolnyBezAdresu2", propOrder = {"osobaNiefizyczna", "osobaFizyczna"})
public class TPodmiotDowolnyBezAdresu2 implements Serializable {

    // Keep this stable while the fields stay the same, so that serialized copies stay readable.
    private static final long serialVersionUID = 1L;

    // Written before OsobaFizyczna because of propOrder; both fields may be null, and then neither
    // element is emitted.
    @XmlElement(name = "OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna;

    // Bound to TIdentyfikatorOsobyFizycznej2; the class does not enforce setting only one of the
    // two fields.
    @XmlElement(name = "OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej2 osobaFizyczna;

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
