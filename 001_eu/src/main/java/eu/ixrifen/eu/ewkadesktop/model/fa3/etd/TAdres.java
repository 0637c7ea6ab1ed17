package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Bound by JAXB through fields, not getters. An address carries a foreign part, a Polish part, or
 * both, and nothing here makes them exclusive.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TAdres", propOrder = {
    "adresZagr",
    "adresPol"
})
@XmlSeeAlso({
    // These nested address classes extend this type. Listing them lets the JAXB context know the
    // subclasses when it is built from this class.
    TOsobaFizyczna.AdresZamieszkania.class,
    TOsobaFizyczna1 .AdresZamieszkania.class,
    TOsobaFizyczna2 .AdresZamieszkania.class,
    TOsobaNiefizyczna.AdresSiedziby.class,
    TPodmiotDowolny.AdresZamieszkaniaSiedziby.class,
    TOsobaFizycznaPelna .AdresZamieszkania.class,
    TOsobaNiefizycznaPelna.AdresSiedziby.class
})
public class TAdres
    implements Serializable
{

    // Changing this breaks Java deserialization of instances stored in the old form.
    private final static long serialVersionUID = 1L;
    // When null, the element is left out on marshalling.
    @XmlElement(name = "AdresZagr")
    protected TAdresZagraniczny adresZagr;
    @XmlElement(name = "AdresPol")
    protected TAdresPolski adresPol;

    /**
     * Gets the value of the adresZagr property.
     * 
     * @return
     *     possible object is
     *     {@link TAdresZagraniczny }
     *     
     */
    public TAdresZagraniczny getAdresZagr() {
        return adresZagr;
    }

    /**
     * Sets the value of the adresZagr property.
     * 
     * @param value
     *     allowed object is
     *     {@link TAdresZagraniczny }
     *     
     */
    public void setAdresZagr(TAdresZagraniczny value) {
        this.adresZagr = value;
    }

    /**
     * Gets the value of the adresPol property.
     * 
     * @return
     *     possible object is
     *     {@link TAdresPolski }
     *     
     */
    public TAdresPolski getAdresPol() {
        return adresPol;
    }

    /**
     * Sets the value of the adresPol property.
     * 
     * @param value
     *     allowed object is
     *     {@link TAdresPolski }
     *     
     */
    public void setAdresPol(TAdresPolski value) {
        this.adresPol = value;
    }

}
