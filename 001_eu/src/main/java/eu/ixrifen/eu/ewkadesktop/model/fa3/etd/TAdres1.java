package eu.ixrifen.eu.ewkadesktop.model.fa3.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Same layout as TAdres, except the Polish part uses TAdresPolski1. Both children are optional, so
 * either may be null after unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TAdres1", propOrder = {
    "adresZagr",
    "adresPol"
})
@XmlSeeAlso({
    // Every nested address class listed here extends this type and must stay listed, or JAXB may
    // not recognise it when the context is built from this class.
    TOsobaFizyczna5 .AdresZamieszkania.class,
    TOsobaFizyczna3 .AdresZamieszkania.class,
    TOsobaNiefizyczna1 .AdresSiedziby.class,
    TOsobaNiefizyczna2 .AdresSiedziby.class,
    TOsobaFizyczna4 .AdresZamieszkania.class,
    TOsobaFizycznaPelna1 .AdresZamieszkania.class,
    TPodmiotDowolny1 .AdresZamieszkaniaSiedziby.class,
    TPodmiotDowolny2 .AdresZamieszkaniaSiedziby.class,
    TPodmiotDowolnyPelny1 .AdresZamieszkaniaSiedziby.class,
    TOsobaNiefizycznaPelna1 .AdresSiedziby.class
})
public class TAdres1
    implements Serializable
{

    // Changing this breaks Java deserialization of earlier serialized instances.
    private final static long serialVersionUID = 1L;
    @XmlElement(name = "AdresZagr")
    protected TAdresZagraniczny adresZagr;
    @XmlElement(name = "AdresPol")
    protected TAdresPolski1 adresPol;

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
     *     {@link TAdresPolski1 }
     *     
     */
    public TAdresPolski1 getAdresPol() {
        return adresPol;
    }

    /**
     * Sets the value of the adresPol property.
     * 
     * @param value
     *     allowed object is
     *     {@link TAdresPolski1 }
     *     
     */
    public void setAdresPol(TAdresPolski1 value) {
        this.adresPol = value;
    }

}
