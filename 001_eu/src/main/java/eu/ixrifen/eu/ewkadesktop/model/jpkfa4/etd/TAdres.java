package eu.ixrifen.eu.ewkadesktop.model.jpkfa4.etd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Typ konstruktu złożonego obejmującego dane adresowe
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TAdres", propOrder = {
    "adresZagr",
    "adresPol"
})
@XmlSeeAlso({
    // These listed subclasses are made known to the JAXB context through this base type, so a new
    // address subclass has to be added here to be bound.
    TOsobaFizyczna.AdresZamieszkania.class,
    TOsobaFizyczna1 .AdresZamieszkania.class,
    TPodmiotDowolny.AdresZamieszkaniaSiedziby.class
})
public class TAdres implements Serializable {

    private static final long serialVersionUID = 1L;
    // Both elements are optional here, so both may be null, or both set; nothing in this class
    // forces exactly one of them.
    @XmlElement(name = "AdresZagr")
    protected TAdresZagraniczny adresZagr;
    @XmlElement(name = "AdresPol")
    protected TAdresPolski adresPol;

    /**
     * Pobiera wartość właściwości adresZagr.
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
     * Ustawia wartość właściwości adresZagr.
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
     * Pobiera wartość właściwości adresPol.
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
     * Ustawia wartość właściwości adresPol.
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
