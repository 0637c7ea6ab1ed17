package eu.ixrifen.eu.ewkadesktop.model.fa3;

import eu.ixrifen.eu.ewkadesktop.model.fa3.etd.TKodKraju;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Informacje opisujące adres
 *
 * <p>Java class for TAdres complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TAdres", propOrder = {"kodKraju", "adresL1", "adresL2", "gln"})
@XmlSeeAlso({
    // Lets JAXB bind the AdresKoresp subclass when only TAdres is known.
    Faktura.Podmiot1.AdresKoresp.class
})
public class TAdres implements Serializable {

    // Field access: JAXB reads and writes the fields directly, not the getters. That is why getGLN
    // and setGLN can differ from the field name without changing the XML.
    private static final long serialVersionUID = 1L;
    // Elements are written in propOrder order: KodKraju, AdresL1, AdresL2, GLN. With field access,
    // a new field must also be listed in propOrder, or JAXB rejects the class.
    @XmlElement(name = "KodKraju", required = true)
    protected TKodKraju kodKraju;
    // required only describes the schema. A null value is written as a missing element, not
    // rejected.
    @XmlElement(name = "AdresL1", required = true)
    protected String adresL1;
    @XmlElement(name = "AdresL2")
    protected String adresL2;
    // Optional elements: a null field is left out of the XML.
    @XmlElement(name = "GLN")
    protected String gln;

    /**
     * Gets the value of the kodKraju property.
     * 
     * @return
     *     possible object is
     *     {@link TKodKraju }
     *
     */
    public TKodKraju getKodKraju() {
        return kodKraju;
    }

    /**
     * Sets the value of the kodKraju property.
     * 
     * @param value
     *     allowed object is
     *     {@link TKodKraju }
     *
     */
    public void setKodKraju(TKodKraju value) {
        this.kodKraju = value;
    }

    /**
     * Gets the value of the adresL1 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getAdresL1() {
        return adresL1;
    }

    /**
     * Sets the value of the adresL1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setAdresL1(String value) {
        this.adresL1 = value;
    }

    /**
     * Gets the value of the adresL2 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getAdresL2() {
        return adresL2;
    }

    /**
     * Sets the value of the adresL2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setAdresL2(String value) {
        this.adresL2 = value;
    }

    /**
     * Gets the value of the gln property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getGLN() {
        return gln;
    }

    /**
     * Sets the value of the gln property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setGLN(String value) {
        this.gln = value;
    }

}
