package eu.ixrifen.eu.ewkadesktop.model.jpkv7m3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>
 * Java class for TPodmiotDowolnyBezAdresu complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolnyBezAdresu", propOrder = {"osobaNiefizyczna", "osobaFizyczna"})
public class TPodmiotDowolnyBezAdresu implements Serializable {

    // Keep this stable while the fields stay the same, so that serialized copies stay readable.
    private static final long serialVersionUID = 1L;

    // The propOrder in the class annotation writes this element before OsobaFizyczna; renaming a
    // field without updating propOrder breaks the JAXB context.
    @XmlElement(name = "OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna;

    // Both elements are optional here and the class does not stop both, or neither, being set; any
    // one-of rule must be checked by the caller or by schema validation.
    @XmlElement(name = "OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej osobaFizyczna;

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
     * @return possible object is {@link TIdentyfikatorOsobyFizycznej }
     * 
     */
    public TIdentyfikatorOsobyFizycznej getOsobaFizyczna() {
        return osobaFizyczna;
    }

    /**
     * Sets the value of the osobaFizyczna property.
     * 
     * @param value allowed object is {@link TIdentyfikatorOsobyFizycznej }
     * 
     */
    public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej value) {
        this.osobaFizyczna = value;
    }

}
