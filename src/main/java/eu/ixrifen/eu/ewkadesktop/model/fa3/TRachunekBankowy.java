package eu.ixrifen.eu.ewkadesktop.model.fa3;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Informacje o rachunku
 *
 * <p>Java class for TRachunekBankowy complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TRachunekBankowy", propOrder = {"nrRB", "swift", "rachunekWlasnyBanku", "nazwaBanku", "opisRachunku"})
public class TRachunekBankowy implements Serializable {

    // Fixed at 1L, so serialized instances stay readable after compatible field changes. A changed
    // field type still fails on deserialization.
    private static final long serialVersionUID = 1L;
    // Only this element is required. The number is kept as a String with no format check, so
    // spacing and leading zeros survive as given.
    @XmlElement(name = "NrRB", required = true)
    protected String nrRB;
    // The accessors are named getSWIFT/setSWIFT, but FIELD access means the XML name comes from
    // this annotation alone.
    @XmlElement(name = "SWIFT")
    protected String swift;
    // BigInteger has no upper bound, and no range is checked here, so any integer the XML holds is
    // accepted.
    @XmlElement(name = "RachunekWlasnyBanku")
    protected BigInteger rachunekWlasnyBanku;
    @XmlElement(name = "NazwaBanku")
    protected String nazwaBanku;
    @XmlElement(name = "OpisRachunku")
    protected String opisRachunku;

    /**
     * Gets the value of the nrRB property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNrRB() {
        return nrRB;
    }

    /**
     * Sets the value of the nrRB property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNrRB(String value) {
        this.nrRB = value;
    }

    /**
     * Gets the value of the swift property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getSWIFT() {
        return swift;
    }

    /**
     * Sets the value of the swift property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setSWIFT(String value) {
        this.swift = value;
    }

    /**
     * Gets the value of the rachunekWlasnyBanku property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *
     */
    public BigInteger getRachunekWlasnyBanku() {
        return rachunekWlasnyBanku;
    }

    /**
     * Sets the value of the rachunekWlasnyBanku property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *
     */
    public void setRachunekWlasnyBanku(BigInteger value) {
        this.rachunekWlasnyBanku = value;
    }

    /**
     * Gets the value of the nazwaBanku property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNazwaBanku() {
        return nazwaBanku;
    }

    /**
     * Sets the value of the nazwaBanku property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNazwaBanku(String value) {
        this.nazwaBanku = value;
    }

    /**
     * Gets the value of the opisRachunku property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getOpisRachunku() {
        return opisRachunku;
    }

    /**
     * Sets the value of the opisRachunku property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setOpisRachunku(String value) {
        this.opisRachunku = value;
    }

}
