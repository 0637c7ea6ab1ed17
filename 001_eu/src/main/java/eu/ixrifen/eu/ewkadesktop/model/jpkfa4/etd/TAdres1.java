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
@XmlType(name = "TAdres1", propOrder = {
    "adresZagr",
    "adresPol"
})
@XmlSeeAlso({
    // Like TAdres, this list registers the address subclasses, but these extend TAdres1, whose
    // Polish address is TAdresPolski1.
    TPodmiotDowolny1.AdresZamieszkaniaSiedziby.class,
    TPodmiotDowolny2.AdresZamieszkaniaSiedziby.class,
    TPodmiotDowolnyPelny1.AdresZamieszkaniaSiedziby.class
})
public class TAdres1 implements Serializable {

    private static final long serialVersionUID = 1L;
    // Neither element is required; the foreign and Polish address can each be null, and no check
    // keeps them exclusive.
    @XmlElement(name = "AdresZagr")
    protected TAdresZagraniczny adresZagr;
    @XmlElement(name = "AdresPol")
    protected TAdresPolski1 adresPol;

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
     *     {@link TAdresPolski1 }
     *     
     */
    public TAdresPolski1 getAdresPol() {
        return adresPol;
    }

    /**
     * Ustawia wartość właściwości adresPol.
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
