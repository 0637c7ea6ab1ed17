package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>Java class for TPodmiotDowolnyBezAdresu complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TPodmiotDowolnyBezAdresu", propOrder = {
        "osobaNiefizyczna",
        "osobaFizyczna"
})
@XmlSeeAlso({
    // Lists the subclasses so a context built from this class can also bind them and use their
    // extra address element.
    TPodmiotDowolny.class,
    TPodmiotDowolny1 .class
})
public class TPodmiotDowolnyBezAdresu
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Both identifiers are optional; the class itself does not ensure that exactly one is set, so
    // that rule rests with the caller.
    @XmlElement(name = "OsobaNiefizyczna")
    protected TIdentyfikatorOsobyNiefizycznej osobaNiefizyczna;
    // Declared after osobaNiefizyczna to match propOrder; reordering the fields alone does not
    // change the XML order.
    @XmlElement(name = "OsobaFizyczna")
    protected TIdentyfikatorOsobyFizycznej osobaFizyczna;

    /**
     * Gets the value of the osobaNiefizyczna property.
     *
     * @return possible object is
     * {@link TIdentyfikatorOsobyNiefizycznej }
     */
    public TIdentyfikatorOsobyNiefizycznej getOsobaNiefizyczna() {
        return osobaNiefizyczna;
    }

    /**
     * Sets the value of the osobaNiefizyczna property.
     *
     * @param value allowed object is
     * {@link TIdentyfikatorOsobyNiefizycznej }
     */
    public void setOsobaNiefizyczna(TIdentyfikatorOsobyNiefizycznej value) {
        this.osobaNiefizyczna = value;
    }

    /**
     * Gets the value of the osobaFizyczna property.
     *
     * @return possible object is
     * {@link TIdentyfikatorOsobyFizycznej }
     */
    public TIdentyfikatorOsobyFizycznej getOsobaFizyczna() {
        return osobaFizyczna;
    }

    /**
     * Sets the value of the osobaFizyczna property.
     *
     * @param value allowed object is
     * {@link TIdentyfikatorOsobyFizycznej }
     */
    public void setOsobaFizyczna(TIdentyfikatorOsobyFizycznej value) {
        this.osobaFizyczna = value;
    }

}
