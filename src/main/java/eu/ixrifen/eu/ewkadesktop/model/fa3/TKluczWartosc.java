package eu.ixrifen.eu.ewkadesktop.model.fa3;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Typ złożony, klucz-wartość
 *
 * <p>Java class for TKluczWartosc complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TKluczWartosc", propOrder = {"nrWiersza", "klucz", "wartosc"})
public class TKluczWartosc implements Serializable {

    // Field access: JAXB binds these fields directly, in propOrder order NrWiersza, Klucz,
    // Wartosc. A new field must also be listed in propOrder.
    private static final long serialVersionUID = 1L;
    // Optional: when null, NrWiersza is omitted.
    @XmlElement(name = "NrWiersza")
    protected BigInteger nrWiersza;
    // Klucz and Wartosc are required by the schema. JAXB still writes whatever is set, and a null
    // simply leaves the element out.
    @XmlElement(name = "Klucz", required = true)
    protected String klucz;
    @XmlElement(name = "Wartosc", required = true)
    protected String wartosc;

    /**
     * Gets the value of the nrWiersza property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *
     */
    public BigInteger getNrWiersza() {
        return nrWiersza;
    }

    /**
     * Sets the value of the nrWiersza property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *
     */
    public void setNrWiersza(BigInteger value) {
        this.nrWiersza = value;
    }

    /**
     * Gets the value of the klucz property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getKlucz() {
        return klucz;
    }

    /**
     * Sets the value of the klucz property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setKlucz(String value) {
        this.klucz = value;
    }

    /**
     * Gets the value of the wartosc property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getWartosc() {
        return wartosc;
    }

    /**
     * Sets the value of the wartosc property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setWartosc(String value) {
        this.wartosc = value;
    }

}
